package com.solneria.paraninewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels through Bundles and intents as a Parcelable, so every field
 * is written to the parcel.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track-type string from the resources ("asset", "file", "remote", "stream",
         * "feed", any case) to a type. Anything else is REMOTE.
         */
        public static Type fromString(String s) {
            if (s != null) {
                String name = s.trim().toUpperCase(Locale.US);

                for (Type type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }

            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title;
    public String description;
    public String artist;
    public String album;
    public String date;
    /** Seconds; 0 or less when unknown. */
    public int duration;
    public Type type = Type.REMOTE;

    public AudioItem() {
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = Type.fromString(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /**
     * Items are the same track when they have the same uri. An item without a uri (such as
     * empty()) only matches itself.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        return !isBlank(uri) && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }

        return a.isSameAs(b);
    }

    private static boolean isBlank(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Turns a Playlist into RecyclerView rows and passes row clicks and context-menu requests, by
 * adapter position, to the two listener interfaces. The playlist and the cache source are the
 * state that binding reads, and the two setters replace them and redraw every row. A row's status
 * prefers the current track's Playing or Paused state, then the cache state of the item's uri, and
 * is otherwise empty.
 */
package com.solneria.paraninewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a podcast playlist: title, description (or date) and a status marker, which is
 * "Playing"/"Paused" on the current track and the download state on the others.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null until a playlist is given; getItemCount then reports 0 and getItem returns null.
     */
    private Playlist playlist;
    /**
     * May be null, and then no row shows a download state.
     */
    private CacheSource cache;

    public PodcastListAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, CacheSource cache,
            int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because no per-item change is worked out.
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheSource cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A position with no item blanks all three views, so a reused holder keeps no text from
        // its last row.
        if (item == null) {
            setText(holder.title, "");
            setText(holder.detail, "");
            setText(holder.status, "");
            return;
        }
        setText(holder.title, item.title);
        // The description wins when it has text; an empty or null description shows the date
        // instead.
        setText(holder.detail, isEmpty(item.description) ? item.date : item.description);
        setText(holder.status, statusText(position, item));
    }

    private String statusText(int position, AudioItem item) {
        // A current track that is neither Playing nor Paused falls through to the cache check
        // below, so it can show its download state like any other row.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.PlaybackState.Playing)
                return context.getString(R.string.row_status_playing);
            if (playlist.state == AudioService.PlaybackState.Paused)
                return context.getString(R.string.row_status_paused);
        }
        // An item with no uri skips the cache lookup and gets an empty status.
        if (cache != null && !isEmpty(item.uri)) {
            CacheItem.CacheState state = cache.getItemStatus(item.uri);
            // A state of NONE counts as no state, so the status stays blank.
            if (state != null && state != CacheItem.CacheState.NONE)
                return state.getLabel(context);
        }
        return "";
    }

    private static void setText(TextView view, String text) {
        // Views missing from the row layout are skipped, so a layout may leave out any of the
        // three ids.
        if (view != null)
            view.setText(text != null ? text : "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView detail;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            detail = (TextView) view.findViewById(R.id.row_detail);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder with no adapter position, such as one being removed, drops the click.
            if (clickListener != null && position != RecyclerView.NO_POSITION)
                clickListener.onEpisodeClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION)
                menuListener.populateContextMenu(menu, position);
        }
    }
}

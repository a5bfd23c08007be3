package com.solneria.paraninewsongs;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android for the tests: the audio and cache services run and are bound as the
 * screens ask, each service start the app records is carried out, AsyncTasks run in place, and
 * the podcast host serves its files on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PACKAGE = "com.solneria.paraninewsongs.";
    protected Application app;
    protected AudioService audio;
    protected AudioCacheService cache;

    @BeforeClass
    public static void startHost() throws Exception {
        PodcastHost.start();
    }

    @Before
    public void setUpAndroid() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The playlist each service shares with its screen lives in a static field.
        for (String screen : launcherRows()) {
            for (Field field : sharedPlaylistFields(playlistServiceOf(screen))) {
                field.set(null, null);
            }
        }
        resetStatic(AudioCacheService.class, "cacheMaps");
        // A new app per test: the broadcast manager of the last one would still reach its screens.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindFor(new Intent("com.solneria.paraninewsongs.audio.action.START", null, app, AudioService.class), audio);
        bindFor(new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, app, AudioService.class), audio);
        bindFor(new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    /** The screens the launcher lists, by class name in this package, read from the array it lists. */
    protected static List<String> launcherRows() throws IOException {
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
        Matcher list = Pattern.compile("(?s)name=\"activity_000_classes\">(.*?)</string-array>").matcher(arrays);
        list.find();
        Matcher item = Pattern.compile("<item>" + Pattern.quote(PACKAGE) + "(\\w+)</item>").matcher(list.group(1));
        List<String> rows = new ArrayList<>();
        while (item.find()) {
            rows.add(item.group(1));
        }
        return rows;
    }

    /** Whether the screen is PodcastActivity or one of the short screens on it. */
    protected static boolean onPodcastActivity(String screen) throws IOException {
        Path source = Paths.get("src/main/java/com/solneria/paraninewsongs", screen + ".java");
        return screen.equals("PodcastActivity")
                || new String(Files.readAllBytes(source), "UTF-8").contains(" extends PodcastActivity");
    }

    /** The playlist service a screen loads its list through. */
    protected static String playlistServiceOf(String screen) {
        switch (screen) {
            case "PodcastActivity": return "Podcast_1585561308_4bca2c41b5_PlaylistManager";
            case "Podcast34648": return "PlaylistManager";
            default: return screen + "_PlaylistManager";
        }
    }

    /** A playlist service's actions and broadcasts start with its screen's name, or the one it was written for. */
    protected static String actionPrefixOf(String service) {
        String owner = service.equals("PlaylistManager") ? "Podcast_1585561150_cd9bd93fd6"
                : service.substring(0, service.length() - "_PlaylistManager".length());
        return PACKAGE + owner + ".PlaylistManager.";
    }

    /** The static fields in which a playlist service shares its playlist with its screen. */
    protected static List<Field> sharedPlaylistFields(String service) throws ClassNotFoundException {
        List<Field> fields = new ArrayList<>();
        for (Field field : Class.forName(PACKAGE + service).getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private void bindFor(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private static void resetStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Opens the launcher, picks the screen at the given row, and lets it settle. */
    protected <T extends Activity> ActivityController<T> openFromLauncher(int row, Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper, every recorded service start and the services' workers until all is quiet. */
    protected void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                start(intent);
            }
            if (!started) {
                return;
            }
            for (IntentService service : intentServices.values()) {
                shadowOf(workerLooper(service)).idle();
            }
        }
    }

    protected final Map<Class<?>, IntentService> intentServices = new HashMap<>();

    /** Hands one service start to the service, as Android does on the main thread. */
    protected void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (cls == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                IntentService service = intentServices.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                    intentServices.put(cls, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Collects the app's local broadcasts with these actions, in the order they are sent. */
    protected List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Every text the view shows, in layout order. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(texts(group.getChildAt(i)));
            }
        }
        return result;
    }
}

/*
 * Robolectric test helper that wires the app's DownloadService and MusicService into the shadow
 * application and starts activities. start installs the services once per application instance,
 * builds the activity with setup, then has runStartedServices deliver queued start commands and
 * idle the main looper. The service controllers are static, so every test in the JVM shares them,
 * and a StoreServer over an empty folder is made lazily for tests that set no site.
 */
package jp.co.brinevik.xplayer1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.FileUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import store.StoreServer;

/**
 * Plays the part of the Android system for the app under Robolectric: the app's services can be bound as the
 * system binds them, the start commands the app sends reach the real services, and activities start as the
 * launcher starts them.
 */
public final class AppHost {
    /**
     * Reused across tests until the Robolectric application changes; start compares the service's
     * application to decide whether to rebuild.
     */
    public static ServiceController<DownloadService> downloadService;
    public static ServiceController<MusicService> musicService;

    /**
     * Created once on first need and shared by every test that sets no site of its own.
     */
    private static StoreServer emptyStore;

    private AppHost() {
    }

    private static synchronized StoreServer emptyStore() {
        if (emptyStore == null) {
            try {
                java.io.File folder = java.nio.file.Files.createTempDirectory("store").toFile();
                folder.deleteOnExit();
                emptyStore = StoreServer.start(folder);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return emptyStore;
    }

    /** A fresh install: no key file, the default save folder, which exists and is empty. */
    public static File freshSaveFolder() {
        // Deleting the key file makes the app see a fresh install; a false result for an absent
        // file is ignored.
        new File(AppConfig.dataPathFile).delete();
        AppConfig.saveDirectory = AppConfig.defaultSaveDirectory;
        File dir = new File(AppConfig.saveDirectory);
        // the folder's path outlives a test in the sandbox: empty it
        FileUtils.deleteRecursively(dir);
        dir.mkdirs();
        return dir;
    }

    /**
     * A purchased item as a store link brings it: the store stand-in's content data (with its play_check_url), kept
     * in the library with the file path given (null for none), and marked paid in the store.
     */
    public static ContentItem bought(StoreServer store, String contentId, String filePath) throws Exception {
        ContentItem item = new ContentItem();
        // Fetches the item's JSON over HTTP from the store at content/<id>; try-with-resources
        // closes the stream even if parsing fails.
        try (InputStream in = new URL(store.siteUrl() + "content/" + contentId).openStream()) {
            item.parseJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (filePath != null) {
            item.setFilePath(filePath);
        }
        item.saveToLibrary(RuntimeEnvironment.getApplication(), true);
        // Paid is marked after saving, so the store records the purchase only once the library
        // entry exists.
        store.markPaid(contentId);
        return item;
    }

    /** Whether the app asked the store's play check for the item. */
    public static boolean askedPlayCheck(StoreServer store, String contentId) {
        // Matches the raw body text, so the app must send "content_id":"<id>" with no spaces
        // around the colon; GET requests and other paths never count.
        return store.hits().stream().anyMatch(h -> h.method.equals("POST") && h.path.equals("/play/check")
                && h.body.contains("\"content_id\":\"" + contentId + "\""));
    }

    /** The device's network: connected by the given type (ConnectivityManager.TYPE_*), or none for -1. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A type of -1 clears the active network, as with no connection; any other value is a
        // connected, available network of that type, e.g. ConnectivityManager.TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Creates the app's services and lets bindService reach them with the action each one answers. */
    public static void installServices() {
        Application app = RuntimeEnvironment.getApplication();
        downloadService = Robolectric.buildService(DownloadService.class).create();
        // Each service is bound to the binder that its own onBind returns for the action, so
        // clients get the real Binder object.
        bind(app, IDownloadService.class.getName(), DownloadService.class, downloadService.get().onBind(
                new Intent(IDownloadService.class.getName())));
        musicService = Robolectric.buildService(MusicService.class).create();
        bind(app, IMusicServiceCallback.class.getName(), MusicService.class, musicService.get().onBind(
                new Intent(IMusicServiceCallback.class.getName())));
    }

    private static void bind(Application app, String action, Class<?> service, android.os.IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        // Registered both with and without the package, because intent matching is exact and the
        // app's binding intent may carry either form.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(app.getPackageName()), name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action), name, binder);
    }

    /** Hands every start command that the app has sent since the last call to its service, then runs the main loop. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Start ids count up from 1 within one call and begin at 1 again on the next, since the
        // counter is local.
        int startId = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents with no component, or for another class, are taken off the queue but not
            // delivered.
            String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (cls.equals(DownloadService.class.getName())) {
                downloadService.withIntent(intent).startCommand(0, startId++);
            } else if (cls.equals(MusicService.class.getName())) {
                musicService.withIntent(intent).startCommand(0, startId++);
            }
        }
        // Idling the main looper then runs everything that the activity setup and the start
        // commands posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity with the intent, as the system would, with the app's services in place. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        // Set only when unset, so a test that starts its own StoreServer and sets xplayer.site
        // first keeps its site.
        if (System.getProperty("xplayer.site") == null) {
            // no run reaches the real site: a test that runs no store of its own gets an empty one
            System.setProperty("xplayer.site", emptyStore().siteUrl());
        }
        // A new Robolectric application for this test means the old services belong to another
        // app, so they are rebuilt and bound again.
        if (downloadService == null || downloadService.get().getApplication() != RuntimeEnvironment.getApplication()) {
            installServices();
        }
        // setup takes the activity through create, start and resume, so start commands sent along
        // the way are queued before runStartedServices delivers them.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        runStartedServices();
        return controller;
    }

    /** Starts the app from the launcher, the user having granted the storage permission that it asks for. */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (intent == null) {
            // A null intent stands for a launcher tap: ACTION_MAIN in CATEGORY_LAUNCHER.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return start(MainActivity.class, intent);
    }
}

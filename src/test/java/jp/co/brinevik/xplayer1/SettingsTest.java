package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brinevik.xplayer1.config.AppConfig;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.database.PlayerDatabaseHelper;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that from has just started, checking that it is cls. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return AppHost.start(cls, intent);
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static String text(Object parent, int id) {
        View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The running app's settings menu: main screen, then its settings button. */
    static ActivityController<PreferenceLinkActivity> menu() {
        MainActivity main = AppHost.startMain(null).get();
        main.findViewById(R.id.setting_button).performClick();
        return next(main, PreferenceLinkActivity.class);
    }

    static <T extends Activity> ActivityController<T> fromMenu(int row, Class<T> cls) {
        ActivityController<PreferenceLinkActivity> menu = menu();
        ListView list = (ListView) ((ViewGroup) menu.get().findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, row, row);
        return next(menu.get(), cls);
    }

    @Test
    public void settingsButtonOpensAMenuThatReachesEverySettingsScreen() {
        AppHost.freshSaveFolder();
        ActivityController<PreferenceLinkActivity> menu = menu();
        ListView list = (ListView) ((ViewGroup) menu.get().findViewById(android.R.id.content)).getChildAt(0);
        List<Class<? extends Activity>> screens = List.of(SettingActivity.class, ComicSettingActivity.class,
                BookshelfNameEditActivity.class);
        assertEquals(screens.size(), list.getCount());
        for (int i = 0; i < screens.size(); i++) {
            list.performItemClick(null, i, i);
            assertFalse(next(menu.get(), screens.get(i)).get().isFinishing());
            menu.pause().resume();
        }
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadSwitchLetsTheLibraryDownloadOverMobileData() throws Exception {
        AppHost.freshSaveFolder();
        network(ConnectivityManager.TYPE_MOBILE);
        ContentItem item = new ContentItem();
        item.parseJson(new JSONObject().put("content_id", "31").put("file_id", "7").put("title", "作品")
                .put("content_type", "movie").put("decryption_key", "k").put("download_url", "http://127.0.0.1:9/x"));
        item.saveToLibrary(app(), true);
        MainActivity main = AppHost.startMain(null).get();
        // what a tap on the item in the library runs
        MainActivity.ItemActionListener tap = main.new ItemActionListener();
        item.loadFromLibrary(app(), "31", "7");

        // Wi-Fi only (the default): the download asks to change the setting instead
        tap.onItemOpen(item);
        Dialog ask = dialog();
        assertEquals(app().getString(R.string.dialog_not_connect_net_message), text(ask, R.id.message));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        press(ask, R.id.positiveButton);
        SettingActivity settings = next(main, SettingActivity.class).get();

        Switch any = settings.findViewById(R.id.download_switch);
        assertFalse(any.isChecked());
        any.performClick();
        assertEquals(app().getString(R.string.dialog_wifi_on_setting_message), text(dialog(), R.id.message));
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());

        tap.onItemOpen(item);
        idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("31", download.getStringExtra("contentId"));

        // the settings screen's other links: the save-folder chooser and the privacy policy in the browser
        settings = AppHost.start(SettingActivity.class, new Intent()).get();
        assertTrue(((Switch) settings.findViewById(R.id.download_switch)).isChecked());
        settings.findViewById(R.id.change_dir).performClick();
        next(settings, DirectorySettingActivity.class);
        settings.findViewById(R.id.about_privacy_policy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy.example/policy.html", browser.getDataString());
    }

    // ---- save folder ----

    /** A fresh install whose shared storage holds only the save folder. */
    static File fresh() throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(ext().toPath())) {
            all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return AppHost.freshSaveFolder();
    }

    /** The shared storage, as the app took it at its first start. */
    static File ext() {
        File ext = new File(AppConfig.defaultSaveDirectory).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
        return ext;
    }

    /** The folder chooser as the settings screen opens it, its explanation read and closed. */
    static ActivityController<DirectorySettingActivity> chooser() {
        SettingActivity settings = fromMenu(0, SettingActivity.class).get();
        settings.findViewById(R.id.change_dir).performClick();
        ActivityController<DirectorySettingActivity> c = next(settings, DirectorySettingActivity.class);
        DirectorySettingActivity chooser = c.get();
        Dialog explained = dialog();
        ViewGroup inner = (ViewGroup) ((ViewGroup) explained.findViewById(R.id.content)).getChildAt(0);
        assertTrue(((TextView) inner.getChildAt(0)).getText().toString()
                .contains(AppConfig.saveDirectory));
        press(explained, R.id.negativeButton);
        layout(chooser);
        return c;
    }

    static List<String> folders(Activity chooser) {
        ListView list = chooser.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    static ImageView radio(Activity chooser, String folder) {
        layout(chooser);
        ListView list = chooser.findViewById(R.id.list);
        return (ImageView) ((ViewGroup) list.getChildAt(folders(chooser).indexOf(folder))).getChildAt(0);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The documents provider of the system: the tree "primary:<path>" is kept in root/<path>. */
    public static class TreeProvider extends DocumentsProvider {
        static File root;
        static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

        static File file(String id) {
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        static Cursor rows(String[] projection, String... ids) {
            MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (String id : ids) {
                File f = file(id);
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE)
                        .add(Document.COLUMN_SIZE, f.length());
            }
            return c;
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID});
        }

        @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
            if (!file(id).exists()) {
                throw new FileNotFoundException(id);
            }
            return rows(projection, id);
        }

        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            return rows(projection, Arrays.stream(file(parent).list()).map(n -> parent + "/" + n).toArray(String[]::new));
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            File f = new File(file(parent), name);
            try {
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile()) {
                    return parent + "/" + name;
                }
            } catch (IOException e) {
                // refused below
            }
            throw new FileNotFoundException(name);
        }

        @Override public void deleteDocument(String id) {
            file(id).delete();
        }

        @Override public boolean isChildDocument(String parent, String id) {
            return id.startsWith(parent + "/");
        }
    }

    /** The system's folder picker and documents provider, the provider keeping its trees in root. */
    static void documentsUi(File root) {
        TreeProvider.root = root;
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "PickerActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker);
    }

    static String keyFile() throws IOException {
        return new String(Files.readAllBytes(Paths.get(AppConfig.dataPathFile)), StandardCharsets.UTF_8);
    }

    @Test
    public void chooserBrowsesMakesFoldersAndSetsAFolderGrantedThroughTheSystemPicker() throws Exception {
        fresh();
        new File(ext(), "yard/old").mkdirs();
        new File(ext(), "zoo").mkdirs();
        // a folder that the app cannot write itself, but the documents provider can (root/zcard)
        File card = new File(ext(), "zcard");
        Files.createSymbolicLink(card.toPath(), Paths.get("/proc/self/fdinfo"));
        File sd = Files.createTempDirectory("sd").toFile();
        new File(sd, "zcard").mkdir();
        documentsUi(sd);

        ActivityController<DirectorySettingActivity> c = chooser();
        DirectorySettingActivity chooser = c.get();
        String top = ext().getPath() + "/";
        assertEquals(top, text(chooser, R.id.now_directory));
        assertEquals(List.of("xplayer", "yard", "zcard", "zoo"), folders(chooser));
        // the save folder is preselected
        assertEquals(R.drawable.radio_enable, shadowOf(radio(chooser, "xplayer").getDrawable()).getCreatedFromResId());
        assertTrue(chooser.findViewById(R.id.select).isEnabled());

        ListView list = chooser.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(top + "yard/", text(chooser, R.id.now_directory));
        click(chooser, R.id.new_folder);
        EditText name = chooser.findViewById(R.id.create_folder_name);
        int[] told = {R.string.input_folder_name, R.string.already_file_message, R.string.create_folder};
        String[] typed = {"", "old", "new"};
        for (int i = 0; i < typed.length; i++) {
            name.setText(typed[i]);
            click(chooser, R.id.create_folder);
            assertEquals(app().getString(told[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("new", "old"), folders(chooser));
        click(chooser, R.id.up_directory);
        assertEquals(top, text(chooser, R.id.now_directory));
        list.performItemClick(list.getChildAt(3), 3, 3);
        click(chooser, R.id.init);
        assertEquals(top, text(chooser, R.id.now_directory));
        assertEquals(R.drawable.radio_enable, shadowOf(radio(chooser, "xplayer").getDrawable()).getCreatedFromResId());

        radio(chooser, "zcard").performClick();
        Dialog ask = dialog();
        assertEquals(app().getString(R.string.unauthorized_folder), text(ask, R.id.title));
        press(ask, R.id.positiveButton);
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:zcard");
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        c.pause().resume(); // back from the picker
        Dialog done = dialog();
        assertEquals(app().getString(R.string.dialog_setting_finish_message), text(done, R.id.message));
        assertEquals(card.getPath() + "/", keyFile());
        assertEquals(tree.toString(), SettingPrefs.getTreeUri(app()));
        assertTrue(SettingPrefs.isSettingTreeUri(app()));
        assertEquals(tree, app().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(new File(sd, "zcard/cache").isDirectory());
        press(done, R.id.positiveButton);
        Intent main = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("AppEnd", false));

        // the next start takes the folder, written through the tree
        AppHost.startMain(null);
        assertEquals(card.getPath() + "/", AppConfig.saveDirectory);
        assertTrue(AppConfig.getInstance().isReady());
    }

    @Test
    public void aFolderInAGrantedTreeIsSetWithoutAskingAgain() throws Exception {
        fresh();
        File card = new File(ext(), "card");
        Files.createSymbolicLink(card.toPath(), Paths.get("/proc/self/fdinfo"));
        File sd = Files.createTempDirectory("sd").toFile();
        new File(sd, "card").mkdir();
        documentsUi(sd);
        // granted at an earlier start
        SettingPrefs.addTreeUri(app(), DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:card").toString());

        DirectorySettingActivity chooser = chooser().get();
        Dialog explained = dialog();
        radio(chooser, "card").performClick();
        assertEquals(explained, dialog());
        click(chooser, R.id.select);
        assertEquals(app().getString(R.string.dialog_setting_finish_message), text(dialog(), R.id.message));
        assertEquals(card.getPath() + "/", keyFile());
        assertTrue(SettingPrefs.isSettingTreeUri(app()));
        assertEquals("primary:card", DocumentsContract.getDocumentId(Uri.parse(SettingPrefs.getTreeUri(app()))));
        assertTrue(new File(sd, "card/cache").isDirectory());
    }

    @Test
    public void initButtonMakesTheMissingDefaultFolderAgain() throws Exception {
        fresh();
        File zoo = new File(ext(), "zoo");
        zoo.mkdirs();
        Files.write(Paths.get(AppConfig.dataPathFile), (zoo.getPath() + "/").getBytes(StandardCharsets.UTF_8));
        File xplayer = new File(AppConfig.defaultSaveDirectory);
        xplayer.delete();
        DirectorySettingActivity chooser = chooser().get();
        assertEquals(List.of("zoo"), folders(chooser));

        click(chooser, R.id.init);
        Dialog ask = dialog();
        assertEquals(app().getString(R.string.not_exists_init_folder_message), text(ask, R.id.message));
        press(ask, R.id.positiveButton);
        assertTrue(xplayer.isDirectory());
        assertEquals(List.of("xplayer", "zoo"), folders(chooser));
        assertEquals(R.drawable.radio_enable, shadowOf(radio(chooser, "xplayer").getDrawable()).getCreatedFromResId());
        assertTrue(chooser.findViewById(R.id.select).isEnabled());
    }

    static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
    }

    /** Picks folder in the chooser, presses Select and answers the dialogs that follow, the last shown returned. */
    static Dialog choose(DirectorySettingActivity chooser, String folder, int... answers) {
        radio(chooser, folder).performClick();
        click(chooser, R.id.select);
        for (int answer : answers) {
            press(dialog(), answer);
        }
        return dialog();
    }

    /** Waits for the background work that showing dialog started to put up its result, returned with the work's dialog. */
    static Dialog[] after(Dialog asked, int workTitle) throws InterruptedException {
        String busy = app().getString(workTitle);
        for (int i = 0; i < 600 && (dialog() == asked || busy.equals(text(dialog(), R.id.title))); i++) {
            Thread.sleep(50);
        }
        Dialog work = ShadowDialog.getShownDialogs().stream().filter(d -> busy.equals(text(d, R.id.title))).findFirst().get();
        return new Dialog[] {work, dialog()};
    }

    @Test
    public void changingTheSaveFolderMovesTheDataAndTheNextStartUsesIt() throws Exception {
        File old = fresh();
        write(new File(old, "clip.mp4"));
        write(new File(old, "mycomic/001.jpg"));
        write(new File(old, "cache/cover.png"));
        File zoo = new File(ext(), "zoo");
        zoo.mkdirs();
        new File(ext(), "yard").mkdirs();
        ShadowStatFs.registerStats(ext(), 1000, 1000, 1000); // one storage

        ActivityController<DirectorySettingActivity> c = chooser();
        DirectorySettingActivity chooser = c.get();
        Dialog q1 = choose(chooser, "zoo");
        assertTrue(text(q1, R.id.message).endsWith(old.getPath() + "/\u3000\u2192\u3000" + zoo.getPath() + "/"));
        press(q1, R.id.positiveButton);
        assertEquals(app().getString(R.string.dialog_move_check) + "\n\n*"
                + app().getString(R.string.dialog_move_check_supplemental), text(dialog(), R.id.message));
        press(dialog(), R.id.positiveButton);
        assertEquals(app().getString(R.string.dialog_move_recheck), text(dialog(), R.id.message));
        Dialog q3 = dialog();
        press(q3, R.id.positiveButton);
        Dialog[] moved = after(q3, R.string.dialog_moving);
        assertEquals(View.VISIBLE, moved[0].findViewById(R.id.progress_layout).getVisibility());
        Dialog done = moved[1];
        assertEquals(app().getString(R.string.dialog_setting_finish_message), text(done, R.id.message));
        press(done, R.id.positiveButton);
        assertTrue(shadowOf(chooser).getNextStartedActivity().getBooleanExtra("AppEnd", false));
        assertTrue(chooser.isFinishing());

        assertTrue(new File(zoo, "clip.mp4").isFile() && new File(zoo, "mycomic/001.jpg").isFile());
        assertEquals(List.of("cache"), sorted(old.list()));
        assertEquals(List.of("cover.png"), sorted(new File(old, "cache").list()));
        assertEquals(zoo.getPath() + "/", keyFile());
        MainActivity main = AppHost.startMain(null).get();
        assertEquals(zoo.getPath() + "/", AppConfig.saveDirectory);
        assertEquals(List.of("clip.mp4", "mycomic"), sorted(MainActivityStartTest.shownTitles(main).toArray(new String[0])));
    }

    @Test
    public void acrossStoragesTheDataIsCopiedWhenItFitsAndAFailedCopyIsUndone() throws Exception {
        File old = fresh();
        write(new File(old, "alpha.txt"));
        write(new File(old, "zeta.txt"));
        File full = new File(ext(), "full");
        File busy = new File(ext(), "busy");
        File sd = new File(ext(), "sd");
        write(new File(busy, "zeta.txt/mine.txt")); // in the way of one copy
        sd.mkdirs();
        full.mkdirs();
        // four storages, each with its own free space
        int free = 1000;
        for (File dir : new File[] {old, full, busy, sd}) {
            ShadowStatFs.registerStats(dir, 2000, free, dir == full ? 0 : free++);
        }

        DirectorySettingActivity chooser = chooser().get();
        Dialog refused = choose(chooser, "full", R.id.positiveButton, R.id.positiveButton);
        assertEquals(app().getString(R.string.dialog_setting_failed_message2), text(refused, R.id.message));
        press(refused, R.id.positiveButton);
        Dialog q3 = choose(chooser, "busy", R.id.positiveButton, R.id.positiveButton);
        press(q3, R.id.positiveButton);
        Dialog failed = after(q3, R.string.dialog_moving)[1];
        assertEquals(app().getString(R.string.dialog_setting_failed_message), text(failed, R.id.message));
        assertEquals(List.of("zeta.txt"), sorted(busy.list()));
        assertEquals(List.of("mine.txt"), sorted(new File(busy, "zeta.txt").list()));
        assertEquals(List.of("alpha.txt", "zeta.txt"), sorted(old.list()));
        assertFalse(new File(AppConfig.dataPathFile).exists());
        press(failed, R.id.positiveButton);

        chooser = chooser().get();
        q3 = choose(chooser, "sd", R.id.positiveButton, R.id.positiveButton);
        press(q3, R.id.positiveButton);
        assertEquals(app().getString(R.string.dialog_setting_finish_message), text(after(q3, R.string.dialog_moving)[1], R.id.message));
        assertEquals(List.of("alpha.txt", "zeta.txt"), sorted(sd.list()));
        assertEquals(List.of("alpha.txt", "zeta.txt"), sorted(old.list()));
        assertEquals(sd.getPath() + "/", keyFile());
    }

    @Test
    public void deletingTheOldDataInsteadEndsTheAppOnTheResultScreen() throws Exception {
        File old = fresh();
        for (String name : new String[] {"1.dod", "2.zip", "cache/c.png", "own.txt"}) {
            write(new File(old, name));
        }
        File zoo = new File(ext(), "zoo");
        zoo.mkdirs();

        DirectorySettingActivity chooser = chooser().get();
        Dialog q2 = choose(chooser, "zoo", R.id.positiveButton);
        press(q2, R.id.negativeButton);
        assertEquals(app().getString(R.string.dialog_move_check2), text(dialog(), R.id.message));
        press(dialog(), R.id.positiveButton);
        Dialog q5 = dialog();
        assertEquals(app().getString(R.string.dialog_move_recheck2), text(q5, R.id.message));
        press(q5, R.id.positiveButton);
        Intent result = null;
        for (int i = 0; i < 600 && (result = shadowOf(chooser).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(List.of("own.txt"), sorted(old.list()));
        assertEquals(zoo.getPath() + "/", keyFile());
        assertTrue(chooser.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        assertEquals(ErrorActivity.class.getName(), result.getComponent().getClassName());
        ErrorActivity error = AppHost.start(ErrorActivity.class, result).get();
        TextView message = error.findViewById(R.id.message);
        assertEquals(app().getString(R.string.dialog_setting_finish_message), message.getText().toString());
        assertEquals(Color.BLACK, message.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) error.findViewById(R.id.root_layout).getBackground()).getColor());
        error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(error).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    // ---- bookshelves ----

    static List<String> shelves() {
        List<String> names = new ArrayList<>();
        try (SQLiteDatabase db = new PlayerDatabaseHelper(app()).getReadableDatabase();
                Cursor c = db.rawQuery("SELECT name FROM bookshelf_data ORDER BY no", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    static List<String> contents() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = new PlayerDatabaseHelper(app()).getReadableDatabase();
                Cursor c = db.rawQuery("SELECT bookshelf_id, file_path FROM contents_bookshelf_data ORDER BY file_path", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1));
            }
        }
        return rows;
    }

    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_edit)).getText().toString());
        }
        return names;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    /** Types name into the shelf-name dialog and presses OK. */
    static void nameShelf(String name) {
        Dialog d = dialog();
        EditText edit = (EditText) ((ViewGroup) d.findViewById(R.id.content)).getChildAt(0);
        edit.setText(name);
        press(d, R.id.positiveButton);
    }

    static void touch(View list, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags row from by its handle onto row to. */
    static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.right_icon);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, down);
        View target = list.getChildAt(to);
        touch(list, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f, down);
        touch(list, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f, down);
        idle();
    }

    @Test
    public void bookshelvesAreAddedRenamedReorderedAndDeleted() {
        AppHost.freshSaveFolder();
        ActivityController<BookshelfNameEditActivity> c = fromMenu(2, BookshelfNameEditActivity.class);
        BookshelfNameEditActivity editor = c.get();
        for (String name : new String[] {"漫画", "小説", "雑誌"}) {
            editor.findViewById(R.id.add_bookshelf).performClick();
            nameShelf(name);
        }
        layout(editor);
        ListView list = editor.findViewById(R.id.list);
        assertEquals(List.of("漫画", "小説", "雑誌"), rows(list));
        assertEquals(app().getColor(android.R.color.darker_gray), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        list.getChildAt(1).findViewById(R.id.name_edit).performClick();
        nameShelf("文庫");
        layout(editor);
        assertEquals(List.of("漫画", "文庫", "雑誌"), shelves());

        drag(list, 2, 0);
        layout(editor);
        assertEquals(List.of("雑誌", "漫画", "文庫"), rows(list));
        assertEquals(List.of("雑誌", "漫画", "文庫"), shelves());

        // delete: the shelf's contents go back to shelf 1; the first shelf cannot be deleted
        try (SQLiteDatabase db = new PlayerDatabaseHelper(app()).getWritableDatabase()) {
            for (Object[] row : new Object[][] {{2, "a.zip"}, {2, "b.mp4"}, {3, "c.zip"}}) {
                db.execSQL("INSERT INTO contents_bookshelf_data (bookshelf_id, file_path) VALUES (?, ?)", row);
            }
        }
        list.getChildAt(2).findViewById(R.id.left_icon).performClick();
        ImageView dust = list.getChildAt(2).findViewById(R.id.right_icon);
        assertEquals(R.drawable.dust, shadowOf(dust.getDrawable()).getCreatedFromResId());
        touch(dust, MotionEvent.ACTION_DOWN, 1, 1, SystemClock.uptimeMillis());
        Dialog ask = dialog();
        assertEquals("確認", text(ask, R.id.title));
        assertEquals("文庫 本棚を削除しますか？", text(ask, R.id.message));
        press(ask, R.id.positiveButton);
        layout(editor);
        assertEquals(List.of("雑誌", "漫画"), rows(list));
        assertEquals(List.of("雑誌", "漫画"), shelves());
        assertEquals(List.of("1 a.zip", "1 b.mp4", "3 c.zip"), contents());
        list.getChildAt(1).findViewById(R.id.left_icon).performClick();
        assertEquals("この本棚は削除できません。", text(dialog(), R.id.message));
        assertEquals(R.drawable.updown_arrow,
                shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.right_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withNoShelfStoredTheDefaultRowCannotBeDeleted() throws Exception {
        fresh();
        BookshelfNameEditActivity editor = fromMenu(2, BookshelfNameEditActivity.class).get();
        layout(editor);
        ListView list = editor.findViewById(R.id.list);
        assertEquals(List.of("default"), rows(list));
        list.getChildAt(0).findViewById(R.id.left_icon).performClick();
        assertEquals("この本棚は削除できません。", text(dialog(), R.id.message));
    }
}

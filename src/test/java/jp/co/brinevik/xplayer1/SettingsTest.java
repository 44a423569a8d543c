/*
 * Drives the settings screens through Robolectric: the main screen's settings menu, the download
 * switch, the save-folder chooser and the bookshelf-name editor. Helpers start each screen from
 * the intent the previous one started, idle the main looper before reading the latest dialog, and
 * lay windows out at 480 by 800 so that list rows exist as views. For a folder the app cannot
 * write directly, TreeProvider plays the system's documents provider and sdCard makes a folder
 * picker resolvable. Moving data runs off the main thread, so yes polls in real time. Bookshelf
 * checks read the app's database directly with SQL.
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String str(int id) {
        return app().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that from has just started, checking that it is cls. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // Takes the next started-activity intent off the shadow's record, so each start can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return AppHost.start(cls, intent);
    }

    static Dialog dialog() {
        // A show queued by an earlier click is posted to the main looper; idling first makes the
        // latest dialog the one that click opened.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static String text(Object in, int id) {
        return ((TextView) (in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id)))
                .getText().toString();
    }

    static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 480 by 800 window gives each ListView a size so it creates its row views;
        // getChildAt on a list finds rows only after this.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    /** A fresh install whose shared storage holds only the save folder. */
    static File fresh() throws IOException {
        // Deletes everything under the shared storage; reverse path order puts each child before
        // its parent, because a folder can only be deleted once it is empty.
        try (Stream<Path> all = Files.walk(ext().toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return AppHost.freshSaveFolder();
    }

    /** The shared storage, as the app took it at its first start. */
    static File ext() {
        // The shared storage is taken as the parent of the default save folder and handed to the
        // shadow environment, so the app's storage lookups see that same folder.
        File ext = new File(AppConfig.defaultSaveDirectory).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
        return ext;
    }

    /** The running app's settings menu: main screen, then its settings button. */
    static ActivityController<PreferenceLinkActivity> menu() {
        MainActivity main = AppHost.startMain(null).get();
        main.findViewById(R.id.setting_button).performClick();
        return next(main, PreferenceLinkActivity.class);
    }

    static ListView links(Activity menu) {
        // The menu's list is the first view of its content and is not found by id.
        return (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
    }

    static <T extends Activity> ActivityController<T> fromMenu(int row, Class<T> cls) {
        // Row 0 opens SettingActivity, row 1 ComicSettingActivity and row 2
        // BookshelfNameEditActivity, as the first test checks.
        Activity menu = menu().get();
        links(menu).performItemClick(null, row, row);
        return next(menu, cls);
    }

    @Test
    public void settingsButtonOpensAMenuThatReachesEverySettingsScreen() throws Exception {
        fresh();
        ActivityController<PreferenceLinkActivity> menu = menu();
        ListView list = links(menu.get());
        List<Class<? extends Activity>> screens = List.of(SettingActivity.class, ComicSettingActivity.class,
                BookshelfNameEditActivity.class);
        // One row per settings screen, in this order.
        assertEquals(screens.size(), list.getCount());
        for (int i = 0; i < screens.size(); i++) {
            list.performItemClick(null, i, i);
            assertFalse(next(menu.get(), screens.get(i)).get().isFinishing());
            // Pausing and resuming brings the menu back to the front before the next row is
            // tapped.
            menu.pause().resume();
        }
    }

    @Test
    public void downloadSwitchLetsTheLibraryDownloadOverMobileData() throws Exception {
        fresh();
        // Mobile data only, while the download setting keeps its default of Wi-Fi only.
        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        ContentItem item = new ContentItem();
        // A movie item with a download URL, saved to the library and then reloaded by its content
        // id "31" and file id "7".
        item.parseJson(new JSONObject().put("content_id", "31").put("file_id", "7").put("title", "作品")
                .put("content_type", "movie").put("decryption_key", "k").put("download_url", "http://127.0.0.1:9/x"));
        item.saveToLibrary(app(), true);
        MainActivity main = AppHost.startMain(null).get();
        // onItemOpen is called on a new listener directly rather than through a view.
        MainActivity.ItemActionListener tap = main.new ItemActionListener(); // what a tap on the item runs
        item.loadFromLibrary(app(), "31", "7");

        // Wi-Fi only (the default): the download asks to change the setting instead
        tap.onItemOpen(item);
        Dialog ask = dialog();
        assertEquals(str(R.string.dialog_not_connect_net_message), text(ask, R.id.message));
        // No service starts while the setting forbids downloads over mobile data.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        press(ask, R.id.positiveButton);
        SettingActivity settings = next(main, SettingActivity.class).get();
        Switch any = settings.findViewById(R.id.download_switch);
        assertFalse(any.isChecked());
        // A click on a Switch toggles it, so downloads over mobile data become allowed, and a
        // dialog follows.
        any.performClick();
        assertEquals(str(R.string.dialog_wifi_on_setting_message), text(dialog(), R.id.message));
        // its other links: the save-folder chooser and the privacy policy in the browser
        settings.findViewById(R.id.change_dir).performClick();
        next(settings, DirectorySettingActivity.class);
        settings.findViewById(R.id.about_privacy_policy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy.example/policy.html", browser.getDataString());
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());

        // The same tap now starts DownloadService for content "31" instead of asking.
        tap.onItemOpen(item);
        idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("31", download.getStringExtra("contentId"));
    }

    // ---- save folder ----

    /** The folder chooser as the settings screen opens it, its explanation read and closed. */
    static ActivityController<DirectorySettingActivity> chooser() {
        // Menu row 0 is the general settings screen, whose change_dir button opens the chooser.
        SettingActivity settings = fromMenu(0, SettingActivity.class).get();
        settings.findViewById(R.id.change_dir).performClick();
        ActivityController<DirectorySettingActivity> c = next(settings, DirectorySettingActivity.class);
        Dialog explained = dialog();
        // The explanation's text sits in the first view of the first child of the dialog's content
        // and must name the current save folder.
        ViewGroup inner = (ViewGroup) ((ViewGroup) explained.findViewById(R.id.content)).getChildAt(0);
        assertTrue(((TextView) inner.getChildAt(0)).getText().toString().contains(AppConfig.saveDirectory));
        // The negative button closes the explanation and leaves the chooser open; the chooser is
        // then laid out so its rows exist.
        press(explained, R.id.negativeButton);
        layout(c.get());
        return c;
    }

    static List<String> folders(Activity chooser) {
        ListView list = chooser.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the folder names, in the order shown.
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    static ImageView radio(Activity chooser, String folder) {
        layout(chooser);
        ListView list = chooser.findViewById(R.id.list);
        // The radio is the first view of the row at the folder's position; the folder must be
        // listed and its row must fall within the 800-pixel layout, or getChildAt returns null.
        return (ImageView) ((ViewGroup) list.getChildAt(folders(chooser).indexOf(folder))).getChildAt(0);
    }

    /** The system's documents provider: the tree "primary:path" is kept in root/path. */
    public static class TreeProvider extends DocumentsProvider {
        /**
         * Static because Robolectric builds the provider, not the test; sdCard sets it before the
         * provider is created.
         */
        static File root;

        static File file(String id) {
            // Drops everything up to and including the first colon, so "primary:zcard/cache" maps
            // to root/zcard/cache.
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        static Cursor rows(String[] projection, String... ids) {
            // Without a projection only the id column exists; adding a value by column name skips
            // columns not in the projection, so each row fills only what was asked for.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID});
            for (String id : ids) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file(id).getName())
                        .add(Document.COLUMN_MIME_TYPE, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return c;
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor queryRoots(String[] projection) {
            return rows(projection);
        }

        @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
            if (!file(id).exists()) {
                throw new FileNotFoundException(id);
            }
            return rows(projection, id);
        }

        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            // A child's id is its parent's id plus "/" and its name, so it stays inside the tree
            // and passes isChildDocument.
            return rows(projection, Arrays.stream(file(parent).list()).map(n -> parent + "/" + n).toArray(String[]::new));
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            File f = new File(file(parent), name);
            try {
                // A directory type makes a folder and any other type an empty file; an existing
                // name or an I/O error ends in FileNotFoundException, which reports that nothing
                // was created.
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
            // A document belongs to a tree when its id starts with the tree's id and a slash, so
            // "primary:card" does not claim "primary:cardx".
            return id.startsWith(parent + "/");
        }
    }

    /**
     * Makes name a folder of the shared storage that the app cannot write itself but the system's documents provider
     * can, and puts up the system's folder picker; returns the provider's root.
     */
    static File sdCard(String name) throws IOException {
        // The folder appears in the shared storage's listing under name, but it is a link to a
        // directory of the process filesystem in which files cannot be created; the writable copy
        // of name lives under the provider's root.
        Files.createSymbolicLink(new File(ext(), name).toPath(), Paths.get("/proc/self/fdinfo"));
        TreeProvider.root = Files.createTempDirectory("sd").toFile();
        new File(TreeProvider.root, name).mkdir();
        ProviderInfo info = new ProviderInfo();
        // The authority of the system's external storage documents provider, which the URIs made
        // by tree use; reading and writing need MANAGE_DOCUMENTS, as on a device.
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "PickerActivity";
        // Makes ACTION_OPEN_DOCUMENT_TREE resolvable, so the app finds a picker to start.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker);
        return TreeProvider.root;
    }

    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id);
    }

    static String keyFile() throws IOException {
        // The tests expect this file to be missing until a folder is set and then to hold that
        // folder's path with a trailing slash.
        return Files.readString(Paths.get(AppConfig.dataPathFile));
    }

    @Test
    public void chooserBrowsesMakesFoldersAndSetsAFolderGrantedThroughTheSystemPicker() throws Exception {
        fresh();
        new File(ext(), "yard/old").mkdirs();
        new File(ext(), "zoo").mkdirs();
        File sd = sdCard("zcard");
        // The chooser shows each path with a trailing slash.
        String top = ext().getPath() + "/";

        ActivityController<DirectorySettingActivity> c = chooser();
        DirectorySettingActivity chooser = c.get();
        assertEquals(top, text(chooser, R.id.now_directory));
        // Folders are listed by name in alphabetical order; xplayer is the save folder, and zcard
        // is listed although it is a link.
        assertEquals(List.of("xplayer", "yard", "zcard", "zoo"), folders(chooser));
        assertEquals(R.drawable.radio_enable, drawable(radio(chooser, "xplayer"))); // the save folder
        assertTrue(chooser.findViewById(R.id.select).isEnabled());

        ListView list = chooser.findViewById(R.id.list);
        // Tapping a row enters that folder.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(top + "yard/", text(chooser, R.id.now_directory));
        click(chooser, R.id.new_folder);
        // Three names typed in yard: an empty one, the existing "old" and a new "new", each
        // answered by its own toast.
        int[] told = {R.string.input_folder_name, R.string.already_file_message, R.string.create_folder};
        String[] typed = {"", "old", "new"};
        for (int i = 0; i < typed.length; i++) {
            ((EditText) chooser.findViewById(R.id.create_folder_name)).setText(typed[i]);
            click(chooser, R.id.create_folder);
            assertEquals(str(told[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("new", "old"), folders(chooser));
        click(chooser, R.id.up_directory);
        assertEquals(top, text(chooser, R.id.now_directory));
        // the init button makes the default folder again and shows it chosen
        list.performItemClick(list.getChildAt(3), 3, 3);
        // With the default folder deleted, init asks before it makes the folder again.
        new File(AppConfig.defaultSaveDirectory).delete();
        click(chooser, R.id.init);
        assertEquals(str(R.string.not_exists_init_folder_message), text(dialog(), R.id.message));
        press(dialog(), R.id.positiveButton);
        assertEquals(top, text(chooser, R.id.now_directory));
        assertTrue(new File(AppConfig.defaultSaveDirectory).isDirectory());
        assertEquals(R.drawable.radio_enable, drawable(radio(chooser, "xplayer")));

        // zcard cannot be written and no granted tree covers it yet, so choosing it asks for
        // access and then opens the system picker.
        radio(chooser, "zcard").performClick();
        Dialog ask = dialog();
        assertEquals(str(R.string.unauthorized_folder), text(ask, R.id.title));
        press(ask, R.id.positiveButton);
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree("primary:zcard")));
        c.pause().resume(); // back from the picker
        Dialog done = dialog();
        assertEquals(str(R.string.dialog_setting_finish_message), text(done, R.id.message));
        // Setting the folder stores its path, the tree URI and a persisted permission, and creates
        // a cache folder through the provider, which appears under the provider's root rather than
        // behind the link.
        assertEquals(top + "zcard/", keyFile());
        assertEquals(tree("primary:zcard").toString(), SettingPrefs.getTreeUri(app()));
        assertTrue(SettingPrefs.isSettingTreeUri(app()));
        assertEquals(tree("primary:zcard"), app().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(new File(sd, "zcard/cache").isDirectory());
        press(done, R.id.positiveButton);
        // Finishing the setting starts the main screen with AppEnd set to true.
        Intent main = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("AppEnd", false));

        AppHost.startMain(null); // the next start writes there through the tree
        assertEquals(top + "zcard/", AppConfig.saveDirectory);
        assertTrue(AppConfig.getInstance().isReady());
    }

    @Test
    public void aFolderInAGrantedTreeIsSetWithoutAskingAgain() throws Exception {
        fresh();
        File sd = sdCard("card");
        // The stored tree already covers card, so choosing card asks nothing: the latest dialog is
        // still the explanation.
        SettingPrefs.addTreeUri(app(), tree("primary:card").toString()); // granted at an earlier start

        DirectorySettingActivity chooser = chooser().get();
        Dialog explained = dialog();
        radio(chooser, "card").performClick();
        assertEquals(explained, dialog());
        assertFalse(new File(AppConfig.dataPathFile).exists()); // chosen, not yet set
        // Select sets the chosen folder and stores a tree URI whose document id is primary:card.
        click(chooser, R.id.select);
        assertEquals(str(R.string.dialog_setting_finish_message), text(dialog(), R.id.message));
        assertEquals(ext().getPath() + "/card/", keyFile());
        assertTrue(SettingPrefs.isSettingTreeUri(app()));
        assertEquals("primary:card", DocumentsContract.getDocumentId(Uri.parse(SettingPrefs.getTreeUri(app()))));
        assertTrue(new File(sd, "card/cache").isDirectory());
    }

    static void write(File dir, String... names) throws IOException {
        for (String name : names) {
            // Parent folders are made first so that a name may hold a subpath such as
            // "mycomic/001.jpg"; every file gets the same four bytes.
            new File(dir, name).getParentFile().mkdirs();
            Files.write(new File(dir, name).toPath(), new byte[] {1, 2, 3, 4});
        }
    }

    static List<String> sorted(String... names) {
        // Sorts the given array in place and returns it as a list, so a file listing compares the
        // same whatever order the filesystem gives.
        Arrays.sort(names);
        return List.of(names);
    }

    /** Picks folder in the chooser, presses Select and answers the dialogs that follow; returns the last shown. */
    static Dialog choose(DirectorySettingActivity chooser, String folder, int... answers) {
        // answers are button ids, each pressed on whichever dialog is latest at that step; the
        // dialog left showing at the end is returned unanswered.
        radio(chooser, folder).performClick();
        click(chooser, R.id.select);
        for (int answer : answers) {
            press(dialog(), answer);
        }
        return dialog();
    }

    /** Answers yes to asked and waits for the work this starts to show its result; returns the work's and the result's dialog. */
    static Dialog[] yes(Dialog asked, int workTitle) throws InterruptedException {
        press(asked, R.id.positiveButton);
        String busy = str(workTitle);
        // Polls every 50 ms for up to 600 rounds, about 30 s, while the question or a dialog
        // titled workTitle is still the latest; the work runs off the main thread, and dialog()
        // idles the looper each round so its results get shown.
        for (int i = 0; i < 600 && (dialog() == asked || busy.equals(text(dialog(), R.id.title))); i++) {
            Thread.sleep(50);
        }
        // The work's dialog is found among all shown dialogs by its title; if none was shown, get
        // throws.
        Dialog work = ShadowDialog.getShownDialogs().stream().filter(d -> busy.equals(text(d, R.id.title))).findFirst().get();
        return new Dialog[] {work, dialog()};
    }

    @Test
    public void changingTheSaveFolderMovesTheDataAndTheNextStartUsesIt() throws Exception {
        File old = fresh();
        write(old, "clip.mp4", "mycomic/001.jpg", "cache/cover.png");
        File zoo = new File(ext(), "zoo");
        zoo.mkdirs();
        new File(ext(), "yard").mkdirs();
        // Every folder under the shared storage reports the same statistics, so the data is moved
        // rather than copied.
        ShadowStatFs.registerStats(ext(), 1000, 1000, 1000); // one storage

        DirectorySettingActivity chooser = chooser().get();
        Dialog q1 = choose(chooser, "zoo");
        // The question ends with the old and the new path joined by an arrow between ideographic
        // spaces.
        assertTrue(text(q1, R.id.message).endsWith(old.getPath() + "/\u3000\u2192\u3000" + zoo.getPath() + "/"));
        press(q1, R.id.positiveButton);
        // A yes to the change shows a check with its supplement, then a second check, and the last
        // yes starts the work.
        assertEquals(str(R.string.dialog_move_check) + "\n\n*" + str(R.string.dialog_move_check_supplemental),
                text(dialog(), R.id.message));
        press(dialog(), R.id.positiveButton);
        assertEquals(str(R.string.dialog_move_recheck), text(dialog(), R.id.message));
        Dialog[] moved = yes(dialog(), R.string.dialog_moving);
        assertEquals(View.VISIBLE, moved[0].findViewById(R.id.progress_layout).getVisibility());
        assertEquals(str(R.string.dialog_setting_finish_message), text(moved[1], R.id.message));
        press(moved[1], R.id.positiveButton);
        assertTrue(shadowOf(chooser).getNextStartedActivity().getBooleanExtra("AppEnd", false));
        assertTrue(chooser.isFinishing());

        // The clip and the comic folder moved; the cache folder and its file stay behind in the
        // old folder.
        assertTrue(new File(zoo, "clip.mp4").isFile() && new File(zoo, "mycomic/001.jpg").isFile());
        assertEquals(List.of("cache"), sorted(old.list()));
        assertEquals(List.of("cover.png"), sorted(new File(old, "cache").list()));
        assertEquals(zoo.getPath() + "/", keyFile());
        MainActivity main = AppHost.startMain(null).get();
        assertEquals(zoo.getPath() + "/", AppConfig.saveDirectory);
        // The next start reads the new folder and lists its titles.
        assertEquals(List.of("clip.mp4", "mycomic"), sorted(MainActivityStartTest.shownTitles(main).toArray(new String[0])));
    }

    @Test
    public void acrossStoragesTheDataIsCopiedWhenItFitsAndAFailedCopyIsUndone() throws Exception {
        File old = fresh();
        write(old, "1.txt", "2.txt", "zeta.txt");
        File full = new File(ext(), "full");
        File busy = new File(ext(), "busy");
        File sd = new File(ext(), "sd");
        write(busy, "zeta.txt/mine.txt"); // in the way of one copy
        sd.mkdirs();
        full.mkdirs();
        int free = 1000; // four storages, each with its own free space
        // Trace: old gets 1000 free and 1000 available blocks, full 1001 free but 0 available,
        // busy 1001 and 1001, and sd 1002 and 1002; full alone has no room for a copy.
        for (File dir : new File[] {old, full, busy, sd}) {
            ShadowStatFs.registerStats(dir, 2000, free, dir == full ? 0 : free++);
        }

        DirectorySettingActivity chooser = chooser().get();
        // Two yes answers lead to a refusal for full before any copy starts.
        Dialog refused = choose(chooser, "full", R.id.positiveButton, R.id.positiveButton);
        assertEquals(str(R.string.dialog_setting_failed_message2), text(refused, R.id.message));
        press(refused, R.id.positiveButton);
        // busy already holds a folder named zeta.txt, so copying the file zeta.txt fails. The
        // files copied before it are removed again, busy keeps only its own contents, the old
        // folder stays whole and no folder is set.
        Dialog failed = yes(choose(chooser, "busy", R.id.positiveButton, R.id.positiveButton), R.string.dialog_moving)[1];
        assertEquals(str(R.string.dialog_setting_failed_message), text(failed, R.id.message));
        assertEquals(List.of("zeta.txt"), sorted(busy.list()));
        assertEquals(List.of("mine.txt"), sorted(new File(busy, "zeta.txt").list()));
        assertEquals(List.of("1.txt", "2.txt", "zeta.txt"), sorted(old.list()));
        assertFalse(new File(AppConfig.dataPathFile).exists());
        press(failed, R.id.positiveButton);

        // The chooser is opened again from the menu for the next attempt.
        chooser = chooser().get();
        Dialog done = yes(choose(chooser, "sd", R.id.positiveButton, R.id.positiveButton), R.string.dialog_moving)[1];
        assertEquals(str(R.string.dialog_setting_finish_message), text(done, R.id.message));
        assertEquals(List.of("1.txt", "2.txt", "zeta.txt"), sorted(sd.list()));
        // Across storages the originals stay in the old folder after a successful copy.
        assertEquals(List.of("1.txt", "2.txt", "zeta.txt"), sorted(old.list()));
        assertEquals(sd.getPath() + "/", keyFile());
    }

    @Test
    public void deletingTheOldDataInsteadEndsTheAppOnTheResultScreen() throws Exception {
        File old = fresh();
        write(old, "1.dod", "2.zip", "cache/c.png", "own.txt");
        File zoo = new File(ext(), "zoo");
        zoo.mkdirs();

        DirectorySettingActivity chooser = chooser().get();
        // A yes to the change, then a no to moving the data, leads to deleting the old data
        // instead, which is confirmed twice.
        press(choose(chooser, "zoo", R.id.positiveButton), R.id.negativeButton);
        assertEquals(str(R.string.dialog_move_check2), text(dialog(), R.id.message));
        press(dialog(), R.id.positiveButton);
        assertEquals(str(R.string.dialog_move_recheck2), text(dialog(), R.id.message));
        press(dialog(), R.id.positiveButton);
        Intent result = null;
        // Polls for about 30 s at most, idling the looper each round, until the chooser starts its
        // result screen.
        for (int i = 0; i < 600 && (result = shadowOf(chooser).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // The test expects own.txt to stay, while 1.dod, 2.zip and the cache folder are deleted.
        assertEquals(List.of("own.txt"), sorted(old.list()));
        assertEquals(zoo.getPath() + "/", keyFile());
        assertTrue(chooser.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The kill record is cleared so that the kill checked after Back comes from the result
        // screen itself.
        ShadowProcess.clearKilledProcesses();
        assertEquals(ErrorActivity.class.getName(), result.getComponent().getClassName());
        ErrorActivity error = AppHost.start(ErrorActivity.class, result).get();
        TextView message = error.findViewById(R.id.message);
        assertEquals(str(R.string.dialog_setting_finish_message), message.getText().toString());
        assertEquals(Color.BLACK, message.getCurrentTextColor());
        // The result screen shows the finish message in black on white.
        assertEquals(Color.WHITE, ((ColorDrawable) error.findViewById(R.id.root_layout).getBackground()).getColor());
        error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(error).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // ---- bookshelves ----

    /** The rows of the app's database that sql selects, columns joined by spaces. */
    static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes both the database and the cursor; a row with more than one
        // column shows only its first two.
        try (SQLiteDatabase db = new PlayerDatabaseHelper(app()).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                rows.add(c.getColumnCount() == 1 ? c.getString(0) : c.getString(0) + " " + c.getString(1));
            }
        }
        return rows;
    }

    static List<String> shelves() {
        return query("SELECT name FROM bookshelf_data ORDER BY no");
    }

    /**
     * Only the rows that fit the 800-pixel layout are read.
     */
    static List<String> rows(BookshelfNameEditActivity editor) {
        layout(editor);
        ListView list = editor.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_edit)).getText().toString());
        }
        return names;
    }

    /** Types name into the shelf-name dialog and presses OK. */
    static void nameShelf(String name) {
        // The name field is the first view of the dialog's content.
        Dialog d = dialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.content)).getChildAt(0)).setText(name);
        press(d, R.id.positiveButton);
    }

    static void touch(View view, int action, View at, long down) {
        // The event lands at x 440, near the right edge of the 480-pixel window where the drag
        // handle is, and at the vertical middle of at in the list's coordinates; passing the same
        // down time keeps down, move and up in one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 440, at.getTop() + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void bookshelvesAreAddedRenamedReorderedAndDeleted() throws Exception {
        fresh();
        BookshelfNameEditActivity editor = fromMenu(2, BookshelfNameEditActivity.class).get();
        for (String name : new String[] {"漫画", "小説", "雑誌"}) {
            click(editor, R.id.add_bookshelf);
            nameShelf(name);
        }
        assertEquals(List.of("漫画", "小説", "雑誌"), rows(editor));
        ListView list = editor.findViewById(R.id.list);
        // The first row, the shelf that cannot be deleted, is drawn on the darker gray background.
        assertEquals(app().getColor(android.R.color.darker_gray), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // Tapping a row's name opens the naming dialog for that shelf.
        list.getChildAt(1).findViewById(R.id.name_edit).performClick();
        nameShelf("文庫");
        assertEquals(List.of("漫画", "文庫", "雑誌"), rows(editor));

        // the third row dragged by its handle (at the right) onto the first
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(2), down);
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0), down);
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0), down);
        assertEquals(List.of("雑誌", "漫画", "文庫"), rows(editor));
        assertEquals(List.of("雑誌", "漫画", "文庫"), shelves());

        // delete: the shelf's contents go back to shelf 1; the first shelf cannot be deleted
        try (SQLiteDatabase db = new PlayerDatabaseHelper(app()).getWritableDatabase()) {
            // Contents are placed on shelves 2 and 3; as the expected rows below show, the shelf
            // now named 文庫 is shelf 2.
            for (Object[] row : new Object[][] {{2, "a.zip"}, {2, "b.mp4"}, {3, "c.zip"}}) {
                db.execSQL("INSERT INTO contents_bookshelf_data (bookshelf_id, file_path) VALUES (?, ?)", row);
            }
        }
        // The left icon arms deletion by turning the row's right icon into the dust bin, and
        // touching the bin asks for confirmation.
        list.getChildAt(2).findViewById(R.id.left_icon).performClick();
        ImageView dust = list.getChildAt(2).findViewById(R.id.right_icon);
        assertEquals(R.drawable.dust, drawable(dust));
        touch(dust, MotionEvent.ACTION_DOWN, dust, SystemClock.uptimeMillis());
        Dialog ask = dialog();
        assertEquals("確認", text(ask, R.id.title));
        assertEquals("文庫 本棚を削除しますか？", text(ask, R.id.message));
        press(ask, R.id.positiveButton);
        assertEquals(List.of("雑誌", "漫画"), rows(editor));
        assertEquals(List.of("雑誌", "漫画"), shelves());
        // a.zip and b.mp4 move from shelf 2 to shelf 1, while c.zip stays on shelf 3.
        assertEquals(List.of("1 a.zip", "1 b.mp4", "3 c.zip"),
                query("SELECT bookshelf_id, file_path FROM contents_bookshelf_data ORDER BY file_path"));
        // Row 1 is now shelf 1; its left icon shows the refusal instead of arming deletion, and
        // its right icon stays the drag handle.
        list.getChildAt(1).findViewById(R.id.left_icon).performClick();
        assertEquals("この本棚は削除できません。", text(dialog(), R.id.message));
        assertEquals(R.drawable.updown_arrow, drawable(list.getChildAt(1).findViewById(R.id.right_icon)));
    }

    @Test
    public void withNoShelfStoredTheDefaultRowCannotBeDeleted() throws Exception {
        fresh();
        BookshelfNameEditActivity editor = fromMenu(2, BookshelfNameEditActivity.class).get();
        // With no shelf stored, the editor shows a single row named default, which also refuses
        // deletion.
        assertEquals(List.of("default"), rows(editor));
        ((ListView) editor.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.left_icon).performClick();
        assertEquals("この本棚は削除できません。", text(dialog(), R.id.message));
    }
}

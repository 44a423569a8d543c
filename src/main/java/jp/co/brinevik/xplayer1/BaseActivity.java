/*
 * Shared base for the app's activities, built on GaActivity. createContentsData scans
 * AppConfig.saveDirectory through scanFolder and turns image folders, videos, audio files and zip
 * archives into ContentItem records saved to the library. It then reloads the sorted library,
 * filters by content type, search keys and file presence, and packs the survivors into
 * ContentGroup rows for grid or list display. The canStart flag lets through one startActivity
 * call until onCreate or onResume re-arms it, and only intents that resolve to an activity are
 * launched, each with a fade transition. onResume publishes the application context and a fresh
 * Handler into the AppConfig singleton and recomputes the static columnCount. finish chains back
 * to MainActivity when the activity was opened with the "AppEnd" extra.
 */
package jp.co.brinevik.xplayer1;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.CategoryMaps;
import jp.co.brinevik.xplayer1.content.ContentGroup;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.database.LibraryDao;
import jp.co.brinevik.xplayer1.ui.LoadingDialog;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.BitmapLoader;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.EntryNames;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;
import jp.co.brinevik.xplayer1.utility.ZipArchiveUtil;

/**
 * アクティビティクラス共通ベース
 */
public abstract class BaseActivity extends GaActivity {

    // グリッド表示カラム数の現在値
    public static int columnCount = 4;

    // タブの数（動画・コミック・すべて）
    public final int tabCount = 3;
    public final int defaultColumns = 4;
    public final int maxThumbWidth = 350;

    // 二重にアクティビティがスタートしないようにするためのフラグ
    protected boolean canStart = false;

    // 画面が横向きかどうか
    protected boolean isLandscape = false;

    protected boolean flagUnused = false;

    // アプリ終了フラグ
    protected boolean isAppEnd = false;

    /**
     * 待機ダイアログ
     */
    private LoadingDialog loadingDialog = null;

    /**
     * 受け取った文字列をトースト表示するハンドラ
     */
    protected Handler handler = new Handler() {
        // Built with the no-argument Handler constructor during construction, so it is bound to
        // the looper of the thread that instantiates the activity. Senders must put a String in
        // msg.obj, because it is cast without a check.
        @Override
        public final void handleMessage(final Message msg) {
            // Null messages and messages without an object are dropped instead of showing an empty
            // toast.
            if (msg == null) return;
            if (msg.obj == null) return;

            // Uses the application context so the toast does not hold a reference to this
            // activity.
            ToastHelper.makeToast(BaseActivity.this.getApplicationContext(), (String) msg.obj
                    , Toast.LENGTH_LONG).show();
        }
    };

    /**
     * フォルダをスキャン
     *
     * @param folderPath フォルダパス
     */
    private ArrayList scanFolder(final String folderPath) {
        // Returns a list of ContentItem for the direct entries of folderPath only; it does not
        // recurse into subfolders.
        final ArrayList returnValue = new ArrayList<ContentItem>();
        final File folder = new File(folderPath);
        // listFiles returns null when the path is not a readable directory, so the method then
        // returns an empty list.
        final File[] currentEntries = folder.listFiles();
        if (currentEntries != null) {
            for (File entry : currentEntries) {
                final String entryName = entry.getName();
                final String justEntryName = EntryNames.getBaseName(entryName);
                try {
                    final ContentItem newAddItem = new ContentItem();
                    // Branches are tested in order: image folder, video, audio, zip. The first
                    // match wins, and dot-prefixed names are excluded only from the image-folder
                    // branch.
                    if (EntryNames.containsImage(entry) && !entry.getName().startsWith(".")) {
                        // 画像フォルダの場合
                        newAddItem.setContentId(URLEncoder.encode(entry.getName()));

                        // カテゴリ
                        newAddItem.setCategoryName("image");
                        // （本）
                        newAddItem.setContentType("comic");
                        // カバー画像
                        newAddItem.setCoverPath(EntryNames.findFirstImage(entry));
                        // タイトル
                        newAddItem.setTitle(URLEncoder.encode(entry.getName()));
                        // pageToken holds the scanned folder and filePath holds the bare entry
                        // name, so the two together locate the entry.
                        newAddItem.setPageToken(folderPath);
                        newAddItem.setFilePath(entry.getName());
                        newAddItem.setFileSize("0");
                    } else if (EntryNames.isVideoFile(entry)) {
                        newAddItem.setContentId(URLEncoder.encode(entry.getName()));
                        newAddItem.setCategoryName("movie");
                        newAddItem.setContentType("movie");
                        newAddItem.setTitle(URLEncoder.encode(entry.getName()));
                        newAddItem.setPageToken(folderPath);
                        newAddItem.setFilePath(entry.getName());

                        // カバー画像
                        final String pathWk = newAddItem.getStoredFilePath();
                        // createVideoThumbnail returns null when the frame cannot be extracted.
                        // The encoded video path is then used as the cache file name, so each
                        // video gets its own cover file.
                        final Bitmap bmp = ThumbnailUtils.createVideoThumbnail(pathWk, MediaStore.Images.Thumbnails.MINI_KIND);
                        final String cachedFile = URLEncoder.encode(pathWk);
                        final String coverPath = BitmapLoader.saveJpegToCache(bmp, cachedFile);

                        newAddItem.setCoverPath(coverPath);
                        newAddItem.setFileSize(String.valueOf(FileUtils.getSize(entry)));
                    } else if (EntryNames.isAudioFile(entry)) {
                        newAddItem.setContentId(URLEncoder.encode(entry.getName()));
                        newAddItem.setCategoryName("music");
                        newAddItem.setContentType("music");
                        // カバー画像
                        newAddItem.setCoverPath(EntryNames.findFirstImage(entry));
                        newAddItem.setTitle(URLEncoder.encode(entry.getName()));
                        newAddItem.setPageToken(folderPath);
                        newAddItem.setFilePath(entry.getName());
                        newAddItem.setFileSize(String.valueOf(FileUtils.getSize(entry)));
                    } else if (EntryNames.isZipFile(entry)) {
                        // Archives that contain the marker entry are skipped entirely.
                        if (ZipArchiveUtil.containsMarkerEntry(entry.getCanonicalPath())) {
                            continue;
                        }
                        newAddItem.setContentId(URLEncoder.encode(entry.getName()));
                        newAddItem.setCategoryName("zip");
                        newAddItem.setContentType("comic");
                        final String path = entry.getCanonicalPath();
                        // Archives in which ZipArchiveUtil finds no loadable entry are also
                        // skipped and never reach the library.
                        if (!ZipArchiveUtil.hasLoadableEntry(path, null)) {
                            // エントリが検出されなかった場合.
                            continue;
                        }
                        newAddItem.setTitle(URLEncoder.encode(entry.getName()));
                        newAddItem.setPageToken(folderPath);
                        newAddItem.setFilePath(entry.getName());
                        // Each zip item gets the decryption key currently held in SettingPrefs.
                        // createContentsData later treats a non-null key as permitting items whose
                        // file is still downloading.
                        newAddItem.setDecryptionKey(SettingPrefs.getDecryptionKey(this));
                        newAddItem.setFileSize(String.valueOf(FileUtils.getSize(entry)));
                    } else {
                        //画像ファイルでも動画でもない場合はコンテントアイテムに追加しない
                        continue;
                    }
                    newAddItem.setFilePath(entry.getName());
                    returnValue.add(newAddItem);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * コンテントグループリストの中に一致する要素があるかどうかチェックし、あればそれを返す
     *
     * @param contentGroupList コンテントグループリスト
     * @param content          コンテントアイテム
     * @return ContentItem
     */
    protected static ContentItem findMatchingContent(final List contentGroupList, final ContentItem content) {
        // Returns the first item in any group whose file id and content id both equal those of
        // content. If no item matches, content itself is returned. If either of its ids is null,
        // the result is null.
        final String fileId = content.getFileId();
        final String contentId = content.getContentId();
        if (fileId != null && contentId != null) {
            for (Object obj : contentGroupList) {
                final ContentGroup contentGroup = (ContentGroup) obj;
                for (Object groupItem : contentGroup.items) {
                    final ContentItem item = (ContentItem) groupItem;
                    // Nesting runs groups first, then each group's items, so with duplicates the
                    // earliest group in list order wins.
                    if (item.getFileId().equals(fileId)
                            && contentId.equals(item.getContentId())) {
                        return item;
                    }
                }
            }
            return content;
        }
        return null;
    }

    /**
     * Intentに対応できるアクティビティがあるかどうかを調べる
     *
     * @param context コンテキスト
     * @param intent  インテント
     * @return boolean
     */
    private static boolean canHandleIntent(final Context context, final Intent intent) {
        // Resolves the intent against installed activities with flags 0 and reports whether at
        // least one matches. startActivity and startActivityForResult use it to drop intents
        // nothing can handle.
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> queryIntentActivities =
                packageManager.queryIntentActivities(intent, 0);
        return queryIntentActivities.size() > 0 ? true : false;
    }

    /**
     * サービスが起動しているかチェック
     *
     * @param context コンテキスト
     * @param clazz   クラス
     * @return boolean
     */
    public static boolean isServiceRunning(final Context context, final Class clazz) {
        // Compares fully qualified class names against every running service that ActivityManager
        // reports. Integer.MAX_VALUE is passed so the list is not truncated.
        boolean returnValue = false;
        final ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> serviceList
                = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if (clazz.getName().equals(service.service.getClassName())) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    /**
     * @param categoryKind カテゴリ
     * @param column       カラム数
     * @param cType        カテゴリタイプ
     * @param contentKeys  コンテント種別配列キー
     * @return List
     */
    protected final ArrayList createContentsData(final int categoryKind, final int column, final String cType, final String contentKeys) {
        // フォルダをスキャン
        final ArrayList<ContentItem> scannedItems = scanFolder(AppConfig.saveDirectory);

        // キャビネットにコンテントアイテムを保存
        for (ContentItem item : scannedItems) {
            // Scanned items are written to the library before it is read, so newly found files
            // appear in the same call.
            item.saveToLibrary(BaseActivity.this, false);
        }
        final ArrayList<ContentItem> allContentList = new ArrayList();
        // The DAO list is used only for each item's content id and file id. Every item is reloaded
        // in full through loadFromLibrary.
        final LibraryDao dao = new LibraryDao(this);
        final ArrayList<ContentItem> items =
                dao.findAllSorted(this.getApplicationContext());
        if (items != null && items.size() > 0) {
            for (final ContentItem item : items) {
                final ContentItem library = new ContentItem();
                library.loadFromLibrary(BaseActivity.this,
                        item.getContentId(), item.getFileId());
                new StringBuilder("isSample=").append(library.isSample());
                LogUtil.logStackTrace();

                // コンテントタイプが合わない場合はループを抜けて次のコンテントへ
                if (!cType.equalsIgnoreCase(library.getContentType()) &&
                        !"all".equalsIgnoreCase(cType)) {
                    new StringBuilder("createContentsData:continue1!!!!contentId=").append(
                            library.getContentId());
                    LogUtil.logStackTrace();
                    continue;
                }

                // コンテントキーワードがヒットする場合のみ表示
                if (contentKeys == null || library.matchesSearch(contentKeys)) {
                    // OK
                } else {
                    // 検索ワードヒットなし!
                    LogUtil.logError("createContentsData:continue2!!!!contentId=" + library.getContentId());
                    continue;
                }

                LogUtil.logError("[decryptionkey]" + (library.getDecryptionKey() != null));
                LogUtil.logError("[hasFile]" + library.hasFile());
                LogUtil.logError("[hasDownloadingFile]" + library.hasDownloadingFile());

                // An item without a decryption key needs its file present. An item with a key is
                // kept when its file is present or still downloading. Anything else is dropped.
                if (library.getDecryptionKey() == null
                        && library.hasFile()) {
                    // ファイルあり
                } else if (library.getDecryptionKey() != null
                        && (library.hasFile() || library.hasDownloadingFile())) {
                    // ファイルあり、またはダウンロード中
                } else {
                    // 本体ファイル自体がない!
                    LogUtil.logError("createContentsData:もってない!!" + library.getContentId());
                    LogUtil.logError("createContentsData:continue3!!!!contentId=" + library.getContentId());
                    continue;
                }
                LogUtil.logError("createContentsData:library.contentId=" + library.getContentId());
                allContentList.add(library);

            }
        }
        LogUtil.logError("createContentsData:allContentList=" + allContentList);
        final ArrayList contentList = new ArrayList();
        int count = 0;
        // Grid mode packs items into rows of column items. For example, 10 items with column 4
        // give groups of 4, 4 and 2.
        if (categoryKind == CategoryMaps.Kind.GRID) {
            ContentGroup contentGroup = new ContentGroup();
            if (allContentList.size() > 0) {
                for (ContentItem item : allContentList) {
                    contentGroup.items.add(item);
                    count++;

                    // The counter starts at 1 after the first increment, so with column 0 or less
                    // it never equals column and every item lands in one group.
                    if (count == column) {
                        contentList.add(contentGroup);

                        contentGroup = new ContentGroup();
                        // カウンターリセット
                        count = 0;

                    } else {
                        // カウントアップのみ
                    }
                }
                // 端数のグループも追加
                if (count > 0) {
                    contentList.add(contentGroup);
                }
            }

        } else {
            for (final ContentItem item : allContentList) {

                // Every other kind wraps each item in its own single-item group, one group per
                // list row.
                final ContentGroup contentGroup = new ContentGroup();
                contentGroup.items.add(item);
                contentList.add(contentGroup);
            }

        }

        return contentList;
    }

    /**
     * グリッドのカラム数を決定する。
     */
    protected final void updateColumnCount() {
        // The static columnCount is shared by all activities and is recomputed on every onResume.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        final float cellWidth = DensityUtil.dpToPx(this, 83);
        final float width = display.getWidth();
        // The cast truncates the quotient. For example, a 1080px-wide display with a cellWidth of
        // 249px gives 4.33, which becomes 4 columns.
        columnCount = (int) (width / cellWidth);
    }

    /**
     * タブの表示状態を更新する
     *
     * @param resId タブのリソースID
     */
    protected final void highlightTabButton(final int resId) {
        class TabInfo {
            int buttonId;
            int enabledDrawable;
            int selectedDrawable;

            public TabInfo(final int buttonId) {
                this.buttonId = buttonId;
                this.enabledDrawable = R.drawable.button_tab_enable;
                this.selectedDrawable = R.drawable.button_tab_selected;
            }
        }
        // Array order is all, movie, comic. The loop reads the first tabCount entries, so tabCount
        // must not exceed the length of this array.
        TabInfo[] tabs = new TabInfo[]{
                new TabInfo(R.id.minitab_all)
                , new TabInfo(R.id.minitab_movie)
                , new TabInfo(R.id.minitab_comic)
        };
        // tabCount must not exceed the three entries in tabs.
        for (int i = 0; i < tabCount; ++i) {
            final TabInfo tabInfo = tabs[i];
            final Button button = (Button) super.findViewById(tabInfo.buttonId);
            // Tabs that are absent from the current layout are skipped.
            if (button != null) {
                // The tab whose id equals resId gets button_tab_enable, and every other tab gets
                // button_tab_selected.
                if (resId == tabInfo.buttonId) {
                    button.setBackgroundDrawable(super.getResources().getDrawable(tabInfo.enabledDrawable));
                } else {
                    button.setBackgroundDrawable(super.getResources().getDrawable(tabInfo.selectedDrawable));
                }
            }
        }
    }

    /**
     * MainActivity に戻る
     */
    public final void returnToMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the activities
        // stacked above it. The "AppEnd" extra is passed on so the app-end state carries over.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("AppEnd", true);
        this.startActivity(intent);
        // Calls the superclass finish directly, so this class's finish override is not re-entered.
        // That override would call returnToMain again while isAppEnd is set.
        BaseActivity.super.finish();
    }

    /**
     * アクティビティ終了時のフェードイン効果用
     */
    @Override
    public void finish() {
        // The transition is overridden right after finish so the closing activity fades instead of
        // using the default animation.
        super.finish();
        super.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        // When the activity was opened with the AppEnd extra, closing it also returns to
        // MainActivity.
        if (isAppEnd) {
            returnToMain();
        }
    }

    /**
     * onCreate
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("BaseActivity onCreate isAppEnd=").append(isAppEnd);
        LogUtil.logStackTrace();
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay();
        Intent intent = getIntent();
        // isAppEnd defaults to false when the extra is absent.
        isAppEnd = intent.getBooleanExtra("AppEnd", false);
        // Re-arms the launch gate for a newly created activity.
        canStart = true;
        System.gc();
        // 画面が横向きかどうか
        final Resources res = getResources();
        try {
            final Configuration c = res.getConfiguration();
            // isLandscape is read once here. A configuration change updates it only if the
            // activity is recreated.
            isLandscape = Configuration.ORIENTATION_LANDSCAPE == c.orientation;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        LogUtil.logStackTrace();
        LogUtil.logStackTrace();
        // The dialog is dismissed before pausing. The reference is cleared only if the dialog was
        // showing, and it is cleared even when dismiss throws.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    new StringBuilder("ex=").append(e);
                    LogUtil.logStackTrace();
                    e.printStackTrace();
                }
                loadingDialog = null;
            }
        }
        super.onPause();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // Any keep-screen-on flag left from earlier use is cleared each time the activity returns
        // to the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // AppConfig is a shared singleton. The most recently resumed activity replaces its context
        // with the application context and its handler with a new one created on this thread.
        AppConfig.getInstance().context = this.getApplicationContext();
        AppConfig.getInstance().handler = new Handler();
        updateColumnCount();
        // Re-arms the gate so that, after returning from a launched activity, this one can start
        // another.
        canStart = true;
        super.onResume();
    }

    /**
     * startActivity
     * @param intent インテント
     */
    @Override
    public void startActivity(final Intent intent) {
        // While canStart is false, further calls are ignored without any notice. This is what
        // stops double taps from opening the same screen twice.
        if (canStart) {
            // The flag is cleared before the resolvability check. It therefore stays false even
            // when the intent is dropped, until onCreate or onResume sets it again.
            canStart = false;
            if (!canHandleIntent(this, intent)) {
                LogUtil.logError("startActivity intent implicit");
                return;
            } else {
                super.startActivity(intent);
                super.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
            }
        }
    }

    /**
     * startActivityForResult
     * @param intent インテント
     * @param requestCode リクエストコード
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // This path has no canStart gate. A null intent is ignored, and an unresolvable one is
        // logged and dropped.
        if (intent != null) {
            if (!canHandleIntent(this, intent)) {
                LogUtil.logError("startActivityForResult intent implicit");
                return;
            } else {
                super.startActivityForResult(intent, requestCode);
                super.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
            }
        }
    }
}

/*
 * Portrait comic reader: gathers page images from a ZIP archive or an unpacked folder into
 * pageList, hands them to a PageRenderer drawn in a GLSurfaceView, and stacks a control overlay, a
 * page indicator and a page grid over it. In page mode, touches go first to the renderer through
 * dispatchTouchEvent, then to a GestureDetector whose single tap toggles the overlays.
 * currentPage, gridState and uiVisible are the shared state that these paths and the grid
 * listeners update. Bookmarks and the resume page are kept in ComicPrefs under contentId; they are
 * read when the overlays or grid open and written by the bookmark button and onPause. Turning to
 * landscape hands the same extras to CurlActivity, and the back key can first show a review
 * dialog.
 */
package jp.co.brinevik.xplayer1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brinevik.xplayer1.adapter.PageListAdapter;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.curl.CurlActivity;
import jp.co.brinevik.xplayer1.jsonlist.PagedList;
import jp.co.brinevik.xplayer1.render.PageRenderer;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.ComicPrefs;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.EntryNames;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.ServerUrls;
import jp.co.brinevik.xplayer1.utility.ZipArchiveUtil;

/**
 * The activity is its own gesture listener. Of those callbacks, only onSingleTapConfirmed and
 * onDoubleTapEvent act; the others return false or do nothing, so the detector falls back to its
 * default handling for them.
 */
public class ComicGLSurfaceViewActivity extends BaseActivity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    /**
     * Height in pixels, read once in onCreate. showPageList uses it to scroll the grid so the
     * current page lands near the middle.
     */
    private float screenHeight;
    private GestureDetector gestureDetector; // グリスチャ判定

    /**
     * True while the top overlay and page indicator are shown. showPage also checks it to decide
     * whether to refresh the bookmark icon.
     */
    private boolean uiVisible = false;
    /**
     * Set only just before the landscape relaunch, so that onStop keeps sample files that
     * CurlActivity will open.
     */
    private boolean configurationChanging = false;

    boolean			isSample = false; // サンプル

    private String 	filePath = null; // 表示対象画像パス
    String          userId = null;
    String          contentId = null;
    private String	baseContentId = null;
    /**
     * Passed to the archive listing and the renderer. Whether it is null also picks the load
     * branch in onCreate and turns the server calls and review dialog on or off.
     */
    private String  decryptionKey = null;

    /**
     * Opened in a browser-style ACTION_VIEW intent from onDestroy unless cleared first, as
     * onConfigurationChanged does.
     */
    private String 	detailPageUrl = null;

    /**
     * Every page in reading order. A position in this list is the internal page number used by the
     * renderer, bookmarks, resume page and grid.
     */
    private PagedList<BookmarkItem> pageList = null;

    private FrameLayout rootLayout = null;
    private FrameLayout bottomLayout = null;
    private FrameLayout topOverlay = null;
    private FrameLayout pageInfoOverlay = null;
    private GridView pageGrid = null;
    private TextView	bottomLeftText = null;
    private TextView	bottomRightText = null;
    private TextView    pageText = null;
    private TextView    spareTextA = null;
    private TextView    spareTextB = null;
    private TextView    spareTextC = null;
    ImageView rotateButton = null;
    private ImageView bookmarkListButton = null;
    ImageView bookmarkButton = null;
    private ImageView pageListButton = null;
    private ImageView backButton = null;

    /**
     * Zero-based page index. showPage adds one for display.
     */
    int               currentPage = 0;
    private int               pageCount = 0;
    private boolean   	busy = false; // ロック済みならtrue
    /**
     * Filled by showPageList(true) with the same item objects taken from pageList, so a grid
     * position maps back to an internal page through indexOf.
     */
    private PagedList<BookmarkItem> bookmarkedPages = null; // 絞込みブックマークページ
    private boolean   reserved = true;
    private TranslateAnimation slideInAnimation = null;
    private TranslateAnimation slideOutAnimation = null;
    /**
     * Keys are position strings such as "BOTTOM_LEFT". clearPageLabels uses each key to find a
     * label through positionToViewId.
     */
    private HashMap pageLabels = new HashMap();
    /**
     * Set by a grid item click and cleared on each grid ACTION_UP. TimerThread reads it to decide
     * whether a tap should close the grid.
     */
    private boolean       gridTouched = false;
    private int gridState = 0; // 00 = ページ, 01 = リスト

    private int				spareIndex = 0;
    private String 			topLeftKey 			= "TOP_LEFT";
    private String 			topCenterKey 		= "TOP_CENTER";
    private String 			topRightKey 		= "TOP_RIGHT";
    private String 			centerLeftKey 		= "CENTER_LEFT";
    private String 			centerCenterKey 	= "CENTER_CENTER";
    private String 			centerRightKey 		= "CENTER_RIGHT";
    private String 			bottomLeftKey 		= "BOTTOM_LEFT";
    private String 			bottomCenterKey 	= "BOTTOM_CENTER";
    private String 			bottomCenterLeftKey = "BOTTOM_CENTER_LEFT";
    private String 			bottomRightKey 		= "BOTTOM_RIGHT";
    /**
     * Maps position keys to TextView ids inside bottomLayout. The double-brace initializer runs
     * after the key fields above, because instance initializers run in declaration order, so the
     * keys are already set when it reads them.
     */
    private HashMap			positionToViewId 	= new HashMap(){{
        put( topLeftKey , R.id.top_left );
        put( topCenterKey , R.id.top_center );
        put( topRightKey , R.id.top_right );
        put( centerLeftKey , R.id.center_left );
        put( centerCenterKey , R.id.center_center );
        put( centerRightKey , R.id.center_right );
        put( bottomLeftKey , R.id.bottom_left );
        put( bottomCenterKey , R.id.bottom_center );
        put( bottomRightKey , R.id.bottom_right );
    }};
    private GLSurfaceView glView = null;
    PageRenderer renderer = null;
    boolean	spareFlag = true;
    boolean hasReview = false;

    // ページ一覧作成 (CurlActivity also uses it)
    public static void loadPages(File root, String decryptionKey, PagedList<BookmarkItem> pageList) {
        // zip=パスが.zipの場合=ZIPアーカイブファイル時

        if (EntryNames.isZipFile(root)) {
            // ZIP branch: the archive utility returns entry names, and each becomes a page path in
            // the order it returns them.
            ArrayList<String> entries = ZipArchiveUtil.listImageEntries(root.getAbsolutePath(), decryptionKey);

            for( String entry : entries ) {

                BookmarkItem item = new BookmarkItem();
                item.setPath(entry);
                pageList.add(item);
            }
        }
        // zip=ZIP解凍ファイル時
        else {
            // Folder branch: files are sorted first, so page order comes from file names and not
            // from the order the file system lists them.
            File[] files = root.listFiles();

            // Orders names by the text before the first run of digits, ignoring case, then by that
            // number. Example: "page2.jpg" and "page10.jpg" both have the prefix "page", and 2 <
            // 10, so page2 comes first, where a plain string sort would put page10 first.
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareFiles((File) object1,(File) object2);
                }
                private int compareFiles(File file1, File file2) {

                    int result;
                    int num1 = -1;
                    int num2 = -1;
                    String name1 = null;
                    String name2 = null;
                    try {
                        // Only the first digit run counts. In "vol3_p12.png" the number is 3 and
                        // the prefix is "vol".
                        Pattern pattern = Pattern.compile("\\d+");;
                        Matcher matcher1 = pattern.matcher(file1.getName());
                        if (matcher1.find()) {
                            num1 = Integer.parseInt(matcher1.group());
                            name1 = file1.getName().substring(0, matcher1.start());
                        } else {
                            // With no digits, the whole name is the prefix and the number stays
                            // -1. Such a name sorts before a numbered name only when the two
                            // prefixes are equal.
                            name1 = file1.getName();
                        }

                        Matcher matcher2 = pattern.matcher(file2.getName());
                        if (matcher2.find()) {
                            num2 = Integer.parseInt(matcher2.group());
                            name2 = file2.getName().substring(0, matcher2.start());
                        } else {
                            name2 = file2.getName();
                        }

                        // The numbers break ties only when the prefixes match, so "a9" sorts
                        // before "b1".
                        result = name1.compareToIgnoreCase(name2);
                        if (result == 0) {
                            if (num1 > num2) { result = 1; }
                            else if (num1 < num2) { result = -1; }
                            else { result = 0; }
                        }

                    } catch (Exception e) {
                        // Any failure while comparing, such as a digit run too long for parseInt,
                        // makes the pair compare equal.
                        result = 0;
                    }

                    return result;
                }
            });

            // Subfolders are walked recursively where they fall in the sorted order, so their
            // pages are added at that position in the list.
            for (File f : files) {
                if (f.isDirectory()) {
                    loadPages(f, decryptionKey, pageList);
                } else if (EntryNames.isImageFile(f) || EntryNames.isDogFile(f)) {
                    try {
                        BookmarkItem item = new BookmarkItem();
                        // The canonical path is stored. A file whose canonical path throws
                        // IOException is left out, and later pages move up one index.
                        item.setPath(f.getCanonicalPath());
                        pageList.add(item);
                    } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Copies the renderer's page into currentPage and the page indicator. The renderer can change
     * pages by itself while it handles touches.
     */
    private synchronized void syncPage() {
        showPage(renderer.getCurrentPage());
    }

    /**
     * Locking fixes the orientation the screen has now. If the configuration reports neither
     * landscape nor portrait, the requested orientation is left unchanged. Unlocking hands control
     * back to the sensor and system settings.
     */
    public final void lockOrientation(boolean isLock){
        if (isLock) {
            int screenOrientation = getResources().getConfiguration().orientation;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }

    /**
     * Fills and shows the grid with every page, or only bookmarked pages when bookmark is true.
     * Tapping an item jumps the renderer there, and a tap off the items closes the grid after
     * TimerThread's delay.
     */
    protected final void showPageList(boolean bookmark) {

        ArrayList<String> bookmarks = ComicPrefs.getBookmarks(this, this.contentId);

        final PageListAdapter adapter;
        if (bookmark) {
            // With no bookmarks, a toast is shown and the grid stays closed, so gridState is
            // unchanged.
            if (bookmarks.size() == 0) {
                ToastHelper.makeToast(this.getApplicationContext(), ResourceUtil.getString(this, R.string.I0007), Toast.LENGTH_SHORT).show();
                return;
            }

            // The filtered list copies the full list's prev/next URLs and more flag, so it carries
            // the same values as pageList.
            this.bookmarkedPages = new PagedList();
            this.bookmarkedPages.setPrevUrl(this.pageList.getPrevUrl());
            this.bookmarkedPages.setNextUrl(this.pageList.getNextUrl());
            this.bookmarkedPages.setMore(this.pageList.isMore());

            for( String index : bookmarks ) {

                // Bookmarks are stored as page indices in string form. Negative entries and
                // pages past the last one are skipped.
                int i = Integer.parseInt(index);
                if (i<0 || i >= this.pageCount){
                    continue;
                }
                // The stored object itself is added, not a copy, which the item click handler
                // relies on to recover the internal index.
                this.bookmarkedPages.add(this.pageList.get(i));
            }
            adapter = new PageListAdapter(this, this.bookmarkedPages,2);
            adapter.setPageList(this.pageList);
        } else {
            adapter = new PageListAdapter(this, this.pageList,2);
        }

        // From here, dispatchTouchEvent stops feeding the renderer, and the back key closes the
        // grid instead of leaving.
        this.gridState = 1;
        adapter.setBookmarks(bookmarks);
        this.pageGrid.setAdapter(adapter);
        this.pageGrid.setNumColumns(2);
        this.pageGrid.setVerticalSpacing((int) DensityUtil.dpToPx(this, 10));
        this.pageGrid.setHorizontalSpacing((int) DensityUtil.dpToPx(this, 10));
        this.pageGrid.setFastScrollEnabled(true);
        // This is roughly half the number of 40dp rows that fit on screen. Example: 1920px high at
        // density 3 gives 1920/120/2 = 8, so with currentPage 20 the grid selects position 12.
        int SCROLL_OFFSET = (int)(this.screenHeight/DensityUtil.dpToPx(this,40)/2); // 画面中央に来るように調整
        int offset = this.currentPage - SCROLL_OFFSET;
        // Clamped to the range 0..pageCount. When the bookmark list is shorter than that, the grid
        // itself limits the selection.
        if (offset <= 0) {
            offset = 0;
        } else if (offset >= this.pageCount) {
            offset = this.pageCount;
        }

        // The overlays are hidden so the grid is the only layer taking taps. uiVisible is reset to
        // match.
        this.uiVisible = false;
        this.topOverlay.setVisibility(View.GONE);
        this.pageInfoOverlay.setVisibility(View.GONE);
        this.pageGrid.setSelection(offset);
        this.pageGrid.setVisibility(View.VISIBLE);
        // A tap, meaning a movement under 5px on both axes, starts TimerThread. The list handles
        // the click after this listener sees ACTION_UP, so an item click sets gridTouched back to
        // true before the 500ms check runs, and only taps off the items close the grid.
        this.pageGrid.setOnTouchListener(new View.OnTouchListener() {

            private PointF downPoint= new PointF();
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.downPoint.x = event.getX();
                    this.downPoint.y = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    gridTouched = false;
                    if (Math.abs(this.downPoint.x - event.getX()) < 5 && Math.abs(this.downPoint.y - event.getY()) < 5) {
                        new TimerThread();
                    }
                }
                return false; // スクロール妨害しない
            }
        });
        this.pageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                gridTouched = true;
                // bookmark時は内部ページ番号に変換
                if (bookmark) {
                    BookmarkItem item = bookmarkedPages.get(position);
                    // Turns a position in the filtered grid into a position in pageList. indexOf
                    // finds it because bookmarkedPages holds the same objects.
                    currentPage = pageList.indexOf(item);
                } else {
                    currentPage = position;
                }

                gridState = 0;
                pageGrid.setVisibility(View.GONE);
                // The renderer is moved first, then the indicator is updated. requestRender is
                // needed because the view draws only when asked.
                renderer.setTargetPage(currentPage);
                showPage(currentPage);

                glView.requestRender();

            }
        });
    }

    public final synchronized void showPage(int page) {

        // The bookmark icon is refreshed only while the overlay is visible. onSingleTapConfirmed
        // refreshes it again when the overlay opens.
        if (this.uiVisible) {
            if (ComicPrefs.hasBookmark(this, this.contentId, page)) {
                this.bookmarkButton.setImageResource(R.drawable.re_bookmark_icon);
            } else {
                this.bookmarkButton.setImageResource(R.drawable.add_bookmark_icon);
            }
        }

        // The raw page is stored without clamping. Only the displayed number is limited.
        this.currentPage = page;

        // The display number is clamped to 1..pageCount. Example with pageCount 30: page -1 or 0
        // shows "1/30", page 29 shows "30/30", page 40 shows "30/30".
        int displayPage = page + 1;
        if (page <= 0) {
            displayPage = 1;
        } else if (displayPage >= this.pageCount) {
            displayPage = this.pageCount;
        }
        this.pageText.setText(String.valueOf(displayPage) + "/" + String.valueOf(this.pageCount));
    }





    public final void clearBusy() {

        busy = false;
    }

    /**
     * Writes blank text into each bottom label named by a key in pageLabels. Each key must exist
     * in positionToViewId, or the Integer lookup fails.
     */
    public final void clearPageLabels() {

        Set keySet = this.pageLabels.keySet();
        for (Object set : keySet) {
            String key = (String)set;
            TextView view = (TextView )this.bottomLayout.findViewById((Integer)this.positionToViewId.get(key));
            view.setText("      ");

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                // While the grid is open, back only closes it and consumes the key, so the
                // activity stays open.
                if (this.gridState == 1) {
                    this.gridState = 0;
                    this.pageGrid.setVisibility(View.GONE);

                    return true;
                }

                // The review dialog appears only for a purchased title with a key, online, and
                // when the background check has not reported an existing review. If that check has
                // not finished or failed, hasReview is still false and the dialog is shown.
                if(!this.hasReview && !this.isSample && this.decryptionKey != null && HttpClient.isNetworkAvailable(this)) {

                    // The URL is built from the base content id, the user id and the decryption
                    // key encrypted by CryptoUtil.
                    String url = ServerUrls.getSiteUrl() + "wv/recommend/" + this.baseContentId + "/" + this.userId + "/" + CryptoUtil.encryptWithFixedKey(this.decryptionKey);

                    Map params = new HashMap();
                    params.put("contentId", this.baseContentId);
                    params.put("application", this.getApplication());
                    params.put("category", "Comic");
                    params.put("action", "Review");

                    // Closing the dialog finishes the activity, so the key is consumed here and
                    // the default back handling is skipped.
                    new DialogEx.Builder(this)
                            .setUrl(url,true).setGaObject(params)
                            .setOnDismisListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    ComicGLSurfaceViewActivity.this.finish();
                                }
                            })
                            .show();

                    processed = true;
                } // end isSample
            }
        }
        // Keys not consumed above go to normal handling, which for back closes the activity.
        return processed ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {


        // 通常タッチ
        if(this.gridState == 0)  {
            // In page mode, every touch reaches the renderer before any view sees it. In grid mode
            // the renderer gets nothing, so the pages stay still under the grid.
            this.renderer.onTouchEvent(event);
            // The indicator is synced on down and up only, not on each move event.
            if( event.getAction() == MotionEvent.ACTION_DOWN ||
                    event.getAction() == MotionEvent.ACTION_UP) {
                syncPage();
            }

        }

        // Normal dispatch always follows, so overlay buttons, bottom labels and onTouchEvent's
        // gesture detector still receive the event.
        return super.dispatchTouchEvent(event);

    }

    /**
     * The activity does not lay itself out again. Turned to landscape, it relaunches as
     * CurlActivity with the same extras and finishes itself. configurationChanging stops onStop
     * from deleting sample files that the new activity still needs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.logStackTrace();
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) return;
        this.configurationChanging = true;
        Intent intent = new Intent(this, CurlActivity.class);
        // アクティビティにキーをセットする
        intent.putExtra("user_id", this.userId);
        intent.putExtra("content_id", this.contentId);
        intent.putExtra("is_sample", this.isSample);
        intent.putExtra("file_path", this.filePath);
        intent.putExtra("decryption_key", this.decryptionKey);
        // isAppEnd is handed to the new activity and then cleared here, along with detailPageUrl,
        // so this instance's onDestroy does not open the detail page.
        intent.putExtra("AppEnd",isAppEnd);
        intent.putExtra("detail_page_url",this.detailPageUrl);
        intent.putExtra("configuration_changed", true);
        isAppEnd = false;
        this.detailPageUrl = null;

        startActivity(intent);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All inputs come from intent extras. A rotation relaunch from CurlActivity is expected to
        // pass the same keys.
        this.isSample = super.getIntent().getBooleanExtra("is_sample", false);

        gestureDetector = new GestureDetector(this, this);
        this.screenHeight = getResources().getDisplayMetrics().heightPixels;

        this.pageList = new PagedList();
        this.userId = super.getIntent().getStringExtra("user_id");
        // contentId keeps the full id for bookmarks and the resume page. baseContentId is trimmed
        // below for the review features.
        this.baseContentId = contentId = super.getIntent().getStringExtra("content_id");
        this.filePath = super.getIntent().getStringExtra("file_path");
        this.decryptionKey = super.getIntent().getStringExtra("decryption_key");
        this.detailPageUrl = getIntent().getStringExtra("detail_page_url");
        // The key is also stored as pageList's prev URL, and showPageList copies that value into
        // the bookmark list.
        this.pageList.setPrevUrl(this.decryptionKey);

        // Example: "abc123sample" gives the base id "abc123". That base id is used for the review
        // URL and its parameters. The download-complete notification passes no content_id.
        int idx = contentId == null ? -1 : contentId.indexOf("sample");
        if(idx != -1) this.baseContentId = contentId.substring(0, idx);

        // screenName is set only on a fresh launch. A rotation relaunch leaves it as it is.
        boolean configurationChanged = super.getIntent().getBooleanExtra("configuration_changed",false);
        if(! configurationChanged) {
            if (isSample) {
                screenName = "SampleComic";
            } else {
                screenName = "Comic";
            }
        }

        // Three ways to load: a path where an image is found, a ZIP path, or any path when a key
        // is present. The last two also record the path as pageList's next URL, and the ZIP path
        // marks the list as having more.
        if( EntryNames.findFirstImagePath(this.filePath) != null) {
            LogUtil.logStackTrace();
            loadPages(new File(this.filePath), this.decryptionKey, this.pageList);
        } else if( EntryNames.isZipPath(this.filePath)) {
            LogUtil.logStackTrace();
            this.pageList.setMore(true);
            this.pageList.setNextUrl(this.filePath);
            loadPages(new File(this.filePath), this.decryptionKey, this.pageList);
        } else if(this.decryptionKey != null) {
            LogUtil.logStackTrace();
            this.pageList.setNextUrl(this.filePath);
            loadPages(new File(this.filePath), this.decryptionKey, this.pageList);
        } else {
            LogUtil.logStackTrace();
            // finish() only schedules the close. The rest of onCreate still runs, with pageCount
            // 0.
            this.finish();
        }


        this.pageCount = this.pageList.size() ;

        boolean isResume = super.getIntent().getBooleanExtra("resume", true);
        // The resume page is used unless the intent passes resume=false. onPause saves this value
        // for each contentId.
        this.currentPage = isResume ? ComicPrefs.getResumePage(this, this.contentId) : 0 ;

        new StringBuilder("contentId=").append(this.contentId)
                .append(" isResume=").append(isResume)
                .append(" viewPage=").append(this.currentPage)
                .append(" path=").append(this.filePath);
        LogUtil.logStackTrace();

        // レイアウトの生成と連結
        this.rootLayout = new FrameLayout(getApplicationContext());
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)));

        this.glView = new GLSurfaceView(this);
        // 画像ビューアーの準備
        this.renderer = new PageRenderer(this.glView, this.pageList, this.currentPage, this.pageCount - 1, this.decryptionKey, (byte) 0);

        this.glView.setRenderer(this.renderer);
        // Frames are drawn only on requestRender or when the renderer asks. A state change made
        // from here must be followed by requestRender.
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.rootLayout.addView(this.glView);

        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layers are added bottom to top: GL view, bottom labels, page grid, top controls, page
        // indicator. Later layers are drawn over earlier ones.
        this.bottomLayout = (FrameLayout) inflater.inflate(R.layout.setting_bottom, null);
        this.rootLayout.addView(this.bottomLayout);

        // ページリスト(デフォルトは非表示)の準備

        this.pageGrid = new GridView(this);
        // Semi-transparent black, so the current page shows dimly behind the grid.
        this.pageGrid.setBackgroundColor(Color.parseColor("#AA000000"));
        this.pageGrid.setVisibility(View.GONE);
        this.rootLayout.addView(this.pageGrid);

        // トップのUIレイヤーの準備
        FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.mode_change_layout_top, null);
        // The top overlay starts hidden to match uiVisible. A single tap shows it.
        this.uiVisible = false;
        layout.setVisibility(View.GONE);

        // 自動/固定ボタン
        this.rotateButton = (ImageView)layout.findViewById(R.id.change);

        if (this.rotateButton != null) {
            this.rotateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button flips the stored preference and applies it at once. onResume
                    // applies the same preference again each time the screen returns.
                    if (ComicPrefs.isRotateEnabled(v.getContext())) {
                        rotateButton.setImageResource(R.drawable.norotate_icon);
                        // Turning auto-rotate off locks the screen to whatever orientation it has now.
                        ToastHelper.makeToast(v.getContext(), "自動回転をOFFにしました", Toast.LENGTH_SHORT).show();
                        ComicPrefs.setRotateEnabled(v.getContext(), false);
                        lockOrientation(true);
                    } else {
                        rotateButton.setImageResource(R.drawable.rotate_icon);
                        ToastHelper.makeToast(v.getContext(), "自動回転をONにしました", Toast.LENGTH_SHORT).show();
                        ComicPrefs.setRotateEnabled(v.getContext(), true);
                        lockOrientation(false);
                    }
                }
            });

            // The icon starts from the stored preference, so it matches the lock onResume will
            // apply.
            if (ComicPrefs.isRotateEnabled(this)) {
                this.rotateButton.setImageResource(R.drawable.rotate_icon);
            } else {
                this.rotateButton.setImageResource(R.drawable.norotate_icon);
            }
        }
        // しおりボタン
        this.bookmarkButton = (ImageView)layout.findViewById(R.id.bookmark_change);
        if (this.bookmarkButton != null)
        {
            // Samples hide the bookmark button. The click handler still refuses them with a toast.
            if(this.isSample) this.bookmarkButton.setVisibility(View.GONE);
            this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isSample) {
                        ToastHelper.makeToast(getApplicationContext(), ResourceUtil.getString(v.getContext(), R.string.E0018), Toast.LENGTH_SHORT).show();
                    } else {
                        // The page is read from the renderer, since it may have moved past the
                        // last page shown in the indicator.
                        currentPage = renderer.getCurrentPage();

                        if (ComicPrefs.hasBookmark(v.getContext(), contentId, currentPage)) {
                            ComicPrefs.removeBookmark(v.getContext(), contentId, userId, currentPage);
                            ToastHelper.makeToast(getApplicationContext(), ResourceUtil.getString(v.getContext(), R.string.I0009), Toast.LENGTH_SHORT).show();
                            bookmarkButton.setImageResource(R.drawable.add_bookmark_icon);
                        } else {
                            ComicPrefs.addBookmark(v.getContext(), contentId, userId, currentPage);
                            ToastHelper.makeToast(getApplicationContext(), ResourceUtil.getString(v.getContext(), R.string.I0008), Toast.LENGTH_SHORT).show();
                            bookmarkButton.setImageResource(R.drawable.re_bookmark_icon);
                        }
                    }

                }
            });
        }

        // しおりリストボタン
        this.bookmarkListButton = (ImageView)layout.findViewById(R.id.bookmark_list);
        if (this.bookmarkListButton != null)
        {
            // Bookmark lists are also hidden for samples, since samples cannot add bookmarks.
            if(this.isSample) this.bookmarkListButton.setVisibility(View.GONE);
            this.bookmarkListButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPageList(true);
                }
            });
        }
        // ページリストボタン
        this.pageListButton = (ImageView)layout.findViewById(R.id.page_list);
        if (this.pageListButton != null)
        {
            this.pageListButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPageList(false);
                }
            });
        }
        // BACKボタン
        this.backButton = (ImageView)layout.findViewById(R.id.back);
        if (this.backButton != null)
        {
            this.backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        this.topOverlay = layout;
        this.rootLayout.addView(this.topOverlay);

        // ページインジケーターレイヤーの準備
        FrameLayout pageinfoLayout = (FrameLayout)inflater.inflate(R.layout.show_page_layout, null);
        pageinfoLayout.setVisibility(View.GONE);
        this.pageText = (TextView)pageinfoLayout.findViewById(R.id.page_text);
        // ページ番号の表示

        this.pageInfoOverlay = pageinfoLayout;
        this.rootLayout.addView(this.pageInfoOverlay);

        // Both server calls run only for a title with a key and only when the network is up.
        // Bookmarks are synced from the server before the review check starts.
        if(this.decryptionKey != null && HttpClient.isNetworkAvailable(this)) {
            ComicPrefs.syncBookmarksFromServer(this, this.contentId, this.userId);

            // Copied into final locals so the background thread can capture them.
            final String contentId = this.contentId;
            final String userId = this.userId;
            if (this.decryptionKey != null) {
                String siteUrl = ServerUrls.getSiteUrl();
                LogUtil.logStackTrace();
                (new Thread(new Runnable() {
                    // The request runs off the UI thread. hasReview changes only when the JSON has
                    // a "result" field, and back-key handling reads it later.
                    public void run() {
                        try {
                            String url = siteUrl + "review/has/" + contentId + "/" + userId;

                            String ret = HttpClient.get(url);

                            JSONObject json = new JSONObject(ret);
                            LogUtil.logStackTrace();
                            if (json.has("result")) {
                                hasReview = json.getBoolean("result");
                            }

                        } catch (Exception e) {
                            // On any failure, including no response or bad JSON, the error is
                            // logged and hasReview stays false.
                            LogUtil.logError("e=" + e);
                            e.printStackTrace();
                        }
                    }
                })).start();
            }
        }

        // レイアウトの描画
        this.setContentView(this.rootLayout);

        // 下部UIの生成

        if (this.bottomLayout != null) {

            this.bottomRightText = (TextView) this.bottomLayout.findViewById(R.id.bottom_right);

            if ((bottomRightText != null))
            {
                // Returning true marks each event as handled, so taps here never reach the gesture
                // detector and do not toggle the overlay. The renderer has already seen the event
                // through dispatchTouchEvent.
                this.bottomRightText.setOnTouchListener(new View.OnTouchListener() {

                    float downX = 0;

                    public boolean onTouch(View v, MotionEvent ev)
                    {

                        switch (ev.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                downX =ev.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                // Only a horizontal movement of 5px or less counts as a tap. The
                                // right label goes back one page: with the renderer on page 5, it
                                // scrolls by -1 and shows page 4.
                                if(Math.abs(downX - ev.getX()) <= 5) {
                                    currentPage = renderer.getCurrentPage();
                                    renderer.scrollByPages(-1);
                                    showPage(currentPage -1);
                                }
                                break;
                        }
                        // リスナー実行したら、これ以上何もするな
                        return true;
                    }
                });
            }
            this.bottomLeftText = (TextView) this.bottomLayout.findViewById(R.id.bottom_left);
            if ((bottomLeftText != null))
            {
                this.bottomLeftText.setOnTouchListener(new View.OnTouchListener() {

                    float downX =0;

                    public boolean onTouch(View v, MotionEvent ev)
                    {

                        switch (ev.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                downX =ev.getX();
                                break;
                            case MotionEvent.ACTION_UP:

                                // The left label moves forward one page. With the renderer on page
                                // 5, it scrolls by 1 and shows page 6.
                                if(Math.abs(downX - ev.getX()) <= 5) {

                                    currentPage = renderer.getCurrentPage();
                                    renderer.scrollByPages(1);
                                    showPage(currentPage+1);

                                }
                                break;
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Built only for its side effect: the constructor starts a delayed check that closes the grid
     * unless an item was clicked in the meantime.
     */
    class TimerThread  {

        /**
         * The Handler is tied to the thread that builds the object, which is the UI thread in the
         * grid touch listener, so the posted check can touch views.
         */
        public TimerThread () {

            // ハンドラを作成
            Handler handler = new Handler();

            // 新しいスレッドを開始
            new Thread( new Runnable() {

                public void run() {

                    // 0.5秒間待機
                    try {
                        // The 500ms wait gives the grid's item click time to set gridTouched
                        // before the check runs.
                        Thread.sleep(500);
                    } catch (InterruptedException e) { }

                    // スレッドからUIスレッドにメッセージ
                    handler.post( new Runnable() {

                        public void run() {

                            //ここに0.5秒後に実行する処理を記述
                            if(!gridTouched) {
                                // The grid is closed and page mode is restored, so the renderer
                                // receives touches again.
                                gridState = 0;
                                pageGrid.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } ).start();
        }
    }



    @Override
    protected void onDestroy() {
        // The renderer's cache is cleared before the detail page opens and before the activity is
        // torn down.
        this.renderer.clearCache();
        try {
            Thread.sleep(500);
        } catch (Exception e) {}
        // The detail page opens only when a URL was passed and isAppEnd is false. A rotation
        // relaunch clears the URL, so only the last activity opens it.
        if(this.detailPageUrl != null && ! isAppEnd) {
            Uri uri = Uri.parse(this.detailPageUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }

        super.onDestroy();
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // With RENDERMODE_WHEN_DIRTY, a double tap would not redraw on its own, so the renderer is
        // marked dirty and a frame is requested.
        renderer.markDirty();
        this.glView.requestRender();
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.glView.onPause();
        this.renderer.resetScroll();
        // The renderer's page, not currentPage, is saved, because currentPage may lag behind the
        // renderer. onCreate reads this value back.
        ComicPrefs.setResumePage(this, this.contentId, this.renderer.getCurrentPage());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view must resume along with the activity, after being paused in onPause.
        this.glView.onResume();

        Handler handler = new Handler();

        // 画面回転ロックの復旧
        (new Thread(new Runnable() {
            // The orientation lock is applied again 1 second after resuming, from the stored
            // preference, and posted to the UI thread through the Handler created above.
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) { }

                // スレッドからUIスレッドにメッセージ
                handler.post( new Runnable() {

                    public void run() {
                        lockOrientation(!ComicPrefs.isRotateEnabled(ComicGLSurfaceViewActivity.this));
                    }
                });
            }
        })).start();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    /**
     * A confirmed single tap toggles both overlays together. On opening, the bookmark icon is set
     * for currentPage.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (this.uiVisible) {
            this.uiVisible = false;

            this.topOverlay.setVisibility(View.GONE);
            this.pageInfoOverlay.setVisibility(View.GONE);
        } else {
            this.uiVisible = true;

            this.topOverlay.setVisibility(View.VISIBLE);
            this.pageInfoOverlay.setVisibility(View.VISIBLE);
            if (ComicPrefs.hasBookmark(ComicGLSurfaceViewActivity.this, this.contentId, this.currentPage)) {
                this.bookmarkButton.setImageResource(R.drawable.re_bookmark_icon);
            } else {
                this.bookmarkButton.setImageResource(R.drawable.add_bookmark_icon);
            }

        }

        // UIがオフの時は、タッチが終わったタイミングで更新
        if (! this.uiVisible) {
            // When the overlay closes, the indicator is synced from the renderer, since page moves
            // made while it was shown may not have updated it.
            syncPage();
        }


        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    protected void onStop() {
        // A sample's files, at file_path, are removed when it leaves the screen, except during a
        // rotation relaunch.
        if(this.isSample && !this.configurationChanging) FileUtils.deleteRecursively(new File(this.filePath));
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only events that no view consumed reach here. They go to the gesture detector first, and
        // to default handling if it does not use them.
        return this.gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }

}

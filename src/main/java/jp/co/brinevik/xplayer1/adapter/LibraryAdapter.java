/*
 * Feeds the library screen from a list of ContentGroup, one group per row, with getView switching
 * layouts on viewMode. In grid mode a shelf row is rebuilt on each bind: one library_row_content
 * child is inflated per column and filled by bindCover. The other mode fills a single row from the
 * group's first item, with a title and an info line built by the append helpers according to the
 * category alias. Both paths register the bound view in viewCache under contentId + "+" + fileId,
 * and setDownloadProgress later finds progress widgets through that key. setListMode must come
 * before setItemCount, and setItemActionListener must come before any tap, because the click
 * handlers call the listener directly.
 */
package jp.co.brinevik.xplayer1.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import jp.co.brinevik.xplayer1.MainActivity;
import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.config.CategoryMaps;
import jp.co.brinevik.xplayer1.content.ContentGroup;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.cache.ImageCache;
import jp.co.brinevik.xplayer1.task.ImageLoader;
import jp.co.brinevik.xplayer1.ui.ImageViewEx;
import jp.co.brinevik.xplayer1.utility.BitmapLoader;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.KanaConverter;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.ViewRecycler;
import jp.co.brinevik.xplayer1.utility.ZipArchiveUtil;

/**
 * Library adapter with two layouts. In GRID mode each row is a shelf of up to columns covers
 * from one ContentGroup. In any other mode each row shows the first item of its group.
 */
public final class LibraryAdapter extends ArrayAdapter<ContentGroup> {

    protected LayoutInflater inflater;

    /**
     * This is compared only with CategoryMaps.Kind.GRID; every other value takes the list path.
     */
    protected int viewMode;
    /**
     * This is handed to ImageLoader for list thumbnails, while shelf covers always load with 1.
     */
    protected int sampleSize = 1;
    /**
     * The row layout inflated by getView in both modes. It must carry dummy_grid or dummy_list, or
     * a recycled row is never reused.
     */
    protected int layoutRes;
    /**
     * The number of cover cells built per shelf. Cells past the group's item count are laid out
     * but invisible.
     */
    protected int columns;
    /**
     * The value getCount returns. It can exceed the number of groups, and the extra rows bind as
     * empty shelves.
     */
    protected int rowCount;

    /**
     * The width is the full available width rather than a per-column share. The weight in
     * coverParams gives every cover in a shelf the same share.
     */
    private int coverHeight, coverWidth;
    /**
     * Used as the shelf child layout and as the decode target size for zip and stored covers in
     * both modes.
     */
    private LinearLayout.LayoutParams coverParams;

    /**
     * Read once by the constructor through updateScreenSize. screenHeight is used again by
     * setItemCount.
     */
    private int screenWidth, screenHeight;
    /**
     * The screen width less 6dp, computed once in the constructor.
     */
    private int availableWidth;

    /**
     * The 165dp row height, used only to count how many shelves fill the screen.
     */
    private int rowHeight;
    /**
     * The 75dp square that list thumbnails are loaded and scaled to.
     */
    private int thumbSize = 0;

    /**
     * A full-width space put between fields of the list info line.
     */
    private String separator = "　";

    protected int selectedIndex = 0;
    /**
     * Maps contentId + "+" + fileId to the view bound to that item, so setDownloadProgress can reach it
     * later.
     */
    public ViewMap viewCache = new ViewMap();

    // 登録されたItemActionListenerを参照
    private MainActivity.ItemActionListener listener = null;

    /**
     * One decimal place with HALF_UP rounding, so 1.25 formats as "1.3".
     */
    private DecimalFormat sizeFormat = null;

    // 選択モードかどうか
    private boolean selectMode = false;


    /**
     * コンストラクタ
     *
     * @param context
     * @param resource      layoutRes
     * @param group
     * @param columns       横に並べる枚数
     */
    public LibraryAdapter(Context context, int resource, ArrayList group, int columns) {
        // ArrayAdapter keeps the group list, and getItem reads it. getCount does not, because it
        // returns rowCount.
        super(context, resource, group);

        this.layoutRes = resource;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedIndex = 0;
        this.columns = columns;

        // 画面の幅と高さを取得する
        updateScreenSize(context);

        // spaceの横幅を取り除いてカバー画像のサイズを決定する
        this.availableWidth = screenWidth - (int)DensityUtil.dpToPx(context, 6);
        // Starts at the group count. setItemCount may later raise it with empty shelf rows.
        this.rowCount = group.size();
        this.rowHeight = (int)DensityUtil.dpToPx(context, 165);
        this.coverHeight = (int)DensityUtil.dpToPx(context, 162);
        // Set again in setColumns to the same value, so a change of columns does not change the
        // cover width.
        this.coverWidth = availableWidth;
        this.coverParams = new LinearLayout.LayoutParams(coverWidth, coverHeight, 1.0f);

        new StringBuilder("cover.image:width=").append(coverParams.width).append(" height=").append(coverParams.height)
                .append(" width2=").append(coverWidth).append(" height2=").append(coverHeight);
        LogUtil.logStackTrace();

        // Only appendSize uses this formatter.
        this.sizeFormat = new DecimalFormat("0.0");
        sizeFormat.setRoundingMode(RoundingMode.HALF_UP);

        this.thumbSize = (int)DensityUtil.dpToPx(context, 75);

    }

    // カバー1枚分のViewを設定する
    private View bindCover(View v, final ContentGroup group, int position) {

        v.findViewById(R.id.title);
        final FrameLayout coverLayout = (FrameLayout) v.findViewById(R.id.cover_layout);
        // The cell goes through ViewRecycler before its parts are looked up and rebound.
        ViewRecycler.recycle(coverLayout);

        final ProgressBar progressBar = (ProgressBar)coverLayout.findViewById(R.id.wait);
        final FrameLayout imageLayout = (FrameLayout)coverLayout.findViewById(R.id.image_view_layout);

        final ImageViewEx cover = (ImageViewEx) imageLayout.findViewById(R.id.cover);
        final ImageView deleteIcon = (ImageView) imageLayout.findViewById(R.id.delete);

        // グループ内のposition番目のコンテンツを取得する
        final ContentItem item;
        // A column past the group's last item ends up here. For example, a group of 2 items on a
        // 4-column shelf leaves columns 2 and 3 invisible but still taking space.
        try {
            item = group.items.get(position);
        } catch (Exception e) {
            coverLayout.setVisibility(View.INVISIBLE);
            return coverLayout;
        }

        if (item == null) {
            coverLayout.setVisibility(View.INVISIBLE);
            return coverLayout;
        }

        // viewcache
        viewCache.put(item.getContentId() + "+" + item.getFileId(), v);

        // When the cell lacks any of these parts, it is already registered in viewCache but gets
        // no image and no click handler.
        if (cover == null || progressBar == null || deleteIcon == null)
            return coverLayout;

        //
        // カバー画像表示
        //
        if (item.hasFile())
            cover.setAlpha(255);
        else
            cover.setAlpha(100);

        // In select mode the delete icon is shown with the close image. Otherwise it is hidden,
        // though its handler is still attached below.
        if (selectMode == true) {
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setImageResource(R.drawable.close_x);
        } else
            deleteIcon.setVisibility(View.GONE);

        // The delete handler calls the listener with the item captured for this cell, so listener
        // must be set before a tap.
        deleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onItemDelete(item);
            }
        });

        // Sources are tried in this order: remote image URL, audio placeholder, cover inside a
        // zip, then stored cover file. Only the first that applies is used.
        String imageUrl = item.getImageUrl();

        if (imageUrl != null) {

            // A cached image is scaled to the shelf cover size and shown at once, without a
            // background load.
            if (ImageCache.isCached(imageUrl)) {
                // Cacheに読み込み済みの場合はそれをCoverImageとして表示させる

                progressBar.setVisibility(View.GONE);
                cover.setVisibility(View.VISIBLE);

                Bitmap bmp = ImageCache.loadScaled(imageUrl, coverParams.width, coverParams.height);
                cover.setImageBitmap(bmp);

            } else {
                // 読み込み済みでない場合は新規に読み込む

                cover.setImageUrl(imageUrl);
                // The cover stays hidden while ImageLoader runs. ImageLoader is handed the spinner
                // and the view, so the spinner and cover are left to it.
                cover.setVisibility(View.INVISIBLE);

                ImageLoader taskLoader = new ImageLoader(cover, 1, progressBar);
                taskLoader.setContext(v.getContext());

                // If the executor rejects the task, the trace is printed and the cover stays
                // hidden as set above.
                try {
                    taskLoader.loadImage(imageUrl);
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }

        } else if (FileUtils.isAudioPath(item.getStoredFilePath())) {
            // 音楽の形象をdrawableより取得して表示させる

            cover.setImageResource(R.drawable.onpu);
            progressBar.setVisibility(View.GONE);

        } else if (FileUtils.isZipPath(item.getStoredFilePath())) {
            // zipからカバーをロードする

            Bitmap bmpZipCover = ZipArchiveUtil.loadBitmapFromZip(item.getStoredFilePath(), item.getDecryptionKey(), coverParams.width, coverParams.height);
            // When the zip yields no bitmap, the spinner is left as it was and the cover keeps its
            // old image.
            if (bmpZipCover != null) {
                cover.setImageBitmap(bmpZipCover);
                progressBar.setVisibility(View.GONE);
            }

        } else {

            // 保存済みのカバー画像を表示させる

            if (item.getCoverPath() != null) {
                // A decode failure, including OutOfMemoryError, is swallowed, and the spinner
                // stays as it was.
                try {
                    cover.setImageBitmap(BitmapLoader.decodeSampledBitmap(item.getCoverPath(), item.getDecryptionKey(), coverParams.width, coverParams.height));
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    // A cover that fails to decode is left out; the cell still gets its
                    // open/delete handler below.
                } catch (OutOfMemoryError e) {
                }
            }
        }

        // A tap on the cell deletes in select mode and opens otherwise, reading selectMode when
        // the tap happens.
        coverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // 選択モードかどうかで実行処理を変化させる
                if (selectMode == true)
                    listener.onItemDelete(item);
                else
                    listener.onItemOpen(item);
            }
        });

        // getView ignores this return value, since the child was already passed to addView by the
        // caller.
        return coverLayout;
    }

    /**
     * 文字列を区切り文字付きで連結する
     *
     * @param text 連結先
     * @param part 連結元
     * @return 連結された文字列
     */
    private String appendText(final String text, final String part) {

        String s = text;
        if (KanaConverter.isNullOrEmpty(part) == false) {
            if (s.equals("") == false)
                s = s + separator;
            s = s + part;
        }

        return s;
    }

    /**
     * Only one trailing comma is dropped, so "X,Y," is appended as "X,Y".
     */
    private String appendTrimmed(final String text, final String part) {

        String s = text;
        if (KanaConverter.isNullOrEmpty(part) == false) {
            if (s.equals("") == false)
                s = s + separator;

            // trim(","付き);
            if (part.endsWith(","))
                s = s + part.substring(0, part.length() - 1);
            else
                s = s + part;
        }
        return s;
    }

    private String appendSize(final String text, final String part) {

        // part is a byte count as a decimal string, and a non-numeric value throws
        // NumberFormatException. For example "1610612736" gives "1.5GB" and "524288" gives
        // "0.5MB".
        String s = text;

        if (KanaConverter.isNullOrEmpty(part) == false) {
            if (s.equals("") == false)
                s = s + separator;

            // 単位を変換する - 1G(GigaBytes)以上の場合はGBで表示、それ以外はMBで表示
            String unit = "GB";
            // The int product 1073741824 fits in an int, and the float division gives the size in
            // GB.
            float sz = Float.valueOf(part) / (1024 * 1024 * 1024);    // 1073741824 GigaBytes
            // Under 1GB the same byte count is divided again, this time by 1048576, to get MB.
            if (sz < 1) {
                unit = "MB";
                sz = Float.valueOf(part) / (1024 * 1024);      // 1048576 MegaBytes
            }
            String ss = sizeFormat.format(sz);
            // Sizes that round to zero still show a value. For example, "10240" gives 0.0098MB,
            // which formats as "0.0" and is shown as "0.1MB".
            if (ss.equals("0.0"))
                ss = "0.1";
            s = s + (ss + unit);
        }

        return s;
    }

    private String appendDate(final String text, final String part) {

        // part must start with eight digits in year, month, day order. Anything shorter adds no
        // date.
        String s = text;

        if (KanaConverter.isNullOrEmpty(part) == false && part.length() >= 8) {

            if (s.equals("") == false)
                s = s + separator;

            // Month and day pass through Integer.valueOf, so a "04" month is printed as 4. A
            // non-digit in those positions throws NumberFormatException, while the year is copied
            // as text.
            s = s + part.substring(0, 4) + "年" + Integer.valueOf(part.substring(4, 6))
                    + "月" + Integer.valueOf(part.substring(6, 8)) + "日";
        }

        return s;
    }

    /**
     * In any mode other than grid, count is used unchanged.
     */
    public void setItemCount(int count) {

        // In GRID mode rows are added until they cover the screen height. With rowHeight 330
        // and screenHeight 1920, a start of 2 becomes 6 and a start of 8 stays 8. viewMode must be
        // set before this call.
        rowCount = count;

        if (viewMode == CategoryMaps.Kind.GRID) {
            between:
            while (true) {
                if (rowCount * rowHeight >= screenHeight)
                    break between;      	// このループを続けるか抜けるか
                rowCount++;
            }
        }
    }

    // 画面の幅と高さを取得する
    public void updateScreenSize(final Context context) {
        // Only screenWidth and screenHeight change here. availableWidth and coverParams keep the
        // values computed in the constructor.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display disp = wm.getDefaultDisplay();

        screenWidth = disp.getWidth();
        screenHeight = disp.getHeight();
    }

    // ダウンロード進捗表示を更新する
    // assetId: contentId + "+" + fileId
    public void setDownloadProgress(String assetId, double progress) {

        // The key is the one bindCover or the list path used. A view rebound to another item has
        // lost its old key, so stale ids return null.
        final View view = viewCache.get(assetId);

        if (view == null)
            return;

        final ImageViewEx cover = (ImageViewEx) view.findViewById(R.id.cover);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressbar);
        final TextView percent = (TextView) view.findViewById(R.id.percent);

        // For a view whose layout lacks any of these widgets, the update does nothing.
        if (cover == null || pb == null || percent == null)
            return;

        pb.setMax(100);
        // The cast truncates, so 42.7 shows 42 on the bar.
        pb.setProgress((int) progress);

        // Completion brings the dimmed cover back to full alpha and hides the bar and text.
        if (progress >= 100) {

            cover.setAlpha(255);
            pb.setVisibility(View.INVISIBLE);
            percent.setVisibility(View.INVISIBLE);

        } else {

            pb.setVisibility(View.VISIBLE);
            percent.setVisibility(View.VISIBLE);

            // Progress表示を正の場合と負の場合に応じて表示を切り替える
            // progressには負の値が入っている可能性もある
            if (progress > 0) {

                // This formats with two decimals, so 42.7 shows as "42.70%".
                percent.setText(String.format("%2.2f", progress) + "%");
                percent.setTextSize(14.0f);

            } else if (progress == -1) {

                percent.setText("ダウンロード失敗");
                percent.setTextSize(8.0f);

            } else if (progress == -2) {

                LogUtil.logStackTrace();

                percent.setText("中断しました");
                percent.setTextSize(8.0f);

            } else {
                // Zero and every negative value other than -1 and -2 show the waiting text.
                percent.setText("ダウンロード待ち");
                percent.setTextSize(8.0f);
            }
        }
    }

    public void setItemActionListener(MainActivity.ItemActionListener listener) {
        this.listener = listener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Must be set before setItemCount, which pads rows only in grid mode.
     */
    public void setListMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * A new layout is used for rows whose recycled view lacks the mode's dummy marker, and for new
     * rows.
     */
    public void setRowLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Only the next bind uses the new params. Shelves already drawn keep their children until they
     * are rebound.
     */
    public void setColumns(int columns) {
        this.columns = columns;
        this.coverWidth = availableWidth;
        this.coverParams = new LinearLayout.LayoutParams(coverWidth, coverHeight, 1.0f);
    }

    @Override
    public int getCount() {
        // Rows past the group list make getItem throw IndexOutOfBoundsException, which each path
        // catches.
        return rowCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        LogUtil.logStackTrace();
        // This runs before the mode check, and view may still be null here on a first bind.
        ViewRecycler.recycle(view);

        if (viewMode == CategoryMaps.Kind.GRID) {

            // The dummy_grid marker tells a shelf layout apart from a list row, so a row left over
            // from the other mode is not reused.
            if (view == null || view.findViewById(R.id.dummy_grid) == null) {
                view = inflater.inflate(layoutRes, parent, false);
            }

            // The empty listener makes the row clickable, so taps between covers do nothing.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // noop
                }
            });

            ContentGroup group = null;

            try {
                group = getItem(position);
            } catch (IndexOutOfBoundsException e) {
            }

            LinearLayout coversLayout = (LinearLayout) view.findViewById(R.id.covers_layout);

            if (coversLayout == null)
                return view;

            // リサイクルする
            ViewRecycler.recycle(coversLayout);
            // Every bind empties the shelf and inflates fresh children, so no cover state carries
            // over from a reused row.
            coversLayout.removeAllViews();
            coversLayout.setBackgroundResource(R.drawable.mediashelf_bk);

            // A padding row past the last group keeps only the shelf background.
            if (group == null)
                return view;

            //
            // 本棚1段分にVisibleかInvisibleのCoverを表示する。
            //
            for (int i = 0; i < columns; i++) {

                try {

                    // A failure in one column is printed and skipped, and the remaining columns
                    // are still built.
                    final View child = inflater.inflate(R.layout.library_row_content, null, false);
                    bindCover(child, group, i);
                    coversLayout.addView(child, coverParams);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // リスト一覧の時のViewを作る

            final ContentGroup group;

            // The dummy_list marker plays the same role as dummy_grid in the shelf branch.
            if (view == null || view.findViewById(R.id.dummy_list) == null) {
                view = inflater.inflate(layoutRes, parent, false);
            }

            try {

                // Only the group's first item is shown. An empty group throws here, and the reused
                // or fresh row is returned without being rebound.
                group = getItem(position);
                final ContentItem item = group.items.get(0);

                // ユニークIDは(ContentId + FileId)で構成する
                viewCache.put(item.getContentId() + "+" + item.getFileId(), view);

                new StringBuilder("contentId=").append(item.getContentId()).append(" fileId=").append(item.getFileId())
                        .append(" position=").append(position);
                LogUtil.logStackTrace();

                final ImageViewEx cover = (ImageViewEx) view.findViewById(R.id.cover);
                final ProgressBar pb = (ProgressBar) view.findViewById(R.id.wait);
                final TextView text = (TextView) view.findViewById(R.id.title);
                final TextView info = (TextView) view.findViewById(R.id.info);
                final ImageView delete = (ImageView) view.findViewById(R.id.delete);
                final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
                final ProgressBar downloadBar = (ProgressBar) view.findViewById(R.id.progressbar);
                final TextView percent = (TextView) view.findViewById(R.id.percent);

                // The title is URL-decoded only for items without a decryption key.
                if (item.getTitle() != null) {
                    if (item.getDecryptionKey() == null)
                        text.setText(URLDecoder.decode(item.getTitle()));
                    else
                        text.setText(item.getTitle());
                }

                // An alias lookup that finds nothing gives null and falls to the size-only branch.
                // A non-empty alias not listed below leaves the info line empty.
                String categoryCode = (String) CategoryMaps.categoryAliases.get(item.getSubcategoryCode());

                String s = "";

                if (KanaConverter.isNullOrEmpty(categoryCode) == false) {

                    // av and comic show the same fields. dojin_anime leaves out people, and
                    // dojin_comic leaves out the label.
                    if (categoryCode.equals("av")) {
                        s = appendText(s, item.getSubcategoryName());
                        s = appendText(s, item.getLabelName());
                        s = appendSize(s, item.getFileSize());
                        s = appendDate(s, item.getPaidDatetime());
                        s = appendTrimmed(s, item.getPeopleName());

                    } else if (categoryCode.equals("comic")) {

                        s = appendText(s, item.getSubcategoryName());
                        s = appendText(s, item.getLabelName());
                        s = appendSize(s, item.getFileSize());
                        s = appendDate(s, item.getPaidDatetime());
                        s = appendTrimmed(s, item.getPeopleName());

                    } else if (categoryCode.equals("dojin_anime")) {

                        s = appendText(s, item.getSubcategoryName());
                        s = appendText(s, item.getLabelName());
                        s = appendSize(s, item.getFileSize());
                        s = appendDate(s, item.getPaidDatetime());

                    } else if (categoryCode.equals("dojin_comic")) {

                        s = appendText(s, item.getSubcategoryName());
                        s = appendSize(s, item.getFileSize());
                        s = appendDate(s, item.getPaidDatetime());
                        s = appendTrimmed(s, item.getPeopleName());
                    }

                } else {

                    // 該当categoryCodeがないものはsizeだけを表示させる
                    s = appendSize(s, item.getFileSize());
                }
                info.setText(s);

                // Items without hasFile() are drawn at alpha 100 of 255. setDownloadProgress restores
                // full alpha when a download finishes.
                if (item.hasFile()) {
                    cover.setAlpha(255);
                } else {
                    cover.setAlpha(100);
                }

                // 選択モードかどうかのチェック・デリートボタン表示の切替
                if (selectMode == true) {

                    LogUtil.logStackTrace();

                    // The arrow is hidden so the delete icon takes the row's end.
                    arrow.setVisibility(View.GONE);

                    delete.setImageResource(R.drawable.close_x);
                    delete.setVisibility(View.VISIBLE);
                    // This listener is attached only in select mode. In normal mode a reused row
                    // keeps its old listener on the now hidden icon.
                    delete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.onItemDelete(item);
                        }
                    });
                } else {

                    delete.setVisibility(View.GONE);

                    arrow.setImageResource(R.drawable.listview_arrow);
                    arrow.setVisibility(View.VISIBLE);
                }

                // Progress関連の初期化
                downloadBar.setVisibility(View.INVISIBLE);
                // Progress parts start hidden on each bind, and setDownloadProgress shows them again.
                percent.setVisibility(View.INVISIBLE);

                // cover 画像を表示する
                String imagePath = item.getImageUrl();

                // The same source order as bindCover applies, but remote images are scaled to
                // thumbSize rather than cover size.
                if (imagePath != null) {

                    // The URL is stored on the view before the cache check, in both the cached and
                    // the loading case.
                    cover.setImageUrl(imagePath);

                    if (ImageCache.isCached(imagePath)) {
                        // すでにCache場に読み込み済みの場合

                        pb.setVisibility(View.GONE);
                        cover.setVisibility(View.VISIBLE);

                        Bitmap b = ImageCache.loadScaled(imagePath, thumbSize, thumbSize);
                        cover.setImageBitmap(b);

                    } else {
                        // キャッシュ場に読み込み済みでない場合は新規にThumbnailを読み込む

                        cover.setVisibility(View.INVISIBLE);

                        // Unlike the shelf, this loader uses sampleSize and is given the thumbnail
                        // size.
                        ImageLoader taskLoader = new ImageLoader(cover, sampleSize, pb);
                        taskLoader.setContext(view.getContext());
                        taskLoader.setSize(thumbSize);

                        try {
                            taskLoader.loadImage(imagePath);
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (FileUtils.isAudioPath(item.getStoredFilePath())) {
                    // 音楽の形象をdrawableより取得して表示させる

                    cover.setImageResource(R.drawable.onpu);
                    pb.setVisibility(View.GONE);

                } else if (FileUtils.isZipPath(item.getStoredFilePath())) {

                    // Zip and stored covers are decoded at shelf cover size even in a list row.
                    Bitmap bmpZipCover = ZipArchiveUtil.loadBitmapFromZip(item.getStoredFilePath(), item.getDecryptionKey(), coverParams.width, coverParams.height);
                    if (bmpZipCover != null) {
                        cover.setImageBitmap(bmpZipCover);
                        pb.setVisibility(View.GONE);
                    }


                } else {

                    //
                    // 保存済みのカバー画像を表示する
                    //

                    if (item.getCoverPath() != null) {
                        // OutOfMemory対策

                        try {
                            // A decode failure, including OutOfMemoryError, leaves the spinner and
                            // the previous image as they were.
                            cover.setImageBitmap(BitmapLoader.decodeSampledBitmap(item.getCoverPath(), item.getDecryptionKey(), coverParams.width, coverParams.height));
                            pb.setVisibility(View.GONE);
                        } catch (Exception e) {
                            // Like the shelf cell, the row still gets its click listener below.
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }

                //
                // 通常モードなら開く
                // 選択モードなら選択機能を持つ
                //
                view.setOnClickListener(new View.OnClickListener() {

                    // The row itself takes taps here, in place of the shelf's per-cell handlers.
                    @Override
                    public void onClick(View v) {

                        //
                        // もし選択モードになっていたら選択する
                        //
                        if (selectMode == true) {
                            listener.onItemDelete(item);

                        } else {
                            listener.onItemOpen(item);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                // IndexOutOfBoundsException covers rows past the list and empty groups, and
                // NullPointerException covers a layout missing a widget or a null item. Both leave
                // the row half bound.
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    // 同じviewが別のキーで登録済みなら、そのキーを削除してから登録する
    final class ViewMap extends HashMap<String, View> {
        /**
         * Keeps one key per view. When a reused view is bound to another item, its old key is
         * removed, so setDownloadProgress for that item no longer draws on this row.
         */
        @Override
        public View put(String key, View view) {

            // With one key per view, at most one old entry can match, so the scan stops at the
            // first.
            if (this.values().contains(view) == true) {

                Iterator<String> i = this.keySet().iterator();
                while (i.hasNext()) {

                    String mappedKey = i.next();
                    View mappedView = this.get(mappedKey);

                    if (view.equals(mappedView)) {
                        // 同じviewを発見したので削除
                        i.remove();
                        break;
                    }
                }
            }

            // HashMap.put replaces any view already under this key. The replaced view's row is
            // then no longer reached by setDownloadProgress.
            return super.put(key, view);
        }
    }
}

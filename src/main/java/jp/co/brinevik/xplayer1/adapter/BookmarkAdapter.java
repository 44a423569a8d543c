/*
 * Shows each BookmarkItem of a PagedList as a square cell holding its page image, decoded by a
 * PageCache, plus a marker icon when that page is bookmarked. Bookmarked pages arrive through
 * setBookmarkPages as decimal strings. If only they are set, a cell's position is looked up in
 * them. Once setBookmarkItems is also set, the item's index in that full list is looked up
 * instead. Both setters only store references, so they need to be called before cells are drawn.
 */
package jp.co.brinevik.xplayer1.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.jsonlist.PagedList;
import jp.co.brinevik.xplayer1.render.PageCache;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.ViewRecycler;

public final class BookmarkAdapter extends BaseAdapter {

    private PagedList pagedList = null;
    private ArrayList bookmarkItems = null;          // 全ブックマーク情報
    private ArrayList bookmarkPages = null;          // ブックマークのあるページ番号（文字列）
    protected LayoutInflater inflater;
    private FrameLayout.LayoutParams coverParams;
    private PageCache pageCache = null;     // ページ画像のキャッシュ

    /**
     * コンストラクタ
     *
     * @param context
     * @param pagedList
     * @param columns   横に並べる桁数
     */
    public BookmarkAdapter(Context context, PagedList pagedList, int columns) {
        super();

        this.pagedList = pagedList;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The PageCache serves every cell. getView asks it for a bitmap by position, so it must
        // hold the same page order as pagedList.
        pageCache = new PageCache(pagedList, pagedList.getPrevUrl());    // prevUrlはauthKey
        new StringBuilder("authKey=").append(pagedList.getPrevUrl());
        LogUtil.logStackTrace();
        pageCache.setSampleSize();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        // Each cell is a square of screen width divided by columns. For example, a width of 1080
        // with 3 columns gives 360 by 360. The third argument is the FrameLayout gravity.
        int x = (int)((double)disp.getWidth() / columns);
        coverParams = new FrameLayout.LayoutParams(x, x, 1);
    }

    // 現在表示中のコミックのブックマークページ番号を登録
    public void setBookmarkPages(ArrayList bookmarkPages) {
        this.bookmarkPages = bookmarkPages;
    }

    // 全ブックマーク情報
    public void setBookmarkItems(ArrayList bookmarkItems) {
        this.bookmarkItems = bookmarkItems;
    }

    @Override
    public int getCount() {
        return pagedList.size();
    }

    @Override
    public Object getItem(int position) {
        return pagedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        BookmarkItem bi = (BookmarkItem) pagedList.get(position);
        return bi.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A reused cell goes through ViewRecycler before anything in it is rebound.
        if (convertView != null)
            ViewRecycler.recycle(convertView);

        BookmarkItem bi = (BookmarkItem)pagedList.get(position);
        String imagePath = bi.getName();
        boolean isBookmarked = false;
        View view = convertView;

        // A layout is inflated only when the list offers no cell to reuse.
        if (convertView == null) {
            try {
                view = inflater.inflate(R.layout.bookmark_cover_row, null);
            } catch (Exception | OutOfMemoryError e) {
                return convertView;
            }
        }

        final ImageView iconView = (ImageView)view.findViewById(R.id.bookmark_icon);

        // ブックマークのあるページはiconを表示する
        if (iconView != null) {

            // Without bookmarkItems, the position itself is the page number, so position 7 is
            // marked if "7" is in bookmarkPages.
            if (bookmarkPages != null && bookmarkItems == null) {

                // position Indexのブックマークが存在するかチェック
                int x = bookmarkPages.indexOf(String.valueOf(position));
                if (x >= 0) {
                    iconView.setImageResource(R.drawable.bookmarker);
                    isBookmarked = true;
                }
            }

            // bookmarkItemsからpageをみつける（id⇔ページ変換)
            if (isBookmarked == false && bookmarkPages != null && bookmarkItems != null) {

                // positionからIndexをみつける
                BookmarkItem bi2 = (BookmarkItem)pagedList.get(position);
                // indexOf compares with equals. An item missing from bookmarkItems gives -1, so
                // the string "-1" is looked up.
                int index = bookmarkItems.indexOf(bi2);

                // Indexがブックマークになっているかを調べる
                int x = bookmarkPages.indexOf(String.valueOf(index));
                if (x >= 0) {
                    iconView.setImageResource(R.drawable.bookmarker);
                    isBookmarked = true;
                }
            }

            // The icon's visibility is set on every bind, so a reused cell never keeps the marker
            // of its previous page.
            if (isBookmarked == true)
                iconView.setVisibility(View.VISIBLE);
            else
                iconView.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.cover);
        if (imageView != null && imagePath != null) {
            // The bitmap comes from the position, not from imagePath; imagePath only decides
            // whether a cover is shown at all.
            Bitmap bmp = pageCache.decodePage(position);

            imageView.setImageBitmap(bmp);
            // A reused cell may come from a page without an image, which hid the cover.
            imageView.setVisibility(View.VISIBLE);
            // All cells share one LayoutParams object, so they all get the square size computed in
            // the constructor.
            imageView.setLayoutParams(coverParams);

            imageView.setAdjustViewBounds(true);

            // The wait spinner is hidden as soon as a bitmap has been set.
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.wait);
            pb.setVisibility(View.GONE);
        } else if (imagePath == null) {

            // INVISIBLE rather than GONE keeps the cell's space in the grid.
            imageView.setVisibility(View.INVISIBLE);
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.wait);
            pb.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}

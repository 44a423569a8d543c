package jp.co.brinevik.xplayer1.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.utility.DensityUtil;

/**
 * List adapter that builds a new row on every call; convertView is never reused. A row is an
 * optional bookmark icon followed by an "Nページ" label.
 */
public final class PageListAdapter extends BaseAdapter {

    private Context context = null;
    private ArrayList items = null;

    // 他のリストのID参照用
    private ArrayList pageList = null;
    /**
     * Entries are page numbers as decimal strings. The index of a match picks the icon from
     * bookmarkIcons, so this list may hold at most 20 entries.
     */
    private ArrayList bookmarks = null;

    // どのアイコンを使うか決定
    private final int[] bookmarkIcons = {
        R.drawable.bookmarker1,
        R.drawable.bookmarker2,
        R.drawable.bookmarker3,
        R.drawable.bookmarker4,
        R.drawable.bookmarker5,

        R.drawable.bookmarker6,
        R.drawable.bookmarker7,
        R.drawable.bookmarker8,
        R.drawable.bookmarker9,
        R.drawable.bookmarker10,

        R.drawable.bookmarker11,
        R.drawable.bookmarker12,
        R.drawable.bookmarker13,
        R.drawable.bookmarker14,
        R.drawable.bookmarker15,

        R.drawable.bookmarker16,
        R.drawable.bookmarker17,
        R.drawable.bookmarker18,
        R.drawable.bookmarker19,
        R.drawable.bookmarker20,
    };

    /**
     * items must contain BookmarkItem objects, which getItemId and the pageList lookups cast to.
     */
    public PageListAdapter(Context context, ArrayList items) {
        super();
        this.context = context;
        this.items = items;
    }

    /**
     * For a grid: columns is its column count, which the caller sets on the GridView itself;
     * rows are built the same way whatever it is.
     */
    public PageListAdapter(Context context, ArrayList items, int columns) {
        this(context, items);
    }

    // ブックマークID
    public void setBookmarks(ArrayList bookmarks) {
        this.bookmarks = bookmarks;
    }

    // ブックマーク情報
    public void setPageList(ArrayList pageList) {
        // When set, labels and icon lookups use an item's index in this list instead of the raw
        // position.
        this.pageList = pageList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        BookmarkItem item = (BookmarkItem) items.get(position);
        return item.getId();
    }

    // ページ取得とアイコンの概要
    // 1) position番目のページIdを調べる
    // 2) indexOf(ページI)でbookmarkIcons配列のC値を取得
    // 3) IconImageを作成してLayoutに追加
    // 4) Textを追加
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout base = new LinearLayout(this.context);

        // ブックマークがあるページのアイコンを追加する
        if (bookmarks != null && pageList == null) {

            // IndexIconを取得
            // 1) position(ページ)が含まれているかをチェック
            // 2) アイコンを選択
            int iconIndex = bookmarks.indexOf(String.valueOf(position));
            // iconIndex is the match's index, not the page: if "7" is the third entry, iconIndex is 2 and
            // bookmarker3 is shown.
            if (iconIndex >= 0) {

                ImageView icon = new ImageView(context);
                final int iconSize = (int)DensityUtil.dpToPx(context, 32);
                icon.setScaleType(ImageView.ScaleType.FIT_START);
                icon.setImageResource(bookmarkIcons[iconIndex]);
                // Adding at index 0 keeps the icon in front of the text added later.
                base.addView(icon, 0, new LinearLayout.LayoutParams(iconSize, iconSize));
            }
        }

        // ブックマーク一覧が渡されている場合
        // 1) positionの項目のpageList内の位置を求める
        // 2) その位置がbookmarksにあればアイコンを選択
        if (bookmarks != null && pageList != null) {

            BookmarkItem item = (BookmarkItem)items.get(position);
            // An item not found in pageList gives pageIndex = -1, which is then looked up as the string
            // "-1".
            int pageIndex = pageList.indexOf(item);

            int iconIndex = bookmarks.indexOf(String.valueOf(pageIndex));

            if (iconIndex >= 0) {
                ImageView icon = new ImageView(context);
                final int iconSize = (int)DensityUtil.dpToPx(context, 32);
                icon.setScaleType(ImageView.ScaleType.FIT_START);
                icon.setImageResource(bookmarkIcons[iconIndex]);
                base.addView(icon, 0, new LinearLayout.LayoutParams(iconSize, iconSize));
            }
        }

        TextView tv = new TextView(context);
        // The label is 1-based. With pageList it is the item's index there plus one, e.g. index 4
        // gives "5ページ", and an item not found gives "0ページ".
        if (pageList == null) {
            tv.setText(String.valueOf(position + 1) + "ページ");
        } else {
            BookmarkItem item = (BookmarkItem) items.get(position);
            tv.setText(String.valueOf(pageList.indexOf(item) + 1) + "ページ");
        }

        tv.setHeight((int)DensityUtil.dpToPx(context, 40));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        tv.setTypeface(Typeface.DEFAULT_BOLD);

        // The label fills what the icon leaves.
        base.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        return base;
    }
}

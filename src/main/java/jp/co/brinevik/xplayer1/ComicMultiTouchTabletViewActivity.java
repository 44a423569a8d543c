/*
 * Shows a comic as two-page spreads built from the image files listed in the launching intent,
 * with pinch zoom, drag-to-turn, a tappable label overlay and per-comic bookmarks. onCreate reads
 * the intent and saved settings, builds a FrameLayout holding a ViewFlipper with the zoomable page
 * view and the inflated overlay, binds overlay cells to buttons by their label text, then calls
 * refreshPages, which runs showPages, composeSpread and loadBitmap for pages currentPage and
 * currentPage + 1. Page turns, from the overlay buttons or from a long horizontal drag inside
 * ZoomableImageView, move currentPage by two and redraw. Bookmarks and the resume page live in the
 * activity's private preferences keyed by comicId, and a comicId of 0 turns both off.
 * bindLabelViews must run before updateLabels and prefs must be set before the first refresh,
 * since both are dereferenced there.
 */
package jp.co.brinevik.xplayer1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.brinevik.xplayer1.adapter.PageListAdapter;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.task.ActivityRefreshTask;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.AnimationFactory;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.FileUtils;

/**
 * Implements AnimationListener so that the end of the menu hide animation can take the menu out of
 * the layout.
 */
public class ComicMultiTouchTabletViewActivity extends BaseActivity implements
		Animation.AnimationListener {

	/**
	 * 画面幅
	 */
	private float screenWidth = 0;

	/**
	 * 画面高さ
	 */
	private float screenHeight = 0;

	/**
	 * 1 while showPageList has replaced the content view with a list, 0 after refreshPages; the
	 * back key reads it to return to the page view instead of finishing.
	 */
	private int listMode = 0;

	/**
	 * 1 while the menu is shown, 0 otherwise; the menu key toggles it and the back key closes the
	 * menu when it is 1.
	 */
	private int menuOpen = 0;

	/**
	 * The ten key strings below serve both as keys of labelTexts and of keyToViewId, so the same
	 * key finds a cell's text and its view.
	 */
	private String topLeftKey = "TOP_LEFT";

	private String topCenterKey = "TOP_CENTER";

	private String topRightKey = "TOP_RIGHT";

	private String centerLeftKey = "CENTER_LEFT";

	private String centerCenterKey = "CENTER_CENTER";

	private String centerRightKey = "CENTER_RIGHT";

	private String bottomLeftKey = "BOTTOM_LEFT";

	private String bottomCenterKey = "BOTTOM_CENTER";

	private String bottomCenterLeftKey = "BOTTOM_CENTER_LEFT";

	private String bottomRightKey = "BOTTOM_RIGHT";

	{
		// Instance initializers run in textual order, so the key fields above are already set when
		// this map is filled; keyToViewId is declared below with no initializer, so nothing later
		// overwrites this assignment.
		keyToViewId = new HashMap() {
			{
				put(topLeftKey, R.id.top_left);
				put(topCenterKey, R.id.top_center);
				put(topRightKey, R.id.top_right);
				put(centerLeftKey, R.id.center_left);
				put(centerCenterKey, R.id.center_center);
				put(centerRightKey, R.id.center_right);
				put(bottomLeftKey, R.id.bottom_left);
				put(bottomCenterKey, R.id.bottom_center);
				put(bottomCenterLeftKey, R.id.bottom_center_left);
				put(bottomRightKey, R.id.bottom_right);
			}
		};

	};

	/**
	 * Maps each overlay key to the id of its TextView inside settingLayout; findLabelView looks
	 * views up through it.
	 */
	private HashMap keyToViewId;

	/**
	 * The flipper's in-animations for forward and backward turns, set in onCreate and swapped
	 * according to rightToLeft.
	 */
	private Animation nextAnimation = null;

	private Animation prevAnimation = null;

	/**
	 * ギャラリー
	 */
	private ArrayList galleries = null;

	/**
	 * コミックID
	 */
	private int comicId = 0;

	/**
	 * ツールバー及び表示情報
	 */
	private FrameLayout rootLayout = null;

	/**
	 * ツールバー及び表示情報
	 */
	private FrameLayout settingLayout = null;

	/**
	 * メニューレイアウト
	 */
	private LinearLayout menuLayout = null;

	/**
	 * 頁一覧ListView
	 */
	private ListView galleryListView = null;

	/**
	 * Holds pageView as its only child, so showNext and showPrevious redisplay the same view with
	 * the in-animation set just before.
	 */
	private ViewFlipper pageFlipper = null;

	/**
	 * The single page surface: showPages gives it the composed spread and it handles drags and
	 * pinches.
	 */
	private ZoomableImageView pageView = null;

	/**
	 * The button fields are bound in bindLabelViews to whichever overlay cell carries the matching
	 * label text; one stays null if no cell carries its label.
	 */
	private TextView nextButton = null;

	private TextView prevButton = null;

	private TextView pageNumberText = null;

	private TextView secondPageNumberText = null;

	private TextView bookmarkButton = null;

	private TextView bookmarkListButton = null;

	private TextView pageListButton = null;

	/**
	 * Zero-based index into galleries of the page drawn on the right half of the spread; page
	 * turns move it by two and onPause stores it for resume.
	 */
	private int currentPage = 0;

	private int pageCount = 0;

	/**
	 * Set by showOverlay so its full refresh runs once; resetOverlay clears it.
	 */
	private boolean labelsShown = false;

	private Bitmap currentBitmap = null;

	private SharedPreferences prefs = null;

	/**
	 * bookmarkedPages
	 */
	ArrayList bookmarkedPages = null;

	/**
	 * Derived in onCreate from the bottom-left label; decides which drag direction and which
	 * animation means forward.
	 */
	private boolean rightToLeft = true;

	/**
	 * menuShowAnim
	 */
	private TranslateAnimation menuShowAnim = null;

	/**
	 * menuHideAnim
	 */
	private TranslateAnimation menuHideAnim = null;

	/**
	 * labelTexts
	 */
	private HashMap labelTexts = new HashMap();

	/**
	 * 指定ファイルの画像を読み込む
	 * 
	 * @param filePath
	 * 
	 * @return 片ページの画像
	 */
	private Bitmap loadBitmap(String filePath) {
		// Reads the whole file into a byte array and decodes it, returning null when the file
		// cannot be read or decoded; an OutOfMemoryError sets outOfMemory instead of propagating.
		File file = null;
		RandomAccessFile raf = null;
		byte[] data = null;
		byte[] header = null;
		int flen = 0;

		// 表示画像の取得
		BitmapFactory.Options options = null;
		Bitmap image = null;
		try {
			file = new File(filePath);
			raf = new RandomAccessFile(file, "r");
			// The length is cast to int, so the whole file must fit in one array.
			flen = (int) raf.length();

			// The file is read in two parts: up to the first 0x10000 bytes, then the rest.
			int headLen = 0x10000;

			// Smaller files round the first part down to a multiple of 16: a 1000-byte file gives
			// 992, and the second read fetches the last 8 bytes.
			if (flen < headLen) {
				headLen = (int) flen / 16 * 16;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Purgeable decoding lets the system drop pixel data under memory pressure on
			// platforms that honour this flag.
			options.inPurgeable = true;
			data = new byte[(int) flen];
			header = new byte[headLen];

			raf.seek(0);
			raf.read(header, 0, headLen);
			// the header goes first in the buffer, then the rest of the file
			System.arraycopy(header, 0, data, 0, headLen);
			// The second read fills the buffer from offset headLen, so after both reads data holds
			// the file in order.
			raf.read(data, headLen, flen - headLen);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			image = BitmapFactory.decodeStream(bais, null, options);
		} catch (OutOfMemoryError oome) {
			// composeSpread checks and clears this flag after loading both pages.
			outOfMemory = true;
			System.gc();
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					// ignore.
					e.printStackTrace();
				}
			}
		}
		return image;
	}

	/**
	 * bookmark を保存する
	 * 
	 * @param comicId
	 * @param pages
	 */
	private void saveBookmarks(int comicId, ArrayList pages) {
		// Joins page strings with commas and drops the trailing one, so ["5","0"] becomes "5,0"
		// and an empty list becomes an empty string.
		StringBuilder sb = new StringBuilder();
		for (String p : (ArrayList<String>) pages) {
			sb.append(p);
			sb.append(",");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		// Stored in the activity's private preferences under the comic id as a string, the same
		// place loadBookmarks and onPause use.
		prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(String.valueOf(comicId), sb.toString());
		editor.commit();
	}

	/**
	 * key must be one of the ten keys in keyToViewId; any other key gives a null id, and unboxing
	 * it throws NullPointerException.
	 */
	private View findLabelView(String key) {
		return settingLayout.findViewById((Integer) keyToViewId.get(key));
	}

	/**
	 * bookmark をロードする
	 * 
	 * @param comicId
	 * @return
	 */
	private ArrayList loadBookmarks(int comicId) {
		// Splitting an empty stored string yields one empty element, not an empty array, hence the
		// second check.
		ArrayList pages = null;
		String[] bookmarks = prefs.getString(String.valueOf(comicId), "").split(
				",");
		if (bookmarks.length == 0
				|| bookmarks[0].length() == 0) {
			// Room for 21 entries, the most addBookmark holds before trimming back to 20.
			pages = new ArrayList(21);
		} else {
			// Copied into a new ArrayList because Arrays.asList is fixed-size and callers add to
			// and remove from the result.
			pages = new ArrayList(Arrays.asList(bookmarks));
		}

		return pages;
	}

	/**
	 * outOfMemory
	 */
	private boolean outOfMemory = false;

	/**
	 * 見開き画像を作成する
	 * 
	 * @return
	 */
	private Bitmap composeSpread() {
		// Builds the bitmap for pages currentPage and currentPage + 1; returns null on memory
		// failure or when neither page loads, which showPages replaces with a placeholder.
		Bitmap spread = null;
		Bitmap firstBitmap = null;
		Bitmap secondBitmap = null;

		// Both indexes are range-checked because currentPage can be -1 after previousPage steps
		// back from an odd page.
		if ((galleries.size() > currentPage) && (currentPage >= 0)) {

			String filePath = ((BookmarkItem) galleries.get(currentPage)).getFilePath();
			firstBitmap = loadBitmap(filePath);
		}
		if ((galleries.size() > (currentPage + 1))
				&& ((currentPage + 1) >= 0)) {
			secondBitmap = loadBitmap(((BookmarkItem) galleries
					.get(currentPage + 1)).getFilePath());
		}

		// loadBitmap sets outOfMemory on an OutOfMemoryError. The flag is cleared here and null is
		// returned, so showPages substitutes a placeholder and shows the error dialog; so it does
		// when neither page could be read.
		if (outOfMemory || (firstBitmap == null && secondBitmap == null)) {
			// ここでは何もしない
			outOfMemory = false;
			return null;
		}

		// Only the first page exists, as for the last page of an odd count: with 5 pages and
		// currentPage 4 the single page is shown unpaired.
		if (firstBitmap != null && secondBitmap == null) {
			// 最後
			spread = firstBitmap;
		} else {
			// Only the second page exists, which happens when currentPage is -1: the spread shifts
			// to start at 0, so page 0 becomes first and page 1 is loaded as the second.
			if (firstBitmap == null && secondBitmap != null) {
				// 先頭
				currentPage = currentPage + 1;
				firstBitmap = secondBitmap;
				secondBitmap = (galleries.size() > (currentPage + 1)) ? loadBitmap(((BookmarkItem) galleries
						.get(currentPage + 1)).getFilePath()) : null;
				if (secondBitmap == null) {
					// the shifted page is the last one, or the page after it cannot be read
					return firstBitmap;
				}
			}

			// The spread is twice the first page's width and its height; the second page is drawn
			// at its own size and clipped to this canvas.
			int w = firstBitmap.getWidth();
			int h = firstBitmap.getHeight();

			try {
				// RGB_565 has no alpha channel and uses two bytes per pixel.
				Bitmap composed = Bitmap.createBitmap(w * 2, h, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(composed);
				// The first page goes on the right half and the second on the left, so with
				// 800-pixel pages page currentPage starts at x = 800.
				canvas.drawBitmap(firstBitmap, w, 0, null);
				canvas.drawBitmap(secondBitmap, 0, 0, null);

				// Both sources are recycled once drawn, since composed holds its own copy of the
				// pixels.
				if (firstBitmap != null) {
					firstBitmap.recycle();
				}
				if (secondBitmap != null) {
					secondBitmap.recycle();
				}
				spread = composed;

			} catch (OutOfMemoryError oome) {
				System.gc();
			}
		}
		return spread;
	}

	/**
	 * Reads each overlay cell's label from the "SettingActivity" preferences; the defaults put
	 * page list, bookmark toggle and bookmark list on top, next at bottom left, previous at bottom
	 * right and "設定不可" (not configurable) on the remaining cells.
	 */
	private void loadLabels() {
		SharedPreferences setPrefs = getSharedPreferences("SettingActivity",
				MODE_PRIVATE);
		labelTexts.put(topLeftKey, setPrefs.getString("top_left", "ページ一覧"));
		labelTexts.put(topCenterKey, setPrefs.getString("top_center",
				"しおりを挟む/外す"));
		labelTexts.put(topRightKey, setPrefs.getString("top_right", "しおり一覧"));
		labelTexts.put(centerLeftKey, setPrefs.getString("center_left", "設定不可"));
		labelTexts.put(centerCenterKey, setPrefs.getString("center_center",
				"設定不可"));
		labelTexts.put(centerRightKey, setPrefs.getString("center_right",
				"設定不可"));
		labelTexts.put(bottomLeftKey, setPrefs.getString("bottom_left",
				"次へ"));
		labelTexts.put(bottomCenterKey, setPrefs.getString("bottom_center",
				"設定不可"));
		labelTexts.put(bottomRightKey, setPrefs.getString("bottom_right",
				"前へ"));
		// The cell left of the bottom centre shows the second page number, not a command.
		labelTexts.put(bottomCenterLeftKey, setPrefs.getString("bottom_center_left", "設定不可"));
	}

	/**
	 * Makes every overlay cell fully transparent (alpha 00) so the page shows through.
	 */
	private void clearOverlayBackgrounds() {
		try {
			int transparent = Color.parseColor("#00FFFFFF");
			settingLayout.findViewById(R.id.top_left_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.top_center_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.top_right_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.center_left_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.center_center_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.center_right_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.bottom_left_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.bottom_center_layout)
					.setBackgroundColor(transparent);
			settingLayout.findViewById(R.id.bottom_right_layout)
					.setBackgroundColor(transparent);

			// Also clears the label TextViews themselves, found through keyToViewId.
			Iterator iterator = keyToViewId.keySet().iterator();
			while (iterator.hasNext()) {
				findLabelView((String) iterator.next())
						.setBackgroundColor(transparent);
			}

		} catch (NullPointerException e) {
			// ignore
			e.printStackTrace();
		}
	}

	/**
	 * Hides cells labelled "設定不可" and binds each button field to the cell whose label names that
	 * command.
	 */
	private void bindLabelViews() {
		Iterator kIter = labelTexts.keySet().iterator();
		String key = null;
		String label = null;
		while (kIter.hasNext()) {
			key = (String) kIter.next();
			label = (String) labelTexts.get(key);
			// The bottom centre cell is never hidden because it always shows the page number.
			if (label.equals("設定不可") && (!key.equals(bottomCenterKey))) {
				findLabelView(key).setVisibility(View.INVISIBLE);
				continue;
			} else {
				TextView labelView = (TextView) findLabelView(key);
				if (label.equals("前へ")) {
					prevButton = labelView;
				} else if (label.equals("次へ")) {
					nextButton = labelView;
				} else if (label.equals("しおりを挟む/外す")) {
					bookmarkButton = labelView;
				} else if (label.equals("しおり一覧")) {
					bookmarkListButton = labelView;
				} else if (label.equals("ページ一覧")) {
					pageListButton = labelView;
				}
			}
		}
		// Both page-number fields are bound by position, whatever label their cells carry.
		pageNumberText = (TextView) findLabelView(bottomCenterKey);
		secondPageNumberText = (TextView) findLabelView(bottomCenterLeftKey);
	}

	/**
	 * Writes every configured label, then overrides previous/next and the page numbers for the
	 * current spread; the bound button fields must be non-null.
	 */
	private void updateLabels() {
		Iterator kIter = labelTexts.keySet().iterator();
		String key = null;
		while (kIter.hasNext()) {
			key = (String) kIter.next();
			TextView labelView = (TextView) findLabelView(key);
			labelView.setText((CharSequence) labelTexts.get(key));
		}
		// On the first spread the previous button is blanked; e.g. with pageCount 9 and
		// currentPage 8, 8 + 1 >= 9 so next reads "LAST PAGE".
		if (currentPage <= 0) {
			prevButton.setText("");
			nextButton.setText("次へ");
		} else if ((currentPage + 1) >= pageCount) {
			prevButton.setText("前へ");
			nextButton.setText("LAST PAGE");
		} else {
			prevButton.setText("前へ");
			nextButton.setText("次へ");
		}

		pageNumberText.setText(String.valueOf(currentPage + 1) + "/"
				+ String.valueOf(pageCount));

		// The bookmark state follows only the right-hand page, currentPage.
		if (isBookmarked(this.comicId, this.currentPage)) {
			bookmarkButton.setText("しおりを外す");
		} else {
			bookmarkButton.setText("しおりを挟む");
		}

		// The spread holding the last two pages is also final: pageCount 10 and currentPage 8 give
		// "LAST PAGE".
		if ((currentPage + 2) == pageCount) {
			prevButton.setText("前へ");
			nextButton.setText("LAST PAGE");
		}

		// The second number appears only when that page exists: pageCount 10, currentPage 8 shows
		// "10/10", while pageCount 9, currentPage 8 hides it.
		if (((currentPage + 2) <= pageCount)) {
			secondPageNumberText.setText(String.valueOf(currentPage + 2) + "/"
					+ String.valueOf(pageCount));
			secondPageNumberText.setVisibility(View.VISIBLE);
		} else {
			secondPageNumberText.setVisibility(View.GONE);
		}
	}

	/**
	 * Removing a page not in the list leaves it unchanged; the result is saved under this.comicId,
	 * which the only caller passes as comicId as well.
	 */
	protected final void removeBookmark(int comicId, int pageNo) {
		ArrayList pages = loadBookmarks(comicId);
		pages.remove(String.valueOf(pageNo));
		saveBookmarks(this.comicId, pages);
	}

	/**
	 * ページリストまたはブックマーク一覧を表示する。
	 * 
	 * @param bookmarksOnly
	 *            true で bookmark listを表示し、false でページ一覧を表示する。
	 */
	protected final void showPageList(final boolean bookmarksOnly) {
		// The loaded list holds page indexes as strings, most recent first.
		ArrayList bookmarks = loadBookmarks(comicId);

		final PageListAdapter adapter;
		if (bookmarksOnly) {
			// With no bookmarks a toast is shown and the page view stays in place.
			if (bookmarks.size() == 0) {
				ToastHelper.makeText(getApplicationContext(),
						ResourceUtil.getString(this, R.string.I0007), Toast.LENGTH_SHORT).show();
				return ;
			}
			bookmarkedPages = new ArrayList();
			// Each stored index is looked up in galleries, so the bookmark list keeps bookmark
			// order.
			for (String b : (ArrayList<String>) bookmarks) {
				bookmarkedPages.add(galleries.get(Integer.parseInt(b)));
			}
			adapter = new PageListAdapter(this, bookmarkedPages);
			adapter.setPageList(galleries);
		} else {
			adapter = new PageListAdapter(this, galleries);
		}
		// Back-key handling relies on this flag to leave the list.
		listMode = 1;
		adapter.setBookmarks(bookmarks);
		galleryListView = new ListView(this);
		galleryListView.setAdapter(adapter);
		galleryListView.setFastScrollEnabled(true);

		// 頁リストの表示位置を調整
		int sel = 0;
		// Each row is taken as 40 dp; visibles is half the rows fitting on screen, so the current
		// page lands near the middle: screenHeight 800 and 60-pixel rows give 6, so currentPage 20
		// selects row 14.
		int itemHeight = DensityUtil.toPx(this, 40);
		int visibles = (int) ((screenHeight / itemHeight) / 2);
		sel = currentPage - visibles;

		if (sel <= 0) {
			sel = 0;
		} else if (sel >= pageCount) {
			sel = pageCount;
		}
		galleryListView.setSelection(sel);

		// The list replaces the whole content view; rootLayout comes back on item click or the
		// back key.
		super.setContentView(galleryListView);

		galleryListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public final void onItemClick(AdapterView parent, View view,
							int which, long id) {
						// In bookmark mode which indexes bookmarkedPages, so it is mapped back to
						// the page's position in galleries.
						if (bookmarksOnly) {
							currentPage = galleries
									.indexOf(bookmarkedPages.get(which));
						} else {
							currentPage = which;
						}

						// The spread is redrawn before rootLayout is restored and the overlay is
						// shown again.
						refreshPages();
						setContentView(rootLayout);
						showOverlay();
					}
				});
	}

	/**
	 * 現在のページの画像を表示する
	 * 
	 * @param imageView
	 * @return
	 */
	public final boolean showPages(final ImageView imageView) {
		// Returns false only when an exception escapes; a failed compose still returns true with a
		// 1x1 placeholder.
		boolean result = true;

		try {
			currentBitmap = composeSpread();
			updateLabels();
			if (currentBitmap == null) {
				currentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				// The Handler is created on the calling thread, so the new thread only posts and
				// the dialog is built on that thread; its OK button retries showPages.
				final Handler handler = new Handler();
				Thread thread = new Thread(new Runnable() {
					public final void run() {
						handler.post(new Runnable() {
							public final void run() {
								new DialogEx.Builder(
										ComicMultiTouchTabletViewActivity.this)
										.setTitle("確認")
										.setMessage(
												ResourceUtil
														.getString(
																ComicMultiTouchTabletViewActivity.this,
																R.string.E0045))
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													@Override
													public final void onClick(
															DialogInterface dialog,
															int index) {
														showPages(imageView);
													}
												}).show();
							}
						});

					}
				});
				thread.start();
			}

			imageView.setAdjustViewBounds(true);
			// FIT_CENTER applies until the next touch, when fitToView switches the view to matrix
			// scaling.
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setClickable(false);
			imageView.setFocusable(false);
			imageView.setFocusableInTouchMode(false);
			imageView.setImageBitmap(currentBitmap);
			// Stores the bitmap's size, which fitToView and the drag and pinch math use.
			pageView.setBitmap(currentBitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		// Makes the next touch on pageView refit to the new bitmap, since its size may differ.
		needsFit = true;
		return result;
	}

	/**
	 * Implements scale image view
	 * 
	 */
	private final class ZoomableImageView extends ImageView implements
			GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

		/**
		 * matrixValues
		 */
		private float[] matrixValues = new float[9];

		/**
		 * Save a touched position.
		 */
		private Matrix savedMatrix = new Matrix();

		/**
		 * Manipulates image.
		 */
		private Matrix imageMatrix = new Matrix();

		/**
		 * touchStart
		 */
		private PointF touchStart = new PointF();

		/**
		 * pinchCenterPoint
		 */
		private PointF pinchCenter = new PointF();;

		/**
		 * None mode.
		 */
		private static final int MODE_NONE = 0;
		/**
		 * Drag mode.
		 */
		private static final int MODE_DRAG = 1;
		/**
		 * パインッチモード
		 */
		private static final int MODE_PINCH = 2;

		/**
		 * touchMode
		 */
		private int touchMode = MODE_NONE;

		/**
		 * Previous distance between two pointers.
		 */
		private float initialPinchDistance = 1f;

		/**
		 * View dimension.
		 */
		private float viewWidth = 0;
		/**
		 * Set from the view's size in fitToView.
		 */
		private float viewHeight = 0;

		/**
		 * Image dimension.
		 */
		private float bitmapWidth = 0;
		/**
		 * Pixel size of the shown bitmap, set by setBitmap; all scale and bounds calculations
		 * derive from it.
		 */
		private float bitmapHeight = 0;

		/**
		 * detector
		 */
		private GestureDetector detector = null;

		/**
		 * imageBounds
		 */
		private ImageBounds imageBounds = new ImageBounds();

		/**
		 * 表示画面情報を保持
		 */
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		/**
		 * The inner class calls getSystemService on the enclosing activity; fitToView reads the
		 * display height from this.
		 */
		Display display = windowManager.getDefaultDisplay();

		/**
		 * scaleFactor
		 */
		float scaleFactor = 0;

		/**
		 * baseScale
		 */
		float baseScale = 1f;

		/**
		 * Scale from bitmap pixels to the screen: fitToView sets it to fitScale and a pinch sets
		 * it to baseScale times scaleFactor.
		 */
		float currentScale = 0;

		/**
		 * The scale at which the whole bitmap fits the view; pinching never goes below it.
		 */
		float fitScale = 0;

		/**
		 * up and down deference
		 */
		float yUpDown = 0;

		public ZoomableImageView(Context context) {
			super(context, null, 0);

			this.imageMatrix = new Matrix();

			// The view is its own gesture listener, and these events reach the detector before the
			// switch in onTouchEvent.
			detector = new GestureDetector(this);
		}

		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			// Every callback below returns false, so the detector does not consume events here and
			// the drag and pinch handling always runs.
			if (detector.onTouchEvent(event)) {
				return true;
			}

			// Fitting waits for a touch because the view's size is only known after layout.
			if (needsFit) {
				fitToView(this);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A single finger starts a drag, recording the start point and the current matrix.
				touchMode = MODE_DRAG;
				touchStart.set(event.getX(), event.getY());
				savedMatrix.set(imageMatrix);
				break;

			// A second finger starts a pinch only if the fingers are more than 30 pixels apart;
			// closer fingers leave the drag in place.
			case MotionEvent.ACTION_POINTER_2_DOWN:
				initialPinchDistance = pointerDistance(event);
				pinchCenter.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				baseScale = currentScale;

				if (initialPinchDistance > 30f) {
					savedMatrix.set(imageMatrix);
					touchMode = MODE_PINCH;
				}
				break;

			// Drag offsets are added to imageBounds only on release; during the drag the matrix
			// alone moves, and a page turn clears touchMode so the bounds are not shifted.
			case MotionEvent.ACTION_UP:
				if (touchMode == MODE_DRAG) {
					float offsetX = event.getX() - touchStart.x;
					float offsetY = event.getY() - touchStart.y;
					imageBounds.left += offsetX;
					imageBounds.right += offsetX;
					imageBounds.top += offsetY;
					imageBounds.bottom += offsetY;
				}
				touchMode = MODE_NONE;
				break;
			// Lifting the second finger ends the gesture; the remaining finger does nothing until
			// the next down.
			case MotionEvent.ACTION_POINTER_2_UP:
				touchMode = MODE_NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				switch (touchMode) {
				case MODE_DRAG:
					// Each move starts again from the saved matrix and applies the total offset,
					// so moves do not accumulate.
					imageMatrix.set(savedMatrix);

					float dx = event.getX() - touchStart.x;
					float dy = event.getY() - touchStart.y;

					imageMatrix.postTranslate(dx, dy);
					setImageMatrix(imageMatrix);

					// vSpace2 is the horizontal margin left by the fitted image. For screenWidth
					// 1280 and a fitted image 800px wide it is 480, so a rightward drag turns once
					// bounds.left plus dx passes 240 px plus 100 dp. Reading right to
					// left, that drag goes back a page; otherwise it goes forward, and a leftward
					// drag does the reverse. Clearing touchMode makes one drag turn one page.
					float vSpace2 = screenWidth - (bitmapWidth * fitScale);
					if (vSpace2 < 0) {
						vSpace2 = 0;
					}
					if (dx > 0
							&& ((imageBounds.left + dx) > (vSpace2 / 2) + DensityUtil.toPx(
									getContext(), 100))) {
						touchMode = MODE_NONE;

						if (rightToLeft) {
							previousPage();
						} else {
							nextPage();
						}

					} else if (dx < 0
							&& (imageBounds.right + dx) < (getWidth()
									- (vSpace2 / 2) - DensityUtil
									.toPx(getContext(), 100))) {
						touchMode = MODE_NONE;
						if (rightToLeft) {
							nextPage();
						} else {
							previousPage();
						}
					}
					break;
				case MODE_PINCH:
					// Scaling is clamped between fitScale and 5; with a saved scale of 1 and
					// fitScale 0.5, a pinch from 100 to 700 pixels gives 7, trimmed to 5, and one
					// to 40 pixels gives 0.4, raised to 0.5.
					setScaleType(ImageView.ScaleType.MATRIX);
					float newPinchDistance = pointerDistance(event);
					if (newPinchDistance > 30f) {
						imageMatrix.set(savedMatrix);
						float scaleValue = newPinchDistance
								/ initialPinchDistance;
						imageMatrix.getValues(matrixValues);
						float curScale = matrixValues[Matrix.MSCALE_X];

						if ((curScale * scaleValue) > 5) {
							scaleValue = 5 / curScale;
						} else if ((curScale * scaleValue) < fitScale) {
							scaleValue = fitScale / curScale;
						}
						scaleFactor = scaleValue;
						imageMatrix.postScale(scaleValue, scaleValue,
								pinchCenter.x, pinchCenter.y);
						currentScale = baseScale * scaleFactor;
						setImageMatrix(imageMatrix);

						// Estimates the new on-screen bounds: growth in width and height is split
						// around the pinch centre in proportion to its offset. With selfWidth 1000
						// and the centre 300 pixels from the left, the ratio is 900 / 300 = 3, so
						// a 200-pixel gain moves left out by about 67 and right by about 133.
						PointF p = pinchCenter;
						float wFactor = 0.9f;
						float hFactor = 0.9f;
						float selfWidth = (currentScale * bitmapWidth) + 20;
						float selfHeight = (currentScale * bitmapHeight) + 20;
						float windowLeft = imageBounds.left;
						float windowTop = imageBounds.top;
						float windowWidth = imageBounds.right - windowLeft;
						float windowHeight = imageBounds.bottom - windowTop;
						float selfWidthRatio = selfWidth * wFactor;
						selfWidthRatio /= (p.x - windowLeft);
						float selfHeightRatio = selfHeight * hFactor;
						selfHeightRatio /= (p.y - windowTop);
						float deltaWidth = selfWidth - windowWidth;
						float deltaHeight = selfHeight - windowHeight;
						imageBounds.setBounds(windowLeft
								- (deltaWidth / selfWidthRatio), windowTop
								- (deltaHeight / selfHeightRatio),
								(deltaWidth - (deltaWidth / selfWidthRatio))
										+ imageBounds.right,
								(deltaHeight - (deltaHeight / selfHeightRatio))
										+ imageBounds.bottom);

					}
					break;
				}
				break;
			}
			return true;
		}

		/**
		 * A null bitmap leaves the previous size in place.
		 */
		public final void setBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				this.bitmapWidth = bitmap.getWidth();
				this.bitmapHeight = bitmap.getHeight();
			}
		}

		/**
		 * Scales the bitmap to fit, centres it horizontally on the screen and resets imageBounds;
		 * also run at the first and last spread instead of a turn, and on double tap.
		 */
		public final void fitToView(ImageView imageView) {
			needsFit = false;
			setAdjustViewBounds(true);
			setScaleType(ImageView.ScaleType.MATRIX);
			setClickable(true);
			setFocusable(true);
			setFocusableInTouchMode(true);

			this.viewWidth = imageView.getWidth();
			this.viewHeight = imageView.getHeight();

			scaleFactor = 0;
			float xRate = viewWidth / bitmapWidth;
			float yRate = viewHeight / bitmapHeight;

			// The smaller of the two ratios fits both dimensions: a 1600x1200 bitmap in a 1280x752
			// view gives xRate 0.8 and yRate about 0.627, so fitScale is about 0.627.
			if (xRate > yRate) {
				this.fitScale = yRate;
			} else {
				this.fitScale = xRate;
			}

			currentScale = fitScale;
			imageMatrix.setScale(fitScale, fitScale);

			float newHeight = display.getHeight();
			if (newHeight > (bitmapHeight * currentScale)) {
				yUpDown = (newHeight - (bitmapHeight * currentScale)) / 2;
			}

			// The tracked bounds start at the scaled size, with 10 extra pixels of width.
			imageBounds.setBounds(0, 0, (bitmapWidth * currentScale) + 10,
					(bitmapHeight * currentScale));

			// Centring uses the screen width, not the view width: a 1280-pixel screen and an image
			// about 1003 pixels wide leave about 277 pixels, so both bounds and matrix shift by
			// about 139.
			float vSpace = screenWidth - (bitmapWidth * fitScale);
			if (vSpace < 0) {
				vSpace = 0;
			}

			imageBounds.left += vSpace / 2;
			imageBounds.right += vSpace / 2;

			imageMatrix.postTranslate(vSpace / 2, 0f);
			imageView.setImageMatrix(imageMatrix);
		}

		/**
		 * Distance in pixels between pointers 0 and 1; it needs an event with at least two
		 * pointers.
		 */
		private float pointerDistance(MotionEvent event) {
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			return (float) Math.sqrt(x * x + y * y);
		}

		@Override
		public final boolean onDoubleTap(MotionEvent event) {
			return false;
		}

		/**
		 * Refits on the events within a double tap; returning false leaves them to onTouchEvent's
		 * own handling.
		 */
		@Override
		public final boolean onDoubleTapEvent(MotionEvent event) {
			fitToView(this);
			return false;
		}

		@Override
		public final boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public final boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public final void onLongPress(MotionEvent event) {
		}

		@Override
		public final boolean onScroll(MotionEvent event1, MotionEvent event2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public final void onShowPress(MotionEvent event) {
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event) {
			return false;
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	}

	/**
	 * ImageBounds for convenient calculation.
	 * 
	 */
	final class ImageBounds {
		/**
		 * Screen-space rectangle of the fitted, dragged and pinched page, kept alongside the
		 * matrix and read by the drag page-turn test.
		 */
		float bottom;
		float right;
		float top;
		float left;

		/**
		 * Sets the bounds.
		 * 
		 * @param left
		 * @param top
		 * @param right
		 * @param bottom
		 */
		public final void setBounds(float left, float top, float right,
				float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	/**
	 * Reads preferences on each call; a page is bookmarked if its index string is in the list.
	 */
	protected final boolean isBookmarked(int comicId, int pageNo) {
		ArrayList pages = loadBookmarks(comicId);
		return pages.contains(String.valueOf(pageNo));
	}

	/**
	 * Moves the page to the front of the list, dropping any earlier copy, and trims to 20 by
	 * removing the oldest entry at the end.
	 */
	protected final void addBookmark(final int comicId, final int pageNo) {
		ArrayList pages = loadBookmarks(comicId);
		pages.remove(String.valueOf(pageNo));
		pages.add(0, String.valueOf(pageNo));
		if (pages.size() > 20) {
			pages.remove(pages.size() - 1);
		}
		saveBookmarks(comicId, pages);
	}

	/**
	 * Clearing listMode marks the page view as current before it is redrawn.
	 */
	public final boolean refreshPages() {
		listMode = 0;
		return showPages(pageView);
	}

	/**
	 * The first call after a reset rewrites every label and starts ActivityRefreshTask; later
	 * calls only refresh the texts through updateLabels until resetOverlay.
	 */
	public final synchronized void showOverlay() {
		updateLabels();
		if (!labelsShown) {
			labelsShown = true;
			Iterator kIter = null;
			kIter = labelTexts.keySet().iterator();
			while (kIter.hasNext()) {
				TextView labelView = (TextView) findLabelView((String) kIter
						.next());
				labelView.setText("      ");
			}
			kIter = labelTexts.keySet().iterator();
			while (kIter.hasNext()) {
				String key = (String) kIter.next();
				TextView labelView = (TextView) findLabelView(key);
				labelView.setText((CharSequence) labelTexts.get(key));
			}
			updateLabels();
			ActivityRefreshTask task = new ActivityRefreshTask(this);
			task.execute(new Integer[] { 5000 });
		}
	}

	/**
	 * Blanks the texts with spaces rather than hiding the views, so the cells keep their size and
	 * remain visible and clickable.
	 */
	public final void hideOverlay() {
		Iterator kIter = labelTexts.keySet().iterator();
		while (kIter.hasNext()) {
			((TextView) findLabelView((String) kIter.next())).setText("      ");
		}
	}

	/**
	 * Lets the next showOverlay run its full path and start a new task.
	 */
	public final void resetOverlay() {
		labelsShown = false;
	}

	/**
	 * Only key-down events are handled here; back leaves the list, then closes the menu, then
	 * finishes the activity.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (listMode == 1) {
				refreshPages();
				setContentView(rootLayout);
				return true;
			} else if (menuOpen == 1) {
				menuOpen = 0;
				// The hide animation's end removes the menu from rootLayout through
				// onAnimationEnd.
				menuHideAnim.setAnimationListener(this);
				menuLayout.startAnimation(menuHideAnim);
				return true;
			}
			super.finish();
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (menuOpen == 0) {
				// Show menu
				menuOpen = 1;
				// Removing first avoids addView's exception for a view that still has a parent and
				// puts the menu on top of the other children.
				rootLayout.removeView(menuLayout);
				rootLayout.addView(menuLayout);
				menuLayout.setVisibility(View.VISIBLE);
				menuLayout.startAnimation(menuShowAnim);
				return true;
			} else {
				// hide menu
				menuOpen = 0;
				menuHideAnim.setAnimationListener(this);
				menuLayout.startAnimation(menuHideAnim);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Every touch anywhere refreshes the overlay before it is dispatched.
	 */
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		showOverlay();
		return super.dispatchTouchEvent(motionEvent);
	}

	/**
	 * showing next page.
	 */
	public final synchronized boolean nextPage() {
		// At the last spread the page is refitted instead of turned: pageCount 10, currentPage 8
		// gives 10 >= 10, while pageCount 9, currentPage 6 turns to 8, a single page.
		boolean result = false;
		if ((currentPage + 2) >= pageCount) {

			pageView.fitToView(pageView);
		} else {
			flippingBackward = false;
			currentPage += 2;
			refreshPages();
			// The in-animation is set before showNext so the turn uses the forward direction.
			pageFlipper.setInAnimation(nextAnimation);
			pageFlipper.showNext();
			result = true;
		}
		return result;
	}

	/**
	 * showing previous page.
	 */
	public final synchronized boolean previousPage() {
		// Returns true whenever it turns; stepping back from currentPage 1 gives -1, which
		// composeSpread moves to page 0.
		boolean result = true;
		if (currentPage <= 0) {
			pageView.fitToView(pageView);
			result = false;
		} else {
			flippingBackward = true;
			currentPage -= 2;
			refreshPages();
			pageFlipper.setInAnimation(prevAnimation);
			pageFlipper.showPrevious();
		}
		return result;
	}

	boolean flippingBackward = false;

	/**
	 * Shared by showPages, which sets it, and ZoomableImageView, which refits on the next touch
	 * and clears it in fitToView.
	 */
	boolean needsFit = true;

	/**
	 * Only menuHideAnim gets this activity as listener, so this runs after the menu slides out.
	 */
	public void onAnimationEnd(Animation animation) {
		menuLayout.setVisibility(View.GONE);
		rootLayout.removeView(menuLayout);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Activity created.
	 */
	public void onCreate(Bundle bundle) {
		// prefs must be set before refreshPages below, since updateLabels reaches loadBookmarks
		// through isBookmarked.
		System.gc();

		/**
		 * Loads comics data
		 */
		prefs = getPreferences(MODE_PRIVATE);
		Intent intent = super.getIntent();
		// Id 0 is the default; it disables bookmarking in the click handler and resume saving in
		// onPause.
		comicId = intent.getIntExtra("id", 0);
		loadLabels();

		prefs = getPreferences(MODE_PRIVATE);
		boolean resume = intent.getBooleanExtra("resume", false);
		if (resume) {
			String resumePage = prefs.getString(comicId + "resume_page", "");
			// The resume page is the currentPage that onPause stored under the comic id plus
			// "resume_page".
			currentPage = (resumePage == null || resumePage == "") ? 0 : new Integer(resumePage);
		}

		/**
		 * Get device window size.
		 */
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen size drives horizontal centring in fitToView, the drag threshold and the list
		// position in showPageList.
		this.screenWidth = display.getWidth();
		this.screenHeight = display.getHeight();

		// The menu slides from one parent height above down into place; the hide animation
		// reverses this, and fillAfter keeps each end position.
		this.menuShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, -1,
				Animation.RELATIVE_TO_PARENT, 0);
		this.menuShowAnim.setDuration(500);
		this.menuShowAnim.setFillAfter(true);

		this.menuHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, -1);
		this.menuHideAnim.setDuration(500);
		this.menuHideAnim.setFillAfter(true);

		// The intent must carry this list of BookmarkItem entries; pageCount is its size.
		this.galleries = (ArrayList) intent.getSerializableExtra("galleries");

		this.pageCount = galleries.size();

		String pageNumber = String.valueOf(currentPage + 1) + "/"
				+ String.valueOf(pageCount);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The overlay of label cells, added above the flipper at the end so the labels draw over
		// the page.
		this.settingLayout = (FrameLayout) inflater.inflate(R.layout.setting,
				null);

		this.rootLayout = new FrameLayout(getApplicationContext());

		this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT)));
		this.pageView = new ZoomableImageView(getApplicationContext());

		this.pageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.pageFlipper = new ViewFlipper(getApplicationContext());
		this.pageFlipper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.pageFlipper.addView(pageView);

		this.rootLayout.addView(pageFlipper);

		loadLabels();

		clearOverlayBackgrounds();

		// Bound buttons are needed before updateLabels and the click listeners below.
		bindLabelViews();

		// The default bottom-left "次へ" gives left-to-right: a rightward drag goes forward and the
		// animations swap.
		if (((String) labelTexts.get(bottomLeftKey)).equals("次へ")) {
			rightToLeft = false;
		} else {
			rightToLeft = true;
		}
		updateLabels();

		refreshPages();

		// Added after the flipper so the overlay sits on top.
		this.rootLayout.addView(settingLayout);

		// Kept out of the hierarchy until the menu key adds it.
		this.menuLayout = new LinearLayout(getApplicationContext());
		this.menuLayout.setVisibility(View.GONE);

		setContentView(rootLayout);

		super.onCreate(bundle);

		pageNumberText.setText(pageNumber);

		if (rightToLeft) {
			this.nextAnimation = AnimationFactory.createSlideAnimation();
			this.prevAnimation = AnimationFactory.createReverseSlideAnimation();
		} else {
			this.nextAnimation = AnimationFactory.createReverseSlideAnimation();
			this.prevAnimation = AnimationFactory.createSlideAnimation();
		}

		// Each listener requires its button to be bound, so every one of the five commands must be
		// the label of some overlay cell.
		prevButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				previousPage();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				nextPage();
			}
		});
		this.bookmarkListButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				showPageList(true);
			}
		});
		this.pageListButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				showPageList(false);
			}
		});
		this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				// Without a comic id a toast is shown and nothing is saved.
				if (comicId == 0) {
					ToastHelper.makeText(getApplicationContext(),
							ResourceUtil.getString(view.getContext(),
									R.string.E0018), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (isBookmarked(comicId, currentPage)) {
					// remove the bookmark
					removeBookmark(comicId, currentPage);
					ToastHelper.makeText(getApplicationContext(),
							ResourceUtil.getString(view.getContext(),
									R.string.I0009), Toast.LENGTH_SHORT).show();

					bookmarkButton.setText("しおりを挟む");

				} else {
					// add.
					addBookmark(comicId, currentPage);
					ToastHelper.makeText(getApplicationContext(),
							ResourceUtil.getString(view.getContext(),
									R.string.I0008), Toast.LENGTH_SHORT).show();

					bookmarkButton.setText("しおりを外す");

				}
			}
		});
		showOverlay();
	}

	/**
	 * Activity destroyed.
	 */
	protected void onDestroy() {
		// Deletes the sample archive and its extracted directory under AppConfig.saveDirectory,
		// then waits 500 ms; any exception is ignored so super.onDestroy still runs.
		File zipFile = null;
		File decompressDirectory = null;
		try {
			zipFile = new File(AppConfig.saveDirectory + "comic_sample.zip");
			FileUtils.deleteRecursively(zipFile);

			decompressDirectory = new File(AppConfig.saveDirectory
					+ "comic_sample");
			FileUtils.deleteRecursively(decompressDirectory);

			Thread.sleep(500);
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	/**
	 * Activity paused.
	 */
	protected void onPause() {
		// Saves currentPage for onCreate's resume path, e.g. comic 12 under "12resume_page";
		// comics with id 0 are not saved.
		super.onPause();

		/**
		 * Save resume data
		 */
		if (comicId != 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(comicId + "resume_page", String.valueOf(currentPage));
			editor.commit();
		}
	}

}

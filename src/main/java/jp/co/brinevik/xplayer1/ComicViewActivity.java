/*
 * Shows a comic's pages one at a time, with edge-tap page turns, zoom buttons, lists of all pages
 * or of bookmarked pages, and a slide-in menu. onCreate reads the page list and comic id from the
 * launching Intent. It stacks a ViewFlipper holding one ScaleView under an inflated nine-cell
 * label grid, then picks which cells act as previous, next, bookmark and list buttons by matching
 * labels stored in the "SettingActivity" preferences. Each page turn resets zoom, moves
 * currentPage, refreshes the labels and decodes the page file into currentBitmap, the one bitmap
 * the zoom handlers also read. Bookmarks and the resume page are kept in this activity's private
 * preferences, keyed by comic id.
 */
package jp.co.brinevik.xplayer1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import jp.co.brinevik.xplayer1.adapter.PageListAdapter;
import jp.co.brinevik.xplayer1.task.ActivityRefreshTask;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.ui.ScaleView;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.AnimationFactory;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.FileUtils;

public class ComicViewActivity extends BaseActivity implements 
	OnDoubleTapListener,
	OnGestureListener,
	AnimationListener {

	/**
	 * Keys naming the nine grid cells; they key both positionIds and labels.
	 */
	private static final String TOP_LEFT		= "TOP_LEFT";
	private static final String TOP_CENTER		= "TOP_CENTER";
	private static final String TOP_RIGHT		= "TOP_RIGHT";
	private static final String CENTER_LEFT		= "CENTER_LEFT";
	private static final String CENTER_CENTER	= "CENTER_CENTER";
	private static final String CENTER_RIGHT	= "CENTER_RIGHT";
	private static final String BOTTOM_LEFT		= "BOTTOM_LEFT";
	private static final String BOTTOM_CENTER	= "BOTTOM_CENTER";
	private static final String BOTTOM_RIGHT	= "BOTTOM_RIGHT";

	/**
	 * Maps each grid key to the view id of its TextView inside settingLayout, filled by an
	 * instance initializer when the activity is constructed.
	 */
	private HashMap positionIds = new HashMap() {
		{
			put(TOP_LEFT,		R.id.top_left);
			put(TOP_CENTER,		R.id.top_center);
			put(TOP_RIGHT,		R.id.top_right);
			put(CENTER_LEFT,	R.id.center_left);
			put(CENTER_CENTER,	R.id.center_center);
			put(CENTER_RIGHT,	R.id.center_right);
			put(BOTTOM_LEFT,	R.id.bottom_left);
			put(BOTTOM_CENTER,	R.id.bottom_center);
			put(BOTTOM_RIGHT,	R.id.bottom_right);
		}
	};
	
	/**
	 * Slide animations played by nextPage and prevPage; onCreate chooses which factory animation
	 * goes where from rightToLeft.
	 */
	private Animation nextAnimation = null;
	private Animation prevAnimation = null;
	
	/**
	 * Page entries from the Intent, cast to BookmarkItem when loaded; currentPage indexes this
	 * list and pageCount is its size.
	 */
	private ArrayList pages = null;				
	/**
	 * Zero means no id was passed; then bookmarking only shows a message and onPause saves no
	 * resume page.
	 */
	private int comicId = 0;

	private FrameLayout rootLayout = null;
	private FrameLayout settingLayout = null;	
	private LinearLayout menuLayout = null;
	private ListView pageListView = null;

	private ViewFlipper flipper = null;
	private ScaleView scaleView = null;
	private int currentPage = 0;
	private int pageCount = 0;
	/**
	 * Set when showOverlay starts a reveal, so repeated touches start no further timer task until
	 * resetOverlay clears it.
	 */
	private boolean overlayShown = false;
	
	private TextView nextButton = null;
	private TextView prevButton = null;
	private TextView pageNumberText = null;
	private TextView bookmarkButton = null;
	private TextView bookmarkListButton = null;
	private TextView pageListButton = null;
	
	/**
	 * Decoded image of the current page; decodeBitmap recycles the old one before replacing it,
	 * and the zoom buttons read its size.
	 */
	private Bitmap currentBitmap = null;
	
	/**
	 * 1 while the page list fills the screen, 0 once a page is loaded into the reader; the back
	 * key reads it.
	 */
	private int viewMode = 0;
	/**
	 * 1 while the slide-in menu is shown, 0 otherwise; toggled by the menu and back keys.
	 */
	private int menuVisible = 0;
	
	private float screenWidth;
	private float screenHeight;
	
	/**
	 * Width in pixels of the edge tap zones, from 70dp; onDown compares touches against it.
	 */
	private float tapMargin;

	private SharedPreferences prefs = null;
	
	/**
	 * Bookmarked page entries in list order, kept so a tap in the bookmark list can be mapped back
	 * to its index in pages.
	 */
	ArrayList bookmarkedPages = null;
	
	/**
	 * True when the next page lies to the left; onCreate resets it from the bottom-left label.
	 */
	private boolean rightToLeft = true;
	
	private ZoomControls zoomControls = null;
	
	private TranslateAnimation menuShowAnim = null;
	private TranslateAnimation menuHideAnim = null;

	/**
	 * Grid key to the label text shown in that cell, filled by loadLabels.
	 */
	private HashMap labels = new HashMap();
	
	private LinearLayout bottomBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Requests a garbage collection before this activity decodes a full page image.
		System.gc();

		prefs = super.getPreferences(Activity.MODE_PRIVATE);
		
		Intent intent = super.getIntent();
		comicId = intent.getIntExtra("id",0);
		loadLabels();
		prefs = super.getPreferences(Activity.MODE_PRIVATE);

		// With the resume flag, restores the page onPause saved under the comic id followed by
		// "resume_page", so comic 7 reads "7resume_page"; without the flag currentPage stays 0.
		boolean fromResume = intent.getBooleanExtra("resume", false);
		if (fromResume) {
			String resumePage = prefs.getString(""+comicId+"resume_page", "");
			if (resumePage != null && resumePage != "") {
				currentPage = Integer.valueOf(resumePage);
			} else {
				currentPage = 0;
			}
		}
		
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// Full display size in pixels; onDown tests touch positions against it and showPageList
		// uses the height.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// Moves the menu down from one own-height above into place over 500 ms; fillAfter keeps it
		// at the end position.
		menuShowAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		menuShowAnim.setDuration(500);
		menuShowAnim.setFillAfter(true);
		
		// The reverse move, back up out of view; dispatchKeyEvent attaches this activity as its
		// listener so onAnimationEnd then detaches the menu.
		menuHideAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		menuHideAnim.setDuration(500);
		menuHideAnim.setFillAfter(true);
		
		tapMargin = DensityUtil.dpToPx(this, 70);

		// The launching Intent must carry the page list under "galleries"; pageCount comes
		// straight from it.
		pages = (ArrayList) intent.getSerializableExtra(
				"galleries");
		
		pageCount = pages.size();
		
		// Built before any page turn, 1-based: currentPage 0 of 12 pages gives "1/12".
		String pageLabel = String.valueOf(currentPage + 1) + "/" + String.valueOf(pageCount);
		
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingLayout = (FrameLayout) inflater.inflate(R.layout.setting, null);
        
		// Children are drawn in order, so the flipper sits below the label grid and the grid cells
		// overlay the page.
		rootLayout = new FrameLayout(getApplicationContext());
		rootLayout.setLayoutParams(new LayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)));

		bottomBar = new LinearLayout(this);
		bottomBar.setLayoutParams(new LayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)));
		bottomBar.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		// The zoom controls sit bottom-center inside bottomBar, which is later added to
		// settingLayout and shown or hidden with the overlay.
		zoomControls = new ZoomControls(getApplicationContext());

		bottomBar.addView(zoomControls, new LinearLayout.LayoutParams((int) DensityUtil.dpToPx(this, 160),
				(int) DensityUtil.dpToPx(this, 80)));

		// Built with the field's starting value of true; rightToLeft only takes its final value
		// from the labels further down.
		scaleView = new ScaleView(this, rightToLeft);
		flipper = new ViewFlipper(getApplicationContext());
		// The flipper holds only this one view, so showNext and showPrevious replay the slide on
		// the same view while showCurrentPage swaps its bitmap.
		flipper.addView(scaleView);
		rootLayout.addView(flipper);
		showCurrentPage();

		
		settingLayout.addView(bottomBar);

		rootLayout.addView(settingLayout);
		
		menuLayout = new LinearLayout(getApplicationContext());
		menuLayout.setVisibility(View.GONE);

		setContentView(rootLayout);

		super.onCreate(savedInstanceState);

		// Order matters: bindLabelViews must assign the button fields before refreshControls and
		// the listeners below call methods on them.
		loadLabels();
		applyTransparentBackgrounds();
		bindLabelViews();
		
		// If the bottom-left cell holds the "次へ" label, pages advance to the right and rightToLeft
		// becomes false; any other label there keeps right-to-left order.
		if (((String) labels.get(BOTTOM_LEFT)).equals("次へ")) {
			rightToLeft = false;
		} else {
			rightToLeft = true;
		}
		
		refreshControls();
		pageNumberText.setText(pageLabel);
		
		if (rightToLeft) {
			nextAnimation = AnimationFactory.createSlideAnimation();
			prevAnimation = AnimationFactory.createReverseSlideAnimation();
		} else {
			nextAnimation = AnimationFactory.createReverseSlideAnimation();
			prevAnimation = AnimationFactory.createSlideAnimation();
		}

		// A page opens at base scale, so only zooming in is possible at first.
		zoomControls.setIsZoomOutEnabled(false);

		// Each zoom step passes the bitmap size to ScaleView; a false result disables that
		// direction, and any step re-enables the opposite one.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentBitmap != null) {
					if (!scaleView.zoomIn(currentBitmap.getWidth(), currentBitmap.getHeight())) {
						zoomControls.setIsZoomInEnabled(false);
					}

					zoomControls.setIsZoomOutEnabled(true);
				}
			}

		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentBitmap != null) {
					if (!scaleView.zoomOut(currentBitmap.getWidth(), currentBitmap.getHeight())) {
						zoomControls.setIsZoomOutEnabled(false);						
					}
					zoomControls.setIsZoomInEnabled(true);
				}
			}

		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevPage();
			}

		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextPage();
			}

		});
		
		bookmarkListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPageList(true);
			}

		});
		
		pageListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPageList(false);
			}

		});

		// Toggles the current page's bookmark and flips the button text to match; with comic id 0
		// it only shows a message.
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comicId == 0) {
					ToastHelper.makeToast(getApplicationContext(),
							ResourceUtil.getString(v.getContext(), R.string.E0018),
							Toast.LENGTH_SHORT).show();
				} else {
					if (isBookmarked(comicId, currentPage)) {
						removeBookmark(comicId, currentPage);

						ToastHelper.makeToast(getApplicationContext(),
								ResourceUtil.getString(v.getContext(), R.string.I0009),
								Toast.LENGTH_SHORT).show();						
						bookmarkButton.setText("しおりを挟む");
					} else {
						addBookmark(comicId, currentPage);

						ToastHelper.makeToast(getApplicationContext(),
								ResourceUtil.getString(v.getContext(), R.string.I0008),
								Toast.LENGTH_SHORT).show();
						bookmarkButton.setText("しおりを外す");
					}
				}
			}

		});
		
		// First reveal of the labels and zoom bar, which also starts the timer task.
		showOverlay();
	}	
		
	/**
	 * Reads the whole file into memory and decodes it, storing the result in currentBitmap as well
	 * as returning it.
	 */
	private Bitmap decodeBitmap(String filePath) {
		RandomAccessFile imageFile = null;
		try {
			BitmapFactory.Options ops = null;
				File file = new File(filePath);
				imageFile = new RandomAccessFile(file, "r");
				int fileSize = (int)imageFile.length();
				byte[] data = new byte[fileSize];
				// header length: at most 64 KB, rounded down to a multiple of 16
				int readBytes	= 65536;
				// A 1000-byte file reads 992 bytes first (1000/16*16), then the remaining 8; a
				// file of 64 KB or more reads 65536 bytes first.
				if (fileSize < readBytes) {
					readBytes = (fileSize/16)*16;
				}
				byte[] header = new byte[readBytes];
				imageFile.seek(0);
				imageFile.read(header,0,readBytes);
				// the header goes first in the buffer, then the rest of the file
				System.arraycopy(header, 0, data, 0, readBytes);
				// Continues from the file position the first read left, filling the buffer after
				// the header bytes.
				imageFile.read(data, readBytes, fileSize - readBytes);
				InputStream in = new ByteArrayInputStream(data);
				
				ops = new BitmapFactory.Options();
				// Decodes at full resolution; inPurgeable lets platforms that honor it drop the
				// pixel memory under pressure.
				ops.inSampleSize = 1;
				ops.inPurgeable = true;
				// The previous page's bitmap is recycled first, so only one page bitmap is held at
				// a time.
				if (currentBitmap != null) {
					currentBitmap.recycle();
				}
				currentBitmap = BitmapFactory.decodeStream(in, null, ops);
				

		} catch (IOException ie) {
			// an unread page shows no image rather than the previous page's
			currentBitmap = null;
		} catch (Exception de) {
			// Other failures are only logged; the method still returns whatever currentBitmap
			// holds.
			de.printStackTrace();
		} finally {
			try {
				if (imageFile != null) imageFile.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		return currentBitmap;
	}

	/**
	 * Joins the page strings with commas and stores them under the comic id as key: ["5","2"]
	 * becomes "5,2", and an empty list stores an empty value.
	 */
	private void saveBookmarks(int comicId, ArrayList bookmarks) {

		StringBuilder array = new StringBuilder();
		for (String bookmark: (ArrayList<String>) bookmarks) {
			array.append(bookmark);
			array.append(",");
		}
		if (array.length() > 0) {
			array.deleteCharAt(array.length()-1);
		}

		prefs = super.getPreferences(Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( String.valueOf(comicId) , array.toString());
		// commit writes synchronously, so a following loadBookmarks sees the new list.
		editor.commit();

	}

	/**
	 * Decodes the entry at currentPage and shows it fit-centered in the given view; returns false
	 * if any step throws, such as an index outside pages.
	 */
	private boolean loadPageInto(ImageView imageView) {
		// Loading a page means the reader view is active again, which the back key relies on.
		viewMode = 0;
		boolean success = false;
		try {
			BookmarkItem item = (BookmarkItem) pages.get(currentPage);
			currentBitmap = decodeBitmap(item.getPath());

			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setClickable(false);
			imageView.setFocusable(false);
			imageView.setFocusableInTouchMode(false);

			imageView.setImageBitmap(currentBitmap);
			success = true;

		} catch(Exception ioe) {
			ioe.printStackTrace();

		}

		return success;
	}

	/**
	 * Resolves a grid key through positionIds to its view inside settingLayout.
	 */
	private View findPageView(String position) {
		return settingLayout.findViewById((Integer)positionIds.get(position));
	}


	/**
	 * Parses the stored comma list back into page-number strings; when nothing is stored the first
	 * split element is empty and an empty list is returned.
	 */
	private ArrayList loadBookmarks(int comicId) {

		String bookmarks = prefs.getString(String.valueOf(comicId), "");

		ArrayList result = null;

		String[] list = bookmarks.split(",");
		if (list.length == 0 || list[0].length() == 0) {
			result = new ArrayList(21);
		} else {
			// Copied into a new ArrayList because Arrays.asList is fixed-size and callers add and
			// remove entries.
			result = new ArrayList(Arrays.asList(list));
		}

		return result;
	}

	
	/**
	 * Fills labels from the "SettingActivity" preferences, one key per cell, defaulting to page
	 * list top-left, bookmark toggle top-center, bookmark list top-right, next bottom-left,
	 * previous bottom-right and "設定不可" elsewhere.
	 */
	private void loadLabels() {
		
		SharedPreferences prefs = getSharedPreferences("SettingActivity", MODE_PRIVATE);
		
		labels.put(TOP_LEFT, prefs.getString("top_left", "ページ一覧"));
		labels.put(TOP_CENTER, prefs.getString("top_center", "しおりを挟む/外す"));
		labels.put(TOP_RIGHT, prefs.getString("top_right", "しおり一覧"));
		labels.put(CENTER_LEFT, prefs.getString("center_left", "設定不可"));
		labels.put(CENTER_CENTER, prefs.getString("center_center", "設定不可"));
		labels.put(CENTER_RIGHT, prefs.getString("center_right", "設定不可"));
		labels.put(BOTTOM_LEFT, prefs.getString("bottom_left", "次へ"));
		labels.put(BOTTOM_CENTER, prefs.getString("bottom_center", "設定不可"));
		labels.put(BOTTOM_RIGHT, prefs.getString("bottom_right", "前へ"));
	}
	
	
	/**
	 * Sets every cell container and every label to a fully transparent color (alpha 00) so the
	 * page shows through the grid.
	 */
	private void applyTransparentBackgrounds() {
		int color = Color.parseColor("#00FFFFFF");
		
		settingLayout.findViewById(R.id.top_left_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.top_center_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.top_right_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.center_left_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.center_center_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.center_right_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.bottom_left_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.bottom_center_layout).setBackgroundColor(color);
		settingLayout.findViewById(R.id.bottom_right_layout).setBackgroundColor(color);
		
		Set<String> keys = positionIds.keySet();
		
		for (String key : keys) {
			settingLayout.findViewById((Integer)positionIds.get(key)).setBackgroundColor(color);
		}
	}

	/**
	 * Hides each cell labeled "設定不可" except bottom-center, which becomes the page-number text, and
	 * binds the other cells to button fields by their label text.
	 */
	private void bindLabelViews() {
		Set<String> keys = labels.keySet();
		for (String key : keys) {
			String val = (String) labels.get(key);
			if (val.equals("設定不可") && !key.equals(BOTTOM_CENTER)) {
				findPageView(key).setVisibility(View.INVISIBLE);
			} else {
				TextView label = ((TextView)findPageView(key));
				
				// If two cells hold the same label, the one reached last in the map's iteration
				// order is bound.
				if (val.equals("前へ")) {
					prevButton = label;
				} else if (val.equals("次へ")) {
					nextButton = label;
				} else if (val.equals("しおりを挟む/外す")) {
					bookmarkButton = label;
				} else if (val.equals("しおり一覧")) {
					bookmarkListButton = label;
				} else if (val.equals("ページ一覧")) {
					pageListButton = label;
				}
				
			}
		}
		
		pageNumberText = ((TextView)findPageView(BOTTOM_CENTER));
	}
	
	/**
	 * Restores every cell's configured label, then overrides the navigation, page-number and
	 * bookmark texts for the current page.
	 */
	private void refreshControls() {
		
		Set<String> keys = labels.keySet();
		
		for (String key : keys) {
			String val = (String) labels.get(key);
			((TextView)findPageView(key)).setText(val);
		}
		
		// On the first page the previous button shows blank; on the last page (currentPage+1 >=
		// pageCount, e.g. index 9 of 10) next shows "LAST PAGE"; otherwise both show their plain
		// labels.
		if (currentPage <= 0) {
			prevButton.setText("");
			nextButton.setText("次へ");
		} else {
			if (currentPage+1 >= pageCount) {
				prevButton.setText("前へ");
				nextButton.setText("LAST PAGE");
			} else {
				prevButton.setText("前へ");
				nextButton.setText("次へ");
			}
		}

		pageNumberText.setText(String.valueOf(currentPage+1) + "/" + String.valueOf(pageCount));
		
		// Reads the stored bookmarks on each refresh so the button text matches what is saved.
		if (isBookmarked(comicId, currentPage)) {
			bookmarkButton.setText("しおりを外す");
		} else {
			bookmarkButton.setText("しおりを挟む");
		}

	}
	
	/**
	 * Removes the page from the stored list and saves it under this activity's comic id.
	 */
	protected final void removeBookmark(int comicId, int page) {
		ArrayList bookmarks = loadBookmarks(comicId);
		// Passing a String calls remove(Object), deleting the matching entry rather than an index.
		bookmarks.remove(String.valueOf(page));

		saveBookmarks(this.comicId, bookmarks);
	}
	
	/**
	 * Replaces the screen with a list of all pages or only bookmarked ones, scrolled near
	 * currentPage; tapping a row opens that page and returns to the reader.
	 */
	protected final void showPageList(final boolean bookmarkedOnly) {

		ArrayList bookmarks = loadBookmarks(this.comicId);
		PageListAdapter adapter = null;

		if (bookmarkedOnly) {
			if (bookmarks.size() == 0) {
				ToastHelper.makeToast(getApplicationContext(),
						ResourceUtil.getString(this, R.string.I0007),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Stored bookmarks are page indices as strings, newest first, so the list follows that
			// order.
			bookmarkedPages = new ArrayList();
			for (String bookmark : (ArrayList<String>) bookmarks) {
				bookmarkedPages.add(pages.get(Integer.parseInt(bookmark)));
			}

			adapter = new PageListAdapter(this, bookmarkedPages);
			adapter.setPageList(pages);

		} else {
			adapter = new PageListAdapter(this, pages);
		}

		viewMode = 1;
		adapter.setBookmarks(bookmarks);

		pageListView = new ListView(this);
		pageListView.setAdapter(adapter);
		
		// Aims to put the current page near mid-screen with 40dp rows: a 1280px screen with 40dp =
		// 80px gives start 8, so page 20 selects row 12.
		int start = (int) (screenHeight/DensityUtil.dpToPx(this, 40)/2);
		
		int idx = currentPage - start;
		if (idx <= 0) {
			idx = 0;
		} else if (idx >= pageCount) {
			idx = pageCount;
		}
		
		pageListView.setSelection(idx);
		
		super.setContentView(pageListView);

		pageListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (bookmarkedOnly) {
					// Maps the tapped bookmark row back to its index in pages through the saved
					// entry.
					currentPage = pages.indexOf(bookmarkedPages.get(position));	
				} else {
					currentPage = position;
				}
				showCurrentPage();
				setContentView(rootLayout);
				showOverlay();
			}

		});

	}
	
	/**
	 * Reads the stored list on each call and looks for the page number as a string.
	 */
	protected final boolean isBookmarked(int comicId, int page) {
		boolean result = false;
		ArrayList bookmarks = loadBookmarks(comicId);

		if (bookmarks.contains(String.valueOf(page))) {
			result = true;
		}

		return result;
	}

	/**
	 * Moves or inserts the page at the front, then keeps at most 20 by dropping the last, oldest
	 * entry: adding page 3 to 20 entries without it leaves 20 with 3 first.
	 */
	protected final void addBookmark(int comicId, int page) {
		ArrayList bookmarks = loadBookmarks(comicId);
		bookmarks.remove(String.valueOf(page));
		bookmarks.add(0, String.valueOf(page));
		if (bookmarks.size() > 20) {			
			bookmarks.remove(bookmarks.size()-1);
		}
		saveBookmarks(comicId, bookmarks);
	}

	public final boolean showCurrentPage() {
		return loadPageInto(scaleView);
	}

	public final void resetOverlay() {
		overlayShown = false;
	}

	/**
	 * Back closes the page list first, then the menu, then finishes the activity; the menu key
	 * toggles the slide-in menu. Both keys are consumed on key-down.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (viewMode == 1) {
				showCurrentPage();
				setContentView(rootLayout);
			} else if (menuVisible == 1) {
				menuVisible = 0;
				// With this listener, onAnimationEnd hides and detaches the menu once it has slid
				// out.
				menuHideAnim.setAnimationListener(this);
				menuLayout.startAnimation(menuHideAnim);

			} else {
				super.finish();
			}

			return true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (menuVisible == 0) {
				menuVisible = 1;
				// Removing before adding puts the menu last, on top of the other children, and
				// prevents a duplicate add.
				rootLayout.removeView(menuLayout);
				rootLayout.addView(menuLayout);
				
				menuLayout.setVisibility(View.VISIBLE);
				menuLayout.startAnimation(menuShowAnim);
				
			} else {
				menuVisible = 0;
				menuHideAnim.setAnimationListener(this);
				menuLayout.startAnimation(menuHideAnim);				
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Any touch anywhere reveals the overlay before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		showOverlay();
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Refreshes the labels; on the first call since resetOverlay it blanks them, writes them back,
	 * shows the zoom bar and starts an ActivityRefreshTask with 5000, while later calls only
	 * refresh.
	 */
	public final synchronized void showOverlay() {
		refreshControls();
		if (!overlayShown) {
			overlayShown = true;
			hideOverlay();
			
			Set keys = labels.keySet();
			for (String key : (Set<String>) keys) {			
				String val = (String) labels.get(key);
				((TextView)findPageView(key)).setText(val);
			}
			
			// The zoom bar appears only during a reveal; hideOverlay hides it again.
			bottomBar.setVisibility(View.VISIBLE);

			refreshControls();

			new ActivityRefreshTask(this).execute(5000);

		}
	}

	/**
	 * Blanks every label to spaces instead of hiding the views, so cells keep their size and
	 * place, and hides the zoom bar.
	 */
	public final void hideOverlay() {
		
		Set keys = labels.keySet();
		for (String key : (Set<String>) keys) {			
			((TextView)findPageView(key)).setText("      ");
		}
		
		bottomBar.setVisibility(View.GONE);		
	}
	
	/**
	 * タッチ操作のフック
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Turns pages only for touches in the bottom tapMargin strip: with a 720px width and a 140px
	 * margin, x 650 is in the right zone, x 100 in the left zone and x 400 in neither; returns
	 * true only when a zone matched.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		showOverlay();

		boolean result = false;
		float touchX = e.getX();
		float touchY = e.getY();
		
		// only taps within the bottom margin turn pages
		if (screenHeight - touchY > tapMargin) {
			return result;
		}
		
		if (screenWidth - touchX < tapMargin) {
			result = true;			
			
			if (rightToLeft) {
				prevPage();
			} else {
				nextPage();
			}

		} else if (screenWidth - touchX > screenWidth - tapMargin) {
			// Reached when touchX < tapMargin, the left edge zone.
			result = true;
			if (rightToLeft) {
				nextPage();
			} else {
				prevPage();
			}
		}

		return result;		
	}

	/**
	 * Returns false on the last page; otherwise resets zoom and its buttons, advances, refreshes
	 * labels, decodes the new page and plays the next animation.
	 */
	public final synchronized boolean nextPage() {
		boolean result = false;
		if (currentPage+1 < pageCount) {

			zoomControls.setIsZoomInEnabled(true);
			zoomControls.setIsZoomOutEnabled(false);
			// Reset before the new bitmap is decoded, so the new page starts at base scale.
			scaleView.resetScale();

			currentPage++;

			refreshControls();
			showCurrentPage();

			flipper.setInAnimation(nextAnimation);
			flipper.showNext();
			result = true;
		}
		return result;
	}

	/**
	 * Mirror of nextPage: returns false on the first page; otherwise steps back and plays the
	 * previous animation.
	 */
	public final synchronized boolean prevPage() {
		boolean result = false;
		if (currentPage > 0) {
			zoomControls.setIsZoomInEnabled(true);
			zoomControls.setIsZoomOutEnabled(false);
			scaleView.resetScale();

			currentPage--;			
			refreshControls();
			showCurrentPage();

			flipper.setInAnimation(prevAnimation);
			flipper.showPrevious();
			result = true;
		}
		return result;
	}


	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public final float getScreenWidth() {
		return screenWidth;
	}

	public final float getScreenHeight() {
		return screenHeight;
	}

	public final float getTapMargin() {
		return tapMargin;
	}

	/**
	 * Only menuHideAnim is given this listener, so this runs after the menu slides out and
	 * detaches it until the menu key adds it again.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		menuLayout.setVisibility(View.GONE);
		rootLayout.removeView(menuLayout);		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	boolean ready = true;

	/**
	 * Deletes the sample archive and its folder under AppConfig.saveDirectory, then waits 500 ms;
	 * any failure is ignored so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			FileUtils.deleteRecursively(new File(AppConfig.saveDirectory+"comic_sample.zip"));
			FileUtils.deleteRecursively(new File(AppConfig.saveDirectory+"comic_sample"));
			Thread.sleep(500);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves currentPage under the id followed by "resume_page", which onCreate reads back with
		// the resume flag; comic id 0 saves nothing.
		if (comicId != 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(comicId + "resume_page" , String.valueOf(currentPage));
			editor.commit();
		}
	}

}

/*
 * Shows a comic as a sequence of page images taken from the "galleries" intent extra, with a grid
 * of nine text buttons laid over the page, a page list and bookmark list, drag-to-turn pages and
 * two-finger zoom. onCreate reads the comic id and preferences, stacks a ViewFlipper holding a
 * ZoomImageView under the inflated button overlay, then binds each button to a role by the label
 * the settings give it. Buttons, keys and drags all end in nextPage, previousPage or showPageList,
 * which change currentPage and reload the image through loadImageInto and loadBitmap. The activity
 * and ZoomImageView share currentPage, currentBitmap and the imageReady flag, and bookmarks and
 * the resume page live as strings in the activity's own preferences. loadLabels and bindButtons
 * must run before updateLabels and refresh, which write to the bound buttons.
 */
package jp.co.brinevik.xplayer1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.AnimationFactory;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.task.ActivityRefreshTask;

/**
 * Implements AnimationListener only to react to the end of the menu hide animation; the show
 * animation is started without a listener.
 */
public class ComicMultiTouchViewActivity extends BaseActivity implements Animation.AnimationListener
{
	// mode codes
	private static final int COMIC_IMAGE_MODE = 0;
	/**
	 * Set while a ListView replaces rootLayout as the content view; the back key checks it to
	 * return to the page view.
	 */
	private static final int PAGE_LIST_MODE = 1;
	private int mode = COMIC_IMAGE_MODE;

	// 1 while the menu layout is shown
	private int menuState = 0;

	// Keys The keys are for settings button
	private String topLeftKey = "TOP_LEFT";
	/**
	 * Each key indexes both viewIdsByKey and labelsByKey; loadLabels pairs it with a lowercase
	 * preference name such as "top_left".
	 */
	private String topCenterKey = "TOP_CENTER";
	private String topRightKey = "TOP_RIGHT";
	private String centerLeftKey = "CENTER_LEFT";
	private String centerCenterKey = "CENTER_CENTER";
	private String centerRightKey = "CENTER_RIGHT";
	private String bottomLeftKey = "BOTTOM_LEFT";
	private String bottomCenterKey = "BOTTOM_CENTER";
	private String bottomRightKey = "BOTTOM_RIGHT";

	// mapping between button keys and corresponding view ID
	private HashMap viewIdsByKey = new HashMap() {
		{
			// Field initializers run in textual order, so the key strings above are already
			// assigned when this instance initializer fills the map.
			put(topLeftKey, R.id.top_left);
			put(topCenterKey, R.id.top_center);
			put(topRightKey, R.id.top_right);
			put(centerLeftKey, R.id.center_left);
			put(centerCenterKey, R.id.center_center);
			put(centerRightKey, R.id.center_right);
			put(bottomLeftKey, R.id.bottom_left);
			put(bottomCenterKey, R.id.bottom_center);
			put(bottomRightKey, R.id.bottom_right);
		}
	};


	/**
	 * Chosen in onCreate from nextIsForward, so the slide direction matches which side the next
	 * button sits on.
	 */
	private Animation nextAnimation = null;

	private Animation prevAnimation = null;

	/**
	 * List of BookmarkItem from the intent; a page number is the zero-based index into this list.
	 */
	private ArrayList galleries = null;

	/**
	 * Stays 0 when the intent has no "id" extra, which turns off bookmark storing and resume
	 * saving.
	 */
	private int comicId = 0;

	private FrameLayout rootLayout = null;

	/**
	 * Inflated from the setting layout; holds the nine position buttons and their container
	 * layouts.
	 */
	private FrameLayout settingsLayout = null;

	/**
	 * Empty layout that is added to rootLayout only while the menu is shown and removed when the
	 * hide animation ends.
	 */
	private LinearLayout menuLayout = null;
	
	private ListView listView = null;

	/**
	 * Holds the ZoomImageView as its only child, so showNext and showPrevious show the same view
	 * again and just play the chosen in-animation.
	 */
	private ViewFlipper flipper = null;

	private ZoomImageView imageView = null;

	/**
	 * These five fields are filled by bindButtons according to the label at each position, not by
	 * a fixed position.
	 */
	private TextView nextButton = null;

	private TextView prevButton = null;

	private TextView pageLabel = null;

	private TextView bookmarkButton = null;

	private TextView bookmarkListButton = null;

	private TextView pageListButton = null;

	/**
	 * Zero-based page index; the label shows it plus one.
	 */
	private int currentPage = 0;
	
	private int pageCount = 0;

	// screen height. Screen information
	private float screenHeight;
	
	// busy flag. Used with refresh()
	private boolean busy = false;
	
	// currently displayed bitmap
	private Bitmap currentBitmap = null;
	
	// preferences
	private SharedPreferences prefs = null;
	
	// contains filtered content, for bookmarked page only 
	ArrayList filteredGalleries = null;

	// page turn direction; false when the next button is at the bottom left
	private boolean nextIsForward = true;

	// menu layout animation
	private TranslateAnimation menuShowAnimation = null;
	/**
	 * Both menu animations slide by the parent's full height and keep their end position because
	 * of setFillAfter.
	 */
	private TranslateAnimation menuHideAnimation = null;
	
	// label of each buttons
	private HashMap labelsByKey = new HashMap();

	// set when a new image was loaded and still needs to be fitted to the view
	boolean imageReady = true;
	
		
	/**
	 * Loads the list for id but saves under comicId; the only caller passes comicId, so both keys
	 * are the same.
	 */
	protected final void removeBookmark(final int id, final int page)
	{
		final ArrayList bookmarks = loadBookmarks(id);
		bookmarks.remove(String.valueOf(page));
		saveBookmarks(comicId, bookmarks);
	}

	
	/**
	 * Replaces the page view with a ListView of either all pages or only bookmarked pages,
	 * scrolled so the current page lies near the middle.
	 */
	protected final void showPageList(final boolean filtered)
	{
		final ArrayList bookmarks = loadBookmarks(comicId);
		
		// if the method is called by the bookmarks button
		PageListAdapter adapter;
		if (filtered)
		{
			// With no bookmarks a toast is shown and mode stays unchanged, so the page view
			// remains.
			if (bookmarks.size() == 0)
			{
				ToastHelper.makeText(getApplicationContext(),
					ResourceUtil.getString(this, R.string.I0007), Toast.LENGTH_SHORT)
					.show();
				return;
			}
			
			filteredGalleries = new ArrayList();
			
			Iterator it = bookmarks.iterator();
			while (it.hasNext())
			{
				String page = (String)it.next();
				// Each stored string is a zero-based page index; since addBookmark inserts at the
				// front, the filtered list shows the newest bookmark first.
				int position = Integer.parseInt(page);
				filteredGalleries.add(galleries.get(position));
			}
			
			// The adapter gets both the filtered rows and the full list, as the page numbers come
			// from the full list.
			adapter = new PageListAdapter(this, filteredGalleries);
			// total galleries
			adapter.setPageList(galleries);
		}
		else
		{
			// initialize PageListAdapter with all galleries
			adapter = new PageListAdapter(this, galleries);
		}
		
		mode = PAGE_LIST_MODE;
		adapter.setBookmarks(bookmarks);
		
		listView = new ListView(this);
		
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		
		// set current view position
		int visibleRows = (int) ((screenHeight / DensityUtil.dpToPx(this, 40)) / 2.0f);
		int position = currentPage - visibleRows;
		
		// Clamps the selection to at least 0; near the start of the book the first row is
		// selected.
		if (position <= 0)
		{
			position = 0;
		}
		else if (position >= pageCount)
		{
			position = pageCount;
		}
		
		listView.setSelection(position);
		
		// rootLayout stays in its field so the item click and the back key can show it again.
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public final void onItemClick(AdapterView parent, View view, int position, long id)
			{
				if (filtered)
				{
					// position indexes the filtered list; indexOf maps the chosen item back to its
					// index in the full list.
					currentPage = galleries.indexOf(filteredGalleries.get(position));
				}
				else
				{
					currentPage = position;
				}
				
				// The image is loaded before rootLayout returns, then refresh updates the labels
				// for the new page.
				showCurrentPage();
				setContentView(rootLayout);
				refresh();
			}
		});
	}
	
	
	/**
	 * Loads the current page into the given view and records its size for zooming; returns false
	 * only when an exception escapes, e.g. currentPage outside the list.
	 */
	public final boolean loadImageInto(final ImageView imageView)
	{
		try
		{
			BookmarkItem item = (BookmarkItem)galleries.get(currentPage);
			String path = item.getPath();
			
			currentBitmap = loadBitmap(path);
			
			// show an error dialog when the image could not be decoded
			if (currentBitmap == null)
			{
				
				// Captured for the anonymous classes below, where this would name the Runnable.
				final ComicMultiTouchViewActivity activity = this;
				// A 1x1 bitmap replaces the failed decode so the view and setBitmap still get a
				// real bitmap.
				currentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				// The Handler binds to the calling thread's looper, so the posted dialog runs on
				// that thread while the new thread only posts it.
				final Handler handler = new Handler();
				new Thread(new Runnable()
				{

					public final void run()
					{
						handler.post(new Runnable()
						{

							public final void run()
							{
								(new DialogEx
									.Builder(activity))
									.setTitle("確認")
									.setMessage(ResourceUtil.getString(activity, R.string.E0045))
									.setPositiveButton("OK",
										new DialogInterface.OnClickListener()
										{

											public final void onClick(DialogInterface dialog, int which)
											{
												// OK retries the same page into the same view; if it
												// fails again, another dialog appears.
												loadImageInto(imageView);
											}
										})
									.show();
							}
						});
					}
				}).start();
			}

			// FIT_CENTER holds until fitToView switches the view to MATRIX scaling on the first
			// touch.
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setClickable(false);
			imageView.setFocusable(false);
			imageView.setFocusableInTouchMode(false);
			imageView.setImageBitmap(currentBitmap);
			// pass the image size to the zoom view
			this.imageView.setBitmap(currentBitmap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		// Tells ZoomImageView to fit the new image to the view on its next touch event.
		imageReady = true;
		return true;
	}


	/**
	 * Reads the whole file into memory, decodes it, stores the result in currentBitmap and returns
	 * it; null signals a read error or an out-of-memory decode.
	 */
	private Bitmap loadBitmap(final String file)
	{
		RandomAccessFile ras = null;
		try
		{
			File f = new File(file);
			ras = new RandomAccessFile(f, "r");
			int size = (int)ras.length();
			// Files below 64 KiB use their size rounded down to a multiple of 16, e.g. 1000 bytes
			// gives 992; larger files use 65536.
			int headerSize = (int)((size < 0x10000) ? size / 16 * 16 : 0x10000);

			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPurgeable = true;
			// Holds the whole file, so memory use grows with the file size on top of the decoded
			// bitmap.
			byte[] buffer = new byte[size];
			byte[] header = new byte[headerSize];
			
			ras.seek(0);
			ras.read(header, 0, headerSize);
			// the header goes first in the buffer, then the rest of the file
			System.arraycopy(header, 0, buffer, 0, headerSize);
			// Fills the buffer after the header part, so the buffer holds the file in order.
			ras.read(buffer, headerSize, size - headerSize);
			final ByteArrayInputStream is = new ByteArrayInputStream(buffer);	
			
			// recycle the previous bitmap
			if (currentBitmap != null)
			{
				// Frees the previous page's pixels before the new decode allocates its own.
				currentBitmap.recycle();
			}
			
			// decode the bitmap from the buffer
			currentBitmap = BitmapFactory.decodeStream(is, null, options);
		}
		catch (OutOfMemoryError e)
		{
			// Returning null makes loadImageInto show the error dialog.
			currentBitmap = null;
			System.gc();
		}
		catch (IOException e)
		{
			// an unread page gives null, so loadImageInto shows the error dialog, not the last page
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (ras != null)
			{
				try
				{
					ras.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return currentBitmap;
	}

	/**
	 * Moves the page to the front of the list, removing an earlier copy so no page appears twice,
	 * and keeps at most 20 entries by dropping the oldest.
	 */
	protected final void addBookmark(final int id, final int page)
	{
		final ArrayList bookmarks = loadBookmarks(id);
		bookmarks.remove(String.valueOf(page));
		bookmarks.add(0, String.valueOf(page));

		if (bookmarks.size() > 20)
		{
			// E.g. with 20 bookmarks, adding a new page gives 21 entries and the last, oldest one
			// is removed.
			bookmarks.remove(bookmarks.size() - 1);
		}

		saveBookmarks(id, bookmarks);
	}

	
	protected final boolean isBookmarked(final int id, final int page)
	{
		final ArrayList bookmarks = loadBookmarks(id);

		// Pages are stored as strings, so the page number is compared as its decimal text.
		return (bookmarks.contains(String.valueOf(page)));
	}

	
	/**
	 * Joins the pages with commas, e.g. ["5", "12"] becomes "5,12", and stores them under the
	 * comic id as the key; an empty list stores "".
	 */
	private void saveBookmarks(final int id, final ArrayList list)
	{
		final StringBuilder sb = new StringBuilder();
		final Iterator it = list.iterator();
		while (it.hasNext())
		{
			sb.append((String)it.next());
			sb.append(",");
		}

		if (sb.length() > 0)
		{
			// Drops the comma added after the last entry.
			sb.deleteCharAt(sb.length() - 1);
		}

		prefs = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(String.valueOf(id), sb.toString());
		editor.commit();
	}

	
	/**
	 * Splits the stored string back into page strings; prefs must already be assigned, which
	 * onCreate does first.
	 */
	private ArrayList loadBookmarks(final int id)
	{
		final String bookmarkString = prefs.getString(String.valueOf(id), "");
		final String[] bookmarks = bookmarkString.split(",");
		// Splitting "" yields one empty string, so this check returns an empty list when nothing
		// is stored.
		if (bookmarks.length == 0 || bookmarks[0].length() == 0)
		{
			// Capacity 21 fits the 20 kept bookmarks plus the one addBookmark inserts before
			// trimming.
			return new ArrayList(21);
		}

		return new ArrayList(Arrays.asList(bookmarks));
	}

	/**
	 * Load labels for buttons.
	 */
	private void loadLabels()
	{
		// default button label.
		String defaultFunction = "設定不可";
		
		// Load button label.
		SharedPreferences settings = getSharedPreferences("SettingActivity",MODE_PRIVATE);
		// Reads from the "SettingActivity" preferences file, not from this activity's own
		// preferences; the top row and both bottom corners default to a function, the other
		// positions to the no-function label.
		labelsByKey.put(topLeftKey,
				settings.getString("top_left", "ページ一覧"));
		labelsByKey.put(topCenterKey,
				settings.getString("top_center", "しおりを挟む/外す"));
		labelsByKey.put(topRightKey,
				settings.getString("top_right", "しおり一覧"));
		labelsByKey.put(centerLeftKey,
				settings.getString("center_left", defaultFunction));
		labelsByKey.put(centerCenterKey,
				settings.getString("center_center", defaultFunction));
		labelsByKey.put(centerRightKey,
				settings.getString("center_right", defaultFunction));
		labelsByKey.put(bottomLeftKey,
				settings.getString("bottom_left", "次へ"));
		labelsByKey.put(bottomCenterKey,
				settings.getString("bottom_center", defaultFunction));
		labelsByKey.put(bottomRightKey,
				settings.getString("bottom_right", "前へ"));
	}
	
	/**
	 * Makes both the nine container layouts and the nine button views fully transparent (alpha
	 * 00).
	 */
	private void clearButtonBackgrounds()
	{
		String transparent = "#00FFFFFF";
		int transparentColor = Color.parseColor(transparent);
		settingsLayout.findViewById(R.id.top_left_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.top_center_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.top_right_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.center_left_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.center_center_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.center_right_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.bottom_left_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.bottom_center_layout).setBackgroundColor(transparentColor); 
		settingsLayout.findViewById(R.id.bottom_right_layout).setBackgroundColor(transparentColor);
		
		// Second pass over the button views themselves, found through viewIdsByKey.
		Iterator it = viewIdsByKey.keySet().iterator();
		String key;
		while (it.hasNext())
		{
			key = (String) it.next();
			settingsLayout.findViewById((Integer) viewIdsByKey.get(key))
					.setBackgroundColor(transparentColor); 
		}
		
		
	}
	
	/**
	 * Assigns the buttons by their labels and hides the positions
	 * that have no function.
	 */
	private void bindButtons()
	{
		// Roles come from matching the label text, so each of the five role labels must appear at
		// some position, since onCreate sets listeners on all five fields; if two positions share
		// a label, the later one in HashMap order wins.
		Iterator it = labelsByKey.keySet().iterator();
		String key;
		while (it.hasNext())
		{
			key = (String) it.next();
			String name = (String)labelsByKey.get(key);
			
			// hide positions without a function
			if (name.equals("設定不可") && !key.equals(bottomCenterKey))
			{
				findViewByKey(key).setVisibility(View.INVISIBLE);
				continue;
			}
			
			TextView tView = (TextView) findViewByKey(key);
			
			if (name.equals("前へ"))
			{
				prevButton = tView;
			}
			else if (name.equals("次へ"))
			{
				nextButton = tView;
			}
			else if (name.equals("しおりを挟む/外す"))
			{
				bookmarkButton = tView;
			}
			else if (name.equals("しおり一覧"))
			{
				bookmarkListButton = tView;
			}
			else if (name.equals("ページ一覧"))
			{
				pageListButton = tView;
			}
			
		}
		
		// the bottom center shows the page number
		pageLabel = (TextView)findViewByKey(bottomCenterKey);
	}
	
	/**
	 * The key must be one of the nine; any other key gets null from the map and fails when
	 * unboxed.
	 */
	private View findViewByKey(final String key)
	{
		return settingsLayout.findViewById((Integer)viewIdsByKey.get(key));
	}

	/**
	 * Update each button texts.
	 */
	private void updateLabels()
	{
		// Restores every label, then overrides the prev and next texts for the first and last
		// page, writes the page number and shows the bookmark state.
		String key;
		// rename button text
		Iterator it = labelsByKey.keySet().iterator();
		while (it.hasNext())
		{
			key = (String) it.next();
			
			TextView view = (TextView) findViewByKey(key); 
			view.setText((String) labelsByKey.get(key));
		}
		
		// Last Page, enable/disable Prev and Next button
		if (currentPage <= 0)
		{
			prevButton.setText("");
			nextButton.setText("次へ");
		}
		else if (currentPage + 1 >= pageCount)
		{
			prevButton.setText("前へ");
			nextButton.setText("LAST PAGE");
		}
		else
		{
			prevButton.setText("前へ");
			nextButton.setText("次へ");
		}
		
		pageLabel.setText(String.valueOf(currentPage + 1) + "/" +String.valueOf(this.pageCount));
		
		// Reads the bookmark list from preferences on every call.
		if (isBookmarked(comicId, currentPage))
		{
			bookmarkButton.setText("しおりを外す");
		}
		else
		{
			bookmarkButton.setText("しおりを挟む");
		}
	}

	
	/**
	 * Refresh the button overlay.
	 */
	public final synchronized void refresh()
	{
		// updateLabels runs on every call; the rest runs only when busy is clear and then sets it,
		// so it runs again only after clearBusy.
		updateLabels();
		
		if (busy)
		{
			return;
		}
		
		busy = true;
		
		// Blanks every label, then the loop and updateLabels below refill them in the same call.
		clearLabels();
		
		Iterator it = labelsByKey.keySet().iterator();
		String key;
		while (it.hasNext())
		{
			key = (String)it.next();

			TextView view = (TextView)findViewByKey(key); 
			view.setText((String)labelsByKey.get(key));
		}
		
		updateLabels();
		// start the refresh task with 5000 ms
		new ActivityRefreshTask(this).execute(5000);
	}

	/**
	 * Lets the next refresh run its full pass again.
	 */
	public final void clearBusy()
	{
		busy = false;
	}
	
	public final void clearLabels()
	{
		Iterator it = labelsByKey.keySet().iterator();
		String key;
		while (it.hasNext())
		{
			key = (String)it.next();
			
			TextView v = (TextView)findViewByKey(key);
			
			// Writes a run of spaces, not an empty string, into each labelled view.
			v.setText("      ");
		}
	}
	
	/**
	 * Load and display next page.
	 * 
	 * @return false when the last page is already shown.
	 */
	public final synchronized boolean nextPage()
	{
		// E.g. pageCount 10 and currentPage 9 returns false without changing anything.
		if ((currentPage + 1) >= pageCount)
		{
			return false;
		}
		
		// The page changes first, so the labels and the loaded image both use the new index before
		// the animation plays.
		currentPage++;
		updateLabels();
		showCurrentPage();
		flipper.setInAnimation(nextAnimation);
		flipper.showNext();
		return true;
	}
	
	/**
	 * Load and display previous page.
	 * 
	 * @return false when the first page is already shown.
	 */
	public final synchronized boolean previousPage()
	{
		// On the first page nothing changes and false is returned.
		if (currentPage <= 0)
		{
			return false;
		}

		currentPage--;
		updateLabels();
		showCurrentPage();
		flipper.setInAnimation(prevAnimation);
		flipper.showPrevious();
		return true;
	}
	
	public final boolean showCurrentPage()
	{
		// Resetting the mode here is what takes the back key out of list mode.
		mode = COMIC_IMAGE_MODE;
		return loadImageInto(imageView);
	}
	

	/**
	 * Handles the back and menu keys.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// back key press
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// Back is handled in this order: leave the page list, hide the menu, else close
				// the activity; the back key press is always consumed.
				if (mode == PAGE_LIST_MODE)
				{
					showCurrentPage();
					setContentView(rootLayout);
				}
				else if (menuState == 1)
				{
					menuState = 0;
					// Set each time so onAnimationEnd removes the menu once it has slid away.
					menuHideAnimation.setAnimationListener(this);
					menuLayout.startAnimation(menuHideAnimation);
				}
				else
				{
					this.finish();
				}
				return true;
			}
			
			// or menu key press
			else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			{
				if (menuState == 0)
				{
					menuState = 1;
					// menu displays on the page
					rootLayout.removeView(menuLayout);
					rootLayout.addView(menuLayout);
					menuLayout.setVisibility(View.VISIBLE);
					menuLayout.startAnimation(menuShowAnimation);
					return true;
				}
				else
				{
					menuState = 0;
					menuHideAnimation.setAnimationListener(this);
					menuLayout.startAnimation(menuHideAnimation);
					return true;
				}
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Every touch event, moves included, calls refresh before normal dispatch.
		this.refresh();
		return super.dispatchTouchEvent(event);
	}

	public void onAnimationEnd(Animation animation)
	{
		// Runs only after the hide animation, since only it has this activity as listener.
		menuLayout.setVisibility(View.GONE);
		rootLayout.removeView(menuLayout);
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationStart(Animation animation)
	{
	}

	
	/**
	 * Reads the intent and preferences, builds the layered view, binds buttons by label, picks the
	 * page turn direction and wires the button listeners.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		System.gc();
		
		// Must be set before loadBookmarks or the resume read below use prefs.
		prefs = this.getPreferences(MODE_PRIVATE);
		
		Intent intent = this.getIntent();
		comicId = intent.getIntExtra("id", 0);

		loadLabels();
		prefs = this.getPreferences(MODE_PRIVATE);
		
		// resume from the saved page
		if (intent.getBooleanExtra("resume", false))
		{
			String resumePage = prefs.getString(comicId + "resume_page", "");
			if (resumePage != null && resumePage != "")
			{
				// A stored value that is not a number makes Integer.valueOf throw here.
				currentPage = Integer.valueOf(resumePage);
			}
			else
			{
				currentPage = 0;
			}
		}

		// Height in pixels of the default display; showPageList uses it to center the list.
		screenHeight = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
		// Starts one parent height above its place and slides down; the hide animation runs the
		// reverse.
		menuShowAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
				0.0F, TranslateAnimation.RELATIVE_TO_PARENT, 0.0F,
				TranslateAnimation.RELATIVE_TO_PARENT,  (-1.0F),
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0F);
		menuShowAnimation.setDuration(500L);
		menuShowAnimation.setFillAfter(true);
		menuHideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
				0.0F, TranslateAnimation.RELATIVE_TO_PARENT, 0.0F,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0F,
				TranslateAnimation.RELATIVE_TO_PARENT, (-1.0F));
		menuHideAnimation.setDuration(500L);
		menuHideAnimation.setFillAfter(true);
		
		/*
		 * page list and the initial page label
		 */
		galleries = (ArrayList) intent.getSerializableExtra("galleries");
		// Every page index used in this class is bounded by this count.
		pageCount = galleries.size();

		// Computed now but applied after bindButtons has found the page label.
		String pageNumber = String.valueOf(currentPage+1) + "/" +
				String.valueOf(pageCount);

		
		settingsLayout = (FrameLayout) ((LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.setting, null);
		

		rootLayout = new FrameLayout(getApplicationContext());
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)));
		
		imageView = new ZoomImageView(getApplicationContext());

		flipper = new ViewFlipper(getApplicationContext());
		// The flipper is added before the overlay, so the overlay is drawn on top and gets touches
		// first.
		flipper.addView(imageView);
		rootLayout.addView(flipper);

		// The image loads before layout, so its fit to the view waits until the first touch
		// through imageReady.
		showCurrentPage();
		rootLayout.addView(settingsLayout);

		menuLayout = new LinearLayout(getApplicationContext());
		menuLayout.setVisibility(View.GONE);

		this.setContentView(rootLayout);

		super.onCreate(savedInstanceState);

		// load button labels from the settings
		loadLabels();
		// labelsByKey is filled again just before bindButtons reads it.
		clearButtonBackgrounds();
		// make links from buttons and theirs position
		bindButtons();
		
		/* The page turn direction follows the position of the next button */
		String nextPageLabel = ((String) labelsByKey.get(bottomLeftKey));
		
		// BottomLeft key = 次へ
		if (nextPageLabel.equals("次へ"))
		{
			// right to left
			nextIsForward = false;
		}
		else
		{
			// left to right
			nextIsForward = true;
		}
		
		// Needs the buttons found by bindButtons; a missing role leaves its field null here.
		updateLabels();
		
		// Setup label of current page and all of the pages
		pageLabel.setText(pageNumber);

		// page flip animations
		if (nextIsForward)
		{
			// The two slides are swapped between directions so the animation follows the page
			// order.
			nextAnimation = AnimationFactory.createSlideAnimation();
			prevAnimation = AnimationFactory.createReverseSlideAnimation();
		}
		else
		{
			nextAnimation = AnimationFactory.createReverseSlideAnimation();
			prevAnimation = AnimationFactory.createSlideAnimation();
		}

		// Initialize listener to buttons
		prevButton.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v){
				previousPage();
			}
		});

		nextButton.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v){
				nextPage();
			}
		});

		bookmarkListButton.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View view)
			{
				showPageList(true);
			}
		});

		pageListButton.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View view)
			{
				showPageList(false);
			}
		});
		
		bookmarkButton.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View view)
			{
				// without a comic id no bookmark can be stored
				if (comicId == 0)
				{
					ToastHelper.makeText(getApplicationContext(),
							ResourceUtil.getString(view.getContext(), R.string.E0018),
							Toast.LENGTH_SHORT).show();
				}
				else if (isBookmarked(comicId, currentPage))
				{
					removeBookmark(comicId, currentPage);
					ToastHelper.makeText(getApplicationContext(),
							ResourceUtil.getString(view.getContext(), R.string.I0009),
							Toast.LENGTH_SHORT).show();
					// The button text is set directly so it matches the new state without waiting
					// for refresh.
					bookmarkButton.setText("しおりを挟む");
				}
				else
				{
					addBookmark(comicId, currentPage);
					ToastHelper.makeText(getApplicationContext(),
							ResourceUtil.getString(view.getContext(), R.string.I0008),
							Toast.LENGTH_SHORT).show();
					bookmarkButton.setText("しおりを外す");
				}
			}
		});
		
		this.refresh();
		
	}
	
	protected void onDestroy()
	{
		// remove the sample files
		try
		{
			// Removes the sample archive and its folder under the save directory; any failure is
			// ignored.
			File zipFile = new File(AppConfig.saveDirectory + "comic_sample.zip");
			FileUtils.deleteRecursively(zipFile);
			
			File directory = new File(AppConfig.saveDirectory + "comic_sample");
			FileUtils.deleteRecursively(directory);
			
			// Blocks the calling thread for 500 ms before the activity is torn down.
			Thread.sleep(500);
		}
		catch (Exception ignored)
		{
		}
		
		super.onDestroy();
	}

	/** Saves the current page for resuming. */
	protected void onPause()
	{
		super.onPause();
		// only when a comic id was given
		if (comicId != 0)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(comicId+"resume_page", String.valueOf(currentPage));
			edit.commit();
		}
	}
	
	/**
	 * Rectangle of the shown image in view coordinates, widened by a 10 px margin, kept by hand
	 * for the drag and zoom thresholds.
	 */
	final class Bounds
	{
		float left;
		float top;
		float right;
		float bottom;
		
		public final void set(float left, float top, float right, float bottom)
		{
			this.left = left; 
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
	
	/**
     * Image view that turns pages by dragging and zooms with two fingers.
     */
    private final class ZoomImageView extends ImageView implements
            GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener 
    {

        /**
         * Buffer for the nine values that Matrix.getValues writes.
         */
        private float[] matrixValues;
        
        /**
         * Snapshot taken at the start of a drag or zoom; each move rebuilds the matrix from it, so
         * offsets are totals since the touch began.
         */
        private Matrix savedMatrix;
        
        private Matrix matrix;
        
        private PointF lastPoint;
        
        private PointF midPoint;
        
        // touch mode constants
        private static final int NONE = 0x0;
        private static final int DRAG = 0x01;
        private static final int ZOOM = 0x02;
        
        /**
         * NONE, DRAG or ZOOM; setting NONE mid-drag ends that drag's page turning.
         */
        private int touchMode;
        
        /**
         * Finger distance when the second finger went down; zoom scale is the current distance
         * over this value.
         */
        private float startDistance;
        
        private float viewWidth;
        
        private float imageHeight;
        
        private float imageWidth;
        
        private GestureDetector gestureDetector;
        
        private Bounds bounds;
        
        /**
         * Field initializers run in the constructor after super, and call the enclosing activity's
         * getSystemService.
         */
        WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        
        Display display = wManager.getDefaultDisplay();
        
        /**
         * currentScale is the total scale of the image; minScale is the width-fit scale set by
         * fitToView.
         */
        float scaleRatio = 0;
        float baseScale = 1.0f;
        float currentScale = 0;
        float minScale = 0;
        /**
         * Vertical offset that centers a short image; it is updated only when the scaled image is
         * shorter than the display.
         */
        float offsetY = 0;
        
        public ZoomImageView(Context context)
        {
        	super(context, null, 0);
        	matrixValues = new float[9];
            lastPoint = new PointF();
            midPoint = new PointF();
            savedMatrix = new Matrix();

            startDistance = 1;
            viewWidth = 0.0F;
            imageHeight = 0.0F;
            imageWidth = 0.0F;
            gestureDetector = null;

            touchMode = NONE;
            bounds = new Bounds();
            
            matrix = new Matrix();
            // This class also implements OnDoubleTapListener, so the detector uses it for double
            // taps as well.
            gestureDetector = new GestureDetector(this);
        }
        
        /**
         * Scales the image to the view's width, centers it vertically and resets the bounds; e.g.
         * a 720 px view and a 1440x2000 image give scale 0.5, height 1000, and on a 1280 px
         * display offsetY 140 and bounds (-10, 130, 730, 1150).
         */
        private void fitToView(ImageView view)
        {
        	// Cleared so later touches keep the user's zoom until the next image load sets it
        	// again.
        	imageReady = false; 
            setAdjustViewBounds(true);
            setScaleType(ImageView.ScaleType.MATRIX);
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
            
            this.viewWidth = view.getWidth();
            view.getHeight();
            scaleRatio = 0;
            // The view width is known once the view is laid out, which is why the fit waits for a
            // touch.
            minScale = this.viewWidth / this.imageWidth;
            currentScale = minScale;
            matrix.setScale(minScale, minScale);
            
            /* align center */
            int height = display.getHeight();
            if (height  > imageHeight * currentScale)
            {
            	this.offsetY = (height - imageHeight * currentScale) / 2;
            }
            
            bounds.set(-10.0F, -10.0F + offsetY, this.imageWidth * currentScale + 10.0F, this.imageHeight
                    * currentScale + 10.0F + this.offsetY);
            
            /* translate according to the align */
            matrix.postTranslate(0, this.offsetY);
            view.setImageMatrix(matrix);
        }
        

        public final void setBitmap(Bitmap bitmap)
        {
            // A null bitmap keeps the previous size.
            if (bitmap != null)
            {
                this.imageWidth = bitmap.getWidth();
                this.imageHeight = bitmap.getHeight();
            }
        }

		public final boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		
		public final boolean onDoubleTapEvent(MotionEvent e)
		{
			// A double tap refits the image; returning false lets onTouchEvent go on handling the
			// event.
			fitToView(this);
			return false;
		}

		
		public final boolean onDown(MotionEvent e)
		{
			return false;
		}

		
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}

		
		public final void onLongPress(MotionEvent e)
		{
		}

		
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		
		public final void onShowPress(MotionEvent e)
		{
		}

		
		public final boolean onSingleTapConfirmed(MotionEvent e)
		{
			return false;
		}

		
		public final boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
		
		
		public final boolean onTouchEvent(MotionEvent event)
		{
			// The detector sees each event first; only a true result from it skips the handling
			// below.
			if (this.gestureDetector.onTouchEvent(event))
			{
				return true;
			}
			
			// First touch after a new image fits it, since only now is the view's width known.
			if (imageReady)
			{
				fitToView(this);
			}
			
			// The raw action is compared, so the POINTER_2 cases match only the second finger
			// going down or up.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_POINTER_2_UP:
				{
					touchMode = NONE;
					break;
				}
				
				case MotionEvent.ACTION_POINTER_2_DOWN:
				{
					startDistance = spacing(event);
					midPoint.set(
							(event.getX(0)+event.getX(1)) / 2.0F,
							(event.getY(0)+event.getY(1)) / 2.0F
					);
					baseScale = currentScale;
					
					// Fingers closer than 30 px do not start a zoom, which keeps the divisor in
					// the zoom ratio from being tiny.
					if (startDistance > 30.0F)
					{
						savedMatrix.set(matrix);
						touchMode = ZOOM;
					}
					
					break;
				}
				
				case MotionEvent.ACTION_DOWN:
				{
					float xPos = event.getX();
					float yPos = event.getY();
					touchMode = DRAG;
					lastPoint.set(xPos, yPos);
					savedMatrix.set(matrix);
					break;
				}
				
				case MotionEvent.ACTION_UP:
				{
					// After a drag the bounds move by the total offset, so later thresholds use
					// the image's new position.
					if (touchMode == DRAG)
					{
						float xOffset = event.getX() - this.lastPoint.x;
						float yOffset = event.getY() - this.lastPoint.y;
						
						bounds.left += xOffset;
						bounds.right += xOffset;
						bounds.top += yOffset;
						bounds.bottom += yOffset;
					}
					
					touchMode = NONE;
					break;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					/* dragging far enough to a side turns the page and ends the drag */
					switch (touchMode)
					{
						case DRAG:
						{
							matrix.set(savedMatrix);
							float offsetX = event.getX() - this.lastPoint.x;
							float offsetY = event.getY() - this.lastPoint.y;
							matrix.postTranslate(offsetX, offsetY);
							setImageMatrix(matrix);
							
							// dragged far enough to the right
							if (offsetX > 0.0F && (bounds.left + offsetX) > DensityUtil.dpToPx(this.getContext(), 100))
							{
								// Setting touchMode to NONE ends the drag, so one drag turns at
								// most one page. ACTION_UP then leaves the bounds unshifted.
								touchMode = NONE;
								// With forward page order, dragging right goes back a page; with
								// right-to-left order it goes forward.
								if (nextIsForward)
								{
									previousPage();
								}
								else
								{
									nextPage();
								}
							}
							// dragged far enough to the left
							else if (offsetX < 0.0F && (bounds.right + offsetX) < getWidth() - DensityUtil.dpToPx(this.getContext(), 100))
							{
								touchMode = NONE;
								if (nextIsForward)
								{
									nextPage();
								}
								else
								{
									previousPage();
								}
							}
							
							break;
						}
						case ZOOM:
						{
							float currentDistance = spacing(event);
							if (currentDistance > 30.0F)
							{
								matrix.set(savedMatrix);
								
								// The scale is clamped so the total scale stays between minScale
								// and 5; e.g. a scale of 0.5 and a ratio of 12 would give 6, so
								// the ratio becomes 10.
								float newScale = (currentDistance / startDistance);
								matrix.getValues(this.matrixValues);
								
								float newValue = (matrixValues[Matrix.MSCALE_X] * newScale);
								
								if (newValue > 5.0F)
								{
									newScale = 5.0F / matrixValues[Matrix.MSCALE_X];
								}
								else if (newValue < minScale)
								{
									newScale = minScale / matrixValues[Matrix.MSCALE_X];
								}
								
								scaleRatio = newScale;
								matrix.postScale(scaleRatio, scaleRatio, this.midPoint.x,
										this.midPoint.y);
								
								// baseScale was taken when the second finger went down, so this is
								// the total scale after this zoom.
								currentScale = baseScale * scaleRatio;
								setImageMatrix(matrix);
								
								// Zoom bounds of the image View
								PointF centerPt = this.midPoint;
						        // The 20 px matches the 10 px margin on each side that fitToView
						        // adds.
						        float w = (imageWidth * this.currentScale + 20.0F);
						        float h = (this.imageHeight * this.currentScale + 20.0F);
						        float bLeft = this.bounds.left;
						        float bTop = this.bounds.top;
						        float bRight = this.bounds.right;
						        float bBottom = this.bounds.bottom;
						        
						        // ratios relative to the zoom center
						        float bWidth = w * .9f / (centerPt.x - bLeft);
						        float bHeight = h * .9f / (centerPt.y - bTop);
						        // diff width, diff height
								float DiffWidth = (w - (bRight - bLeft));
								float DiffHeight = (h - (bBottom - bTop));

								bounds.set(
										bLeft - DiffWidth / bWidth,
										bTop - DiffHeight / bHeight,
										DiffWidth - DiffWidth / bWidth + bRight,
										DiffHeight - DiffHeight / bHeight + bBottom);
							}
							
							break;
						}
					}
					
					break;
				}
			}
			
			return true;
		}
		
        /**
         * Distance between pointers 0 and 1; the event must carry at least two pointers.
         */
        private float spacing(MotionEvent event)
        {
             float x = event.getX(1) - event.getX(0);
             float y = event.getY(1) - event.getY(0);
             return (float) Math.sqrt(x * x + y * y);
        }
    }

}

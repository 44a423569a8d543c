/*
 * Renders a horizontal row of page textures with OpenGL and turns drags and two-finger pinches
 * into a pan offset and a zoom scale. onTouchEvent, scrollByPages, setTargetPage and markDirty
 * only record deltas, ratios and flags in fields, and onDrawFrame consumes them on the render
 * thread. Each frame applies any pending jump, lays the cached textures end to end, applies the
 * pinch, corrects for pages the cache added or evicted, and finds the page under the view centre.
 * It then chooses and runs a snap that fits a page or two-page spread, animates the remaining
 * scroll, clamps the position, requests one missing nearby page and draws. onSurfaceCreated must
 * run first, since it builds the texture helper and the page cache.
 */
package jp.co.brinevik.xplayer1.render;

import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.jsonlist.PagedList;
import jp.co.brinevik.xplayer1.utility.TextureRenderer;

public final class PageRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * 読み込み済みキャッシュ枚数
	 * */
	private int	totalLoadPage	= 7;
	
	/**
	 * 処理のタイミング
	 * */
	boolean
		snapping	= false;
	int
		frameSkip	= 0;
	boolean 
		snapped		= false;
	
	/**
	 * ---------------------------------------------------------------------------オブジェクト
	 * */
	private PageCache
		cache;
	private TextureRenderer
		glHelper;
	private GLSurfaceView
		view;
	private PagedList
		book		= null;
	private String
		decryptionKey	= null;
	
	/**
	 * ---------------------------------------------------------------------------View
	 * */
	private int
		viewWidth;
	private int
		viewHeight;
	
	/**
	 * ---------------------------------------------------------------------------Value
	 * */
	private int
		pendingShift	= 0;
	/**
	 * anchorPage holds currentPage at touch-down or pinch start so snapping can tell how far a
	 * gesture moved; targetPage holds a jump destination until onDrawFrame applies it; lastPage is
	 * the final page number given to the constructor.
	 */
	private int
		targetPage		= 0,	currentPage,	lastPage,
		anchorPage		= 0;
	/**
	 * redrawNeeded asks onDrawFrame to run its snap-and-fit step once no scroll animation is
	 * running; scaleReady false makes the next frame recompute the fit scale and start position.
	 */
	private boolean
		scaleReady		= false,
		redrawNeeded	= false,
		jumpRequested	= false,
		landscape		= false;
	/**
	 * zone records which third of the current page is under the view centre in landscape: 3 the
	 * left third, 2 the middle, 1 the right; savedZone keeps the value from touch-down.
	 */
	private int
		savedZone		= 0,
		zone			= 0;
	/**
	 * snapLeft and snapRight carry the snap direction chosen during a frame; snapCenter makes the
	 * snap step lower currentPage by one; reachedLast means the view centre is in the left half of
	 * the current page; inSpread copies reachedLast when a pinch starts.
	 */
	private boolean
		snapCenter	= false,
		snapRight	= false,
		snapLeft	= false,
		reachedLast	= false,
		inSpread	= false;
	/**
	 * Both bounds are reset to the fit scale and four times it whenever a fit is computed.
	 */
	private float
		maxScale		= 4.0F,
		minScale		= 1.0F,
		lastPinchDistance;
	private PointF
		pinchCenter;
	/**
	 * dx and dy gather drag movement until the next frame consumes them; offsetX and offsetY hold
	 * the position drawn last frame; pinch is the distance ratio of the latest pinch move, applied
	 * once and reset to 1.
	 */
	private float
		oldX		= 0.0F,
		oldY		= 0.0F,
		offsetX		= 0.0F,
		offsetY		= 0.0F,
		dx			= 0.0F,
		dy			= 0.0F,
		scale		= 1.0F,
		pinch		= 1.0F;
	/**
	 * mode is 0 idle, 1 dragging, 2 pinching; action is the last raw value from getAction();
	 * pinchPage is the page at the start of a pinch from fit scale, -1 before any.
	 */
	private int
		mode		= 0,
		action		= 0,
		pinchPage	= -1;
	/**
	 * Remaining horizontal distance of the snap animation; while it is nonzero, scrollByPages and
	 * the snap step are held back.
	 */
	private float
		scrolling	= 0.0F;
	/**
	 * The page list of the last drawn frame, compared with the new one so pages on screen stay put
	 * when the cache adds or evicts a page.
	 */
	private ArrayList<PageTexture>
		previousList	= null;
	
	/**
	 * ---------------------------------------------------------------------------Shift
	 * */
	public static boolean
		right2left		= false;
	/**
	 * ページ送り時の移動方向の係数
	 * */
	public int
		layoutAlign;
	
	/**
	 * ---------------------------------------------------------------------------Constructor
	 * */
	private PageRenderer(GLSurfaceView view, PagedList book, int current,
			int last, String decryptionKey) {
		
		// Static, so this also flips PageCache.getPageList ordering for every cache: the list then
		// runs from the highest page number to the lowest.
		right2left = true;
		// With -1, the same-size correction in onDrawFrame moves x against the widths of pages
		// that came into view.
		this.layoutAlign = -1;
		
		this.view = view;
		this.book = book;
		currentPage = current;
		lastPage = last;
		
		// Number of pages loaded around the current one on surface creation and on each jump: 5
		// for premium, otherwise 3.
		boolean b = AppConfig.getInstance().isPremium();
		if (b)
			{totalLoadPage = 5;}
		else
			{totalLoadPage = 3;}
		
		this.decryptionKey = decryptionKey;
	}
	
	/**
	 * The byte parameter is not read; this overload only delegates to the private constructor.
	 */
	public PageRenderer(GLSurfaceView view, PagedList book, int current,
			int last, String decryptionKey, byte dummy) {
		this(view, book, current, last, decryptionKey);
	}
	
	/**
	 * 現在のページの前後から、まだテクスチャになっていないページを探す。
	 * 
	 * @return ページ番号。無ければ -1
	 * */
	private int findFreePage(ArrayList<PageTexture> list) {
		
		int result = -1;
		// Offsets 0 to 6 map to page deltas 0, +1, -1, +2, -2, +3, -3, so the nearest missing page
		// wins and the higher page wins a tie. Example: current 10 with 9, 10 and 11 loaded
		// returns 12.
		for (int offset = 0; offset < 7; offset++) {
			int index = offset / 2 + (offset % 2);
			if (offset % 2 > 0) {
				index = 1 * index;
			} else {
				index = -1 * index;
			}
			
			int pageNum = currentPage + index;
			// Pages outside the book are skipped; -1 is returned when every candidate is loaded or
			// out of range.
			boolean contains = cache.hasPage(pageNum);
			if (contains) {
				boolean inTexture = false;
				for (PageTexture pt : list) {
					if (pt.page == pageNum) {
						inTexture = true;
						break;
					}
				}
				if (!inTexture) {
					result = pageNum;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * ページを読み込む。
	 * */
	private void requestPage(int page, boolean background) {
		if (background) {
			cache.loadPageAsync(page);
		} else {
			cache.loadPage(page);
		}
	}
	
	/**
	 * ピンチイン・アウトの2点間の距離を取得する。
	 * */
	private static float pinch(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * ------------------------------------------------------------------------------PublicAPI
	 * */
	/**
	 * 呼び出し中のページ番号を取得。
	 * */
	public final int getCurrentPage() {
		// While a jump waits for the next frame, its target is the page.
		if (!jumpRequested) {
			return currentPage;
		} else {
			return targetPage;
		}
	}
	
	/**
	 * ページを指定したページ数だけスクロールで送る。
	 * 
	 * @param pages
	 * */
	public final void scrollByPages(int pages) {
		// Ignored while a scroll animation runs; the shift is added to currentPage by the next
		// frame's snap step.
		if (0 == scrolling) {
			pendingShift = pages;
			view.requestRender();
		}
	}
	
	public final void onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		action = event.getAction();
		// getAction() keeps the pointer index bits, so the POINTER_2 cases match the second
		// pointer (index 1) while ACTION_POINTER_DOWN and ACTION_POINTER_UP match only index 0;
		// other actions such as cancel return before oldX, oldY and scrolling are updated.
		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			// Records where the gesture started, page and zone, for the snap decisions in
			// onDrawFrame.
			anchorPage = currentPage;
			savedZone = zone;
			break;
		
		case MotionEvent.ACTION_UP:
			if (mode == 1) {
				dx += x - oldX;
				dy += y - oldY;
			}
			
			// In landscape, a snap chosen during the drag is triggered on lift; a left snap also
			// sets snapCenter so the snap step lowers the page number by one.
			if (landscape) {
				if (snapLeft) {
					snapCenter = true;
					redrawNeeded = true;
					view.requestRender();
				}
				
				if (snapRight) {
					redrawNeeded = true;
					view.requestRender();
				}
			} else {
				// In portrait, a snap runs on lift only if the page under the view centre changed
				// during the gesture.
				if (anchorPage != currentPage) {
					redrawNeeded = true;
				}
			}
			
			mode = 0;
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				dx += x - oldX;
				dy += y - oldY;
			} else if (mode == 2) {
				float distance = pinch(event);
				// Example: fingers moving from 200 to 220 pixels apart give 1.1, which onDrawFrame
				// applies and then resets to 1.
				pinch = distance / lastPinchDistance;
				lastPinchDistance = distance;
			}
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN:
			redrawNeeded = true;
			mode = 0;
			break;
		
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		
		case MotionEvent.ACTION_POINTER_2_DOWN:
			mode = 2;
			
			// 見開の拡大で
			if (landscape && scale < minScale * 1.1) {
				// Only a pinch starting within 10% of fit scale in landscape records the spread
				// page, so a pinch continuing an existing zoom keeps the earlier pinchPage.
				anchorPage = currentPage;
				pinchPage = anchorPage;
				inSpread = reachedLast;
			}
			
			lastPinchDistance = pinch(event);
			float sumX = event.getX(0) + event.getX(1);
			float sumY = event.getY(0) + event.getY(1);
			pinchCenter = new PointF(sumX / 2.0F, sumY / 2.0F);
			break;
		
		case MotionEvent.ACTION_POINTER_2_UP:
			mode = 1;
			break;
		
		default:
			return;
		}
		
		oldX = x;
		oldY = y;
		view.requestRender();
		// Any handled touch cancels a running scroll animation, and the stored position becomes
		// the base for the next delta.
		scrolling = 0;
	}
	
	public final void markDirty() {
		// Forces the snap-and-fit step on the next frame that has no animation running.
		redrawNeeded = true;
	}
	
	/**
	 * このviewのページを指定したページに変更。
	 * 
	 * @param page
	 * */
	public final void setTargetPage(int page) {
		// onDrawFrame applies this only after every cached texture can be released; until then
		// getCurrentPage reports this page.
		targetPage = page;
		jumpRequested = true;
	}
	
	public final void resetScroll() {
		
		// Makes the next frame recompute the fit scale and start position; a running scroll
		// animation is left as it is.
		scaleReady = false;
		offsetX = 0.0F;
		offsetY = 0.0F;
		dx = 0.0F;
		dy = 0.0F;
		
	}
	
	public final void clearCache() {
		if (cache != null) {
			// The result is ignored, so nothing is released while a background decode is running.
			cache.releaseAll();
		}
	}

	@Override
	public final void onDrawFrame(GL10 gl) {
		
		/**
		 * ページ移動の要求時は、テクスチャを全て解放できてから読み直す
		 * */
		if (jumpRequested) {
			// releaseAll fails while a background decode runs; jumpRequested then stays set and
			// the jump is retried next frame.
			boolean released = this.cache.releaseAll();
			if (released) {
				jumpRequested = false;
				currentPage = targetPage;
				targetPage = 0;
				scrolling = 0.0F;
				previousList = null;
				offsetX = 0.0F;
				offsetY = 0.0F;
				dx = 0.0F;
				dy = 0.0F;
				redrawNeeded = true;
				
				// Loads totalLoadPage pages centred on the target, synchronously on the GL thread:
				// target 10 with 5 pages loads 8 to 12.
				int pageNo = currentPage - (totalLoadPage / 2);
				for (int i = 0; i < totalLoadPage; i++) {
					requestPage(pageNo + i, false);
				}
				
				PageTexture current = null;
				// Starts x at the current page's left edge by subtracting the widths of pages
				// drawn before it, higher page numbers when reading right to left and lower ones
				// otherwise; landscape then moves that edge to the view centre.
				for (PageTexture pt : cache.getPageList()) {
					if (right2left) {
						if (currentPage < pt.page) {
							offsetX -= pt.width * scale;
						}
					} else {
						if (currentPage > pt.page) {
							offsetX -= pt.width * scale;
						}
					}
					
					if (currentPage == pt.page) {
						current = pt;
					}
				}
				
				if (current != null && landscape) {
					offsetX += viewWidth / 2;
				}
			}
		}
		/**
		 * ドラッグによる移動量を反映する
		 * */
		float moveX = dx;
		float moveY = dy;
		float x = offsetX + moveX;
		float y = offsetY + moveY;
		
		// moveX and moveY were just copied from dx and dy, so unless a delta is NaN the whole drag
		// is consumed this frame.
		if (moveX == dx && moveY == dy) {
			dy = 0.0F;
			dx = 0.0F;
		} else {
			dx -= moveX;
			dy -= moveY;
		}
		
		glHelper.clearScreen();
		ArrayList<PageTexture> list = cache.getPageList();
		
		// With nothing cached the frame stays blank, and the drag consumed above is lost.
		if (list.isEmpty()) {
			return;
		}
		/**
		 * 初回の描字。画面に合わせた拡縮率と座標の開始位置を求める
		 * */
		if (!scaleReady) {
			// Fit scale: landscape fits the current page's height and puts its left edge at the
			// view centre by skipping the widths of higher pages; portrait fits its width and
			// moves x past the pages before it. glScalef applies the same factor, and each later
			// change to scale is mirrored by glScalef.
			try {
				int pageNum = currentPage;
				PageCache pc = cache;
				if (pc == null || pc.getPages() == null
						|| pc.getPages().get(pageNum) == null) {
					new Exception();
				}
				// If the current page is not cached, current is null, the dereference below
				// throws, and the catch ends the frame without drawing.
				PageTexture current = (PageTexture) pc.getPages().get(pageNum);
				float heightRatio = viewHeight / current.height;
				float widthRatio = viewWidth / current.width;
				if (landscape) {
					scale = heightRatio;
					float widthBefore = 0.0F;
					for (PageTexture t : list) {
						widthBefore = pageNum < t.page ? t.width + widthBefore : widthBefore;
					}
					x = viewWidth / 2 - widthBefore * scale;
				}
				
				// 縦向き
				else {
					scale = widthRatio;
					for (PageTexture t : list) {
						if (right2left) {
							if (currentPage < t.page) {
								x -= t.width * scale;
							}
						} else {
							if (currentPage > t.page) {
								x -= t.width * scale;
							}
						}
					}
				}
				minScale = scale;
				maxScale = scale * 4.0F;
				gl.glScalef(scale, scale, 1.0F);
				redrawNeeded = true;
				scaleReady = true;
				view.requestRender();
			} catch (Exception exception) {
				exception.printStackTrace();
				return;
			}
		}
		
		/**
		 * 絶対座標位置の計算。テクスチャの綴じ位置は問わない
		 * */
		float maxHeight = 0.0F;
		PageTexture last = new PageTexture();
		float totalWidth = 0.0F;
		// Lay out textures edge to edge in list order, in unscaled units. Each right is the
		// previous right plus this width. totalWidth is the total width and maxHeight the tallest
		// height.
		for (PageTexture t : list) {
			
			totalWidth += t.width;
			if (maxHeight < t.height) {
				maxHeight = t.height;
			}
			t.left = last.right;
			t.top = last.bottom;
			t.right = last.right + t.width;
			last = t;
		}
		
		/**
		 * ピンチイン・アウトの処理
		 * */
		if (pinch != 0.0F && pinch != 1.0F) {
			// A pinch that would leave the minScale to maxScale range is dropped entirely, not
			// clamped.
			float oldScale = scale;
			float newScale = scale * pinch;
			if (newScale > maxScale || newScale < minScale) {
				pinch = 1.0F;
			} else {
				scale = newScale;
			}
			
			if (pinch != 1.0F) {
				
				gl.glScalef(pinch, pinch, 1.0F);
				
				float contentWidth = totalWidth * oldScale;
				float contentHeight = oldScale * maxHeight;
				float zoomedWidth = pinch * contentWidth;
				float zoomedHeight = pinch * contentHeight;
				float pinchX = -x + pinchCenter.x;
				float pinchY = -y + pinchCenter.y;
				// Zooms about pinchCenter. With content 1000 wide and the centre 300 into it, a
				// pinch of 1.2 grows it by 200, so x moves by 300/1000*200 = 60.
				x -= pinchX / contentWidth * (zoomedWidth - contentWidth);
				y -= pinchY / contentHeight * (zoomedHeight - contentHeight);
			}
			
			pinch = 1.0F;
		}
		
		/**
		 * ページめくり。前回の描画からテクスチャの並びが変わった分の位置を補正する
		 * */
		int conti = 0;
		int skip = 0;
		// Compares first entries with the last frame so textures already on screen keep their
		// place when the cache changes.
		if (previousList != null && previousList.size() > 0
				&& list.size() > 0) {
			if (previousList.size() != list.size()) {
				if (right2left) {
					// A size change means a page was added or removed. Example, right to left: the
					// first page goes from 12 to 13, skip is 1, and x moves left by page 13's
					// scaled width.
					skip = list.get(0).page - previousList.get(0).page;
				} else {
					skip = previousList.get(0).page - list.get(0).page;
				}
			} else if (list.get(0).page != previousList.get(0).page) {
				// Same size with a different first page means one page was evicted and another
				// added; conti is how far the first page number moved.
				conti = list.get(0).page - previousList.get(0).page;
			}
		}
		
		if (skip > 0) {
			for (int k = 0; k < skip; k++) {
				x -= (list.get(k)).width * scale;
			}
		}
		else if (conti != 0) {
			if (conti > 0) {
				for (int k = 0; k < conti; k++) {
					x += (list.get(k)).width * scale * layoutAlign;
				}
			} else {
				for (int k = 0; k < -conti; k++) {
					x -= (previousList.get(k)).width * scale * layoutAlign;
				}
			}
		}
		
		/**
		 * 表示位置から現在のページを決める
		 * */
		for (PageTexture t : list) {
			
			// The first texture in list order whose scaled right edge lies past the view's
			// horizontal centre becomes the current page.
			if (-x >= t.right * scale - viewWidth / 2) {
				continue;
			}
			
			// In portrait, a finger lift that leaves a new page under the centre triggers a snap
			// to it.
			if (!landscape && currentPage != t.page
					&& action == MotionEvent.ACTION_UP && 0.0F == scrolling) {
				redrawNeeded = true;
				view.requestRender();
			}
			currentPage = t.page;
			break;
		}
		
		/**
		 * 見開き表示時のスナップ判定
		 * */
		if (landscape) {
			
			if (scale <= minScale * 1.1) {
				PageTexture current = null;
				float limit = 0.0F;
				for (PageTexture t : list) {
					if (t.page == currentPage) {
						current = t;
					}
					// limit sums minus the widths of higher-numbered pages, which come before the
					// current page when the list runs right to left, so -pl is the current page's
					// scaled left edge.
					limit = t.page > currentPage ? limit - t.width : limit;
				}
				float pl = scale * limit;
				float cw = current.width * scale;
				float rightL = pl - cw / 3.0F;
				float leftL = pl - cw * 2.0F / 3.0F;
				// True when the view centre lies in the left half of the current page.
				if (-x + viewWidth / 2 < -(pl - cw / 2.0F)) {
					reachedLast = true;
				} else {
					reachedLast = false;
				}
				
				// Example: left edge 1000 and width 600 give bounds 1200 and 1400, so a centre at
				// 1100 is zone 3, at 1300 zone 2, at 1500 zone 1.
				if (-x + viewWidth / 2 < -rightL) {
					zone = 3;
				} else if (-x + viewWidth / 2 < -leftL) {
					zone = 2;
				} else {
					zone = 1;
				}
				
				if (0.0F == scrolling) {
					// No snap is needed while the centre stays in its starting zone on the same
					// page, when it crosses the shared edge into the neighbouring page, or on the
					// first or last page.
					boolean needSnap = !((currentPage == anchorPage && savedZone == zone)
							|| (currentPage == anchorPage + 1 && savedZone == 3 && zone == 1)
							|| (currentPage == anchorPage - 1 && savedZone == 1 && zone == 3)
							|| currentPage == 0 || currentPage == lastPage);
					if (needSnap) {
						// The direction follows the side on which the gesture started; in the
						// remaining cases reachedLast decides.
						if ((currentPage == anchorPage && savedZone == 1)
								|| (currentPage == anchorPage + 1 && savedZone == 3)) {
							snapRight = true;
							snapLeft = false;
						} else if ((currentPage == anchorPage && savedZone == 3)
								|| (currentPage == anchorPage - 1 && savedZone == 1)) {
							snapRight = false;
							snapLeft = true;
						} else if (reachedLast) {
							snapRight = true;
							snapLeft = false;
						} else {
							snapRight = false;
							snapLeft = true;
						}
						// A left snap also lowers the page number by one in the snap step.
						snapCenter = snapLeft;
						
						if (action == MotionEvent.ACTION_UP) {
							redrawNeeded = true;
						}
					} else {
						snapRight = false;
						snapLeft = false;
					}
				}
				
			}
			
			/**
			 * 拡大時の処理
			 */
			else {
				
				// Finds pinchPage and its neighbours; smallLeft ends as minus the widths of pages
				// above pinchPage.
				PageTexture previous = null, current = null, next = null;
				float smallLeft = 0.0F;
				for (PageTexture t : list) {
					if (t.page == pinchPage - 1) {
						previous = t;
					} else if (t.page == pinchPage) {
						current = t;
					} else if (t.page == pinchPage + 1) {
						next = t;
					}
					smallLeft = t.page > pinchPage ? smallLeft - t.width
							: smallLeft;
				}
				// A spread edge must pass a quarter of the view width inside before a snap toward
				// it is chosen. A page not in the cache (none before the first or after the last,
				// or released by a jump) counts as 0 wide.
				float fit = viewWidth / 4;
				float spreadLeft, spreadRight;
				// With inSpread the spread is pinchPage and pinchPage+1, otherwise pinchPage-1 and
				// pinchPage; both edges are negated and scaled for comparison with limits built
				// from x.
				if (inSpread) {
					float left = smallLeft - (current == null ? 0 : current.width);
					spreadLeft = scale * left;
					spreadRight = ((next == null ? 0 : next.width) + smallLeft) * scale;
				} else {
					float left = smallLeft - (current == null ? 0 : current.width)
							- (previous == null ? 0 : previous.width);
					spreadLeft = scale * left;
					spreadRight = scale * smallLeft;
				}
				float leftLimit = x - viewWidth + fit;
				float rightLimit = x - fit;
				if (inSpread) {
					if (pinchPage != -1) {
						// While two fingers are down no snap is chosen; otherwise the snap depends
						// on which page of the spread is under the centre, and reachedLast decides
						// when the centre is outside the spread.
						if (mode == 2) {
							snapLeft = false;
							snapRight = false;
						} else if (pinchPage == currentPage) {
							if (spreadLeft > leftLimit) {
								snapLeft = true;
								snapRight = false;
							} else {
								snapLeft = false;
								snapRight = false;
							}
						} else if (pinchPage + 1 == currentPage) {
							if (spreadRight < rightLimit) {
								snapLeft = false;
								snapRight = true;
							} else {
								snapLeft = false;
								snapRight = false;
							}
						} else if (pinchPage + 1 < currentPage) {
							if (reachedLast) {
								snapRight = true;
								snapLeft = false;
							} else {
								snapRight = false;
								snapLeft = true;
							}
						} else if (pinchPage > currentPage) {
							if (reachedLast) {
								snapRight = true;
								snapLeft = false;
							} else {
								snapRight = false;
								snapLeft = true;
							}
						}
					}
				}
				
				else if (pinchPage != -1) {
					if (mode == 2) {
						snapLeft = false;
						snapRight = false;
					} else if (pinchPage == currentPage) {
						if (spreadRight < rightLimit) {
							snapLeft = false;
							snapRight = true;
						} else {
							snapLeft = false;
							snapRight = false;
						}
					} else if (pinchPage - 1 == currentPage) {
						if (spreadLeft > leftLimit) {
							snapLeft = true;
							snapRight = false;
						} else {
							snapLeft = false;
							snapRight = false;
						}
					} else if (pinchPage - 1 > currentPage) {
						if (reachedLast) {
							snapRight = true;
							snapLeft = false;
						} else {
							snapRight = false;
							snapLeft = true;
						}
					} else if (pinchPage < currentPage) {
						if (reachedLast) {
							snapRight = true;
							snapLeft = false;
						} else {
							snapRight = false;
							snapLeft = true;
						}
					}
				}
				if (action == MotionEvent.ACTION_UP) {
					if (snapLeft) {
						snapCenter = true;
						redrawNeeded = true;
					}
					
					if (snapRight) {
						redrawNeeded = true;
					}
				}
			}
			
		}// end landscape

		// The snap step runs only while no scroll animation is in progress. The centre-snap
		// decrement is applied before any pending scrollByPages(pages) shift.
		if ((redrawNeeded || pendingShift != 0) && scrolling == 0.0F) {
			if (snapCenter) {
				snapCenter = false;
				currentPage--;
			}
			snapRight = false;
			snapLeft = false;
			if (pendingShift != 0) {
				currentPage += pendingShift;
				pendingShift = 0;
			}
			
			redrawNeeded = false;
			
			PageTexture texture = null;
			for (PageTexture t : list) {
				if (t.page == currentPage) {
					texture = t;
					break;
				}
			}
			// Fit ratio for the target page: height in landscape, width in portrait. Example:
			// height 800 at scale 1 in a 1000 high view gives 1.25, applied about the view centre.
			if (texture != null) {
				float ratio = viewHeight / (texture.height * scale);
				float widthRatio = viewWidth / (texture.width * scale);
				// 縦表示は横幅に合わせる
				if (!landscape) {
					ratio = widthRatio;
				}
				
				// 拡大率
				if (ratio != 0.0F) {
					scale = scale * ratio;
					gl.glScalef(ratio, ratio, 1.0F);
					if (ratio != 1.0F) {
						float contentWidth = totalWidth * scale;
						float contentHeight = maxHeight * scale;
						float centerX = -x + viewWidth / 2;
						float centerY = -y + viewHeight / 2;
						x -= centerX / contentWidth * (contentWidth * ratio - contentWidth);
						y -= centerY / contentHeight * (ratio * contentHeight - contentHeight);
					}
				}
				
				// The animation block below sees this flag and skips this frame, so x starts
				// moving only on the next one.
				snapping = true;
				
				view.requestRender();
				
				if (right2left) {
					// pageOffset is minus the widths of higher pages, the current page's left
					// edge; the target puts that edge at the view centre in landscape or at the
					// left side in portrait.
					float pageOffset = 0.0F;
					for (PageTexture t : list) {
						pageOffset = t.page > currentPage ? pageOffset
								- t.width : pageOffset;
					}
					
					if (landscape) {
						// Stores the distance still to travel; the animation below consumes it.
						// Without right-to-left order, x is set directly and nothing animates.
						scrolling = x - (scale * pageOffset + viewWidth / 2);
					} else {
						scrolling = x - scale * pageOffset;
					}
				}
				else {
					// 前ページの幅の合計を算出
					float pageOffset = 0.0F;
					for (PageTexture t : list) {
						pageOffset = t.page < currentPage ? pageOffset
								- t.width : pageOffset;
					}
					if (landscape) {
						// Example: a 600 wide page in an 800 view leaves 200, so 100 on each side.
						float remains = viewWidth - texture.width * scale;
						// 左右にできる隙間サイズを同じにする
						x = pageOffset * scale + remains / 2.0F;
					}
					// 縦表示
					else {
						x = pageOffset * scale;
					}
				}
			}
			// Runs even when the target page is not cached, resetting the zoom bounds around the
			// current scale.
			minScale = scale;
			maxScale = scale * 4.0F;
		}
		/**
		 * スナップ直後はそのまま、それ以外は残りのスクロール量を少しずつ反映する
		 * */
		if (snapping) {
			snapping = false;
		} else if (scrolling != 0.0F) {
			// Within 4 units the rest is applied at once; otherwise a quarter moves per frame,
			// e.g. 100 goes 25, then 18.75, each step requesting another frame.
			if (!(scrolling >= 4.0F) && !(scrolling <= -4.0F)) {
				x -= scrolling;
				scrolling = 0.0F;
			} else {
				float step = scrolling / 4.0F;
				scrolling -= step;
				view.requestRender();
				x -= step;
			}
		}
		
		float marginY;
		// Vertical margin that centres content shorter than the view. last is the last
		// texture laid out.
		if (viewHeight - last.height * scale > 0.0F) {
			marginY = (viewHeight - last.height * scale) / 2.0F;
		} else {
			marginY = 0.0F;
		}
		
		// last.right is the total laid-out width, so this is how far the row extends past the
		// view's right side.
		float overflowX = (last.right * scale) - viewWidth;
		
		// 画像全体の縦幅をとる
		float overflowY = last.height * scale - viewHeight;
		
		float maxX;
		if (landscape) {
			// When pages 0 and 1 are cached and together narrower than the view, half the leftover
			// width is added to overflowX.
			PageTexture firstSpread = (PageTexture) cache.getPages().get(0);
			PageTexture secondSpread = (PageTexture) cache.getPages().get(1);
			if (firstSpread != null && secondSpread != null) {
				float midX = viewWidth - (firstSpread.width + secondSpread.width) * scale;
				if (midX > 0.0F) {
					overflowX = midX / 2.0F + overflowX;
				}
			}
			
			// When the last two pages are cached and narrower than the view, maxX lets x stay
			// positive by half the leftover width; otherwise it is 0.
			PageTexture lastSpread = (PageTexture) cache.getPages().get(lastPage);
			PageTexture prevSpread = (PageTexture) cache.getPages().get(lastPage - 1);
			if (lastSpread != null && prevSpread != null) {
				maxX = (viewWidth - (lastSpread.width + prevSpread.width)
						* scale) / 2.0F;
				if (!(0.0F < maxX)) {
					maxX = 0.0F;
				}
			} else {
				maxX = 0.0F;
			}
		} else {
			maxX = 0.0F;
		}
		
		/**
		 * 横方向の表示範囲の制限
		 * */
		if (!(x > maxX) && overflowX != 0.0F) {
			// x is kept between -overflowX and maxX. When overflowX is 0 or x exceeds maxX, it is
			// set to maxX.
			if (overflowX > 0.0F && x < -overflowX) {
				x = -overflowX;
			}
		} else {
			x = maxX;
		}
		
		/**
		 * 縦方向の表示範囲の制限
		 * */
		if (overflowY > marginY) {
			// For content taller than the view, marginY is 0 and y is kept between -overflowY and
			// 0.
			if (!(y > marginY)) {
				if (y < -overflowY - marginY) {
					y = -overflowY - marginY;
				}
			} else {
				y = marginY;
			}
		}
		else if (!(y < marginY)) {
			// For content no taller than the view, overflowY equals minus twice marginY, so each
			// branch leaves y at marginY and the page is centred vertically.
			if (y > -overflowY - marginY) {
				y = -overflowY - marginY;
			}
		} else {
			y = marginY;
		}
		// At most one missing nearby page is requested per frame, decoded in the background, and
		// only while no load is running.
		if (!(cache.isLoading())) {
			int freePage = findFreePage(list);
			if (-1 != freePage) {
				requestPage(freePage, true);
			}
		}
		
		/**
		 * 各テクスチャを描画する
		 */
		for (PageTexture t : list) {
			
			// The GL matrix is already scaled, so the scaled offset x is divided back out.
			float rightLeft = (t.right - t.width);
			rightLeft = (rightLeft * scale + x) ;
			rightLeft = rightLeft / scale;
			
			float topDown = y ;
			topDown = topDown / scale;
			
			glHelper.drawTexture(t, rightLeft, topDown);
		}
		
		offsetX = x;
		offsetY = y;
		// Kept for the next frame's shift correction.
		previousList = new ArrayList<PageTexture>(list);
	}
	
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		// Layout uses the size read in onSurfaceCreated; width and height here go only to the
		// screen setup.
		glHelper.setupScreen(width, height);
		glHelper.clearScreen();
	}
	
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		// Wider than tall means landscape, which selects height fitting and spread snapping; it is
		// set only here.
		if (viewHeight < viewWidth) {
			landscape = true;
		} else {
			landscape = false;
		}
		glHelper = new TextureRenderer(gl);
		// A new cache is built on this GL context's renderer, with the page list and key from the
		// constructor.
		cache = new PageCache(glHelper, view, book, decryptionKey);
		// Loads pages around the current one synchronously, skipping indexes outside the book:
		// current 0 with 3 pages tries -1, 0 and 1 and loads 0 and 1.
		int pageNo = currentPage - (totalLoadPage / 2);
		for (int i = 0; i < totalLoadPage; i++) {
			boolean contains = cache.hasPage(pageNo + i);
			if (contains) {
				requestPage(pageNo + i, false);
			}
		}
	}
}

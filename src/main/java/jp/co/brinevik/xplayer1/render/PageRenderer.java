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
		bookPath	= null;
	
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
	private int
		targetPage		= 0,	currentPage,	lastPage,
		anchorPage		= 0;
	private boolean
		scaleReady		= false,
		redrawNeeded	= false,
		jumpRequested	= false,
		landscape		= false;
	private int
		savedZone		= 0,
		zone			= 0;
	private boolean
		snapCenter	= false,
		snapRight	= false,
		snapLeft	= false,
		reachedLast	= false,
		inSpread	= false;
	private float
		maxScale		= 4.0F,
		minScale		= 1.0F,
		oldY1;
	private PointF
		pinchCenter;
	private float
		oldX		= 0.0F,
		oldY		= 0.0F,
		offsetX		= 0.0F,
		offsetY		= 0.0F,
		dx			= 0.0F,
		dy			= 0.0F,
		scale		= 1.0F,
		pinch		= 1.0F;
	private int
		mode		= 0,
		action		= 0,
		pinchMode	= -1;
	private float
		scrolling	= 0.0F;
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
			int last, String bp) {
		
		// right2left is static and is also read by PageCache.getPageList, which reverses its
		// order. Every instance forces it to true.
		right2left = true;
		this.layoutAlign = -1;
		
		this.view = view;
		this.book = book;
		currentPage = current;
		lastPage = last;
		
		// The premium setting decides how many pages around the current one are loaded up front,
		// so the initializer of 7 never survives construction.
		boolean b = AppConfig.getInstance().isPremium();
		if (b)
			{totalLoadPage = 5;}
		else
			{totalLoadPage = 3;}
		
		this.bookPath = bp;
	}
	
	public PageRenderer(GLSurfaceView view, PagedList book, int current,
			int last, String bp, byte dummy) {
		this(view, book, current, last, bp);
	}
	
	/**
	 * 現在のページの前後から、まだテクスチャになっていないページを探す。
	 * 
	 * @return ページ番号。無ければ -1
	 * */
	private int findFreePage(ArrayList<PageTexture> list) {
		
		int result = -1;
		// Offsets 0..6 visit current, +1, -1, +2, -2, +3, -3, so the nearest pages are filled
		// first, next before previous, up to the cache cap of 7.
		for (int offset = 0; offset < 7; offset++) {
			int index = offset / 2 + (offset % 2);
			if (offset % 2 > 0) {
				index = 1 * index;
			} else {
				index = -1 * index;
			}
			
			int pageNum = currentPage + index;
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
		float f = event.getX(1) - event.getX(0);
		float f2 = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(f * f + f2 * f2);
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
	 * @param i
	 * */
	public final void scrollByPages(int i) {
		// Ignored while a scroll animation remains; the shift is applied in onDrawFrame.
		if (0 == scrolling) {
			pendingShift = i;
			view.requestRender();
		}
	}
	
	public final void onTouchEvent(MotionEvent motionevent) {
		float x = motionevent.getX();
		float y = motionevent.getY();
		// getAction keeps the pointer index bits, so ACTION_POINTER_DOWN matches only pointer 0
		// and a second finger arrives as ACTION_POINTER_2_DOWN.
		action = motionevent.getAction();
		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			anchorPage = currentPage;
			savedZone = zone;
			break;
		
		case MotionEvent.ACTION_UP:
			if (mode == 1) {
				dx += x - oldX;
				dy += y - oldY;
			}
			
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
				float f = pinch(motionevent);
				// Ratio against the previous distance. onDrawFrame multiplies scale by it once and
				// then resets it to 1.
				pinch = f / oldY1;
				oldY1 = f;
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
				// Pinch starting at fit scale in landscape: remember the page and whether the view
				// centre was past its midpoint, for zoomed snapping.
				anchorPage = currentPage;
				pinchMode = anchorPage;
				inSpread = reachedLast;
			}
			
			oldY1 = pinch(motionevent);
			float f1 = motionevent.getX(0) + motionevent.getX(1);
			float f2 = motionevent.getY(0) + motionevent.getY(1);
			pinchCenter = new PointF(f1 / 2.0F, f2 / 2.0F);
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
		// Any handled touch cancels a running scroll animation.
		scrolling = 0;
	}
	
	public final void markDirty() {
		redrawNeeded = true;
	}
	
	/**
	 * このviewのページを指定したページに変更。
	 * 
	 * @param i
	 * */
	public final void setTargetPage(int i) {
		targetPage = i;
		jumpRequested = true;
	}
	
	public final void resetScroll() {
		
		scaleReady = false;
		offsetX = 0.0F;
		offsetY = 0.0F;
		dx = 0.0F;
		dy = 0.0F;
		
	}
	
	public final void clearCache() {
		if (cache != null) {
			cache.releaseAll();
		}
	}

	@Override
	public final void onDrawFrame(GL10 gl) {
		
		/**
		 * ページ移動の要求時は、テクスチャを全て解放できてから読み直す
		 * */
		if (jumpRequested) {
			// releaseAll refuses while a background decode runs; the jump then stays pending and
			// is retried on the next frame.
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
				
				// Window centred on the target. With 5 pages and current 10, requests go to 8..12.
				int pageNo = currentPage - (totalLoadPage / 2);
				for (int i = 0; i < totalLoadPage; i++) {
					requestPage(pageNo + i, false);
				}
				
				PageTexture current = null;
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
		float f = offsetX + moveX;
		float f2 = offsetY + moveY;
		
		if (moveX == dx && moveY == dy) {
			dy = 0.0F;
			dx = 0.0F;
		} else {
			dx -= moveX;
			dy -= moveY;
		}
		
		glHelper.clearScreen();
		ArrayList<PageTexture> list = cache.getPageList();
		
		// Nothing but the clear is drawn until at least one texture is cached.
		boolean texReady = list.isEmpty();
		if (texReady) {
			return;
		}
		/**
		 * 初回の描字。画面に合わせた拡縮率と座標の開始位置を求める
		 * */
		if (!scaleReady) {
			// If the current page is not cached yet, the null texture throws here. scaleReady
			// stays false, so setup is retried on a later frame.
			try {
				int pageNum = currentPage;
				PageCache pc = cache;
				if (pc == null || pc.getPages() == null
						|| pc.getPages().get(pageNum) == null) {
					new Exception();
				}
				PageTexture pagetexture = (PageTexture) pc.getPages().get(pageNum);
				float f7 = viewHeight / pagetexture.height;
				float f15 = viewWidth / pagetexture.width;
				if (landscape) {
					scale = f7;
					float f9 = 0.0F;
					for (PageTexture pagetexture4 : list) {
						f9 = pageNum < pagetexture4.page ? pagetexture4.width + f9 : f9;
					}
					f = viewWidth / 2 - f9 * scale;
				}
				
				// 縦向き
				else {
					scale = f15;
					for (PageTexture pagetexture3 : list) {
						if (right2left) {
							if (currentPage < pagetexture3.page) {
								f -= pagetexture3.width * scale;
							}
						} else {
							if (currentPage > pagetexture3.page) {
								f -= pagetexture3.width * scale;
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
		float f4 = 0.0F;
		PageTexture pagetexture1 = new PageTexture();
		float f1 = 0.0F;
		// Lay out textures edge to edge in list order, in unscaled units. Each right is the
		// previous right plus this width. f1 is the total width and f4 the tallest height.
		for (PageTexture pagetexture5 : list) {
			
			f1 += pagetexture5.width;
			if (f4 < pagetexture5.height) {
				f4 = pagetexture5.height;
			}
			pagetexture5.left = pagetexture1.right;
			pagetexture5.top = pagetexture1.bottom;
			pagetexture5.right = pagetexture1.right + pagetexture5.width;
			pagetexture1 = pagetexture5;
		}
		
		/**
		 * ピンチイン・アウトの処理
		 * */
		if (pinch != 0.0F && pinch != 1.0F) {
			// A ratio that would take scale outside [minScale, maxScale] is dropped whole, not
			// clamped.
			float f3 = scale;
			float f6 = scale * pinch;
			if (f6 > maxScale || f6 < minScale) {
				pinch = 1.0F;
			} else {
				scale = f6;
			}
			
			if (pinch != 1.0F) {
				
				gl.glScalef(pinch, pinch, 1.0F);
				
				float imgtop = f1 * f3;
				float imgleft = f3 * f4;
				float f16 = pinch * imgtop;
				float f17 = pinch * imgleft;
				float f18 = -f + pinchCenter.x;
				float f19 = -f2 + pinchCenter.y;
				// Zooms about pinchCenter. With content 1000 wide and the centre 300 into it, a
				// pinch of 1.2 grows it by 200, so f moves by 300/1000*200 = 60.
				f -= f18 / imgtop * (f16 - imgtop);
				f2 -= f19 / imgleft * (f17 - imgleft);
			}
			
			pinch = 1.0F;
		}
		
		/**
		 * ページめくり。前回の描画からテクスチャの並びが変わった分の位置を補正する
		 * */
		int conti = 0;
		int skip = 0;
		if (previousList != null && previousList.size() > 0
				&& list.size() > 0) {
			if (previousList.size() != list.size()) {
				if (right2left) {
					skip = list.get(0).page - previousList.get(0).page;
				} else {
					skip = previousList.get(0).page - list.get(0).page;
				}
			} else if (list.get(0).page != previousList.get(0).page) {
				conti = list.get(0).page - previousList.get(0).page;
			}
		}
		
		if (skip > 0) {
			for (int k = 0; k < skip; k++) {
				f -= (list.get(k)).width * scale;
			}
		}
		else if (conti != 0) {
			if (conti > 0) {
				for (int k = 0; k < conti; k++) {
					f += (list.get(k)).width * scale * layoutAlign;
				}
			} else {
				for (int k = 0; k < -conti; k++) {
					f -= (previousList.get(k)).width * scale * layoutAlign;
				}
			}
		}
		
		/**
		 * 表示位置から現在のページを決める
		 * */
		for (PageTexture pagetexture6 : list) {
			
			// The current page is the first texture, in list order, whose scaled right edge lies
			// beyond the view centre.
			if (-f >= pagetexture6.right * scale - viewWidth / 2) {
				continue;
			}
			
			if (!landscape && currentPage != pagetexture6.page
					&& action == MotionEvent.ACTION_UP && 0.0F == scrolling) {
				redrawNeeded = true;
				view.requestRender();
			}
			currentPage = pagetexture6.page;
			break;
		}
		
		/**
		 * 見開き表示時のスナップ判定
		 * */
		if (landscape) {
			
			// Near fit scale, the current page is split into thirds around the view centre: zone
			// 3, 2 or 1. reachedLast is set once the centre passes the page's midpoint.
			if (scale <= minScale * 1.1) {
				PageTexture texture1 = null;
				float limit = 0.0F;
				for (PageTexture t : list) {
					if (t.page == currentPage) {
						texture1 = t;
					}
					limit = t.page > currentPage ? limit - t.width : limit;
				}
				float pl = scale * limit;
				float cw = texture1.width * scale;
				float rightL = pl - cw / 3.0F;
				float leftL = pl - cw * 2.0F / 3.0F;
				if (-f + viewWidth / 2 < -(pl - cw / 2.0F)) {
					reachedLast = true;
				} else {
					reachedLast = false;
				}
				
				if (-f + viewWidth / 2 < -rightL) {
					zone = 3;
				} else if (-f + viewWidth / 2 < -leftL) {
					zone = 2;
				} else {
					zone = 1;
				}
				
				if (0.0F == scrolling) {
					// No snap when the page and zone are unchanged, or when crossing into the
					// adjacent page's matching edge zone (3 to 1 forward, 1 to 3 back), or on the
					// first or last page.
					boolean needSnap = !((currentPage == anchorPage && savedZone == zone)
							|| (currentPage == anchorPage + 1 && savedZone == 3 && zone == 1)
							|| (currentPage == anchorPage - 1 && savedZone == 1 && zone == 3)
							|| currentPage == 0 || currentPage == lastPage);
					if (needSnap) {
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
						// A centre snap is applied as one page back (see the snap step), so the
						// spread starts one page lower.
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
				
				PageTexture texture = null, texture1 = null, texture2 = null;
				float smallLeft = 0.0F;
				for (PageTexture t : list) {
					if (t.page == pinchMode - 1) {
						texture = t;
					} else if (t.page == pinchMode) {
						texture1 = t;
					} else if (t.page == pinchMode + 1) {
						texture2 = t;
					}
					smallLeft = t.page > pinchMode ? smallLeft - t.width
							: smallLeft;
				}
				// A spread edge must pass a quarter of the view width inside before a snap toward
				// it is chosen. A page not in the cache (none before the first or after the last,
				// or released by a jump) counts as 0 wide.
				float fit = viewWidth / 4;
				float f25, f24;
				if (inSpread) {
					float left = smallLeft - (texture1 == null ? 0 : texture1.width);
					f25 = scale * left;
					f24 = ((texture2 == null ? 0 : texture2.width) + smallLeft) * scale;
				} else {
					float left = smallLeft - (texture1 == null ? 0 : texture1.width)
							- (texture == null ? 0 : texture.width);
					f25 = scale * left;
					f24 = scale * smallLeft;
				}
				float smallEnd = f - viewWidth + fit;
				float largeTop = f - fit;
				if (inSpread) {
					if (pinchMode != -1) {
						// While two fingers are down, no snap is chosen.
						if (mode == 2) {
							snapLeft = false;
							snapRight = false;
						} else if (pinchMode == currentPage) {
							if (f25 > smallEnd) {
								snapLeft = true;
								snapRight = false;
							} else {
								snapLeft = false;
								snapRight = false;
							}
						} else if (pinchMode + 1 == currentPage) {
							if (f24 < largeTop) {
								snapLeft = false;
								snapRight = true;
							} else {
								snapLeft = false;
								snapRight = false;
							}
						} else if (pinchMode + 1 < currentPage) {
							if (reachedLast) {
								snapRight = true;
								snapLeft = false;
							} else {
								snapRight = false;
								snapLeft = true;
							}
						} else if (pinchMode > currentPage) {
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
				
				else if (pinchMode != -1) {
					if (mode == 2) {
						snapLeft = false;
						snapRight = false;
					} else if (pinchMode == currentPage) {
						if (f24 < largeTop) {
							snapLeft = false;
							snapRight = true;
						} else {
							snapLeft = false;
							snapRight = false;
						}
					} else if (pinchMode - 1 == currentPage) {
						if (f25 > smallEnd) {
							snapLeft = true;
							snapRight = false;
						} else {
							snapLeft = false;
							snapRight = false;
						}
					} else if (pinchMode - 1 > currentPage) {
						if (reachedLast) {
							snapRight = true;
							snapLeft = false;
						} else {
							snapRight = false;
							snapLeft = true;
						}
					} else if (pinchMode < currentPage) {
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
		// decrement is applied before any pending scrollByPages(i) shift.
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
			if (texture != null) {
				// Ratio that fits the target page: height in landscape, width in portrait. A view
				// 1080 wide, page 540 wide and scale 1.5 give 1080/810 = 1.333, so the new scale
				// is 2.0.
				float f30 = viewHeight / (texture.height * scale);
				float f31 = viewWidth / (texture.width * scale);
				// 縦表示は横幅に合わせる
				if (!landscape) {
					f30 = f31;
				}
				
				// 拡大率
				if (f30 != 0.0F) {
					scale = scale * f30;
					gl.glScalef(f30, f30, 1.0F);
					if (f30 != 1.0F) {
						float f34 = f1 * scale;
						float f35 = f4 * scale;
						float f40 = -f + viewWidth / 2;
						float f41 = -f2 + viewHeight / 2;
						f -= f40 / f34 * (f34 * f30 - f34);
						f2 -= f41 / f35 * (f30 * f35 - f35);
					}
				}
				
				// Skips this frame's animation step so the new scroll starts next frame.
				snapping = true;
				
				view.requestRender();
				
				if (right2left) {
					float f38 = 0.0F;
					for (PageTexture pagetexture10 : list) {
						f38 = pagetexture10.page > currentPage ? f38
								- pagetexture10.width : f38;
					}
					
					if (landscape) {
						// Stores the distance still to travel; the animation below consumes it.
						// Without right-to-left order, f is set directly and nothing animates.
						scrolling = f - (scale * f38 + viewWidth / 2);
					} else {
						scrolling = f - scale * f38;
					}
				}
				else {
					// 前ページの幅の合計を算出
					float f38 = 0.0F;
					for (PageTexture pagetexture10 : list) {
						f38 = pagetexture10.page < currentPage ? f38
								- pagetexture10.width : f38;
					}
					if (landscape) {
						float remains = viewWidth - texture.width * scale;
						// 左右にできる隙間サイズを同じにする
						f = f38 * scale + remains / 2.0F;
					}
					// 縦表示
					else {
						f = f38 * scale;
					}
				}
			}
			// The zoom range follows the new fitted scale: up to four times it.
			minScale = scale;
			maxScale = scale * 4.0F;
		}
		/**
		 * スナップ直後はそのまま、それ以外は残りのスクロール量を少しずつ反映する
		 * */
		if (snapping) {
			snapping = false;
		} else if (scrolling != 0.0F) {
			// Each frame moves a quarter of the remaining distance, so 100 becomes 75, then 56.25,
			// and so on. Below 4 pixels either way, the rest is applied at once and the animation
			// ends.
			if (!(scrolling >= 4.0F) && !(scrolling <= -4.0F)) {
				f -= scrolling;
				scrolling = 0.0F;
			} else {
				float f16 = scrolling / 4.0F;
				scrolling -= f16;
				view.requestRender();
				f -= f16;
			}
		}
		
		float f6;
		// Vertical margin that centres content shorter than the view. pagetexture1 is the last
		// texture laid out.
		if (viewHeight - pagetexture1.height * scale > 0.0F) {
			f6 = (viewHeight - pagetexture1.height * scale) / 2.0F;
		} else {
			f6 = 0.0F;
		}
		
		float f8 = (pagetexture1.right * scale) - viewWidth;
		
		// 画像全体の縦幅をとる
		float f10 = pagetexture1.height * scale - viewHeight;
		
		float f51;
		if (landscape) {
			// In landscape, the first two and last two pages widen the limits so an end spread
			// narrower than the view can sit centred. get returns null for pages not cached, which
			// skips this.
			PageTexture firstSpread = (PageTexture) cache.getPages().get(0);
			PageTexture secondSpread = (PageTexture) cache.getPages().get(1);
			if (firstSpread != null && secondSpread != null) {
				float midX = viewWidth - (firstSpread.width + secondSpread.width) * scale;
				if (midX > 0.0F) {
					f8 = midX / 2.0F + f8;
				}
			}
			
			PageTexture lastSpread = (PageTexture) cache.getPages().get(lastPage);
			PageTexture prevSpread = (PageTexture) cache.getPages().get(lastPage - 1);
			if (lastSpread != null && prevSpread != null) {
				f51 = (viewWidth - (lastSpread.width + prevSpread.width)
						* scale) / 2.0F;
				if (!(0.0F < f51)) {
					f51 = 0.0F;
				}
			} else {
				f51 = 0.0F;
			}
		} else {
			f51 = 0.0F;
		}
		
		/**
		 * 横方向の表示範囲の制限
		 * */
		if (!(f > f51) && f8 != 0.0F) {
			// f is kept between -f8 and f51. When f8 is 0 or f exceeds f51, it is set to f51.
			if (f8 > 0.0F && f < -f8) {
				f = -f8;
			}
		} else {
			f = f51;
		}
		
		/**
		 * 縦方向の表示範囲の制限
		 * */
		if (f10 > f6) {
			if (!(f2 > f6)) {
				if (f2 < -f10 - f6) {
					f2 = -f10 - f6;
				}
			} else {
				f2 = f6;
			}
		}
		else if (!(f2 < f6)) {
			if (f2 > -f10 - f6) {
				f2 = -f10 - f6;
			}
		} else {
			f2 = f6;
		}
		// Prefetches at most one missing page per frame, only when no load is running.
		if (!(cache.isLoading())) {
			int rest = findFreePage(list);
			if (-1 != rest) {
				requestPage(rest, true);
			}
		}
		
		/**
		 * 各テクスチャを描画する
		 */
		for (PageTexture pagetexture12 : list) {
			
			// The GL matrix is already scaled, so the scaled offset f is divided back out.
			float rightLeft = (pagetexture12.right - pagetexture12.width);
			rightLeft = (rightLeft * scale + f) ;
			rightLeft = rightLeft / scale;
			
			float topDown = f2 ;
			topDown = topDown / scale;
			
			glHelper.drawTexture(pagetexture12, rightLeft, topDown);
		}
		
		offsetX = f;
		offsetY = f2;
		// Copied so the next frame can compare the window it drew.
		previousList = new ArrayList<PageTexture>(list);
	}
	
	@Override
	public final void onSurfaceChanged(GL10 gl10, int width, int height) {
		glHelper.setupScreen(width, height);
		glHelper.clearScreen();
	}
	
	@Override
	public final void onSurfaceCreated(GL10 gl10, EGLConfig eglconfig) {
		// Orientation is fixed from the view size when the surface is created; landscape means
		// wider than tall.
		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		if (viewHeight < viewWidth) {
			landscape = true;
		} else {
			landscape = false;
		}
		glHelper = new TextureRenderer(gl10);
		cache = new PageCache(glHelper, view, book, bookPath);
		int pageNo = currentPage - (totalLoadPage / 2);
		for (int i = 0; i < totalLoadPage; i++) {
			boolean contains = cache.hasPage(pageNo + i);
			if (contains) {
				requestPage(pageNo + i, false);
			}
		}
	}
}

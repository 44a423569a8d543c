/*
 * Extends ListView so a row can be dragged to a new place once enableDrag has been called.
 * onTouchEvent routes each gesture: on down it draws the touched row into a bitmap and shows it in
 * an overlay ImageView added through the WindowManager. Moves reposition that overlay, autoscroll
 * near the top and bottom edges, and ask the SortListener for the new drag position. Up or cancel
 * removes the overlay and, on up only, reports the drop. stopDrag always clears dragEnabled, so
 * enableDrag must be called again before each drag.
 */
package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * コンテンツ選択画面のためのListView拡張定義
 * リストアイテムをdrag&dropで移動可能にする.
 */
public class SortableListView extends ListView {
	/**
	 * ドラッグビットマップ作成定義
	 */
	private final static Bitmap.Config drawConfig = Bitmap.Config.ARGB_8888;
	/**
	 * MotionEvent.ACTION_DOWNイベント
	 */
	private MotionEvent downEvent;
	/**
	 * ドラッグイネーブルフラグ
	 */
	private boolean dragEnabled = false;
	/**
	 * ドラッグ中フラグ
	 */
	private boolean dragging = false;
	/**
	 * SortListener
	 */
	private SortListener sortListener = new SortableListener();
	/**
	 * 初期透過色
	 */
	private int dragBackgroundColor = Color.argb(0x80, 0xff, 0xff, 0xff);
	/**
	 * ドラッグ用ビットマップ
	 */
	private Bitmap dragBitmap = null;
	/**
	 * ImageViewで作成した表示用オブジェクト
	 */
	private ImageView dragView = null;
	/**
	 * レイアウトパラメータ
	 */
	private WindowManager.LayoutParams dragParams = null;
	/**
	 * ドラッグのアイテムポジション
	 */
	private int dragPosition = -1;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public SortableListView(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性
	 */
	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性
	 * @param defStyle
	 *            スタイル
	 */
	public SortableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 指定位置のアイテム位置を取得
	 * 
	 * @param event
	 *            MotionEvent
	 * @return 該当アイテム位置
	 */
	private int getPositionAt(MotionEvent event) {
		// pointToPosition returns INVALID_POSITION (-1) when no row lies under the point, which
		// callers catch with their >= 0 checks.
		return this.pointToPosition((int) event.getX(), (int) event.getY());
	}

	/**
	 * 指定位置の描画オブジェクトを取得
	 * 
	 * @param position
	 *            アイテム位置
	 * @return 該当View
	 */
	private View getViewAtPosition(int position) {
		// getChildAt indexes only the visible children, so the adapter position is shifted by the
		// first visible one: position 12 with first visible 10 gives child 2. Off-screen positions
		// give null.
		return this.getChildAt(position - this.getFirstVisiblePosition());
	}

	/**
	 * ドロップ処理の実装
	 * 
	 * @param event
	 *            MotionEvent
	 * @param commit
	 *            コミットするかキャンセルするか判定フラグ
	 * @return ドラッグ表示を除去したか
	 */
	private boolean stopDrag(MotionEvent event, boolean commit) {
		boolean ret = false;
		// ドラッグ終了
		this.dragEnabled = false;
		// Only a drag begun by ACTION_DOWN on a row is ended here; otherwise false is returned and
		// onTouchEvent passes the event on to ListView.
		if (this.dragging) {
			// 落とした
			if (commit && null != this.sortListener) {
				// The drop target is the row under the release point and may be INVALID_POSITION
				// when the finger is lifted off every row.
				this.sortListener.onItemDropped(this.dragPosition, this.getPositionAt(event));
			}
			// ドラッグ終了
			this.dragging = false;
			if (this.dragView != null) {
				// The overlay lives in the window manager, so it is removed there; returning true
				// tells onTouchEvent the event was consumed.
				this.getWindowManager().removeView(this.dragView);
				this.dragView = null;
				this.dragBitmap = null;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * WindowManagerをの取得
	 * 
	 * @return WindowManager
	 */
	private WindowManager getWindowManager() {
		return (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 更新処理の実装
	 * 
	 * @param event
	 *            MotionEvent
	 * @return ドラッグ中として処理したか
	 */
	private boolean moveDrag(MotionEvent event) {
		boolean ret = false;
		// Returning false when no drag overlay exists lets onTouchEvent hand the move to ListView
		// instead.
		if (this.dragging && null != this.dragView) {
			// イベントの位置を取得
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Edge zones for autoscroll: for a list 900 px tall, min is 100 and max is 225, so
			// touches within 100 px of an edge scroll 25 px per event and those between 100 and
			// 225 px scroll 8 px.
			int height = this.getHeight();
			int mid = height / 2;
			int min = 1 * height / 9;
			int max = height / 4;
			int velocity = 0;
			// 長押しの判定
			if (event.getEventTime() - event.getDownTime() >= 500) {
				if (y < max) {
					velocity = y < min ? -25 : -8;
				} else {
					if (y > height - max) {
						velocity = y > height - min ? 25 : 8;
					}
				}
			}
			// 上下端付近ではリストをスクロール
			if (0 != velocity) {
				// The row at the vertical middle is the scroll anchor; if the midpoint falls on a
				// divider or gap, a point the divider height plus 64 px lower is tried.
				int position = this.pointToPosition(0, mid);
				if (INVALID_POSITION == position) {
					position = this.pointToPosition(0, mid + getDividerHeight() + 64);
				}
				View view = this.getViewAtPosition(position);
				if (null != view) {
					// Scrolling re-places the anchor row with its top shifted by minus velocity:
					// top 40 with velocity -25 becomes 65, moving rows down to reveal earlier
					// items.
					int offset = view.getTop();
					offset -= velocity;
					this.setSelectionFromTop(position, offset);
				}
			}
			// 表示位置の制御
			if (this.dragView.getHeight() < 0) {
				this.dragView.setVisibility(View.INVISIBLE);
			} else {
				this.dragView.setVisibility(View.VISIBLE);
			}
			// The overlay follows the finger only vertically, 32 px above the touch point; x keeps
			// the value set when the params were created.
			this.dragParams.y = this.getTop() + y - 32;
			this.getWindowManager().updateViewLayout(this.dragView, this.dragParams);
			if (null != this.sortListener) {
				// ドラッグ状態で移動
				this.dragPosition = this.sortListener.onItemMoved(this.dragPosition, this.pointToPosition(x, y));
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * ドラッグ許可
	 */
	public final void enableDrag() {
		this.dragEnabled = true;
	}

	/**
	 * ソートリスナー設定
	 * 
	 * @param listener
	 *            リスナー設定
	 */
	public final void setSortListener(SortListener listener) {
		this.sortListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret;
		// Without enableDrag every event goes straight to ListView, so normal scrolling and clicks
		// work.
		if (!this.dragEnabled) {
			// ドラッグなし
			ret = super.onTouchEvent(event);
		} else {
			// ドラッグあり
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downEvent = event;
				// A touch between rows gives -1 and starts no drag.
				this.dragPosition = this.getPositionAt(this.downEvent);
				if (this.dragPosition >= 0) {
					this.dragging = true;
					View view = this.getViewAtPosition(this.dragPosition);
					Canvas canvas = new Canvas();
					WindowManager manager = this.getWindowManager();
					this.dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), drawConfig);
					canvas.setBitmap(this.dragBitmap);
					view.draw(canvas);
					// A leftover overlay is removed first, so two overlays are not attached at
					// once.
					if (this.dragView != null) {
						manager.removeView(this.dragView);
					}
					// Params are built once and reused; the flags keep the overlay from taking
					// focus or touches, so events keep reaching this list.
					if (null == this.dragParams) {
						this.dragParams = new WindowManager.LayoutParams();
						this.dragParams.gravity = Gravity.TOP | Gravity.LEFT;
						this.dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
						this.dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
						this.dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
						this.dragParams.format = PixelFormat.TRANSLUCENT;
						this.dragParams.windowAnimations = 0;
						this.dragParams.x = this.getLeft();
						this.dragParams.y = this.getTop();
					}
					this.dragView = new ImageView(this.getContext());
					this.dragView.setBackgroundColor(this.dragBackgroundColor);
					this.dragView.setImageBitmap(this.dragBitmap);
					manager.addView(this.dragView, this.dragParams);

					// どこかのリスナーがイベントを取れれば実行
					if (null != this.sortListener) {
						// The listener may remap the pressed position; its result becomes the drag
						// source.
						this.dragPosition = this.sortListener.onItemPressed(this.dragPosition);
					}

					// 処理
					this.moveDrag(this.downEvent);
				}
				ret = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// While dragging, moveDrag consumes the move, so the list does not scroll on its
				// own.
				ret = this.moveDrag(event);
				if (!ret) {
					ret = super.onTouchEvent(event);
				}
				break;
			// Only ACTION_UP commits; cancel and outside end the drag without calling
			// onItemDropped.
			case MotionEvent.ACTION_UP:
				ret = this.stopDrag(event, true);
				if (!ret) {
					ret = super.onTouchEvent(event);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				ret = this.stopDrag(event, false);
				if (!ret) {
					ret = super.onTouchEvent(event);
				}
				break;
			default:
				ret = super.onTouchEvent(event);
				break;
			}
		}
		return ret;
	}

	/**
	 * ドラッグ表示の背景色
	 * 
	 * @param color
	 *            色パターン
	 */
	@Override
	public void setBackgroundColor(int color) {
		// Overridden so this color tints the drag overlay; super is not called, so the list's own
		// background stays as it is.
		this.dragBackgroundColor = color;
	}

	/**
	 * イベントリスナー定義.
	 */
	public interface SortListener {
		/**
		 * The returned position is tracked as the dragged item's position from then on.
		 */
		public int onItemPressed(int position);

		public int onItemMoved(int from, int to);

		public boolean onItemDropped(int from, int to);

	}

	/**
	 * イベントリスナーの規定実装.
	 */
	public static class SortableListener implements SortListener {
		public int onItemPressed(int position) {
			return position;
		}

		public int onItemMoved(int from, int to) {
			// Returning from keeps the tracked position where the drag began.
			return from;
		}

		/**
		 * アイテムを下ろした？
		 */
		public boolean onItemDropped(int from, int to) {
			// 位置が違えば下ろした判定
			return from != to && (from >= 0 || to >= 0);
		}

	}

}

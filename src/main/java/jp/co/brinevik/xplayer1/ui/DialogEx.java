/*
 * Builds and shows a styled Android dialog from one inflated layout. The nested Builder gathers
 * its parts through chained setters: title, message, buttons, list items, a search bar, progress
 * views, a web page or a custom view. create() then inflates the layout, shows or hides each part
 * and wires the click handlers. Only one body is shown, picked in this order: web page, then
 * message, then custom view, then list. The Builder keeps the last dialog it created, which
 * changeItems, the Builder's dismiss and the script bridge act on, so create() or show() must run
 * first.
 */
package jp.co.brinevik.xplayer1.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.utility.FontSizes;
import jp.co.brinevik.xplayer1.utility.LogUtil;

/**
 * ダイアログ
 */
public final class DialogEx extends Dialog {
	/**
	 * The inflated layout root, assigned by Builder.create(); the progress Handler reads it and
	 * does nothing while it is still null.
	 */
	private View dialogView = null;
	private static final Semaphore mutex = new Semaphore(1, true);
	

	/**
	 * Every instance uses the app's R.style.Dialog theme.
	 */
	public DialogEx(Context context) {
		super(context, R.style.Dialog);
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the dialog.
	 * setProgress can therefore be called from a worker thread while the bar itself is changed on
	 * that thread. message.obj must be an Integer, and the bar becomes visible on the first
	 * update.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			// Drops updates that arrive before create() has attached the layout.
			if (dialogView == null){
				return;
			}
			ProgressBar progress = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
			// A layout without a progress_bar view ignores the update instead of failing.
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress((Integer) message.obj);
			}
		}
	};
	/**
	 * ダウンロード中の処理用Handler
	 */
	private Handler speedHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			if (dialogView == null) {
				return;
			}
			TextView txtSpeed = (TextView) dialogView.findViewById(R.id.speed);
			if (txtSpeed != null) {
				txtSpeed.setVisibility(View.VISIBLE);
				txtSpeed.setText((String) message.obj);
			}
		}
	};
	/**
	 * プログレスバーに値をセットするメソッド
	 * 
	 * @param prog
	 *            :プログレスバーに セットする値
	 */
	public final void setProgress(int prog) {
		// Wraps the value in a Message with what 0 and the boxed int as obj. progressHandler
		// applies it later, so this returns before the bar changes.
		progressHandler.sendMessage(Message.obtain(progressHandler, 0,
				Integer.valueOf(prog)));
	}

	@Override
	public final void dismiss() {
		super.dismiss();
	}

	/**
	 * Builder
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String neutralButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener neutralButtonClickListener;
		private String negativeButtonText;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnClickListener itemsClickListener;
		private boolean cancelable = true;
		/**
		 * Stays -1 unless setButtonOrientation receives one of the two LinearLayout constants.
		 */
		private int buttonOrientation = -1; // 0:横方向(horizontal) 1:縦方向(vertical)
		private View contentView;
		/**
		 * The dialog made by the latest create(). The button listeners, JSHandler and dismiss()
		 * all act on it, so it is null until create() runs and is replaced by each later create().
		 */
		private DialogEx dialog;
		/**
		 * Root of that dialog's layout; changeItems needs it to find the list view.
		 */
		private View dialogView;
		private DialogInterface.OnDismissListener dismisListener;
		private DialogInterface.OnCancelListener cancelListener;
		/**
		 * When both are set, create() fills the list from this array and ignores itemList.
		 */
		private CharSequence[] items = null;
		private DialogInterface.OnClickListener searchButtonClickListener;
		private boolean showProgress;
		private boolean showProgressLayout;
		private ArrayList itemList = null;
		private Map gaObject = null;
		/**
		 * When true, create() sets the layout's minimum width to nine tenths of the screen width;
		 * it can be set through setUrl or setHideWebViewClientFlg.
		 */
		boolean hideWebViewClientFlg = false;


		
		private String url;

		private String searchHint;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * setMessage
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * setMessage
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			// getText returns a CharSequence, which is cast to String here; the text is resolved
			// at call time through the Builder's context.
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * setTitle
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * setTitle
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * positivebuttonを追加
		 * 
		 * @param positiveButtonText
		 *            buttonテキスト
		 * @param listener
		 *            リスナ
		 * @return
		 */
		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * positivebuttonを追加
		 * 
		 * @param positiveButtonText
		 *            buttonテキスト
		 * @param listener
		 *            リスナ
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * neutralbuttonを追加
		 * 
		 * @param neutralButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNeutralButton(String neutralButtonText,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			return this;

		}

		/**
		 * neutralbuttonを追加
		 * 
		 * @param neutralButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNeutralButton(int neutralButtonText,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = (String) context.getText(neutralButtonText);
			this.neutralButtonClickListener = listener;
			return this;

		}

		/**
		 * negativebuttonを追加
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;

		}

		/**
		 * negativebuttonを追加
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;

		}

		/**
		 * cancelableを設定
		 * 
		 * @param cancelable
		 * @return
		 */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * buttonの配置を設定(縦方向or横方向)
		 * 
		 * @param orientation
		 * @return
		 */
		public Builder setButtonOrientation(int orientation) {
			// Any other value is ignored and the previous setting is kept.
			if (LinearLayout.HORIZONTAL == orientation | LinearLayout.VERTICAL == orientation) {
				buttonOrientation = orientation;
			}
			return this;
		}

		/**
		 * dialogに追加するcontentviewを設定
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			contentView = v;
			return this;
		}

		/**
		 * dismisリスナーを設定
		 * 
		 * @param listener
		 * @return
		 */
		public Builder setOnDismisListener(
				DialogInterface.OnDismissListener listener) {
			dismisListener = listener;
			return this;
		}

		/**
		 * cancel リスナーを設定
		 * 
		 * @param listener
		 * @return
		 */
		public Builder setOnCancelListener(
				DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**
		 * items リスナーを設定
		 * 
		 * @param listener
		 * @return
		 */
		public Builder setItems(CharSequence[] items,
				DialogInterface.OnClickListener listener) {
			// The array and itemList are separate fields; setting one does not clear the other.
			this.items = items;
			itemsClickListener = listener;
			return this;
		}

		/**
		 * setItems
		 * 
		 * @param items
		 * @param listener
		 * @return
		 */
		public Builder setItems(ArrayList items,
				DialogInterface.OnClickListener listener) {
			itemList = items;
			itemsClickListener = listener;
			return this;
		}

		/**
		 * 検索バーを追加
		 * 
		 * @param hintStr
		 * @param listener
		 * @return
		 */
		public Builder setSearchClickListener(String hintStr,
				DialogInterface.OnClickListener listener) {
			// Setting a listener is what makes create() show the search field and its two buttons;
			// a hint without a listener shows nothing.
			searchHint = hintStr;
			searchButtonClickListener = listener;
			return this;
		}

		/**
		 * プログレスバーを有効にする
		 * 
		 * @param show
		 * @return
		 */
		public Builder setShowProgess(boolean show) {
			// Controls only the R.id.progress view; setShowProgessLayout controls the separate
			// progress_layout.
			showProgress = show;
			return this;
		}

		/**
		 * プログレスバーのレイアウトを追加
		 * 
		 * @param show
		 * @return
		 */
		public Builder setShowProgessLayout(boolean show) {
			showProgressLayout = show;
			return this;
		}

		/**
		 * アイテムをArrayListの一覧から追加(アイテムの要素を順次変更する)
		 * 
		 * @param items
		 * @param listener
		 */
		public Builder changeItems(ArrayList items,
				DialogInterface.OnClickListener listener) {
			// Replaces the rows of a dialog that create() has already built, since dialogView is
			// null before then. The listener receives the tapped row's position, and unlike the
			// list built in create(), the dialog stays open after a tap.
			itemList = items;
			itemsClickListener = listener;

			ArrayAdapter adapter = new ArrayAdapter(context, // アダプタ作成
					android.R.layout.simple_list_item_1);
			// Each element is cast to String as it is read, so a list holding other types fails
			// here.
			for (String item : (ArrayList<String>) items) {
				adapter.add(item);
			}
			ListView listview = (ListView) dialogView
					.findViewById(R.id.items_layout);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView adapterView,
						View view,
						int which, // 何番目が選択されたか
						long id) {
					itemsClickListener.onClick(dialog, which);
				}
			});

			return this;

		}
		
	    public Builder setGaObject(Map gaObject){
	        this.gaObject = gaObject;
	        return this;
	    }

		/**
		 * WebViewで表示するページを設定
		 * 
		 * @param url
		 * @param hideWebViewClientFlg true で画面幅の9割に広げる
		 * @return
		 */
		public Builder setUrl(String url, boolean hideWebViewClientFlg) {
			// The page is loaded later in create(), and a URL makes the web view the dialog body
			// in place of any message, content view or items.
			this.url = url;
			this.hideWebViewClientFlg = hideWebViewClientFlg;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public DialogEx create() {
			// Each call makes a new DialogEx and overwrites the Builder's dialog and dialogView
			// fields, so later dismiss(), JSHandler and changeItems calls reach only the newest
			// dialog.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialog = new DialogEx(context);
			// layoutを選択
			boolean bLandscape = false;
			// Orientation is used only to pick the title and message font sizes below.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bLandscape = true;
			}

			// 画素数
			int widthPixels = 0;
			// If the display lookup throws, the width stays 0, and the widened minimum width below
			// is then 0 as well.
			try {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				widthPixels = display.getWidth();
			} catch (Exception e) {e.printStackTrace();}

			// Premium users get the dialog_ex_tab layout, otherwise dialog_ex. Most ids looked up
			// below are used without null checks, so both layouts must define them.
			if (AppConfig.getInstance().isPremium()) {
				dialogView = inflater.inflate(R.layout.dialog_ex_tab, null);
			} else {
				dialogView = inflater.inflate(R.layout.dialog_ex, null);
			}
			// Gives the dialog's progress Handler access to the inflated views.
			dialog.dialogView = dialogView;

			// 特定ページのレイアウトのサイズを変更
			if (hideWebViewClientFlg) {
				View rootLayout = dialogView.findViewById(R.id.root_layout);
				// For example, a screen 1080 pixels wide gives a minimum width of 972 pixels.
				int newWidth = (int) (widthPixels * 0.9);
				rootLayout.setMinimumWidth(newWidth);
				new StringBuilder("windowWidth=").append(widthPixels).append(" layoutWidth=").append(newWidth);
				LogUtil.logStackTrace();
			}

			dialog.addContentView(dialogView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if (buttonOrientation > 0) {
				((LinearLayout) dialogView.findViewById(R.id.button_layout))
						.setOrientation(buttonOrientation);
			}
			// With false, the back key and outside taps do not close the dialog, so only the
			// buttons or code can.
			dialog.setCancelable(cancelable);

			if (title != null) {
				((TextView) dialogView.findViewById(R.id.title)).setText(title);
				dialogView.findViewById(R.id.title)
						.setVisibility(View.VISIBLE);
			} else {
				dialogView.findViewById(R.id.title)
						.setVisibility(View.GONE);
			}
			// フォントサイズを可変に
			((TextView) dialogView.findViewById(R.id.title))
					.setTextSize(FontSizes.getTitleSize(bLandscape));

			// (ダウンロード中の)プログレスバー
			if (showProgress) {
				dialogView.findViewById(R.id.progress)
						.setVisibility(View.VISIBLE);
			} else {
				dialogView.findViewById(R.id.progress)
						.setVisibility(View.GONE);
			}

			if (showProgressLayout) {
				dialogView.findViewById(R.id.progress_layout).setVisibility(
						View.VISIBLE);
			} else {
				dialogView.findViewById(R.id.progress_layout).setVisibility(
						View.GONE);
			}

			// This can be null for a layout without help_webview; the button and list handlers
			// check for that before clearing its cache.
			final WebView helpWebView = (WebView) dialogView.findViewById(R.id.help_webview);

			// When a listener is given, each button reports the matching DialogInterface.BUTTON_*
			// constant, then clears the web view cache, disk files included, then dismisses.
			// Without a listener, a button only clears the cache and dismisses.
			if (positiveButtonText != null) {
				Button b = ((Button) dialogView.findViewById(R.id.positiveButton));
				b.setText(positiveButtonText);
				// OKボタン
				if (positiveButtonClickListener != null) {
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							if (helpWebView != null) {
								helpWebView.clearCache(true);
							}
							dialog.dismiss();
						}
					});
				} else {
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							if (helpWebView != null) {
								helpWebView.clearCache(true);
							}
							dialog.dismiss();
						}
					});
				}
			} else {
				// Buttons without text are hidden, so a dialog with no button texts set shows no
				// buttons.
				dialogView.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			if (neutralButtonText != null) {
				Button b = ((Button) dialogView.findViewById(R.id.neutralButton));
				b.setText(neutralButtonText);

				// 中立ボタン
				if (neutralButtonClickListener != null) {
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							neutralButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEUTRAL);
							if (helpWebView != null) {
								helpWebView.clearCache(true);
							}
							dialog.dismiss();
						}
					});
				} else {
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							if (helpWebView != null) {
								helpWebView.clearCache(true);
							}
							dialog.dismiss();
						}
					});
				}
			} else {
				dialogView.findViewById(R.id.neutralButton).setVisibility(View.GONE);
			}

			if (negativeButtonText != null) {

				Button b = ((Button) dialogView.findViewById(R.id.negativeButton));
				b.setText(negativeButtonText);

				// キャンセルボタン
				if (negativeButtonClickListener != null) {
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
							if (helpWebView != null) {
								helpWebView.clearCache(true);
							}
							dialog.dismiss();
						}
					});
				} else {
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							if (helpWebView != null) {
								helpWebView.clearCache(true);
							}
							dialog.dismiss();
						}
					});
				}
			} else {
				dialogView.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}

			// 検索フォーム
			if (searchButtonClickListener != null) {
				// The search button reports BUTTON_POSITIVE and does not dismiss, so a listener
				// shared with the positive button cannot tell the two apart by the code alone.
				final Button searchButton = (Button) dialogView.findViewById(R.id.search_button);
				final Button clearButton = (Button) dialogView.findViewById(R.id.search_clear_button);
				final EditText searchText = (EditText) dialogView.findViewById(R.id.search_text);
				if (searchHint != null) {
					searchText.setHint(searchHint);
				}
				clearButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						// Clearing only empties the field; it does not notify the search listener.
						searchText.setText("");
					}
				});
				searchButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						searchButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
				searchText.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
			}

			// Dismisリスナーをセット
			if (dismisListener != null) {
				dialog.setOnDismissListener(dismisListener);
			}
			// Cancelリスナーをセット
			if (cancelListener != null) {
				dialog.setOnCancelListener(cancelListener);
			}
			// The list view is hidden only when neither item source was set.
			if (items == null && itemList == null) {
				dialogView.findViewById(R.id.items_layout).setVisibility(
						View.GONE);
			}

			// URLのセット
			if(url != null){
				// 削除アイコンの追加
				View deleteFrame = dialogView.findViewById(R.id.delete);
				// The close icon calls the Builder's dismiss(), which closes the dialog stored in
				// this Builder.
				if (deleteFrame != null) { // なければ処理しない
					deleteFrame.setVisibility(View.VISIBLE);
					deleteFrame.setOnClickListener( new View.OnClickListener() {
						public final void onClick(View v) {
							dismiss();
						}
					});
				}
				
				
				// Both overrides only defer to the default WebChromeClient behaviour.
				helpWebView.setWebChromeClient(new WebChromeClient() {
					public boolean onJsAlert(WebView view, String url,
							String message, JsResult result) {
						return super.onJsAlert(view, url, message, result);
					}
				
					public boolean onJsConfirm(WebView view,
							String url, String message, JsResult result) {
						return super.onJsConfirm(view, url, message, result);
					}
				
				});
				
				// Returning true after loading the address here keeps every followed link inside
				// this web view instead of handing it to another app.
				helpWebView.setWebViewClient(new WebViewClient(){
					/** 遷移先もこのWebView内で読み込む */
					public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
						helpWebView.loadUrl(urlString);
						return true;
					}
					
				});
				
				WebSettings webSettings = helpWebView.getSettings();
				// Together with the wide viewport, this scales a wide page down to fit the view's
				// width.
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setUseWideViewPort(true);
				
				// 遷移先jsのAlert等に対応するには以下を追加
				webSettings.setJavaScriptEnabled(true);
				
				// javascriptからjavaを操作できるようにする
				helpWebView.addJavascriptInterface(new JSHandler(), "CallBrowzer");
				
				helpWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);				
				// Loading starts before the view is made visible on the next line.
				helpWebView.loadUrl(url);
				helpWebView.setVisibility(View.VISIBLE);

			} else if (message != null) {
				// A message takes this branch only when no URL was set.
				TextView textView = (TextView) dialogView.findViewById(R.id.message);
				textView.setText(message);
				// フォントサイズを可変に
				textView.setTextSize(FontSizes.getCaptionSize(bLandscape));
				
				// 画面サイズを取得
	            DisplayMetrics disp = new DisplayMetrics();
	            WindowManager manager = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
	            // The message is capped at the screen height minus 150 scaled pixels. For example,
	            // a 1920-pixel-high screen with a scaled density of 3 gives 1920 - 450 = 1470
	            // pixels.
	            manager.getDefaultDisplay().getMetrics(disp);
	            
	            // サイズを指定
	            textView.setMaxHeight(disp.heightPixels-(int)(150*disp.scaledDensity));
				// Lets text longer than the cap scroll inside the view rather than being cut off.
				textView.setMovementMethod(ScrollingMovementMethod.getInstance());
				textView.setVisibility(View.VISIBLE);
				
			} else if (contentView != null) {
				((LinearLayout) dialogView.findViewById(R.id.content))
						.removeAllViews();
				((LinearLayout) dialogView.findViewById(R.id.content))
						.addView(contentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
			} else if (items != null || itemList != null) {
				// Rows come from the array items' toString() values or from the list's Strings, in
				// their given order.
				ArrayAdapter adapter = new ArrayAdapter(context, // アダプタ作成
						android.R.layout.simple_list_item_1);
				if (items != null) {
					for (int i = 0; i < items.length; i++) {
						adapter.add(items[i].toString());
					}
				} else if (itemList != null) {
					for (String item : (ArrayList<String>) itemList) {
						adapter.add(item);
					}
				}
				ListView listView = (ListView) dialogView
						.findViewById(R.id.items_layout);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public final void onItemClick(AdapterView adapterView,
							View view,
							int which, // 何番目が選択されたか
							long id) {
						// which is the tapped row's position, counted from 0. After the listener
						// runs, the cache is cleared and the dialog closes.
						itemsClickListener.onClick(dialog, which);
						if (helpWebView != null) {
							helpWebView.clearCache(true);
						}
						dialog.dismiss();
					}
				});
			}

			// Installs the configured layout as the dialog's content; the dialog is returned
			// without being shown.
			dialog.setContentView(dialogView);
			return dialog;
		}

		/**
		 * dialogの表示処理
		 * 
		 * @return
		 */
		public synchronized DialogEx show() {
			// Each call builds a fresh dialog. synchronized keeps two threads from interleaving on
			// this Builder's shared dialog field.
			DialogEx dialog = create();
			// If showing throws, the exception is printed and the unshown dialog is still
			// returned.
			try {
				dialog.show();
			} catch (Exception e) {e.printStackTrace();}
			return dialog;
		}

		/**
		 * dialogの非表示処理
		 */
		public void dismiss() {
			// Requires that create() or show() has already run, since dialog is null before then.
			dialog.dismiss();
		}
		
		/**
		 * The new value takes effect only at the next create().
		 */
		public void setHideWebViewClientFlg(boolean hideWebViewClientFlg){
			this.hideWebViewClientFlg = hideWebViewClientFlg;
		}

		/**
		 * javascriptのHandler
		 * 
		 * スクリプトからアクセスするには下記のように CallBrowzer.doSomething(data)
		 * とすればdoSomethingをコールできる。
		 */
		class JSHandler { 

			/**
			 * Page script calls this as CallBrowzer.close(). The bridge invokes it on a WebView
			 * thread, not the main thread.
			 */
			@JavascriptInterface
			public void close(){
				// ダイアログを閉じる
				dialog.dismiss();
			}

			@JavascriptInterface
			public void doSomething(String urlString) {
				// Opens the address with ACTION_VIEW in whatever app handles it. If startActivity
				// throws because no app does, the dismiss below is skipped.
				Uri uri = Uri.parse(urlString);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
				// 遷移後はダイアログを閉じる
				dialog.dismiss();
			}
		}
	}
}

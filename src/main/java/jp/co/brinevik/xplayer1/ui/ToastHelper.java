package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.brinevik.xplayer1.R;

/**
 * Toast用(CustomToast)ヘルパー定義
 */
public final class ToastHelper extends Toast {
	/**
	 * Private, so instances come only from makeToast.
	 */
	private ToastHelper(Context context) {
		super(context);
	}

	/**
	 * getDuration与完成方式与标准Toast(android.widget.Toast)相同. {@link android.widget.Toast#getDuration()}
	 * 把要显示的文本信息传入至@param message即可.
	 *
	 * @param context
	 *            コンテキスト
	 * @param message
	 *            通知メッセージ
	 * @param duration
	 *            表示時間
	 * @return ToastHelper.
	 */
	public static Toast makeToast(Context context, CharSequence message, int duration) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ToastHelper ret = new ToastHelper(context);
		ret.setDuration(duration);
		// With a null root, the layout_* attributes of toast_ex's root are not applied.
		View toastEx = layoutInflater.inflate(R.layout.toast_ex, null);
		// A null message leaves the layout's own text in place.
		if (null != message) {
			TextView messageView = (TextView) toastEx.findViewById(R.id.message);
			messageView.setText(message);
		}
		ret.setView(toastEx);
		return ret;
	}
}

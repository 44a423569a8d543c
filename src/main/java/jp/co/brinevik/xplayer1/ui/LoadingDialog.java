/*
 * A final Dialog subclass whose protected constructor only forwards the context to Dialog.
 */
package jp.co.brinevik.xplayer1.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * ダイアログ定義.
 */
public final class LoadingDialog extends Dialog {

	/**
	 * コンストラクタ
	 */
	protected LoadingDialog(Context context) {
		super(context);
	}
}

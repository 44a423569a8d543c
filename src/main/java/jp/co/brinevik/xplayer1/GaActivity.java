package jp.co.brinevik.xplayer1;

import android.app.Activity;

/**
 * 画面共通の基底アクティビティ
 */
public class GaActivity extends Activity {

    /** 画面名 */
    protected String screenName = null;

    /** 横画面で表示する画面なら true */
    protected boolean m_bLandscape = false;
}

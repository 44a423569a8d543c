package jp.co.brinevik.xplayer1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web画面。extra "url" のページを表示する。ページ内の xplayer:// リンクはメイン画面に渡す
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix test is case-sensitive, so only the lower-case scheme is caught.
                if (url.startsWith("xplayer://")) {
                    // MainActivity already below this screen receives the link in onNewIntent.
                    Intent intent = new Intent(WebActivity.this, MainActivity.class);
                    intent.setData(Uri.parse(url));
                    // CLEAR_TOP closes this screen and anything else above MainActivity;
                    // SINGLE_TOP keeps that instance rather than creating a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Returning true stops the WebView from trying to load the custom scheme
                    // itself.
                    return true;
                }
                // false lets the WebView load ordinary links in place.
                return false;
            }
        });
        setContentView(webView);
        // The client is set before the first load, so links followed from that page go through the
        // check above.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

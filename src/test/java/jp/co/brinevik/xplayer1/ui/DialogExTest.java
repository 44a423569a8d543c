package jp.co.brinevik.xplayer1.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.brinevik.xplayer1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogExTest {

    @Test
    public void listProgressAndWebDialogsShowTheirPartsAndReportTheChoice() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        DialogInterface.OnClickListener record = (d, which) -> chosen.add(which);

        // a list
        Dialog list = new DialogEx.Builder(a).setItems(new CharSequence[] {"一", "二"}, record).show();
        assertEquals(View.GONE, list.findViewById(R.id.title).getVisibility());
        ((ListView) list.findViewById(R.id.items_layout)).performItemClick(null, 1, 1);
        assertFalse(list.isShowing());
        assertEquals(List.of(1), chosen);

        // progress
        DialogEx busy = new DialogEx.Builder(a).setShowProgess(true).setShowProgessLayout(true).setCancelable(false).show();
        new DialogEx.Builder(a).setMessage("次").create(); // a dialog built meanwhile keeps its own view
        busy.setProgress(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, busy.findViewById(R.id.progress).getVisibility());
        assertEquals(40, ((ProgressBar) busy.findViewById(R.id.progress_bar)).getProgress());

        // a web page whose script may open a link in the browser
        Dialog web = new DialogEx.Builder(a).setUrl("https://service.example/wv/recommend/1", true).show();
        WebView view = web.findViewById(R.id.help_webview);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("https://service.example/wv/recommend/1", shadowOf(view).getLastLoadedUrl());
        Object bridge = shadowOf(view).getJavascriptInterface("CallBrowzer");
        Method open = bridge.getClass().getMethod("doSomething", String.class);
        assertTrue(open.isAnnotationPresent(JavascriptInterface.class)); // else the page cannot call it
        open.setAccessible(true);
        open.invoke(bridge, "https://service.example/detail/1");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/detail/1", browser.getDataString());
        assertFalse(web.isShowing());
    }
}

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
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.utility.AppDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogExTest {

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void cannedDialogsShowTheirPartsAndReportTheChoice() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        DialogInterface.OnClickListener record = (d, which) -> chosen.add(which);

        // title, message and two of the three buttons
        AppDialogs.showHintDialog(a, record, record);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals("ヒント", text(hint, R.id.title));
        assertEquals(a.getString(R.string.dialog_hint_message), text(hint, R.id.message));
        assertEquals(View.GONE, hint.findViewById(R.id.negativeButton).getVisibility());
        assertEquals("今後表示しない", text(hint, R.id.neutralButton));
        hint.findViewById(R.id.neutralButton).performClick();
        assertFalse(hint.isShowing());

        // a list
        Dialog list = new DialogEx.Builder(a).setItems(new CharSequence[] {"一", "二"}, record).show();
        assertEquals(View.GONE, list.findViewById(R.id.title).getVisibility());
        ((ListView) list.findViewById(R.id.items_layout)).performItemClick(null, 1, 1);
        assertFalse(list.isShowing());
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL, 1), chosen);

        // progress
        DialogEx busy = new DialogEx.Builder(a).setShowProgess(true).setShowProgessLayout(true).setCancelable(false).show();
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

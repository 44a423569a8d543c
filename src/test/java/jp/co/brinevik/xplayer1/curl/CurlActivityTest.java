package jp.co.brinevik.xplayer1.curl;

import static jp.co.brinevik.xplayer1.ComicReaderTest.field;
import static jp.co.brinevik.xplayer1.ComicReaderTest.onGl;
import static jp.co.brinevik.xplayer1.ComicReaderTest.page;
import static jp.co.brinevik.xplayer1.ComicReaderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.List;

import jp.co.brinevik.xplayer1.AppHost;
import jp.co.brinevik.xplayer1.ComicGLSurfaceViewActivity;
import jp.co.brinevik.xplayer1.ComicReaderTest;
import jp.co.brinevik.xplayer1.MainActivity;
import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.content.ContentItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurlActivityTest {

    /** One frame; the x extent of each page quad drawn, in GL units, in drawing order. */
    static float[][] frame(CurlActivity a, CurlRenderer r, ComicReaderTest.Gl gl) {
        gl.vertices.clear();
        onGl(a, () -> r.onDrawFrame(gl.gl));
        float[][] x = new float[gl.vertices.size()][];
        for (int i = 0; i < x.length; i++) x[i] = new float[] {gl.vertices.get(i)[0], gl.vertices.get(i)[4]};
        return x;
    }

    static Intent rotate(ActivityController<?> c, String qualifier) {
        RuntimeEnvironment.setQualifiers(qualifier);
        c.configurationChange();
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void landscapeReaderShowsSpreadsSwitchesToOnePageAndHandsOverOnRotation() throws Exception {
        File dir = AppHost.freshSaveFolder();
        for (int i = 1; i <= 3; i++) write(new File(dir, "cs/" + i + ".png"), page(20));
        ContentItem item = new ContentItem();
        item.parseJson(new JSONObject().put("content_id", "c7sample").put("file_id", "7").put("content_type", "comic")
                .put("is_sample", 1).put("title", "cs"));
        item.setFilePath("cs");
        item.saveToLibrary(RuntimeEnvironment.getApplication(), true);
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity main = AppHost.startMain(null).get();
        ActivityController<CurlActivity> c = ComicReaderTest.open(main, "c7sample+7", CurlActivity.class);
        CurlActivity a = c.get();
        assertEquals(View.GONE, a.findViewById(R.id.bookmark_change).getVisibility());

        ComicReaderTest.Gl gl = new ComicReaderTest.Gl();
        CurlRenderer r = field(a, "renderer");
        View v = a.findViewById(R.id.back).getRootView();
        onGl(a, () -> {
            r.onSurfaceCreated(gl.gl, null);
            r.onSurfaceChanged(gl.gl, v.getWidth(), v.getHeight());
        });
        ComicReaderTest.waitFor(() -> frame(a, r, gl).length == 2);
        // the spread: page 1 on the right half, page 2 on the left, meeting in the middle
        float[][] x = frame(a, r, gl);
        assertEquals(0, x[0][0], 1e-4);
        assertEquals(-x[1][0], x[0][1], 1e-4);
        assertEquals(0, x[1][1], 1e-4);

        a.findViewById(R.id.curl_mode_off).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.curl_mode_on).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.curl_mode_off).getVisibility());
        x = frame(a, r, gl);
        assertEquals(-x[0][0], x[0][1], 1e-4); // one page, centred
        assertTrue(x[1][1] < -v.getWidth() / (float) v.getHeight() + 1e-4); // the next one waits off screen
        a.findViewById(R.id.curl_mode_on).performClick();
        x = frame(a, r, gl);
        assertEquals(0, x[0][0], 1e-4);

        // turned to portrait, the comic goes on in ComicGLSurfaceViewActivity, and back on landscape
        Intent next = rotate(c, "+port");
        assertEquals(ComicGLSurfaceViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of("c7sample", new File(dir, "cs").getPath(), true, true),
                List.of(next.getStringExtra("content_id"), next.getStringExtra("file_path"),
                        next.getBooleanExtra("is_sample", false), next.getBooleanExtra("configuration_changed", false)));
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertTrue(new File(dir, "cs/1.png").exists());
        ActivityController<ComicGLSurfaceViewActivity> portrait = AppHost.start(ComicGLSurfaceViewActivity.class, next);
        next = rotate(portrait, "+land");
        assertEquals(CurlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c7sample", next.getStringExtra("content_id"));
        portrait.pause().stop().destroy();
        assertTrue(new File(dir, "cs/1.png").exists());

        // the portrait reader opened from the download notification in landscape stays itself when turned to portrait
        ActivityController<ComicGLSurfaceViewActivity> fromNotice = AppHost.start(ComicGLSurfaceViewActivity.class,
                ComicReaderTest.downloadDone(item));
        assertNull(rotate(fromNotice, "+port"));
        assertFalse(fromNotice.get().isFinishing());

        // the sample's files go when the reader closes
        RuntimeEnvironment.setQualifiers("+land");
        c = AppHost.start(CurlActivity.class, next);
        c.get().findViewById(R.id.back).performClick();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, "cs").exists());
    }
}

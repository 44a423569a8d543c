/*
 * Waits in the background for a given delay, then on the UI thread clears overlay or label state
 * on whichever of four comic viewer activities its context is. The context is checked against each
 * activity type in turn, and any other context gets no action.
 */
package jp.co.brinevik.xplayer1.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.brinevik.xplayer1.ComicGLSurfaceViewActivity;
import jp.co.brinevik.xplayer1.ComicMultiTouchTabletViewActivity;
import jp.co.brinevik.xplayer1.ComicMultiTouchViewActivity;
import jp.co.brinevik.xplayer1.ComicViewActivity;

public final class ActivityRefreshTask extends AsyncTask<Integer, Integer, Void> {
    private Context context = null;

    public ActivityRefreshTask(Context context) {
        this.context = context;
    }

    @Override
    protected final Void doInBackground(Integer... sec) {
        try {
            Thread.sleep(sec[0]);
        } catch (InterruptedException e) {
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Void v) {
        if (ComicViewActivity.class.isInstance(context)) {
            ((ComicViewActivity)context).hideOverlay();
            ((ComicViewActivity)context).resetOverlay();
        } else if (ComicMultiTouchViewActivity.class.isInstance(context)) {
            ((ComicMultiTouchViewActivity)context).clearLabels();
            ((ComicMultiTouchViewActivity)context).clearBusy();
        } else if (ComicMultiTouchTabletViewActivity.class.isInstance(context)) {
            ((ComicMultiTouchTabletViewActivity)context).hideOverlay();
            ((ComicMultiTouchTabletViewActivity)context).resetOverlay();
        } else if (ComicGLSurfaceViewActivity.class.isInstance(context)) {
            ((ComicGLSurfaceViewActivity)context).clearPageLabels();
            ((ComicGLSurfaceViewActivity)context).clearBusy();
        }
    }
}

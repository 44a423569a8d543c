/*
 * Closes the reader when the back button on its overlay is tapped.
 */
package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

final class BackButtonListener implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Tapping this view finishes the activity at once, with no confirmation step.
        activity.finish();
    }

    /**
     * Set once in the constructor; this is the reader that gets finished.
     */
    final CurlActivity activity;

    BackButtonListener(CurlActivity activity)
    {
        this.activity = activity;
    }
}

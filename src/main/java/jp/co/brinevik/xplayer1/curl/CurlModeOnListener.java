/*
 * Click handler that switches the CurlActivity it was built with into curl mode each time its view
 * is clicked.
 */
package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

final class CurlModeOnListener implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Passes true here. CurlModeOffListener makes the same call with false.
        activity.setCurlMode(true);
    }

    final CurlActivity activity;

    CurlModeOnListener(CurlActivity activity)
    {
        this.activity = activity;
    }
}

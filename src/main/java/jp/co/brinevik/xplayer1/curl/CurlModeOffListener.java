/*
 * Click handler that switches the CurlActivity it was built with out of curl mode each time its
 * view is clicked.
 */
package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

final class CurlModeOffListener implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Counterpart of CurlModeOnListener: the same call, but with false.
        activity.setCurlMode(false);
    }

    final CurlActivity activity;

    CurlModeOffListener(CurlActivity activity)
    {
        this.activity = activity;
    }
}

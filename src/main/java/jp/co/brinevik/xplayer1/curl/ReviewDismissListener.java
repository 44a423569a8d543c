/*
 * Dismiss handler that finishes the CurlActivity it holds, so the screen closes together with the
 * dialog it is attached to.
 */
package jp.co.brinevik.xplayer1.curl;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

final class ReviewDismissListener implements OnDismissListener
{

    /**
     * Any dismissal of this dialog, however triggered, finishes the activity.
     */
    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        activity.finish();
    }

    final CurlActivity activity;

    ReviewDismissListener(CurlActivity activity)
    {
        this.activity = activity;
    }
}

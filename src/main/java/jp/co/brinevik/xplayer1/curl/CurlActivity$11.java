package jp.co.brinevik.xplayer1.curl;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

final class CurlActivity$11 implements OnDismissListener
{

    /**
     * Any dismissal of this dialog, however triggered, finishes the activity.
     */
    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        curlActivity.finish();
    }

    final CurlActivity curlActivity;

    CurlActivity$11(CurlActivity curlactivity)
    {
        curlActivity = curlactivity;
    }
}

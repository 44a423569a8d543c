package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

final class CurlActivity$8 implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Tapping this view finishes the activity at once, with no confirmation step.
        curlActivity.finish();
    }

    final CurlActivity curlActivity;

    CurlActivity$8(CurlActivity curlactivity)
    {
        curlActivity = curlactivity;
    }
}

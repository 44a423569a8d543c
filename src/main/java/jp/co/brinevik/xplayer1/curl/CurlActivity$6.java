package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

final class CurlActivity$6 implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Passes true here. CurlActivity$7 makes the same call with false.
        curlActivity.setCurlMode(true);
    }

    final CurlActivity curlActivity;

    CurlActivity$6(CurlActivity curlactivity)
    {
        curlActivity = curlactivity;
    }
}

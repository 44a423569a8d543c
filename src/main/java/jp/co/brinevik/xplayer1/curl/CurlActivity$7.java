package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

final class CurlActivity$7 implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Counterpart of CurlActivity$6: the same call, but with false.
        curlActivity.setCurlMode(false);
    }

    final CurlActivity curlActivity;

    CurlActivity$7(CurlActivity curlactivity)
    {
        curlActivity = curlactivity;
    }
}

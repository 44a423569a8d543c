package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.ComicPrefs;

final class CurlActivity$5 implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Preview copies cannot be bookmarked. Only an error toast is shown and nothing is stored.
        if (curlActivity.isPreview)
        {
            ToastHelper.makeText(curlActivity.getApplicationContext(), ResourceUtil.getString2(view.getContext(), R.string.E0018), 0).show();
        } else
        {
            // Tapping toggles the bookmark on the current page. The lookup uses comicId and page
            // only, while add and remove also pass leafId.
            if (ComicPrefs.hasBookmark(view.getContext(), curlActivity.comicId, curlActivity.currentPage()))
            {
                ComicPrefs.removeBookmark(view.getContext(), curlActivity.comicId, curlActivity.leafId, curlActivity.currentPage());
                ToastHelper.makeText(curlActivity.getApplicationContext(), ResourceUtil.getString2(view.getContext(), R.string.I0009), 0).show();
                curlActivity.bookmarkButton.setImageResource(R.drawable.add_bookmark_icon);
                // Returning here stops the add branch from re-adding the bookmark that was just
                // removed.
                return;
            }
            ComicPrefs.addBookmark(view.getContext(), curlActivity.comicId, curlActivity.leafId, curlActivity.currentPage());
            ToastHelper.makeText(curlActivity.getApplicationContext(), ResourceUtil.getString2(view.getContext(), R.string.I0008), 0).show();
            curlActivity.bookmarkButton.setImageResource(R.drawable.re_bookmark_icon);
        }
    }

    final CurlActivity curlActivity;

    CurlActivity$5(CurlActivity curlactivity)
    {
        curlActivity = curlactivity;
    }
}

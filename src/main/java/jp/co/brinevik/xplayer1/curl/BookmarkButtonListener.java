/*
 * Handles the bookmark button on the reader overlay. It reads isSample, contentId, userId and
 * currentPage() from CurlActivity, and it stores or removes the bookmark through ComicPrefs. It
 * then shows a toast and switches the button icon, using the same icon mapping as
 * CurlActivity.showBookmarkState.
 */
package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.ComicPrefs;

final class BookmarkButtonListener implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Samples cannot be bookmarked. Only an error toast is shown and nothing is stored.
        if (activity.isSample)
        {
            // The message string is read through the view's context, while the toast is shown with
            // the application context.
            ToastHelper.makeText(activity.getApplicationContext(), ResourceUtil.getString(view.getContext(), R.string.E0018), Toast.LENGTH_SHORT).show();
        } else
        {
            // Tapping toggles the bookmark on the current page. The lookup uses contentId and page
            // only, while add and remove also pass userId.
            if (ComicPrefs.hasBookmark(view.getContext(), activity.contentId, activity.currentPage()))
            {
                ComicPrefs.removeBookmark(view.getContext(), activity.contentId, activity.userId, activity.currentPage());
                ToastHelper.makeText(activity.getApplicationContext(), ResourceUtil.getString(view.getContext(), R.string.I0009), Toast.LENGTH_SHORT).show();
                activity.bookmarkButton.setImageResource(R.drawable.add_bookmark_icon);
                // Returning here stops the add branch from re-adding the bookmark that was just
                // removed.
                return;
            }
            // Reached only when no bookmark exists for this contentId and page.
            ComicPrefs.addBookmark(view.getContext(), activity.contentId, activity.userId, activity.currentPage());
            ToastHelper.makeText(activity.getApplicationContext(), ResourceUtil.getString(view.getContext(), R.string.I0008), Toast.LENGTH_SHORT).show();
            // re_bookmark_icon marks a page that already has a bookmark, and add_bookmark_icon one
            // that does not; showBookmarkState uses the same pairing.
            activity.bookmarkButton.setImageResource(R.drawable.re_bookmark_icon);
        }
    }

    /**
     * Set once in the constructor; every click reads the activity's current state through it.
     */
    final CurlActivity activity;

    BookmarkButtonListener(CurlActivity activity)
    {
        this.activity = activity;
    }
}

/*
 * Click handler for the activity's rotate button that toggles the auto-rotate setting stored in
 * ComicPrefs. It reads the current value through the clicked view's context. It then sets the
 * matching icon, shows a short toast, saves the opposite value and sets the activity's orientation
 * lock to match.
 */
package jp.co.brinevik.xplayer1.curl;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.ComicPrefs;

final class RotateButtonListener implements OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        // Flips the saved auto-rotate setting. The icon, toast, saved preference and orientation
        // lock all move together to the new state.
        if (ComicPrefs.isRotateEnabled(view.getContext()))
        {
            // rotateButton is read from the activity, so the activity must have assigned it before
            // this listener can be clicked.
            activity.rotateButton.setImageResource(jp.co.brinevik.xplayer1.R.drawable.norotate_icon);
            ToastHelper.makeText(view.getContext(), "\u81EA\u52D5\u56DE\u8EE2\u3092OFF\u306B\u3057\u307E\u3057\u305F", Toast.LENGTH_SHORT).show();
            ComicPrefs.setRotateEnabled(view.getContext(), false);
            // Orientation is locked exactly when auto-rotate is off. Keep this argument the
            // opposite of the value saved just above.
            activity.setOrientationLocked(true);
        } else
        {
            activity.rotateButton.setImageResource(jp.co.brinevik.xplayer1.R.drawable.rotate_icon);
            ToastHelper.makeText(view.getContext(), "\u81EA\u52D5\u56DE\u8EE2\u3092ON\u306B\u3057\u307E\u3057\u305F", Toast.LENGTH_SHORT).show();
            ComicPrefs.setRotateEnabled(view.getContext(), true);
            activity.setOrientationLocked(false);
        }
    }

    final CurlActivity activity;

    RotateButtonListener(CurlActivity activity)
    {
        this.activity = activity;
    }
}

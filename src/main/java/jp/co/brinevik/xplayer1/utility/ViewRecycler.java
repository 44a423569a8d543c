/*
 * Walks a view tree depth first and drops each ImageView's drawable, so the view no longer
 * references its bitmap.
 */
package jp.co.brinevik.xplayer1.utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Before a list cell is bound again, the images it still shows are let go, so the old bitmaps
 * can be freed. The bitmaps themselves are not recycled, as the image cache may share them.
 */
public final class ViewRecycler {

	/**
	 * Clears every ImageView in the view's tree. A null view is left alone.
	 */
	public static void recycle(View view) {
		// ImageView subclasses such as ImageViewEx are cleared too; only ViewGroups are descended
		// into.
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recycle(group.getChildAt(i));
			}
		}
	}
}

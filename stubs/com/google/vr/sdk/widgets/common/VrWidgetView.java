// A stand-in for the VR widget base view of the VR SDK, which no Maven repository used here
// serves. Written from this app's calls only: a plain FrameLayout with an info icon and a goggle
// (stereo mode) button, no VR rendering.
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrWidgetView extends FrameLayout {

    /**
     * Display mode values as passed to onDisplayModeChanged.
     */
    public static class DisplayMode {
        public static final int EMBEDDED = 1;
        public static final int FULLSCREEN_STEREO = 3;
    }

    private final ImageView infoButton;

    private int displayMode = DisplayMode.EMBEDDED;

    public VrWidgetView(Context context) {
        this(context, null);
    }

    public VrWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoButton = new ImageView(context);
        infoButton.setImageResource(android.R.drawable.ic_dialog_info);
        addView(infoButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        // The goggle button in the bottom right corner enters stereo mode, and leaves it again.
        ImageView goggleButton = new ImageView(context);
        goggleButton.setImageResource(android.R.drawable.ic_menu_view);
        goggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayMode = displayMode == DisplayMode.FULLSCREEN_STEREO ? DisplayMode.EMBEDDED : DisplayMode.FULLSCREEN_STEREO;
                onDisplayModeChanged(displayMode);
            }
        });
        addView(goggleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * Called after the goggle button changed the display mode.
     */
    protected void onDisplayModeChanged(int newDisplayMode) {
    }

    /**
     * Shows or hides the info icon in the top corner.
     */
    public void setInfoButtonEnabled(boolean enabled) {
        infoButton.setVisibility(enabled ? VISIBLE : GONE);
    }
}

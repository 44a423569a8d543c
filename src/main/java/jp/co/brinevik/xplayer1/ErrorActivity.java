/*
 * Shows an error screen built from intent extras and ends the app process when the screen is left.
 * onCreate fills in a message and a url line and applies optional text colour, background and icon
 * choices. The Back key opens the home screen and then kills the process, and onStop kills the
 * process too, so leaving this screen does not return to earlier activities.
 */
package jp.co.brinevik.xplayer1;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.brinevik.xplayer1.utility.FontSizes;

public class ErrorActivity extends Activity {

    /**
     * Set in onCreate and used only to pick the url text size.
     */
    boolean isLandscape = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Defaults to true, so Back up and multiple events are consumed with no action.
        boolean result = true;

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // Opens the home screen first and then kills the process. Only the down event
                // acts, so one press triggers this once.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                super.finish();
                break;
            case KeyEvent.ACTION_UP:
            case KeyEvent.ACTION_MULTIPLE:
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
            }
            break;
        default:
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.error);

        Resources res = getResources();
        try {
            isLandscape =
                res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String message = super.getIntent().getStringExtra("message");
        String url = super.getIntent().getStringExtra("url");
        String character = super.getIntent().getStringExtra("char");
        String background = super.getIntent().getStringExtra("background");
        String icon = super.getIntent().getStringExtra("icon");

        TextView messageView = (TextView)super.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(message);
            // A char of "black" gives black text and a missing char gives red; any other value
            // keeps the layout's colour.
            if (character != null) {
                if (character.equals("black")) {
                    messageView.setTextColor(Color.BLACK);
                }
            }
            else {
                messageView.setTextColor(Color.RED);
            }
        }

        // Only the value "white" changes the background; any other value keeps the layout's
        // background.
        if (background != null) {
            if (background.equals("white")) {
                View root = findViewById(R.id.root_layout);
                root.setBackgroundColor(Color.WHITE);
            }
        }

        if (icon != null) {
            if (icon.equals("download")) {
                ImageView img = (ImageView)findViewById(R.id.attention);
                img.setImageResource(R.drawable.download);
            }
        }

        TextView urlView = (TextView)super.findViewById(R.id.url);
        // A null url leaves the view as laid out. An empty one hides it but keeps its space, and
        // any non-null url gets the title font size for the current orientation.
        if (url != null) {
            if (url.length() > 0) {
                urlView.setText(url);
            }
            else {
                urlView.setVisibility(View.INVISIBLE);
            }

            urlView.setTextSize(FontSizes.getTitleSize(isLandscape));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any stop, including a switch to another app, kills the process.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.finish();
    }

}

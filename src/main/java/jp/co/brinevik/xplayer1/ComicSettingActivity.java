/*
 * Shows nine screen positions with the action label saved for each and lets the user reassign the
 * top and bottom actions by swapping them between positions. Labels live in the "SettingActivity"
 * shared preferences under position keys; onCreate fills in defaults for five positions, then
 * loadSettings copies all nine into two maps, key to label and label to key. A configurable
 * position opens a choice dialog, and the chosen label moves there while the position that held it
 * takes the old label. The menu key slides a panel in and out, and back closes that panel before
 * it closes the screen.
 */
package jp.co.brinevik.xplayer1;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.brinevik.xplayer1.ui.DialogEx;

public class ComicSettingActivity extends BaseActivity implements Animation.AnimationListener {

	private String              topLeftLabel = null;
	private String              topRightLabel = null;
	private String              topCenterLabel = null;
	private String              centerLeftLabel = null;
	private String              centerRightLabel = null;
	private String              centerCenterLabel = null;
	private String              bottomLeftLabel = null;
	private String              bottomRightLabel = null;
	private String              bottomCenterLabel = null;
	
	/**
	 * Position key to its current label, rebuilt from preferences by loadSettings.
	 */
	private HashMap             labelsByKey = new HashMap();
	/**
	 * Label to the position key holding it, used to find which position a chosen label is taken
	 * from; entries are only ever put, so when several positions share a label the last one put
	 * wins.
	 */
	private HashMap             keysByLabel = new HashMap();
	private HashMap             viewIds = new HashMap();
	private HashMap             textViews = new HashMap();
	
	private TranslateAnimation  showAnimation = null;
	private TranslateAnimation  hideAnimation = null;
	/**
	 * 0 while the panel is hidden, 1 while it is shown or sliding in.
	 */
	private int                 menuState = 0;
	private SharedPreferences   prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	private LinearLayout        panel = null;
	private FrameLayout         root = null;
	
	/**
	 * Reads each position's label, using 設定不可 when a key is missing, and refreshes both maps; it
	 * must run again after each commit so the maps match what was saved.
	 */
	private void loadSettings() {
		
		this.topLeftLabel      = this.prefs.getString("top_left",      "設定不可");
		this.topRightLabel     = this.prefs.getString("top_right",     "設定不可");
		this.topCenterLabel    = this.prefs.getString("top_center",    "設定不可");

		this.centerLeftLabel   = this.prefs.getString("center_left",   "設定不可");
		this.centerRightLabel  = this.prefs.getString("center_right",  "設定不可");
		this.centerCenterLabel = this.prefs.getString("center_center", "設定不可");

		this.bottomLeftLabel   = this.prefs.getString("bottom_left",   "設定不可");
		this.bottomRightLabel  = this.prefs.getString("bottom_right",  "設定不可");
		this.bottomCenterLabel = this.prefs.getString("bottom_center", "設定不可");

		this.labelsByKey.put("top_left", this.topLeftLabel);
		this.labelsByKey.put("top_right", this.topRightLabel);
		this.labelsByKey.put("top_center", this.topCenterLabel);
		this.labelsByKey.put("center_left", this.centerLeftLabel);
		this.labelsByKey.put("center_right", this.centerRightLabel);
		this.labelsByKey.put("center_center", this.centerCenterLabel);
		this.labelsByKey.put("bottom_left", this.bottomLeftLabel);
		this.labelsByKey.put("bottom_right", this.bottomRightLabel);
		this.labelsByKey.put("bottom_center", this.bottomCenterLabel);

		this.keysByLabel.put(this.topLeftLabel,      "top_left");
		this.keysByLabel.put(this.topRightLabel,     "top_right");
		this.keysByLabel.put(this.topCenterLabel,    "top_center");
		this.keysByLabel.put(this.centerLeftLabel,   "center_left");
		this.keysByLabel.put(this.centerRightLabel,  "center_right");
		this.keysByLabel.put(this.centerCenterLabel, "center_center");
		this.keysByLabel.put(this.bottomLeftLabel,   "bottom_left");
		this.keysByLabel.put(this.bottomRightLabel,  "bottom_right");
		this.keysByLabel.put(this.bottomCenterLabel, "bottom_center");

		return ;
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        		if (this.menuState == 1) {
        			this.menuState = 0;
                    // The end listener is attached only to the hide animation, so onAnimationEnd
                    // removes the panel after it slides out and never after it slides in.
                    this.hideAnimation.setAnimationListener(this);
    	            this.panel.startAnimation(this.hideAnimation);
        		} else {
                    super.finish();
        		}
        		handled = true ;
        		
        	} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
        		if (this.menuState == 0) {
        			this.menuState = 1;
        			// Removing before adding keeps the panel from being a child twice and puts it
        			// last, drawn on top of the other children.
        			this.root.removeView(this.panel);
        			this.root.addView(this.panel);
        			this.panel.setVisibility(View.VISIBLE);
        			this.panel.startAnimation(this.showAnimation);
        		} else {
        			this.menuState = 0;
                    this.hideAnimation.setAnimationListener(this);
    	            this.panel.startAnimation(this.hideAnimation);
        		}
        		handled = true;
        	}
        	
        }
        
        if (handled == false) {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
		this.panel.setVisibility(View.GONE);
		this.root.removeView(this.panel);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { ; }

    @Override
    public void onAnimationStart(Animation animation) { ; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		this.root = (FrameLayout)getLayoutInflater().inflate(R.layout.comic_setting, null);
		this.setContentView(this.root);
		// The panel is created with no children and is attached only when the menu key is pressed.
		this.panel = new LinearLayout(this);

		super.onCreate(savedInstanceState);
		
		// Slides from one parent height above down into place over 500 ms; fill-after keeps the
		// panel at the end position.
		this.showAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT,  0.0f);
		this.showAnimation.setDuration(500);
		this.showAnimation.setFillAfter(true);

		// The reverse: slides from its place up by one parent height, also over 500 ms.
		this.hideAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
		this.hideAnimation.setDuration(500);
		this.hideAnimation.setFillAfter(true);

		this.prefs = getSharedPreferences("SettingActivity", MODE_PRIVATE);
		this.prefs.getString("top_left", "設定不可");
		this.prefsEditor = this.prefs.edit();
		
		// A position still at 設定不可 gets its default action; the center row gets none, so those
		// three stay unassignable. The puts are committed together below.
		if (this.prefs.getString("top_left", "設定不可").equals("設定不可")) {
			this.prefsEditor.putString("top_left", "ページ一覧");
		}
		if (this.prefs.getString("top_center", "設定不可").equals("設定不可")) {
			this.prefsEditor.putString("top_center", "しおりを挟む/外す");
		}
		if (this.prefs.getString("top_right", "設定不可").equals("設定不可")) {
			this.prefsEditor.putString("top_right", "しおり一覧");
		}
		if (this.prefs.getString("bottom_left", "設定不可").equals("設定不可")) {
			this.prefsEditor.putString("bottom_left", "次へ");
		}
		if (this.prefs.getString("bottom_right", "設定不可").equals("設定不可")) {
			this.prefsEditor.putString("bottom_right", "前へ");
		}
		
		this.prefsEditor.commit();
        this.loadSettings();

        this.viewIds.put("top_left", R.id.top_left);
        this.viewIds.put("top_center", R.id.top_center);
        this.viewIds.put("top_right", R.id.top_right);
        this.viewIds.put("center_left", R.id.center_left);
        this.viewIds.put("center_center", R.id.center_center);
        this.viewIds.put("center_right", R.id.center_right);
        this.viewIds.put("bottom_left", R.id.bottom_left);
        this.viewIds.put("bottom_center", R.id.bottom_center);
        this.viewIds.put("bottom_right", R.id.bottom_right);

        // Each position's view is found through viewIds by the same key; a position labelled 設定不可
        // is greyed and gets no click listener, so with the defaults only the top row and bottom
        // left and right can be changed.
        Iterator it = this.labelsByKey.keySet().iterator();
        while (it.hasNext()) {
        	String key = (String)it.next();
        	TextView view = (TextView)this.findViewById((Integer)this.viewIds.get(key));
        	this.textViews.put(key, view);
        	view.setText((String)labelsByKey.get(key));
        	if (((String)labelsByKey.get(key)).equals("設定不可")) {
        		view.setBackgroundColor(Color.DKGRAY);
        	} else {
        		view.setOnClickListener(new PositionClickListener(key));
        	}
        }
    }
    
    /**
     * Opens a choice dialog for one position: the top positions choose among the three top labels
     * and bottom left/right among the two bottom labels, so with the defaults a swap stays inside
     * one group.
     */
    final class PositionClickListener implements View.OnClickListener {
    	
    	private String settingKey = null;

		public PositionClickListener(String key) {
			this.settingKey = key;
		}
		
		@Override public final void onClick(View v) {
			DialogEx.Builder builder = new DialogEx.Builder(ComicSettingActivity.this);
			ArrayList choices = new ArrayList();
			
			if (this.settingKey == "top_left" ||
				this.settingKey == "top_right" ||
				this.settingKey == "top_center") {

				choices.add("しおり一覧");
				choices.add("ページ一覧");
				choices.add("しおりを挟む/外す");
			}
			
			if (this.settingKey == "bottom_right" ||
				this.settingKey == "bottom_left") {
				
				choices.add("次へ");
				choices.add("前へ");
			}

			// When the key matches neither group, choices stays empty and the dialog has no items.
			final CharSequence[] items = (CharSequence[])choices.toArray(new CharSequence[choices.size()]);

			builder.setTitle("選択");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					// The old label is read before any change, so it can be handed to the position
					// that gives up the new one.
					String oldValue = (String)labelsByKey.get(PositionClickListener.this.settingKey);
					String newValue = (String)items[which];
					// Swaps labels: if top_left shows ページ一覧 and the user picks しおり一覧, held by
					// top_right, top_left then shows しおり一覧 and top_right ページ一覧. Picking the
					// current label finds this same key, so nothing changes. At most one choice
					// matches, since the labels in a group differ.
					for (Object k:choices) {
						String selected = (String)k;
						if (newValue.equals(selected) == false) continue;
						// display value
						((TextView)textViews.get(PositionClickListener.this.settingKey)).setText(newValue);
						// update setting
						ComicSettingActivity.this.prefsEditor.putString(PositionClickListener.this.settingKey, newValue);
						// the position that had the new value gets the old one
						String otherKey = (String)keysByLabel.get(newValue);
						((TextView)textViews.get(otherKey)).setText(oldValue);
						ComicSettingActivity.this.prefsEditor.putString(otherKey, oldValue);
						// Commit, then reload, so keysByLabel points each label at its new
						// position before the next swap.
						ComicSettingActivity.this.prefsEditor.commit();
						// reload settings
						ComicSettingActivity.this.loadSettings();
					}
				}
			});
			builder.show();
		}
	};
}

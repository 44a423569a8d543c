/*
 * Shows a black screen, then 750 ms later checks on the main thread whether the device is in
 * landscape. If so it passes the intent's extras to SampleVideoActivity when is_sample is set, or
 * to VideoActivity otherwise, fades across and finishes; if not, it only requests landscape
 * orientation.
 */
package jp.co.brinevik.xplayer1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class OrientationVideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageView iv = new ImageView(this);
		iv.setBackgroundResource(android.R.color.black);
		setContentView(iv);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		// Created in onResume on the main thread, so the posted check runs there; each onResume
		// starts a new delayed check.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(750);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Resources res = OrientationVideoActivity.this.getResources();
						boolean isLandscape = false;
						try {
						    // An exception leaves isLandscape false, so the code goes on to
						    // request landscape.
						    isLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
						} catch (Exception e){
						    e.printStackTrace();
						}
						
						if (isLandscape) {
							Intent intent = null;
							boolean isSample = OrientationVideoActivity.this.getIntent().getBooleanExtra("is_sample", false);
							if (isSample) {
								intent = new Intent(
										OrientationVideoActivity.this,
										SampleVideoActivity.class);
								intent.putExtra("file", OrientationVideoActivity.this.getIntent().getStringExtra("file"));
								intent.putExtra("AppEnd", OrientationVideoActivity.this.getIntent().getBooleanExtra("AppEnd", false));
								intent.putExtra("detail_page_url", OrientationVideoActivity.this.getIntent().getStringExtra("detail_page_url"));
							} else {
								intent = new Intent(
										OrientationVideoActivity.this,
										VideoActivity.class);
								intent.putExtra("filepath", OrientationVideoActivity.this.getIntent().getStringExtra("filepath"));
								intent.putExtra("filename", OrientationVideoActivity.this.getIntent().getStringExtra("filename"));
								intent.putExtra("id", OrientationVideoActivity.this.getIntent().getStringExtra("id"));
								intent.putExtra("content_id", OrientationVideoActivity.this.getIntent().getStringExtra("content_id"));
								// VideoActivity always gets resume set to true; the sample player
								// gets no resume extra.
								intent.putExtra("resume", true);
								intent.putExtra("decryption_key", OrientationVideoActivity.this.getIntent().getStringExtra("decryption_key"));
								intent.putExtra("AppEnd", OrientationVideoActivity.this.getIntent().getBooleanExtra("AppEnd", false));
							}
							// Both players also read these.
							intent.putExtra("is_vr", OrientationVideoActivity.this.getIntent().getBooleanExtra("is_vr", false));
							intent.putExtra("vr_type", OrientationVideoActivity.this.getIntent().getStringExtra("vr_type"));
							startActivity(intent);
							OrientationVideoActivity.this.overridePendingTransition(
									R.anim.activity_fadein,
									R.anim.activity_fadeout);		
							finish();
						} else {
							// Forwarding happens only in a later onResume run that finds the
							// device already in landscape.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				});
			};
		}).start();

	}

}

/*
 * Builds the settings screen from R.layout.setting_main and wires up each control it finds. The
 * back view closes the screen, the download switch stores an inverted Wi-Fi-only preference, the
 * storage row opens DirectorySettingActivity, and the privacy row opens a fixed web page. Each
 * view is looked up by id and skipped when absent, so a layout without it still loads.
 */
package jp.co.brinevik.xplayer1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.utility.AppDialogs;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

/**
 * 設定メイン画面
 */
public class SettingActivity extends GaActivity {

    // Push受信設定変更リスナ
    private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // isChecked is not read. Offline, the listener shows a connection error dialog with a
        // close button. Online, it shows the push-setting message built with setCancelable(false).
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (! HttpClient.isNetworkAvailable(getApplicationContext())) {
                new DialogEx.Builder(buttonView.getContext())
                        .setTitle(ResourceUtil.getString(buttonView.getContext(), R.string.connection_error_string))
                        .setMessage(ResourceUtil.getString(buttonView.getContext(), R.string.push_setting_net_connection_message))
                        .setPositiveButton(ResourceUtil.getString(buttonView.getContext(), R.string.dialog_close), null)
                        .show();
            } else {
                new DialogEx.Builder(SettingActivity.this)
                        .setMessage(ResourceUtil.getString(SettingActivity.this, R.string.push_setting_string))
                        .setCancelable(false)
                        .show();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Setting";
        setContentView(R.layout.setting_main);

        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Switch downloadSwitch = (Switch) findViewById(R.id.download_switch);
        if (downloadSwitch != null) {
            // 初期状態をセットする
            downloadSwitch.setChecked(! SettingPrefs.isWifiOnlyDownload(this));
            // 設定が変更されたときに保存する
            downloadSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on stores Wi-Fi-only false and passes true to the Wi-Fi
                    // dialog helper. Turning it off stores true and passes false.
                    SettingPrefs.setWifiOnlyDownload(buttonView.getContext(), ! isChecked);
                    AppDialogs.showWifiSettingDialog(buttonView.getContext(), isChecked);
                }
            });
        }

        // 保存先設定
        View changeDir = findViewById(R.id.change_dir);
        if (changeDir != null) {
            changeDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), DirectorySettingActivity.class);
                    startActivity(intent);
                }
            });
        }

        // プライバシーポリシー
        View privacyPolicy = findViewById(R.id.about_privacy_policy);
        if (privacyPolicy != null) {
            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page opens in whichever app handles ACTION_VIEW for this URI, not inside
                    // this app.
                    Uri uri = Uri.parse("https://privacy.example/policy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
    }
}

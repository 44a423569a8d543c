/*
 * Lists the settings screens by name and opens the one tapped. labels feeds an ArrayAdapter, and
 * the click position indexes targets, so the two arrays must keep the same length and order.
 */
package jp.co.brinevik.xplayer1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 設定メニュー。各設定画面へのリンクを並べる
 */
public class PreferenceLinkActivity extends BaseActivity {

    /** リンク先の画面 */
    private final Class[] targets = { SettingActivity.class, ComicSettingActivity.class, BookshelfNameEditActivity.class };
    /** targets と同じ並びの表示名 */
    private final String[] labels = { "設定", "コミック設定", "本棚の編集" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        // The adapter shows labels in array order, so list position i is labels[i].
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes targets directly; a label without a matching target would throw
                // ArrayIndexOutOfBoundsException here.
                startActivity(new Intent(PreferenceLinkActivity.this, targets[position]));
            }
        });
        setContentView(listView);
    }
}

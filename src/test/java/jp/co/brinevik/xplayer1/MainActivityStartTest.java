/*
 * Checks that starting MainActivity over a fresh save folder lists the local items the folder scan
 * finds: one image folder and one loose video file. The test writes the two items, starts the
 * activity through AppHost and reads the titles back from the grid's adapter. MainActivityTest
 * reuses shownTitles to read the grid after its own starts.
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertEquals;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.brinevik.xplayer1.content.ContentGroup;
import jp.co.brinevik.xplayer1.content.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /** The titles in the library list, in the order shown. */
    static List<String> shownTitles(MainActivity activity) {
        ListView list = activity.findViewById(R.id.grid);
        // ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are
        // added. Unwrapping it gives positions that count only shelves, and each shelf is a
        // ContentGroup of items.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<>();
        // the grid pads the shelf with empty rows past the data
        for (int i = 0; i < adapter.getCount(); i++) {
            ContentGroup group;
            try {
                // getCount can run past the data, so the first position whose getItem throws
                // IndexOutOfBoundsException ends the walk. Every position after it is treated as
                // padding.
                group = (ContentGroup) adapter.getItem(i);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            for (ContentItem item : group.items) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void startListsTheLocalItemsOfTheSaveFolder() throws Exception {
        File dir = AppHost.freshSaveFolder();
        File comic = new File(dir, "mycomic");
        comic.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(comic, "001.jpg"))) {
            out.write(new byte[] {1, 2, 3});
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip.mp4"))) {
            out.write(new byte[] {1, 2, 3});
        }
        MainActivity activity = AppHost.startMain(null).get();
        List<String> titles = shownTitles(activity);
        // Sorted so the check does not depend on the order in which the shelves show their items.
        Collections.sort(titles);
        assertEquals(List.of("clip.mp4", "mycomic"), titles);
    }
}

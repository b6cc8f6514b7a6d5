/*
 * Checks the recordings browser. Four three-byte files are written into the subfolder of Movies,
 * the list screen is opened through the playback button, and only the .mp4 and .jpg files must be
 * listed. With one file selected, play and delete appear, and a confirmed play starts a view
 * intent carrying a file-provider content URI with a read grant. With a second file selected, play
 * hides, and a confirmed delete removes both files from disk and from the list, leaving neither
 * button shown.
 */
package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lormetor.vivacap.AppStart;

import java.io.File;
import java.io.FileOutputStream;

import kw.common.R;
import kw.ui.adapter.AdapterFile.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    @Test
    public void listsPlaysAndDeletesRecordings() throws Exception {
        // On Android the public Movies folder lies in external storage, where the file provider's
        // root points; Robolectric keeps the two apart unless told.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ActivityMain main = AppStart.launch();
        // The folder is filled before the list screen is built, and the first assertion expects
        // the files listed right after setup.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VivaCAP");
        folder.mkdirs();
        // notes.txt is the one file the list must leave out.
        for (String name : new String[] { "a.mp4", "b.jpg", "c.mp4", "notes.txt" }) {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            out.write(new byte[] { 1, 2, 3 });
            out.close();
        }

        main.findViewById(R.id.btPlayback).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityFileList screen = Robolectric.buildActivity(ActivityFileList.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lvFileList);
        View play = screen.findViewById(R.id.ibtPlayFile);
        View delete = screen.findViewById(R.id.ibtDeleteFile);
        assertEquals("a.mp4 b.jpg c.mp4", names(list));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());

        // Position 0 is a.mp4, matching the order asserted by names above.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());
        play.performClick();
        yes();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.lormetor.vivacap.fileprovider", uri.getAuthority());
        assertEquals("a.mp4", uri.getLastPathSegment());
        // Without this flag the receiving viewer could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Two selected: delete only.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The second click adds b.jpg to the selection rather than replacing it, and play is
        // offered only while exactly one file is selected.
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        yes();
        assertFalse(new File(folder, "a.mp4").exists());
        assertFalse(new File(folder, "b.jpg").exists());
        assertTrue(new File(folder, "c.mp4").exists());
        assertEquals("c.mp4", names(list));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());
    }

    /**
     * Confirms the latest dialog through its positive button, then idles so the work the click
     * posted runs before the caller's checks.
     */
    private static void yes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(0);
    }

    /**
     * Joins the adapter's file names with single spaces; three items give "a.mp4 b.jpg c.mp4" and
     * an empty adapter gives "".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i > 0 ? " " : "").append(((FileItem) list.getAdapter().getItem(i)).szFileName);
        }
        return names.toString();
    }
}

/*
 * Exercises the network box as the list and settings screens see it. A generated transport stream
 * feeds the box, and the scan must list one device of the HS602 type whose row shows its IP and a
 * live-stream switch that starts off. On the settings screen, RTMP is picked with a URL and key
 * and saved; the test then wipes the in-memory stream setting and reloads it to prove it was
 * stored. Lastly the row's switch is tapped, its progress dialog is awaited, and both the flag
 * read without a connection and the one read over a live connection must report upload on.
 */
package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.lormetor.vivacap.AppStart;


import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.device.DeviceHS602;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The HS602 network box as a user meets it: the scan lists it, its settings screen keeps an RTMP
 * URL and key, and the live-stream switch of its row turns the box's upload on.
 */
@RunWith(RobolectricTestRunner.class)
public class Hs602Test {
    /**
     * The RTMP target and key typed into the settings screen, then expected back both in memory
     * and after the reload.
     */
    private static final String URL = "rtmp://127.0.0.1/live";
    private static final String KEY = "stream-key-602";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rtmpSetOnItsScreenAndTheSwitchTurnsUploadOn() throws Exception {
        // Builds a 1280x720 transport stream in the temporary folder as the box's input.
        AppStart.makeTs(tmp.getRoot(), "1280x720", 4);
        System.setProperty("vivacap.hs602", "1");
        CommonData.sSearchHS602 = true; // the application leaves the network search to its caller

        ActivityMain main = AppStart.launch();
        ListView list = (ListView) main.findViewById(R.id.lvDeviceList);
        assertEquals(1, list.getAdapter().getCount());
        DeviceBasic device = CommonData.sDeviceList.get(0);
        assertEquals(DeviceBasic.DeviceType.DEVICE_TYPE_HS602, device.getDeviceType());
        View row = list.getChildAt(0);
        assertTrue(AppStart.rowText(row), AppStart.rowText(row).contains("IP : 127.0.0.1"));
        Switch live = (Switch) row.findViewById(R.id.swLiveStream);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertFalse(live.isChecked());

        // Settings: choose RTMP, type the URL and key, save.
        row.findViewById(R.id.btDeviceSetting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityDeviceSetting screen = Robolectric.buildActivity(ActivityDeviceSetting.class, intent).setup().get();
        AppStart.idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStream).getVisibility());
        Spinner website = (Spinner) screen.findViewById(R.id.spWebsite);
        // The RTMP entry is found by its text rather than its position; if it appeared twice, the
        // last match would be selected.
        for (int i = 0; i < website.getCount(); i++) {
            if ("RTMP".equals(website.getItemAtPosition(i))) website.setSelection(i);
        }
        AppStart.idle(100);
        assertEquals("RTMP", website.getSelectedItem());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStreamWebsiteURL).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStreamUploadKey).getVisibility());
        ((EditText) screen.findViewById(R.id.etWebsiteURL)).setText(URL);
        ((EditText) screen.findViewById(R.id.etUploadKey)).setText(KEY);
        screen.findViewById(R.id.btSave).performClick();
        // Waits up to 60 s, in 100 ms idle steps, for the save to finish the screen.
        for (long end = System.currentTimeMillis() + 60000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            AppStart.idle(100);
        }
        assertTrue(screen.isFinishing());
        assertSame(device, CommonData.sTargetDevice);
        // After RTMP is chosen, the device reports stream type 0.
        assertEquals(0, device.getStreamType());
        assertEquals(URL, device.getStreamUploadURL());
        assertEquals(KEY, device.getStreamUploadKey());
        // The settings are shared in memory: put others there, then read the stored file.
        device.setStreamSetting(1, "", "", "", "", "");
        // The call above put type 1 and empty strings in memory, so type 0 and the URL and key can
        // only come back from the stored file.
        device.loadDeviceSetting(main);
        assertEquals(0, device.getStreamType());
        assertEquals(URL, device.getStreamUploadURL());
        assertEquals(KEY, device.getStreamUploadKey());

        // Back on the list: the row's switch sets the box up and turns its upload on.
        live.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Allows up to 90 s for the switch's setup work to close the progress dialog.
        AppStart.waitWhileShowing(progress, 90000);
        assertFalse(progress.isShowing());
        AppStart.idle(500);
        // A newer dialog than the progress one means the switch showed an error; its message goes
        // into the failure text.
        Dialog last = ShadowDialog.getLatestDialog();
        if (last != progress) fail("error shown: " + shadowOf((AlertDialog) last).getMessage());
        assertTrue(live.isChecked());
        // The false call is checked before any connection is made; the true call runs after
        // connect and is labelled as the box itself uploading, with disconnect in finally so a
        // failed assertion still closes the connection.
        assertTrue(device.isStreamUploadEnabled(false));
        DeviceHS602 box = (DeviceHS602) device;
        assertTrue(box.connect());
        try {
            assertTrue("the box uploads", box.isStreamUploadEnabled(true));
        } finally {
            box.disconnect();
        }
    }
}

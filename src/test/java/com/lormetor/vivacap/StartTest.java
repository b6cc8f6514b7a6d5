/*
 * Launches the app through AppStart.launch and checks what its first start leaves behind: a stored
 * common setting with version 1, a device ID that stays the same through another application
 * onCreate, a folder under the public movies directory, an empty device list and, on Back, an exit
 * question. A second test compares the navigation bar height that CommonUtils reports with the
 * framework's own dimension.
 */
package com.lormetor.vivacap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;

import kw.device.CommonData;
import kw.ui.ActivityMain;
import kw.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsScansAndAsksBeforeExit() throws Exception {
        ActivityMain main = AppStart.launch();

        JSONObject setting = new JSONObject(CommonUtils.ReadPrivateFile(main, "Setting", "DeviceBasicCommonSetting"));
        assertEquals(1, setting.getInt("Version"));
        String id = CommonData.DEVICE_ID;   // kept from one start to the next
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(id, CommonData.DEVICE_ID);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VivaCAP").isDirectory());
        // launch plugs in a USB device only when the board property names an HU319 board, so with
        // no board set the list is expected to stay empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.lvDeviceList)).getAdapter().getCount());

        // Back must be consumed, with true returned, and must leave an AlertDialog showing whose
        // message is the exit-question string.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.main_exit_app_or_not),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void navigationBarHeightIsInPixels() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        assertTrue(id > 0);
        // At xhdpi one dp is two pixels, so getDimensionPixelSize and the helper agree only if the
        // helper returns pixels, not dp.
        assertEquals(res.getDimensionPixelSize(id), CommonUtils.getVirtualButtonHeightPixel(RuntimeEnvironment.getApplication()));
    }
}

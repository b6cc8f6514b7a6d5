/*
 * Drives the device settings screen end to end under Robolectric. The app is launched with one
 * board chosen by a system property, and the settings screen is opened from that row's settings
 * button. The test checks the three stored defaults, changes each spinner, and moves the four
 * colour bars before resetting them with the default button, then saves. Finally it overwrites the
 * shared in-memory target device and reloads the settings into a freshly created device object, so
 * the last checks pass only if the save reached storage.
 */
package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormetor.vivacap.AppStart;

import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.device.DeviceHU369;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {
    @Test
    public void savesChoicesAndResetsColours() {
        // The board is chosen before launch; the row count check below expects exactly one device
        // from it.
        System.setProperty("vivacap.board", "HU369");
        ActivityMain main = AppStart.launch();
        ListView devices = (ListView) main.findViewById(R.id.lvDeviceList);
        assertEquals(1, devices.getAdapter().getCount());
        devices.getChildAt(0).findViewById(R.id.btDeviceSetting).performClick();
        // Robolectric records the intent instead of starting the screen, so the screen is built by
        // hand from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityDeviceSetting screen = Robolectric.buildActivity(ActivityDeviceSetting.class, intent).setup().get();
        AppStart.idle(100);

        // The stored defaults: HDMI, original size, high quality.
        Spinner input = (Spinner) screen.findViewById(R.id.spInputSource);
        Spinner output = (Spinner) screen.findViewById(R.id.spOutputSize);
        Spinner quality = (Spinner) screen.findViewById(R.id.spVideoQuality);
        assertEquals(screen.getString(R.string.common_video_source_hdmi_connector), input.getSelectedItem());
        assertEquals(screen.getString(R.string.common_video_size_original), output.getSelectedItem());
        assertEquals(screen.getString(R.string.common_video_high), quality.getSelectedItem());

        // An idle pass follows each change so the spinner's posted selection callback runs before
        // the next selection.
        input.setSelection(0);
        AppStart.idle(100);
        output.setSelection(1);
        AppStart.idle(100);
        quality.setSelection(0);
        AppStart.idle(100);
        assertEquals(screen.getString(R.string.common_video_source_component_connector), input.getSelectedItem());
        assertEquals("480p/576p", output.getSelectedItem());
        assertEquals(screen.getString(R.string.common_video_low), quality.getSelectedItem());

        int[] bars = { R.id.sbBrightness, R.id.sbContrast, R.id.sbHue, R.id.sbSaturation };
        int[] labels = { R.id.tvBrightnessValue, R.id.tvContrastValue, R.id.tvHueValue, R.id.tvSaturationValue };
        // SeekBar fires its change listener synchronously inside setProgress, which is why the hue
        // label already reads 40 without idling.
        for (int bar : bars) ((SeekBar) screen.findViewById(bar)).setProgress(40);
        assertEquals("40", ((TextView) screen.findViewById(R.id.tvHueValue)).getText().toString());
        screen.findViewById(R.id.btDefault).performClick();
        // Bars and labels are paired by index, so the two arrays must stay in the same order;
        // every pair must read 128 after the reset.
        for (int i = 0; i < bars.length; i++) {
            assertEquals(128, ((SeekBar) screen.findViewById(bars[i])).getProgress());
            assertEquals("128", ((TextView) screen.findViewById(labels[i])).getText().toString());
        }

        screen.findViewById(R.id.btSave).performClick();
        // Polls in 100 ms idle steps for up to 20 s; the assertion after the loop is what fails on
        // a timeout.
        for (long end = System.currentTimeMillis() + 20000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            AppStart.idle(100);
        }
        assertTrue(screen.isFinishing());

        // The setting is shared in memory: put other values there, then read the stored file.
        DeviceBasic shown = CommonData.sTargetDevice;
        // With the old defaults written into the shared object, a load that only returned memory
        // would yield HDMI, original and high instead of the saved choices.
        shown.setInputType(DeviceBasic.DEVICE_INPUT_TYPE_HDMI);
        shown.setOutputSize(DeviceBasic.DEVICE_OUTPUT_SIZE_ORIGINAL);
        shown.setVideoQuality(DeviceBasic.DEVICE_VIDEO_QUALITY_HIGH);
        DeviceHU369 device = DeviceHU369.createDevice((UsbManager) main.getSystemService(Context.USB_SERVICE));
        device.loadDeviceSetting(main);
        // Spinner position 0 of the input source maps to the YCbCr constant, position 1 of the
        // output size to 480/576, and position 0 of the quality to low.
        assertEquals(DeviceBasic.DEVICE_INPUT_TYPE_YCbCr, device.getInputType());
        assertEquals(DeviceBasic.DEVICE_OUTPUT_SIZE_480or576, device.getOutputSize());
        assertEquals(DeviceBasic.DEVICE_VIDEO_QUALITY_LOW, device.getVideoQuality());
    }
}

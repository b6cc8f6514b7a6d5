package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.lormetor.vivacap.AppStart;

import kw.common.R;
import kw.device.DeviceBasic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void changesAreStoredAndReadBack() {
        ActivityMain main = AppStart.launch();
        main.findViewById(R.id.btSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        CheckBox allDevices = (CheckBox) screen.findViewById(R.id.cbEnableAllDevices);
        CheckBox hardwareDecoding = (CheckBox) screen.findViewById(R.id.cbHardwareDecoding);
        CheckBox swEncoding = (CheckBox) screen.findViewById(R.id.cbForcedSwEncodingVideo);
        assertTrue(allDevices.isChecked());
        assertTrue(hardwareDecoding.isChecked());
        assertFalse(swEncoding.isChecked());

        allDevices.performClick();
        hardwareDecoding.performClick();
        swEncoding.performClick();

        // Back to the defaults in memory, then read what the screen stored.
        DeviceBasic.sCommonSetting = new DeviceBasic.CommonSetting();
        DeviceBasic.ReadCommonSetting(screen);
        assertEquals(0, DeviceBasic.sCommonSetting.mEnableAllDevices);
        assertFalse(DeviceBasic.sCommonSetting.mIsHardwareDecoding);
        assertTrue(DeviceBasic.sCommonSetting.mIsForcedSwEncodingVideo);
    }
}

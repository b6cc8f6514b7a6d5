/*
 * Checks that launching the app with the HU369 board selected lists exactly one device, named "HD
 * Video Cap Pro", and that its settings button opens ActivityDeviceSetting with the expected
 * spinner entries. The test follows the intent recorded by the main activity's shadow into a
 * separately built settings activity. Each spinner's entries are compared in order by
 * assertSpinner, which reads every adapter item as a string.
 */
package kw.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lormetor.vivacap.AppStart;

import kw.common.R;
import kw.ui.ActivityDeviceSetting;
import kw.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UthScanTest {
    @Test
    public void scanListsTheHu369BoxAndItsSettingsReadTheBoard() {
        // The board is chosen before launching, because the list is checked straight after launch
        // with no further step in between.
        System.setProperty("vivacap.board", "HU369");
        ActivityMain main = AppStart.launch();

        ListView list = (ListView) main.findViewById(R.id.lvDeviceList);
        assertEquals(1, list.getAdapter().getCount());
        // getChildAt counts only rows the list has already laid out, so the row must exist once
        // launch returns.
        View row = list.getChildAt(0);
        assertEquals("HD Video Cap Pro", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());

        row.findViewById(R.id.btDeviceSetting).performClick();
        // Robolectric only records started activities, so the settings screen has to be built by
        // hand from this recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDeviceSetting.class.getName(), intent.getComponent().getClassName());
        // Building from the same intent hands the settings screen whatever extras the click put in
        // it.
        ActivityDeviceSetting setting = Robolectric.buildActivity(ActivityDeviceSetting.class, intent).setup().get();
        AppStart.idle(0);

        // The board's two inputs, the sizes that its 720p signal offers, and its three qualities.
        assertSpinner(setting, R.id.spInputSource, setting.getString(R.string.common_video_source_component_connector),
                setting.getString(R.string.common_video_source_hdmi_connector));
        assertSpinner(setting, R.id.spOutputSize, setting.getString(R.string.common_video_size_original), "480p/576p");
        assertSpinner(setting, R.id.spVideoQuality, setting.getString(R.string.common_video_low),
                setting.getString(R.string.common_video_medium), setting.getString(R.string.common_video_high));
    }

    /**
     * Order and count both matter: a spinner with an extra, missing or reordered entry fails, and
     * passing no items requires an empty spinner.
     */
    private static void assertSpinner(ActivityDeviceSetting screen, int id, String... items) {
        Spinner spinner = (Spinner) screen.findViewById(id);
        SpinnerAdapter adapter = spinner.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i).toString());
        }
        assertEquals(Arrays.asList(items), shown);
    }
}

/*
 * Makes a 640x360 transport-stream fixture, launches the app with the HU369 board, taps the first
 * device and builds ActivityPlay from the recorded intent. The test then fakes the surface
 * becoming ready and polls until the picture has been fitted into it. Each tap on the aspect
 * button is then checked to step the label and surface width through a fixed cycle that returns to
 * the original size. Finally the screen is torn down, and it is also built and torn down once more
 * in portrait.
 */
package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormetor.vivacap.AppStart;


import kw.common.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioTest {
    /**
     * JUnit deletes this folder after the test, so the fixture stream does not outlast the run.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void eachTapMovesToTheNextRatio() throws Exception {
        AppStart.makeTs(temp.getRoot(), "640x360", 4);
        System.setProperty("vivacap.board", "HU369");

        ActivityMain main = AppStart.launch();
        ((ListView) main.findViewById(R.id.lvDeviceList)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ActivityPlay> controller = Robolectric.buildActivity(ActivityPlay.class, intent).setup();
        ActivityPlay play = controller.get();

        // The window system's part: the surface is ready, which starts the capture.
        SurfaceView surface = (SurfaceView) play.findViewById(R.id.svRenderVideo);
        // Fires surfaceChanged on the holder's callbacks as if the window system had made a
        // 1280x720 surface.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1280, 720);
        // Once the stream's size is known the picture is fitted into the surface.
        for (long end = System.currentTimeMillis() + 60000; surface.getLayoutParams().width <= 0 && System.currentTimeMillis() < end; ) {
            // The wait ends after 60 seconds even if no width was ever set, and the assertions
            // below then fail.
            AppStart.idle(100);
        }
        // The 640x360 source scales by exactly 2 to fill the 1280x720 surface, so the original
        // size takes the whole surface.
        assertEquals(1280, surface.getLayoutParams().width);
        assertEquals(720, surface.getLayoutParams().height);

        TextView label = (TextView) play.findViewById(R.id.tvAspectRatio);
        View button = play.findViewById(R.id.imAspectRatio);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(play.getString(R.string.common_video_size_original), label.getText().toString());
        String[] ratios = { "16:9", "3:2", "4:3", play.getString(R.string.common_video_size_original) };
        // Height stays 720, so 16:9 gives 720*16/9 = 1280 and 4:3 gives 720*4/3 = 960; the last
        // tap comes back to the original 1280.
        int[] widths = { 1280, 1066, 960, 1280 };
        for (int i = 0; i < ratios.length; i++) {
            button.performClick();
            AppStart.idle(0);
            assertEquals(ratios[i], label.getText().toString());
            assertEquals(widths[i], surface.getLayoutParams().width);
            assertEquals(720, surface.getLayoutParams().height);
        }

        controller.pause().stop().destroy();
        // The controller's destroy does not mark an activity as finishing, so this holds only if
        // the screen called finish itself.
        assertTrue(play.isFinishing());

        // A tablet may first create the screen in portrait, where it builds no views.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        // Activities built after setQualifiers get the portrait configuration, and this build must
        // pass through its whole lifecycle without throwing.
        Robolectric.buildActivity(ActivityPlay.class, intent).setup().pause().stop().destroy();
    }
}

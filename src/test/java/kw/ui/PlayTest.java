package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import com.lormetor.vivacap.AppStart;

import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.device.DeviceHU369;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Live view of an HU369 box that captures a 640x360 TS with 48 kHz stereo AAC. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tapOnTheBoxShowsItsStreamPicturesAndSound() throws Exception {
        List<String> sound = Collections.synchronizedList(new ArrayList<String>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                sound.add(format.getSampleRate() + " Hz " + format.getChannelCount() + " ch"));
        ActivityMain main = launchWithTs(folder.getRoot());
        // Hardware decoding off, stored as the settings screen stores it: the pictures come to the
        // screen as bitmaps.
        DeviceBasic.sCommonSetting.mIsHardwareDecoding = false;
        DeviceBasic.SaveCommonSetting(main);

        ActivityController<ActivityPlay> play = openPlay(main);
        List<String> pictures = watchPictures(CommonData.sTargetDevice);
        waitFor(() -> pictures.size() >= 10 && !sound.isEmpty(), 60000);

        String info = ShadowToast.getTextOfLatestToast();
        assertTrue(info, info.contains(main.getString(R.string.common_video_resolution) + ": 640 x 360"));
        assertTrue(info, info.contains(main.getString(R.string.common_audio_channel) + ": 2"));
        assertTrue(info, info.contains(main.getString(R.string.common_audio_sample_rate) + ": 48000 Hz"));
        List<String> shown = new ArrayList<>(pictures);
        assertTrue(shown.size() >= 10);
        assertEquals(Collections.nCopies(shown.size(), "640x360"), shown);
        assertEquals("48000 Hz 2 ch", sound.get(0));

        // Left with its state saved ahead of onStop (Android before 9) and come back to: the box
        // delivers to this screen again, and the exit then releases it.
        play.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        showSurface(play);
        List<String> again = watchPictures(CommonData.sTargetDevice);
        waitFor(() -> again.size() >= 3, 30000);
        play.get().onBackPressed();
        play.pause().stop().destroy();
        Field track = ActivityPlay.class.getDeclaredField("sAudioTrack");
        track.setAccessible(true);
        assertNull(track.get(null));
    }

    /**
     * Makes a 640x360 TS with 48 kHz stereo AAC as the box's input, long enough that the box does
     * not loop it during a test, and starts the app with an HU369.
     */
    static ActivityMain launchWithTs(File dir) throws Exception {
        AppStart.makeTs(dir, "640x360", 20);
        System.setProperty("vivacap.board", "HU369");
        return AppStart.launch();
    }

    /** Taps the first box in the list and opens the play screen on a 1280x720 surface. */
    static ActivityController<ActivityPlay> openPlay(ActivityMain main) {
        ListView list = (ListView) main.findViewById(R.id.lvDeviceList);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlay.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityPlay> play = Robolectric.buildActivity(ActivityPlay.class, intent).setup();
        showSurface(play);
        return play;
    }

    /** The window system's part: a 1280x720 surface is ready. */
    static void showSurface(ActivityController<ActivityPlay> play) {
        SurfaceView view = (SurfaceView) play.get().findViewById(R.id.svRenderVideo);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 1280, 720);
        }
    }

    /**
     * Records the size of each picture that the device hands to the play screen's listener, which
     * still gets every call.
     */
    static List<String> watchPictures(DeviceBasic device) throws Exception {
        Field field = DeviceHU369.class.getDeclaredField("mEventListener");
        field.setAccessible(true);
        Object screen = field.get(device);
        assertNotNull("the play screen's listener", screen);
        List<String> pictures = Collections.synchronizedList(new ArrayList<String>());
        device.setListener((DeviceBasic.IEventListener) Proxy.newProxyInstance(
                DeviceHU369.IHU369EventListener.class.getClassLoader(),
                new Class<?>[] {DeviceHU369.IHU369EventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onReceiveVideo")) {
                        Bitmap picture = (Bitmap) args[0];
                        pictures.add(picture.getWidth() + "x" + picture.getHeight());
                    }
                    try {
                        return method.invoke(screen, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        return pictures;
    }

    /** Lets the main looper run what worker threads post until the condition holds or time is up. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            AppStart.idle(100);
        } while (!condition.call() && System.currentTimeMillis() < end);
    }
}

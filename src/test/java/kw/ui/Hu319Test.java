/*
 * Covers two capture boards fed from raw files that ffmpeg generates: a 720x480 YUYV test pattern
 * and a 48 kHz stereo sine tone, both handed to the app through system properties. Each test
 * starts in open, which launches the app, checks the single scanned row, and builds the play
 * screen. It then fires the surface callbacks by hand and waits for the toast that reports the
 * stream's size and rate. The snapshot test decodes the JPEG and samples two colour bars, then
 * puts a plain file where the folder was and checks that the button is enabled again. The record
 * test records about two seconds and reads the MP4's streams back with ffprobe; leave tears down
 * the play controller that open stores.
 */
package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormetor.vivacap.AppStart;
import com.lormetor.vivacap.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kw.device.CommonData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * HU319 boxes (EM28284 capture) as a user meets them: the scan lists the box, its play screen
 * shows the stream, the snapshot button writes a JPEG and the record button an MP4.
 */
@RunWith(RobolectricTestRunner.class)
public class Hu319Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open and torn down by leave; it is still null when a test fails before the screen is
     * built.
     */
    private ActivityController<ActivityPlay> play;
    /**
     * Both tests list this folder for their output, and the snapshot test replaces it with a plain
     * file.
     */
    private final File folder = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VivaCAP");

    @After
    public void leave() {
        // Pause, stop and destroy run in lifecycle order, and the idle afterwards lets posted work
        // finish before the next test.
        if (play != null) play.pause().stop().destroy();
        AppStart.idle(100);
    }

    @Test
    public void hu319aeSnapshotIsAJpegOfThePicture() throws Exception {
        ActivityPlay screen = open("HU319AE");

        screen.findViewById(R.id.imCaptureScreen).performClick();
        // A .jpg is taken only once its last two bytes are the JPEG end marker, so a file still
        // being written is skipped.
        File jpg = await("a snapshot", () -> {
            for (File f : folder.listFiles()) {
                if (f.getName().endsWith(".jpg") && endsWithEoi(f)) return f;
            }
            return null;
        });
        // The name must be four digits followed by six underscore-separated groups of one to three
        // digits, for example 1234_1_22_3_44_5_666.jpg.
        assertTrue(jpg.getName(), jpg.getName().matches("\\d{4}(_\\d{1,3}){6}\\.jpg"));
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(picture);
        assertEquals(720, picture.getWidth());
        assertEquals(480, picture.getHeight());
        // testsrc's blue and yellow bars
        assertNear(0x0000FF, picture.getPixel(315, 240));
        // Both points lie on the middle row; assertNear lets each channel differ by up to 47,
        // which absorbs JPEG's lossy compression.
        assertNear(0xFFFF00, picture.getPixel(405, 240));

        // A file where the folder belongs: no JPEG can be made, and the button comes back.
        for (File f : folder.listFiles()) f.delete();
        // The folder is emptied first because File.delete fails on a non-empty directory; the &&
        // makes the assertion fail if either step fails.
        assertTrue(folder.delete() && folder.createNewFile());
        View button = screen.findViewById(R.id.imCaptureScreen);
        button.performClick();
        // The private capture flag is read by reflection, and the await returns once the flag is
        // false, meaning the request has been handled.
        Field asked = ActivityPlay.class.getDeclaredField("mIsCaptureScreen");
        asked.setAccessible(true);
        await("the snapshot to be taken", () -> asked.getBoolean(screen) ? null : button);
        // A further second of idling gives the failed save time to enable the button again.
        AppStart.idle(1000);
        assertTrue(button.isEnabled());
    }

    @Test
    public void hu319e613RecordsAnMp4ThroughX264InRed() throws Exception {
        // Matches the 48 kHz two-channel PCM that open generates.
        AppStart.addPassThroughAacEncoder(48000, 2);
        ActivityPlay screen = open("HU319E613");
        // Reports 2,000,000 blocks, 1,000,000 of them free and available, for the folder, so the
        // screen sees free space before recording.
        ShadowStatFs.registerStats(folder, 2000000, 1000000, 1000000);

        screen.findViewById(R.id.imStartRecord).performClick();
        TextView duration = (TextView) screen.findViewById(R.id.tvRecordingDuration);
        // Zero-padded HH:MM:SS text orders correctly as a string; for example "00:00:10" compares
        // greater than "00:00:02".
        await("two seconds of recording", () -> duration.getText().toString().compareTo("00:00:02") >= 0 ? duration : null);
        TextView fps = (TextView) screen.findViewById(R.id.tvRecordingFPS);
        assertTrue(fps.getText().toString(), fps.getText().toString().endsWith(" FPS"));
        // ffff0000 is opaque red in ARGB.
        assertEquals("software encoding is shown in red", "ffff0000", Integer.toHexString(fps.getCurrentTextColor()));

        screen.findViewById(R.id.imStartRecord).performClick();
        View panel = screen.findViewById(R.id.llRecordInfoPanel);
        // The info panel disappearing marks the recording as closed, so the folder is listed only
        // after that.
        await("the recording to close", () -> panel.getVisibility() == View.GONE ? panel : null);
        File[] mp4 = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // Four digits, five two-digit groups and a trailing _1, for example
        // 1234_01_02_03_04_05_1.mp4.
        assertTrue(mp4[0].getName(), mp4[0].getName().matches("\\d{4}(_\\d{2}){5}_1\\.mp4"));
        // one line a stream: codec, type, [width, height,] frames
        String streams = ffprobe(mp4[0]);
        // (?s) lets .* span line ends, and the optional prefix lets the match start on any line;
        // the frame count must be at least 1.
        assertTrue(streams, streams.matches("(?s)(.*\n)?h264,video,720,480,[1-9]\\d*\n.*"));
        assertTrue(streams, streams.matches("(?s)(.*\n)?aac,audio,[1-9]\\d*\n.*"));
    }

    /** Starts the app with the board plugged in, checks the scan, taps the row and plays the surface. */
    private ActivityPlay open(String board) throws Exception {
        // ffmpeg runs in the temporary folder, so the relative outputs in.yuv and in.pcm land
        // where the properties below point.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=720x480:rate=30", "-t", "4",
                "-pix_fmt", "yuyv422", "-f", "rawvideo", "in.yuv");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-ac", "2",
                "-t", "4", "-f", "s16le", "in.pcm");
        System.setProperty("vivacap.board", board);
        System.setProperty("vivacap.yuv", new File(tmp.getRoot(), "in.yuv").getPath());
        System.setProperty("vivacap.pcm", new File(tmp.getRoot(), "in.pcm").getPath());
        CommonData.sScanDevice = true; // a new process scans on its first resume

        ActivityMain main = AppStart.launch();
        ListView list = (ListView) main.findViewById(R.id.lvDeviceList);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertTrue(AppStart.rowText(row), AppStart.rowText(row).startsWith("Video Cap"));
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlay.class.getName(), intent.getComponent().getClassName());

        play = Robolectric.buildActivity(ActivityPlay.class, intent).setup();
        SurfaceView surface = (SurfaceView) play.get().findViewById(R.id.svRenderVideo);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callback list is copied so that callbacks registering or removing themselves during
        // the calls do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
        }
        // Only a toast containing " x " counts as the stream information; any earlier toasts are
        // ignored.
        String info = await("the stream information", () -> {
            String text = ShadowToast.getTextOfLatestToast();
            return text != null && text.contains(" x ") ? text : null;
        });
        assertTrue(info, info.contains("720 x 480"));
        assertTrue(info, info.contains("48000 Hz"));
        return play.get();
    }

    private void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(tmp.getRoot()).inheritIO().start();
        // Each command gets up to 120 s and must exit with code 0.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    private String ffprobe(File file) throws Exception {
        File out = new File(tmp.getRoot(), "streams.csv");
        // csv=p=0 drops the section name, so each stream becomes one line of bare values, for
        // example h264,video,720,480,120.
        Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries",
                "stream=codec_type,codec_name,width,height,nb_frames", "-of", "csv=p=0", file.getPath())
                .redirectOutput(out).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    /**
     * Compares the blue, green and red bytes at shifts 0, 8 and 16, ignoring alpha; for example
     * 0x0000FF against 0x1010F0 passes, since the differences are 16, 16 and 15.
     */
    private static void assertNear(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(pixel), Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) < 48);
        }
    }

    private static boolean endsWithEoi(File file) throws Exception {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // A file shorter than four bytes cannot hold both the start marker and the end marker.
            if (in.length() < 4) return false;
            in.seek(in.length() - 2);
            return in.read() == 0xFF && in.read() == 0xD9;
        } finally {
            in.close();
        }
    }

    /** Lets the main looper run until the condition gives a value; fails after 60 s. */
    private static <T> T await(String what, Callable<T> condition) throws Exception {
        // Idles in 50 ms steps and checks the condition after each one; fail throws, so the final
        // return is never reached.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            AppStart.idle(50);
            T value = condition.call();
            if (value != null) return value;
        }
        fail("waited 60 s for " + what);
        return null;
    }
}

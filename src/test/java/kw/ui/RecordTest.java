/*
 * Records from the live view and checks the resulting file. The app is started through PlayTest's
 * helpers with a generated transport stream, a pass-through H.264 decoder with large input buffers
 * is registered, and free space is reported for Movies. The test waits for both extra-info
 * entries, taps record, and waits for at least three seconds of duration and a positive frame
 * rate. It then taps again and waits for the info panel to close. ffprobe's JSON must show exactly
 * two tracks: 640x360 H.264 and 48 kHz stereo AAC, each lasting the measured time within 1.5 s.
 */
package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.media.codec.H264Decoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

/** Recording an HU369 box's 640x360 TS with 48 kHz stereo AAC through the record and stop buttons. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordAndStopWriteAnMp4WithTheVideoAndSoundTracks() throws Exception {
        // Hardware decoding stays on, the app's default. Robolectric's decoder takes inputs of 512
        // bytes; a device's takes the KEY_MAX_INPUT_SIZE that the app asks for.
        ShadowMediaCodec.addDecoder(H264Decoder.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1000 * 1024, 1000 * 1024,
                (in, out) -> out.put(in)));
        ActivityMain main = PlayTest.launchWithTs(folder.getRoot());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        ShadowStatFs.registerStats(movies, 1000000, 500000, 500000); // 2 GB free
        ActivityController<ActivityPlay> controller = PlayTest.openPlay(main);
        ActivityPlay play = controller.get();
        DeviceBasic device = CommonData.sTargetDevice;
        // Recording starts only after the device reports non-null extra info at both index 0 and
        // index 1.
        PlayTest.waitFor(() -> device.getVideoExtraInfo(0) != null && device.getVideoExtraInfo(1) != null, 60000);

        View recordInfo = play.findViewById(R.id.llRecordInfoPanel);
        TextView duration = (TextView) play.findViewById(R.id.tvRecordingDuration);
        TextView fps = (TextView) play.findViewById(R.id.tvRecordingFPS);
        play.findViewById(R.id.imStartRecord).performClick();
        PlayTest.waitFor(() -> recordInfo.getVisibility() == View.VISIBLE, 20000);
        // The measured span starts when the panel appears; both track durations are compared
        // against it.
        long start = System.currentTimeMillis();
        PlayTest.waitFor(() -> duration.getText().toString().compareTo("00:00:03") >= 0, 30000);
        // waitFor also returns on timeout, so the condition is asserted again here.
        assertTrue(duration.getText().toString(), duration.getText().toString().compareTo("00:00:03") >= 0);
        assertTrue(fps.getText().toString(), Float.parseFloat(fps.getText().toString().replace(" FPS", "")) > 0);

        play.findViewById(R.id.imStartRecord).performClick();
        // Taken right after the stop tap; a value of 3.4 s, for example, accepts track durations
        // from 1.9 s to 4.9 s.
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        PlayTest.waitFor(() -> recordInfo.getVisibility() == View.GONE, 30000);
        assertEquals(View.GONE, recordInfo.getVisibility());

        File[] files = new File(movies, "VivaCAP").listFiles();
        assertNotNull(files);
        File mp4 = null;
        for (File file : files) {
            // Keeps the file matching four digits, five two-digit groups and _1; if several match,
            // the last one in listing order wins.
            if (file.getName().matches("\\d{4}(_\\d\\d){5}_1\\.mp4")) mp4 = file;
        }
        assertNotNull("no recording among " + Arrays.toString(files), mp4);

        File json = folder.newFile("probe.json");
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams", "-of", "json", mp4.getPath())
                .redirectOutput(json).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // ffprobe must exit with code 0 before its JSON is read.
        assertEquals(0, ffprobe.waitFor());
        JSONArray streams = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8")).getJSONArray("streams");
        assertEquals(2, streams.length());
        JSONObject video = streams.getJSONObject(0), audio = streams.getJSONObject(1);
        // No fixed stream order is assumed, so the pair is swapped when the first entry is not the
        // video stream.
        if (!video.getString("codec_type").equals("video")) {
            video = streams.getJSONObject(1);
            audio = streams.getJSONObject(0);
        }
        assertEquals("h264", video.getString("codec_name"));
        assertEquals(640, video.getInt("width"));
        assertEquals(360, video.getInt("height"));
        assertEquals("aac", audio.getString("codec_name"));
        assertEquals(48000, audio.getInt("sample_rate"));
        assertEquals(2, audio.getInt("channels"));
        assertEquals("video recorded for " + seconds + " s", seconds, video.getDouble("duration"), 1.5);
        assertEquals("sound recorded for " + seconds + " s", seconds, audio.getDouble("duration"), 1.5);
        controller.pause().stop().destroy();
    }
}

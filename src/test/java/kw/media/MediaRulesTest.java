package kw.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.lormetor.vivacap.AppStart;

import kw.media.codec.AACEncoder;
import kw.media.codec.H264Encoder;
import kw.media.muxer.MP4Muxer;
import kw.media.recoder.MP4Recorder;
import kw.media.recoder.TsRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the media layer: how the encoder finds parameter sets and frames in its output, the
 * sizes it refuses, the AAC configuration, the data the recorder refuses, how the recorders count
 * time and cut files, and the muxer's release.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    private static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static final byte[] SPS = b(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0xaa);
    private static final byte[] PPS = b(0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80);

    private static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = H264Encoder.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static byte[] parameterSet(byte[] encoded, boolean sps) throws Exception {
        return (byte[]) invoke("parseSPSPPS", new Class<?>[] { byte[].class, boolean.class }, encoded, sps);
    }

    private static Object field(Object frame, String name) throws Exception {
        Field field = frame.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(frame);
    }

    /** Each frame as its data, and whether it is a key frame. */
    private static void assertFrames(byte[] encoded, Object... dataAndKey) throws Exception {
        List<?> frames = (List<?>) invoke("parsePureFrame", new Class<?>[] { byte[].class }, encoded);
        assertEquals(dataAndKey.length / 2, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            assertArrayEquals((byte[]) dataAndKey[2 * i], (byte[]) field(frames.get(i), "mFrameData"));
            assertEquals(dataAndKey[2 * i + 1], field(frames.get(i), "mIsKeyFrame"));
        }
    }

    @Test
    public void encoderOutputIsSplitIntoParameterSetsAndLengthPrefixedSlices() throws Exception {
        // A key frame as x264 writes it: long start codes for SPS and PPS, short ones after.
        byte[] key = b(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0xaa, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80,
                0, 0, 1, 0x06, 0x05, 0xff, 0, 0, 1, 0x65, 0x88, 0x84, 0x00, 0x11,
                0, 0, 1, 0x65, 0x88, 0x90, 0x22, 0x33);
        assertArrayEquals(SPS, parameterSet(key, true));
        assertArrayEquals(PPS, parameterSet(key, false));
        assertFrames(key, b(0, 0, 0, 5, 0x65, 0x88, 0x84, 0x00, 0x11), true,
                b(0, 0, 0, 5, 0x65, 0x88, 0x90, 0x22, 0x33), true);

        // A set that no start code follows is not found.
        byte[] setsOnly = b(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0xaa, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80);
        assertArrayEquals(SPS, parameterSet(setsOnly, true));
        assertNull(parameterSet(setsOnly, false));

        byte[] p = b(0, 0, 0, 1, 0x41, 0x9a, 0x01, 0x02, 0x03);
        assertNull(parameterSet(p, true));
        assertFrames(p, b(0, 0, 0, 5, 0x41, 0x9a, 0x01, 0x02, 0x03), false);
        // A slice behind another unit is taken once.
        byte[] seiP = b(0, 0, 0, 1, 0x06, 0x05, 0xff, 0, 0, 0, 1, 0x41, 0x9a, 0x01, 0x02, 0x03);
        assertFrames(seiP, b(0, 0, 0, 5, 0x41, 0x9a, 0x01, 0x02, 0x03), false);

        // Hardware output: every unit type but a non-IDR slice counts as a key frame.
        Class<?>[] bytes = { byte[].class };
        assertEquals(true, invoke("isKeyFrame", bytes, b(0, 0, 0, 5, 0x65, 0x88, 0x84, 0x00, 0x11)));
        assertEquals(false, invoke("isKeyFrame", bytes, b(0, 0, 0, 5, 0x41, 0x9a, 0x01, 0x02, 0x03)));
    }

    @Test
    public void encoderRefusesSizesOffTheSixteenGridAndNoBitrate() {
        assertNull(H264Encoder.create(1920, 1080, 4000000, 30, 1, true));
        assertNull(H264Encoder.create(1280, 720, 0, 30, 1, true));
    }

    @Test
    public void aacConfigPacksTypeRateIndexAndChannels() {
        assertArrayEquals(b(0x11, 0x90), AACEncoder.GenAudioConfig((byte) 2, 48000, 2));
        assertArrayEquals(b(0x12, 0x08), AACEncoder.GenAudioConfig((byte) 2, 44100, 1));

        // The encoder's HE-AAC output at 44.1 kHz mono: an AAC LC core at 22.05 kHz, one channel.
        AppStart.addPassThroughAacEncoder(44100, 1);
        AACEncoder encoder = AACEncoder.create(44100, 1, 4096);
        assertTrue(encoder.encode(new byte[4096]));
        assertArrayEquals(b(0x13, 0x88), encoder.getConfig());
        encoder.release();
    }

    @Test
    public void muxerThatNeverStartedIsReleased() {
        MP4Muxer muxer = MP4Muxer.create(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.mp4").getPath());
        assertFalse(muxer.start());
        muxer.release();
    }

    @Test
    public void recorderRefusesDataWhenNotRecordingOrOfTheOtherKind() throws Exception {
        Class.forName("kw.jni.ffmpeg.TsParser"); // loads libffmpeg, which holds the x264 natives
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
        byte[] slice = b(0, 0, 0, 5, 0x65, 0x88, 0x84, 0x00, 0x11);
        byte[] aac = b(0xff, 0xf1, 0x4c, 0x80, 0x01, 0x3f, 0xfc, 0x21);
        byte[] pcm = new byte[4096];

        MP4Recorder recorder = new MP4Recorder();
        assertFalse(recorder.setupVideoWithEncodedData(1280, 720, SPS, PPS, 30));
        assertFalse(recorder.setupAudioWithEncodedData(48000, 2, 4096, true));
        assertFalse(recorder.addVideoEncodedData(slice, 0, 0, true));
        assertFalse(recorder.addAudioEncodedData(aac, 0, 0));
        assertNull(recorder.close());
        assertFalse(recorder.open(new File(dir, "missing").getPath(), "clip", false, 0));
        assertFalse(recorder.isRecording());

        // Encoded input: raw pictures and PCM are refused, and so is a second video setup.
        assertTrue(recorder.open(dir, "clip", false, 0));
        assertFalse(recorder.addVideoEncodedData(slice, 0, 0, true));
        assertTrue(recorder.setupVideoWithEncodedData(1280, 720, SPS, PPS, 30));
        assertTrue(recorder.setupAudioWithEncodedData(48000, 2, 4096, true));
        assertFalse(recorder.addVideoRawData(picture));
        assertFalse(recorder.addAudioRawData(pcm, 0, pcm.length));
        assertTrue(recorder.addVideoEncodedData(slice, 0, 0, true));
        assertTrue(recorder.addAudioEncodedData(aac, 0, 0));
        assertEquals(dir + "/clip_1.mp4", recorder.close());

        // Raw input: encoded frames are refused; a second setup ends the recording.
        assertTrue(recorder.open(dir, "raw", false, 0));
        assertTrue(recorder.setupVideoWithRawData(320, 240, 1000000, 30, 1, true));
        assertFalse(recorder.addVideoEncodedData(slice, 0, 0, true));
        assertFalse(recorder.setupVideoWithRawData(320, 240, 1000000, 30, 1, true));
        assertFalse(recorder.isRecording());

        // Opening while recording is refused and ends that recording.
        assertTrue(recorder.open(dir, "again", false, 0));
        assertFalse(recorder.open(dir, "again", false, 0));
        assertFalse(recorder.isRecording());
    }

    @Test
    public void encodedSoundWithoutDurationsCountsWholeFrames() throws Exception {
        AtomicLong reported = new AtomicLong(-1);
        MP4Recorder recorder = new MP4Recorder();
        recorder.setListener(new MP4Recorder.IMP4RecorderEventListener() {
            public void onError() {}
            public void onDurationIncreaseOneSec(long durationUs) { reported.compareAndSet(-1, durationUs); }
        });
        assertTrue(recorder.open(RuntimeEnvironment.getApplication().getCacheDir().getPath(), "sound", false, 0));
        assertTrue(recorder.setupVideoWithEncodedData(1280, 720, SPS, PPS, 30));
        assertTrue(recorder.setupAudioWithEncodedData(48000, 2, 4096, false));
        // video is written once more than 10 frames wait, and its first frame starts the file
        for (int i = 0; i < 11; i++) assertTrue(recorder.addVideoEncodedData(b(0, 0, 0, 5, 0x65, 0x88, 0x84, 0x00, 0x11), i * 33333L, 0, true));
        // 47 frames of 1024 samples at 48 kHz, 21333 us each, pass one second
        for (int i = 0; i < 47; i++) assertTrue(recorder.addAudioEncodedData(b(0x21, 0x10, 0x04), 0, 0));
        for (int i = 0; i < 500 && reported.get() < 0; i++) Thread.sleep(10);
        recorder.close();
        assertEquals(47 * 21333L, reported.get());
    }

    @Test
    public void videoOnlyRecordingGoesOnInANewFileAtTheCutLength() throws Exception {
        Class.forName("kw.jni.ffmpeg.TsParser"); // loads libffmpeg, which holds the x264 natives
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        int[] noise = new int[1280 * 720];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) noise[i] = random.nextInt();
        Bitmap picture = Bitmap.createBitmap(noise, 1280, 720, Bitmap.Config.RGB_565);
        AtomicBoolean failed = new AtomicBoolean();
        MP4Recorder recorder = new MP4Recorder();
        recorder.setListener(new MP4Recorder.IMP4RecorderEventListener() {
            public void onError() { failed.set(true); }
            public void onDurationIncreaseOneSec(long durationUs) {}
        });
        assertTrue(recorder.open(dir.getPath(), "cut", false, 0)); // cut at 10 MB
        // one frame a second, so each frame is a key frame
        assertTrue(recorder.setupVideoWithRawData(1280, 720, 4000000, 1, 1, true));
        File second = new File(dir, "cut_2.mp4");
        for (int i = 0; i < 200 && !second.exists(); i++) {
            assertTrue(recorder.addVideoRawData(picture));
            Thread.sleep(50);
        }
        assertTrue(second.exists());
        Thread.sleep(300);
        assertFalse(failed.get());
        assertEquals(new File(dir, "cut_1.mp4").getPath(), recorder.close());
    }

    @Test
    public void tsRecordingTimeStartsAgainWithEachFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        AtomicLong reported = new AtomicLong(-1);
        TsRecorder recorder = new TsRecorder(new TsRecorder.ITsRecorderEventListener() {
            public void OnDurationIncreaseOneSec(long aDuration) { reported.compareAndSet(-1, aDuration); }
            public void OnError() {}
        });
        byte[] packet = new byte[188];
        assertTrue(recorder.open(new File(dir, "a.ts").getPath()));
        assertTrue(recorder.addTsData(packet, 0, packet.length));
        recorder.close();
        Thread.sleep(2000);
        assertTrue(recorder.open(new File(dir, "b.ts").getPath()));
        for (int i = 0; i < 300 && reported.get() < 0; i++) {
            assertTrue(recorder.addTsData(packet, 0, packet.length));
            Thread.sleep(10);
        }
        recorder.close();
        // the second file's first whole second, not the time since the first file
        assertTrue(String.valueOf(reported.get()), reported.get() >= 0 && reported.get() < 1500000);
    }
}

/*
 * Robolectric tests of the device layer, steered mostly by system properties that choose a board,
 * an input resolution and the HS602 mode. restore clears those properties and puts a fresh
 * CommonSetting into DeviceBasic.sCommonSetting after each test, so one test's choices do not
 * carry into the next. The tests cover private file storage, the rewriting of the stored common
 * setting, board matching and search, output sizes and qualities, how demuxed H.264 reaches a
 * listener, a stop right after a start, and the parsing of the parser's media info string, which
 * is reached by reflection.
 */
package kw.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.valratro.lib.GALNORIA_EM28284;

import kw.device.DeviceBasic.DeviceType;
import kw.jni.device.Hs602Controller;
import kw.jni.ffmpeg.TsParser;
import kw.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the device layer: the stored settings, which board a device type accepts, the sizes and
 * qualities each device offers, how demuxed video reaches the recorder, and the parser's media
 * info.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    /**
     * The Robolectric application serves as the Context for private files and for the USB service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        System.clearProperty("vivacap.board");
        System.clearProperty("vivacap.resolution");
        System.clearProperty("vivacap.hs602");
        DeviceBasic.sCommonSetting = new DeviceBasic.CommonSetting();
    }

    /**
     * Builds an expected list to compare with the sizes and qualities a device returns; List
     * equality needs the same elements in the same order.
     */
    private static List<Integer> list(Integer... values) {
        return Arrays.asList(values);
    }

    /**
     * Sets the input resolution that the device calls are expected to follow, given as a
     * DEVICE_RESOLUTION code.
     */
    private static void resolution(int code) {
        System.setProperty("vivacap.resolution", String.valueOf(code));
    }

    @Test
    public void privateFilesKeepTheFirstLineAndAreReplacedOnWrite() {
        // A file that was never written reads as an empty string, not null. A read gives back only
        // the first line, and each write replaces the whole file.
        assertEquals("", CommonUtils.ReadPrivateFile(context, "RulesDir", "none"));
        CommonUtils.WritePrivateFile(context, "RulesDir", "file", "first line\nsecond line");
        assertTrue(new File(context.getFilesDir(), "RulesDir/file").isFile());
        assertEquals("first line", CommonUtils.ReadPrivateFile(context, "RulesDir", "file"));
        CommonUtils.WritePrivateFile(context, "RulesDir", "file", "x");
        assertEquals("x", CommonUtils.ReadPrivateFile(context, "RulesDir", "file"));
        CommonUtils.ClearPrivateFile(context, "RulesDir", "file");
        // TextUtils.isEmpty accepts both null and an empty string, so either result counts as
        // cleared.
        assertTrue(TextUtils.isEmpty(CommonUtils.ReadPrivateFile(context, "RulesDir", "file")));
    }

    /**
     * Parses the file Setting/DeviceBasicCommonSetting as JSON; JSONObject throws if the file is
     * empty or is not JSON.
     */
    private JSONObject storedCommonSetting() throws Exception {
        return new JSONObject(CommonUtils.ReadPrivateFile(context, "Setting", "DeviceBasicCommonSetting"));
    }

    /**
     * Checks that the stored file has version 1 and the three given values under the JSON keys
     * this test fixes.
     */
    private void assertStored(int enableAll, boolean hwDecoding, boolean forcedSw) throws Exception {
        JSONObject stored = storedCommonSetting();
        assertEquals(1, stored.getInt("Version"));
        assertEquals(enableAll, stored.getInt("EnableAllDevices"));
        assertEquals(hwDecoding, stored.getBoolean("IsHardwareDecoding"));
        assertEquals(forcedSw, stored.getBoolean("IsForcedSwEncodingVideo"));
    }

    @Test
    public void commonSettingFileIsRewrittenFromMemoryWhenMissingOtherOrIncomplete() throws Exception {
        // setting is the live object in DeviceBasic.sCommonSetting, so changes made through it are
        // what ReadCommonSetting writes out and what it fills.
        DeviceBasic.CommonSetting setting = DeviceBasic.sCommonSetting;
        setting.mEnableAllDevices = 0;
        setting.mIsHardwareDecoding = false;
        setting.mIsForcedSwEncodingVideo = true;

        // A missing file is written from the values in memory.
        assertTrue(new File(context.getFilesDir(), "Setting/DeviceBasicCommonSetting").delete());
        DeviceBasic.ReadCommonSetting(context);
        assertStored(0, false, true);

        // Another version changes nothing in memory and is replaced.
        setting.mEnableAllDevices = 1;
        // The file says EnableAllDevices 7 and IsHardwareDecoding true; memory keeps 1 and false,
        // and the rewritten file holds 1, false, true.
        CommonUtils.WritePrivateFile(context, "Setting", "DeviceBasicCommonSetting",
                "{\"Version\":2,\"EnableAllDevices\":7,\"IsHardwareDecoding\":true,\"IsForcedSwEncodingVideo\":false}");
        DeviceBasic.ReadCommonSetting(context);
        assertEquals(1, setting.mEnableAllDevices);
        assertFalse(setting.mIsHardwareDecoding);
        assertStored(1, false, true);

        // A missing key: the keys before it are taken, and the file gets all of them again.
        CommonUtils.WritePrivateFile(context, "Setting", "DeviceBasicCommonSetting",
                "{\"Version\":1,\"EnableAllDevices\":3,\"IsHardwareDecoding\":true}");
        // EnableAllDevices 3 and IsHardwareDecoding true are taken; IsForcedSwEncodingVideo is
        // missing from the file, so it keeps true from memory and is written back with the others.
        DeviceBasic.ReadCommonSetting(context);
        assertEquals(3, setting.mEnableAllDevices);
        assertTrue(setting.mIsHardwareDecoding);
        assertTrue(setting.mIsForcedSwEncodingVideo);
        assertStored(3, true, true);
    }

    @Test
    public void aBoardIsTakenOnlyByItsOwnEnabledType() {
        // The board property stands in for the attached board. For HU378F only DEVICE_TYPE_HU378F
        // is expected to accept it, and once the property is cleared that type accepts nothing.
        System.setProperty("vivacap.board", "HU378F");
        // HU378F and HU378D share board ID 6; the crossbar tells them apart.
        assertTrue(DeviceBasic.isConnecting(context, 0, DeviceType.DEVICE_TYPE_HU378F));
        assertFalse(DeviceBasic.isConnecting(context, 0, DeviceType.DEVICE_TYPE_HU378D));
        assertFalse(DeviceBasic.isConnecting(context, 0, DeviceType.DEVICE_TYPE_HU369));
        assertFalse(DeviceBasic.isConnecting(context, 0, DeviceType.DEVICE_TYPE_HS602));
        System.clearProperty("vivacap.board");
        assertFalse(DeviceBasic.isConnecting(context, 0, DeviceType.DEVICE_TYPE_HU378F));

        // A board that no enabled family claims ends the search at once, with nothing.
        System.setProperty("vivacap.board", "HU369");
        // With the HU369 search flag in CommonData off, an HU369 board yields no device; with it
        // on, the search returns exactly one device of type DEVICE_TYPE_HU369.
        CommonData.sSearchHU369 = false;
        assertEquals(0, DeviceBasic.SearchDevice(context, 0).size());
        CommonData.sSearchHU369 = true;
        List<DeviceBasic> found = DeviceBasic.SearchDevice(context, 0);
        assertEquals(1, found.size());
        assertEquals(DeviceType.DEVICE_TYPE_HU369, found.get(0).getDeviceType());
    }

    /**
     * Adds a USB device with the given path, vendor ID and product ID to the shadow UsbManager and
     * marks it as attached.
     */
    private void plug(UsbManager usb, String name, int vendor, int product) {
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "Capture", "HU319AE", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void em28284BoardsAreFoundOnlyByTheirUsbIds() {
        // The wrapper's init is expected to return -1 without a UsbManager and -2 with a manager
        // that lists no device yet.
        assertEquals(-1, new GALNORIA_EM28284(null).init());
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        assertEquals(-2, new GALNORIA_EM28284(usb).init());
        // A device with product 0x8280 from the same vendor must not give an HU319AE device.
        plug(usb, "/dev/bus/usb/001/002", 0xEB1A, 0x8280);
        assertNull(DeviceHU319AE.createDevice(usb));
        // The product ID of the board in its boot state is taken as well.
        plug(usb, "/dev/bus/usb/001/003", 0xEB1A, 0x8281);
        assertNotNull(DeviceHU319AE.createDevice(usb));
    }

    @Test
    public void outputSizesFollowTheInputResolutionAndDecoding() {
        DeviceHU369 hu369 = DeviceHU369.createDevice(null);
        resolution(DeviceBasic.DEVICE_RESOLUTION_480i_60Hz);
        // The argument is the input type. At 480i only size 0 is offered, at 1080i sizes 0, 4 and
        // 3 in that order, and an unknown resolution gets that same full list.
        assertEquals(list(0), hu369.getSupportedOutputSize(3));
        resolution(DeviceBasic.DEVICE_RESOLUTION_1080i_60Hz);
        assertEquals(list(0, 4, 3), hu369.getSupportedOutputSize(2));
        resolution(DeviceBasic.DEVICE_RESOLUTION_UNKNOWN);
        assertEquals(list(0, 4, 3), hu369.getSupportedOutputSize(3));

        // HU378F: composite and S-Video offer 4:3 and 16:9 only; HDMI follows the resolution.
        DeviceHU378F hu378f = DeviceHU378F.createDevice(null);
        // With no resolution set, input 0 is expected to offer sizes 1 and 2.
        assertEquals(list(1, 2), hu378f.getSupportedOutputSize(0));
        resolution(DeviceBasic.DEVICE_RESOLUTION_576p_50Hz);
        // Input 3 follows the resolution: 576p gives only 0, 720p adds 3, and 1080p gives 0, 4 and
        // 3.
        assertEquals(list(0), hu378f.getSupportedOutputSize(3));
        resolution(DeviceBasic.DEVICE_RESOLUTION_720p_50Hz);
        assertEquals(list(0, 3), hu378f.getSupportedOutputSize(3));
        resolution(DeviceBasic.DEVICE_RESOLUTION_1080p_60Hz);
        assertEquals(list(0, 4, 3), hu378f.getSupportedOutputSize(3));
        // The stored size is brought into the list of the stored input.
        hu378f.setInputType(2);
        assertEquals(3, hu378f.getInputType());
        hu378f.setOutputSize(2);
        assertEquals(0, hu378f.getOutputSize());
        hu378f.setOutputSize(4);
        assertEquals(4, hu378f.getOutputSize());
        // With input 1, a requested 4 becomes 1 and 2 is kept, which fits a list of 1 and 2.
        hu378f.setInputType(1);
        hu378f.setOutputSize(4);
        assertEquals(1, hu378f.getOutputSize());
        hu378f.setOutputSize(2);
        assertEquals(2, hu378f.getOutputSize());

        // Software decoding offers and keeps only the scaled-down size.
        DeviceBasic.sCommonSetting.mIsHardwareDecoding = false;
        assertEquals(list(3), hu369.getSupportedOutputSize(3));
        assertEquals(list(3), hu378f.getSupportedOutputSize(3));
        hu378f.setInputType(3);
        hu378f.setOutputSize(4);
        assertEquals(3, hu378f.getOutputSize());
    }

    @Test
    public void hs602QualitiesFollowTheOutputSize() {
        // With the hs602 property at 1, the controller's init and the creation of the device at
        // the loopback address are expected to succeed.
        System.setProperty("vivacap.hs602", "1");
        Hs602Controller controller = new Hs602Controller();
        controller.init(false);
        DeviceHS602 hs602 = DeviceHS602.createDevice(controller, "127.0.0.1");
        assertNotNull(hs602);
        // Input 2 offers sizes 3, 4 and 5 and input 0 offers none. In the quality calls the second
        // argument is the size: 3 gives 1024, 3072, 5120; 4 gives 2048, 5120, 8192; 5 gives 5120,
        // 8192, 12288; size 0 gives none.
        assertEquals(list(3, 4, 5), hs602.getSupportedOutputSize(2));
        assertEquals(list(), hs602.getSupportedOutputSize(0));
        assertEquals(list(1024, 3072, 5120), hs602.getSupportedVideoQuality(3, 3));
        assertEquals(list(2048, 5120, 8192), hs602.getSupportedVideoQuality(2, 4));
        assertEquals(list(5120, 8192, 12288), hs602.getSupportedVideoQuality(3, 5));
        assertEquals(list(), hs602.getSupportedVideoQuality(3, 0));
        // Values that are not on a list are replaced: quality 4096 reads back as 5120, and output
        // size 1 reads back as 4.
        hs602.setVideoQuality(4096);
        assertEquals(5120, hs602.getVideoQuality());
        hs602.setOutputSize(1);
        assertEquals(4, hs602.getOutputSize());
    }

    /**
     * Builds a byte array from int literals, so values above 0x7f need no cast each.
     */
    private static byte[] au(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /**
     * Listener that keeps each encoded video frame with its timestamp and key flag, reports
     * recording as on, and ignores every other event.
     */
    private static class Recording implements DeviceHU369.IHU369EventListener {
        final List<byte[]> frames = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final List<Boolean> keys = new ArrayList<>();
        public boolean onCheckRecording() { return true; }
        public SurfaceView onGetVideoRenderTarget() { return null; }
        public void onReceiveAudio(byte[] pcm) { }
        public void onReceiveEncodedAudio(byte[] aacData, long timestampUs, long durationUs) { }
        public void onReceiveEncodedVideo(byte[] h264Data, long timestampUs, long durationUs, boolean isIFrame) {
            frames.add(h264Data);
            times.add(timestampUs);
            keys.add(isIFrame);
        }
        public void onReceiveVideo(Bitmap sampleBitmap) { }
        public void onStarted(String videoCodec, int videoWidth, int videoHeight, String audioCodec,
                int sampleRate, int channelConfig, int audioEncoding) { }
        public void onError(int error) { }
    }

    @Test
    public void demuxedVideoWaitsForSpsAndPpsAndReachesTheRecorderLengthPrefixed() {
        DeviceHU369 device = DeviceHU369.createDevice(null);
        Recording recording = new Recording();
        device.setListener(recording);
        // Annex B access units: each NAL unit starts with 00 00 00 01, and the low five bits of
        // the next byte give its type, so 0x67 is an SPS, 0x68 a PPS and 0x41 a non-IDR slice.
        byte[] sps = au(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0xaa);
        byte[] pps = au(0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80);
        byte[] pFrame = au(0, 0, 0, 1, 0x41, 0x9a, 0x01, 0x02, 0x03);

        // A slice before the parameter sets is not handed on.
        device.onVideoDemuxed(pFrame, pFrame.length, 1000000, 33333);
        assertEquals(0, recording.frames.size());

        // This unit holds an SPS, a PPS, an SEI (0x06) and an IDR slice (0x65), in that order.
        byte[] key = au(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0xaa, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80,
                0, 0, 0, 1, 0x06, 0x05, 0xff, 0, 0, 0, 1, 0x65, 0x88, 0x84, 0x00, 0x11, 0x22);
        device.onVideoDemuxed(key, key.length, 2000000, 33333);
        // The SPS and PPS of the first key unit are kept with their start codes, as extra info 0
        // and 1.
        assertArrayEquals(sps, device.getVideoExtraInfo(0));
        assertArrayEquals(pps, device.getVideoExtraInfo(1));
        device.onVideoDemuxed(pFrame.clone(), pFrame.length, 2033333, 33333);
        // Later parameter sets leave the first ones in place.
        byte[] key2 = au(0, 0, 0, 1, 0x67, 0x4d, 0x00, 0x28, 0xbb, 0, 0, 0, 1, 0x68, 0xee, 0x3c, 0x80,
                0, 0, 0, 1, 0x65, 0x88, 0x80);
        device.onVideoDemuxed(key2, key2.length, 3000000, 33333);
        assertArrayEquals(sps, device.getVideoExtraInfo(0));
        assertArrayEquals(pps, device.getVideoExtraInfo(1));

        // Three frames in all: the slice sent before the parameter sets was dropped, and each
        // later call yields one frame.
        assertEquals(3, recording.frames.size());
        // Only the slice is handed on, with its start code replaced by a 4-byte big-endian length:
        // the IDR slice has 6 bytes and gets 00 00 00 06, while the SPS, PPS and SEI are dropped.
        assertArrayEquals(au(0, 0, 0, 6, 0x65, 0x88, 0x84, 0x00, 0x11, 0x22), recording.frames.get(0));
        assertArrayEquals(au(0, 0, 0, 5, 0x41, 0x9a, 0x01, 0x02, 0x03), recording.frames.get(1));
        assertArrayEquals(au(0, 0, 0, 3, 0x65, 0x88, 0x80), recording.frames.get(2));
        // The two units that hold an IDR slice are flagged as key frames. The times are 2000000 -
        // 600000 = 1400000, 2033333 - 600000 = 1433333 and 3000000 - 600000 = 2400000.
        assertEquals(Arrays.asList(true, false, true), recording.keys);
        // Recorded times are moved back by the parser's 0.6 s delay.
        assertEquals(Arrays.asList(1400000L, 1433333L, 2400000L), recording.times);
    }

    @Test
    public void theFrameRateIsTheOneTheInputIsSetUpWith() {
        // Each of the three device types is expected to report 25 frames per second at 1080p 50 Hz
        // and 24 at 1080p 24 Hz.
        for (DeviceBasic device : new DeviceBasic[] { DeviceHU369.createDevice(null), DeviceHU378F.createDevice(null),
                DeviceHU378D.createDevice(null) }) {
            resolution(DeviceBasic.DEVICE_RESOLUTION_1080p_50Hz);
            assertEquals(25, device.getVideoFPS());
            resolution(DeviceBasic.DEVICE_RESOLUTION_1080p_24Hz);
            assertEquals(24, device.getVideoFPS());
        }
    }

    @Test
    public void aStopRightAfterTheStartEndsTheCapture() throws Exception {
        System.setProperty("vivacap.board", "HU369");
        // The board property is what lets the capture start here, since started[0] must be true.
        DeviceHU369 device = DeviceHU369.createDevice(null);
        device.setListener(new Recording());
        // Three rounds of a start followed at once by a stop on another thread. The 10-second join
        // catches a stop that never returns, and after a 100 ms pause no thread's stack may still
        // be inside TsParser.start.
        for (int i = 0; i < 3; i++) {
            // A one-element array lets the lambda hand back the start result, since a lambda can
            // only capture effectively final locals.
            boolean[] started = new boolean[1];
            Thread user = new Thread(() -> {
                started[0] = device.startCapture();
                device.stopCapture();
            });
            // A daemon thread, so a hung stop does not keep the JVM from exiting.
            user.setDaemon(true);
            user.start();
            user.join(10000);
            assertFalse("the stop hangs", user.isAlive());
            assertTrue(started[0]);
            Thread.sleep(100);
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    assertFalse("a parser runs after the stop", frame.getClassName().equals(TsParser.class.getName())
                            && frame.getMethodName().equals("start"));
                }
            }
        }
    }

    /**
     * Callback that keeps the fields of the last parsed stream format and ignores decoded and
     * demuxed data.
     */
    private static class Format implements TsParser.Callback {
        Object[] parsed;
        public void onStreamFormatParsed(String streamFormat, String videoCodec, int width, int height, String pixelFormat,
                String audioCodec, int channelCount, int sampleRate) {
            parsed = new Object[] { streamFormat, videoCodec, width, height, pixelFormat, audioCodec, channelCount, sampleRate };
        }
        public void onAudioDecoded(byte[] sampleBuffer, int length, long timeUs) { }
        public void onVideoDecoded(Bitmap bitmap, long offsetUs) { }
        public void onAudioDemuxed(byte[] pBuff, int nLength, long timestampUs, long durationUs) { }
        public void onVideoDemuxed(byte[] pBuff, int nLength, long timestampUs, long durationUs) { }
        public byte[] onRequestData() { return null; }
        public int onRequestDataLen() { return 0; }
    }

    /**
     * Calls a private TsParser method by reflection: with no arguments it looks up the no-argument
     * method, otherwise one that takes a single String. The cause of an InvocationTargetException
     * is rethrown, so a test can catch the method's own exception.
     */
    private static Object call(TsParser parser, String name, Object... args) throws Exception {
        Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] { String.class };
        Method method = TsParser.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(parser, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void mediaInfoIsSplitIntoTheFormatAndSizesPictures() throws Exception {
        Format format = new Format();
        TsParser parser = new TsParser(format);
        // Pictures need a size, which only the media info gives.
        try {
            call(parser, "nativeRequestBitmapContainer");
            fail("a picture without a size");
        } catch (IllegalArgumentException expected) {
        }

        // Fields are split at commas in the order format, video codec, width, height, pixel
        // format, audio codec, channels and sample rate; as the expected array shows, the spaces
        // around them are trimmed and the numbers are parsed.
        call(parser, "nativeGotMediaInfo", "mpegts, 1280 ,720,h264,yuv420p,aac, 2,48000 ");
        assertArrayEquals(new Object[] { "mpegts", "h264", 1280, 720, "yuv420p", "aac", 2, 48000 }, format.parsed);
        // Once the media info is known, the picture takes its 1280 by 720 size and uses RGB_565.
        Bitmap picture = (Bitmap) call(parser, "nativeRequestBitmapContainer");
        assertEquals(1280, picture.getWidth());
        assertEquals(720, picture.getHeight());
        assertEquals(Bitmap.Config.RGB_565, picture.getConfig());

        format.parsed = null;
        try {
            // With only seven fields the parse fails with ArrayIndexOutOfBoundsException before
            // the callback runs, so parsed stays null.
            call(parser, "nativeGotMediaInfo", "mpegts,1280,720,h264,yuv420p,aac,2");
            fail("seven fields");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertEquals(null, format.parsed);
    }
}

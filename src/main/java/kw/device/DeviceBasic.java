/*
 * Base for capture devices: subclasses supply capture, stream, video, audio and color behaviour
 * through the abstract methods, while the static side finds devices and keeps one shared settings
 * record. ReadCommonSetting loads sCommonSetting from a JSON private file and falls back to
 * SaveCommonSetting whenever that fails. SearchDevice probes USB boards through the native UTH5x
 * layer, checking board ID and crossbar type against each family enabled in CommonData, and can
 * also list HS602 units found by a shared Hs602Controller; each device it returns has already had
 * loadDeviceSetting called. isConnecting repeats the same UTH5x check for a known type, or asks an
 * HS602 to connect.
 */
package kw.device;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import kw.jni.device.Hs602Controller;
import kw.jni.uth5x.UTH5x;
import kw.utils.CommonUtils;
import kw.utils.LogManager;

import org.json.JSONObject;

public abstract class DeviceBasic {
    /**
     * Shared options kept in one JSON file and reached through the static sCommonSetting; the
     * defaults below are what SaveCommonSetting writes when no readable file exists yet.
     */
    public static class CommonSetting {
        public int mEnableAllDevices = 1;           /* 掃描裝置時，是否啟動所有裝置USB */
        public boolean mIsHardwareDecoding = true;  /* 錄影時，是否使用Hardware Decoding */
        public boolean mIsForcedSwEncodingVideo = false; /* 是否強制使用軟體編碼 */
    }

    public interface IEventListener {
        /**
         * On device error.
         *
         * @param error the error
         */
        void onError(int error);
    }

    /**
     * Each constant carries a fixed integer code; convert maps a code back to its constant.
     */
    public enum DeviceType {
        DEVICE_TYPE_UNKNOWN(0),

        DEVICE_TYPE_HU319AE(31900),
        DEVICE_TYPE_HU369(36900),
        DEVICE_TYPE_HU378F(37800),
        DEVICE_TYPE_HU378D(37801),
        DEVICE_TYPE_HS602(602),
        DEVICE_TYPE_HU319E613(319613),
        ;

        private final int mValue;
        private DeviceType(int value) { mValue = value; }

        public int getValue() { return mValue; }

        /**
         * Linear lookup over the known codes; any other value, including 0 and negative numbers,
         * yields DEVICE_TYPE_UNKNOWN, e.g. convert(37801) returns DEVICE_TYPE_HU378D while
         * convert(37802) returns DEVICE_TYPE_UNKNOWN.
         */
        public static DeviceType convert(int value) {
            if (value == DEVICE_TYPE_HU319AE.getValue()) return DEVICE_TYPE_HU319AE;
            if (value == DEVICE_TYPE_HU369.getValue()) return DEVICE_TYPE_HU369;
            if (value == DEVICE_TYPE_HU378F.getValue()) return DEVICE_TYPE_HU378F;
            if (value == DEVICE_TYPE_HU378D.getValue()) return DEVICE_TYPE_HU378D;
            if (value == DEVICE_TYPE_HS602.getValue()) return DEVICE_TYPE_HS602;
            if (value == DEVICE_TYPE_HU319E613.getValue()) return DEVICE_TYPE_HU319E613;
            return DEVICE_TYPE_UNKNOWN;
        }
    }

    // device error code
    public static final int ERROR_SETUP_STREAM_UPLOAD_CONNECT_FAILED = -1;
    public static final int ERROR_SETUP_STREAM_UPLOAD_AUTH_FAILED = -2;
    public static final int ERROR_SETUP_STREAM_UPLOAD_HDCP_PROTECTED = -3;
    public static final int ERROR_SETUP_STREAM_UPLOAD_NOT_FIRST = -4;
    public static final int ERROR_SETUP_STREAM_UPLOAD_CHECK_INPUT = -5;

    // device video input type
    public static final int DEVICE_INPUT_TYPE_AV = 0;
    public static final int DEVICE_INPUT_TYPE_S_VIDEO = 1;
    public static final int DEVICE_INPUT_TYPE_YCbCr = 2;
    public static final int DEVICE_INPUT_TYPE_HDMI = 3;

    // device video(output) size
    public static final int DEVICE_OUTPUT_SIZE_ORIGINAL = 0;
    public static final int DEVICE_OUTPUT_SIZE_4to3 = 1;
    public static final int DEVICE_OUTPUT_SIZE_16to9 = 2;
    public static final int DEVICE_OUTPUT_SIZE_480or576 = 3;
    public static final int DEVICE_OUTPUT_SIZE_720 = 4;
    public static final int DEVICE_OUTPUT_SIZE_1080 = 5;

    // device video resolution
    public static final int DEVICE_RESOLUTION_UNKNOWN = 0;
    public static final int DEVICE_RESOLUTION_480i_60Hz = 1;
    public static final int DEVICE_RESOLUTION_480p_60Hz = 2;
    public static final int DEVICE_RESOLUTION_576i_50Hz = 3;
    public static final int DEVICE_RESOLUTION_576p_50Hz = 4;
    public static final int DEVICE_RESOLUTION_720p_60Hz = 5;
    public static final int DEVICE_RESOLUTION_720p_50Hz = 6;
    public static final int DEVICE_RESOLUTION_1080i_60Hz = 7;
    public static final int DEVICE_RESOLUTION_1080i_50Hz = 8;
    public static final int DEVICE_RESOLUTION_1080p_25Hz = 9;
    public static final int DEVICE_RESOLUTION_1080p_30Hz = 10;
    public static final int DEVICE_RESOLUTION_640x480_60Hz = 11;
    public static final int DEVICE_RESOLUTION_1080i_30Hz = 12;
    public static final int DEVICE_RESOLUTION_1080i_25Hz = 13;
    public static final int DEVICE_RESOLUTION_1080i_24Hz = 14;
    public static final int DEVICE_RESOLUTION_1080p_24Hz = 15;
    public static final int DEVICE_RESOLUTION_1080p_60Hz = 16;
    public static final int DEVICE_RESOLUTION_1080p_50Hz = 17;


    /**
     * The first three values are quality levels 0 to 2; the others are 1024 times the number in
     * their name, e.g. 5M is 5 * 1024 = 5120, so the two groups never share a value.
     */
    public static final int DEVICE_VIDEO_QUALITY_LOW = 0;
    public static final int DEVICE_VIDEO_QUALITY_MEDIUM = 1;
    public static final int DEVICE_VIDEO_QUALITY_HIGH = 2;
    public static final int DEVICE_VIDEO_QUALITY_1M = 1024;
    public static final int DEVICE_VIDEO_QUALITY_2M = 2048;
    public static final int DEVICE_VIDEO_QUALITY_3M = 3072;
    public static final int DEVICE_VIDEO_QUALITY_5M = 5120;
    public static final int DEVICE_VIDEO_QUALITY_8M = 8192;
    public static final int DEVICE_VIDEO_QUALITY_12M = 12288;

    // device video recording color type
    public static final int DEVICE_COLORS_TYPE_BRIGHTNESS = 0;
    public static final int DEVICE_COLORS_TYPE_CONTRAST = 1;
    public static final int DEVICE_COLORS_TYPE_HUE = 2;
    public static final int DEVICE_COLORS_TYPE_SATURATION = 3;

    // device stream upload server type
    public static final int DEVICE_STREAM_TYPE_RTMP = 0;
    public static final int DEVICE_STREAM_TYPE_TWITCH = 1;
    public static final int DEVICE_STREAM_TYPE_USTREAM = 2;

    private static final String LOG_TAG = "DeviceBasic";

    /**
     * Single mutable instance read and written by ReadCommonSetting and SaveCommonSetting; a
     * change made by a caller reaches the file only once SaveCommonSetting is called.
     */
    public static CommonSetting sCommonSetting = new CommonSetting();
    /**
     * Created lazily on the first HS602 search and then reused by every later search.
     */
    private static Hs602Controller sHs602controller = null;

    /**
     * Stored under the Version key; a file holding any other value is treated as stale and
     * overwritten with the in-memory settings on the next ReadCommonSetting, so raise this when
     * the stored key set changes.
     */
    private static final int COMMON_SETTING_VERSION = 1;
    private static final String SETTING_FOLDER_NAME = "Setting";
    private static final String SETTING_FILE_NAME = "DeviceBasicCommonSetting";
    private static final String SETTING_KEY_VERSION = "Version";
    private static final String SETTING_KEY_ENABLE_ALL_DEVICE = "EnableAllDevices";
    private static final String SETTING_KEY_HARDWARE_DECODE = "IsHardwareDecoding";
    private static final String SETTING_KEY_FORCE_SW_ENCODE_RECORDING = "IsForcedSwEncodingVideo";

    /**
     * Set by the constructor; the UNKNOWN initializer is immediately replaced by the type passed
     * in.
     */
    protected DeviceType mType = DeviceType.DEVICE_TYPE_UNKNOWN;
    /**
     * Version parts default to 1.0.0 with date 0 until a subclass fills them.
     */
    protected int mVersionMajor = 1;
    protected int mVersionMinor = 0;
    protected int mVersionReversion = 0;
    protected int mVersionDate = 0;

    public DeviceBasic(DeviceType type) {
        mType = type;
    }

    public DeviceType getDeviceType() {
        return mType;
    }
    public int getDeviceVersionMajor()      { return mVersionMajor; }
    public int getDeviceVersionMinor()      { return mVersionMinor; }
    public int getDeviceVersionReversion()  { return mVersionReversion; }
    /**
     * Packs the three parts into one int, one byte each: major 1, minor 2, reversion 3 gives (1 *
     * 256 + 2) * 256 + 3 = 66051, which is 0x010203. Ordering by this number matches ordering by
     * the parts only while minor and reversion stay within 0 to 255.
     */
    public int getDeviceVersion() {
        return (mVersionMajor * 0x100 + mVersionMinor) * 0x100 + mVersionReversion;
    }
    public int getDeviceVersionDate()       { return mVersionDate; }

    /**
     * Reads the JSON text from the Setting folder into sCommonSetting. Any exception, whether from
     * parsing, a missing key, a wrong value type or the version check, is logged and then
     * SaveCommonSetting rewrites the file from whatever sCommonSetting currently holds.
     */
    public static void ReadCommonSetting(Context context) {
        String jsonSetting = CommonUtils.ReadPrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME);

        try {
            JSONObject obj = new JSONObject(jsonSetting);
            int version = obj.getInt(SETTING_KEY_VERSION);
            // Throwing here sends a version mismatch into the same catch as a parse error, so both
            // end in a rewrite of the file.
            if (version != COMMON_SETTING_VERSION)
                throw new Exception("common setting version not match! (recreate new one)");

            // Fields are copied one at a time, so if a later key fails, the earlier fields keep
            // their newly read values and the rewrite saves that mix.
            sCommonSetting.mEnableAllDevices = obj.getInt(SETTING_KEY_ENABLE_ALL_DEVICE);
            sCommonSetting.mIsHardwareDecoding = obj.getBoolean(SETTING_KEY_HARDWARE_DECODE);
            sCommonSetting.mIsForcedSwEncodingVideo = obj.getBoolean(SETTING_KEY_FORCE_SW_ENCODE_RECORDING);
        } catch (Exception e) {
            LogManager.DumpException(e);
            SaveCommonSetting(context);
        }

        return;
    }

    /**
     * Serialises all three fields plus the version number into one JSON object and writes it to
     * the same private file ReadCommonSetting reads; exceptions are only logged, so the caller
     * cannot tell whether the write happened.
     */
    public static void SaveCommonSetting(Context context) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(SETTING_KEY_VERSION, COMMON_SETTING_VERSION);
            obj.put(SETTING_KEY_ENABLE_ALL_DEVICE, sCommonSetting.mEnableAllDevices);
            obj.put(SETTING_KEY_HARDWARE_DECODE, sCommonSetting.mIsHardwareDecoding);
            obj.put(SETTING_KEY_FORCE_SW_ENCODE_RECORDING, sCommonSetting.mIsForcedSwEncodingVideo);

            CommonUtils.WritePrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME, obj.toString());
        } catch (Exception e) {
            LogManager.DumpException(e);
        }
        return;
    }

    /**
     * Returns a list that may be empty but is never null. The UTH5x path adds at most one device
     * per call; the HS602 path adds one for every address that createDevice accepts.
     */
    public static List<DeviceBasic> SearchDevice(Context context, int resetDelay) {
        // Devices from both search paths collect here, with any UTH5x result placed before the
        // HS602 results.
        List<DeviceBasic> devList = new ArrayList<>();

        // The USB path runs only if at least one UTH5x-based family is enabled; HS602 is searched
        // separately below.
        if (CommonData.sSearchHU319AE || CommonData.sSearchHU319E613 || CommonData.sSearchHU369 || CommonData.sSearchHU378F || CommonData.sSearchHU378D) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            try {
                // Frees any previous native session before probing again; an exception from Free
                // is ignored so the search still runs.
                UTH5x.Free();
            } catch (Exception e) {
            }

            int cnt = 0;
            // Each pass re-initialises UTH5x and reads the board. The loop ends when Init returns
            // false, when a device is created, when the board ID matches no enabled family, or
            // once the retry limit below is reached.
            while (UTH5x.Init(context, resetDelay)) {
                boolean isDeviceValid = false;
                DeviceBasic anCapDevice = null;
                cnt++;

                // A family counts as detected when the board ID matches; a device is created only
                // when the crossbar type matches as well.
                int boardID = UTH5x.GetBoardID();
                int crossbar = UTH5x.GetCrossbarType();

                LogManager.DumpDebug(LOG_TAG, "Get Device, boardID = " + boardID + ", crossbarType = " + crossbar);

                if (CommonData.sSearchHU319AE) {
                    if (boardID == DeviceHU319AE.getBoardID()) {
                        isDeviceValid = true;
                        if (crossbar == DeviceHU319AE.getCrossbarType()) {
                            anCapDevice = DeviceHU319AE.createDevice(usbManager);
                        }
                    }
                }

                // Later families are tried only while no device has been created, so a pass yields
                // at most one device, from the first enabled family whose board ID and crossbar
                // type both match.
                if (CommonData.sSearchHU319E613 && anCapDevice == null) {
                    if (boardID == DeviceHU319E613.getBoardID()) {
                        isDeviceValid = true;
                        if (crossbar == DeviceHU319E613.getCrossbarType()) {
                            anCapDevice = DeviceHU319E613.createDevice(usbManager);
                        }
                    }
                }

                if (CommonData.sSearchHU369 && anCapDevice == null) {
                    if (boardID == DeviceHU369.getBoardID()) {
                        isDeviceValid = true;
                        if (crossbar == DeviceHU369.getCrossbarType()) {
                            anCapDevice = DeviceHU369.createDevice(usbManager);
                        }
                    }
                }

                if (CommonData.sSearchHU378F && anCapDevice == null) {
                    if (boardID == DeviceHU378F.getBoardID()) {
                        isDeviceValid = true;
                        if (crossbar == DeviceHU378F.getCrossbarType()) {
                            anCapDevice = DeviceHU378F.createDevice(usbManager);
                        }
                    }
                }

                if (CommonData.sSearchHU378D && anCapDevice == null) {
                    if (boardID == DeviceHU378D.getBoardID()) {
                        isDeviceValid = true;
                        if (crossbar == DeviceHU378D.getCrossbarType()) {
                            anCapDevice = DeviceHU378D.createDevice(usbManager);
                        }
                    }
                }

                // Board recognised but no device built yet, for example because the crossbar type
                // did not match or createDevice returned null: wait and probe again.
                if (isDeviceValid && anCapDevice == null) {
                    // cnt is raised before this check, so the loop sleeps after passes 1 to 90 and
                    // stops on pass 91, about 90 * 333 ms, roughly 30 seconds of waiting plus the
                    // time spent in Init.
                    if (cnt > 90) break;
                    try {
                        Thread.sleep(333);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached when a device was built or when the board ID matched no enabled
                    // family; only the first case adds to the list, and the device's own settings
                    // are loaded before it is added.
                    if (anCapDevice != null) {
                        anCapDevice.loadDeviceSetting(context);
                        devList.add(anCapDevice);
                    }
                    break;
                }
            }
        }

        // Runs regardless of the USB result, so one call can return devices from both paths.
        if (CommonData.sSearchHS602) {
            if (sHs602controller == null) {
                sHs602controller = new Hs602Controller();
            }
            // The controller is initialised again on every search even though the instance is
            // reused; the 5000 is passed to search unchanged.
            sHs602controller.init(false);
            List<String> ipAddresses = sHs602controller.search(5000);
            // Each address is offered to DeviceHS602.createDevice; an address for which it returns
            // null is skipped and the loop moves on to the next.
            for (String ipv4 : ipAddresses) {
                DeviceHS602 device = DeviceHS602.createDevice(sHs602controller, ipv4);
                if (device != null) {
                    device.loadDeviceSetting(context);
                    devList.add(device);
                }
            }
        }

        return devList;
    }

    /**
     * Dispatches on the device's type: UTH5x families go to the type-based overload, HS602 tries
     * its own connect, and DEVICE_TYPE_UNKNOWN returns false.
     */
    public static boolean isConnecting(Context context, int resetDelay, DeviceBasic device) {
        if (device.getDeviceType() == DeviceType.DEVICE_TYPE_HU319AE) {
            return isConnecting(context, resetDelay, device.getDeviceType());
        } else if (device.getDeviceType() == DeviceType.DEVICE_TYPE_HU369) {
            return isConnecting(context, resetDelay, device.getDeviceType());
        } else if (device.getDeviceType() == DeviceType.DEVICE_TYPE_HU378F) {
            return isConnecting(context, resetDelay, device.getDeviceType());
        } else if (device.getDeviceType() == DeviceType.DEVICE_TYPE_HU378D) {
            return isConnecting(context, resetDelay, device.getDeviceType());
        } else if (device.getDeviceType() == DeviceType.DEVICE_TYPE_HS602) {
            // The cast relies on every device reporting DEVICE_TYPE_HS602 being a DeviceHS602.
            return ((DeviceHS602) device).connect();
        } else if (device.getDeviceType() == DeviceType.DEVICE_TYPE_HU319E613) {
            return isConnecting(context, resetDelay, device.getDeviceType());
        }
        return false;
    }

    /**
     * For a UTH5x family, initialises UTH5x and reports whether the board ID and crossbar type
     * both match that family; if Init fails, the branch falls through to the final false.
     */
    public static boolean isConnecting(Context context, int resetDelay, DeviceType deviceType) {
        if (deviceType == DeviceType.DEVICE_TYPE_HU319AE) {
            if (UTH5x.Init(context, resetDelay)) {
                int boardID = UTH5x.GetBoardID();
                int crossbar = UTH5x.GetCrossbarType();
                return boardID == DeviceHU319AE.getBoardID() && crossbar == DeviceHU319AE.getCrossbarType();
            }
        } else if (deviceType == DeviceType.DEVICE_TYPE_HU319E613) {
            if (UTH5x.Init(context, resetDelay)) {
                int boardID = UTH5x.GetBoardID();
                int crossbar = UTH5x.GetCrossbarType();
                return boardID == DeviceHU319E613.getBoardID() && crossbar == DeviceHU319E613.getCrossbarType();
            }
        } else if (deviceType == DeviceType.DEVICE_TYPE_HU369) {
            if (UTH5x.Init(context, resetDelay)) {
                int boardID = UTH5x.GetBoardID();
                int crossbar = UTH5x.GetCrossbarType();
                return boardID == DeviceHU369.getBoardID() && crossbar == DeviceHU369.getCrossbarType();
            }
        } else if (deviceType == DeviceType.DEVICE_TYPE_HU378F) {
            if (UTH5x.Init(context, resetDelay)) {
                int boardID = UTH5x.GetBoardID();
                int crossbar = UTH5x.GetCrossbarType();
                return boardID == DeviceHU378F.getBoardID() && crossbar == DeviceHU378F.getCrossbarType();
            }
        } else if (deviceType == DeviceType.DEVICE_TYPE_HU378D) {
            if (UTH5x.Init(context, resetDelay)) {
                int boardID = UTH5x.GetBoardID();
                int crossbar = UTH5x.GetCrossbarType();
                return boardID == DeviceHU378D.getBoardID() && crossbar == DeviceHU378D.getCrossbarType();
            }
        } else if (deviceType == DeviceType.DEVICE_TYPE_HS602){
            // HS602 devices are checked through the device overload's connect call; by type alone
            // this overload answers false for them.
            return false;
        }
        return false;
    }

    abstract public boolean startCapture();
    abstract public void stopCapture();
    abstract public void clearCaptureData();

    abstract public String getDisplayName();
    abstract public String getDisplayInformation();
    abstract public void setListener(IEventListener listener);
    abstract public boolean isHDCPProtected();

    /**
     * The three getters narrow the choices step by step: output sizes depend on the chosen input
     * type, and qualities depend on both input type and output size.
     */
    abstract public List<Integer> getSupportedInputType();
    abstract public List<Integer> getSupportedOutputSize(int inputType);
    abstract public List<Integer> getSupportedVideoQuality(int inputType, int outputSize);
    abstract public List<Integer> getSupportStreamType();

    abstract public void setInputType(int type);
    abstract public void setOutputSize(int size);
    abstract public void setVideoQuality(int quality);

    //////////////////////////////////////////////////////////////
    // Stream related function
    //////////////////////////////////////////////////////////////
    abstract public boolean isSupportStreamUpload();
    abstract public boolean isStreamUploadEnabled(boolean updateState);
    abstract public void setStreamSetting(int streamType, String account, String password, String channel, String url, String key);
    abstract public int setStreamEnabled(boolean enabled, String url, String streamKey);
    abstract public int getStreamType();
    abstract public String getStreamUploadURL();
    abstract public String getStreamUploadAccount();
    abstract public String getStreamUploadPassword();
    abstract public String getStreamUploadKey();
    abstract public String getStreamUploadChannel();

    //////////////////////////////////////////////////////////////
    // video setting function
    //////////////////////////////////////////////////////////////
    abstract public int getInputType();
    abstract public int getResolutionType(int inputType);
    abstract public int getOutputSize();
    abstract public int getVideoQuality();
    abstract public int getRecordingBitrate();

    //////////////////////////////////////////////////////////////
    // device video information
    //////////////////////////////////////////////////////////////
    abstract public int getVideoWidth();
    abstract public int getVideoHeight();
    abstract public int getVideoFPS();
    abstract public int getVideoDelayFrameCount();
    abstract public String getVideoCodec();
    abstract public String getVideoPixelFormat();
    abstract public byte[] getVideoExtraInfo(int index);
    abstract public String getStreamFormat();

    abstract public boolean isNeedVideoTimestampCorrection();
    abstract public int getAudioSampleRate();
    abstract public int getAudioChannelCount();
    abstract public int getAudioSampleSize();
    abstract public int getAudioFrameSize();
    abstract public String getAudioCodec();
    abstract public boolean isRecordingEnableAVSync();

    //////////////////////////////////////////////////////////////
    // video color setting function
    // please refer "DEVICE_COLORS_TYPE_BRIGHTNESS" for "colorType"
    //////////////////////////////////////////////////////////////
    abstract public boolean isSupportedColorsSetting(int inputType, int colorType);
    abstract public void setColorsSetting(int colorType, int value);
    abstract public int getColorsSetting(int colorType);

    /**
     * SearchDevice calls loadDeviceSetting on every device before adding it to its result, so each
     * implementation has run with a Context before the caller sees the device.
     */
    abstract public void loadDeviceSetting(Context context);
    abstract public void saveDeviceSetting(Context context);
}

/*
 * Drives a capture device through a GALNORIA_EM28284 object. Settings live in a static holder
 * backed by a JSON file and are pushed to the hardware when capture starts. The detected video
 * standard then picks the scaler size and the frame buffer. startCapture launches three threads:
 * one polls audio, one checks every 500 ms whether the video standard has changed, and one runs
 * TsParser. The parser pulls raw frames through onRequestData and reports the format and decoded
 * bitmaps back through the Callback methods, which pass them on to the listener. startCapture
 * calls stopCapture first, and stopCapture clears the parser flag and stops the parser before it
 * drops the frame buffer.
 */
package kw.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;

import com.valratro.lib.GALNORIA_EM28284;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.jni.ffmpeg.TsParser;
import kw.utils.CommonUtils;
import kw.utils.LogManager;
import kw.utils.RingBuffer;
import kw.utils.ThreadManager;

import org.json.JSONObject;

public class DeviceHU319E613 extends DeviceBasic implements TsParser.Callback {
    private static final String LOG_TAG = "DeviceHU319E613";

    /**
     * onReceiveAudio is called on the audio polling thread started in startCapture.
     * ERROR_INPUT_VIDEO_CHANGED arrives on the watcher thread, and ERROR_CHECK_INPUT_SOURCE_FAILED
     * arrives on the thread that called startCapture.
     */
    public interface IHU319E613EventListener extends IEventListener {
        void onStarted(            // called when streaming started
                 String videoCodec       // unknown(if value is "")
                ,int videoWidth          // 0: for unknown
                ,int videoHeight         // 0: for unknown
                ,String audioCodec       // unknown(if value is "")
                ,int audioSampleRate     // 0: for unknown
                ,int audioChannelCount   // 0: for unknown
                ,int audioSampleSize     // 0: for unknown
        );
        void onReceiveVideo(Bitmap bitmap);
        void onReceiveAudio(byte[] bytes);
    }

    /**
     * Sent once by the watcher thread when read_source_videostandard stops matching the value
     * recorded by checkVideoResolution.
     */
    public static final int ERROR_INPUT_VIDEO_CHANGED = -1;
    /**
     * Sent by startCapture when checkVideoResolution maps the source to DEVICE_RESOLUTION_UNKNOWN.
     */
    public static final int ERROR_CHECK_INPUT_SOURCE_FAILED = -2;

    /**
     * The audio thread's ring buffer holds ten of these frames (40,960 bytes), and each device
     * read can return up to two frames (8,192 bytes).
     */
    private static final int AUDIO_FRAME_SIZE = 1024 * 4;

    private TsParser mTsParser = new TsParser(this);
    /**
     * Volatile because the caller of startCapture and stopCapture writes it, while the
     * parser-launch thread and onRequestData read it on other threads.
     */
    private volatile boolean mTsParserStarted = false;
    /**
     * Static, so every instance shares one set of settings, and values stay in place after a
     * device object is discarded and created again.
     */
    private static HU319E613DeviceSetting sDeviceSetting = new HU319E613DeviceSetting();

    private IHU319E613EventListener mEventListener = null;
    private GALNORIA_EM28284 mValratro28284 = null;
    /**
     * Stays -1 until checkVideoResolution reads the source. The watcher thread compares the live
     * reading against it.
     */
    private int mInputVideoStandard = -1;
    private int mVideoResolution = DEVICE_RESOLUTION_UNKNOWN;
    /**
     * checkVideoResolution sets this to 31 for NTSC or 38 for PAL, and onStreamFormatParsed passes
     * it to TsParser.setFpsTime.
     */
    private int mVideoFrameIntervalMs = 33;
    /**
     * Allocated in startCapture to the size of one frame at the detected standard and set to null
     * in stopCapture. onRequestData refills it in place and stores the byte count in
     * mTsBufferDataLen.
     */
    private byte[] mTsBuffer = null;
    private int mTsBufferDataLen = 0;
    /**
     * This and the fields up to mAudioSampleSize stay null or 0 until the parser calls
     * onStreamFormatParsed. Their getters return those values before that.
     */
    private String mStreamFormat;
    private String mVideoCodec;
    private int mVideoWidth;
    private int mVideoHeight;
    private String mVideoPixelFormat;
    private String mAudioCodec;
    private int mAudioChannelCount;
    private int mAudioSampleRate;
    private int mAudioSampleSize;
    private ThreadManager mThreadManager = new ThreadManager();


    /**
     * Holds the persisted settings. Colour values default to 128 and are kept in 0..255 by
     * setColorsSetting.
     */
    private static class HU319E613DeviceSetting {
        private static final String SETTING_FOLDER_NAME = "Setting";
        /**
         * The file is named after the device type's numeric value, so each device type keeps its
         * own settings file.
         */
        private static final String SETTING_FILE_NAME = String.valueOf(DeviceBasic.DeviceType.DEVICE_TYPE_HU319E613.getValue());
        private static final int COMMON_SETTING_VERSION = 1;
        private static final String SETTING_KEY_VERSION = "Version";
        private static final String SETTING_KEY_INPUT_SOURCE_TYPE = "InputSourceType";
        private static final String SETTING_KEY_VIDEO_QUALITY = "VideoQuality";
        private static final String SETTING_KEY_OUTPUT_SIZE = "OutputSize";
        private static final String SETTING_KEY_BRIGHTNESS = "Brightness";
        private static final String SETTING_KEY_CONTRAST = "Contrast";
        private static final String SETTING_KEY_SATURATION = "Saturation";

        public int mInputSourceType = DEVICE_INPUT_TYPE_AV;
        public int mVideoQuality = DEVICE_VIDEO_QUALITY_HIGH;
        public int mOutputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
        public int mBrightness = 128;
        public int mContrast = 128;
        public int mSaturation = 128;

        /**
         * If the file is missing, cannot be parsed, has another version or lacks a key, the
         * exception is logged and the current field values are written back as a fresh file.
         * Fields are assigned one by one, so those read before a missing key keep the file's
         * values.
         */
        private void loadSetting(Context context) {
            String deviceSettingString = CommonUtils.ReadPrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME);
            try {
                JSONObject jo = new JSONObject(deviceSettingString);

                int version = jo.getInt(SETTING_KEY_VERSION);
                // A version mismatch throws on purpose, so the catch block takes over and
                // overwrites the file with the current values.
                if (version != COMMON_SETTING_VERSION) {
                    throw new Exception("HU319E613 common setting version not match! (recreate new one)");
                }
                this.mInputSourceType = jo.getInt(SETTING_KEY_INPUT_SOURCE_TYPE);
                this.mVideoQuality = jo.getInt(SETTING_KEY_VIDEO_QUALITY);
                this.mOutputSize = jo.getInt(SETTING_KEY_OUTPUT_SIZE);
                this.mBrightness = jo.getInt(SETTING_KEY_BRIGHTNESS);
                this.mContrast = jo.getInt(SETTING_KEY_CONTRAST);
                this.mSaturation = jo.getInt(SETTING_KEY_SATURATION);
            } catch (Exception e) {
                LogManager.DumpException(e);
                saveSetting(context);
            }
        }
        /**
         * Failures are only logged, so a setting that cannot be written stays in memory until the
         * process ends.
         */
        private void saveSetting(Context context) {
            try {
                JSONObject jo = new JSONObject();
                jo.put(SETTING_KEY_VERSION, COMMON_SETTING_VERSION);
                jo.put(SETTING_KEY_INPUT_SOURCE_TYPE, this.mInputSourceType);
                jo.put(SETTING_KEY_VIDEO_QUALITY, this.mVideoQuality);
                jo.put(SETTING_KEY_OUTPUT_SIZE, this.mOutputSize);
                jo.put(SETTING_KEY_BRIGHTNESS, this.mBrightness);
                jo.put(SETTING_KEY_CONTRAST, this.mContrast);
                jo.put(SETTING_KEY_SATURATION, this.mSaturation);
                CommonUtils.WritePrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME, jo.toString());
            } catch (Exception e) {
                LogManager.DumpException(e);
            }
        }
    }

    /**
     * Private, so instances come only from createDevice, after init has succeeded.
     */
    private DeviceHU319E613(GALNORIA_EM28284 valratro28284) {
        super(DeviceType.DEVICE_TYPE_HU319E613);

        mValratro28284 = valratro28284;
    }


    ///////// static function /////////////////
    static public DeviceHU319E613 createDevice(UsbManager usbManager) {
        // Returns null when init reports a negative code or when construction throws, so callers
        // must check for null.
        try {
            GALNORIA_EM28284 valratro28284 = new GALNORIA_EM28284(usbManager);
            int iRet = valratro28284.init();
            if (iRet >= 0) {
                return new DeviceHU319E613(valratro28284);
            }
        } catch (Exception e) {
            LogManager.DumpException(e);
        }
        return null;
    }

    static public int getCrossbarType() {
        return 6;
    }

    static public int getBoardID() {
        return 9;
    }




    ///////// override function /////////////////
    @Override
    public void loadDeviceSetting(Context context) {
        sDeviceSetting.loadSetting(context);
    }

    @Override
    public void saveDeviceSetting(Context context) {
        sDeviceSetting.saveSetting(context);
    }

    @Override
    public List<Integer> getSupportedInputType() {
        // Returns a new list on each call, so callers may change it.
        List<Integer> supportedInputType = new ArrayList<>();
        supportedInputType.add(DEVICE_INPUT_TYPE_AV);
        supportedInputType.add(DEVICE_INPUT_TYPE_S_VIDEO);
        return supportedInputType;
    }

    @Override
    public void setInputType(int inputType) {
        // Any value other than S-Video, including unknown codes, is stored as AV, which matches
        // setupInputSourceType's fallback.
        switch (inputType) {
            case DEVICE_INPUT_TYPE_S_VIDEO:
                break;
            default:
                inputType = DEVICE_INPUT_TYPE_AV;
                break;
        }
        sDeviceSetting.mInputSourceType = inputType;
    }

    @Override
    public int getInputType() {
        return sDeviceSetting.mInputSourceType;
    }

    @Override
    public List<Integer> getSupportedVideoQuality(int inputType, int resolutionType) {
        List<Integer> supportedVideoQuality = new ArrayList<>();
        supportedVideoQuality.add(DEVICE_VIDEO_QUALITY_LOW);
        supportedVideoQuality.add(DEVICE_VIDEO_QUALITY_MEDIUM);
        supportedVideoQuality.add(DEVICE_VIDEO_QUALITY_HIGH);
        return supportedVideoQuality;
    }

    @Override
    public void setVideoQuality(int quality) {
        // Any value other than MEDIUM or HIGH is stored as LOW, so setupVideoQuality never rejects
        // a quality set through this method.
        if (quality != DEVICE_VIDEO_QUALITY_MEDIUM && quality != DEVICE_VIDEO_QUALITY_HIGH) {
            quality = DEVICE_VIDEO_QUALITY_LOW;
        }
        sDeviceSetting.mVideoQuality = quality;
    }

    @Override
    public int getVideoQuality() {
        return sDeviceSetting.mVideoQuality;
    }

    @Override
    public int getResolutionType(int inputType) {
        // Switches the hardware input as a side effect without changing the saved input type. It
        // returns the raw source code from the device, not a DEVICE_RESOLUTION constant.
        setupInputSourceType(inputType);
        return mValratro28284.read_source_videostandard();
    }

    @Override
    public List<Integer> getSupportedOutputSize(int inputType) {
        List<Integer> supportedOutputSize = new ArrayList<>();
        supportedOutputSize.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
        return supportedOutputSize;
    }

    @Override
    public void setOutputSize(int outputSize) {
        // The argument is ignored: original size is the only one listed by getSupportedOutputSize.
        sDeviceSetting.mOutputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
    }

    @Override
    public int getOutputSize() {
        return sDeviceSetting.mOutputSize;
    }

    @Override
    public boolean isSupportedColorsSetting(int inputType, int colorType) {
        switch (colorType) {
            case DEVICE_COLORS_TYPE_BRIGHTNESS:
            case DEVICE_COLORS_TYPE_CONTRAST:
            case DEVICE_COLORS_TYPE_SATURATION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setColorsSetting(int colorType, int colorValue) {
        // Clamps the value to 0..255 before storing it, so 300 is stored as 255 and -5 as 0. An
        // unknown colour type stores nothing.
        colorValue = Math.max(colorValue, 0);
        colorValue = Math.min(colorValue, 255);

        switch (colorType) {
            case DEVICE_COLORS_TYPE_BRIGHTNESS:
                sDeviceSetting.mBrightness = colorValue;
                break;
            case DEVICE_COLORS_TYPE_CONTRAST:
                sDeviceSetting.mContrast = colorValue;
                break;
            case DEVICE_COLORS_TYPE_SATURATION:
                sDeviceSetting.mSaturation = colorValue;
                break;
            default:
                break;
        }

    }

    @Override
    public int getColorsSetting(int colorType) {
        switch (colorType) {
            case DEVICE_COLORS_TYPE_BRIGHTNESS:
                return sDeviceSetting.mBrightness;
            case DEVICE_COLORS_TYPE_CONTRAST:
                return sDeviceSetting.mContrast;
            case DEVICE_COLORS_TYPE_SATURATION:
                return sDeviceSetting.mSaturation;
            default:
                // 128 is also the default for every supported colour.
                return 128;
        }
    }

    @Override
    public void clearCaptureData() {

    }

    @Override
    public void setListener(IEventListener eventListener) {
        // Throws ClassCastException for a listener that does not implement
        // IHU319E613EventListener. A null listener passes the cast, and startCapture later refuses
        // to run with it.
        this.mEventListener = (IHU319E613EventListener)eventListener;
    }

    @Override
    public boolean startCapture() {
        // Stopping first ends any earlier parser and worker threads and frees the old frame
        // buffer, so a repeated start does not leave two sets of threads running.
        stopCapture();

        if (mEventListener == null) {
            LogManager.DumpError(LOG_TAG, "start error (eventListener == null)");
            return false;
        }

        // setupInputSourceType always succeeds. The quality and colour steps fail only on values
        // that loadSetting read from the file without checks, because the setters normalise them.
        if (!setupInputSourceType(sDeviceSetting.mInputSourceType)) {
            LogManager.DumpError(LOG_TAG, "start error (setInputSourceType)");
            return false;
        }

        if (!setupVideoQuality(sDeviceSetting.mVideoQuality)) {
            LogManager.DumpError(LOG_TAG, "start error (setVideoQuality)");
            return false;
        }

        if (!setupBrightness(sDeviceSetting.mBrightness)) {
            LogManager.DumpError(LOG_TAG, "start error (setBrightness)");
            return false;
        }

        if (!setupContrast(sDeviceSetting.mContrast)) {
            LogManager.DumpError(LOG_TAG, "start error (setContrast)");
            return false;
        }

        if (!setupSaturation(sDeviceSetting.mSaturation)) {
            LogManager.DumpError(LOG_TAG, "start error (setSaturation)");
            return false;
        }

        // This probe starts and stops hardware capture itself and blocks for about 500 ms before
        // the real capture begins.
        boolean bCheckVideoResolutionSuccessful = checkVideoResolution();
        if (!bCheckVideoResolutionSuccessful) {
            if (mEventListener != null) {
                mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
            }

            LogManager.DumpError(LOG_TAG, "start error (checkVideoResolution)");
            return false;
        }

        // Buffer size is width × height × 2: 720 × 480 × 2 = 691,200 bytes for NTSC and 720 × 576
        // × 2 = 829,440 bytes for PAL.
        if (mVideoResolution == DEVICE_RESOLUTION_480i_60Hz) {
            //NTSC
            mValratro28284.set_videostandard(1);
            mValratro28284.setup_scaler(720, 480);
            mTsBuffer = new byte[720 * 480 * 2];
        }
        else if (mVideoResolution == DEVICE_RESOLUTION_576i_50Hz) {
            //PAL
            mValratro28284.set_videostandard(2);
            mValratro28284.setup_scaler(720, 576);
            mTsBuffer = new byte[720 * 576 * 2];
        }

        // Called only after the standard and scaler have been set, so capture runs at the detected
        // frame size.
        mValratro28284.capture_start();

        // Set settings again
        setupBrightness(sDeviceSetting.mBrightness);
        setupContrast(sDeviceSetting.mContrast);
        setupSaturation(sDeviceSetting.mSaturation);


        mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
            @Override
            public void OnRun(AtomicBoolean bRequestExitReadThread) {
                // Device reads come in chunks of varying size. The ring buffer collects them, so
                // the listener receives only whole 4,096-byte frames.
                RingBuffer ringBuffer = RingBuffer.create(AUDIO_FRAME_SIZE * 10);
                byte audioBuffer[] = new byte[AUDIO_FRAME_SIZE * 2];
                byte audioFrameBuffer[] = new byte[AUDIO_FRAME_SIZE];
                while (!bRequestExitReadThread.get()) {
                    long[] audioParams = mValratro28284.read_audio_data(audioBuffer);
                    // A null result or a count of zero means no audio is ready, so the loop sleeps
                    // 1 ms instead of spinning.
                    if (audioParams != null && audioParams[0] > 0) {
                        ringBuffer.writeData(audioBuffer, (int)audioParams[0]);
                        // At most one frame is taken per read, and the same array is handed to the
                        // listener each time. A listener that keeps the bytes must copy them
                        // before the next frame overwrites them.
                        if (ringBuffer.readData(audioFrameBuffer, audioFrameBuffer.length) == audioFrameBuffer.length) {
                            if (mEventListener != null) {
                                mEventListener.onReceiveAudio(audioFrameBuffer);
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
            @Override
            public void OnRun(AtomicBoolean bRequestExitReadThread) {
                while (!bRequestExitReadThread.get()) {
                    try {
                        // Sleeping before the first check means the first comparison happens 500
                        // ms after capture starts.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    int videoStandard = mValratro28284.read_source_videostandard();
                    // After one change is reported, the thread leaves its loop, so the listener
                    // hears at most one change per capture. If no listener is set, the thread
                    // keeps polling and reports nothing.
                    if ( (mInputVideoStandard != videoStandard) && (mEventListener != null) ) {
                        mEventListener.onError(ERROR_INPUT_VIDEO_CHANGED);
                        break;
                    }
                }
            }
        });

        // The parser runs on a plain thread, not one from mThreadManager, so Release does not end
        // it; only mTsParser.stop() in stopCapture does. The flag is set first so the
        // onRequestData loop keeps polling, and before the thread starts so that a stop that
        // comes first keeps the parser from starting.
        mTsParserStarted = true;
        new Thread() {
            @Override
            public void run() {
                // If stopCapture has already cleared the flag, the parser never starts.
                if (mTsParserStarted) {
                    mTsParser.start(0, 0);
                }
            }
        }.start();
        return true;
    }

    @Override
    public void stopCapture() {
        // Guarded so that capture_stop and mTsParser.stop run only after a successful start.
        // Clearing the flag first also releases any onRequestData call that is waiting for data.
        if (mTsParserStarted) {
            mTsParserStarted = false;
            mTsParser.stop();
            mValratro28284.capture_stop();
        }

        // The worker threads are released before the buffer is set to null.
        mThreadManager.Release();
        mThreadManager.Reset();
        mTsBuffer = null;
        mTsBufferDataLen = 0;
    }

    @Override
    public boolean isSupportStreamUpload() { return false; }

    @Override
    public boolean isStreamUploadEnabled(boolean updateState) { return false; }

    @Override
    public void setStreamSetting(int streamType, String account, String password, String channel, String url, String key) {

    }

    @Override
    public int setStreamEnabled(boolean enabled, String url, String streamKey) {
        // Upload is not supported, so this returns -2 and ignores its arguments.
        return -2;
    }

    @Override
    public int getStreamType() { return -1; }

    @Override
    public String getStreamUploadURL() { return ""; }

    @Override
    public String getStreamUploadAccount() { return ""; }

    @Override
    public String getStreamUploadPassword() { return ""; }

    @Override
    public String getStreamUploadKey() { return ""; }

    @Override
    public String getStreamUploadChannel() { return ""; }

    @Override
    public List<Integer> getSupportStreamType() {
        // Always empty, which matches isSupportStreamUpload returning false.
        List<Integer> streamTypes = new ArrayList<>();
        // now not support streaming
        return streamTypes;
    }




    @Override
    public boolean isHDCPProtected() {
        return false;
    }

    @Override
    public boolean isRecordingEnableAVSync() {
        return false;
    }

    @Override
    public boolean isNeedVideoTimestampCorrection() { return false; }

    @Override
    public int getAudioFrameSize() {
        return AUDIO_FRAME_SIZE;
    }

    @Override
    public String getStreamFormat() {
        return mStreamFormat;
    }

    @Override
    public String getVideoCodec() {
        return mVideoCodec;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getVideoFPS() {
        // Reads the device on every call rather than using the stored standard: codes 2 and 3 give
        // 25, and any other code, including an unknown one, gives 30.
        int videoStandard = mValratro28284.read_source_videostandard();
        switch (videoStandard) {
            case 2:         // PAL
            case 3:
                return 25;
            default:
                return 30;
        }
    }

    @Override
    public int getVideoDelayFrameCount() {
        return 0;
    }

    @Override
    public String getVideoPixelFormat() {
        return mVideoPixelFormat;
    }

    @Override
    public String getAudioCodec() {
        return mAudioCodec;
    }

    @Override
    public int getAudioChannelCount() {
        return mAudioChannelCount;
    }

    @Override
    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    @Override
    public int getAudioSampleSize() {
        return mAudioSampleSize;
    }

    @Override
    public byte[] getVideoExtraInfo(int infoType) {
        return null;
    }

    @Override
    public int getRecordingBitrate() {
        // HIGH gives 4 × 1024 × 1024 = 4,194,304. MEDIUM gives 3,145,728, and LOW or any
        // unexpected value gives 2,097,152.
        if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
            return 4 * 1024 * 1024;
        }
        else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM) {
            return 3 * 1024 * 1024;
        }
        else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_LOW) {
            return 2 * 1024 * 1024;
        }
        else {
            LogManager.DumpError(LOG_TAG, "getRecordingBitrate, Quality Setting Error");
            return 2 * 1024 * 1024;
        }
    }

    @Override
    public int onRequestDataLen() {
        // Reports 0 after stopCapture has dropped the buffer, even if an old length is still
        // stored.
        if (mTsBuffer == null) {
            return 0;
        }
        return mTsBufferDataLen;
    }

    @Override
    public byte[] onRequestData() {
        // Blocks the parser thread, polling every 1 ms, until the device returns a positive length
        // or stopCapture clears the flag. The same buffer is returned each time, with its valid
        // length taken from onRequestDataLen.
        while (mTsParserStarted) {
            mTsBufferDataLen = mValratro28284.read_yuv_data(mTsBuffer);
            if (mTsBufferDataLen > 0) {
                return mTsBuffer;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mTsBuffer;
    }


    @Override
    public void onStreamFormatParsed(
            String streamFormat,
            String videoCodec,
            int videoWidth,
            int videoHeight,
            String videoPixelFormat,
            String audioCodec,
            int audioChannelCount,
            int audioSampleRate
    ) {
        mStreamFormat = streamFormat;
        mVideoCodec = videoCodec;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mVideoPixelFormat = videoPixelFormat;
        mAudioCodec = audioCodec;
        // The sample size is fixed at 16 whatever the parser reports.
        mAudioSampleSize = 16;
        mAudioChannelCount = audioChannelCount;
        mAudioSampleRate = audioSampleRate;

        // Fall back to 48 kHz when the sample rate is unknown.
        if (mAudioSampleRate == 0) {
            mAudioSampleRate = 48000;
        }

        // Frame timing comes from the standard found by checkVideoResolution, so PAL sources get
        // 38 ms and NTSC sources get 31 ms.
        mTsParser.setFpsTime(mVideoFrameIntervalMs);

        if (mEventListener != null) {
            mEventListener.onStarted(
                    mVideoCodec
                    ,mVideoWidth
                    ,mVideoHeight
                    ,mAudioCodec
                    ,mAudioSampleRate
                    ,mAudioChannelCount
                    ,mAudioSampleSize
            );
        }
    }

    @Override
    public void onVideoDecoded(Bitmap bitmap, long presentationTimeUs) {
        // Only the bitmap is passed on. The presentation time is dropped.
        if (mEventListener != null) {
            mEventListener.onReceiveVideo(bitmap);
        }
    }

    @Override
    public void onVideoDemuxed(byte[] data, int size, long timestampUs, long durationUs) {

    }

    @Override
    public void onAudioDemuxed(byte[] data, int size, long timestampUs, long durationUs) {

    }

    @Override
    public void onAudioDecoded(byte[] data, int size, long presentationTimeUs) {

    }

    @Override
    public String getDisplayInformation() { return ""; }

    @Override
    public String getDisplayName() { return "Video Cap"; }


    //////// private function ///////////
    private boolean setupInputSourceType(int inputType) {
        // Every input type other than S-Video selects the same code as AV.
        if (inputType == DEVICE_INPUT_TYPE_S_VIDEO) {
            mValratro28284.set_inputsource(0x3);
        }
        else {
            mValratro28284.set_inputsource(0);
        }
        return true;
    }

    /**
     * The stored quality is normalised by setVideoQuality but not by loadSetting, so an unknown
     * value read from the file stops startCapture here.
     */
    private boolean setupVideoQuality(int quality) {
        if (quality == DEVICE_VIDEO_QUALITY_LOW) {
            mValratro28284.set_bitrate(0x2);//Low quality
            return true;
        }
        else if (quality == DEVICE_VIDEO_QUALITY_MEDIUM) {
            mValratro28284.set_bitrate(0x3);//Medium quality
            return true;
        }
        else if (quality == DEVICE_VIDEO_QUALITY_HIGH) {
            mValratro28284.set_bitrate(0x4);//High quality
            return true;
        }
        LogManager.DumpError(LOG_TAG, "setQuality error!");
        return false;
    }

    /**
     * Returns false for a value outside 0..255, which can only come unchecked from the settings
     * file, and startCapture then fails.
     */
    private boolean setupBrightness(int brightness) {
        if(brightness <= 255 && brightness >= 0) {
            mValratro28284.set_brightness(brightness);
            return true;
        }
        LogManager.DumpError(LOG_TAG, "setBrightness error!");
        return false;
    }

    private boolean setupContrast(int contrast) {
        if(contrast <= 255 && contrast >= 0) {
            mValratro28284.set_contrast(contrast);
            return true;
        }
        LogManager.DumpError(LOG_TAG, "setContrast error!");
        return false;
    }

    private boolean setupSaturation(int saturation) {
        if(saturation <= 255 && saturation >= 0) {
            mValratro28284.set_saturation(saturation);
            return true;
        }
        LogManager.DumpError(LOG_TAG, "setSaturation error!");
        return false;
    }

    /**
     * Runs capture for about 500 ms so the device can lock onto the signal, then reads the source
     * standard and stops capture again.
     */
    private boolean checkVideoResolution() {

        mValratro28284.capture_start();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mInputVideoStandard = mValratro28284.read_source_videostandard();
        // Code 1 maps to 480i and codes 2 and 3 map to 576i. Any other code leaves the resolution
        // unknown and the frame interval unchanged.
        switch (mInputVideoStandard) {
            case 1:         // NTSC
                mVideoResolution = DEVICE_RESOLUTION_480i_60Hz;
                mVideoFrameIntervalMs = 31;
                break;
            case 2:         // PAL
            case 3:
                mVideoResolution = DEVICE_RESOLUTION_576i_50Hz;
                mVideoFrameIntervalMs = 38;
                break;
            default:
                mVideoResolution = DEVICE_RESOLUTION_UNKNOWN;
                break;
        }
        mValratro28284.capture_stop();

        // Only a recognised standard counts as success, so an absent or unrecognised source makes
        // startCapture fail with ERROR_CHECK_INPUT_SOURCE_FAILED.
        boolean bRet = (mVideoResolution != DEVICE_RESOLUTION_UNKNOWN);

        if (!bRet) {
            LogManager.DumpError(LOG_TAG, "checkVideoResolution error!");
        }
        return bRet;
    }
}

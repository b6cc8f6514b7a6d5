/*
 * Drives a USB capture device through the UTH5x native calls and turns its MPEG transport stream
 * into video and audio for a registered listener. startCapture applies the stored colour settings,
 * chooses the encoder output size and bitrate from the detected input resolution, then starts
 * three worker threads and a parser thread. The worker threads copy transport chunks from the
 * device into a ring buffer, poll the input resolution, and hand decoded PCM to the listener.
 * TsParser pulls chunks through onRequestData and onRequestDataLen and calls back with the stream
 * format, demuxed H.264 and audio, and decoded frames. H.264 goes to a hardware H264Decoder with
 * SPS and PPS prepended to the first IDR frame, and is passed on as length-prefixed NAL units
 * while the listener is recording. Settings live in one static object shared by every instance and
 * are kept as JSON.
 */
package kw.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.jni.ffmpeg.TsParser;
import kw.jni.uth5x.UTH5x;
import kw.media.codec.H264Decoder;
import kw.utils.CommonUtils;
import kw.utils.LogManager;
import kw.utils.RingBuffer;
import kw.utils.ThreadManager;

import org.json.JSONObject;

public class DeviceHU378D extends DeviceBasic implements TsParser.Callback {
    private static final String LOG_TAG = "DeviceHU378D";
    /**
     * Static, so every DeviceHU378D instance reads and writes the same settings, and
     * loadDeviceSetting or saveDeviceSetting on any instance affects all of them.
     */
    private static HU378DDeviceSetting sDeviceSetting = new HU378DDeviceSetting();

    /**
     * Codes passed to IEventListener.onError: -1 from the resolution watcher thread, -2 when
     * H264Decoder.create returns null, -3 from setupUTH5x when no input resolution is detected.
     */
    public static final int ERROR_INPUT_VIDEO_CHANGED = -1;
    public static final int ERROR_CREATE_VIDEO_DECODER_FAILED = -2;
    public static final int ERROR_CHECK_INPUT_SOURCE_FAILED = -3;

    /**
     * Multiplied by the frame rate in setupUTH5x to give mVideoDelayFrameCount (30 fps gives 18
     * frames, 25 fps gives 15, 24 fps gives 14). The 600000 µs subtracted from recorded video
     * timestamps in onVideoDemuxed is the same 0.6 s.
     */
    private static final float TS_VIDEO_DELAY_TIME_SEC = 0.6f;   //0.6sec
    private static final byte VIDEO_FORMAT_NATIVE = 0;
    private static final byte VIDEO_FORMAT_INTERLACE = 1;
    private static final byte VIDEO_FORMAT_PROGRESSIVE = 2;
    private static final byte AUDIO_FORMAT_MP1_LAYER2 = 0;
    private static final byte AUDIO_FORMAT_MP2_AAC_ADTS = 1;
    private static final byte AUDIO_FORMAT_MP4_AAC_LATM = 2;
    /**
     * Size of each PCM block the audio thread hands to onReceiveAudio, and the basis of
     * mAudioDurationUs: 4096 bytes of 16-bit stereo at 48000 Hz is 1024 samples, or 21333 µs.
     */
    private static final int AUDIO_FRAME_SIZE = 4 * 1024;       //(bytes) 
    /**
     * 100 transport stream packets of 188 bytes each, 18800 bytes. The device is read in chunks of
     * exactly this size, and each onRequestData call reads up to this much.
     */
    private static final int TS_DATA_SIZE = 188 * 100; //(bytes)
    
    /**
     * Resolution code read by setupUTH5x at start. The watcher thread compares the live code
     * against it to detect an input change. It stays -1 until the first start.
     */
    private int mInputResolutionType = -1;
    private int mVideoFPS;
    private int mVideoHeight;
    private int mVideoWidth;

    /**
     * Used before setupUTH5x has run. setupUTH5x then sets it to 80% of the frame period: 30 fps
     * gives (int)(33.33 * 0.8) = 26 ms, 25 fps gives 32 ms, 24 fps gives 33 ms.
     */
    private int mVideoFrameIntervalMs = 31;    //1000.0f/mVideoFPS * 0.8f
    /**
     * Set by setupUTH5x and passed to TsParser.setDelay before the parser thread starts.
     */
    private int mVideoDelayFrameCount = 0;
    private long mVideoLatestTimestampUs = 0;
    private String mVideoPixelFormat;
    private String mStreamFormat;
    private String mVideoCodec;
    /**
     * Duration of one AUDIO_FRAME_SIZE block at the parsed format. onStreamFormatParsed computes
     * it only when both channel count and sample rate are positive; otherwise it stays 0, and that
     * value is what onAudioDemuxed reports.
     */
    private long mAudioDurationUs = 0;       //us
    private long mAudioLatestTimestampUs = 0;
    private int mAudioSampleRate;
    private int mAudioChannelCount;
    private int mAudioSampleSize;
    private String mAudioCodec;

    /**
     * The parser calls back into this object for input data and for parsed format, demuxed and
     * decoded output.
     */
    private TsParser mTsParser = new TsParser(this);
    /**
     * Read by the reader thread, by onRequestData while it waits, and by the parser launch thread.
     * It is written by startCapture and stopCapture, hence volatile. Clearing it ends the reader
     * loop and releases any onRequestData wait.
     */
    private volatile boolean mTsParserStarted = false;
    private IHU378DEventListener mEventListener = null;
    /**
     * One chunk handed to the parser by onRequestData. mTsBufferDataLen holds how many bytes of it
     * the last read filled, and onRequestDataLen returns that count, so the two calls must be made
     * in that order for each chunk.
     */
    private byte[] mTsBuffer = null;
    private int mTsBufferDataLen = 0;
    /**
     * Filled by the reader thread and drained by onRequestData. startCapture gives it room for 50
     * chunks.
     */
    private RingBuffer mTsRingBuffer = null;
    private H264Decoder mVideoDecoder = null;
    /**
     * SPS and PPS NAL units, start codes included, captured by parsingVideo from the first ones
     * seen after a stop. Until both are set, every video access unit is dropped.
     */
    private byte[] mVideoH264SPS = null;
    private byte[] mVideoH264PPS = null;
    /**
     * True while the hardware decoder still needs SPS and PPS. onVideoDemuxed drops frames until
     * an IDR arrives, then sends SPS+PPS+IDR as one buffer and clears the flag. stopCapture and
     * resetVideoRenderTarget set it back to true.
     */
    private boolean mVideoSetSPSPPS = true;
    /**
     * Decoded PCM written by onAudioDecoded and read in AUDIO_FRAME_SIZE blocks by the audio
     * thread. Its size is ten frames, 40960 bytes.
     */
    RingBuffer mAudioRingBuffer = null;

    /**
     * Owns the reader, resolution watcher and audio threads. stopCapture releases and resets it,
     * so a later startCapture can create fresh threads.
     */
    private ThreadManager mThreadManager = new ThreadManager();

    /**
     * Callbacks from capture. onStarted fires once the stream format is parsed, onReceiveVideo and
     * onReceiveAudio carry decoded output, and onGetVideoRenderTarget supplies the surface for the
     * hardware decoder. While onCheckRecording returns true, the onReceiveEncoded methods also
     * receive the compressed streams.
     */
    public interface IHU378DEventListener extends IEventListener {
        void onStarted(String videoCodec, int videoWidth, int videoHeight, String audioCodec, int audioSampleRate, int audioChannelCount, int audioSampleSize);

        void onReceiveVideo(Bitmap bitmap);

        void onReceiveAudio(byte[] dataBuffer);

        SurfaceView onGetVideoRenderTarget();

        boolean onCheckRecording();         //当前是否正在录制

        /**
         * Receives one length-prefixed NAL unit per access unit, with the timestamp moved back by
         * 0.6 s; isIDR marks a keyframe.
         */
        void onReceiveEncodedVideo(byte[] dataBuffer, long presentationTimeUs, long durationUs, boolean isIDR);
        void onReceiveEncodedAudio(byte[] dataBuffer, long presentationTimeUs, long durationUs);
    }

    public static int getCrossbarType() {
        return 3;
    }

    public static int getBoardID() {
        return 6;
    }

    /**
     * Returns null if construction throws, after logging the exception.
     */
    public static DeviceHU378D createDevice(UsbManager usbManager) {
        DeviceHU378D device = null;

        try {
            device = new DeviceHU378D();
        } catch (Exception e) {
            LogManager.DumpException(e);
        }

        return device;
    }

    private DeviceHU378D() {
        super(DeviceType.DEVICE_TYPE_HU378D);
    }

    @Override
    public String getDisplayName() {
        return "HD Video Cap";
    }

    @Override
    public void loadDeviceSetting(Context context) {
        sDeviceSetting.loadSetting(context);
    }

    @Override
    public void saveDeviceSetting(Context context) {
        sDeviceSetting.saveSetting(context);
    }

    @Override
    public String getDisplayInformation() {
        String info = "";

        return info;
    }

    @Override
    public List<Integer> getSupportStreamType() {
        List<Integer> streamTypes = new ArrayList<>();

        return streamTypes;
    }

    @Override
    public boolean isSupportStreamUpload() {
        return false;
    }

    @Override
    public boolean isStreamUploadEnabled(boolean updateState) {
        return false;
    }

    @Override
    public int setStreamEnabled(boolean enabled, String url, String streamKey) {
        return -2;
    }

    @Override
    public void setStreamSetting(int streamType, String account, String password, String channel, String url, String key) {
    }

    @Override
    public int getStreamType() {
        return -1;
    }

    @Override
    public String getStreamUploadURL() {
        return "";
    }

    @Override
    public String getStreamUploadAccount() {
        return "";
    }

    @Override
    public String getStreamUploadChannel() {
        return "";
    }

    @Override
    public String getStreamUploadKey() {
        return "";
    }

    @Override
    public String getStreamUploadPassword() {
        return "";
    }

    @Override
    public String getStreamFormat() {
        return mStreamFormat;
    }

    @Override
    public List<Integer> getSupportedInputType() {
        List<Integer> inputTypes = new ArrayList<>();

        inputTypes.add(DEVICE_INPUT_TYPE_HDMI);

        return inputTypes;
    }

    @Override
    public void setInputType(int inputType) {
        // The argument is not read; the stored type always becomes HDMI, the only entry
        // getSupportedInputType lists.
        sDeviceSetting.mInputSourceType = DEVICE_INPUT_TYPE_HDMI;
    }

    @Override
    public int getInputType() {
        return sDeviceSetting.mInputSourceType;
    }

    @Override
    public List<Integer> getSupportedVideoQuality(int inputType, int outputSize) {
        List<Integer> qualities = new ArrayList<>();

        qualities.add(DEVICE_VIDEO_QUALITY_LOW);
        qualities.add(DEVICE_VIDEO_QUALITY_MEDIUM);
        qualities.add(DEVICE_VIDEO_QUALITY_HIGH);

        return qualities;
    }

    @Override
    public void setVideoQuality(int quality) {
        // Medium and high are kept; any other value, including unknown ones, is stored as low.
        switch (quality) {
            case DEVICE_VIDEO_QUALITY_MEDIUM:
            case DEVICE_VIDEO_QUALITY_HIGH:
                break;
            default:
                quality = DEVICE_VIDEO_QUALITY_LOW;
                break;
        }
        sDeviceSetting.mVideoQuality = quality;
    }

    @Override
    public int getVideoQuality() {
        return sDeviceSetting.mVideoQuality;
    }

    @Override
    public int getRecordingBitrate() {
        return 0;
    }

    @Override
    public int getResolutionType(int inputType) {
        // Selects the capture source first, so the resolution code returned comes from the
        // device's current input.
        setupInputSourceType(inputType);

        return UTH5x.GetResolution();
    }

    @Override
    public List<Integer> getSupportedOutputSize(int inputType) {
        List<Integer> outputSizes = new ArrayList<>();

        // With software decoding, only the 480/576 size is offered. With hardware decoding, the
        // list depends on the live input resolution: SD inputs get only the original size, 720p
        // adds 480/576, and 1080 or any unlisted code offers original, 720 and 480/576.
        if (sCommonSetting.mIsHardwareDecoding) {
            setupInputSourceType(inputType);

            int inputResolutionType = UTH5x.GetResolution();

            switch (inputResolutionType) {
                case DEVICE_RESOLUTION_480i_60Hz:
                case DEVICE_RESOLUTION_480p_60Hz:
                case DEVICE_RESOLUTION_576i_50Hz:
                case DEVICE_RESOLUTION_576p_50Hz:
                case DEVICE_RESOLUTION_640x480_60Hz:
                    outputSizes.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
                    break;
                case DEVICE_RESOLUTION_720p_60Hz:
                case DEVICE_RESOLUTION_720p_50Hz:
                    outputSizes.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
                    outputSizes.add(DEVICE_OUTPUT_SIZE_480or576);
                    break;
                case DEVICE_RESOLUTION_1080i_60Hz:
                case DEVICE_RESOLUTION_1080i_50Hz:
                case DEVICE_RESOLUTION_1080p_25Hz:
                case DEVICE_RESOLUTION_1080p_30Hz:
                case DEVICE_RESOLUTION_1080i_30Hz:
                case DEVICE_RESOLUTION_1080i_25Hz:
                case DEVICE_RESOLUTION_1080i_24Hz:
                case DEVICE_RESOLUTION_1080p_24Hz:
                case DEVICE_RESOLUTION_1080p_60Hz:
                case DEVICE_RESOLUTION_1080p_50Hz:
                default:
                    outputSizes.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
                    outputSizes.add(DEVICE_OUTPUT_SIZE_720);
                    outputSizes.add(DEVICE_OUTPUT_SIZE_480or576);
                    break;
            }
        } else {
            outputSizes.add(DEVICE_OUTPUT_SIZE_480or576);
        }

        return outputSizes;
    }

    @Override
    public void setOutputSize(int outputSize) {
        // Hardware decoding keeps 480/576 and 720 and maps anything else to the original size.
        // Software decoding always stores 480/576, matching getSupportedOutputSize. The 16:9 and
        // 4:3 sizes checked in onStreamFormatParsed are never stored here; they can only come from
        // a loaded setting file.
        if (sCommonSetting.mIsHardwareDecoding) {
            switch (outputSize) {
                case DEVICE_OUTPUT_SIZE_480or576:
                case DEVICE_OUTPUT_SIZE_720:
                    break;
                default:
                    outputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
            }
        } else {
            outputSize = DEVICE_OUTPUT_SIZE_480or576;
        }
        sDeviceSetting.mOutputSize = outputSize;
    }

    @Override
    public int getOutputSize() {
        return sDeviceSetting.mOutputSize;
    }

    @Override
    public boolean isSupportedColorsSetting(int inputType, int colorType) {
        return false;
    }

    @Override
    public void setColorsSetting(int colorType, int value) {
    }

    @Override
    public int getColorsSetting(int colorType) {
        // 128 is returned for a colour type not listed below, the same value the settings start
        // with.
        int value = 128;

        switch (colorType) {
            case DEVICE_COLORS_TYPE_BRIGHTNESS:
                value = sDeviceSetting.mBrightness;
                break;
            case DEVICE_COLORS_TYPE_CONTRAST:
                value = sDeviceSetting.mContrast;
                break;
            case DEVICE_COLORS_TYPE_HUE:
                value = sDeviceSetting.mHue;
                break;
            case DEVICE_COLORS_TYPE_SATURATION:
                value = sDeviceSetting.mSaturation;
                break;
        }

        return value;
    }

    @Override
    public void setListener(IEventListener listener) {
        // The cast throws ClassCastException for a listener that does not implement
        // IHU378DEventListener; null is accepted and blocks startCapture.
        mEventListener = (IHU378DEventListener)listener;
    }

    @Override
    public boolean startCapture() {
        boolean isSuccessed = false;

        // Tears down any earlier session first, so calling startCapture twice restarts cleanly
        // instead of adding a second set of threads.
        stopCapture();

        // Each step runs only if the ones before it succeeded. The first failure logs its step and
        // the method returns false without starting the device. The colour setters fail only for
        // values outside 0 to 255.
        if (mEventListener == null) {
            LogManager.DumpError(LOG_TAG, "start error (eventListener == null)");
        } else if (!setupInputSourceType(sDeviceSetting.mInputSourceType)) {
            LogManager.DumpError(LOG_TAG, "start error (setInputSourceType)");
        } else if (!setupBrightness(sDeviceSetting.mBrightness)) {
            LogManager.DumpError(LOG_TAG, "start error (setBrightness)");
        } else if (!setupContrast(sDeviceSetting.mContrast)) {
            LogManager.DumpError(LOG_TAG, "start error (setContrast)");
        } else if (!setupHue(sDeviceSetting.mHue)) {
            LogManager.DumpError(LOG_TAG, "start error (setHue)");
        } else if (!setupSaturation(sDeviceSetting.mSaturation)) {
            LogManager.DumpError(LOG_TAG, "start error (setSaturation)");
        } else if (!setupUTH5x()) {
            LogManager.DumpError(LOG_TAG, "start error (setupUTH5x)");
        } else {
            UTH5x.Start(null);

            // Uses the delay count that setupUTH5x has just computed from the detected frame rate.
            mTsParser.setDelay(mVideoDelayFrameCount);
            mTsBuffer = new byte[TS_DATA_SIZE];
            // 50 chunks of 18800 bytes, 940000 bytes in all.
            mTsRingBuffer = RingBuffer.create(TS_DATA_SIZE * 50);
            mAudioRingBuffer = RingBuffer.create(AUDIO_FRAME_SIZE * 10);

            mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                @Override
                public void OnRun(AtomicBoolean stop) {
                    // A buffer local to this thread, so reads from the device never touch
                    // mTsBuffer, which the parser is using.
                    byte[] writeBuffer = new byte[TS_DATA_SIZE];

                    // Keeps reading while the parser is marked running, even after the thread
                    // manager has asked it to stop. This lets onRequestData keep being fed until
                    // stopCapture has cleared mTsParserStarted.
                    while (!stop.get() || mTsParserStarted) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // When less than one chunk of space is left, releaseUsedSpace is called,
                        // logged as clearing the buffer, so the next write does not overflow.
                        if (mTsRingBuffer.getAvailableSize() < TS_DATA_SIZE) {
                            mTsRingBuffer.releaseUsedSpace();

                            String msg = "No Available Buffer in TsRingBuffer, Clear All";
                            LogManager.DumpError(LOG_TAG, msg);
                        }

                        int readSize = UTH5x.GetTSData(writeBuffer, TS_DATA_SIZE);
                        // Only a full 18800-byte read is queued; a short or failed read is dropped
                        // and the loop tries again after the next 1 ms sleep.
                        if (readSize == TS_DATA_SIZE) {
                            mTsRingBuffer.writeData(writeBuffer, readSize);
                        }
                    }
                }
            });

            // Checks the input every 500 ms. On the first difference from the resolution seen at
            // start, it reports ERROR_INPUT_VIDEO_CHANGED once and exits. It does not stop capture
            // itself; that is left to the listener.
            mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                @Override
                public void OnRun(AtomicBoolean stop) {
                    while (!stop.get()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (mInputResolutionType != UTH5x.GetResolution()) {
                            if (mEventListener != null) {
                                mEventListener.onError(ERROR_INPUT_VIDEO_CHANGED);
                            }
                            break;
                        }
                    }
                }
            });

            // Delivers decoded PCM in fixed AUDIO_FRAME_SIZE blocks and sleeps 1 ms whenever a
            // full block is not yet available.
            mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                @Override
                public void OnRun(AtomicBoolean stop) {
                    byte[] audioBuffer = new byte[AUDIO_FRAME_SIZE];

                    while (!stop.get()) {
                        // The same array is passed for every block, so a listener that keeps the
                        // reference will see it overwritten by the next read.
                        if (mAudioRingBuffer.readData(audioBuffer, audioBuffer.length) == audioBuffer.length) {
                            if (mEventListener != null) {
                                mEventListener.onReceiveAudio(audioBuffer);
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

            // The flag is set before the parser thread starts, so a stop that comes first clears
            // it and the parser is not started. The reader loop and onRequestData treat capture
            // as running while it is set.
            mTsParserStarted = true;
            new Thread() {
                @Override
                public void run() {
                    // The second argument to TsParser.start is 1 when hardware decoding is off and
                    // 0 when it is on.
                    int softwareDecoding = 0;
                    if (!sCommonSetting.mIsHardwareDecoding) {
                        softwareDecoding = 1;
                    }

                    if (mTsParserStarted) {
                        // start runs on this thread and pulls data through onRequestData until
                        // mTsParserStarted is cleared.
                        mTsParser.start(1, softwareDecoding);
                    }
                }
            }.start();

            isSuccessed = true;
        }

        return isSuccessed;
    }

    @Override
    public void stopCapture() {
        // The device is stopped first, then the flag is cleared. Clearing it ends the reader loop
        // and any onRequestData wait before the parser and threads are stopped.
        UTH5x.Stop();

        if (mTsParserStarted) {
            mTsParserStarted = false;
            mTsParser.stop();
            mTsParser.setSkip(0);
        }

        // Release ends the reader, watcher and audio threads; Reset then readies the manager for
        // the next startCapture.
        mThreadManager.Release();
        mThreadManager.Reset();

        // The decoder is released after the parser has stopped, so no further demuxed frame
        // reaches it from the parser.
        if (mVideoDecoder != null) {
            mVideoDecoder.Release();
            mVideoDecoder = null;
        }

        // onRequestDataLen returns 0 once mTsBuffer is null. Clearing SPS and PPS and setting
        // mVideoSetSPSPPS to true make the next session wait for fresh parameter sets and an IDR
        // frame.
        mTsBuffer = null;
        mTsBufferDataLen = 0;
        mVideoH264SPS = null;
        mVideoH264PPS = null;
        mVideoSetSPSPPS = true;
        mAudioRingBuffer = null;
        mVideoLatestTimestampUs = 0;
        mAudioDurationUs = 0;
        mAudioLatestTimestampUs = 0;
    }

    @Override
    public void clearCaptureData() {
        // Resets the parser's skip count, the same call stopCapture makes after stopping the
        // parser.
        mTsParser.setSkip(0);
    }

    @Override
    public String getVideoPixelFormat() {
        return mVideoPixelFormat;
    }

    @Override
    public String getVideoCodec() {
        return mVideoCodec;
    }

    @Override
    public int getVideoFPS() {
        int fps = 30;

        // Reads the resolution from the device on every call instead of returning mVideoFPS. Codes
        // 3, 4, 6, 8, 9, 13 and 17 map to 25, 14 and 15 to 24; everything else is 30.
        switch (UTH5x.GetResolution()) {
            case DEVICE_RESOLUTION_576i_50Hz:
            case DEVICE_RESOLUTION_576p_50Hz:
            case DEVICE_RESOLUTION_720p_50Hz:
            case DEVICE_RESOLUTION_1080i_50Hz:
            case DEVICE_RESOLUTION_1080p_25Hz:
            case DEVICE_RESOLUTION_1080i_25Hz:
            case DEVICE_RESOLUTION_1080p_50Hz:
                fps = 25;
                break;
            case DEVICE_RESOLUTION_1080i_24Hz:
            case DEVICE_RESOLUTION_1080p_24Hz:
                fps = 24;
                break;
        }

        return fps;
    }

    @Override
    public boolean isNeedVideoTimestampCorrection() {
        return true;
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
    public byte[] getVideoExtraInfo(int index) {//取得H264 SPS, PPS
        switch (index) {
            case 0:
                return mVideoH264SPS;
            case 1:
                return mVideoH264PPS;
            default:
                break;
        }
        return null;
    }

    @Override
    public int getVideoDelayFrameCount() {
        return mVideoDelayFrameCount;
    }

    @Override
    public String getAudioCodec() {
        return mAudioCodec;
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
    public int getAudioFrameSize() {
        return AUDIO_FRAME_SIZE;
    }

    @Override
    public int getAudioChannelCount() {
        return mAudioChannelCount;
    }

    @Override
    public boolean isRecordingEnableAVSync() {
        return true;
    }

    @Override
    public boolean isHDCPProtected() {
        // mInputSourceType is always HDMI unless a loaded setting file holds another type, so this
        // normally asks the device.
        if (sDeviceSetting.mInputSourceType == DEVICE_INPUT_TYPE_HDMI) {
            return UTH5x.GetHDCP() == 1;
        } else {
            return false;
        }
    }

    @Override
    public byte[] onRequestData() {
        // Blocks the parser thread until the ring buffer gives at least one byte or capture is
        // stopped, polling every 1 ms. The read can return less than a full chunk; the count is
        // kept in mTsBufferDataLen for onRequestDataLen.
        while (mTsParserStarted) {
            mTsBufferDataLen = mTsRingBuffer.readData(mTsBuffer, TS_DATA_SIZE);
            if (mTsBufferDataLen > 0) {
                break;
            } else { //wait
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // After stopCapture this can be null, which onRequestDataLen reports as length 0.
        return mTsBuffer;
    }

    @Override
    public int onRequestDataLen() {
        if (mTsBuffer == null) {
            return 0;
        }

        return mTsBufferDataLen;
    }

    @Override
    public void onStreamFormatParsed(String streamFormat, String videoCodec, int videoWidth, int videoHeight, String videoPixelFormat, String audioCodec, int audioChannelCount, int audioSampleRate) {
        // Called by the parser once the stream format is known, before video and audio callbacks
        // carry meaningful data.
        mStreamFormat = streamFormat;
        mVideoCodec = videoCodec;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mVideoPixelFormat = videoPixelFormat;
        mAudioCodec = audioCodec;
        // Samples are taken to be 16-bit whatever the parser reports, which sets the audio
        // duration below and the value passed to onStarted.
        mAudioSampleSize = 16;
        mAudioChannelCount = audioChannelCount;
        mAudioSampleRate = audioSampleRate;
        // Example: 4096 / (16 / 8) / 2 channels = 1024 samples, and 1024 * 1000000 / 48000 = 21333
        // µs. Integer division runs left to right, so the sample count is truncated before the
        // microsecond scaling.
        if (mAudioChannelCount > 0 && mAudioSampleRate > 0) {
            mAudioDurationUs = AUDIO_FRAME_SIZE / (mAudioSampleSize / 8) / mAudioChannelCount * 1000000L / mAudioSampleRate;
        }

        // The decoder is built from the parsed width and height, before the 16:9 or 4:3 adjustment
        // below changes them. If creation fails, the error is reported and capture is stopped, and
        // onStarted is never called.
        if (sCommonSetting.mIsHardwareDecoding) {
            //If we enable hw decoder, we need build h264 decoder in advance!
            mVideoDecoder = H264Decoder.create(mEventListener.onGetVideoRenderTarget(), mVideoWidth, mVideoHeight, mVideoFrameIntervalMs);
            if (mVideoDecoder == null) {
                if (mEventListener != null) {
                    mEventListener.onError(ERROR_CREATE_VIDEO_DECODER_FAILED);
                }

                stopCapture();

                return;
            }
        }

        // Widens or heightens the reported size to the chosen ratio and rounds to the nearest
        // multiple of 16. Example for 16:9: 1920x800 is wider than 16:9, so height = (1080 + 8) /
        // 16 * 16 = 1088. For 1440x1080, width = (1920 + 8) / 16 * 16 = 1920.
        if(sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_16to9) {            //16:9
            if ((float)(mVideoWidth) / mVideoHeight > (16.0f / 9.0f)) {
                mVideoHeight = ((int) ((float) mVideoWidth * 9.0f / 16.0f) + 8) / 16 * 16;
            } else {
                mVideoWidth = ((int) ((float) mVideoHeight * 16.0f / 9.0f) + 8) / 16 * 16;
            }

        } else if(sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_4to3) {          //4:3
            // Example for 4:3: 1920x1080 is wider than 4:3, so height = (1440 + 8) / 16 * 16 =
            // 1440.
            if ((float)(mVideoWidth) / mVideoHeight > 4.0f / 3.0f) {
                mVideoHeight = ((int) ((float) mVideoWidth * 3.0f / 4.0f) + 8) / 16 * 16;
            } else {
                mVideoWidth = ((int) ((float) mVideoHeight * 4.0f / 3.0f) + 8) / 16 * 16;
            }
        }

        // When the stream has no audio, the reported rate falls back to 48000. mAudioDurationUs
        // keeps whatever value the check above left.
        if (mAudioSampleRate == 0) {
            //no audio
            mAudioSampleRate = 48000;
        }

        // Uses the interval computed by setupUTH5x for the detected frame rate.
        mTsParser.setFpsTime(mVideoFrameIntervalMs);
        if (mEventListener != null) {
            mEventListener.onStarted(mVideoCodec, mVideoWidth, mVideoHeight, mAudioCodec, mAudioSampleRate, mAudioChannelCount, mAudioSampleSize);
        }
    }

    @Override
    public void onVideoDemuxed(byte[] dataBuffer, int dataLen, long timeStampUs, long durationUs) {
        // parsingVideo fills these: the last list entry is the slice NAL unit, and any earlier
        // entries are SEI units.
        AtomicBoolean isIDR = new AtomicBoolean(false);
        List<byte[]> h264NALUnitList = new ArrayList<>();
        if (!parsingVideo(dataBuffer, dataLen, isIDR, h264NALUnitList)) {
            return;
        }

        if (sCommonSetting.mIsHardwareDecoding) {
            // Only the slice NAL unit, the last list entry, reaches the decoder; any SEI units in
            // the list are not passed to it.
            byte[] nalu = h264NALUnitList.get(h264NALUnitList.size() - 1);
            // A local copy, as resetVideoRenderTarget may null the field from another thread.
            H264Decoder decoder = mVideoDecoder;
            if (decoder != null) {
                // Until the first IDR after a start or a decoder reset, non-IDR frames are
                // dropped, since the decoder has no parameter sets and no reference frame yet.
                if (mVideoSetSPSPPS) {
                    //If we enable hw decoder, Only first frame set SPS, PPS info.
                    if(isIDR.get()) {
                        mVideoSetSPSPPS = false;

                        // SPS, PPS and IDR, each keeping its start code, are joined into one
                        // buffer so the decoder gets its configuration and first keyframe
                        // together.
                        byte[] spsppsidr = new byte[mVideoH264SPS.length + mVideoH264PPS.length + nalu.length];
                        System.arraycopy(mVideoH264SPS, 0, spsppsidr, 0, mVideoH264SPS.length);
                        System.arraycopy(mVideoH264PPS, 0, spsppsidr, mVideoH264SPS.length, mVideoH264PPS.length);
                        System.arraycopy(nalu, 0, spsppsidr, mVideoH264SPS.length + mVideoH264PPS.length, nalu.length);

                        decoder.addVideoData(spsppsidr, spsppsidr.length, 0, isIDR.get());
                    }
                } else {
                    decoder.addVideoData(nalu, nalu.length, 0, isIDR.get());
                }
            }
        }

        // Runs after the decoder branch because it overwrites the start code of the same array in
        // place. Moving it earlier would hand the decoder length-prefixed data.
        if (mEventListener != null && mEventListener.onCheckRecording()) {
            byte[] nalu = h264NALUnitList.get(h264NALUnitList.size() - 1);

            // replace the 4-byte start code with the big-endian NAL unit length
            nalu[0] = (byte) (((nalu.length - 4) >> 24) & 0xff);
            nalu[1] = (byte) (((nalu.length - 4) >> 16) & 0xff);
            nalu[2] = (byte) (((nalu.length - 4) >> 8) & 0xff);
            nalu[3] = (byte) ((nalu.length - 4) & 0xff);

            // 600000 µs is the 0.6 s video delay, applied only to the recorded video timestamp;
            // recorded audio keeps the parser's timestamp.
            mEventListener.onReceiveEncodedVideo(nalu, timeStampUs - 600000L, durationUs, isIDR.get());
        }

        h264NALUnitList.clear();
    }

    @Override
    public void onAudioDemuxed(byte[] dataBuffer, int dataLen, long timeStampUs, long durationUs) {
        // Copies exactly dataLen bytes, so the listener gets an array it owns and sized to the
        // frame.
        if (mEventListener != null && mEventListener.onCheckRecording()) {
            byte[] audioBuffer = new byte[dataLen];
            System.arraycopy(dataBuffer, 0, audioBuffer, 0, dataLen);

            // The duration is the value from onStreamFormatParsed, not the parser's durationUs
            // argument.
            mEventListener.onReceiveEncodedAudio(audioBuffer, timeStampUs, mAudioDurationUs);
        }
    }

    @Override
    public void onVideoDecoded(Bitmap bitmap, long timeStampUs) {
        if (mEventListener != null) {
            mEventListener.onReceiveVideo(bitmap);
        }
    }

    @Override
    public void onAudioDecoded(byte[] dataBuffer, int dataLen, long timeStampUs) {
        // Decoded PCM is queued for the audio thread, which passes it on in AUDIO_FRAME_SIZE
        // blocks.
        mAudioRingBuffer.writeData(dataBuffer, dataLen);
    }

    public void resetVideoRenderTarget(SurfaceView surfaceView) {
        // A zero size means the stream format has not been parsed yet, so there are no dimensions
        // to build a decoder with.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }

        if (!sCommonSetting.mIsHardwareDecoding) {
            return;
        }

        // The field is cleared before Release, so onVideoDemuxed, which takes its own copy of the
        // field, stops using the old decoder as early as possible.
        if (mVideoDecoder != null) {
            H264Decoder oldDecoder = mVideoDecoder;
            mVideoDecoder = null;
            oldDecoder.Release();
        }

        // Setting mVideoSetSPSPPS makes the new decoder wait for the next IDR and get SPS and PPS
        // with it. A null surface leaves no decoder, and hardware output stops until another
        // surface is given.
        if (surfaceView != null) {
            mVideoSetSPSPPS = true;
            mVideoDecoder = H264Decoder.create(surfaceView, mVideoWidth, mVideoHeight, mVideoFrameIntervalMs);
            if (mVideoDecoder == null) {
                if (mEventListener != null) {
                    mEventListener.onError(ERROR_CREATE_VIDEO_DECODER_FAILED);
                }

                stopCapture();
            }
        }
    }

    private boolean parsingVideo(byte[] h264Data, int h264DataLen, AtomicBoolean isIDR, List<byte[]> h264NALUnitList) {
        // Finds the first 4-byte start code whose NAL unit is a slice, types 1 or 5 taken from the
        // low four bits of the header byte. Units between earlier start codes are kept as SPS (7),
        // PPS (8) or SEI (6). Returns false when no slice is found or SPS or PPS is still unknown.
        // Example: 00 00 00 01 67 .. 00 00 00 01 68 .. 00 00 00 01 65 .. stores the 0x67 unit as
        // SPS and the 0x68 unit as PPS, then returns the 0x65 unit as an IDR slice.
        isIDR.set(false);

        int pos = 0;
        int prevPos = -1;
        int naluType = 0;
        // The bound leaves room to read the four start-code bytes and the header byte at pos + 4
        // without leaving the array.
        while (pos < h264DataLen - 5) {
            if ((h264Data[pos] == (byte) 0x00) && (h264Data[pos + 1] == (byte) 0x00) && (h264Data[pos + 2] == (byte) 0x00) && (h264Data[pos + 3] == (byte) 0x01)) {    //00 00 00 01
                int type = h264Data[pos + 4] & 0x0F;

                // A unit runs from the previous start code up to the byte before this one, so its
                // size is pos - prevPos and it includes its own start code.
                if (prevPos != -1) {
                    int naluSize = (pos - 1) - prevPos + 1;
                    // Only the first SPS and the first PPS after a stop are kept; the PPS is taken
                    // only once an SPS exists. Later parameter sets are ignored.
                    if ((mVideoH264SPS == null) && (naluType == 0x7)) { //sps
                        byte[] sps = new byte[naluSize];
                        System.arraycopy(h264Data, prevPos, sps, 0, sps.length);
                        mVideoH264SPS = sps;
                    } else if ((mVideoH264SPS != null) && (mVideoH264PPS == null) && (naluType == 0x8)) { //pps
                        byte[] pps = new byte[naluSize];
                        System.arraycopy(h264Data, prevPos, pps, 0, pps.length);
                        mVideoH264PPS = pps;
                    }

                    if (naluType == 6) { //sei
                        byte[] sei = new byte[naluSize];
                        System.arraycopy(h264Data, prevPos, sei, 0, sei.length);
                        h264NALUnitList.add(sei);
                    }
                }

                // The slice runs to the end of the buffer, so scanning stops at its start code and
                // pos is left pointing there.
                if ((type == 0x1) || (type == 0x5)) {   //slice type = non-IDR, IDR
                    naluType = type;                    //The found type must save.
                    break;
                }
                prevPos = pos;
                naluType = type;
            }
            pos++;
        }

        // naluType holds the last header type seen. If the loop ended without reaching a slice, it
        // is not 1 or 5 and the access unit is rejected.
        if (mVideoH264SPS == null || mVideoH264PPS == null || pos == -1 || ((naluType != 0x5) && (naluType != 0x1))) {
            return false;
        }

        if (naluType == 0x5) {
            isIDR.set(true);
        }

        // The slice is copied from its start code to dataLen - 1, so its first 4 bytes are the
        // start code that onVideoDemuxed later overwrites with the length.
        int naluSize = (h264DataLen - 1) - pos + 1;
        byte[] nalu = new byte[naluSize];
        System.arraycopy(h264Data, pos, nalu, 0, nalu.length);
        h264NALUnitList.add(nalu);

        return true;
    }

    private boolean setupUTH5x() {
        boolean isSuccessed = true;

        // The resolution recorded here is the reference the watcher thread compares against.
        mInputResolutionType = UTH5x.GetResolution();

        if (mInputResolutionType == DEVICE_RESOLUTION_UNKNOWN) {
            if (mEventListener != null) {
                mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
            }

            isSuccessed = false;
        } else {
            // 30 fps unless the resolution code is one of the 50, 25 or 24 Hz modes listed below.
            mVideoFPS = 30;

            if (sDeviceSetting.mInputSourceType == DEVICE_INPUT_TYPE_HDMI) {
                switch (mInputResolutionType) {
                    case DEVICE_RESOLUTION_576i_50Hz:
                    case DEVICE_RESOLUTION_576p_50Hz:
                    case DEVICE_RESOLUTION_720p_50Hz:
                    case DEVICE_RESOLUTION_1080i_50Hz:
                    case DEVICE_RESOLUTION_1080p_25Hz:
                    case DEVICE_RESOLUTION_1080i_25Hz:
                    case DEVICE_RESOLUTION_1080p_50Hz:
                        mVideoFPS = 25;
                        break;
                    case DEVICE_RESOLUTION_1080i_24Hz:
                    case DEVICE_RESOLUTION_1080p_24Hz:
                        mVideoFPS = 24;
                        break;
                }

                int aspectRatio;
                // The device's aspect ratio value 2 selects 1 for SetOutputFormat; any other value
                // selects 0.
                if (UTH5x.GetAspectRatio() == 2) {
                    aspectRatio = 1;

                } else {
                    aspectRatio = 0;
                }

                // Each input mode sets the encoder output size, where 0 by 0 keeps the input size,
                // then the bitrate tier and the output format. Software decoding always scales HD
                // input down to 848x480 for 60 or 30 Hz modes and 1024x576 for 50 or 25 Hz modes,
                // with tier 0.
                switch (mInputResolutionType) {
                    case DEVICE_RESOLUTION_480i_60Hz:
                    case DEVICE_RESOLUTION_576i_50Hz:
                        UTH5x.SetOutputSize((short) 0, (short) 0);
                        UTH5x.SetOutputFormat(VIDEO_FORMAT_PROGRESSIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        setupVideoQuality(0);
                        break;

                    case DEVICE_RESOLUTION_480p_60Hz:
                    case DEVICE_RESOLUTION_576p_50Hz:
                    case DEVICE_RESOLUTION_640x480_60Hz:
                        UTH5x.SetOutputSize((short) 0, (short) 0);
                        UTH5x.SetOutputFormat(VIDEO_FORMAT_INTERLACE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        setupVideoQuality(0);
                        break;

                    case DEVICE_RESOLUTION_720p_60Hz:
                        // With hardware decoding, the stored output size chooses between scaling
                        // to 848x480 with tier 0, or keeping 1280x720 with tier 1.
                        if (sCommonSetting.mIsHardwareDecoding) {
                            if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
                                UTH5x.SetOutputSize((short) 848, (short) 480);
                                setupVideoQuality(0);
                            } else {
                                UTH5x.SetOutputSize((short) 0, (short) 0);
                                setupVideoQuality(1);
                            }
                        } else {
                            UTH5x.SetOutputSize((short) 848, (short) 480); //resize to 848*480
                            setupVideoQuality(0);
                        }

                        UTH5x.SetOutputFormat(VIDEO_FORMAT_INTERLACE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    case DEVICE_RESOLUTION_720p_50Hz:
                        if (sCommonSetting.mIsHardwareDecoding) {
                            if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
                                UTH5x.SetOutputSize((short) 1024, (short) 576);
                                setupVideoQuality(0);
                            } else {
                                UTH5x.SetOutputSize((short) 0, (short) 0);
                                setupVideoQuality(1);
                            }
                        } else {
                            UTH5x.SetOutputSize((short) 1024, (short) 576); //resize to 1024*576
                            setupVideoQuality(0);
                        }

                        UTH5x.SetOutputFormat(VIDEO_FORMAT_INTERLACE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    case DEVICE_RESOLUTION_1080i_60Hz:
                        // For 1080 inputs with hardware decoding, the three output sizes map to
                        // tiers 0, 1 and 2.
                        if (sCommonSetting.mIsHardwareDecoding) {
                            if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
                                UTH5x.SetOutputSize((short) 848, (short) 480);
                                setupVideoQuality(0);
                            } else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
                                UTH5x.SetOutputSize((short) 1280, (short) 720);
                                setupVideoQuality(1);
                            } else {
                                UTH5x.SetOutputSize((short) 0, (short) 0);
                                setupVideoQuality(2);
                            }
                        } else {
                            UTH5x.SetOutputSize((short) 848, (short) 480); //resize to 848*480
                            setupVideoQuality(0);
                        }

                        UTH5x.SetOutputFormat(VIDEO_FORMAT_PROGRESSIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    case DEVICE_RESOLUTION_1080i_50Hz:
                        if (sCommonSetting.mIsHardwareDecoding) {
                            if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
                                UTH5x.SetOutputSize((short) 1024, (short) 576);
                                setupVideoQuality(0);
                            } else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
                                UTH5x.SetOutputSize((short) 1280, (short) 720);
                                setupVideoQuality(1);
                            } else {
                                UTH5x.SetOutputSize((short) 0, (short) 0);
                                setupVideoQuality(2);
                            }
                        } else {
                            UTH5x.SetOutputSize((short) 1024, (short) 576); //resize to 1024*576
                            setupVideoQuality(0);
                        }

                        UTH5x.SetOutputFormat(VIDEO_FORMAT_PROGRESSIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    case DEVICE_RESOLUTION_1080p_25Hz:
                        if (sCommonSetting.mIsHardwareDecoding) {
                            if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
                                UTH5x.SetOutputSize((short) 1024, (short) 576);
                                setupVideoQuality(0);
                            } else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
                                UTH5x.SetOutputSize((short) 1280, (short) 720);
                                setupVideoQuality(1);
                            } else {
                                UTH5x.SetOutputSize((short) 0, (short) 0);
                                setupVideoQuality(2);
                            }
                        } else {
                            UTH5x.SetOutputSize((short) 1024, (short) 576); //resize to 1024*576
                            setupVideoQuality(0);
                        }

                        UTH5x.SetOutputFormat(VIDEO_FORMAT_NATIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    case DEVICE_RESOLUTION_1080p_30Hz:
                        if (sCommonSetting.mIsHardwareDecoding) {
                            if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
                                UTH5x.SetOutputSize((short) 848, (short) 480);
                                setupVideoQuality(0);
                            } else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
                                UTH5x.SetOutputSize((short) 1280, (short) 720);
                                setupVideoQuality(1);
                            } else {
                                UTH5x.SetOutputSize((short) 0, (short) 0);
                                setupVideoQuality(2);
                            }
                        } else {
                            UTH5x.SetOutputSize((short) 848, (short) 480); //resize to 848*480
                            setupVideoQuality(0);
                        }

                        UTH5x.SetOutputFormat(VIDEO_FORMAT_NATIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    // Covers 60 Hz 1080p, 24 Hz and interlaced 30 or 25 Hz modes, and any unlisted
                    // code. They keep the input size at tier 0, so with HDMI the output size
                    // setting does not change them.
                    default:
                        UTH5x.SetOutputSize((short) 0, (short) 0);

                        if (sDeviceSetting.mInputSourceType != DEVICE_INPUT_TYPE_HDMI) {
                            UTH5x.SetOutputFormat(VIDEO_FORMAT_PROGRESSIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        } else {
                            UTH5x.SetOutputFormat(VIDEO_FORMAT_INTERLACE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        }

                        setupVideoQuality(0);
                        break;
                }
            } else {
                // Reached only when the stored input type is not HDMI. The input size is always
                // kept at tier 0, and the aspect flag comes from the output size setting instead
                // of the device.
                switch (mInputResolutionType) {
                    case DEVICE_RESOLUTION_576i_50Hz:
                    case DEVICE_RESOLUTION_576p_50Hz:
                        mVideoFPS = 25;
                        break;
                }

                UTH5x.SetOutputSize((short) 0, (short) 0);

                int outputSize = sDeviceSetting.mOutputSize;
                int aspectRatio;
                // Only the 16:9 output size sets the aspect flag to 1.
                if (outputSize != DEVICE_OUTPUT_SIZE_16to9) {
                    aspectRatio = 0;
                } else {
                    aspectRatio = 1;
                }

                switch (mInputResolutionType) {
                    case DEVICE_RESOLUTION_480i_60Hz:
                    case DEVICE_RESOLUTION_576i_50Hz:
                        UTH5x.SetOutputFormat(VIDEO_FORMAT_PROGRESSIVE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;

                    case DEVICE_RESOLUTION_480p_60Hz:
                    case DEVICE_RESOLUTION_576p_50Hz:
                        UTH5x.SetOutputFormat(VIDEO_FORMAT_INTERLACE, AUDIO_FORMAT_MP2_AAC_ADTS, (byte) aspectRatio);
                        break;
                }

                setupVideoQuality(0);
            }

            // Both values derive from the frame rate chosen above; the casts truncate, so 24 * 0.6
            // = 14.4 becomes 14.
            mVideoDelayFrameCount = (int) (mVideoFPS * TS_VIDEO_DELAY_TIME_SEC);
            mVideoFrameIntervalMs = (int) ((1000.0f / mVideoFPS) * 0.8f);
        }

        return isSuccessed;
    }

    private boolean setupInputSourceType(int inputType) {
        // the device always captures from source 3, whatever type is requested
        UTH5x.SetSourceDirect(3);

        return true;
    }

    // bitrate tier (0, 1, else) chosen by the output size, then by the user's video quality
    private void setupVideoQuality(int resolution) {
        if (resolution == 0) {
            if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
                UTH5x.SetBitrate(4500, 4300, 3800, 3300);
            } else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM) {
                UTH5x.SetBitrate(3000, 2700, 2500, 2200);
            } else {
                UTH5x.SetBitrate(1800, 1500, 1400, 1300);
            }
        } else if (resolution == 1) {
            if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
                UTH5x.SetBitrate(8000, 7500, 7000, 6500);
            } else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM) {
                UTH5x.SetBitrate(6000, 5500, 5000, 4500);
            } else {
                UTH5x.SetBitrate(4000, 3500, 3000, 2500);
            }
        } else {
            if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
                UTH5x.SetBitrate(16000, 15500, 15000, 14500);
            } else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM) {
                UTH5x.SetBitrate(11000, 10500, 10000, 9500);
            } else {
                UTH5x.SetBitrate(7200, 6700, 6200, 5700);
            }
        }
    }

    private boolean setupBrightness(int value) {
        boolean isSuccessed = true;

        // Values outside 0 to 255 are rejected without touching the device, which fails
        // startCapture. The same range applies to contrast, hue and saturation below.
        if (value <= 255 && value >= 0) {
            UTH5x.SetColor(0, value);
        } else {
            LogManager.DumpError(LOG_TAG, "setBrightness error!");
            isSuccessed = false;
        }

        return isSuccessed;
    }

    private boolean setupContrast(int value) {
        boolean isSuccessed = true;

        if (value <= 255 && value >= 0) {
            UTH5x.SetColor(1, value);
        } else {
            LogManager.DumpError(LOG_TAG, "setContrast error!");
            isSuccessed = false;
        }

        return isSuccessed;
    }

    private boolean setupHue(int value) {
        boolean isSuccessed = true;

        if (value <= 255 && value >= 0) {
            UTH5x.SetColor(2, value);
        } else {
            LogManager.DumpError(LOG_TAG, "setHue error!");
            isSuccessed = false;
        }

        return isSuccessed;
    }

    private boolean setupSaturation(int value) {
        boolean isSuccessed = true;

        if (value <= 255 && value >= 0) {
            UTH5x.SetColor(3, value);
        } else {
            LogManager.DumpError(LOG_TAG, "setSaturation error!");
            isSuccessed = false;
        }

        return isSuccessed;
    }

    /**
     * Holds the settings for this device type as public fields and reads and writes them as one
     * JSON object in a private file named after the device type's value.
     */
    private static class HU378DDeviceSetting {
        private final static int COMMON_SETTING_VERSION = 1;
        /**
         * The file name is the numeric value of DEVICE_TYPE_HU378D as a string.
         */
        private final static String SETTING_FILE_NAME = String.valueOf(DeviceType.DEVICE_TYPE_HU378D.getValue());

        private final static String SETTING_FOLDER_NAME = "Setting";
        private final static String SETTING_KEY_VERSION = "Version";
        private final static String SETTING_KEY_INPUT_SOURCE_TYPE = "InputSourceType";
        private final static String SETTING_KEY_VIDEO_QUALITY = "VideoQuality";
        private final static String SETTING_KEY_OUTPUT_SIZE = "OutputSize";
        private final static String SETTING_KEY_BRIGHTNESS = "Brightness";
        private final static String SETTING_KEY_CONTRAST = "Contrast";
        private final static String SETTING_KEY_HUE = "Hue";
        private final static String SETTING_KEY_SATURATION = "Saturation";

        /**
         * The defaults used when no valid file exists: HDMI input, high quality, original size,
         * and 128 for each colour value.
         */
        public int mInputSourceType = DEVICE_INPUT_TYPE_HDMI;
        public int mVideoQuality = DEVICE_VIDEO_QUALITY_HIGH;
        public int mOutputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
        public int mBrightness = 128;
        public int mContrast = 128;
        public int mHue = 128;
        public int mSaturation = 128;

        private void loadSetting(Context context) {
            // Any failure below, whether the text cannot be parsed, a key is missing or the
            // version differs, is caught. The current values are then written back as a new file.
            String jsonStr = CommonUtils.ReadPrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME);
            try {
                JSONObject json = new JSONObject(jsonStr);
                // A file with another version is treated as unreadable and replaced by the current
                // values.
                if (json.getInt(SETTING_KEY_VERSION) != COMMON_SETTING_VERSION) {
                    throw new Exception("HU378 common setting version not match!" + " (recreate new one)");
                }

                // Fields are assigned one at a time, so when a key is missing, the fields read
                // before it keep the file's values and the rest keep their earlier ones. That mix
                // is what gets saved. Example: with Hue missing, brightness and contrast come from
                // the file, while hue and saturation keep their previous values.
                mInputSourceType = json.getInt(SETTING_KEY_INPUT_SOURCE_TYPE);
                mVideoQuality = json.getInt(SETTING_KEY_VIDEO_QUALITY);
                mOutputSize = json.getInt(SETTING_KEY_OUTPUT_SIZE);
                mBrightness = json.getInt(SETTING_KEY_BRIGHTNESS);
                mContrast = json.getInt(SETTING_KEY_CONTRAST);
                mHue = json.getInt(SETTING_KEY_HUE);
                mSaturation = json.getInt(SETTING_KEY_SATURATION);
            } catch (Exception e) {
                LogManager.DumpException(e);

                saveSetting(context);
            }
        }

        private void saveSetting(Context context) {
            try {
                JSONObject json = new JSONObject();
                // The version is written first so loadSetting can reject files with a different
                // layout; a write failure is only logged.
                json.put(SETTING_KEY_VERSION, COMMON_SETTING_VERSION);
                json.put(SETTING_KEY_INPUT_SOURCE_TYPE, mInputSourceType);
                json.put(SETTING_KEY_VIDEO_QUALITY, mVideoQuality);
                json.put(SETTING_KEY_OUTPUT_SIZE, mOutputSize);
                json.put(SETTING_KEY_BRIGHTNESS, mBrightness);
                json.put(SETTING_KEY_CONTRAST, mContrast);
                json.put(SETTING_KEY_HUE, mHue);
                json.put(SETTING_KEY_SATURATION, mSaturation);

                CommonUtils.WritePrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME, json.toString());
            } catch (Exception e) {
                LogManager.DumpException(e);
            }
        }
    }
}

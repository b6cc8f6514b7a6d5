/*
 * Connects to a capture device over IPv4 through Hs602Controller, pushes the user's stored
 * settings to it, and turns the MPEG-TS stream it sends into video and audio for a listener.
 * createDevice probes the device and then closes the connection, while connect and disconnect
 * manage mDeviceID for later calls. startCapture configures the device only when this is its sole
 * client, then starts watcher threads and a thread that launches TsParser once data arrives.
 * Chunks from onTsRecvData go into a ring buffer that the parser drains through onRequestData, and
 * the parser calls back with the stream format, demuxed H.264 and audio, and decoded frames.
 * Settings live in one static HS602DeviceSetting shared by every instance, and stopCapture tears
 * the capture down and is also the first step of every start.
 */
package kw.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.jni.device.Hs602Controller;
import kw.jni.ffmpeg.TsParser;
import kw.media.codec.H264Decoder;
import kw.utils.CommonUtils;
import kw.utils.LogManager;
import kw.utils.RingBuffer;
import kw.utils.ThreadManager;

import org.json.JSONObject;

/**
 * One instance serves both ends of the pipeline: it is registered with the controller as the TS
 * receiver and handed to its own TsParser as the callback, so both the network thread and the
 * parser thread call into it.
 */
public class DeviceHS602 extends DeviceBasic implements TsParser.Callback, Hs602Controller.ITsDataRecvListener {

    /**
     * Codes passed to IEventListener.onError. ERROR_NOT_FIRST_CLIENT is sent while startCapture
     * still succeeds; the other codes come from failed setup, the watcher threads, decoder
     * creation or parser errors.
     */
    public final static int ERROR_NOT_FIRST_CLIENT = 0;
    public final static int ERROR_INPUT_VIDEO_CHANGED = -1;
    public final static int ERROR_CREATE_VIDEO_DECODER_FAILED = -2;
    public final static int ERROR_CHECK_INPUT_SOURCE_FAILED = -3;
    public final static int ERROR_CONNECTION_DISCONNECT = -4;

    /**
     * onGetVideoRenderTarget is queried only when a hardware decoder is built in
     * onStreamFormatParsed. onCheckRecording is polled for every demuxed video and audio sample to
     * decide whether encoded data is forwarded through the two onReceiveEncoded methods.
     */
    public interface IHS602EventListener extends IEventListener {
        SurfaceView onGetVideoRenderTarget();
        boolean onCheckRecording();

        /**
         * Fired from onStreamFormatParsed after the stream format is recorded and, with hardware
         * decoding, after the decoder was created; it is skipped when decoder creation fails.
         */
        void onStarted(String videoCodec, int videoWidth, int videoHeight, String audioCodec, int audioSampleRate, int audioChannelCount, int audioSampleSize);
        void onReceiveVideo(Bitmap bitmap);
        void onReceiveAudio(byte[] audioData);
        void onUpdateClientNumber(int clientNumber, int totalClientNumber);

        void onReceiveEncodedVideo(byte[] videoData, long timestampUs, long durationUs, boolean isKeyFrame);
        void onReceiveEncodedAudio(byte[] audioData, long timestampUs, long durationUs);
    }

    /**
     * Passed as the timeout to every Hs602Controller.connect call made here.
     */
    public final static int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Static, so every DeviceHS602 reads and writes the same settings; a setter on one instance
     * changes what startCapture uses on all of them.
     */
    private static HS602DeviceSetting sDeviceSetting = new HS602DeviceSetting();

    private static final String LOG_TAG = DeviceHS602.class.getSimpleName();
    /**
     * Size in bytes of each PCM chunk given to onReceiveAudio and the basis of mAudioDurationUs;
     * with 16-bit stereo it holds 4096 / 2 / 2 = 1024 samples per channel.
     */
    private static final int AUDIO_FRAME_SIZE = 4096;
    /**
     * Size of mTsBuffer and of each read from the TS ring; it equals 100 packets of the standard
     * 188-byte MPEG-TS packet. onTsRecvData also requires this much free ring space before
     * writing.
     */
    private static final int TS_DATA_SIZE = 18800;
    private static final float TS_VIDEO_DELAY_TIME_SEC = 0.6f;

    /**
     * Zero means no open connection; every setup helper returns a failure value while it is zero.
     */
    private int mDeviceID = 0;
    /**
     * The constructor replaces this controller with the one passed to createDevice.
     */
    private Hs602Controller mController = new Hs602Controller();
    private String mIPv4 = null;

    /**
     * The output size programmed by setupOutputSize for a sole client, or read from the device for
     * other clients; the device watcher compares fresh readings with these values.
     */
    private int mCurrVideoWidth;
    private int mCurrVideoHeight;
    private int mCurrVideoFPS;
    /**
     * Raw controller resolution code stored by getResolutionType, which first resets it to the
     * unknown code; setupOutputSize and checkFPS take it as input.
     */
    private int mCurrInputResolutionType;
    /**
     * Holds the settings value when this instance configured the device, otherwise whatever
     * getInputSource returned; onStreamFormatParsed compares it with DEVICE_INPUT_TYPE_HDMI to
     * choose a fallback sample rate.
     */
    private int mCurrInputSourceType;

    // Stream Setting.
    private boolean mIsStreamUploadEnabled = false;

    // Video Setting
    private int mVideoWidth;
    /**
     * Width and height come from the parsed stream, not the device, and stay zero until
     * onStreamFormatParsed runs; resetVideoRenderTarget does nothing while either is zero.
     */
    private int mVideoHeight;
    /**
     * startCapture recomputes this as 80 percent of the frame period and hands it to
     * H264Decoder.create.
     */
    private int mVideoFrameIntervalMs = 31;
    /**
     * Set to 18 by every startCapture that gets past device setup and reported through
     * getVideoDelayFrameCount.
     */
    private int mVideoDelayFrameCount = 0;

    // Audio Setting
    private int mAudioSampleRate;
    /**
     * Filled from the parser and used as a divisor in the audio frame duration.
     */
    private int mAudioChannelCount;
    private int mAudioSampleSize;

    private TsParser mTsParser = new TsParser(this);
    /**
     * Written by stopCapture and startCapture and read by the starter thread and the onRequestData
     * loop on other threads, which is why it is volatile.
     */
    private volatile boolean mTsParserStarted = false;

    private IHS602EventListener mEventListener = null;
    private String mStreamFormat;
    private String mVideoCodec;
    private String mVideoPixelFormat;
    private String mAudioCodec;

    /**
     * One array reused for every onRequestData call; each call overwrites it, so its contents are
     * valid only until the next request.
     */
    private byte[] mTsBuffer = null;
    /**
     * Number of valid bytes in mTsBuffer from the last read, reported by onRequestDataLen.
     */
    private int mTsBufferDataLen = 0;
    /**
     * Created by each startCapture with 1880000 bytes, which is 100 times TS_DATA_SIZE; the
     * network callback writes into it and the parser thread reads from it.
     */
    private RingBuffer mTsRingBuffer = null;
    /**
     * Refreshed on every received chunk; the timeout thread and the parser starter thread both
     * watch it.
     */
    private long mTsLatestReceiveTime = System.currentTimeMillis();

    private H264Decoder mVideoDecoder = null;
    /**
     * SPS and PPS NAL units, each kept with its four-byte start code, captured once per capture by
     * parsingVideo and cleared by stopCapture.
     */
    private byte[] mVideoH264SPS = null;
    private byte[] mVideoH264PPS = null;
    /**
     * True means the hardware decoder has not been primed: the next key frame is sent with SPS and
     * PPS in front, and frames arriving before it are not given to the decoder.
     */
    private boolean mVideoSetSPSPPS = true;
    /**
     * Timestamp of the previous video sample, used for the duration of the next one; zero means no
     * sample has been seen yet.
     */
    private long mVideoLatestTimestampUs = 0;

    /**
     * Duration of one AUDIO_FRAME_SIZE chunk in microseconds, computed in onStreamFormatParsed and
     * sent with every encoded audio sample.
     */
    private long mAudioDurationUs = 0;
    /**
     * Timestamp of the previous forwarded audio sample, used to detect gaps; zero means none yet.
     */
    private long mAudioLatestTimestampUs = 0;

    /**
     * Holds ten audio frames of decoded PCM; onAudioDecoded fills it and the audio pump thread
     * empties it in AUDIO_FRAME_SIZE chunks.
     */
    private RingBuffer mAudioRingBuffer = null;
    /**
     * Owns the audio pump, timeout and device watcher threads; stopCapture releases them all at
     * once.
     */
    private ThreadManager mThreadManager = new ThreadManager();

    /**
     * Private, so instances come only from createDevice, which has already checked the device
     * answers.
     */
    private DeviceHS602(Hs602Controller controller, String ipv4) {
        super(DeviceBasic.DeviceType.DEVICE_TYPE_HS602);

        mController = controller;
        mIPv4 = ipv4;
    }

    /**
     * Opens a short connection to probe the device, reading the input source, resolution type,
     * firmware version and RTMP state, and builds the object only if source and resolution are
     * non-negative. Whatever happens, the probe connection is closed before returning, so the
     * returned device has mDeviceID 0 and callers must connect before any setup. Returns null on a
     * refused connection, a negative reading or any exception.
     */
    public static DeviceHS602 createDevice(Hs602Controller hs602Controller, String ipv4) {
        DeviceHS602 createdObject = null;
        int tempDeviceID = 0;

        try {
            // A return of zero means the connection failed, and every later step is skipped.
            tempDeviceID = hs602Controller.connect(ipv4, CONNECT_TIMEOUT_MS);

            if (tempDeviceID != 0) {
                DeviceHS602 tempDevice = new DeviceHS602(hs602Controller, ipv4);

                int inputSource = hs602Controller.getInputSource(tempDeviceID);
                if (inputSource >= 0) {
                    int resolutionType = hs602Controller.getInputResolutionType(tempDeviceID);

                    if (resolutionType >= 0) {
                        String fwVersionStr = hs602Controller.getFWReleaseVersion(tempDeviceID);

                        if (fwVersionStr.equals("100.1.0.0") == false) {
                            String[] fwVersionStrArr = fwVersionStr.split("\\.");

                            // A string without exactly four parts leaves the version fields
                            // untouched, but the device is still created.
                            if (fwVersionStrArr.length == 4) {
                                tempDevice.mVersionMajor = Integer.parseInt(fwVersionStrArr[0]);
                                tempDevice.mVersionMinor = Integer.parseInt(fwVersionStrArr[1]);
                                tempDevice.mVersionReversion = Integer.parseInt(fwVersionStrArr[2]);
                                tempDevice.mVersionDate = Integer.parseInt(fwVersionStrArr[3]);
                            }
                        }

                        // Only reached once every probe succeeded, so a failed probe never leaves
                        // a half-filled device behind.
                        tempDevice.mCurrInputSourceType = inputSource;
                        tempDevice.mCurrInputResolutionType = resolutionType;
                        tempDevice.mIsStreamUploadEnabled = hs602Controller.isRTMPEnabled(tempDeviceID);

                        createdObject = tempDevice;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, from the controller or from parsing the version, ends with null
            // because createdObject is assigned only as the last step of the try.
            LogManager.DumpException(ex);
        }

        // tempDeviceID is nonzero after any successful connect, so this also closes the
        // connection when a later step failed.
        if (tempDeviceID != 0) {
            hs602Controller.disconnect(tempDeviceID);
        }

        return createdObject;
    }

    /**
     * Only the YCbCr and HDMI inputs support the four color controls; every other input or color
     * type reports false.
     */
    @Override
    public boolean isSupportedColorsSetting(int inputType, int colorType) {
        if (inputType == DEVICE_INPUT_TYPE_YCbCr || inputType == DEVICE_INPUT_TYPE_HDMI) {
            if (colorType == DEVICE_COLORS_TYPE_BRIGHTNESS || colorType == DEVICE_COLORS_TYPE_CONTRAST || colorType == DEVICE_COLORS_TYPE_HUE || colorType == DEVICE_COLORS_TYPE_SATURATION) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getDisplayName() {
        // A fixed name, the same for every device of this type.
        return "本体";
    }

    @Override
    public String getDisplayInformation() {
        // With a known firmware version the version is put in front, separated by three spaces, as
        // in "v2.3.1   IP : " followed by the address; with mVersionMajor still zero only the
        // address part is shown.
        String displayInfo = "IP : " + mIPv4;

        if (mVersionMajor != 0) {
            displayInfo = "v" + mVersionMajor + "." + mVersionMinor + "." + mVersionReversion + "   " + displayInfo;
        }

        return displayInfo;
    }

    @Override
    public void loadDeviceSetting(Context context) {
        // Loads into the shared static settings, so this affects every instance, not just this
        // one.
        sDeviceSetting.loadSetting(context);
    }

    @Override
    public void saveDeviceSetting(Context context) {
        sDeviceSetting.saveSetting(context);
    }

    @Override
    public List<Integer> getSupportedInputType() {
        // A new list is built on each call, so callers may modify it.
        List<Integer> inputTypeArr = new ArrayList<>();

        inputTypeArr.add(DEVICE_INPUT_TYPE_YCbCr);
        inputTypeArr.add(DEVICE_INPUT_TYPE_HDMI);

        return inputTypeArr;
    }

    @Override
    public void setInputType(int inputType) {
        // Any value other than YCbCr is stored as HDMI, so the setting always names one of the two
        // supported inputs.
        if (inputType != DEVICE_INPUT_TYPE_YCbCr) {
            inputType = DEVICE_INPUT_TYPE_HDMI;
        }

        sDeviceSetting.mInputSourceType = inputType;
    }

    @Override
    public int getInputType() {
        return sDeviceSetting.mInputSourceType;
    }

    @Override
    public List<Integer> getSupportedVideoQuality(int inputType, int outputSize) {
        // Both inputs offer the same three bitrates per output size; an output size outside the
        // three known ones yields an empty list.
        List<Integer> videoQualityArr = new ArrayList<>();

        if (inputType == DEVICE_INPUT_TYPE_YCbCr) {
            if (outputSize == DEVICE_OUTPUT_SIZE_480or576) {
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_1M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_3M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_5M);
            }
            else if (outputSize == DEVICE_OUTPUT_SIZE_720) {
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_2M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_5M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_8M);
            }
            else if (outputSize == DEVICE_OUTPUT_SIZE_1080) {
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_5M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_8M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_12M);
            }
        }
        else {
            if (outputSize == DEVICE_OUTPUT_SIZE_480or576) {
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_1M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_3M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_5M);
            }
            else if (outputSize == DEVICE_OUTPUT_SIZE_720) {
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_2M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_5M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_8M);
            }
            else if (outputSize == DEVICE_OUTPUT_SIZE_1080) {
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_5M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_8M);
                videoQualityArr.add(DEVICE_VIDEO_QUALITY_12M);
            }
        }

        return videoQualityArr;
    }

    @Override
    public void setVideoQuality(int videoQuality) {
        // Any value outside the known bitrates falls back to 5M, which also covers 5M itself.
        if (videoQuality != DEVICE_VIDEO_QUALITY_1M &&
                videoQuality != DEVICE_VIDEO_QUALITY_2M &&
                videoQuality != DEVICE_VIDEO_QUALITY_3M &&
                videoQuality != DEVICE_VIDEO_QUALITY_8M &&
                videoQuality != DEVICE_VIDEO_QUALITY_12M) {
            videoQuality = DEVICE_VIDEO_QUALITY_5M;
        }

        sDeviceSetting.mVideoQuality = videoQuality;
    }

    @Override
    public int getVideoQuality() {
        return sDeviceSetting.mVideoQuality;
    }

    /**
     * Besides returning the resolution, this switches the device's active input to the given type,
     * waits three seconds and stores the raw code in mCurrInputResolutionType. If no connection is
     * open it opens one for this call and closes it again at the end. AV and S-Video skip the
     * device entirely and return DEVICE_RESOLUTION_UNKNOWN, as do a failed source switch or an
     * unrecognised code.
     */
    @Override
    public int getResolutionType(int inputType) {
        // Reset first, so a failed connect or source switch leaves no stale code for
        // setupOutputSize and checkFPS.
        mCurrInputResolutionType = Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_Unknow;

        // True only when this call opened the connection, so it never closes a connection the
        // caller owns.
        boolean needDeviceConnect = false;
        int tempResolutionType = DEVICE_RESOLUTION_UNKNOWN;

        if (inputType != DEVICE_INPUT_TYPE_AV && inputType != DEVICE_INPUT_TYPE_S_VIDEO) {
            if (mDeviceID == 0) {
                if (connect() == false) {
                    return tempResolutionType;
                }

                needDeviceConnect = true;
            }

            // Input types other than YCbCr and HDMI skip the source switch and read the resolution
            // of whatever source is active.
            boolean inputSourceReady = true;

            if (inputType == DEVICE_INPUT_TYPE_YCbCr) {
                if (mController.setInputSource(mDeviceID, Hs602Controller.HS602_INPUT_SOURCE_TYPE_YCbCr) < 0) {
                    inputSourceReady = false;
                }
                else {
                    try {
                        // The calling thread blocks for three seconds after a source switch before
                        // the resolution is read; setStreamEnabled and startCapture call this more
                        // than once during setup, so each call adds this wait.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (inputType == DEVICE_INPUT_TYPE_HDMI) {
                if (mController.setInputSource(mDeviceID, Hs602Controller.HS602_INPUT_SOURCE_TYPE_HDMI) < 0) {
                    inputSourceReady = false;
                }
                else {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (inputSourceReady) {
                mCurrInputResolutionType = mController.getInputResolutionType(mDeviceID);
                // The plain and the _HDMI controller codes map to the same device constant;
                // 640x480 exists only as an HDMI code. Any other code leaves
                // DEVICE_RESOLUTION_UNKNOWN, which callers treat as a failed input check.
                switch (mCurrInputResolutionType) {
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_60Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_60Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_1080i_60Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_60Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_60Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_720p_60Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480p_60Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480p_60Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_480p_60Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480i_60Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480i_60Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_480i_60Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_1080i_50Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_50Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_50Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_720p_50Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576p_50Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576p_50Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_576p_50Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576i_50Hz:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576i_50Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_576i_50Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz_HDMI:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz: {
                        tempResolutionType = DEVICE_RESOLUTION_1080p_25Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz_HDMI:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz: {
                        tempResolutionType = DEVICE_RESOLUTION_1080p_30Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_640x480p_60Hz_HDMI: {
                        tempResolutionType = DEVICE_RESOLUTION_640x480_60Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz_HDMI:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz: {
                        tempResolutionType = DEVICE_RESOLUTION_1080p_50Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_60Hz_HDMI:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_60Hz: {
                        tempResolutionType = DEVICE_RESOLUTION_1080p_60Hz;
                        break;
                    }
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz_HDMI:
                    case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz: {
                        tempResolutionType = DEVICE_RESOLUTION_1080p_24Hz;
                        break;
                    }
                }
            }
        }

        // Closes only the connection this call opened.
        if (needDeviceConnect) {
            disconnect();
        }

        return tempResolutionType;
    }

    @Override
    public List<Integer> getSupportedOutputSize(int inputType) {
        // Both supported inputs offer the same three sizes; any other input gets an empty list.
        List<Integer> outputSizeArr = new ArrayList<>();

        if (inputType == DEVICE_INPUT_TYPE_YCbCr) {
            outputSizeArr.add(DEVICE_OUTPUT_SIZE_480or576);
            outputSizeArr.add(DEVICE_OUTPUT_SIZE_720);
            outputSizeArr.add(DEVICE_OUTPUT_SIZE_1080);
        }
        else if (inputType == DEVICE_INPUT_TYPE_HDMI) {
            outputSizeArr.add(DEVICE_OUTPUT_SIZE_480or576);
            outputSizeArr.add(DEVICE_OUTPUT_SIZE_720);
            outputSizeArr.add(DEVICE_OUTPUT_SIZE_1080);
        }

        return outputSizeArr;
    }

    @Override
    public void setOutputSize(int outputSize) {
        // Known sizes pass through; anything else falls back to 720.
        if (outputSize == DEVICE_OUTPUT_SIZE_480or576 || outputSize == DEVICE_OUTPUT_SIZE_720 || outputSize == DEVICE_OUTPUT_SIZE_1080) {
            // Do Nothing.
        }
        else {
            outputSize = DEVICE_OUTPUT_SIZE_720;
        }

        sDeviceSetting.mOutputSize = outputSize;
    }

    @Override
    public int getOutputSize() {
        return sDeviceSetting.mOutputSize;
    }

    @Override
    public void setColorsSetting(int colorType, int colorSetting) {
        // Clamped to the byte range: -5 becomes 0 and 300 becomes 255.
        colorSetting = Math.min(Math.max(colorSetting, 0), 255);

        // The value is stored only while the configured input is YCbCr or HDMI, and unknown color
        // types are ignored.
        if (sDeviceSetting.mInputSourceType == DEVICE_INPUT_TYPE_YCbCr
                || sDeviceSetting.mInputSourceType == DEVICE_INPUT_TYPE_HDMI) {
            if (colorType == DEVICE_COLORS_TYPE_BRIGHTNESS) {
                sDeviceSetting.mBrightness = colorSetting;
            }
            else if (colorType == DEVICE_COLORS_TYPE_CONTRAST) {
                sDeviceSetting.mContrast = colorSetting;
            }
            else if (colorType == DEVICE_COLORS_TYPE_HUE) {
                sDeviceSetting.mHue = colorSetting;
            }
            else if (colorType == DEVICE_COLORS_TYPE_SATURATION) {
                sDeviceSetting.mSaturation = colorSetting;
            }
        }
    }

    @Override
    public int getColorsSetting(int colorType) {
        if (colorType == DEVICE_COLORS_TYPE_BRIGHTNESS) {
            return sDeviceSetting.mBrightness;
        }

        if (colorType == DEVICE_COLORS_TYPE_CONTRAST) {
            return sDeviceSetting.mContrast;
        }

        if (colorType == DEVICE_COLORS_TYPE_HUE) {
            return sDeviceSetting.mHue;
        }

        if (colorType == DEVICE_COLORS_TYPE_SATURATION) {
            return sDeviceSetting.mSaturation;
        }

        // Unknown color types read as 128, the same mid value the settings start with.
        return 128;
    }

    @Override
    public boolean isSupportStreamUpload() {
        return true;
    }

    /**
     * With updateState true and an open connection the device is queried and the cache refreshed;
     * without a connection it returns false and leaves the cache alone. With updateState false the
     * cached value from the last query is returned.
     */
    @Override
    public boolean isStreamUploadEnabled(boolean updateState) {
        if (updateState) {
            if (mDeviceID != 0) {
                // Update mIsStreamUploadEnabled
                mIsStreamUploadEnabled = mController.isRTMPEnabled(mDeviceID);

                return mIsStreamUploadEnabled;
            }
            else {
                return false;
            }
        }

        return mIsStreamUploadEnabled;
    }

    @Override
    public int setStreamEnabled(boolean enabled, String uploadURL, String streamKey) {
        // Stays -2 when enabling was requested with an empty URL or stream key, because that
        // branch changes nothing.
        int returnValue = -2;
        // True when this call opened the connection, so only that connection is closed at the end.
        boolean tempDisconnect = false;

        if (mDeviceID == 0) {
            if (connect() == false) {
                return ERROR_SETUP_STREAM_UPLOAD_CONNECT_FAILED;
            }

            tempDisconnect = true;
        }

        boolean success = false;

        if (enabled) {
            if (TextUtils.isEmpty(uploadURL)
                    || TextUtils.isEmpty(streamKey)) {
                // Same Return Value : -2
            }
            else {
                int clientNumber = mController.getClientNumber(mDeviceID);
                // Only the sole connected client may reconfigure the device; a count above one
                // gives the not-first error, and zero or a failed query gives -1.
                if (clientNumber > 0) {
                    if (clientNumber != 1) {
                        returnValue = ERROR_SETUP_STREAM_UPLOAD_NOT_FIRST; // mError : -4
                    }
                    else {
                        // Step 0 : Setup Activate Source.
                        if (setupInputSourceType(sDeviceSetting.mInputSourceType) < 0) {
                            returnValue = -1;
                        }
                        else {
                            // Recorded only after the device accepted the switch.
                            mCurrInputSourceType = sDeviceSetting.mInputSourceType;

                            try {
                                // One second for the switched source to settle before the HDCP
                                // check reads it.
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            // Only HDMI input is checked for HDCP; a protected source stops the
                            // setup before anything else is changed.
                            if (sDeviceSetting.mInputSourceType == DEVICE_INPUT_TYPE_HDMI &&
                                    mController.isHDCPProtected(mDeviceID)) {
                                returnValue = ERROR_SETUP_STREAM_UPLOAD_HDCP_PROTECTED; // mError : -3
                            }
                            else {
                                // Step 1 : Check Input Resolution Type.
                                if (getResolutionType(sDeviceSetting.mInputSourceType) == DEVICE_RESOLUTION_UNKNOWN) {
                                    returnValue = ERROR_SETUP_STREAM_UPLOAD_CHECK_INPUT;
                                }
                                else {
                                    // getResolutionType above switched the input again and
                                    // refreshed mCurrInputResolutionType, which setupOutputSize
                                    // needs; each step below runs only if the previous one
                                    // succeeded.
                                    if (setupOutputSize(sDeviceSetting.mOutputSize, sDeviceSetting.mInputSourceType, mCurrInputResolutionType) == false) {
                                        returnValue = -1;
                                    }
                                    else {
                                        if (setupVideoQuality(sDeviceSetting.mVideoQuality, sDeviceSetting.mInputSourceType) == false) {
                                            returnValue = -1;
                                        }
                                        else {
                                            // checkFPS halves 60 and 50 Hz sources, so a 1080i 50
                                            // Hz input gives 25 fps.
                                            mCurrVideoFPS = checkFPS(mCurrInputResolutionType);

                                            if (setupVideoFPS(mCurrVideoFPS) == false) {
                                                returnValue = -1;
                                            }
                                            else {
                                                if (setupBrightness(sDeviceSetting.mBrightness) == false) {
                                                    returnValue = -1;
                                                }
                                                else {
                                                    if (setupContrast(sDeviceSetting.mContrast) == false) {
                                                        returnValue = -1;
                                                    }
                                                    else {
                                                        if (setupHue(sDeviceSetting.mHue) == false) {
                                                            returnValue = -1;
                                                        }
                                                        else {
                                                            if (setupSaturation(sDeviceSetting.mSaturation) == false) {
                                                                returnValue = -1;
                                                            }
                                                            else {
                                                                // The URL and stream key are stored on the device
                                                                // only after all video settings were applied.
                                                                if (mController.setRTMPSetting(mDeviceID,
                                                                        uploadURL, streamKey) == false) {
                                                                    returnValue = -1;
                                                                }
                                                                else {
                                                                    // Step 5 : Start Streaming.
                                                                    success = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    returnValue = -1;
                }
            }
        }
        else {
            // DisableStream.
            success = true;
        }

        // Apply the stream state.
        if (success) {
            // Reset so that any failure in the state change gives -1 unless the specific case
            // below assigns -2.
            returnValue = -1;

            if (mController.setRTMPEnable(mDeviceID, enabled)) {
                try {
                    // Three seconds for the device to change state before it is read back; a
                    // matching state gives 0, a failed enable gives -2 and a failed disable stays
                    // -1.
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                if (isStreamUploadEnabled(true) == enabled) {
                    returnValue = 0;
                }
                else if (enabled) {
                    returnValue = -2;
                }
            }
        }

        // Refresh the cached stream state after a failure.
        if (returnValue != 0 && (mDeviceID != 0)) {
            // Refreshes the cache after any failure, so isStreamUploadEnabled(false) reflects the
            // device rather than the requested state.
            isStreamUploadEnabled(true);
        }

        if (tempDisconnect) {
            disconnect();
        }

        return returnValue;
    }

    @Override
    public List<Integer> getSupportStreamType() {
        List<Integer> streamTypeArr = new ArrayList<>();

        streamTypeArr.add(DEVICE_STREAM_TYPE_TWITCH);
        streamTypeArr.add(DEVICE_STREAM_TYPE_USTREAM);
        streamTypeArr.add(DEVICE_STREAM_TYPE_RTMP);

        return streamTypeArr;
    }

    @Override
    public void setStreamSetting(int streamType, String account, String password, String channel, String url, String key) {
        // For DEVICE_STREAM_TYPE_RTMP and DEVICE_STREAM_TYPE_TWITCH the URL and key are kept and
        // account and password are cleared, while the channel keeps its old value. Every other
        // type keeps account, password, channel and URL and clears the key.
        sDeviceSetting.mStreamType = streamType;

        if (streamType == DEVICE_STREAM_TYPE_RTMP || streamType == DEVICE_STREAM_TYPE_TWITCH) {
            sDeviceSetting.mStreamUploadAccount = "";
            sDeviceSetting.mStreamUploadPassword = "";
            sDeviceSetting.mStreamUploadURL = url;
            sDeviceSetting.mStreamUploadKey = key;
        }
        else {
            sDeviceSetting.mStreamUploadAccount = account;
            sDeviceSetting.mStreamUploadPassword = password;
            sDeviceSetting.mStreamUploadChannel = channel;
            sDeviceSetting.mStreamUploadURL = url;
            sDeviceSetting.mStreamUploadKey = "";
        }
    }

    @Override
    public int getStreamType() {
        return sDeviceSetting.mStreamType;
    }

    @Override
    public String getStreamUploadAccount() {
        return sDeviceSetting.mStreamUploadAccount;
    }

    @Override
    public String getStreamUploadPassword() {
        return sDeviceSetting.mStreamUploadPassword;
    }

    @Override
    public String getStreamUploadChannel() {
        return sDeviceSetting.mStreamUploadChannel;
    }

    @Override
    public String getStreamUploadURL() {
        return sDeviceSetting.mStreamUploadURL;
    }

    @Override
    public String getStreamUploadKey() {
        return sDeviceSetting.mStreamUploadKey;
    }

    @Override
    public boolean isNeedVideoTimestampCorrection() {
        return false;
    }

    @Override
    public int getRecordingBitrate() {
        return 0;
    }

    @Override
    public boolean isRecordingEnableAVSync() {
        return true;
    }

    @Override
    public int getAudioFrameSize() {
        return AUDIO_FRAME_SIZE;
    }

    /**
     * Left empty: no capture data is held here beyond what stopCapture already resets.
     */
    @Override
    public void clearCaptureData() { }

    @Override
    public void setListener(IEventListener eventListener) {
        // The cast throws ClassCastException for a listener that does not implement
        // IHS602EventListener; null is accepted and stops all callbacks.
        mEventListener = (IHS602EventListener)eventListener;
    }

    @Override
    public boolean startCapture() {
        // Releases a previous run first, so calling start twice never leaves two sets of threads
        // or a second listener registration.
        stopCapture();

        boolean success = false;
        // do/while(false) lets each failed step break out to the single cleanup path after the
        // loop.
        do {
            if (mEventListener == null) {
                LogManager.DumpError(LOG_TAG, "start error (eventListener == null)");
                break;
            }

            // Created before the device check because onTsRecvData writes into it as soon as the
            // listener is registered below.
            mTsRingBuffer = RingBuffer.create(1880000);

            if (mDeviceID == 0) {
                LogManager.DumpError(LOG_TAG, "start error (mDeviceID)");
                break;
            }

            // Registered before startTs, so every chunk the device sends after the start lands in
            // mTsRingBuffer.
            mController.addTsDataRecvListener(this);

            if (mController.startTs(mDeviceID) == false) {
                break;
            }

            // The client count picks the path: a sole client pushes every stored setting to the
            // device, while later clients accept what the device already runs and read its frame
            // rate and output size back.
            int clientNumber = mController.getClientNumber(mDeviceID);
            if (clientNumber <= 0) {
                LogManager.DumpError(LOG_TAG, "start error (mDeviceID)");
                break;
            }
            else if (clientNumber == 1) {
                // Step 0 : Setup Activate Source.
                int setupState = setupInputSourceType(sDeviceSetting.mInputSourceType);
                // Negative results fail with only a log entry; a result of zero also fails but
                // additionally reports ERROR_CHECK_INPUT_SOURCE_FAILED. Only a positive result
                // continues.
                if (setupState < 0) {
                    LogManager.DumpError(LOG_TAG, "start error (setInputSourceType)");
                    break;
                }
                else if (setupState == 0) {
                    LogManager.DumpError(LOG_TAG, "start error (setInputSourceType)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                mCurrInputSourceType = sDeviceSetting.mInputSourceType;

                try {
                    // One second for the switched source to settle before its resolution is read.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                // Step 1 : Check Input Resolution Type.
                int resolutionType = getResolutionType(sDeviceSetting.mInputSourceType);
                // getResolutionType switches the source again and blocks three more seconds; each
                // later step reads the resolution code it stored. Every failure below reports
                // ERROR_CHECK_INPUT_SOURCE_FAILED and ends the start.
                if (resolutionType == DEVICE_RESOLUTION_UNKNOWN) {
                    LogManager.DumpError(LOG_TAG, "start error (getResolutionType)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 1 : Setup Output Size.
                if (setupOutputSize(sDeviceSetting.mOutputSize, sDeviceSetting.mInputSourceType, mCurrInputResolutionType) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupOutputSize)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 2 : Setup Video Quality.
                if (setupVideoQuality(sDeviceSetting.mVideoQuality, sDeviceSetting.mInputSourceType) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupVideoQuality)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 2 : Setup Video FPS.
                mCurrVideoFPS = checkFPS(mCurrInputResolutionType);
                // The computed rate is also the value the device watcher expects to read back
                // every second.
                if (setupVideoFPS(mCurrVideoFPS) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupVideoQuality)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 3 : set Brightness
                if (setupBrightness(sDeviceSetting.mBrightness) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupBrightness)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 3 : set Contrast
                if (setupContrast(sDeviceSetting.mContrast) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupContrast)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 3 : set Hue
                if (setupHue(sDeviceSetting.mHue) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupHue)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                // Step 3 : set Saturation
                if (setupSaturation(sDeviceSetting.mSaturation) == false) {
                    LogManager.DumpError(LOG_TAG, "start error (setupSaturation)");

                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
                    }
                    break;
                }

                try {
                    // Two seconds after the color settings before the audio format is read from
                    // the device.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            else {
                // Step 1 : Check Input Resolution Type and Video FPS.
                mCurrInputSourceType = mController.getInputSource(mDeviceID);

                // A later client takes the device's current rate and size as its reference, so the
                // watcher only flags changes made after this point.
                mCurrVideoFPS = mController.getVideoFrameRate(mDeviceID);
                if (mCurrVideoFPS <= 0) {
                    LogManager.DumpError(LOG_TAG, "start error (videoFPS)");
                    break;
                }

                // Step 2 : Check Size.
                mCurrVideoWidth = mController.getOutputSizeWidth(mDeviceID);
                if (mCurrVideoWidth <= 0) {
                    LogManager.DumpError(LOG_TAG, "start error (getOutputSizeWidth)");
                    break;
                }
                mCurrVideoHeight = mController.getOutputSizeHeight(mDeviceID);
                if (mCurrVideoHeight <= 0) {
                    LogManager.DumpError(LOG_TAG, "start error (getOutputSizeHeight)");
                    break;
                }

                if (mEventListener != null) {
                    // Informational only: the listener learns its settings were not applied, and
                    // the start continues with the device's current configuration.
                    mEventListener.onError(ERROR_NOT_FIRST_CLIENT);
                }
            }

            // The controller reports the rate in kHz steps: 32, 44, 88 and 96 map to 32000, 44100,
            // 88200 and 96000, and any other non-negative value, such as 48, maps to 48000. A
            // value of 24 is stored as 0, which onStreamFormatParsed later replaces with 44100 for
            // HDMI and 48000 otherwise.
            int audioSampleRate = mController.getAudioSampleRate(mDeviceID);
            if (audioSampleRate < 0) {
                break;
            }

            if (audioSampleRate == 24) {
                mAudioSampleRate = 0;
            }
            else if (audioSampleRate == 32) {
                mAudioSampleRate = 32000;
            }
            else if (audioSampleRate == 44) {
                mAudioSampleRate = 44100;
            }
            else if (audioSampleRate == 88) {
                mAudioSampleRate = 88200;
            }
            else if (audioSampleRate == 96) {
                mAudioSampleRate = 96000;
            }
            else {
                mAudioSampleRate = 48000;
            }

            mVideoDelayFrameCount = 18;
            // The decoder interval is 80 percent of one frame period; at 30 fps this is (1000 /
            // 30) * 0.8 = 26.67, truncated to 26 ms, and at 25 fps it is 32 ms.
            mVideoFrameIntervalMs = (int)((1000f / mCurrVideoFPS) * 0.8f);

            // Fresh buffers for each run, since stopCapture set both to null.
            mTsBuffer = new byte[TS_DATA_SIZE];
            mAudioRingBuffer = RingBuffer.create(AUDIO_FRAME_SIZE * 10);

            mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                @Override
                public void OnRun(AtomicBoolean cancel) {
                    // The same array is reused for every frame, so its contents change after
                    // onReceiveAudio returns. A read shorter than one full frame delivers nothing
                    // and the loop sleeps 1 ms before trying again.
                    byte[] tempData = new byte[AUDIO_FRAME_SIZE];

                    while (cancel.get() == false) {
                        if (mAudioRingBuffer.readData(tempData, tempData.length) == tempData.length) {
                            if (mEventListener != null) {
                                mEventListener.onReceiveAudio(tempData);
                            }
                        }
                        else {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // Resetting the time restarts the five-second timeout, and tsStartTime lets the parser
            // starter thread notice the first chunk that arrives after this point.
            mTsLatestReceiveTime = System.currentTimeMillis();

            final long tsStartTime = mTsLatestReceiveTime;
            mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                @Override
                public void OnRun(AtomicBoolean cancel) {
                    while (cancel.get() == false) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Checked every 10 ms: more than 5000 ms without a TS chunk reports
                        // ERROR_CONNECTION_DISCONNECT once, and this thread then ends.
                        if (System.currentTimeMillis() - mTsLatestReceiveTime > 5000 && mEventListener != null) {
                            mEventListener.onError(ERROR_CONNECTION_DISCONNECT);
                            break;
                        }
                    }
                }
            });

            // Start HS-602 Watcher (FW Close / Input Close / Sample Rate, FPS, Resolution Change.)
            mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                @Override
                public void OnRun(AtomicBoolean cancel) {
                    while (cancel.get() == false) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each second the checks run in order: frame rate, width, height, audio
                        // rate, client count, total client count. The error starts as
                        // ERROR_CONNECTION_DISCONNECT, which stays for any reading of zero or
                        // below; a positive reading that differs from the stored value becomes
                        // ERROR_INPUT_VIDEO_CHANGED. Only when every check passes is nothing
                        // reported. The loop keeps going after an error, so the listener hears it
                        // again every second until capture stops.
                        boolean errorChanged = true;
                        int errorCode = ERROR_CONNECTION_DISCONNECT;

                        // Check Video FPS.
                        int tmpVideoFPS = mController.getVideoFrameRate(mDeviceID);

                        if (tmpVideoFPS > 0) {
                            if (tmpVideoFPS == mCurrVideoFPS) {
                                // Check Width.
                                int tmpVideoWidth = mController.getOutputSizeWidth(mDeviceID);

                                if (tmpVideoWidth > 0) {
                                    if (tmpVideoWidth == mCurrVideoWidth) {
                                        // Check Height.
                                        int tmpVideoHeight = mController.getOutputSizeHeight(mDeviceID);

                                        if (tmpVideoHeight > 0) {
                                            if (tmpVideoHeight == mCurrVideoHeight) {
                                                // Check Audio Sample Rate.
                                                int audioSampleRate = mController.getAudioSampleRate(mDeviceID);

                                                if (audioSampleRate > 0) {
                                                    // A reading of 24 always passes because its stored
                                                    // rate was replaced later; otherwise the stored rate
                                                    // in kHz must match, as 44100 / 1000 = 44 does for a
                                                    // reading of 44.
                                                    if (audioSampleRate == 24 || (mAudioSampleRate / 1000) == audioSampleRate) {
                                                        int clientNumber = mController.getClientNumber(mDeviceID);
                                                        if (clientNumber > 0) {
                                                            int maxClientNumber = mController.getTotalClientNumber(mDeviceID);

                                                            if (maxClientNumber > 0) {
                                                                if (mEventListener != null) {
                                                                    // Sent every second while the device is healthy,
                                                                    // giving the listener current and total client
                                                                    // counts.
                                                                    mEventListener.onUpdateClientNumber(clientNumber, maxClientNumber);
                                                                }

                                                                // Video Resolution is not Changed.
                                                                errorCode = 1;
                                                                errorChanged = false;
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        errorCode = ERROR_INPUT_VIDEO_CHANGED;
                                                    }
                                                }
                                            }
                                            else {
                                                errorCode = ERROR_INPUT_VIDEO_CHANGED;
                                            }
                                        }
                                    }
                                    else {
                                        errorCode = ERROR_INPUT_VIDEO_CHANGED;
                                    }
                                }
                            }
                            else {
                                errorCode = ERROR_INPUT_VIDEO_CHANGED;
                            }
                        }

                        // Reached for both a lost device and a changed input; the code tells them
                        // apart.
                        if (errorChanged) {
                            if (mEventListener != null) {
                                mEventListener.onError(errorCode);
                            }
                        }
                    }
                }
            });

            // This thread is not owned by mThreadManager; stopCapture ends it only by clearing
            // mTsParserStarted and stopping the parser. It waits until onTsRecvData moves the
            // receive time past tsStartTime, that is, until the first TS data arrives. The flag
            // is set before the thread starts, so a stop that comes first still clears it.
            mTsParserStarted = true;
            new Thread() {
                @Override
                public void run() {
                    while (mTsLatestReceiveTime <= tsStartTime) {
                        if (mTsParserStarted == false) {
                            return;
                        }

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The mask depends only on the hardware decoding setting, 1 when it is off and
                    // 0 when it is on.
                    int skipVideoAudioMask = !sCommonSetting.mIsHardwareDecoding ? 1 : 0;

                    // Discards everything buffered while waiting, as onTsRecvData does on
                    // overflow, so the parser starts on fresh data.
                    mTsRingBuffer.releaseUsedSpace();
                    // Checked again because stopCapture may have run between the wait and this
                    // point.
                    if (mTsParserStarted) {
                        mTsParser.start(0x01, skipVideoAudioMask);
                    }
                }
            }.start();

            success = true;
        }while(false);

        // Undoes partial work such as the listener registration, startTs and any threads already
        // created.
        if (success == false) {
            stopCapture();
        }

        return success;
    }

    /**
     * Does not disconnect, so mDeviceID survives for a later start. The controller listener is
     * removed first so no more chunks are written, then the parser, threads and decoder are
     * stopped and per-run state reset; mTsRingBuffer itself is kept until the next start replaces
     * it.
     */
    @Override
    public void stopCapture() {
        // Release Controller.
        mController.removeTsDataRecvListener(this);
        mController.stopTs(mDeviceID);

        // Stop TS
        if (mTsParserStarted) {
            // Cleared before the parser is stopped, so the onRequestData loop and the starter
            // thread both exit.
            mTsParserStarted = false;

            mTsParser.stop();
            mTsParser.setSkip(0);
        }

        // Cancels all three managed threads; after Reset the same manager creates new threads on
        // the next start.
        mThreadManager.Release();
        mThreadManager.Reset();

        if (mVideoDecoder != null) {
            mVideoDecoder.Release();
            mVideoDecoder = null;
        }

        mTsBuffer = null;
        mTsBufferDataLen = 0;
        mVideoH264SPS = null;
        mVideoH264PPS = null;
        // The next run must again wait for a key frame with SPS and PPS in front.
        mVideoSetSPSPPS = true;
        mAudioRingBuffer = null;
        mVideoLatestTimestampUs = 0;
        mAudioDurationUs = 0;
        mAudioLatestTimestampUs = 0;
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
    public int getVideoFPS() {
        return mCurrVideoFPS;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Index 0 gives the SPS and index 1 the PPS, each with its start code; both are null until
     * parsingVideo captured them, and any other index gives null.
     */
    @Override
    public byte[] getVideoExtraInfo(int index) {
        if (index == 0) {
            return mVideoH264SPS;
        }
        else if (index == 1) {
            return mVideoH264PPS;
        }

        return null;
    }

    @Override
    public String getVideoPixelFormat() {
        return mVideoPixelFormat;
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

    /**
     * Opens a connection only when none is open and closes only that one in the finally block,
     * which runs even if the controller call throws; a failed connect reports false.
     */
    @Override
    public boolean isHDCPProtected() {
        boolean cleanup = false;
        try {
            if (mDeviceID == 0) {
                if(connect() == false) {
                    return false;
                }
                cleanup = true;
            }

            return mController.isHDCPProtected(mDeviceID);
        } finally {
            if (cleanup) {
                disconnect();
            }
        }
    }

    /**
     * Called on the controller's receiving thread for each TS chunk. When less than TS_DATA_SIZE
     * bytes are free, the whole ring is emptied instead of the new chunk being dropped, so a slow
     * parser loses older data and keeps the newest.
     */
    @Override
    public void onTsRecvData(byte[] data) {
        // Stamped before buffering, so the timeout thread sees the device as alive even when the
        // ring overflows.
        mTsLatestReceiveTime = System.currentTimeMillis();

        if (mTsRingBuffer.getAvailableSize() < TS_DATA_SIZE) {
            mTsRingBuffer.releaseUsedSpace();

            LogManager.DumpError(LOG_TAG, "No Available Buffer in TsRingBuffer, Clear All");
        }

        mTsRingBuffer.writeData(data, data.length);
    }

    /**
     * Every parser error is reported to the listener as a lost connection.
     */
    @Override
    public void onTsError(int errorCode, String errorMsg) {
        if (mEventListener != null) {
            mEventListener.onError(ERROR_CONNECTION_DISCONNECT);
        }
    }

    /**
     * Runs on the parser thread and polls every 1 ms until some data is read or capture stops. It
     * returns the shared mTsBuffer either way; after stopCapture has set that to null, the result
     * is null and onRequestDataLen reports 0.
     */
    @Override
    public byte[] onRequestData() {
        while (mTsParserStarted) {
            mTsBufferDataLen = mTsRingBuffer.readData(mTsBuffer, TS_DATA_SIZE);

            if (mTsBufferDataLen > 0) {
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return mTsBuffer;
    }

    @Override
    public int onRequestDataLen() {
        return mTsBuffer == null ? 0 : mTsBufferDataLen;
    }

    /**
     * Called by the parser once it has identified the streams; it records their format, settles
     * the audio rate and builds the hardware decoder before onStarted is fired.
     */
    @Override
    public void onStreamFormatParsed(String format, String videoCodec, int videoWidth, int videoHeight, String videoPixelFormat, String audioCodec, int audioChannelCount, int audioSampleRate) {
        // Record Video Info.
        mStreamFormat = format;
        mVideoCodec = videoCodec;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mVideoPixelFormat = videoPixelFormat;
        mAudioCodec = audioCodec;
        // Fixed at 16 bits. The frame duration below is then 1000000 * (4096 / 2 / channels) /
        // rate in integer math; stereo at 48000 Hz gives 1000000 * 1024 / 48000 = 21333 us. A
        // channel count or rate of zero would throw ArithmeticException.
        mAudioSampleSize = 16;
        mAudioChannelCount = audioChannelCount;

        // A zero rate here comes from the device code 24 in startCapture; any other stored rate is
        // replaced by the rate the parser found.
        if (mAudioSampleRate == 0) {
            if (mCurrInputSourceType == DEVICE_INPUT_TYPE_HDMI) {
                mAudioSampleRate = 44100;
            }
            else {
                mAudioSampleRate = 48000;
            }
        }
        else {
            mAudioSampleRate = audioSampleRate;
        }

        // Duration of one audio frame.
        mAudioDurationUs = (1000000L * (AUDIO_FRAME_SIZE / (mAudioSampleSize / 8) / mAudioChannelCount)) / mAudioSampleRate;

        // Create Decoder.
        if (sCommonSetting.mIsHardwareDecoding) {
            // With no listener set, no decoder is created and onVideoDemuxed will not decode
            // anything.
            if (mEventListener != null) {
                mVideoDecoder = H264Decoder.create(mEventListener.onGetVideoRenderTarget(), mVideoWidth, mVideoHeight, mVideoFrameIntervalMs);

                if (mVideoDecoder == null) {
                    if (mEventListener != null) {
                        mEventListener.onError(ERROR_CREATE_VIDEO_DECODER_FAILED);
                    }

                    // Creation failure ends the capture and returns before onStarted, so the
                    // listener sees the error instead of a start.
                    stopCapture();
                    return;
                }
            }
        }

        if (mEventListener != null) {
            mEventListener.onStarted(mVideoCodec, mVideoWidth, mVideoHeight, mAudioCodec, mAudioSampleRate, mAudioChannelCount, mAudioSampleSize);
        }

        // Empties the TS ring once the format is known, discarding data buffered while the parser
        // probed the stream.
        mTsRingBuffer.releaseUsedSpace();
    }

    /**
     * Frames are dropped until parsingVideo has seen both SPS and PPS and found a slice. In the
     * hardware path the decoder receives nothing until the first key frame, which is sent with SPS
     * and PPS in front; after that every frame goes in as is. Encoded data goes to the listener
     * only while it is recording.
     */
    @Override
    public void onVideoDemuxed(byte[] data, int dataLen, long timestampUs, long durationUs) {
        // Parsing H264 Index, Do some clean work.
        AtomicBoolean isKeyFrame = new AtomicBoolean(false);
        List<byte[]> videoDataArr = new ArrayList<>();

        if (parsingVideo(data, dataLen, isKeyFrame, videoDataArr) == false) {
            return;
        }

        // Decode Video.
        if (sCommonSetting.mIsHardwareDecoding) {
            // The slice NAL is always the last element parsingVideo adds, after any SEI units.
            byte[] h264NalData = videoDataArr.get(videoDataArr.size() - 1);

            // A local copy, as resetVideoRenderTarget may null the field from another thread.
            H264Decoder decoder = mVideoDecoder;
            if (decoder != null) {
                if (mVideoSetSPSPPS) {
                    if (isKeyFrame.get()) {
                        mVideoSetSPSPPS = false;
                        byte[] tempData = new byte[mVideoH264SPS.length + mVideoH264PPS.length + h264NalData.length];
                        System.arraycopy(mVideoH264SPS, 0, tempData, 0, mVideoH264SPS.length);
                        System.arraycopy(mVideoH264PPS, 0, tempData, mVideoH264SPS.length, mVideoH264PPS.length);
                        System.arraycopy(h264NalData, 0, tempData, mVideoH264SPS.length + mVideoH264PPS.length, h264NalData.length);
                        // The decoder receives a timestamp of 0 for every frame; only the key
                        // frame flag is taken from the stream.
                        decoder.addVideoData(tempData, tempData.length, 0, isKeyFrame.get());
                    }
                }
                else {
                    decoder.addVideoData(h264NalData, h264NalData.length, 0, isKeyFrame.get());
                }
            }
        }

        // Receive Video
        long videoDurationUs = 0;
        // The first sample after a start gets duration 0; afterwards it is the timestamp
        // difference, such as 1033333 - 1000000 = 33333 us at 30 fps.
        if (mVideoLatestTimestampUs != 0) {
            videoDurationUs = timestampUs - mVideoLatestTimestampUs;
        }
        mVideoLatestTimestampUs = timestampUs;

        if (mEventListener != null && mEventListener.onCheckRecording()) {
            // The four-byte start code is overwritten in place with the big-endian length of the
            // rest, so a 1004-byte NAL gets 00 00 03 E8 for 1000. parsingVideo only accepts
            // four-byte start codes, which keeps this length correct. The same array was already
            // given to the decoder above, after which it no longer starts with a start code.
            byte[] h264NalData = videoDataArr.get(videoDataArr.size() - 1);
            h264NalData[0] = (byte) ((h264NalData.length - 4 >> 24) & 0xFF);
            h264NalData[1] = (byte) ((h264NalData.length - 4 >> 16) & 0xFF);
            h264NalData[2] = (byte) ((h264NalData.length - 4 >> 8) & 0xFF);
            h264NalData[3] = (byte) ((h264NalData.length - 4) & 0xFF);

            mEventListener.onReceiveEncodedVideo(h264NalData, timestampUs, videoDurationUs, isKeyFrame.get());
        }

        videoDataArr.clear();
    }

    /**
     * Each sample is copied and forwarded with the fixed mAudioDurationUs rather than the parser's
     * duration. When the gap to the previous sample spans several durations, the same data is sent
     * again to fill it: with durationUs 21333 and a gap of 64000 us, 64000 / 21333 - 1 = 2 extra
     * copies. A durationUs of zero would throw ArithmeticException.
     */
    @Override
    public void onAudioDemuxed(byte[] data, int dataLen, long timestampUs, long durationUs) {
        if (mEventListener != null && mEventListener.onCheckRecording()) {
            long inputAddCount;
            byte[] tempData = new byte[dataLen];
            System.arraycopy(data, 0, tempData, 0, dataLen);

            mEventListener.onReceiveEncodedAudio(tempData, timestampUs, mAudioDurationUs);

            if (mAudioLatestTimestampUs != 0) {
                inputAddCount = (timestampUs - mAudioLatestTimestampUs) / durationUs - 1;

                if (inputAddCount > 0) {
                    LogManager.DumpDebug(LOG_TAG, "MP4Muxer, Add More Audio " + (inputAddCount - 1));
                }

                for (int i = 0; i < inputAddCount; ++i) {
                    mEventListener.onReceiveEncodedAudio(tempData, timestampUs, mAudioDurationUs);
                }
            }

            mAudioLatestTimestampUs = timestampUs;
        }
    }

    /**
     * Software decoding path: each decoded frame goes straight to the listener as a bitmap.
     */
    @Override
    public void onVideoDecoded(Bitmap bitmap, long timestampUs) {
        if (mEventListener != null) {
            mEventListener.onReceiveVideo(bitmap);
        }
    }

    @Override
    public void onAudioDecoded(byte[] data, int dataLen, long timestampUs) {
        // PCM is queued here and the audio pump thread delivers it in fixed AUDIO_FRAME_SIZE
        // chunks, so callback size does not depend on how the parser splits the audio.
        mAudioRingBuffer.writeData(data, dataLen);
    }

    /**
     * Always disconnects first, so a previous connection is never left open when a new ID replaces
     * it; a zero ID reports failure.
     */
    public boolean connect() {
        disconnect();

        mDeviceID = mController.connect(mIPv4, CONNECT_TIMEOUT_MS);
        return mDeviceID != 0;
    }

    public void disconnect() {
        // Passes the current ID to the controller even when it is already 0, then marks the device
        // as disconnected.
        mController.disconnect(mDeviceID);
        mDeviceID = 0;
    }

    public Hs602Controller getController() {
        return mController;
    }

    public int getControllerDeviceID() {
        return mDeviceID;
    }

    public String getIP() {
        return mIPv4;
    }

    /**
     * Replaces the hardware decoder when the display surface changes. It does nothing before the
     * stream size is known or when software decoding is on. The field is cleared before the old
     * decoder is released so new frames stop reaching it; a null target leaves capture running
     * without a decoder. The new decoder waits for the next key frame with SPS and PPS, and a
     * failed creation stops the capture.
     */
    public void resetVideoRenderTarget(SurfaceView renderTarget) {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }

        if (sCommonSetting.mIsHardwareDecoding == false) {
            return;
        }

        if (mVideoDecoder != null) {
            H264Decoder tmpVideoDecoder = mVideoDecoder;

            mVideoDecoder = null;
            tmpVideoDecoder.Release();
        }

        if (renderTarget == null) {
            return;
        }

        mVideoSetSPSPPS = true;
        mVideoDecoder = H264Decoder.create(renderTarget, mVideoWidth, mVideoHeight, mVideoFrameIntervalMs);

        if (mVideoDecoder == null) {
            if (mEventListener != null) {
                mEventListener.onError(ERROR_CREATE_VIDEO_DECODER_FAILED);
            }

            stopCapture();
        }
    }

    /**
     * Scans for four-byte start codes and classifies each NAL by the low four bits of the byte
     * after it. The unit before each start code is handled when the next start code is found: type
     * 7 becomes the SPS once, type 8 the PPS once after the SPS, and each type 6 is added to the
     * list. The scan stops at the first type 1 or 5, whose bytes to the end of the data are added
     * last. For SPS at 0, PPS at 20 and a type-5 slice at 28, the SPS is bytes 0 to 19, the PPS
     * bytes 20 to 27 and the key frame slice starts at 28.
     */
    private boolean parsingVideo(byte[] data, int dataLen, AtomicBoolean isKeyFrame, List<byte[]> h264NalDataArr) {
        isKeyFrame.set(false);

        int index = 0;
        int lastStartIndex = -1;
        int lastNaluType = 0;

        // The bound dataLen - 5 keeps data[index + 4] inside the array.
        while (index < dataLen - 5) {
            if (data[index] != 0 || data[index + 1] != 0 || data[index + 2] != 0 || data[index + 3] != 1) {
                ++index;
                continue;
            }

            int naluType = data[index + 4] & 0x0F;
            if (lastStartIndex != -1) {
                // Equals index - lastStartIndex, the length of the previous unit including its own
                // start code.
                int lastDataLen = index - 1 - lastStartIndex + 1;

                if (mVideoH264SPS == null && lastNaluType == 7) {
                    mVideoH264SPS = new byte[lastDataLen];
                    System.arraycopy(data, lastStartIndex, mVideoH264SPS, 0, lastDataLen);
                }
                else if (mVideoH264SPS != null && mVideoH264PPS == null && lastNaluType == 8) {
                    mVideoH264PPS = new byte[lastDataLen];
                    System.arraycopy(data, lastStartIndex, mVideoH264PPS, 0, lastDataLen);
                }
                if (lastNaluType == 6) {
                    // SEI INFORMATION.
                    byte[] h264NalData = new byte[lastDataLen];
                    System.arraycopy(data, lastStartIndex, h264NalData, 0, lastDataLen);

                    h264NalDataArr.add(h264NalData);
                }
            }

            // Breaking here leaves index on the slice's start code, where the final copy below
            // begins.
            if (naluType == 1 || naluType == 5) {
                lastNaluType = naluType;
                break;
            }

            lastNaluType = naluType;
            lastStartIndex = index;
            ++index;
        }

        // Every frame is rejected until both parameter sets have been seen, even if it holds a
        // valid slice.
        if (mVideoH264SPS == null || mVideoH264PPS == null) {
            return false;
        }
        else if (index == -1 || (lastNaluType != 5 && lastNaluType != 1)) {
            return false;
        }
        else if (lastNaluType == 5) {
            isKeyFrame.set(true);
        }

        // Equals dataLen - index, so the copy runs from the slice's start code to the end of the
        // sample.
        int lastDataLen = dataLen - 1 - index + 1;
        byte[] tempData = new byte[lastDataLen];
        System.arraycopy(data, index, tempData, 0, lastDataLen);
        h264NalDataArr.add(tempData);
        return true;
    }

    /**
     * Passes the controller's result through; -1 means no connection or an input type other than
     * HDMI or YCbCr. startCapture treats zero as failure as well.
     */
    private int setupInputSourceType(int inputType) {
        if (mDeviceID == 0) {
            return -1;
        }

        if (inputType == DEVICE_INPUT_TYPE_HDMI) {
            return mController.setInputSource(mDeviceID, Hs602Controller.HS602_INPUT_SOURCE_TYPE_HDMI);
        }
        else if (inputType == DEVICE_INPUT_TYPE_YCbCr) {
            return mController.setInputSource(mDeviceID, Hs602Controller.HS602_INPUT_SOURCE_TYPE_YCbCr);
        }

        return -1;
    }

    /**
     * Chooses the output width and height from the input resolution code and the requested size,
     * then programs them. Codes that do not match the input type, such as an _HDMI code with
     * YCbCr, leave the size at zero and return false without calling the device. For example,
     * YCbCr 1080i 60 Hz with 720 gives 1280x720, and HDMI 720p 60 Hz with 480or576 gives 848x480.
     */
    private boolean setupOutputSize(int outputSize, int autoCheckInputType, int inputResolutionType) {
        if (mDeviceID == 0) {
            return false;
        }

        // Cleared first so a failed lookup never leaves an earlier size for the watcher to compare
        // against.
        mCurrVideoWidth = 0;
        mCurrVideoHeight = 0;

        // Low resolution sources use the smaller output size.
        if (outputSize == DEVICE_OUTPUT_SIZE_720) {
            // This check calls getResolutionType again, switching the source and waiting three
            // seconds; a 720 request on a standard-definition source becomes 480or576.
            int resolutionType = getResolutionType(autoCheckInputType);

            if (resolutionType == DEVICE_RESOLUTION_480i_60Hz ||
                    resolutionType == DEVICE_RESOLUTION_480p_60Hz ||
                    resolutionType == DEVICE_RESOLUTION_576i_50Hz ||
                    resolutionType == DEVICE_RESOLUTION_576p_50Hz ||
                    resolutionType == DEVICE_RESOLUTION_640x480_60Hz) {
                outputSize = DEVICE_OUTPUT_SIZE_480or576;
            }
        }

        // Only the plain codes are handled for YCbCr; 480 and 576 sources keep their native size
        // whatever was requested.
        if (autoCheckInputType == DEVICE_INPUT_TYPE_YCbCr) {
            switch (inputResolutionType) {
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_60Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_60Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz: {
                    if (outputSize == DEVICE_OUTPUT_SIZE_480or576) {
                        mCurrVideoWidth = 1024;
                        mCurrVideoHeight = 576;
                    }
                    else if (outputSize == DEVICE_OUTPUT_SIZE_720) {
                        mCurrVideoWidth = 1280;
                        mCurrVideoHeight = 720;
                    }
                    else if (outputSize == DEVICE_OUTPUT_SIZE_1080) {
                        mCurrVideoWidth = 1920;
                        mCurrVideoHeight = 1080;
                    }
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_60Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_50Hz: {
                    if (outputSize == DEVICE_OUTPUT_SIZE_480or576) {
                        mCurrVideoWidth = 848;
                        mCurrVideoHeight = 480;
                    }
                    else {
                        mCurrVideoWidth = 1280;
                        mCurrVideoHeight = 720;
                    }
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480p_60Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480i_60Hz: {
                    mCurrVideoWidth = 720;
                    mCurrVideoHeight = 480;
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576p_50Hz:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576i_50Hz: {
                    mCurrVideoWidth = 720;
                    mCurrVideoHeight = 576;
                    break;
                }
            }
        }
        else if (autoCheckInputType == DEVICE_INPUT_TYPE_HDMI) {
            // Only the _HDMI codes are handled for HDMI. 60 Hz and 24-30 Hz HD inputs shrink to
            // 848x480 for the small size, 50 Hz and 25 Hz inputs to 1024x576, and 640x480 keeps
            // its own size.
            switch (inputResolutionType) {
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_60Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_60Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_60Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz_HDMI: {
                    if (outputSize == DEVICE_OUTPUT_SIZE_480or576) {
                        mCurrVideoWidth = 848;
                        mCurrVideoHeight = 480;
                    }
                    else if (outputSize == DEVICE_OUTPUT_SIZE_720) {
                        mCurrVideoWidth = 1280;
                        mCurrVideoHeight = 720;
                    }
                    else if (outputSize == DEVICE_OUTPUT_SIZE_1080) {
                        mCurrVideoWidth = 1920;
                        mCurrVideoHeight = 1080;
                    }
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480p_60Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_480i_60Hz_HDMI: {
                    mCurrVideoWidth = 720;
                    mCurrVideoHeight = 480;
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_50Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz_HDMI: {
                    if (outputSize == DEVICE_OUTPUT_SIZE_480or576) {
                        mCurrVideoWidth = 1024;
                        mCurrVideoHeight = 576;
                    }
                    else if (outputSize == DEVICE_OUTPUT_SIZE_720) {
                        mCurrVideoWidth = 1280;
                        mCurrVideoHeight = 720;
                    }
                    else {
                        mCurrVideoWidth = 1920;
                        mCurrVideoHeight = 1080;
                    }
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576p_50Hz_HDMI:
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576i_50Hz_HDMI: {
                    mCurrVideoWidth = 720;
                    mCurrVideoHeight = 576;
                    break;
                }
                case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_640x480p_60Hz_HDMI: {
                    mCurrVideoWidth = 640;
                    mCurrVideoHeight = 480;
                    break;
                }
            }
        }

        // Zero in either dimension means the input was not recognised, and the device is left
        // unchanged.
        if (mCurrVideoWidth != 0 && mCurrVideoHeight != 0) {
            return mController.setOutputSize(mDeviceID, mCurrVideoWidth, mCurrVideoHeight);
        }

        return false;
    }

    private boolean setupVideoQuality(int quality, int autoCheckInputType) {
        if (mDeviceID == 0) {
            return false;
        }

        // An 8M request drops to 5M on standard-definition sources; this again switches the source
        // and waits three seconds through getResolutionType.
        if (quality == DEVICE_VIDEO_QUALITY_8M) {
            int resolutionType = getResolutionType(autoCheckInputType);

            if (resolutionType == DEVICE_RESOLUTION_480i_60Hz ||
                    resolutionType == DEVICE_RESOLUTION_480p_60Hz ||
                    resolutionType == DEVICE_RESOLUTION_576i_50Hz ||
                    resolutionType == DEVICE_RESOLUTION_576p_50Hz ||
                    resolutionType == DEVICE_RESOLUTION_640x480_60Hz) {
                quality = DEVICE_VIDEO_QUALITY_5M;
            }
        }

        // The device gets a band of plus or minus 30 percent in integer math; a quality value of
        // 5000 would give 3500 to 6500.
        int minThreshold = quality * 7 / 10;
        int maxThreshold = quality * 13 / 10;

        return mController.setVideoBitrate(mDeviceID, quality, minThreshold, maxThreshold);
    }

    private boolean setupVideoFPS(int fps) {
        if (mDeviceID == 0) {
            return false;
        }

        return mController.setVideoFrameRate(mDeviceID, fps);
    }

    private boolean setupBrightness(int brightness) {
        if (mDeviceID == 0) {
            return false;
        }

        return mController.setColorsBrightness(mDeviceID, brightness);
    }

    private boolean setupContrast(int contrast) {
        if (mDeviceID == 0) {
            return false;
        }

        return mController.setColorsContrast(mDeviceID, contrast);
    }

    private boolean setupHue(int hue) {
        if (mDeviceID == 0) {
            return false;
        }

        return mController.setColorsHue(mDeviceID, hue);
    }

    private boolean setupSaturation(int saturation) {
        if (mDeviceID == 0) {
            return false;
        }

        return mController.setColorsSaturation(mDeviceID, saturation);
    }

    /**
     * Maps the input code to the frame rate programmed on the device: 60 Hz and 30 Hz inputs give
     * 30, 50 Hz and 25 Hz inputs give 25, 24 Hz inputs give 24. An unknown code keeps the starting
     * 60 and therefore also gives 30, as does the 640x480 input.
     */
    private int checkFPS(int inputResolutionType) {
        int outType = 60;
        switch (inputResolutionType) {
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_50Hz:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576p_50Hz:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576i_50Hz:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_720p_50Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576p_50Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_576i_50Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz: {
                outType = 50;
                break;
            }
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz: {
                outType = 25;
                break;
            }
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz: {
                outType = 30;
                break;
            }
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz_HDMI:
            case Hs602Controller.HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz: {
                outType = 24;
                break;
            }
        }

        if (outType == 60 || outType == 30) {
            outType = 30;
        }
        else if (outType == 50 || outType == 25) {
            outType = 25;
        }
        else if (outType == 24) {
            outType = 24;
        }
        else {
            outType = 30;
        }

        return outType;
    }

    /**
     * The settings of all instances, stored as JSON in a private file whose name is the device
     * type's numeric value inside the "Setting" folder. A missing, unreadable or outdated file is
     * replaced by writing the current values back.
     */
    private static class HS602DeviceSetting {
        private static final String SETTING_FOLDER_NAME = "Setting";
        private static final String SETTING_FILE_NAME = String.valueOf(DeviceBasic.DeviceType.DEVICE_TYPE_HS602.getValue());

        /**
         * Written into every saved file; loadSetting rejects any file with a different value, so
         * changing it discards all stored settings.
         */
        private final static int COMMON_SETTING_VERSION = 1;

        // Json Key
        private final static String SETTING_KEY_VERSION = "Version";
        private final static String SETTING_KEY_INPUT_SOURCE_TYPE = "InputSourceType";
        private final static String SETTING_KEY_VIDEO_QUALITY = "VideoQuality";
        private final static String SETTING_KEY_OUTPUT_SIZE = "OutputSize";
        private final static String SETTING_KEY_BRIGHTNESS = "Brightness";
        private final static String SETTING_KEY_CONTRAST = "Contrast";
        private final static String SETTING_KEY_HUE = "Hue";
        private final static String SETTING_KEY_SATURATION = "Saturation";

        private final static String SETTING_KEY_STREAM_TYPE = "StreamType";
        private final static String SETTING_KEY_STREAM_UPLOAD_ACCOUNT = "StreamUploadAccount";
        private final static String SETTING_KEY_STREAM_UPLOAD_PASSWORD = "StreamUploadPassword";
        private final static String SETTING_KEY_STREAM_UPLOAD_CHANNEL = "StreamUploadChannel";
        private final static String SETTING_KEY_STREAM_UPLOAD_URL = "StreamUploadURL";
        private final static String SETTING_KEY_STREAM_UPLOAD_KEY = "StreamUploadKey";

        /**
         * Defaults used until a valid file is loaded: HDMI input, 3M quality, 720 output and
         * mid-range color values.
         */
        public int mInputSourceType = DEVICE_INPUT_TYPE_HDMI;
        public int mVideoQuality  = DEVICE_VIDEO_QUALITY_3M;
        public int mOutputSize = DEVICE_OUTPUT_SIZE_720;
        public int mBrightness = 0x80;  // 0 ~ 255
        public int mContrast = 0x80;    // 0 ~ 255
        public int mHue = 0x80;         // 0 ~ 255
        public int mSaturation = 0x80;  // 0 ~ 255

        public int mStreamType = DEVICE_STREAM_TYPE_TWITCH;
        public String mStreamUploadAccount = "";
        public String mStreamUploadPassword = "";
        public String mStreamUploadChannel = "";
        public String mStreamUploadURL = "";
        public String mStreamUploadKey = "";

        /**
         * Fields are assigned one by one, so if a later key is missing or has the wrong type, the
         * fields read before it keep their new values, and the catch block then saves that mix
         * back to the file.
         */
        private void loadSetting(Context context) {
            String content = CommonUtils.ReadPrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME);
            try {
                // Content that does not parse as a JSON object throws here, and the catch writes
                // the current values back as a fresh file.
                JSONObject jsonObject = new JSONObject(content);

                int version = jsonObject.getInt(SETTING_KEY_VERSION);
                if (version != COMMON_SETTING_VERSION) {
                    throw new Exception("HS602 common setting version not match! (recreate new one)");
                }

                mInputSourceType = jsonObject.getInt(SETTING_KEY_INPUT_SOURCE_TYPE);
                mVideoQuality = jsonObject.getInt(SETTING_KEY_VIDEO_QUALITY);
                mOutputSize = jsonObject.getInt(SETTING_KEY_OUTPUT_SIZE);
                mBrightness = jsonObject.getInt(SETTING_KEY_BRIGHTNESS);
                mContrast = jsonObject.getInt(SETTING_KEY_CONTRAST);
                mHue = jsonObject.getInt(SETTING_KEY_HUE);
                mSaturation = jsonObject.getInt(SETTING_KEY_SATURATION);

                mStreamType = jsonObject.getInt(SETTING_KEY_STREAM_TYPE);
                mStreamUploadAccount = jsonObject.getString(SETTING_KEY_STREAM_UPLOAD_ACCOUNT);
                mStreamUploadPassword = jsonObject.getString(SETTING_KEY_STREAM_UPLOAD_PASSWORD);
                mStreamUploadChannel = jsonObject.getString(SETTING_KEY_STREAM_UPLOAD_CHANNEL);
                mStreamUploadURL = jsonObject.getString(SETTING_KEY_STREAM_UPLOAD_URL);
                mStreamUploadKey = jsonObject.getString(SETTING_KEY_STREAM_UPLOAD_KEY);
            }
            catch (Exception ex) {
                // Any failure, including a version mismatch, rewrites the file from the current
                // field values.
                LogManager.DumpException(ex);
                saveSetting(context);
            }
        }

        /**
         * Writes every field, the stream account, password and key included, as they are into the
         * JSON text; failures are only logged, and the previous file contents are not restored.
         */
        private void saveSetting(Context context) {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put(SETTING_KEY_VERSION, COMMON_SETTING_VERSION);
                jsonObject.put(SETTING_KEY_INPUT_SOURCE_TYPE, mInputSourceType);
                jsonObject.put(SETTING_KEY_VIDEO_QUALITY, mVideoQuality);
                jsonObject.put(SETTING_KEY_OUTPUT_SIZE, mOutputSize);
                jsonObject.put(SETTING_KEY_BRIGHTNESS, mBrightness);
                jsonObject.put(SETTING_KEY_CONTRAST, mContrast);
                jsonObject.put(SETTING_KEY_HUE, mHue);
                jsonObject.put(SETTING_KEY_SATURATION, mSaturation);

                jsonObject.put(SETTING_KEY_STREAM_TYPE, mStreamType);
                jsonObject.put(SETTING_KEY_STREAM_UPLOAD_ACCOUNT, mStreamUploadAccount);
                jsonObject.put(SETTING_KEY_STREAM_UPLOAD_PASSWORD, mStreamUploadPassword);
                jsonObject.put(SETTING_KEY_STREAM_UPLOAD_CHANNEL, mStreamUploadChannel);
                jsonObject.put(SETTING_KEY_STREAM_UPLOAD_URL, mStreamUploadURL);
                jsonObject.put(SETTING_KEY_STREAM_UPLOAD_KEY, mStreamUploadKey);

                CommonUtils.WritePrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME, jsonObject.toString());
            }
            catch (Exception ex) {
                LogManager.DumpException(ex);
            }
        }
    }
}

/*
 * Drives a USB analog capture device through the GALNORIA_EM28284 library and turns its output
 * into video bitmaps and fixed-size audio blocks for an event listener. Settings live in a static
 * object backed by a JSON file, and startCapture pushes them to the hardware. It then probes the
 * input's video standard, sizes the YUV buffer and scaler for 720x480 or 720x576, and starts
 * capture. Three workers follow: an audio reader, a watcher for changes in the input standard, and
 * a thread running TsParser. The parser pulls raw frames back through onRequestData and
 * onRequestDataLen and reports the format and decoded bitmaps through the callbacks here. The
 * volatile mTsParserStarted flag links startCapture, stopCapture and the blocking frame reader.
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

/**
 * Implements TsParser.Callback, so the parser started in startCapture calls back into this object
 * both for its input data and for its parse and decode results.
 */
public class DeviceHU319AE extends DeviceBasic implements TsParser.Callback {
	private static final String LOG_TAG = "DeviceHU319AE";
	// 設備設定(跟隨實體設備不變)
	private static HU319AEDeviceSetting sDeviceSetting = new HU319AEDeviceSetting();

	/**
	 * Fixed identifiers reported for this device type; the values are returned as they stand, with
	 * no lookup.
	 */
	public static int getBoardID() {
		return 8;
	}

	public static int getCrossbarType() {
		return 6;
	}

	// 音訊區塊大小
	private static final int AUDIO_FRAME_SIZE = 4096;
	// Error
	public static final int ERROR_INPUT_VIDEO_CHANGED = -1;
	/**
	 * Codes passed to IHU319AEEventListener.onError. -1 is sent when the watcher thread sees the
	 * input's video standard change during capture, and -2 when startCapture finds no supported
	 * standard.
	 */
	public static final int ERROR_CHECK_INPUT_SOURCE_FAILED = -2;

	// 目前的訊號源
	private int mInputVideoStandard = -1;
	// 目前的Video數據格式
	private String mStreamFormat;		// 目前的TS Demux值
	private String mVideoCodec;			// 目前的二進制數據格式
	private int mVideoWidth;
	private int mVideoHeight;
	private String mVideoPixelFormat;	// 目前的YUV格式
	// 目前的Audio數據格式
	private String mAudioCodec;
	private int mAudioChannelCount;
	private int mAudioSampleRate;
	private int mAudioSampleSize;
	// 目前的訊號源解析度 (0: 不支援, 1: 720x480, 3: 720x576)
	private int mVideoResolution = DEVICE_RESOLUTION_UNKNOWN;
    // Fps(每一frame的毫秒值)
    private int mVideoFrameIntervalMs = 33;

	// 擷取設備
	private GALNORIA_EM28284 mValratro28284 = null;
	// TsParser
	private TsParser mTsParser = new TsParser(this);
	/**
	 * volatile because startCapture and stopCapture write it on the caller's thread while
	 * onRequestData reads it in a loop on the parser's thread.
	 */
	private volatile boolean mTsParserStarted = false;
	// 外部監聽器
	private IHU319AEEventListener mEventListener = null;
	// Video資料暫存區
	private byte[] mTsBuffer = null;
	/**
	 * Byte count returned by the latest read_yuv_data into mTsBuffer; stopCapture resets it to 0.
	 */
	private int mTsBufferDataLen = 0;
	// Threads
	private ThreadManager mThreadManager = new ThreadManager();

	// Constructor
	private DeviceHU319AE(GALNORIA_EM28284 valratro28284) {
		super(DeviceBasic.DeviceType.DEVICE_TYPE_HU319AE);
		mValratro28284 = valratro28284;
	}

	/**
	 * Returns null when the library's init reports a negative value or when any exception is
	 * thrown during construction or init, so callers must check for null before use.
	 */
	public static DeviceHU319AE createDevice(UsbManager usbManager) {
		try {
			GALNORIA_EM28284 valratro28284 = new GALNORIA_EM28284(usbManager);
			// 初始化28284視訊設備
			int ret = valratro28284.init();
			if (ret < 0)
				return null;
			// 生成設備
			return new DeviceHU319AE(valratro28284);
		} catch (Exception e) {
			LogManager.DumpException(e);
		}
		return null;
	}

	@Override
	public void loadDeviceSetting(Context context) {
		// sDeviceSetting is static, so loading or saving through any instance affects every
		// DeviceHU319AE in the process.
		sDeviceSetting.loadSetting(context);
	}

	@Override
	public void saveDeviceSetting(Context context) {
		sDeviceSetting.saveSetting(context);
	}

	@Override
	public List<Integer> getSupportedInputType() {
		List<Integer> list = new ArrayList<>();
		list.add(DEVICE_INPUT_TYPE_AV);
		list.add(DEVICE_INPUT_TYPE_S_VIDEO);
		return list;
	}

	@Override
	public void setInputType(int inputType) {
		// Anything other than S-Video, including unknown values, falls back to AV. The value is
		// only stored here and reaches the hardware at the next startCapture.
		if (inputType == DEVICE_INPUT_TYPE_S_VIDEO)
			sDeviceSetting.mInputSourceType = DEVICE_INPUT_TYPE_S_VIDEO;
		else
			sDeviceSetting.mInputSourceType = DEVICE_INPUT_TYPE_AV;
	}

	@Override
	public int getInputType() {
		return sDeviceSetting.mInputSourceType;
	}

	@Override
	public List<Integer> getSupportedVideoQuality(int inputType, int resolutionType) {
		//TODO: 需依據inputType、resolutionType去列出可使用的Quality方案
		List<Integer> list = new ArrayList<>();
		list.add(DEVICE_VIDEO_QUALITY_LOW);
		list.add(DEVICE_VIDEO_QUALITY_MEDIUM);
		list.add(DEVICE_VIDEO_QUALITY_HIGH);
		return list;
	}

	@Override
	public void setVideoQuality(int videoQuality) {
		// Unrecognised values collapse to LOW, which keeps setupVideoQuality from failing on a
		// setting stored through this method.
		if (videoQuality == DEVICE_VIDEO_QUALITY_HIGH)
			sDeviceSetting.mVideoQuality = DEVICE_VIDEO_QUALITY_HIGH;
		else if (videoQuality == DEVICE_VIDEO_QUALITY_MEDIUM)
			sDeviceSetting.mVideoQuality = DEVICE_VIDEO_QUALITY_MEDIUM;
		else
			sDeviceSetting.mVideoQuality = DEVICE_VIDEO_QUALITY_LOW;
	}

	@Override
	public int getVideoQuality() {
		return sDeviceSetting.mVideoQuality;
	}

	@Override
	public int getResolutionType(int inputType){
		// 切換訊號源(Composite or YpbPr)
		setupInputSourceType(inputType);
		// Side effect: the hardware input is switched to inputType, not the stored setting, before
		// the read. The raw value from read_source_videostandard is returned unchanged.
		int resolution = mValratro28284.read_source_videostandard();
		return resolution;
	}

	@Override
	public List<Integer> getSupportedOutputSize(int inputType) {
		// 目前固定回Original
		List<Integer> list = new ArrayList<>();
		list.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
		return list;
	}

	@Override
	public void setOutputSize(int outputSize) {
		// 目前固定為Original
		sDeviceSetting.mOutputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
	}

	@Override
	public int getOutputSize() {
		return sDeviceSetting.mOutputSize;
	}

	@Override
	public boolean isSupportedColorsSetting(int inputType, int colorsType) {
		// 支援亮度(0)、對比(1)、飽和(3)
		if (colorsType == DEVICE_COLORS_TYPE_BRIGHTNESS)
			return true;
		else if (colorsType == DEVICE_COLORS_TYPE_CONTRAST)
			return true;
		else if (colorsType == DEVICE_COLORS_TYPE_SATURATION)
			return true;
		// Only these three types are supported; inputType is ignored.
		return false;
	}

	@Override
	public void setColorsSetting(int colorsType, int value) {
		// Clamped to 0..255, so 300 becomes 255 and -5 becomes 0. The range checks in
		// setupBrightness, setupContrast and setupSaturation therefore pass for values stored
		// here. Unknown types are ignored.
		value = Math.min(Math.max(value, 0), 255);
		if (colorsType == DEVICE_COLORS_TYPE_BRIGHTNESS)
			sDeviceSetting.mBrightness = value;
		else if (colorsType == DEVICE_COLORS_TYPE_CONTRAST)
			sDeviceSetting.mContrast = value;
		else if (colorsType == DEVICE_COLORS_TYPE_SATURATION)
			sDeviceSetting.mSaturation = value;
	}

	@Override
	public int getColorsSetting(int colorsType) {
		if (colorsType == DEVICE_COLORS_TYPE_BRIGHTNESS)
			return sDeviceSetting.mBrightness;
		else if (colorsType == DEVICE_COLORS_TYPE_CONTRAST)
			return sDeviceSetting.mContrast;
		else if (colorsType == DEVICE_COLORS_TYPE_SATURATION)
			return sDeviceSetting.mSaturation;
		// Unsupported types read back as 128, the same value as the setting defaults.
		return 128;
	}

	@Override
	public List<Integer> getSupportStreamType() {
		// 無提供Stream功能
		return new ArrayList<>();
	}

	@Override
	public boolean isSupportStreamUpload() {
		//無提供Stream功能
		return false;
	}

	@Override
	public boolean isRecordingEnableAVSync() {
		return false;
	}

	@Override
	public boolean isNeedVideoTimestampCorrection() {
		return false;
	}

	@Override
	public boolean isHDCPProtected() {
		return false;
	}

	@Override
	public void setListener(IEventListener eventListener) {
		// The cast throws ClassCastException if the listener is not an IHU319AEEventListener. A
		// null listener is accepted, but it makes startCapture fail.
		mEventListener = (IHU319AEEventListener) eventListener;
	}

	/**
	 * Stops any previous run first, so startCapture can be called repeatedly. Each setup step
	 * either logs and returns false or pushes the stored setting to the hardware. The resolution
	 * probe also fills mInputVideoStandard, mVideoResolution and mVideoFrameIntervalMs, which the
	 * worker threads and onStreamFormatParsed use later.
	 */
	@Override
	public boolean startCapture() {
		// 停止現有的捕獲過程
		stopCapture();

		// EventListener檢查
		if (mEventListener == null) {
			LogManager.DumpError(LOG_TAG, "start error (eventListener == null)");
			return false;
		}

		// 視訊源型態設置
		if (!setupInputSourceType(sDeviceSetting.mInputSourceType)) {
			LogManager.DumpError(LOG_TAG, "start error (setInputSourceType)");
			return false;
		}

		// 視訊品質設置
		if (!setupVideoQuality(sDeviceSetting.mVideoQuality)) {
			LogManager.DumpError(LOG_TAG, "start error (setVideoQuality)");
			return false;
		}

		// 亮度設置
		if (!setupBrightness(sDeviceSetting.mBrightness)) {
			LogManager.DumpError(LOG_TAG, "start error (setBrightness)");
			return false;
		}

		// 對比度設置
		if (!setupContrast(sDeviceSetting.mContrast)) {
			LogManager.DumpError(LOG_TAG, "start error (setContrast)");
			return false;
		}

		// 飽和度設置
		if (!setupSaturation(sDeviceSetting.mSaturation)) {
			LogManager.DumpError(LOG_TAG, "start error (setSaturation)");
			return false;
		}

		// 取得目前訊號源的解析度
		if(!checkVideoResolution()) {
			// Only this failure is also reported to the listener; the earlier failures are just
			// logged.
			if (mEventListener != null)
				mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
			LogManager.DumpError(LOG_TAG, "start error (checkVideoResolution)");
			return false;
		}

		// 設置解析度
		if (mVideoResolution == DEVICE_RESOLUTION_480i_60Hz) {
			// setup video standard
			mValratro28284.set_videostandard(1);
			// setup scale_size & scaler
			mValratro28284.setup_scaler(720, 480);
			// init data format
			mTsBuffer = new byte[720 * 480 * 2];
		} else if (mVideoResolution == DEVICE_RESOLUTION_576i_50Hz) {
			// setup video standard
			mValratro28284.set_videostandard(2);
			// setup scale_size & scaler
			mValratro28284.setup_scaler(720, 576);
			// init data format
			mTsBuffer = new byte[720 * 576 * 2];
		}

		// Start Capture
		mValratro28284.capture_start();

		// 重新設置 亮度 對比 飽和
		setupBrightness(sDeviceSetting.mBrightness);
		setupContrast(sDeviceSetting.mContrast);
		setupSaturation(sDeviceSetting.mSaturation);

		// Thread: Audio
		mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
			@Override
			public void OnRun(AtomicBoolean stopThread) {
				// The ring buffer holds 40960 bytes (ten frames). Each device read can deliver up
				// to 8192 bytes into audioDequeue, and result[0] is taken as the number of bytes
				// read.
				RingBuffer ringBuffer = RingBuffer.create(AUDIO_FRAME_SIZE * 10);
				byte[] audioDequeue = new byte[AUDIO_FRAME_SIZE * 2];
				byte[] audioData = new byte[AUDIO_FRAME_SIZE];
				while (!stopThread.get()) {
					long result[] = mValratro28284.read_audio_data(audioDequeue);
					if (result != null && result[0] > 0) {
						// 寫入原始資料
						ringBuffer.writeData(audioDequeue, (int)result[0]);

						// At most one 4096-byte block is taken per successful device read, and
						// only a full block is passed on. The listener therefore always receives
						// exactly AUDIO_FRAME_SIZE bytes, in the same reused array each time.
						int dataLen = ringBuffer.readData(audioData, audioData.length);
						if (dataLen == audioData.length) {
							if (mEventListener != null)
								mEventListener.onReceiveAudio(audioData);
						}
					} else {
						try {
							// When there is no data, sleeps 1 ms instead of spinning, then polls
							// again until the stop flag is set.
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		// Thread: CheckInputSource
		mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
			@Override
			public void OnRun(AtomicBoolean stopThread) {
				while (!stopThread.get()) {
					try {
						// Polls the input standard every 500 ms.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int curVideoStandard = mValratro28284.read_source_videostandard();
					// Compares against the value captured by checkVideoResolution. The first
					// difference is reported once and the thread ends, so later changes go
					// unreported until capture restarts. Without a listener the loop keeps
					// polling.
					if (mInputVideoStandard != curVideoStandard && mEventListener != null) {
						mEventListener.onError(ERROR_INPUT_VIDEO_CHANGED);
						break;
					}
				}
			}
		});

		// Thread: TsParser
		// The flag is raised before the thread starts so that onRequestData, called back by the
		// parser, keeps looping. stopCapture lowers it to end that loop, or to keep the parser
		// from starting at all.
		mTsParserStarted = true;
		new Thread() {
			@Override
			public void run() {
				// If stopCapture ran between raising the flag and this thread starting, the parser
				// is never started.
				if (mTsParserStarted)
					mTsParser.start(0, 0);
			}
		}.start();
		// Returns true once the threads are launched; the stream format arrives later through
		// onStreamFormatParsed.
		return true;
	}

	@Override
	public void clearCaptureData() {
		// 無程式碼
	}

	@Override
	public void stopCapture() {
		// 停止底層LIB
		if (mTsParserStarted) {
			mTsParserStarted = false;
			mTsParser.stop();
			mValratro28284.capture_stop();
		}
		// 釋放資源池
		mThreadManager.Release();
		mThreadManager.Reset();
		// 釋放資料陣列
		mTsBuffer = null;
		// From here on, onRequestDataLen reports 0 because mTsBuffer is null.
		mTsBufferDataLen = 0;
	}

	@Override
	public String getDisplayName() {
		return "Video Cap";
	}

	@Override
	public String getDisplayInformation() {
		return "";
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
		// Reads the hardware on each call instead of using the probed value. Standards 2 and 3
		// give 25 fps; everything else, including 1 and unknown values, gives 30.
		int videoStandard = mValratro28284.read_source_videostandard();
		switch (videoStandard) {
			case 2:
			case 3:
				return 25;
		}
		return 30;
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
	public String getVideoPixelFormat() {
		return mVideoPixelFormat;
	}

	@Override
	public byte[] getVideoExtraInfo(int codecType) {
		return null;
	}

	@Override
	public int getVideoDelayFrameCount() {
		return 0;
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
	public int getAudioChannelCount() {
		return mAudioChannelCount;
	}

	@Override
	public int getAudioFrameSize() {
		return AUDIO_FRAME_SIZE;
	}

	@Override
	public int getRecordingBitrate() {
		// HIGH, MEDIUM and LOW return 4, 3 and 2 times 1048576 (4194304, 3145728, 2097152). Any
		// other stored value logs an error and falls back to the LOW figure.
		if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH)
			return 4194304;
		else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM)
			return 3145728;
		else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_LOW)
			return 2097152;
		LogManager.DumpError(LOG_TAG, "getRecordingBitrate, Quality Setting Error");
		return 2097152;
	}

	/**
	 * Streaming is not supported; every call returns -2.
	 */
	@Override
	public int setStreamEnabled(boolean enabled, String url, String streamKey) {
		// 無提供Stream功能
		return -2;
	}

	@Override
	public boolean isStreamUploadEnabled(boolean updateState) {
		return false;
	}

	@Override
	public void setStreamSetting(int streamType, String account, String password, String channel, String url, String key) {
		// 無提供Stream功能
	}

	@Override
	public String getStreamUploadAccount() {
		return "";
	}

	@Override
	public String getStreamUploadPassword() {
		return "";
	}

	@Override
	public String getStreamUploadURL() {
		return "";
	}

	@Override
	public String getStreamUploadKey() {
		return "";
	}

	@Override
	public String getStreamUploadChannel() {
		return "";
	}

	@Override
	public int getStreamType() {
		return -1;
	}

	@Override
	public byte[] onRequestData() {
		// Blocks on the parser's thread, polling read_yuv_data every 1 ms until it returns a
		// positive length or stopCapture lowers mTsParserStarted. The same mTsBuffer array is
		// returned each time and overwritten by the next read, so the valid length comes from
		// onRequestDataLen.
		while (mTsParserStarted) {
			mTsBufferDataLen = mValratro28284.read_yuv_data(mTsBuffer);
			if (mTsBufferDataLen > 0)
				break;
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
		// A null buffer (after stopCapture) reports 0 whatever length is stored.
		if (mTsBuffer == null)
			return 0;
		return mTsBufferDataLen;
	}

	@Override
	public void onStreamFormatParsed(String streamFormat, String videoCodec, int videoWidth, int videoHeight, String videoPixelFormat, String audioCodec, int audioChannelCount, int audioSampleRate) {
		mStreamFormat = streamFormat;
		mVideoCodec = videoCodec;
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		mVideoPixelFormat = videoPixelFormat;
		mAudioCodec = audioCodec;
		// Sample size is fixed at 16 bits rather than taken from the parser.
		mAudioSampleSize = 16;		// 自訂為PCM_16
		mAudioChannelCount = audioChannelCount;
		mAudioSampleRate = audioSampleRate;
		// A parsed rate of 0 becomes 48000; any non-zero rate is kept as parsed.
		if (mAudioSampleRate == 0)
			mAudioSampleRate = 48000; // 無音訊設置預設Sample Rate
		// Frame interval set by checkVideoResolution: 38 ms for standards 2 and 3, 31 ms for
		// standard 1, or the initial 33 ms otherwise.
		mTsParser.setFpsTime(mVideoFrameIntervalMs);
		if (mEventListener != null) {
			// Before the first parse, format getters such as getVideoWidth return null or 0. After
			// this call they return the parsed values.
			mEventListener.onStarted(
					mVideoCodec,
					mVideoWidth, mVideoHeight,
					mAudioCodec,
					mAudioSampleRate, mAudioChannelCount, mAudioSampleSize);
		}
	}

	/**
	 * Demuxed packets are ignored. The listener gets video only as decoded bitmaps from
	 * onVideoDecoded, and audio only from the separate audio thread.
	 */
	@Override
	public void onVideoDemuxed(byte[] buffer, int bufferLen, long timestampUs, long durationUs) {
		// 呼叫TsParser的AVCodec解碼
		// 不做任何事
	}

	@Override
	public void onVideoDecoded(Bitmap videoData, long timestampUs) {
		// 呼叫Decode結束傳出解碼圖
		if (mEventListener != null)
			mEventListener.onReceiveVideo(videoData);
	}

	@Override
	public void onAudioDemuxed(byte[] buffer, int bufferLen, long timestampUs, long durationUs) {
		// 呼叫TsParser的AVCodec解碼
		// 不做任何事
	}

	/**
	 * Decoded parser audio is dropped; listener audio comes only from read_audio_data in the audio
	 * thread.
	 */
	@Override
	public void onAudioDecoded(byte[] audioData, int audioDataLen, long timestampUs) {
		// 呼叫Decode結束傳出解碼資料
		// 不做任何事
	}

	private boolean setupInputSourceType(int type) {
		// 訊號源型態設置
		if (type == DEVICE_INPUT_TYPE_S_VIDEO) {
			// Library input code 3 is used for S-Video and 0 for everything else; the method
			// returns true in both cases.
			mValratro28284.set_inputsource(3);
		} else {
			mValratro28284.set_inputsource(0);
		}
		return true;
	}

	private boolean setupVideoQuality(int videoQuality){
		// 視訊品質設置
		if (videoQuality == DEVICE_VIDEO_QUALITY_LOW) {
			// Maps LOW, MEDIUM and HIGH to library bitrate levels 2, 3 and 4. Any other value logs
			// and returns false, which aborts startCapture.
			mValratro28284.set_bitrate(2);
			return true;
		} else if (videoQuality == DEVICE_VIDEO_QUALITY_MEDIUM) {
			mValratro28284.set_bitrate(3);
			return true;
		} else if (videoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
			mValratro28284.set_bitrate(4);
			return true;
		}
		LogManager.DumpError(LOG_TAG, "setQuality error!");
		return false;
	}

	private boolean setupBrightness(int brightness) {
		// 亮度設置
		if (brightness > 255 || brightness < 0) {
			LogManager.DumpError(LOG_TAG, "setBrightness error!");
			return false;
		}
		mValratro28284.set_brightness(brightness);
		return true;
	}

	private boolean setupContrast(int contrast) {
		// 對比度設置
		if (contrast > 255 || contrast < 0) {
			LogManager.DumpError(LOG_TAG, "setContrast error!");
			return false;
		}
		mValratro28284.set_contrast(contrast);
		return true;
	}

	private boolean setupSaturation(int saturation) {
		// 飽和度設置
		if (saturation > 255 || saturation < 0) {
			LogManager.DumpError(LOG_TAG, "setSaturation error!");
			return false;
		}
		mValratro28284.set_saturation(saturation);
		return true;
	}

	private boolean checkVideoResolution(){
		// 啟動擷取資料
		mValratro28284.capture_start();
		try {
			Thread.sleep(500);// waiting delay
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 取得訊號源格式
		mInputVideoStandard = mValratro28284.read_source_videostandard();
		// Standards 2 and 3 map to 576i 50Hz with a 38 ms interval, and 1 maps to 480i 60Hz with
		// 31 ms. Any other value leaves the interval unchanged and marks the resolution unknown,
		// which fails the check.
		switch (mInputVideoStandard) {
			case 2:
			case 3:
				mVideoResolution = DEVICE_RESOLUTION_576i_50Hz;
				mVideoFrameIntervalMs = 38;
				break;
			case 1:
				mVideoResolution = DEVICE_RESOLUTION_480i_60Hz;
				mVideoFrameIntervalMs = 31;
				break;
			default:
				mVideoResolution = DEVICE_RESOLUTION_UNKNOWN;
				break;
		}
		// 停止擷取資料
		mValratro28284.capture_stop();

		// 檢查是否為支援的訊號源格式
		boolean checked = true;
		if (mVideoResolution == DEVICE_RESOLUTION_UNKNOWN) {
			checked = false;
		}

		// 打印錯誤
		if (!checked) {
			LogManager.DumpError(LOG_TAG, "checkVideoResolution error!");
		}
		return checked;
	}

	/**
	 * 設備UI配置
	 */
	private static class HU319AEDeviceSetting {
		// 共用設定版本 (若有內容數Data結構更動 需要增加版本號 並且處理舊Data轉換內容物)
		private static final int COMMON_SETTING_VERSION = 1;
		// 設置檔案的資料夾與檔案名稱
		private static final String SETTING_FOLDER_NAME = "Setting";
		/**
		 * The file name is the device type's numeric value as text, used with SETTING_FOLDER_NAME
		 * in CommonUtils.ReadPrivateFile and WritePrivateFile.
		 */
		private static final String SETTING_FILE_NAME = String.valueOf(DeviceBasic.DeviceType.DEVICE_TYPE_HU319AE.getValue());
		private static final String SETTING_KEY_VERSION = "Version";
		private static final String SETTING_KEY_INPUT_SOURCE_TYPE = "InputSourceType";
		private static final String SETTING_KEY_VIDEO_QUALITY = "VideoQuality";
		private static final String SETTING_KEY_OUTPUT_SIZE = "OutputSize";
		private static final String SETTING_KEY_BRIGHTNESS = "Brightness";
		private static final String SETTING_KEY_CONTRAST = "Contrast";
		private static final String SETTING_KEY_SATURATION = "Saturation";

		// 輸入源型態
		public int mInputSourceType = DEVICE_INPUT_TYPE_AV;
		// 視訊品質
		public int mVideoQuality = DEVICE_VIDEO_QUALITY_HIGH;
		// 輸出大小
		public int mOutputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
		// 亮度
		public int mBrightness = 128;
		// 對比
		public int mContrast = 128;
		// 飽和
		public int mSaturation = 128;

		/**
		 * 讀取設定檔案(失敗時儲存預設值)
		 */
		private void loadSetting(Context context) {
			// Invalid JSON, a missing key or a version other than 1 all land in the catch, which
			// writes the current field values back out. Fields read before the failure keep their
			// loaded values and are saved along with the rest.
			String json = CommonUtils.ReadPrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME);
			try {
				JSONObject object = new JSONObject(json);
				// 先拿出數值
				int version = object.getInt(SETTING_KEY_VERSION);
				// 檢查裡面的版本值是否與程式需要一致(若不同直接砍掉重練)
				if (version != COMMON_SETTING_VERSION) {
					throw new Exception("HU319 common setting version not match! (recreate new one)");
				}
				// 版本號是一樣的才會取用內容數值
				mInputSourceType = object.getInt(SETTING_KEY_INPUT_SOURCE_TYPE);
				mVideoQuality = object.getInt(SETTING_KEY_VIDEO_QUALITY);
				mOutputSize = object.getInt(SETTING_KEY_OUTPUT_SIZE);
				mBrightness = object.getInt(SETTING_KEY_BRIGHTNESS);
				mContrast = object.getInt(SETTING_KEY_CONTRAST);
				mSaturation = object.getInt(SETTING_KEY_SATURATION);
			} catch (Exception e) {
				LogManager.DumpException(e);
				// 儲存預設值就好
				this.saveSetting(context);
			}
		}

		/**
		 * 儲存設定檔案
		 */
		private void saveSetting(Context context) {
			try {
				JSONObject object = new JSONObject();
				// The version is written on every save so loadSetting can reject files with a
				// different layout.
				object.put(SETTING_KEY_VERSION, COMMON_SETTING_VERSION);
				object.put(SETTING_KEY_INPUT_SOURCE_TYPE, mInputSourceType);
				object.put(SETTING_KEY_VIDEO_QUALITY, mVideoQuality);
				object.put(SETTING_KEY_OUTPUT_SIZE, mOutputSize);
				object.put(SETTING_KEY_BRIGHTNESS, mBrightness);
				object.put(SETTING_KEY_CONTRAST, mContrast);
				object.put(SETTING_KEY_SATURATION, mSaturation);
				CommonUtils.WritePrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME, object.toString());
			} catch (Exception e) {
				// Failures are only logged; nothing is reported to the caller.
				LogManager.DumpException(e);
			}
		}
	}

	/**
	 * HU319設備事件監聽器
	 */
	public static interface IHU319AEEventListener extends DeviceBasic.IEventListener {
		/**
		 * Called from onStreamFormatParsed on the parser's thread once the stream format is known;
		 * audioSampleSize is always 16.
		 */
		void onStarted(String videoCodec, int videoWidth, int videoHeight, String audioCodec, int audioSampleRate, int audioChannelCount, int audioSampleSize);
		/**
		 * Called from onVideoDecoded on the TsParser thread with each decoded bitmap.
		 */
		void onReceiveVideo(Bitmap videoData);
		/**
		 * Called from the audio worker thread with a 4096-byte array that is reused for every
		 * block, so a listener must copy it to keep the data.
		 */
		void onReceiveAudio(byte[] audioData);
	}
}

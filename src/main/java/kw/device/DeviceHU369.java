/*
 * Drives the HU369 capture device through the native UTH5x calls and turns its MPEG-TS output into
 * preview video, PCM audio and recordable H.264/AAC frames for an IHU369EventListener.
 * startCapture applies the static sDeviceSetting to the device, starts it and runs three worker
 * threads. One copies fixed 18800-byte TS reads into a ring buffer, one watches for a resolution
 * change, and one drains decoded PCM in 4096-byte frames. The TsParser, started on its own thread,
 * pulls that ring buffer through onRequestData/onRequestDataLen and pushes results back through
 * onStreamFormatParsed, the demuxed callbacks and the decoded callbacks. onStreamFormatParsed
 * creates the hardware decoder, so video reaches a decoder only after it runs; stopCapture undoes
 * the whole setup and also runs at the start of every startCapture.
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

/**
 * Implements TsParser.Callback, so the parser both pulls TS bytes from this object and pushes
 * parsed stream data back into it.
 */
public class DeviceHU369 extends DeviceBasic implements TsParser.Callback{
	/**
	 * Negative codes sent through the listener's onError: -1 from the resolution watcher thread,
	 * -2 when H264Decoder.create returns null, and -3 when setupUTH5x finds an unknown resolution.
	 */
	public static final int ERROR_INPUT_VIDEO_CHANGED = -1;
	public static final int ERROR_CREATE_VIDEO_DECODER_FAILED = -2;
	public static final int ERROR_CHECK_INPUT_SOURCE_FAILED = -3;

	private static final String LOG_TAG = DeviceHU369.class.getSimpleName();

	/******************************************************************
	 * Final Values
	 ******************************************************************/
	private static final int TS_DATA_SIZE = 18800;
	/**
	 * setupUTH5x turns this into mVideoDelayFrameCount for the parser, and onVideoDemuxed
	 * subtracts the same 600000 µs from recorded video timestamps.
	 */
	private static final float TS_VIDEO_DELAY_TIME_SEC = 0.60f;
	/**
	 * Size of each PCM chunk passed to onReceiveAudio and the basis of mAudioDurationUs; the audio
	 * ring buffer holds ten of these (40960 bytes).
	 */
	private static final int AUDIO_FRAME_SIZE = 4096;

	/**
	 * Static, so every instance reads and writes the same settings; the setters only store values,
	 * and startCapture is what applies them to the device.
	 */
	private static HU369DeviceSetting sDeviceSetting = new HU369DeviceSetting();
	
	/******************************************************************
	 * Variables
	 ******************************************************************/
	private int mInputResolutionType = -1;
	
	// Video frame period in ms, depending on video FPS.
	private int mVideoFrameIntervalMs = 31;
	// Video frame delay, depending on video FPS.
	private int mVideoDelayFrameCount = 0;
	private long mVideoLatestTimestampUs = 0;
	
	// Audio frame period in us.
	private long mAudioDurationUs = 0;
	private long mAudioLatestTimestampUs = 0;
	
	private String mStreamFormat;
	private String mVideoCodec;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mVideoFPS;
	private String mVideoPixelFormat;
	private String mAudioCodec;
	private int mAudioChannelCount;
	private int mAudioSampleRate;
	private int mAudioSampleSize;
	
	// TS stream parser.
	private TsParser mTsParser = new TsParser(this);
	/**
	 * Volatile because the worker threads and the onRequestData wait loop read it while
	 * startCapture and stopCapture change it.
	 */
	private volatile boolean mTsParserStarted = false;

	private IHU369EventListener mEventListener = null;
	
	/**
	 * mTsBuffer is the one array handed to the parser by onRequestData, and mTsBufferDataLen is
	 * how many of its bytes the last ring read filled, which onRequestDataLen reports.
	 */
	private byte[] mTsBuffer = null;
	private int mTsBufferDataLen = 0;
	private RingBuffer mTsRingBuffer = null;
	private H264Decoder mVideoDecoder = null;
	/**
	 * SPS and PPS NAL units, each stored with its leading 4-byte start code; parsingVideo captures
	 * them once per session and stopCapture clears them.
	 */
	private byte[] mVideoH264SPS = null;
	private byte[] mVideoH264PPS = null;
	/**
	 * Stays true until the decoder has been fed an I-frame with SPS/PPS in front; while it is
	 * true, onVideoDemuxed drops every non-I-frame. stopCapture and resetVideoRenderTarget set it
	 * back to true.
	 */
	private boolean mVideoSetSPSPPS = true;
	
	RingBuffer mAudioRingBuffer = null;
	
	private ThreadManager mThreadManager = new ThreadManager();
	
	/******************************************************************
	 * Device Methods
	 ******************************************************************/
	 
	private DeviceHU369() {
		super(DeviceType.DEVICE_TYPE_HU369);
	}

	/**
	 * Returns null instead of throwing when construction fails, so callers must check the result.
	 */
	public static DeviceHU369 createDevice(UsbManager usbManager) {
		DeviceHU369 instance = null;
		try {
			// init info
			instance = new DeviceHU369();
		} catch (Exception e) {
			LogManager.DumpException(e);
		}

		return instance;
	}
	
	/******************************************************************
	 * Device Setting Class
	 ******************************************************************/
	private static class HU369DeviceSetting {
		private static final String SETTING_FOLDER_NAME = "Setting";
		private static final String SETTING_FILE_NAME = String.valueOf(DeviceType.DEVICE_TYPE_HU369.getValue());
		private static final String SETTING_KEY_VERSION = "Version";
		private static final int COMMON_SETTING_VERSION = 1;
		private static final String SETTING_KEY_INPUT_SOURCE_TYPE = "InputSourceType";
		private static final String SETTING_KEY_VIDEO_QUALITY = "VideoQuality";
		private static final String SETTING_KEY_OUTPUT_SIZE = "OutputSize";
		private static final String SETTING_KEY_BRIGHTNESS = "Brightness";
		private static final String SETTING_KEY_CONTRAST = "Contrast";
		private static final String SETTING_KEY_HUE = "Hue";
		private static final String SETTING_KEY_SATURATION = "Saturation";

		public int mInputSourceType;
		public int mVideoQuality;
		public int mOutputSize;
		public int mBrightness;
		public int mContrast;
		public int mHue;
		public int mSaturation;

		/**
		 * Defaults used until loadSetting succeeds; 128 for each color value is the middle of the
		 * 0-255 range that setupBrightness and its siblings accept.
		 */
		public HU369DeviceSetting() {
			mInputSourceType = DEVICE_INPUT_TYPE_HDMI;
			mVideoQuality = DEVICE_VIDEO_QUALITY_HIGH;
			mOutputSize = DEVICE_OUTPUT_SIZE_ORIGINAL;
			mBrightness = 128;
			mContrast = 128;
			mHue = 128;
			mSaturation = 128;
		}

		private void loadSetting(Context context) {
			// Any failure lands in the catch and writes the current values back, so the next load
			// finds a complete file; this covers an unreadable file, invalid JSON, a version
			// mismatch or a missing key. Fields assigned before the failing key keep their loaded
			// values.
			String readSetting = CommonUtils.ReadPrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME);
			try {
				JSONObject j = new JSONObject(readSetting);

				if (j.getInt(SETTING_KEY_VERSION) != COMMON_SETTING_VERSION) {
					throw new Exception("HU369 common setting version not match! (recreate new one)");
				}

				mInputSourceType = j.getInt(SETTING_KEY_INPUT_SOURCE_TYPE);
				mVideoQuality = j.getInt(SETTING_KEY_VIDEO_QUALITY);
				mOutputSize = j.getInt(SETTING_KEY_OUTPUT_SIZE);
				mBrightness = j.getInt(SETTING_KEY_BRIGHTNESS);
				mContrast = j.getInt(SETTING_KEY_CONTRAST);
				mHue = j.getInt(SETTING_KEY_HUE);
				mSaturation = j.getInt(SETTING_KEY_SATURATION);
			} catch (Exception e) {
				LogManager.DumpException(e);

				saveSetting(context);
			}
		}

		/**
		 * Writes every field together with the version key that loadSetting checks; write errors
		 * are only logged.
		 */
		private void saveSetting(Context context) {
			try {
				JSONObject j = new JSONObject();
				j.put(SETTING_KEY_VERSION, COMMON_SETTING_VERSION);
				j.put(SETTING_KEY_INPUT_SOURCE_TYPE, mInputSourceType);
				j.put(SETTING_KEY_VIDEO_QUALITY, mVideoQuality);
				j.put(SETTING_KEY_OUTPUT_SIZE, mOutputSize);
				j.put(SETTING_KEY_BRIGHTNESS, mBrightness);
				j.put(SETTING_KEY_CONTRAST, mContrast);
				j.put(SETTING_KEY_HUE, mHue);
				j.put(SETTING_KEY_SATURATION, mSaturation);

				CommonUtils.WritePrivateFile(context, SETTING_FOLDER_NAME, SETTING_FILE_NAME, j.toString());
			} catch (Exception e) {
				LogManager.DumpException(e);
			}
		}
	}

	@Override
	public void loadDeviceSetting(Context context) {
		sDeviceSetting.loadSetting(context);
	}
	
	@Override
	public void saveDeviceSetting(Context context) {
		sDeviceSetting.saveSetting(context);
	}

	/******************************************************************
	 * Settings
	 ******************************************************************/
	@Override
	public List<Integer> getSupportedInputType() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(DEVICE_INPUT_TYPE_YCbCr);
		list.add(DEVICE_INPUT_TYPE_HDMI);
		return list;
	}

	@Override
	public void setInputType(int inputType) {
		int type = inputType;

		// 防呆, 只支援兩種 input type.
		if (type != DEVICE_INPUT_TYPE_YCbCr) {
			type = DEVICE_INPUT_TYPE_HDMI;
		}
		// setupInputSourceType later maps this stored value onto the UTH5x source selector, so
		// only these two values ever reach it.
		sDeviceSetting.mInputSourceType = type;
	}

	@Override
	public int getInputType() {
		return sDeviceSetting.mInputSourceType;
	}

	@Override
	public List<Integer> getSupportedVideoQuality(int inputType, int outputSize) {
		List<Integer> list = new ArrayList<Integer>();
		list.add(DEVICE_VIDEO_QUALITY_LOW);
		list.add(DEVICE_VIDEO_QUALITY_MEDIUM);
		list.add(DEVICE_VIDEO_QUALITY_HIGH);
		return list;
	}

	@Override
	public void setVideoQuality(int videoQuality) {
		int type = videoQuality;

		// 防呆, 只支援 Low/Mid/High 三種 quality.
		if (type != DEVICE_VIDEO_QUALITY_MEDIUM && type != DEVICE_VIDEO_QUALITY_HIGH) {
			type = DEVICE_VIDEO_QUALITY_LOW;
		}
		// Unknown values are stored as LOW, which selects the lowest bitrate row in
		// setupVideoQuality.
		sDeviceSetting.mVideoQuality = type;
	}

	@Override
	public int getVideoQuality() {
		return sDeviceSetting.mVideoQuality;
	}

	@Override
	public int getResolutionType(int inputType) {
		// The source is switched before reading, so the resolution belongs to inputType; as a side
		// effect, this changes the device's selected input.
		setupInputSourceType(inputType); // 設置裝置收取來源
		return UTH5x.GetResolution();
	}

	@Override
	public List<Integer> getSupportedOutputSize(int inputType) {
		List<Integer> list = new ArrayList<Integer>();
		
		// 軟解只支援單一輸出大小
		if (sCommonSetting.mIsHardwareDecoding) {
			setupInputSourceType(inputType); // 設置裝置收取來源
			switch (UTH5x.GetResolution()) {
			case DEVICE_RESOLUTION_480i_60Hz:
			case DEVICE_RESOLUTION_480p_60Hz:
			case DEVICE_RESOLUTION_576i_50Hz:
			case DEVICE_RESOLUTION_576p_50Hz:
			case DEVICE_RESOLUTION_640x480_60Hz:
				list.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
				break;
			case DEVICE_RESOLUTION_720p_60Hz:
			case DEVICE_RESOLUTION_720p_50Hz:
				list.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
				list.add(DEVICE_OUTPUT_SIZE_480or576);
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
				list.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
				list.add(DEVICE_OUTPUT_SIZE_720);
				list.add(DEVICE_OUTPUT_SIZE_480or576);
				break;
			default:
				list.add(DEVICE_OUTPUT_SIZE_ORIGINAL);
				list.add(DEVICE_OUTPUT_SIZE_720);
				list.add(DEVICE_OUTPUT_SIZE_480or576);
				break;
			}
		} else {
			list.add(DEVICE_OUTPUT_SIZE_480or576);
		}
		return list;
	}

	@Override
	public void setOutputSize(int size) {
		int type = size;
		
		// Follows the same rule as getSupportedOutputSize: with software decoding the value is
		// forced to 480/576. With hardware decoding, any value other than 480/576 or 720 becomes
		// the original size.
		if (sCommonSetting.mIsHardwareDecoding) {
			if (type != DEVICE_OUTPUT_SIZE_480or576 && type != DEVICE_OUTPUT_SIZE_720) {
				type = DEVICE_OUTPUT_SIZE_ORIGINAL;
			}
		} else {
			type = DEVICE_OUTPUT_SIZE_480or576;
		}

		sDeviceSetting.mOutputSize = type;
	}

	@Override
	public int getOutputSize() {
		return sDeviceSetting.mOutputSize;
	}

	@Override
	public void setColorsSetting(int colorsSettingType, int value) {
		// 無法調整色彩
		return;
	}

	@Override
	public int getColorsSetting(int colorsSettingType) {
		// Returns the stored values even though setColorsSetting ignores writes, so these values
		// change only through loadSetting; unknown types get the 128 default.
		if (colorsSettingType == DEVICE_COLORS_TYPE_BRIGHTNESS) {
			return sDeviceSetting.mBrightness;
		} else if (colorsSettingType == DEVICE_COLORS_TYPE_CONTRAST) {
			return sDeviceSetting.mContrast;
		} else if (colorsSettingType == DEVICE_COLORS_TYPE_HUE) {
			return sDeviceSetting.mHue;
		} else if (colorsSettingType == DEVICE_COLORS_TYPE_SATURATION) {
			return sDeviceSetting.mSaturation;
		} else {
			return 128;
		}
	}

	@Override
	public boolean isSupportedColorsSetting(int inputType, int colorType) {
		return false;
	}

	/**
	 * Stream upload is not supported: the methods below return no stream types, the codes -1 and
	 * -2, empty strings and false.
	 */
	@Override
	public List<Integer> getSupportStreamType() {
		List<Integer> list = new ArrayList<Integer>();
		return list;
	}
	
	@Override
	public int getStreamType() {
		return -1;
	}

	@Override
	public int setStreamEnabled(boolean enabled, String url, String streamKey) {
		return -2;
	}

	@Override
	public boolean isStreamUploadEnabled(boolean updateState) {
		return false;
	}

	@Override
	public void setStreamSetting(int streamType, String account, String password, String channel,
			String url, String key) {
		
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
	public String getStreamUploadPassword() {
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
	public boolean isSupportStreamUpload() {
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
	public boolean isNeedVideoTimestampCorrection() {
		return true;
	}
	
	public static int getCrossbarType() {
		return 2;
	}
	
	public static int getBoardID() {
		return 5;
	}
	
	@Override
	public String getDisplayName() {
		return "HD Video Cap Pro";
	}
	
	@Override
	public String getDisplayInformation() {
		return "";
	}

	/******************************************************************
	 * Configurations
	 ******************************************************************/
	@Override
	public void setListener(IEventListener eventListener) {
		// Throws ClassCastException if the listener does not implement IHU369EventListener.
		mEventListener = (IHU369EventListener)eventListener;
	}

	/******************************************************************
	 * Data Operations
	 ******************************************************************/
	@Override
	public boolean startCapture() {
		// Tears down any earlier session first, so startCapture can be called again without a
		// separate stop. The checks below run in order and the first failure returns false;
		// setupUTH5x comes after the source is selected because it reads that source's resolution.
		stopCapture();

		if (mEventListener == null) {
			LogManager.DumpError(LOG_TAG, "start error (eventListener == null)");
			return false;
		} else if (!setupInputSourceType(sDeviceSetting.mInputSourceType)) {
			LogManager.DumpError(LOG_TAG, "start error (setInputSourceType)");
			return false;
		} else if (!setupBrightness(sDeviceSetting.mBrightness)) {
			LogManager.DumpError(LOG_TAG, "start error (setBrightness)");
			return false;
		} else if (!setupContrast(sDeviceSetting.mContrast)) {
			LogManager.DumpError(LOG_TAG, "start error (setContrast)");
			return false;
		} else if (!setupHue(sDeviceSetting.mHue)) {
			LogManager.DumpError(LOG_TAG, "start error (setHue)");
			return false;
		} else if (!setupSaturation(sDeviceSetting.mSaturation)) {
			LogManager.DumpError(LOG_TAG, "start error (setSaturation)");
			return false;
		} else if (!setupUTH5x()) {
			LogManager.DumpError(LOG_TAG, "start error (setupUTH5x)");
			return false;
		} else {
			// Start UTH5x and set the video delay of the ts parser.
			UTH5x.Start(null);
			// mVideoDelayFrameCount was just computed by setupUTH5x, so this call has to follow
			// it.
			mTsParser.setDelay(mVideoDelayFrameCount);
			
			// Create ts ring buffer for reduce the requests from ts parser.
			mTsBuffer = new byte[TS_DATA_SIZE];
			// Holds 50 reads of 18800 bytes, which is 940000 bytes.
			mTsRingBuffer = RingBuffer.create(50 * TS_DATA_SIZE);
			
			// Create audio ring buffer.
			mAudioRingBuffer = RingBuffer.create(10 * AUDIO_FRAME_SIZE);
			
			// Receive data from UTH5x.
			// 這段函數會不斷收data進ts ring buffer.
			mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
				public void OnRun(AtomicBoolean running) {
					byte[] data = new byte[TS_DATA_SIZE];
					int dataLen = 0;

					while (!running.get()|| mTsParserStarted) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// When fewer than 18800 bytes are free, the buffered data is released
						// instead of waiting. Queued TS data is lost, but the device reads keep
						// going.
						if (mTsRingBuffer.getAvailableSize() < TS_DATA_SIZE) {
							mTsRingBuffer.releaseUsedSpace();
							LogManager.DumpError(LOG_TAG, "No Available Buffer in TsRingBuffer, Clear All");
						}
						dataLen = UTH5x.GetTSData(data, TS_DATA_SIZE);
						// Reads of any other length, including zero or negative results, are
						// dropped, so the ring only ever receives whole 18800-byte blocks.
						if (dataLen != TS_DATA_SIZE) {
							continue;
						}
						mTsRingBuffer.writeData(data, dataLen);
					}
				}
			});
			
			// Check input signal changed, if yes report an error.
			mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
				public void OnRun(AtomicBoolean running) {
					while (!running.get()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Check input video resolution changed.
						if (mInputResolutionType != UTH5x.GetResolution()) {
							if (mEventListener != null) {
								mEventListener.onError(ERROR_INPUT_VIDEO_CHANGED);
							}
							break;
						}
					}
				}
			});
			
			// Deliver decoded PCM audio.
			mThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
				public void OnRun(AtomicBoolean running) {
					byte[] data = new byte[AUDIO_FRAME_SIZE];
					
					while (!running.get()) {
						// 用Thread的讀取方式, 避免丟掉data.
						if (mAudioRingBuffer.readData(data, data.length) == data.length) {
							if (mEventListener != null) {
								mEventListener.onReceiveAudio(data);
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
			
			// Start TsParser to process ts data.
			// The flag is set before the new thread starts, so a stop that comes first clears it
			// and the parser is not started. onRequestData waits for data only while it is true.
			mTsParserStarted = true;
			new Thread() {
				public void run() {
					int mode = sCommonSetting.mIsHardwareDecoding ? 0 : 1;
					if (mTsParserStarted) {
						mTsParser.start(1, mode);
					}
				}
			}.start();
			return true;
		}
	}

	@Override
	public boolean isHDCPProtected() {
		// Only HDMI input can report HDCP; YCbCr input always returns false without querying the
		// device.
		return (sDeviceSetting.mInputSourceType == DEVICE_INPUT_TYPE_HDMI
				&& UTH5x.GetHDCP() == 1);
	}

	@Override
	public void stopCapture() {
		// Stop UTH5x.
		UTH5x.Stop();
		
		// Stop TsParser.
		if (mTsParserStarted) {
			// Cleared before stop() so the onRequestData wait loop exits, and so a parser start
			// thread that has not yet run skips starting the parser.
			mTsParserStarted = false;
			mTsParser.stop();
			mTsParser.setSkip(0);
		}
		
		// Stop Threads (Use ThreadManager).
		mThreadManager.Release();
		mThreadManager.Reset();
		
		// Release Video Decoder
		if (mVideoDecoder != null) {
			mVideoDecoder.Release();
			mVideoDecoder = null;
		}
		
		// Release ts data buffer.
		mTsBuffer = null;
		mTsBufferDataLen = 0;
		// Clearing SPS/PPS makes parsingVideo capture them again from the next session's stream.
		// Resetting mVideoSetSPSPPS makes the first frame fed after a restart an I-frame with
		// those parameter sets in front.
		mVideoH264SPS = null;
		mVideoH264PPS = null;
		mVideoSetSPSPPS = true;
		
		// Clear Audio Ring Buffer.
		mAudioRingBuffer = null;
		
		// Release global variable.
		mVideoLatestTimestampUs = 0;
		mAudioDurationUs = 0;
		mAudioLatestTimestampUs = 0;
	}

	@Override
	public void clearCaptureData() {
		mTsParser.setSkip(0);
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
		// Queries the live resolution on each call instead of using mVideoFPS, with the same
		// mapping as setupUTH5x. 50 Hz and 25 Hz modes give 25, 24 Hz modes give 24, and
		// everything else, including unknown, gives 30.
		int fps = 30;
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
		default:
			break;
		}
		return fps;
	}
	@Override
	public byte[] getVideoExtraInfo(int infoType) {
		// Index 0 returns the SPS and index 1 the PPS, each still starting with 00 00 00 01.
		// Returns null before parsingVideo has found them, or for any other index.
		if (infoType == 0) {
			return mVideoH264SPS;
		}
		if (infoType == 1) {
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
	public int getAudioFrameSize() {
		return AUDIO_FRAME_SIZE;
	}
	@Override
	public int getAudioSampleSize() {
		return mAudioSampleSize;
	}

	@Override
	public byte[] onRequestData() {
		// Polls in 1 ms steps until the ring yields data or capture stops. In the stopped case it
		// returns whatever mTsBuffer holds, which is null after stopCapture.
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
		// Null after stopCapture, so a late parser request gets a length of 0.
		if (mTsBuffer == null) {
			return 0;
		}
		return mTsBufferDataLen;
	}

	@Override
	public void onStreamFormatParsed(String streamFormat, String videoCodec, int videoWidth, int videoHeight,
			String pixelFormat, String audioCodec, int channelCount, int sampleRate) {
		mStreamFormat = streamFormat;
		mVideoCodec = videoCodec;
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		mVideoPixelFormat = pixelFormat;
		mAudioCodec = audioCodec;
		mAudioSampleSize = 16; // AudioTrack , PCM_16BIT
		mAudioChannelCount = channelCount;
		mAudioSampleRate = sampleRate;

		// 若未接收到有效的AudioSampleRate, 則直接補上SampleRate.
		if (mAudioSampleRate == 0) mAudioSampleRate = 48000;

        // Microseconds per 4096-byte PCM frame, computed as bytes, then samples per channel, then
        // time. With 2 channels at 48000 Hz: 4096/2/2 = 1024 samples, and 1000000×1024/48000 =
        // 21333 µs after integer truncation.
        mAudioDurationUs = 1000000L * (AUDIO_FRAME_SIZE / (mAudioSampleSize / 8) / mAudioChannelCount) / mAudioSampleRate;
		
		// Create Video Decoder
		if (sCommonSetting.mIsHardwareDecoding) {
			// The decoder is sized from the parsed dimensions, before the aspect adjustment below.
			// A null result reports -2 and stops capture, so onStarted is not sent.
			mVideoDecoder = H264Decoder.create(
					mEventListener.onGetVideoRenderTarget(), videoWidth, videoHeight, mVideoFrameIntervalMs);
			if (mVideoDecoder == null) {
				if (mEventListener != null) {
					mEventListener.onError(ERROR_CREATE_VIDEO_DECODER_FAILED);
				}
				stopCapture();
				return;
			}
		}
		
		// Get actual output size from sDeviceSetting.
		// 若選單設定不等於parsed,則調整width/height.
		if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_4to3) {
			// 4:3
			if ((float)mVideoWidth/mVideoHeight > 4.0f/3) {
				// 以 width 計算比例.
				mVideoHeight = ((int)((float)mVideoWidth*3/4 + 8) /16)*16;
			} else {
				// 以 height 計算比例.
				mVideoWidth = ((int)((float)mVideoHeight*4/3 + 8) /16)*16;
			}
		} else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_16to9) {
			// 16:9
			if ((float)mVideoWidth/mVideoHeight > 16.0f/9) {
				// 以 width 計算比例.
				mVideoHeight = ((int)((float)mVideoWidth * 9/16 + 8) / 16) * 16;
			} else {
				// 以 height 計算比例.
				mVideoWidth = ((int)((float)mVideoHeight*16/9 + 8) /16)*16;
			}
		}
		
		// Update AVSync DelayTime and Start Callback to APP.
		mTsParser.setFpsTime(mVideoFrameIntervalMs); 
		
		// onStarted gets the width and height after the 4:3/16:9 adjustment above. That adjustment
		// stretches the short side to the ratio and rounds to the nearest multiple of 16. A
		// 720×480 source under 16:9 gets width (853.3+8)/16 → 53×16 = 848, and 1920×1080 under 4:3
		// gets height 1440. Other output sizes keep the parsed size.
		if (mEventListener != null) {
			mEventListener.onStarted(mVideoCodec, mVideoWidth, mVideoHeight, mAudioCodec, mAudioSampleRate, mAudioChannelCount, mAudioSampleSize);
		}
	}

	@Override
	public void onVideoDemuxed(byte[] h264Data, int h264DataLen, long timestampUs, long durationUs) {
		// Split NAL units.
		AtomicBoolean isIframe = new AtomicBoolean(false);
		// frames receives any SEI units first and the picture unit last, which is why the code
		// below takes the last element.
		List<byte[]> frames = new ArrayList<byte[]>();
		
		// Parse video.
		if (!parsingVideo(h264Data, h264DataLen, isIframe, frames)) {
			// Nothing is decoded or recorded until SPS and PPS have both been seen and a picture
			// NAL has been found.
			return;
		}
		
		// Give data to decoder.
		if (sCommonSetting.mIsHardwareDecoding) {
			byte[] h264Frame = frames.get(frames.size()-1);
			// A local copy, as resetVideoRenderTarget may null the field from another thread.
			H264Decoder decoder = mVideoDecoder;
			if (decoder != null) {
				// The first frame given to a new decoder must be an I-frame with SPS and PPS in
				// front; earlier frames are dropped. Example: a 14-byte SPS, an 8-byte PPS and a
				// 5000-byte IDR become one 5022-byte buffer.
				if (mVideoSetSPSPPS) {
					if (isIframe.get()) {
						mVideoSetSPSPPS = false;
						byte[] h264SPSPPSFrame = new byte[mVideoH264SPS.length + mVideoH264PPS.length + h264Frame.length];
						System.arraycopy(mVideoH264SPS, 0, h264SPSPPSFrame, 0, mVideoH264SPS.length);
						System.arraycopy(mVideoH264PPS, 0, h264SPSPPSFrame, mVideoH264SPS.length, mVideoH264PPS.length);
						System.arraycopy(h264Frame, 0, h264SPSPPSFrame, mVideoH264SPS.length + mVideoH264PPS.length, h264Frame.length);
						decoder.addVideoData(h264SPSPPSFrame, h264SPSPPSFrame.length, 0, isIframe.get());
					}
				} else {
					decoder.addVideoData(h264Frame, h264Frame.length, 0, isIframe.get());
				}
			}
			
			
		}
		
		// 若選單開啟錄影, 將encode data交出.
		if (mEventListener != null && mEventListener.onCheckRecording()) {
			// Taken after the decoder call above, so the decoder received this array while it
			// still began with the start code that is overwritten here.
			byte[] h264Frame = frames.get(frames.size()-1);
			
			// Android使用NAL分隔方式為[0x00000001], MtoM需要使用Byte組成的HeaderSize去分隔. 所以要把0x00000001取代成HeaderSize.
			h264Frame[0] = (byte)(h264Frame.length-4 >> 24 &0xFF);
			h264Frame[1] = (byte)(h264Frame.length-4 >> 16 &0xFF);
			h264Frame[2] = (byte)(h264Frame.length-4 >> 8 &0xFF);
			h264Frame[3] = (byte)(h264Frame.length-4 &0xFF);
			
			// Shifted back by 600000 µs, the same 0.6 s delay configured on the parser; audio
			// timestamps in onAudioDemuxed are passed on unchanged.
			mEventListener.onReceiveEncodedVideo(h264Frame, timestampUs-(long)(1000000 * TS_VIDEO_DELAY_TIME_SEC), durationUs, isIframe.get());
		}
		
		// Release memory.
		frames.clear();
	}

	@Override
	public void onAudioDemuxed(byte[] aacData, int aacDataLen, long timestampUs, long durationUs) {
		if (mEventListener != null && mEventListener.onCheckRecording()) {
			// Copies exactly aacDataLen bytes, so the listener gets an array of the frame's own
			// length. The duration sent is the PCM-frame duration from onStreamFormatParsed, not
			// the parser's durationUs.
			byte[] recordAACFrame = new byte[aacDataLen];
			System.arraycopy(aacData, 0, recordAACFrame, 0, aacDataLen);
			mEventListener.onReceiveEncodedAudio(recordAACFrame, timestampUs, mAudioDurationUs);
		}
	}

	@Override
	public void onVideoDecoded(Bitmap bitmap, long timestampUs) {
		if (mEventListener != null) {
			mEventListener.onReceiveVideo(bitmap);
		}
	}

	@Override
	public void onAudioDecoded(byte[] pcmData, int pcmDataLen, long timestampUs) {
		// Decoded PCM of any length goes into the ring, and the audio thread started in
		// startCapture regroups it into 4096-byte frames.
		mAudioRingBuffer.writeData(pcmData, pcmDataLen); // 需透過ring buffer, 否則可能會丟data.
	}
	
	public void resetVideoRenderTarget(SurfaceView renderSurfaceView) {
		// Does nothing before onStreamFormatParsed has set a size, or when software decoding is
		// used, since no decoder exists then.
		if (mVideoWidth == 0 || mVideoHeight == 0) {
			return;
		}
		
		if (!sCommonSetting.mIsHardwareDecoding) {
			return;
		}
		
		// Release old decoder.
		if (mVideoDecoder != null) {
			// The field is cleared before Release, so onVideoDemuxed, which reads the field once
			// per call, stops picking up the old decoder.
			H264Decoder oldDecoder = mVideoDecoder;
			mVideoDecoder = null;
			oldDecoder.Release();
		}
		
		// Create new decoder.
		if (renderSurfaceView != null) {
			mVideoSetSPSPPS = true; // New decoder needs sps/pps first.
			mVideoDecoder = H264Decoder.create(
					renderSurfaceView , mVideoWidth, mVideoHeight, mVideoFrameIntervalMs);
			if (mVideoDecoder == null) {
				if (mEventListener != null) {
					mEventListener.onError(ERROR_CREATE_VIDEO_DECODER_FAILED);
				}
				stopCapture();
				return;
			}
		}
	}

	/******************************************************************
	 * Internal Methods
	 ******************************************************************/
	private boolean parsingVideo(byte[] h264Data, int h264DataLen, AtomicBoolean isIFrame, List<byte[]> frames) {
		// Splits one demuxed access unit at 4-byte 00 00 00 01 start codes. A unit's end is known
		// only when the next start code appears, so each unit is handled one step late, using
		// naluType from the previous match. The first SPS (7) and the first PPS (8) after it are
		// stored once per session, and SEI units (6) go into frames. The scan stops at the first
		// type 5 or 1, and that unit is taken to run to the end of the data. Example: for
		// [SPS][PPS][IDR], the SPS is stored at the PPS start code and the PPS at the IDR start
		// code; the IDR then becomes the picture unit with isIFrame true.
		int startCode = 0x00000001;

		// Parser video.
		isIFrame.set(false);
		int startIdx = -1;
		int endIdx = -1;
		int naluType = 0;

		// Decrease len to prevent reading past the data.
		for (int i = 0; i < h264DataLen - 5; i++) {
			// check nalu start code idx
			if (h264Data[i] == (startCode >> 24 & 0xFF)
					&& h264Data[i + 1] == (startCode >> 16 & 0xFF)
					&& h264Data[i + 2] == (startCode >> 8 & 0xFF)
					&& h264Data[i + 3] == (startCode & 0xFF)) {
				// The type is taken from the low four bits of the byte right after the start code.
				int curNaluType = h264Data[i + 4] & 0x0F;

				if (startIdx != -1) {
					endIdx = i - 1;

					// get previous nalu data
					int naluSize = endIdx - startIdx + 1;
					// write sps/pps
					if (mVideoH264SPS == null && naluType == 7) {
						// sps
						mVideoH264SPS = new byte[naluSize];
						System.arraycopy(h264Data, startIdx, mVideoH264SPS, 0,
								naluSize);
					} else if (mVideoH264SPS != null && mVideoH264PPS == null
							&& naluType == 8) {
						// pps
						mVideoH264PPS = new byte[naluSize];
						System.arraycopy(h264Data, startIdx, mVideoH264PPS, 0,
								naluSize);
					}

					// 保留SEI.
					if (naluType == 6) {
						byte[] naluData = new byte[naluSize];
						System.arraycopy(h264Data, startIdx, naluData, 0, naluSize);
						frames.add(naluData);
					}
					
					// set next group start idx
					startIdx = i;
				} else {
					startIdx = i;
				}

				// keep track of previous nalu type
				naluType = curNaluType;

				// check is at last nalu
				if (curNaluType == 5 || curNaluType == 1) {
					break;
				}
			}
		}

		// check data available
		if (mVideoH264SPS != null && mVideoH264PPS != null && startIdx != -1
				&& (naluType == 5 || naluType == 1)) {

			if (naluType == 5) {
				isIFrame.set(true);
			}
			// get current nalu data
			endIdx = h264DataLen - 1;
			int naluSize = endIdx - startIdx + 1;
			byte[] naluData = new byte[naluSize];
			System.arraycopy(h264Data, startIdx, naluData, 0, naluSize);
			frames.add(naluData);

			return true;
		}

		return false;
	}

	private boolean setupUTH5x() {
		// Stored for the resolution watcher thread started in startCapture, which compares the
		// live value against it.
		mInputResolutionType = UTH5x.GetResolution();

		if (mInputResolutionType == DEVICE_RESOLUTION_UNKNOWN) {
			if (mEventListener != null) {
				mEventListener.onError(ERROR_CHECK_INPUT_SOURCE_FAILED);
			}
			return false;
		} else {
			// Match the frame rate of the input signal.
			mVideoFPS = 30;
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
			default:
				break;
			}
			
			// 依照輸入訊號設置輸出WIDTH/HEIGHT, 以及相關參數.
			int setAspect = (UTH5x.GetAspectRatio() == 2) ? 1 : 0;
			
			// Chooses the output size and bitrate tier from the input mode. SD inputs keep their
			// size at tier 0. With hardware decoding, 720p, 1080i 60/50 Hz and 1080p 30/25 Hz
			// follow the output-size setting: 480/576 uses tier 0, 720 uses tier 1, and original
			// uses tier 1 for 720p or tier 2 for 1080. With software decoding these modes are
			// always scaled down at tier 0. 60 and 30 Hz sources scale to 848×480, 50 and 25 Hz to
			// 1024×576, and every other mode uses the default branch.
			switch (mInputResolutionType) {
			case DEVICE_RESOLUTION_480i_60Hz:
			case DEVICE_RESOLUTION_576i_50Hz:
				UTH5x.SetOutputSize((short)0, (short)0);
				UTH5x.SetOutputFormat((byte)2, (byte)1, (byte)setAspect);
				setupVideoQuality(0);
				break;
			case DEVICE_RESOLUTION_480p_60Hz:
			case DEVICE_RESOLUTION_576p_50Hz:
			case DEVICE_RESOLUTION_640x480_60Hz:
				UTH5x.SetOutputSize((short)0, (short)0);
				UTH5x.SetOutputFormat((byte)1, (byte)1, (byte)setAspect);
				setupVideoQuality(0);
				break;
			case DEVICE_RESOLUTION_720p_60Hz:
				if (sCommonSetting.mIsHardwareDecoding) {
					// Get User Setting.
					if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
						UTH5x.SetOutputSize((short)848, (short)480);
						// video quality setting.
						setupVideoQuality(0);
					} else {
						UTH5x.SetOutputSize((short)0, (short)0);
						setupVideoQuality(1);
					}
				} else {
					UTH5x.SetOutputSize((short)848, (short)480);
					// video quality setting.
					setupVideoQuality(0);
				}
				UTH5x.SetOutputFormat((byte)1, (byte)1, (byte)setAspect);
				break;
			case DEVICE_RESOLUTION_720p_50Hz:
				if (sCommonSetting.mIsHardwareDecoding) {
					// Get User Setting.
					if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
						UTH5x.SetOutputSize((short)1024, (short)576);
						// video quality setting.
						setupVideoQuality(0);
					} else {
						UTH5x.SetOutputSize((short)0, (short)0);
						setupVideoQuality(1);
					}
				} else {
					UTH5x.SetOutputSize((short)1024, (short)576);
					// video quality setting.
					setupVideoQuality(0);
				}
				UTH5x.SetOutputFormat((byte)1, (byte)1, (byte)setAspect);
				break;
			case DEVICE_RESOLUTION_1080i_60Hz:
				if (sCommonSetting.mIsHardwareDecoding) {
					// Get User Setting.
					if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
						UTH5x.SetOutputSize((short)848, (short)480);
						// video quality setting.
						setupVideoQuality(0);
					} else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
						UTH5x.SetOutputSize((short)1280, (short)720);
						setupVideoQuality(1);
					} else {
						UTH5x.SetOutputSize((short)0, (short)0);
						setupVideoQuality(2);
					}
				} else {
					UTH5x.SetOutputSize((short)848, (short)480);
					// video quality setting.
					setupVideoQuality(0);
				}
				UTH5x.SetOutputFormat((byte)2, (byte)1, (byte)setAspect);
				break;
			case DEVICE_RESOLUTION_1080i_50Hz:
				if (sCommonSetting.mIsHardwareDecoding) {
					// Get User Setting.
					if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
						UTH5x.SetOutputSize((short)1024, (short)576);
						// video quality setting.
						setupVideoQuality(0);
					} else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
						UTH5x.SetOutputSize((short)1280, (short)720);
						setupVideoQuality(1);
					} else {
						UTH5x.SetOutputSize((short)0, (short)0);
						setupVideoQuality(2);
					}
				} else {
					UTH5x.SetOutputSize((short)1024, (short)576);
					// video quality setting.
					setupVideoQuality(0);
				}
				UTH5x.SetOutputFormat((byte)2, (byte)1, (byte)setAspect);
				break;
			case DEVICE_RESOLUTION_1080p_25Hz:
				if (sCommonSetting.mIsHardwareDecoding) {
					// Get User Setting.
					if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
						UTH5x.SetOutputSize((short)1024, (short)576);
						setupVideoQuality(0);
					} else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
						UTH5x.SetOutputSize((short)1280, (short)720);
						setupVideoQuality(1);
					} else {
						UTH5x.SetOutputSize((short)0, (short)0);
						setupVideoQuality(2);
					}
				} else {
					UTH5x.SetOutputSize((short)1024, (short)576);
					setupVideoQuality(0);
				}
				UTH5x.SetOutputFormat((byte)0, (byte)1, (byte)setAspect);
				break;
			case DEVICE_RESOLUTION_1080p_30Hz:
				if (sCommonSetting.mIsHardwareDecoding) {
					// Get User Setting.
					if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_480or576) {
						UTH5x.SetOutputSize((short)848, (short)480);
						setupVideoQuality(0);
					} else if (sDeviceSetting.mOutputSize == DEVICE_OUTPUT_SIZE_720) {
						UTH5x.SetOutputSize((short)1280, (short)720);
						setupVideoQuality(1);
					} else {
						UTH5x.SetOutputSize((short)0, (short)0);
						setupVideoQuality(2);
					}
				} else {
					UTH5x.SetOutputSize((short)848, (short)480);
					setupVideoQuality(0);
				}
				UTH5x.SetOutputFormat((byte)0, (byte)1, (byte)setAspect);
				break;
			default:
				UTH5x.SetOutputSize((short)0, (short)0);
				UTH5x.SetOutputFormat((byte)1, (byte)1, (byte)setAspect);
				setupVideoQuality(0);
				break;
			}

			
			// Delay video by TS_VIDEO_DELAY_TIME_SEC worth of frames.
		    mVideoDelayFrameCount = (int)(mVideoFPS * TS_VIDEO_DELAY_TIME_SEC);
			
			// 85% of the frame period, truncated: 28 ms at 30 fps, 34 at 25 and 35 at 24. The
			// value feeds decoder creation and the parser's setFpsTime; until this line first
			// runs, the field holds 31.
			mVideoFrameIntervalMs = (int)((1000F / mVideoFPS) * 0.85f);
			return true;
		}
	}

	private boolean setupInputSourceType(int inputSourceType) {
		// YCbCr selects source 2 and anything else selects 3; the method always returns true, so
		// startCapture's check on it always passes.
		if (inputSourceType == DEVICE_INPUT_TYPE_YCbCr) {
			UTH5x.SetSourceDirect(2);
		} else {
			UTH5x.SetSourceDirect(3);
		}
		return true;
	}

	/**
	 * videoType is the tier chosen by setupUTH5x: 0 for SD or SD-scaled output, 1 for 720-line
	 * output, and any other value for full 1080. Within a tier, the stored quality picks one of
	 * three four-value rows; a quality that is neither HIGH nor MEDIUM, such as one loaded from
	 * the file, takes the LOW row.
	 */
	private void setupVideoQuality(int videoType) {
		// 分段bitrate
		if (videoType == 0) {
			if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
				UTH5x.SetBitrate(4500, 4300, 3800, 3300);
			} else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM){
				UTH5x.SetBitrate(3000, 2700, 2500, 2200);
			} else {
				UTH5x.SetBitrate(1800, 1500, 1400, 1300);
			}
		} else if (videoType == 1) {
			if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
				UTH5x.SetBitrate(8000, 7500, 7000, 6500);
			} else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM){
				UTH5x.SetBitrate(6000, 5500, 5000, 4500);
			} else {
				UTH5x.SetBitrate(4000, 3500, 3000, 2500);
			}
		} else {
			if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_HIGH) {
				UTH5x.SetBitrate(16000, 15500, 15000, 14500);
			} else if (sDeviceSetting.mVideoQuality == DEVICE_VIDEO_QUALITY_MEDIUM){
				UTH5x.SetBitrate(11000, 10500, 10000, 9500);
			} else {
				UTH5x.SetBitrate(7200, 6700, 6200, 5700);
			}
		}
	}
	
	private boolean setupBrightness(int brightness) {
		// Accepts only 0-255, so a value outside that range loaded from the settings file makes
		// startCapture fail. Contrast, hue and saturation follow the same rule with color indexes
		// 1-3.
		if (brightness <= 0xff && brightness >= 0) {
			UTH5x.SetColor(0, brightness);
			return true;
		} else {
			LogManager.DumpError(LOG_TAG, "setBrightness error!");
			return false;
		}
	}

	private boolean setupContrast(int contrast) {
		if (contrast <= 0xff && contrast >= 0) {
			UTH5x.SetColor(1, contrast);
			return true;
		} else {
			LogManager.DumpError(LOG_TAG, "setContrast error!");
			return false;
		}
	}

	private boolean setupHue(int hue) {
		if (hue <= 0xff && hue >= 0) {
			UTH5x.SetColor(2, hue);
			return true;
		} else {
			LogManager.DumpError(LOG_TAG, "setHue error!");
			return false;
		}
	}

	private boolean setupSaturation(int saturation) {
		if (saturation <= 0xff && saturation >= 0) {
			UTH5x.SetColor(3, saturation);
			return true;
		} else {
			LogManager.DumpError(LOG_TAG, "setSaturation error!");
			return false;
		}
	}
	
	/******************************************************************
	 * Listener
	 ******************************************************************/
	public interface IHU369EventListener extends IEventListener {
		/**
		 * Called for every demuxed video and audio frame, and its answer decides whether encoded
		 * data is passed on.
		 */
		public boolean onCheckRecording();
		/**
		 * Called on each onStreamFormatParsed when hardware decoding is used, to get the surface
		 * for the new decoder.
		 */
		public SurfaceView onGetVideoRenderTarget();
		public void onReceiveAudio(byte[] pcm);
		public void onReceiveEncodedAudio(byte[] aacData, long timestampUs, long durationUs);
		public void onReceiveEncodedVideo(byte[] h264Data, long timestampUs, long durationUs, boolean isIFrame);
		public void onReceiveVideo(Bitmap sampleBitmap);
		/**
		 * The last three parameters receive the sample rate, the channel count and the sample size
		 * in bits, which onStreamFormatParsed always sets to 16.
		 */
		public void onStarted(String videoCodec, int videoWidth, int videoHeight, 
				String audioCodec, int sampleRate, int channelConfig, int audioEncoding);
	}

}

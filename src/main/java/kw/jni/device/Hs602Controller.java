/*
 * Wraps the native "device" library, which finds encoder hosts on the local network, controls them
 * and pushes transport-stream data to registered listeners. search calls the native search_ and
 * turns its JSON reply into a list of address strings. Almost all other methods are native calls
 * that take a deviceID. fireOnTsRecvData and fireOnTsError hand each data chunk or error to every
 * listener in registration order. The listener list is a plain ArrayList with no synchronization
 * of its own.
 */
package kw.jni.device;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import kw.utils.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hs602Controller {
	private static final String LOG_TAG = "Hs602Controller";
	
	public static final int HS602_INPUT_SOURCE_TYPE_YCbCr	= 2;
	public static final int HS602_INPUT_SOURCE_TYPE_HDMI	= 3;
	
	/**
	 * The resolution codes cover every value from 0 to 42, but they are not declared in numeric
	 * order (20 and 21 come after 25). When matching a returned code, go by value, not by position
	 * in this list.
	 */
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080i_60Hz = 0;
	public static final int HS602_INPUT_RESOLUTION_TYPE_720p_60Hz = 1;
	public static final int HS602_INPUT_RESOLUTION_TYPE_480p_60Hz = 2;
	public static final int HS602_INPUT_RESOLUTION_TYPE_480i_60Hz = 3;
	public static final int HS602_INPUT_RESOLUTION_TYPE_CVBS_NTSC = 4;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz = 5;
	public static final int HS602_INPUT_RESOLUTION_TYPE_720p_50Hz = 6;
	public static final int HS602_INPUT_RESOLUTION_TYPE_576p_50Hz = 7;
	public static final int HS602_INPUT_RESOLUTION_TYPE_576i_50Hz = 8;
	public static final int HS602_INPUT_RESOLUTION_TYPE_CVBS_PAL = 9;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080i_60Hz_HDMI = 10;
	public static final int HS602_INPUT_RESOLUTION_TYPE_720p_60Hz_HDMI = 11;
	public static final int HS602_INPUT_RESOLUTION_TYPE_480p_60Hz_HDMI = 12;
	public static final int HS602_INPUT_RESOLUTION_TYPE_480i_60Hz_HDMI = 13;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080i_50Hz_HDMI = 14;
	public static final int HS602_INPUT_RESOLUTION_TYPE_720p_50Hz_HDMI = 15;
	public static final int HS602_INPUT_RESOLUTION_TYPE_576p_50Hz_HDMI = 16;
	public static final int HS602_INPUT_RESOLUTION_TYPE_576i_50Hz_HDMI = 17;
	public static final int HS602_INPUT_RESOLUTION_TYPE_SVIDEO_NTSC = 18;
	public static final int HS602_INPUT_RESOLUTION_TYPE_SVIDEO_PAL = 19;
	public static final int HS602_INPUT_RESOLUTION_TYPE_Unknow = 22;
	public static final int HS602_INPUT_RESOLUTION_TYPE_640x480p_60Hz_HDMI = 23;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz = 24;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz = 25;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_30Hz_HDMI = 21;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_25Hz_HDMI = 20;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz_HDMI = 26;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_60Hz_HDMI = 27;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz_HDMI = 28;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_60Hz = 29;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_50Hz = 30;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1080p_24Hz = 31;
	public static final int HS602_INPUT_RESOLUTION_TYPE_800_600_DVI = 32;
	public static final int HS602_INPUT_RESOLUTION_TYPE_1024_768_DVI = 33;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1152_864_DVI = 34;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1280_768_DVI = 35;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1280_800_DVI = 36;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1280_960_DVI = 37;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1280_1024_DVI = 38;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1360_768_DVI = 39;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1440_900_DVI = 40;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1600_900_DVI = 41;
    public static final int HS602_INPUT_RESOLUTION_TYPE_1680_1050_DVI = 42;
	
	static {
		// Loading the library in the static initializer binds the native methods before any
		// instance exists. If the library cannot be found, the class fails to initialize with
		// UnsatisfiedLinkError.
		System.loadLibrary("device");
	}
	
	/**
	 * Receives transport-stream chunks and error reports. Extending EventListener adds no methods;
	 * it only marks the type.
	 */
	public interface ITsDataRecvListener extends EventListener {
		void onTsRecvData(byte[] data);
		void onTsError(int errorCode, String errorMessage);
	}
	/**
	 * add does not check for duplicates, so one listener can be registered twice and then gets
	 * each event twice. remove drops only the first matching entry.
	 */
	List<ITsDataRecvListener> mTsDataRecvListenerList = new ArrayList<ITsDataRecvListener>();
	
	/**
	 * 扫描该网段的所有服务端，返回其IPv4地址列表**/
	public List<String> search(int type) {
		// The result is empty if the native reply is null, empty or fails to parse. If parsing
		// fails partway, the addresses already added are kept and returned.
		List<String> ret = new ArrayList<String>();
		String text = search_(type);
		// TextUtils.isEmpty treats both null and "" as empty, so either skips the JSON parsing.
		if (!TextUtils.isEmpty(text)) {
			try {
				JSONObject json = new JSONObject(text);
				// The expected shape is {"data":[{"ipv4":"..."}, ...]}. A missing key throws
				// JSONException, which the catch below logs.
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					// An element that is not an object throws ClassCastException. It is also
					// caught, because the catch takes any Exception.
					json = (JSONObject)data.get(i);
					ret.add(json.getString("ipv4"));
				}
			} catch (Exception e) {
				LogManager.DumpException(e);
			}
		}
		return ret;
	}
	
	private native String search_(int type);
	
	public void addTsDataRecvListener(ITsDataRecvListener listener) {
		mTsDataRecvListenerList.add(listener);
	}
	
	public void removeTsDataRecvListener(ITsDataRecvListener listener) {
		mTsDataRecvListenerList.remove(listener);
	}
	
	public void fireOnTsRecvData(byte[] data) {
		// The loop re-reads size() on every pass. If a listener removes itself, the next listener
		// shifts down into its slot and is skipped for this event. A listener added during the
		// loop is called in the same pass.
		for (int i = 0; i < mTsDataRecvListenerList.size(); i++) {
			mTsDataRecvListenerList.get(i).onTsRecvData(data);
		}
	}
	
	public void fireOnTsError(int errorCode, String errorMessage) {
		for (int i = 0; i < mTsDataRecvListenerList.size(); i++) {
			mTsDataRecvListenerList.get(i).onTsError(errorCode, errorMessage);
		}
	}
	
	/**
	 * 初始化
	 * @param isHost 是否自己作为服务端
	 * **/
	public native void init(boolean isHost);
	
	/**
	 * 连接目标端
	 * @return 错误码
	 * **/
	public native int connect(String remoteip, int timeout);
	public native void disconnect(int deviceID);
	
	public native String getFWReleaseVersion(int deviceID);
	public native int getFWVersion(int deviceID);
	
	/** 获取当前输出的宽**/
	public native int getOutputSizeWidth(int deviceID);
	/** 获取当前输出的高**/
	public native int getOutputSizeHeight(int deviceID);
	
	/** 获取当前音频采样值**/
	public native int getAudioSampleRate(int deviceID);
	/** 获取当前视频帧速率**/
	public native int getVideoFrameRate(int deviceID);
	
	/** 获取编码客户端数量**/
	public native int getClientNumber(int deviceID);
	/** 获取连接数量**/
	public native int getTotalClientNumber(int deviceID);
	
	public native boolean isHDCPProtected(int deviceID);
	
	public native boolean isRTMPEnabled(int deviceID);
	public native boolean setRTMPEnable(int deviceID, boolean enabled);
	public native boolean setRTMPSetting(int deviceID, String url, String streamKey);
	
	public native int getInputSource(int deviceID);
	public native int setInputSource(int deviceID, int inputSource);
	
	public native boolean setVideoFrameRate(int deviceID, int nframerate);
	public native boolean setVideoBitrate(int deviceID, int nvideoBps, int nVideoMinBps, int nVideoMaxBps);
	public native boolean startTs(int deviceID);
	public native void stopTs(int deviceID);
	
	public native boolean setOutputSize(int deviceID, int width, int height);
	
	public native int getInputResolutionType(int deviceID);
	
	public native boolean setColorsBrightness(int deviceID, int brightness);
	public native boolean setColorsContrast(int deviceID, int contrast);
	public native boolean setColorsHue(int deviceID, int hue);
	public native boolean setColorsSaturation(int deviceID, int saturation);
}

package kw.jni.ffmpeg;

import android.graphics.Bitmap;

/**
 * Wraps the "ffmpeg" library. The private native* methods have no Java callers and are looked up
 * through JNI by name and signature, so renaming them or changing their parameter types breaks the
 * link.
 */
public class TsParser {
	private static final String LOG_TAG = "TsParser";
	
	static {
		System.loadLibrary("ffmpeg");
	}
	
	public interface Callback {
		void onStreamFormatParsed(String vid, String aid, int width, int height, String displayWidth, String displayHeight, int sampleRate, int channelCount);
		void onAudioDecoded(byte[] sampleBuffer, int length, long timeUs);
		void onVideoDecoded(Bitmap bitmap, long offsetUs);
		void onAudioDemuxed(byte[] pBuff, int nLength, long pts, long dts);
		void onVideoDemuxed(byte[] pBuff, int nLength, long pts, long dts);
		
		byte[] onRequestData();
		int onRequestDataLen();
	}
	private Callback mCallback;
	
	public TsParser(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * info must have at least eight comma-separated fields. Fields 1, 2, 6 and 7 are parsed as
	 * integers after trimming, for example "v,1920,1080,a,x,y,48000,2". Fewer fields or
	 * non-numeric text throws.
	 */
	private void nativeGotMediaInfo(String info) {
		String[] ps = info.split(",");
		String vid = ps[0];
		// width and height are stored here because nativeRequestBitmapContainer reads them. Until
		// this method has run they are 0, and createBitmap rejects a zero size.
		width = Integer.parseInt(ps[1].trim());
		height = Integer.parseInt(ps[2].trim());
		String aid = ps[3];
		String bitDepth = ps[4];
		String duration = ps[5];
		int rate = Integer.parseInt(ps[6].trim());
		int channel = Integer.parseInt(ps[7].trim());
		mCallback.onStreamFormatParsed(vid, aid, width, height, bitDepth, duration, rate, channel);
	}
	
	private int width;
	private int height;
	private Bitmap nativeRequestBitmapContainer() {
		// A new bitmap is created on every call. RGB_565 uses 2 bytes per pixel, so 1920x1080
		// takes 4,147,200 bytes.
		return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}
	
	private void nativePictureDecoded(Bitmap bitmap, long offsetUs) {
		mCallback.onVideoDecoded(bitmap, offsetUs);
	}
	
	private void nativeAudioDecoded(byte[] sampleBuffer, int length, long timeUs) {
		mCallback.onAudioDecoded(sampleBuffer, length, timeUs);
	}
	
	private void nativeGotVideoData(byte[] pBuff, int nLength, long pts, long dts) {
		mCallback.onVideoDemuxed(pBuff, nLength, pts, dts);
	}
	
	private void nativeGotAudioData(byte[] pBuff, int nLength, long pts, long dts) {
		mCallback.onAudioDemuxed(pBuff, nLength, pts, dts);
	}
	
	private byte[] nativeRequestData() {
		return mCallback.onRequestData();
	}
	private int nativeRequestDataLen() {
		return mCallback.onRequestDataLen();
	}
	
	/**
	 * 开始解析TS流程 **/
	public native void start(int onlyAudio, int onlyVideo);
	public native void stop();
	
	public native void setFpsTime(int ms);
	public native void setSkip(int nSkip);
	public native void setDelay(int delay);
}

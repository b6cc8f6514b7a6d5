/*
 * Connects a native transport-stream demuxer and decoder from the "ffmpeg" library to a Java
 * Callback. The private native* methods have no Java callers, so they are called from native code
 * through JNI. Each one forwards media info, decoded audio and pictures, or demuxed packets to the
 * Callback, or pulls input data from it. nativeGotMediaInfo stores the width and height that
 * nativeRequestBitmapContainer later uses, so media info must arrive before a bitmap is requested.
 * Otherwise the size is 0x0 and createBitmap throws IllegalArgumentException.
 */
package kw.jni.ffmpeg;

import android.graphics.Bitmap;

public class TsParser {
	private static final String LOG_TAG = "TsParser";
	
	static {
		System.loadLibrary("ffmpeg");
	}
	
	public interface Callback {
		void onStreamFormatParsed(String streamFormat, String videoCodec, int width, int height, String pixelFormat, String audioCodec, int channelCount, int sampleRate);
		void onAudioDecoded(byte[] sampleBuffer, int length, long timeUs);
		void onVideoDecoded(Bitmap bitmap, long offsetUs);
		void onAudioDemuxed(byte[] pBuff, int nLength, long timestampUs, long durationUs);
		void onVideoDemuxed(byte[] pBuff, int nLength, long timestampUs, long durationUs);
		
		byte[] onRequestData();
		int onRequestDataLen();
	}
	/**
	 * This field is set only in the constructor. A null callback makes every forwarding method
	 * throw NullPointerException.
	 */
	private Callback mCallback;
	
	public TsParser(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * info must have at least eight comma-separated fields. Fields 1, 2, 6 and 7 are parsed as
	 * integers after trimming, for example "mpegts,1920,1080,h264,yuv420p,aac,2,48000". Fewer fields or
	 * non-numeric text throws.
	 */
	private void nativeGotMediaInfo(String info) {
		String[] ps = info.split(",");
		String streamFormat = ps[0];
		// width and height are fields, not locals, because nativeRequestBitmapContainer reads them
		// later to size each frame.
		width = Integer.parseInt(ps[1].trim());
		height = Integer.parseInt(ps[2].trim());
		// Fields 0, 3, 4 and 5 are not trimmed, so a space after a comma stays in the codec and
		// format strings.
		String videoCodec = ps[3];
		String pixelFormat = ps[4];
		String audioCodec = ps[5];
		int channelCount = Integer.parseInt(ps[6].trim());
		int sampleRate = Integer.parseInt(ps[7].trim());
		mCallback.onStreamFormatParsed(streamFormat, videoCodec, width, height, pixelFormat, audioCodec, channelCount, sampleRate);
	}
	
	private int width;
	private int height;
	private Bitmap nativeRequestBitmapContainer() {
		// Each call allocates a new bitmap. RGB_565 uses 2 bytes per pixel, so 1920x1080 gives
		// 4,147,200 bytes per frame.
		return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}
	
	private void nativePictureDecoded(Bitmap bitmap, long offsetUs) {
		mCallback.onVideoDecoded(bitmap, offsetUs);
	}
	
	private void nativeAudioDecoded(byte[] sampleBuffer, int length, long timeUs) {
		mCallback.onAudioDecoded(sampleBuffer, length, timeUs);
	}
	
	private void nativeGotVideoData(byte[] pBuff, int nLength, long timestampUs, long durationUs) {
		mCallback.onVideoDemuxed(pBuff, nLength, timestampUs, durationUs);
	}
	
	private void nativeGotAudioData(byte[] pBuff, int nLength, long timestampUs, long durationUs) {
		mCallback.onAudioDemuxed(pBuff, nLength, timestampUs, durationUs);
	}
	
	/**
	 * The native reader gets the array and its length through two separate callbacks, so the
	 * Callback must return matching values from onRequestData and onRequestDataLen.
	 */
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

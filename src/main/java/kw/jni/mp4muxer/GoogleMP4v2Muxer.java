/*
 * Native bindings to an MP4 writer from the "mp4muxer" library. open returns a long that matches
 * the fileHandle parameter of the track, write and close calls. The track methods return a long of
 * the same type as writeSample's trackId.
 */
package kw.jni.mp4muxer;

public class GoogleMP4v2Muxer {
	private static final String LOG_TAG = "GoogleMP4v2Muxer";
	
	static {
		System.loadLibrary("mp4muxer");
	}
	
	public native void init(boolean use64Address);
	public native long open(String filename, boolean use64Address);
	public native void close(long fileHandle);
	public native void release();
	
	public native long addH264VideoTracker(long fileHandle, int timeScale, int frameRate, byte[] sps, byte[] pps);
	public native long addAACAudioTracker(long fileHandle, int timeScale, long duration, byte[] aacDecSpecInfo);
	
	/**
	 * 写入视频或音频数据
	 * @return 是否插入成功
	 */
	public native boolean writeSample(long fileHandle, long trackId, byte[] data, long duration, long writeTrackCount, boolean isSyncSample, boolean isSubtitle);
}

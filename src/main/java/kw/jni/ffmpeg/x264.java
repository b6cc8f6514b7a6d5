/*
 * Static native bindings for an H.264 encoder: open with a frame size and rate, encode frames with
 * a millisecond timestamp, then close. This class calls no loadLibrary of its own.
 */
package kw.jni.ffmpeg;

public class x264 {
	private static final String LOG_TAG = "x264";
	
	public static native int open(int width, int height, int fps);
	public static native byte[] encode(byte[] image, long ptsMs);
	public static native int close();
}

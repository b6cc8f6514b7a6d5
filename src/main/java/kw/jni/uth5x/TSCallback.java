/*
 * Callback for transport-stream data, passed as a byte array with an explicit size, and for device
 * init success, init failure and detach, each reported as text.
 */
package kw.jni.uth5x;

public interface TSCallback {
	
	public void doTSCallback(byte[] data, int size);
	public void onInitSuccess(String msg);
	public void onInitFailed(String reason);
	public void onDeviceDetached(String msg);
}

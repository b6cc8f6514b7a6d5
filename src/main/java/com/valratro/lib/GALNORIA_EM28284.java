package com.valratro.lib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Wraps the native eMPIAdev driver for one USB capture device. init opens the device and hands its
 * file descriptor to native code, the read methods copy native-filled direct buffers into caller
 * arrays, and close shuts native code down before the USB connection.
 */
public class GALNORIA_EM28284 {
	
	// Used to load the 'eMPIAdev' library on application startup.
	static {
		System.loadLibrary("usb1.0");
		System.loadLibrary("eMPIAdev");
	}
	
	/** Lock for ts_stream **/
	private static Object tsLock = new Object();
	/** Lock for close **/
	private static Object stateLock = new Object();
	
	private native int eMPIAdev_init(int fd, int has_uac_itf);
	private native int eMPIAdev_close();
	private native int eMPIAdev_frontend_islocked();
	private native int eMPIAdev_start_ts_stream();
	private native int eMPIAdev_stop_ts_stream();
	private native int eMPIAdev_capture_start();
	private native int eMPIAdev_capture_stop();
	private native int eMPIAdev_get_audio_data_via_direct_buffer(Object byte_buffer);
	private native int eMPIAdev_get_yuv_data_via_direct_buffer(Object byte_buffer);
	private native int eMPIAdev_set_input_source(int slot_id);
	private native int[] eMPIAdev_read_cur_resolution();
	private native int eMPIAdev_set_bitrate(int bitrate);
	private native int eMPIAdev_setup_scaler(int width, int height);
	private native int eMPIAdev_read_videostandard();
	private native int eMPIAdev_set_video_standard(int video_std);
	private native int eMPIAdev_set_brightness(int brightness);
	private native int eMPIAdev_set_contrast(int contrast);
	private native int eMPIAdev_set_saturation(int saturation);
	private native int eMPIAdev_get_brightness();
	private native int eMPIAdev_get_contrast();
	private native int eMPIAdev_get_saturation();
	
	/**
	 *
	 * Initializes data associated to valraTro device.
	 *
	 * @param manager
	 *            Android USB manager used to find and open the device.
	 */
	public GALNORIA_EM28284(UsbManager manager) {
		this.mUsbManager = manager;
		// Direct buffers are needed because the native calls receive them as Object and write into
		// their memory, and a heap buffer has no fixed native address.
		ts_buf = ByteBuffer.allocateDirect(1000000);
		ts_time = ByteBuffer.allocateDirect(8);
		ts_length = ByteBuffer.allocateDirect(4);
		audio_buf = ByteBuffer.allocateDirect(1920);
		audio_time = ByteBuffer.allocateDirect(8);
		audio_length = ByteBuffer.allocateDirect(4);
		raw_buf = ByteBuffer.allocateDirect(846000);
		// 720*576*2 = 829,440 bytes, one 720x576 frame at two bytes per pixel.
		yuv_buf = ByteBuffer.allocateDirect(720*576*2);
	}
	// enables debug logging
	private static boolean debug = false;
	/** valraTro Vendor ID **/
	private final static int VENDOR_ID = 0xEB1A;
	/** valraTro EM28284 Product ID **/
	private final static int PRODUCT_ID_EM28284 = 0x8284;
	/** valraTro EM28284 Product ID **/
	private final static int PRODUCT_ID_EM28284_BooT = 0x8281;
	/** USB Manager **/
	private UsbManager mUsbManager = null;
	/** valraTro Usb Device. **/
	private UsbDevice mUsbDevice = null;
	/** Usb device connection. This is used for communication. **/
	private UsbDeviceConnection mUsbConnection = null;
	/** Used to read USB MPEG2-TS video stream. **/
	private ByteBuffer ts_buf = null;
	/** Used to read current MPEG2-TS video stream timestamp. **/
	private ByteBuffer ts_time = null;
	/** Used to read current MPEG2-TS video stream length. **/
	private ByteBuffer ts_length = null;
	/** Used to read audio PCM data. **/
	private ByteBuffer audio_buf = null;
	/** Used to read current audio PCM timestamp. **/
	private ByteBuffer audio_time = null;
	/** Used to read current audio PCM stream length. **/
	private ByteBuffer audio_length = null;
	/** Used to read Raw stream data. **/
	private ByteBuffer raw_buf = null;
	private ByteBuffer yuv_buf = null;
	private boolean closed = false;
	private boolean ts_stream_stopped = false;
	private int has_uac_itf = 0;
	private long[] video_info = new long[3];
	/**
	 * Every read_audio_data call returns this same array, so callers must copy it before the next
	 * call.
	 */
	private long[] audio_info = new long[2];
	
	/**
	 * Initializes data associated to valraTro device.
	 *
	 * @return
	 *            result of the native initialization, or one of these errors.<br>
	 *            -1: Given usb manager is null.<br>
	 *            -2: There's no valraTro device.<br>
	 *            -3: UsbConnection error.<br>
	 */
	public int init() {
		// Initialize required data
		int iRet = -1;
		if(mUsbManager==null) {
			if(debug) Log.d("valraTro Lib", "usbmanager == null");
			return iRet;
		}
		// The first match wins: vendor 0x1B80 with any product ID, or VENDOR_ID with either listed
		// product ID (&& binds tighter than ||).
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		for (UsbDevice device : deviceList.values()) {
			if (device.getVendorId() == 0x1B80
					|| device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID_EM28284
					|| device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID_EM28284_BooT) {
				mUsbDevice = device;
				break;
			}
		}
		/** Fail to find valraTro Device **/
		if(mUsbDevice == null) {
			if(debug) Log.d("valraTro Lib", "Cann't find valraTro device!!!");
			return -2;
		}
		mUsbConnection = mUsbManager.openDevice(mUsbDevice);
		if(mUsbConnection != null) {
			if(debug) Log.d("valraTro Lib","eMPIAdev_init++");
			for(int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
				// Interface class 1 is the USB audio class. One such interface anywhere on the
				// device sets the flag.
				if(mUsbDevice.getInterface(i).getInterfaceClass() == 1) {
					if(debug) Log.d("valraTro Lib", "eMPIAdev_init : Found UAC");
					has_uac_itf = 1;
				}
			}
			// Native code gets only the raw descriptor, so mUsbConnection has to stay open until
			// eMPIAdev_close has run.
			iRet = eMPIAdev_init(mUsbConnection.getFileDescriptor(), has_uac_itf);
			if(debug) Log.d("valraTro Lib","eMPIAdev_init--");
		} else {
			if(debug) Log.d("valraTro Lib", "UsbManager openDevice failed");
			return -3;
		}
		
		return iRet;
	}
	
	/**
	 * Closes all data associated to valraTro device.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean close () {
		synchronized (stateLock) {
			if(debug) Log.d("valraTro Lib", "close!!!!!");
			closed = true;
		}
		try {
			// stateLock covers only the flag, not the native reads, so a reader that passed its
			// check may still be inside native code. This pause gives it time to return before
			// eMPIAdev_close. An interrupt is printed and closing continues.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		eMPIAdev_close();
		if(mUsbManager != null)
			mUsbManager = null;
		if(mUsbConnection != null) {
			mUsbConnection.close();
			mUsbConnection = null;
		}
		// The native close result is ignored, so this always returns true.
		return true;
	}
	
	/**
	 * Check if current frequncy is available for this device.
	 * This call check if current frequncy is available for this device.
	 *
	 * @return
	 *            true for frequency is locked.<br>
	 */
	public boolean frontend_islocked () {
		return eMPIAdev_frontend_islocked() > 0;
	}
	
	/**
	 * Start to receive MP2-TS video stream.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean start_ts_stream() {
		synchronized (tsLock) {
			ts_stream_stopped = false;
		}
		eMPIAdev_start_ts_stream();
		return true;
	}
	
	/**
	 * Stop to receive MP2-TS video stream.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean stop_ts_stream() {
		synchronized (tsLock) {
			ts_stream_stopped = true;
		}
		eMPIAdev_stop_ts_stream();
		return true;
	}
	
	/**
	 * Read current MP2-TS video stream.
	 *
	 * @return
	 *            always 0.<br>
	 */
	public int read_ts_data (byte[] databuf) {
		return 0;
	}
	
	/**
	 * Start capture Audio PCM/Video Raw stream .
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean capture_start() {
		int iRet = eMPIAdev_capture_start();
		if(iRet < 0)
			return false;
		return true;
	}
	
	/**
	 * Stop capture Audio PCM/Video Raw stream.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean capture_stop() {
		eMPIAdev_capture_stop();
		return true;
	}
	
	/**
	 * Read current Audio PCM stream.
	 *
	 * @return
	 *            audio data length for success.<br>
	 */
	public long[] read_audio_data(byte[] databuf) {
		
		int audio_len = 0;
		
		synchronized (stateLock) {
			if(closed) {
				audio_info[0] = 0;
				audio_info[1] = 0;
				audio_buf.clear();
				audio_time.clear();
				audio_length.clear();
				return audio_info;
			}
		}
		
		// The native result is the byte count written into audio_buf. A negative value is an error:
		// nothing is copied and it is passed on as the count.
		audio_len = eMPIAdev_get_audio_data_via_direct_buffer(audio_buf);
		
		// A short caller array gets a truncated frame. With a databuf of 1024 bytes and 1920
		// available, 1024 are copied and the other 896 are dropped by the clear below.
		if(databuf.length < audio_len) {
			audio_buf.get(databuf, 0, databuf.length);
			audio_info[0] = databuf.length;
			if(debug) Log.d("valraTro Lib", "read_audio_data() databuf.length < audio_length " + audio_len);
		} else {
			audio_buf.get(databuf, 0, Math.max(audio_len, 0));
			audio_info[0] = audio_len;
		}
		audio_info[1] = 0;
		
		// clear rewinds the position to 0 so the next get reads from the start again. The bytes
		// themselves are not erased.
		audio_buf.clear();
		audio_time.clear();
		audio_length.clear();
		return audio_info;
	}
	
	public int[] read_cur_resolution() {
		int[] retData = new int[2];
		// Copied into a fresh array so callers never hold the native one. A null or shorter native
		// result throws here.
		int[] data = eMPIAdev_read_cur_resolution();
		retData[0] = data[0];
		retData[1] = data[1];
		return retData;
	}
	
	public int read_yuv_data(byte[] databuf) {
		
		int yuv_length = 0;
		
		synchronized (stateLock) {
			// A closed device and a dropped frame both return 0, so callers cannot tell them
			// apart.
			if(closed) {
				yuv_buf.clear();
				return 0;
			}
		}
		
		yuv_length = eMPIAdev_get_yuv_data_via_direct_buffer(yuv_buf);
		
		if(debug) Log.d("valraTro Lib", "get_yuv_data_via_direct_buffer =  " + yuv_length);
		// Unlike read_audio_data, an oversized frame is dropped whole rather than truncated, and so
		// is a negative (error) result. A full 720x576 frame needs a databuf of at least 829,440
		// bytes.
		if(databuf.length < yuv_length || yuv_length < 0) {
			if(debug) Log.d("valraTro Lib", "databuf.length : " + databuf.length + " < " + yuv_length);
			yuv_buf.clear();
			return 0;
		} else {
			yuv_buf.get(databuf, 0, yuv_length);
		}
		yuv_buf.clear();
		
		return yuv_length;
	}
	
	/**
	 * Read current Video RAW stream.
	 *
	 * @return
	 *            video info array.<br>
	 */
	public long[] read_video_data(byte[] databuf) {
		return video_info;
	}
	
	/**
	 * Set brightness.
	 * This call set brightness of source.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean set_brightness (int brightness) {
		// Any non-negative native result counts as success, and the other setters follow the same
		// rule.
		if(eMPIAdev_set_brightness(brightness) >= 0)
			return true;
		return false;
	}
	
	/**
	 * Set contrast.
	 * This call set contrast of source.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean set_contrast (int contrast) {
		if(eMPIAdev_set_contrast(contrast) >= 0)
			return true;
		return false;
	}
	
	/**
	 * Set True Saturation
	 * This call set True Saturation of source.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean set_saturation (int saturation) {
		if(eMPIAdev_set_saturation(saturation) >= 0)
			return true;
		return false;
	}
	
	/**
	 * Get brightness
	 * This call get brightness of source
	 *
	 * @return
	 *            current brightness.<br>
	 */
	public int get_brightness () {
		return eMPIAdev_get_brightness();
	}
	
	/**
	 * Get contrast
	 * This call get contrast of source
	 *
	 * @return
	 *            current contrast.<br>
	 */
	public int get_contrast () {
		return eMPIAdev_get_contrast();
	}
	
	/**
	 * Get True Saturation
	 * This call get True Saturation of source
	 *
	 * @return
	 *            current saturation.<br>
	 */
	public int get_saturation () {
		return eMPIAdev_get_saturation();
	}
	
	/**
	 * inputsource.
	 * This call change inputsource.
	 *
	 * @return
	 *            true for success.<br>
	 */
	public boolean set_inputsource (int idx) {
		if(eMPIAdev_set_input_source(idx) >= 0)
			return true;
		return false;
	}
	
	public boolean set_bitrate (int bitrateKbps) {
		if(eMPIAdev_set_bitrate(bitrateKbps) >= 0)
			return true;
		return false;
	}
	
	public boolean setup_scaler (int in_width, int cur_height) {
		if(eMPIAdev_setup_scaler(in_width, cur_height) >= 0)
			return true;
		return false;
	}
	public int read_source_videostandard() {
		return eMPIAdev_read_videostandard();
	}
	public boolean set_videostandard(int video_std) {
		if(eMPIAdev_set_video_standard(video_std) >= 0)
			return true;
		return false;
	}
}

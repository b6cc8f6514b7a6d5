/*
 * Runs a USB capture loop on the library's device. It claims interface 0, picks a bulk IN
 * endpoint, then, while lib.isPlaying, reads fixed-size bulk transfers and appends each
 * full-length one to lib.ts_buf under tsLock. Short or failed reads reset the shared audio
 * timestamp under timeLock. When playback stops, it releases the interface, closes the connection
 * and runs cleanup under releaseLock.
 */
package com.galnoria.jar;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

final class CaptureThread extends Thread {
	final GALNORIA lib;
	private CaptureThread (GALNORIA lib){
		super();
		this.lib = lib;
	}
	
	/**
	 * The byte argument is ignored; this is the only non-private constructor.
	 */
	CaptureThread (GALNORIA lib, byte unused){
		this(lib);
	}
	
	@Override
	public final void run()
	{
		/** valraTro Bulk EndPoint. **/
		UsbEndpoint epBulk = null;
		boolean epBulkFound = false;
		
		if(lib.mUsbDevice != null) {
			UsbInterface usbInterface = lib.mUsbDevice.getInterface(0);
			lib.mUsbConnection.claimInterface(usbInterface, true);
			lib.write_0x4d94();
			// If several endpoints are bulk IN, the last one found is kept.
			for(int i =0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(i);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
					&& endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					epBulk = endpoint;
					epBulkFound = true;
				}
			}	
			if(!epBulkFound) {
				if(GALNORIA.debug) Log.d("valraTro Lib", "Cann't find bulk endpoint!!!");
				lib.bulk_endpoint_missing();
			}
			
			/** Read data buffer. **/
			byte[] buffer = new byte[GALNORIA.BULK_BUFFER_SIZE];
			while(lib.isPlaying) {
				// Waits up to 5000 ms for data; a timeout, an error (negative) or a partial read
				// all take the else branch below.
				int length = lib.mUsbConnection.bulkTransfer(epBulk, buffer, buffer.length, 5000);
				/** Get TS data, send it to ts_buf **/
				if(length == GALNORIA.BULK_BUFFER_SIZE) {
					synchronized (GALNORIA.tsLock) {
						// The write position wraps to the start before writing, overwriting
						// whatever was buffered there.
						if(lib.ts_write_pos >= GALNORIA.TS_BUF_SIZE) {
							lib.ts_write_pos = 0;
							if(GALNORIA.debug) Log.d("valraTro Lib", "ts_buf Overflow!!!");
						}
						try
						{
							System.arraycopy(buffer, 0, lib.ts_buf, lib.ts_write_pos, length);
							lib.ts_write_pos += length;
						}
						catch(NullPointerException e) {
							if(GALNORIA.debug) Log.d("valraTro Lib", "ts_buf = null !!!");
						}
					}
				}
				else {
					if(GALNORIA.debug) Log.d("valraTro Lib", "length != 16360, length : " + length);
					
					//reset time offset
					if(lib.audio_enabled) {
						synchronized(GALNORIA.timeLock) {
							// Guarded by timeLock because the encoder thread advances this same
							// value under that lock.
							lib.audio_timestamp = -1;
						}
					}
				}
			}
			
			// Reached once isPlaying turns false; it releases interface 0, claimed above, before
			// closing the connection.
			lib.mUsbConnection.releaseInterface(lib.mUsbDevice.getInterface(0));
			lib.mUsbConnection.close();
			synchronized (GALNORIA.releaseLock)
			{
				lib.audio_video_cleanup();
			}
			if(GALNORIA.debug) Log.d("valraTro Lib", "CaptureThread , clean memory");
		} else {
			if(GALNORIA.debug) Log.d("valraTro Lib", "Cann't find valraTro device!!!");
			return;
		}
	}
}

/*
 * Encodes PCM into AAC while lib.isPlaying. It waits on pcmLock until lib.pcm_buf holds one
 * PCM_FRAME_SIZE frame, takes that frame and shifts the rest down, then stamps it. It feeds the
 * frame to lib.encoder, drains one output buffer, prefixes a 7-byte ADTS header, packs the result
 * and passes it to lib.write_aac_data. Timestamps come from the shared audio_timestamp under
 * timeLock, which the capture thread may reset to -1.
 */
package com.galnoria.jar;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

final class EncodeAACThread extends Thread {
	final GALNORIA lib;
	private EncodeAACThread (GALNORIA lib){
		super();
		this.lib = lib;
	}
	
	EncodeAACThread (GALNORIA lib, byte unused){
		this(lib);
	}
	
	@Override
	public final void run()
	{
		byte[] inputData = new byte[GALNORIA.PCM_FRAME_SIZE];
		// Holds the 7-byte header plus the encoded frame, so an encoded frame over 1017 bytes
		// would not fit.
		byte[] encodeData = new byte[1024];
		byte[] outputData = new byte[1024];
		boolean interrupted = false;
		// Nonzero means inputData holds a frame not yet queued, which stops another frame being
		// taken from pcm_buf until the encoder accepts it.
		int inputLength = 0;
		int  outputIndex = 0, aaclen = 0;
		
		long timestamp = 0;
		
		// Parameters are set before start, and the buffer arrays are fetched after start, as
		// MediaCodec requires.
		lib.init_AAC_enc_parameter();

		lib.encoder.start();
		
		ByteBuffer[] encoderInputBuffers = lib.encoder.getInputBuffers();
		ByteBuffer[] encoderOutputBuffers = lib.encoder.getOutputBuffers();
		
		MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
		
		while(lib.isPlaying)
		{
			synchronized(GALNORIA.pcmLock) {
				if(lib.pcm_length < GALNORIA.PCM_FRAME_SIZE) {
					lib.pcm_waiting = true;
					try
					{
						GALNORIA.pcmLock.wait();
					}
					catch (InterruptedException e) {
						// On interrupt the encoder is stopped and released, and interrupted stays
						// true so no later pass takes a frame.
						if(lib.encoder != null) {
							if(GALNORIA.debug) Log.d("valraTro Lib", "thread_interrupt : encoder.stop...");
							lib.encoder.stop();
							lib.encoder.release();
							lib.reset_encoder();
						}
						e.printStackTrace();
						interrupted = true;
					}
				}
				lib.pcm_waiting = false;
				
				if(!interrupted && inputLength == 0)
				{
					System.arraycopy(lib.pcm_buf, 0, inputData, 0, GALNORIA.PCM_FRAME_SIZE);
					lib.pcm_length -= GALNORIA.PCM_FRAME_SIZE;
					inputLength = GALNORIA.PCM_FRAME_SIZE;

					// Moves leftover bytes to offset 0; for example, with two and a half frames
					// buffered, one frame is taken and the remaining one and a half move to the
					// front.
					System.arraycopy(lib.pcm_buf, GALNORIA.PCM_FRAME_SIZE, lib.pcm_buf, 0, lib.pcm_length);
					
					//get time for AAC encoder
					if(lib.skip_time >= GALNORIA.FRAME_TIME) {
						timestamp = -1;
						lib.skip_time -= GALNORIA.FRAME_TIME;
					} else {
						synchronized(GALNORIA.timeLock) {
							lib.audio_timestamp += GALNORIA.FRAME_TIME;
							timestamp = lib.audio_timestamp;
						}
					}
				}
			}

			if(lib.audio_enabled && inputLength == GALNORIA.PCM_FRAME_SIZE)
			{
				// A timeout of -1 blocks until an input buffer is free.
				int inputIndex = lib.encoder.dequeueInputBuffer(-1);
				if (inputIndex >= 0)
				{

					ByteBuffer inputBuffer = encoderInputBuffers[inputIndex];
					inputBuffer.clear();
					inputBuffer.put(inputData, 0, GALNORIA.PCM_FRAME_SIZE);
					lib.encoder.queueInputBuffer(inputIndex, 0, GALNORIA.PCM_FRAME_SIZE, timestamp, 0);
					inputLength = 0;
				}


				// Also blocks without limit; each pass drains one output buffer.
				outputIndex = lib.encoder.dequeueOutputBuffer(outInfo, -1);
				switch (outputIndex)
				{
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						if(GALNORIA.debug) Log.d("valraTro Lib", "encoder : INFO_OUTPUT_BUFFERS_CHANGED");
						encoderOutputBuffers = lib.encoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						if(GALNORIA.debug) Log.d("valraTro Lib", "encoder : New format ");
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						if(GALNORIA.debug) Log.d("valraTro Lib", "encoder : dequeueOutputBuffer timed out!");
						break;
					default:

						ByteBuffer outputBuffer = encoderOutputBuffers[outputIndex];
						// 7-byte ADTS header followed by the encoded frame
						GALNORIA.fill_adts_header(encodeData, outInfo.size);
						outputBuffer.get(encodeData, 7, outInfo.size);
						
						aaclen  = outInfo.size + 7;
						
						// Uses the timestamp of the most recently taken input frame, not
						// outInfo's. It writes nothing while skipping (-1) or before any stamp
						// (0), yet the buffer is still released.
						if(timestamp != -1 && timestamp != 0) {
							int packetLength = GALNORIA.pack_aac_frame(outputData, encodeData, aaclen, timestamp);
							lib.write_aac_data(outputData, packetLength);
						}
						outputBuffer.clear();

						lib.encoder.releaseOutputBuffer(outputIndex, false);
						break;
				}
			}
		}
		if(GALNORIA.debug) Log.d("valraTro Lib", "EncodeAACThread , clean memory");
	}
}

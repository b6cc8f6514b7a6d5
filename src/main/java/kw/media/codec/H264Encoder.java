/*
 * Encodes Bitmap frames to H.264 through either Android MediaCodec or the native x264 encoder, and
 * hands each encoded frame to registered listeners with a 4-byte big-endian length in front of its
 * data. create() checks the size and rate arguments, scans the device codecs, and picks hardware
 * when an H.264 encoder accepts Surface input, otherwise opens x264. On the software path,
 * encode() queues raw pixel copies; an input thread encodes them, extracts SPS and PPS, and splits
 * and rejoins the NAL units onto an output queue. On the hardware path, encode() draws to the
 * codec's input Surface and drains at most one output buffer on the caller's thread. On both paths
 * an output thread pops the queue and fires listeners, and release(), called last, stops and waits
 * for the threads before freeing the encoder.
 */
package kw.media.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.jni.ffmpeg.x264;
import kw.utils.LogManager;

public class H264Encoder {
	private static final String LOG_TAG = H264Encoder.class.getSimpleName(); 
	public static final String MIME_TYPE = "video/avc";
	
	/**
	 * Zero selects the x264 path. Any other value is the MediaCodec color format chosen by
	 * create().
	 */
	private int mColorFormat = 0;
	private int mWidth = 640;
	private int mHeight = 480;
	private int mBitrate = 1024*1024;
	private int mFrameRate = 30;
	private int mKeyFrameIntervalSec = 1;
	/**
	 * Filled from the codec output format on the hardware path, or parsed from x264 output on the
	 * software path. It stays null until found and is cleared again by release().
	 */
	private byte[] mSPS = null;
	private byte[] mPPS = null;
	/**
	 * Shared stop flag polled by both worker threads. Only release() sets it and nothing resets
	 * it, so a released instance cannot be restarted.
	 */
	private AtomicBoolean mStop = new AtomicBoolean(false);
	private boolean mSwEncode = false;
	
	private MediaCodec mEncoder = null;
	private MediaFormat mMediaFormat = null;
	private MediaCodec.BufferInfo mBufferInfo = null;
	private Rect mSurfaceRect = null;
	private Paint mSurfacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Surface mSurface = null;
	/**
	 * Guards the queue of raw pixel copies waiting for x264, used only in software mode. encode()
	 * keeps that queue at two entries or fewer.
	 */
	private Object mInputFrameQueueLock = new Object();
	private List<VideoFrame> mInputFrameQueue = new ArrayList<VideoFrame>();
	/**
	 * Each worker thread sets its own field to null on exit and release() spins until it sees
	 * that. The field is volatile so the spinning thread observes the change.
	 */
	private volatile Thread mInputFrameThread = null;
	private Object mOutputFrameQueueLock = new Object();
	private List<VideoFrame> mOutputFrameQueue = new ArrayList<VideoFrame>();
	private volatile Thread mOutputFrameThread = null;
	/**
	 * Stays true until one x264 output has yielded both SPS and PPS. Until then, encoded output is
	 * not split into frames and nothing reaches the output queue.
	 */
	private boolean mCheckSPSPPS = true;
	
	/**
	 * Frame callbacks run on the output thread. Format-change callbacks run on the input thread in
	 * software mode, or on the thread calling encode() in hardware mode.
	 */
	private List<IH264HwEncoderEventListener> mEventListenerList = new ArrayList<IH264HwEncoderEventListener>();
	
	public interface IH264HwEncoderEventListener extends EventListener {
		/**
		 * The frame data starts with a 4-byte big-endian length instead of a start code, pts is in
		 * microseconds, and duration is always 0 from this class.
		 */
		public void OnVideoFrameOut(final byte[] videoFrame, final long pts, final long duration, final boolean isKeyFrame);
		public void OnVideoMediaFormatChange();
	}
	
	public void AddEventListener(final IH264HwEncoderEventListener listener) {
		mEventListenerList.add(listener);
	}
	
	public void RemoveEventListener(final IH264HwEncoderEventListener listener) {
		mEventListenerList.remove(listener);
	}
	
	/**
	 * SPS and PPS fields are assigned before this is called, so listeners can read them through
	 * getSPS() and getPPS() inside the callback.
	 */
	private void fireOnMediaFormatChange() {
		for (int i=0; i<mEventListenerList.size(); i++) {
			mEventListenerList.get(i).OnVideoMediaFormatChange();
		}
	}
	
	private void fireOnFrameOut(final byte[] videoFrame, final long pts, final long duration, final boolean isKeyFrame) {
		for (int i=0; i<mEventListenerList.size(); i++) {
			mEventListenerList.get(i).OnVideoFrameOut(videoFrame, pts, duration, isKeyFrame);
		}
	}
	
	/**
	 * Called only from create(); both worker threads are started here, so the instance is live as
	 * soon as this returns.
	 */
	private H264Encoder(MediaCodec encoder, int colorFormat, int video_width, int video_height, int video_bitrate, int video_frame_rate, int video_keyframe_interval_sec) {
		mColorFormat = colorFormat;
		mWidth = video_width;
		mHeight = video_height;
		mBitrate = video_bitrate;
		mFrameRate = video_frame_rate;
		mKeyFrameIntervalSec = video_keyframe_interval_sec;

		if (mColorFormat==0) {
			mSwEncode = true;
			mInputFrameThread = new Thread() {

				@Override
				public void run() {
					// The loop polls every millisecond instead of blocking, so the thread exits
					// within one pass after release() sets the flag.
					while (!mStop.get()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						/* Get frame from input queue */
						VideoFrame frame = null;
						synchronized (mInputFrameQueueLock) {
							if (!mInputFrameQueue.isEmpty()) {
								frame = mInputFrameQueue.remove(0);
							}
						}
						if (frame==null) {
							continue;
						}
						
						/* Encode */
						byte[] encodedData = x264.encode(frame.mFrameData, System.currentTimeMillis());
						
						/* Check SPS PPS */
						if (mCheckSPSPPS) {
							mSPS = parseSPSPPS(encodedData, true);
							mPPS = parseSPSPPS(encodedData, false);
							if (mSPS!=null && mPPS!=null) {
								mCheckSPSPPS = false;
								fireOnMediaFormatChange();
							}
						}
						
						/* Parse Frames */
						if (!mCheckSPSPPS) {
							List<VideoFrame> videoFrames = parsePureFrame(encodedData);
							if (videoFrames.size()>0) {
								// sum up the NALU sizes
								int videoFrameDataSize = 0;
								for (VideoFrame tmpFrame : videoFrames) {
									videoFrameDataSize += tmpFrame.mFrameData.length;
								}
								// composite all NALU together
								VideoFrame finalFrame = new VideoFrame();
								finalFrame.mFrameData = new byte[videoFrameDataSize];
								int nOffset = 0;
								for (VideoFrame tmpFrame : videoFrames) {
									// The key-frame flag comes from the first unit only.
									if (nOffset==0) {
										finalFrame.mIsKeyFrame = tmpFrame.mIsKeyFrame;
									}
									System.arraycopy(tmpFrame.mFrameData, 0, finalFrame.mFrameData, nOffset, tmpFrame.mFrameData.length);
									nOffset += tmpFrame.mFrameData.length;
								}
								// set frame timestamp, final frame duration is unknown
								finalFrame.mTimestampUs = frame.mTimestampUs;
								finalFrame.mDurationUs = 0;
								// Add encoded frame to output frame queue
								synchronized (mOutputFrameQueueLock) {
									mOutputFrameQueue.add(finalFrame);
								}
								videoFrames.clear();
							}
						}
					}
					
					// Clearing the field ends release()'s wait loop for this thread.
					mInputFrameThread = null;
				}
				
			};
			mInputFrameThread.start();
		} else {
			/* 默认使用硬编码 */
			mSwEncode = false;
			/* Mediaformat */
			mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
			mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
			mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
			mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
			mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mKeyFrameIntervalSec);
			/* MediaCodec */
			mEncoder = encoder;
			mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// MediaCodec requires createInputSurface() between configure() and start(). Below API
			// 18, mSurface stays null.
			if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mSurface = mEncoder.createInputSurface();
					mSurfaceRect = new Rect(0, 0, mWidth, mHeight);
				}
			}
			mEncoder.start();
			/* BufferInfo */
			mBufferInfo = new MediaCodec.BufferInfo();
		}
		
		// Runs on both paths and delivers frames in FIFO order.
		mOutputFrameThread = new Thread() {

			@Override
			public void run() {
				while (!mStop.get()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					VideoFrame frame = null;
					synchronized (mOutputFrameQueueLock) {
						if (!mOutputFrameQueue.isEmpty()) {
							frame = mOutputFrameQueue.remove(0);
						}
					}
					if (frame!=null) {
						fireOnFrameOut(frame.mFrameData, frame.mTimestampUs, frame.mDurationUs, frame.mIsKeyFrame);
						// Drops this object's reference once the listeners have been called.
						frame.mFrameData = null;
					}
				}
				
				mOutputFrameThread = null;
			}
			
		};
		mOutputFrameThread.start();
	}
	
	/**
	 * Returns null on any rejected argument or setup failure. Width must be 1..3840 and height
	 * 1..2160, each a multiple of 16. For example, 1080 rounds to (1095/16)*16 = 1088 and is
	 * rejected, while 720 stays 720 and is accepted.
	 */
	public static H264Encoder create(final int width, final int height, final int bitrate, final int frameRate, final int keyFrameIntervalSec, final boolean isSwCodec) {
		if ( width <= 0 || width > 3840 ) {
			LogManager.DumpError(LOG_TAG, "width error...");
		} else if ( height <= 0 || height > 2160 ) {
			LogManager.DumpError(LOG_TAG, "height error...");
		} else {
			int tmpWidth = (width + 15) / 16 * 16; /* 16 Align */
			int tmpHeight = (height + 15) / 16 * 16; /* 16 Align */
			if (width!=tmpWidth) {
				LogManager.DumpError(LOG_TAG, "width error...");
			} else if (height!=tmpHeight) {
				LogManager.DumpError(LOG_TAG, "height error...");
			} else if (bitrate <= 0) {
				LogManager.DumpError(LOG_TAG, "bitrate error...");
			} else if (frameRate <= 0) {
				LogManager.DumpError(LOG_TAG, "frameRate error...");
			} else if (keyFrameIntervalSec <= 0) {
				LogManager.DumpError(LOG_TAG, "keyFrameIntervalSec error...");
			} else {
				/* 检测所有编码器是否支持 COLOR_FormatSurface，如果支持则使用 COLOR_FormatSurface */
				MediaCodec encoder = null;
				int colorFormat = 0;
				// colorFormat stays 0, meaning x264, when isSwCodec is set, the API level is below
				// 18, or no H.264 encoder lists COLOR_FormatSurface.
				for (int i=0; i<MediaCodecList.getCodecCount(); i++) {
					MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
					if (mediaCodecInfo.isEncoder()) {
						/* Is encoder support H264 ? */
						boolean isNeedEncoder = false;
						for (String type : mediaCodecInfo.getSupportedTypes()) {
							if (type.equals(MIME_TYPE)) {
								isNeedEncoder = true;
								break;
							}
						}
						
						if (isNeedEncoder) {
							MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(MIME_TYPE);
							/* Dump color format */
							for (int colorFmt : capabilities.colorFormats) {
								// Logs the color formats of each H.264 encoder seen before the
								// scan stops.
								LogManager.DumpDebug(LOG_TAG,	mediaCodecInfo.getName() + " support color format : " + String.format("0x%08X", colorFmt));
							}
							
							/* Unless sw codec is forced, find FormatSurface Support, just break. */
							if (!isSwCodec && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								boolean hasFormatSurface = false;
								for (int colorFmt : capabilities.colorFormats) {
									if (colorFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
										hasFormatSurface = true;
										colorFormat = colorFmt;
										break;
									}
								}
								if (hasFormatSurface) {
									break;
								}
							}
							
							/* Color format already chosen, just break. */
							if (colorFormat > 0 ) {
								break;
							}
						}
					}
				}
				
				if (colorFormat!=0) { /* 优先使用硬编码 */
					try {
						encoder = MediaCodec.createEncoderByType(MIME_TYPE);
						return new H264Encoder(encoder, colorFormat, width, height, bitrate, frameRate, keyFrameIntervalSec);
					} catch (Exception e) {
						LogManager.DumpException(e);
						if (encoder != null) {
							encoder.release();
						}
					}
				} else { /* 硬编码失败，使用软编码 */
					/* x264 init */
					int ret = x264.open(width, height, frameRate);
					if (ret<0) {
						return null;
					}
					return new H264Encoder(null, colorFormat, width, height, bitrate, frameRate, keyFrameIntervalSec);
				}
			}
		}
		
		return null;
	}
	
	public boolean isHWEncode() {
		return !mSwEncode;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public byte[] getSPS() {
		return mSPS;
	}
	
	public byte[] getPPS() {
		return mPPS;
	}
	
	/**
	 * Blocks until the output thread exits, and in software mode the input thread too, before
	 * x264.close(), so no encode call runs after close. Calling this from a frame listener would
	 * wait forever, because that listener runs on the output thread this loop waits for.
	 */
	public void release() {
		mStop.set(true);
		while (mOutputFrameThread != null) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mSwEncode) {
			while (mInputFrameThread!=null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			x264.close();
		} else {
			mEncoder.flush();
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
			mMediaFormat = null;
			mBufferInfo = null;
			mSurfaceRect = null;
			mSurfacePaint = null;
			if (mSurface != null) {
				mSurface.release();
			}
			mSurface = null;
		}
		mSPS = null;
		mPPS = null;
		mInputFrameQueue.clear();
		mOutputFrameQueue.clear();
		mEventListenerList.clear();
		System.gc();
	}

	/**
	 * Software mode always returns true. Hardware mode returns false when the canvas cannot be
	 * locked. Each hardware call drains at most one output buffer without waiting, so output only
	 * advances while encode() keeps being called.
	 */
	public boolean encode(final Bitmap bitmap) {
		boolean ret = true;
		if (mSwEncode) {
			/* Alloc frame */
			ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(byteBuffer);
			byteBuffer.rewind();
			byte[] frameData = byteBuffer.array();
			/* Add "input" frame to input frame queue */
			final VideoFrame frame = new VideoFrame();
			frame.mFrameData = frameData;
			// Milliseconds times 1000 gives microseconds.
			frame.mTimestampUs = System.currentTimeMillis() * 1000;
			frame.mDurationUs = 0;
			synchronized (mInputFrameQueueLock) {
				// Drops the oldest entries so that, with the new frame, two or fewer wait. When
				// x264 falls behind, frames are skipped instead of piling up.
				while (mInputFrameQueue.size()>1) {
					mInputFrameQueue.remove(0);
				}
				mInputFrameQueue.add(frame);
			}
		} else {
			if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					/* Input Surface */
					try {
						// API 23 and above uses a hardware canvas; older levels lock the rectangle
						// covering the whole frame.
						Canvas canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mSurface.lockHardwareCanvas() : mSurface.lockCanvas(mSurfaceRect);
						if (canvas==null) {
							return false;
						}
						canvas.drawBitmap(bitmap, null, mSurfaceRect, mSurfacePaint);
						mSurface.unlockCanvasAndPost(canvas);
					} catch (Surface.OutOfResourcesException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			// A zero timeout returns at once with an info code when no output is ready.
			int bufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
			switch (bufferIndex) {
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				/* set sps pps */
				mMediaFormat = mEncoder.getOutputFormat();
				// The codec-specific data buffers of the output format hold SPS and PPS. Each
				// array is sized from the buffer's backing array.
				ByteBuffer bufferSPS = mMediaFormat.getByteBuffer("csd-0");
				if (bufferSPS!=null) {
					mSPS = new byte[bufferSPS.array().length];
					bufferSPS.get(mSPS, 0, mSPS.length);
				}
				ByteBuffer bufferPPS = mMediaFormat.getByteBuffer("csd-1");
				if (bufferPPS!=null) {
					mPPS = new byte[bufferPPS.array().length];
					bufferPPS.get(mPPS, 0, mPPS.length);
				}
				fireOnMediaFormatChange();
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				break;
			default:
				if (bufferIndex >= 0) {
					// Config buffers are skipped because SPS and PPS were already taken from the
					// format change.
					boolean isConfig = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0; 
					if (!isConfig) {
						ByteBuffer buffer = mEncoder.getOutputBuffers()[bufferIndex];
						buffer.position(mBufferInfo.offset);
						buffer.limit(mBufferInfo.offset + mBufferInfo.size);
						/* Alloc frame */
						byte[] frameData = new byte[mBufferInfo.size]; 
						buffer.get(frameData, 0, mBufferInfo.size);
						/* replace the 4-byte start code with the big-endian NALU length */
						int nPacketLen = frameData.length - 4;
						frameData[0] = (byte) ((nPacketLen & 0xFF000000) >> 24);
						frameData[1] = (byte) ((nPacketLen & 0x00FF0000) >> 16);
						frameData[2] = (byte) ((nPacketLen & 0x0000FF00) >> 8);
						frameData[3] = (byte) ((nPacketLen & 0x000000FF));
						/* Add "output" frame to output frame queue */
						VideoFrame frame = new VideoFrame();
						frame.mFrameData = frameData;
						frame.mTimestampUs = mBufferInfo.presentationTimeUs;
						// A zero presentation time is replaced with wall-clock microseconds.
						if (frame.mTimestampUs==0) { /* No presentation time, use the current time */
							frame.mTimestampUs = System.currentTimeMillis() * 1000;
						}
						frame.mDurationUs = 0;
						frame.mIsKeyFrame = isKeyFrame(frameData);
						synchronized (mOutputFrameQueueLock) {
							mOutputFrameQueue.add(frame);
						}
					}
					// Every dequeued buffer goes back to the codec, config buffers included.
					mEncoder.releaseOutputBuffer(bufferIndex, false);
				}
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Reads the low four bits of the byte after the 4-byte prefix, so the data must be at least 5
	 * bytes long. For example, 0x41 gives 1 and returns false, while 0x65 gives 5 and returns
	 * true. Any value other than 1 counts as a key frame.
	 */
	static boolean isKeyFrame(final byte[] nalu) {
		boolean ret = false;
		int nalType = nalu[4]&0xf;  
		if (nalType!=1) {
			ret = true; 
		}
		return ret;
	}
	
	/**
	 * A unit is returned only once the next start code closes it, with a start code in front. For
	 * example, in 00 00 00 01 67 … 00 00 00 01 68 …, the second code closes the type-7 unit and
	 * returns its bytes. A 3-byte code counts only when types 5 or 6 follow, and the scan stops 5
	 * bytes before the end. It returns null when no matching unit is found.
	 */
	private static byte[] parseSPSPPS(final byte[] frame, boolean isSPS){
		byte[] ret = null;
		int unitType = 0;
		int offset = 0;
		int start = 0;
		for(int i=0; i<frame.length-5; i++){
			if(frame[i]==0 && frame[i+1]==0 && frame[i+2]==0 && frame[i+3]==1){
				offset = i + 4;
				// unitType holds the low four bits of the header of the unit that began at start. H.264
				// types 7 and 8 are SPS and PPS. The unit ends at i - 1, just before this start
				// code.
				int nalType = frame[offset]&0xf;
				if (unitType==7 && isSPS){
					ret = genFrame(frame, start, i - 1, false);
					break;
				} else if(unitType==8 && !isSPS){
					ret = genFrame(frame, start, i - 1, false);
					break;
				}
				// Jumping to the header byte makes the loop's increment skip it.
				i = offset;
				start = offset;
				unitType = nalType;
			} else if (frame[i]==0 && frame[i+1]==0 && frame[i+2]==1){
				offset = i + 3;
				int nalType = frame[offset]&0xf;
				if(nalType==5 || nalType==6){
					if (unitType==7 && isSPS){
						ret = genFrame(frame, start, i - 1, false);
						break;
					} else if(unitType==8 && !isSPS){
						ret = genFrame(frame, start, i - 1, false);
						break;
					}
					i = offset;
					start = offset;
					unitType = nalType;
				}
			}
		}

		return ret;
	}
	
	/**
	 * For example, SPS, PPS and IDR units behind 4-byte codes yield one frame. At the PPS and IDR
	 * codes the previous unit is not type 5, so nothing is emitted. After the loop, the IDR unit
	 * runs to the end of the buffer and gets a length prefix. A type-1 unit behind a 4-byte code
	 * takes the rest of the buffer and ends the scan.
	 */
	private static List<VideoFrame> parsePureFrame(final byte[] frame) {
		List<VideoFrame> frames = new ArrayList<VideoFrame>();
		int unitType = 0;
		int offset = 0;
		boolean hasFrame = false;
		for (int i=0; i<frame.length - 5; i++) {
			if (frame[i]==0 && frame[i + 1]==0 && frame[i + 2]==0 && frame[i + 3]==1){
				int naluOffset = i + 4;
				int nalType = frame[naluOffset] & 0xf;
				if (hasFrame && unitType==5){
					VideoFrame typeFrame = new VideoFrame();
					typeFrame.mFrameData = genFrame(frame, offset, i - 1, true);
					typeFrame.mIsKeyFrame = unitType==5;
					frames.add(typeFrame);
				}
				
				if (nalType==1) {
					VideoFrame typeFrame = new VideoFrame();
					typeFrame.mFrameData = genFrame(frame, naluOffset, frame.length - 1, true);
					typeFrame.mIsKeyFrame = unitType==5;
					frames.add(typeFrame);
					hasFrame = false;
					break;
				}
				
				offset = naluOffset;
				i = naluOffset;
				unitType = nalType;
				hasFrame = true; 
			} else if (frame[i]==0 && frame[i + 1]==0 && frame[i + 2]==1) {
				int naluOffset = i + 3;
				int nalType = frame[naluOffset] & 0xf;
				if (nalType==5){
					if (hasFrame && unitType==5){
						VideoFrame typeFrame = new VideoFrame();
						typeFrame.mFrameData = genFrame(frame, offset, i - 1, true);
						typeFrame.mIsKeyFrame = unitType==5;
						frames.add(typeFrame);
					}
					
					if (nalType==1) {
						VideoFrame typeFrame = new VideoFrame();
						typeFrame.mFrameData = genFrame(frame, naluOffset, frame.length - 1, true);
						typeFrame.mIsKeyFrame = unitType==5;
						frames.add(typeFrame);
						break;
					}
					
					offset = naluOffset;
					i = naluOffset;
					unitType = nalType;
					hasFrame = true;
				}
			}
		}

		// Emits the unit opened by the last start code seen, up to the end of the buffer.
		if (hasFrame){
			VideoFrame typeFrame = new VideoFrame();
			typeFrame.mFrameData = genFrame(frame, offset, frame.length - 1, true);
			typeFrame.mIsKeyFrame = unitType==5;
			frames.add(typeFrame);
		}
		
		return frames;
	}

	/* Copies frame[offset..end] (inclusive) behind a 4-byte header: start code, or NALU length if isNalu */
	private static byte[] genFrame(final byte[] frame, int offset, int end, boolean isNalu){
		// end is an inclusive end index, so end - offset + 1 payload bytes are copied behind 4
		// header bytes. With offset 4 and end 99, that is 96 payload bytes in a 100-byte array.
		int size = end - offset + 1 + 4;
		byte[] ret = new byte[size];
		ret[0] = 0;
		ret[1] = 0;
		ret[2] = 0;
		ret[3] = 1;
		// The length overwrites the start code. For example, 96 payload bytes become 00 00 00 60.
		// Callers must pass end below frame.length and offset at most end + 1.
		if(isNalu){
			int payloadSize = ret.length - 4;
			ret[0] = (byte) ((payloadSize&0xff000000)>>24);
			ret[1] = (byte) ((payloadSize&0xff0000)>>16);
			ret[2] = (byte) ((payloadSize&0xff00)>>8);
			ret[3] = (byte) ((payloadSize&0xff));
		}
		System.arraycopy(frame, offset, ret, 4, ret.length-4);
		return ret;
	}
	
	/**
	 * Holds raw pixel copies on the input queue, and length-prefixed encoded data on the output
	 * queue.
	 */
	private static class VideoFrame {
		public byte[] mFrameData = null;
		public long mTimestampUs = 0;
		public long mDurationUs = 0;
		public boolean mIsKeyFrame = false;
	}
}

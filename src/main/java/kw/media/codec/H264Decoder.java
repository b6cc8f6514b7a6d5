/*
 * Decodes an H.264 stream with an Android MediaCodec and renders the frames to a SurfaceView's
 * surface. create checks the size and configures the codec on the surface. The constructor starts
 * the codec together with an output thread that releases each decoded buffer for rendering, can
 * pause between frames, and reports the real size on a format change. Callers feed encoded data
 * through addVideoData, which shifts timestamps to start at zero. Release stops the output thread
 * before stopping and releasing the codec.
 */
package kw.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.utils.LogManager;

public class H264Decoder {

    private static final String LOG_TAG = H264Decoder.class.getSimpleName();

    public static final String MIME_TYPE = "video/avc";

    private MediaCodec mMediaCodec = null;

    /**
     * Holds -1 until the first frame is queued; that frame's time is then subtracted from every
     * later one, and it is set only once per instance.
     */
    private long mBaseTime = -1;

    private MediaCodec.BufferInfo mPresentationInfo = new MediaCodec.BufferInfo();

    /**
     * These defaults are replaced by the create arguments, and later by the output format once the
     * codec reports it.
     */
    private int mVideoWidth = 1920;
    private int mVideoHeight = 1080;
    /**
     * Milliseconds to wait before rendering each decoded frame; 0 means no wait.
     */
    private int mRenderIntervalMs = 0;

    /**
     * Volatile so that Release sees the thread set it to null on exit.
     */
    private volatile Thread mOutputThread = null;
    private AtomicBoolean mStopOutputThread = new AtomicBoolean(false);

    /**
     * OnInitDone runs on the output thread.
     */
    private List<IDecodeEventListener> mDecodeEventListenerList = new ArrayList<>();
    public void AddDecodeEventListener(IDecodeEventListener listener) {
        mDecodeEventListenerList.add(listener);
    }
    public void RemoveDecodeEventListener(IDecodeEventListener listener) {
        mDecodeEventListenerList.remove(listener);
    }
    private void FireOnInitDone() {
        for (int index = 0; index < mDecodeEventListenerList.size(); index++) {
            mDecodeEventListenerList.get(index).OnInitDone();
        }
    }

    /**
     * Returns null for a non-positive width or height. It also returns null when creating or
     * configuring the codec throws; that exception is logged and the codec released. Input buffers
     * are sized for 1000 KiB.
     */
    public static H264Decoder create(SurfaceView surfaceView, int videoWidth, int videoHeight, int renderIntervalMs) {
        MediaCodec mediaCodec = null;
        try {
            if ((videoWidth <= 0) || (videoHeight <= 0)) {
                return null;
            }

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000 * 1024);

            mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mediaCodec.configure(mediaFormat, surfaceView.getHolder().getSurface(), null, 0);
            return new H264Decoder(mediaCodec, videoWidth, videoHeight, renderIntervalMs);
        }
        catch (Exception e) {
            LogManager.DumpException(e);
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            return null;
        }
    }

    private H264Decoder(MediaCodec avcDecoder, int videoWidth, int videoHeight, int renderIntervalMs) {
        mMediaCodec = avcDecoder;
        mMediaCodec.start();

        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mRenderIntervalMs = renderIntervalMs;

        // Polls output without blocking and sleeps 1 ms per pass. An exception, such as a codec in
        // its error state, is logged and ends the loop.
        mOutputThread = new Thread() {
            @Override
            public void run() {
                while (!mStopOutputThread.get()) {
                    try {
                        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mPresentationInfo, 0);
                        switch (outputBufferIndex) {
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                MediaFormat mediaFormat = mMediaCodec.getOutputFormat();
                                // The decoder's output size can differ from the requested one;
                                // listeners learn it through OnInitDone.
                                mVideoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                                mVideoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                FireOnInitDone();
                                break;
                            }
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                // Ignore this signal.
                                break;
                            default: {
                                // With an interval of 33 ms, each rendered frame takes at least 33
                                // ms plus the 1 ms pass sleep, which caps output at about 29
                                // frames per second.
                                if (mRenderIntervalMs != 0) {
                                    Thread.sleep(mRenderIntervalMs);
                                }
                                // Passing true renders the buffer to the configured surface as it
                                // is released.
                                mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                break;
                            }
                        }
                        Thread.sleep(1);
                    }
                    catch (Exception e) {
                        LogManager.DumpException(e);
                        break;
                    }
                }
                mOutputThread = null;
            }
        };
        mOutputThread.start();
    }

    /**
     * Waits for the output thread to exit, polling every 10 ms, and skips the wait if the thread
     * already ended after an exception. Exceptions from stop are ignored so the codec is still
     * released. A second call finds both fields null and does nothing.
     */
    public void Release() {
        if (mOutputThread != null) {
            mStopOutputThread.set(true);
            while (mOutputThread != null) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            }
            catch (Exception e) {
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    public int GetVideoWidth() {
        return mVideoWidth;
    }

    public int GetVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Copies videoLength bytes into one input buffer, waiting up to 400 ms, and queues it with no
     * flags. Input is ignored when videoLength is not positive, and the data is dropped with a log
     * line when no buffer frees up in time. Any exception, including one from a call made after
     * Release, is logged and swallowed.
     */
    public void addVideoData(byte[] videoData, int videoLength, long presentationTimeUs, boolean isKeyFrame) {
        if (videoLength <= 0) {
            return;
        }

        try {
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(400 * 1000);
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = mMediaCodec.getInputBuffers()[inputBufferIndex];
                buffer.put(videoData, 0, videoLength);
                // The first timestamp becomes the base, so queued times start at 0. For example,
                // with base 5000000, a frame at 5033333 is queued at 33333.
                if (mBaseTime == -1) {
                    mBaseTime = presentationTimeUs;
                }
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, videoLength, (presentationTimeUs - mBaseTime), 0);
            }
            else {
                LogManager.DumpError(LOG_TAG, "No Available InputBuffer");
            }
        }
        catch (Exception e) {
            LogManager.DumpException(e);
        }
    }

    public interface IDecodeEventListener extends EventListener {
        void OnInitDone();
    }
}

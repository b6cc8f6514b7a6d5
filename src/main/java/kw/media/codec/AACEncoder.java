/*
 * Encodes raw PCM audio to AAC with an Android MediaCodec and passes each encoded frame to
 * registered listeners from a separate delivery thread. create checks the parameters and that some
 * encoder supports AAC, then builds the instance; the constructor configures and starts both the
 * codec and the delivery thread. Each encode call feeds one input buffer and drains at most one
 * output buffer. Encoded frames go into a locked queue that the delivery thread empties, while the
 * codec config bytes are kept for getConfig and announced by a format-change callback. release
 * stops the delivery thread before shutting the codec down, and after that encode returns false.
 */
package kw.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.utils.LogManager;

public class AACEncoder {

    private static final String LOG_TAG = AACEncoder.class.getSimpleName();

    public static final String MIME_TYPE = "audio/mp4a-latm";
    private MediaCodec mEncoder = null;
    private MediaFormat mMediaFormat = null;

    private int mSampleRate = 0;
    private int mChannelCount = 0;
    /**
     * Maximum input bytes per encode call; it also sets KEY_MAX_INPUT_SIZE and feeds the per-frame
     * duration.
     */
    private int mFrameSize = 0;

    /**
     * Two-byte csd-0 codec config, taken from the output format on a format change or generated
     * when the first encoded frame arrives without one; null until then and after release.
     */
    private byte[] mConfig = null;

    /**
     * Duration attached to every delivered frame, computed once in the constructor.
     */
    private long mFrameDurationUs = 0;

    private MediaCodec.BufferInfo mBufferInfo = null;

    /**
     * Set by release; it ends the delivery loop and makes encode return false.
     */
    private AtomicBoolean mStop = new AtomicBoolean(false);
    /**
     * Guards mFrameQueue, which encode fills on the caller's thread and the delivery thread
     * empties oldest first.
     */
    private Object mFrameQueueLock = new Object();
    private List<AudioFrame> mFrameQueue = new ArrayList<>();
    /**
     * One encoded frame waiting for delivery; encode always queues it with timestamp 0.
     */
    private class AudioFrame {
        public byte[] mFrameData = null;
        public long mTimestampUs = 0;
        public long mDurationUs = 0;
    }

    /**
     * Volatile so that release sees the delivery thread set it to null when its loop ends; release
     * spins until then.
     */
    private volatile Thread mFrameThread = null;

    /**
     * Listeners are called in the order they were added: OnAudioMediaFormatChange on the thread
     * calling encode, OnAudioFrameOut on the delivery thread.
     */
    private List<IAACEncoderEventListener> mEventListenerList = new ArrayList<>();
    public void AddEventListener(IAACEncoderEventListener listener) {
        mEventListenerList.add(listener);
    }
    public void RemoveEventListener(IAACEncoderEventListener listener) {
        mEventListenerList.remove(listener);
    }
    private void fireOnMediaFormatChange() {
        for (int index = 0; index < mEventListenerList.size(); index++) {
            mEventListenerList.get(index).OnAudioMediaFormatChange();
        }
    }
    private void fireOnFrameOut(byte[] frameData, long timestampUs, long durationUs) {
        for (int index = 0; index < mEventListenerList.size(); index++) {
            mEventListenerList.get(index).OnAudioFrameOut(frameData, timestampUs, durationUs);
        }
    }

    /**
     * Returns null after logging in these cases: the sample rate is not positive, the channel
     * count is not 1 or 2, the frame size is outside 1 byte to 500 KiB, or no encoder lists the
     * AAC type. It also returns null when creating or configuring the codec throws, and in that
     * case it releases the codec first.
     */
    public static AACEncoder create(int sampleRate, int channelCount, int frameSize) {
        if (sampleRate <= 0) {
            LogManager.DumpError(LOG_TAG, "sample rate error...");
            return null;
        }
        if ((channelCount <= 0) || (channelCount > 2)) {
            LogManager.DumpError(LOG_TAG, "channel count error...");
            return null;
        }
        if ((frameSize <= 0) || (frameSize > 500 * 1024)) {
            LogManager.DumpError(LOG_TAG, "frame size error...");
            return null;
        }

        MediaCodecInfo codecInfo = null;
        // Finds the first encoder that lists the AAC type. The match is used only to confirm
        // support and log its name, because createEncoderByType makes its own choice. Every type
        // of each scanned encoder is logged, even after the match.
        for (int index = 0; index < MediaCodecList.getCodecCount(); ++index) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(index);
            if (mediaCodecInfo.isEncoder()) {
                String[] types = mediaCodecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; ++j) {
                    LogManager.DumpDebug(LOG_TAG, mediaCodecInfo.getName() + " support codec : " + types[j]);
                    if (types[j].equals(MIME_TYPE)) {
                        codecInfo = mediaCodecInfo;
                    }
                }

                if (codecInfo != null) {
                    break;
                }
            }
        }
        if (codecInfo == null) {
            LogManager.DumpDebug(LOG_TAG, "codec not supporting " + MIME_TYPE);
            return null;
        }

        LogManager.DumpDebug(LOG_TAG, "using codec : " + codecInfo.getName());

        MediaCodec mediaCodec = null;
        try {
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            // The constructor configures and starts the codec, so a failure there is also caught
            // below.
            return new AACEncoder(mediaCodec, sampleRate, channelCount, frameSize);
        }
        catch (Exception e) {
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            return null;
        }
    }

    private AACEncoder(MediaCodec mediaCodec, int sampleRate, int channelCount, int frameSize) {
        mBufferInfo = new MediaCodec.BufferInfo();

        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mFrameSize = frameSize;
        // Bytes per second are sampleRate × channels × 2 bytes per sample, and the quotient is
        // truncated before doubling. For example, 4096 bytes at 44100 Hz stereo gives 4096000000 /
        // 176400 = 23219, then × 2 = 46438 µs.
        mFrameDurationUs = mFrameSize * 1000000L / ((long) mSampleRate * mChannelCount * 2L) * 2L;

        mMediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, mChannelCount);
        // Sets a bit rate of 65536 bps with the HE-AAC profile; each input buffer holds at most
        // mFrameSize bytes.
        mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
        mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
        mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mFrameSize);

        mEncoder = mediaCodec;
        mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();

        // Polls the queue every millisecond and removes the oldest frame under the lock. Listeners
        // are called after the lock is released, so encode is not held up while they run. On exit
        // it clears mFrameThread, which release waits for.
        mFrameThread = new Thread() {
            @Override
            public void run() {
                while (!mStop.get()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    AudioFrame frame = null;
                    synchronized (mFrameQueueLock) {
                        if (!mFrameQueue.isEmpty()) {
                            frame = mFrameQueue.remove(0);
                        }
                    }

                    if (frame != null) {
                        fireOnFrameOut(frame.mFrameData, frame.mTimestampUs, frame.mDurationUs);
                        // Drops the frame's reference to its data once it has been delivered.
                        frame.mFrameData = null;
                    }
                }
                mFrameThread = null;
            }
        };
        mFrameThread.start();
    }

    public int getSampleRate() {
        return mSampleRate;
    }
    public byte[] getConfig() {
        return mConfig;
    }
    /**
     * The delivery thread must exit before the codec is torn down. Frames still queued at that
     * point are discarded by clear, and all listeners are removed.
     */
    public void release() {
        mStop.set(true);
        while (mFrameThread != null) {
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mEncoder.flush();
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
        mMediaFormat = null;
        mBufferInfo = null;
        mFrameQueue.clear();
        mEventListenerList.clear();
        mConfig = null;
        System.gc();
    }

    /**
     * Copies frameData into one codec input buffer, waiting up to 10 ms, with presentation time 0.
     * It then waits up to 10 ms for one output buffer. If no input buffer is free, the data is not
     * queued, yet the method still drains and returns true. Data longer than the input buffer
     * makes put throw BufferOverflowException.
     */
    public boolean encode(byte[] frameData) {
        if (mStop.get()) {
            return false;
        }

        int inputBufferIndex = mEncoder.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer buffer = mEncoder.getInputBuffers()[inputBufferIndex];
            byte[] inFrameData = new byte[frameData.length];
            System.arraycopy(frameData, 0, inFrameData, 0, frameData.length);
            buffer.put(inFrameData);
            mEncoder.queueInputBuffer(inputBufferIndex, 0, inFrameData.length, 0, 0);
        }

        int outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
        switch (outputBufferIndex) {
            // The bytes of the output format's csd-0 are copied into mConfig before listeners are
            // told the format changed.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                mMediaFormat = mEncoder.getOutputFormat();

                // On newer API levels, override csd-0 with an AAC LC config at the HE-AAC core
                // rate, half the sample rate, and the configured channel count
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    // For 44100 Hz this passes 22050, which the table maps. A rate such as 8000
                    // halves to 4000, which is not listed, so its rate bits stay zero.
                    byte[] config = GenAudioConfig((byte) MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate / 2, mChannelCount);
                    // Absolute puts leave the position at 0, so the read below starts at the first
                    // byte.
                    ByteBuffer csd0 = ByteBuffer.allocate(2);
                    csd0.put(0, config[0]);
                    csd0.put(1, config[1]);
                    mMediaFormat.setByteBuffer("csd-0", csd0);
                }

                ByteBuffer buffer = mMediaFormat.getByteBuffer("csd-0");
                if (buffer != null) {
                    // The length comes from the backing array, so for the two-byte buffer built
                    // above mConfig holds exactly two bytes.
                    mConfig = new byte[buffer.array().length];
                    buffer.get(mConfig, 0, mConfig.length);
                }

                fireOnMediaFormatChange();
                break;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // Ignore this signal.
                break;
            default: {
                if (outputBufferIndex >= 0) {
                    // If an encoded buffer arrives before any format change, a config for AAC LC
                    // at the full sample rate is generated instead, and listeners are told once.
                    if (mConfig == null) {
                        mConfig = GenAudioConfig((byte) MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, mChannelCount);
                        fireOnMediaFormatChange();
                    }

                    ByteBuffer buffer = mEncoder.getOutputBuffers()[outputBufferIndex];
                    // Limits the buffer to the valid region that BufferInfo reports before copying
                    // it out.
                    buffer.position(mBufferInfo.offset);
                    buffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    byte[] outFrameData = new byte[mBufferInfo.size];
                    buffer.get(outFrameData, 0, mBufferInfo.size);

                    AudioFrame frame = new AudioFrame();
                    frame.mFrameData = outFrameData;
                    // Codec-config buffers are released without being queued; every other frame
                    // goes out with timestamp 0 and the fixed duration.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        frame.mTimestampUs = 0;
                        frame.mDurationUs = mFrameDurationUs;
                        synchronized (mFrameQueueLock) {
                            mFrameQueue.add(frame);
                        }
                    }
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
                break;
            }
        }

        return true;
    }

    /***
     * Generates a codec-config "frame" with hardcoded byte values
     * which can be used as "csd-0" info.
     *
     * @param oType         2 = AAC LC (Low Complexity).  Can be changed for other types.
     *
     * @param sRate         sample-rate e.g. 22050, 44100, 48000
     *
     * @param channelCount  2 = stereo, 1 = mono
     *
     * @return              byte array can be used as codec-config "frame"
     */
    public static byte[] GenAudioConfig(byte oType, int sRate, int channelCount) {
        // ORs fields into two bytes. The object type is shifted left 3 in the first byte. A rate
        // index is split between the low three bits of the first byte and the top bit of the
        // second. The channel count sits at bits 3–4 of the second byte. For example, type 2 at
        // 44100 Hz stereo gives 0x12, 0x10.
        byte[] config = new byte[] { 0, 0 };

        config[0] |= (oType << 3);

        switch (sRate) {
            case 88200:
                config[1] |= (0x80);
                break;
            case 64000:
                config[0] |= (0x1);
                break;
            case 48000:
                config[0] |= (0x1);
                config[1] |= (0x80);
                break;
            case 44100:
                config[0] |= (0x2);
                break;
            case 32000:
                config[0] |= (0x2);
                config[1] |= (0x80);
                break;
            case 24000:
                config[0] |= (0x3);
                break;
            case 22050:
                config[0] |= (0x3);
                config[1] |= (0x80);
                break;
            case 16000:
                config[0] |= (0x4);
                break;
            case 12000:
                config[0] |= (0x4);
                config[1] |= (0x80);
                break;
            case 11025:
                config[0] |= (0x5);
                break;
            case 8000:
                config[0] |= (0x5);
                config[1] |= (0x80);
                break;
            case 7350:
                config[0] |= (0x6);
                break;
            // Rates that are not listed, such as 96000, leave the rate bits zero.
            default:
                break;
        }

        switch (channelCount) {
            case 1:
                config[1] |= (0x08);
                break;  // mono
            case 2:
                config[1] |= (0x10);
                break;   // stereo
            // Other channel counts leave the channel bits zero; create allows only 1 or 2.
            default:
                break;
        }

        return config;
    }

    /**
     * OnAudioFrameOut receives a new array for each frame.
     */
    public interface IAACEncoderEventListener extends EventListener {
        void OnAudioMediaFormatChange();
        void OnAudioFrameOut(byte[] frameData, long timestampUs, long durationUs);
    }
}

/*
 * Writes video and audio into a series of numbered MP4 files. Frames come either as ready
 * H.264/AAC data or as bitmaps and PCM that an H264Encoder or AACEncoder turns into such data. The
 * expected call order is open, then a video and/or audio setup method, then the matching add
 * method for each frame, and finally close. Frames go into two FrameBuffer queues, and one worker
 * thread per track drains its queue, rebases timestamps and writes samples to the native muxer
 * under mMuxerLocker. The video worker switches to a new file at a key frame once the estimated
 * byte count reaches the cut length. Errors and each new whole second of duration are reported to
 * the listener on fresh threads.
 */
package kw.media.recoder;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;

import java.util.EventListener;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.jni.mp4muxer.GoogleMP4v2Muxer;
import kw.media.codec.AACEncoder;
import kw.media.codec.H264Encoder;
import kw.utils.FrameBuffer;
import kw.utils.LogManager;
import kw.utils.ThreadManager;

public class MP4Recorder
{
    //================================================================================
    // Consts
    //================================================================================
    private static final String LOG_TAG = MP4Recorder.class.getSimpleName();

    /**
     * mFileLength starts from this value for each new file, as a fixed overhead counted before any
     * sample bytes.
     */
    private static final long FILE_LEN_BASIC = 10 * 1024;           // 10K
    /**
     * Lower clamp for the cut length in open, so a request below 10,000,000 bytes is raised to
     * this value.
     */
    private static final long FILE_LEN_MIN = 10 * 1000000;          // 10M
    /**
     * Upper clamp for the cut length in open, so larger requests are lowered to 2,000,000,000
     * bytes.
     */
    private static final long FILE_LEN_MAX = 2000 * 1000000L;       // 2G
    /**
     * Added to mFileLength together with each written sample's byte count, so the estimate grows
     * by the sample's size plus 128 per sample.
     */
    private static final long FILE_LEN_FRAME = 128;                 // 128Byte

    //================================================================================
    // Recording Mode
    //================================================================================
    private static final int RECORDING_MODE_MUX_ONLY = 0;
    /**
     * MUX_ONLY means the caller hands in encoded frames that go straight to the queue.
     * ENCODE_THEN_MUX means a local encoder makes the frames and its output callback queues them.
     */
    private static final int RECORDING_MODE_ENCODE_THEN_MUX = 1;

    //================================================================================
    // Recording State
    //================================================================================
    private int mVideoRecordingMode = RECORDING_MODE_MUX_ONLY;
    /**
     * The add methods check these modes. Raw adds need ENCODE_THEN_MUX and encoded adds need
     * MUX_ONLY; any other call returns false.
     */
    private int mAudioRecordingMode = RECORDING_MODE_MUX_ONLY;

    //================================================================================
    // Video Encoder
    //================================================================================
    private Object mVideoLocker = new Object();
    /**
     * mVideoLocker guards mVideoEncoder, so close cannot release the encoder while addVideoRawData
     * is in encode.
     */
    private H264Encoder mVideoEncoder = null;

    //================================================================================
    // Audio Encoder
    //================================================================================
    private Object mAudioLocker = new Object();
    /**
     * mAudioLocker guards mAudioEncoder, so close cannot release it while addAudioRawData is in
     * encode.
     */
    private AACEncoder mAudioEncoder = null;

    //================================================================================
    // Muxer
    //================================================================================
    private Object mMuxerLocker = new Object();
    /**
     * The muxer is initialised once in the constructor. Each opened file is then addressed through
     * mMP4MuxerID.
     */
    private GoogleMP4v2Muxer mMP4Muxer = new GoogleMP4v2Muxer();
    /**
     * Handle of the open file. It is -1 when no file is open, and open and checkFileLen treat a
     * returned 0 as failure.
     */
    private long mMP4MuxerID = -1L;
    /**
     * Track indices come from addH264VideoTracker and addAACAudioTracker. A value of 0 is treated
     * as failure, and -1 marks a track that is not part of the recording.
     */
    private long mMP4VideoTrackerIndex = -1L;
    private long mMP4AudioTrackerIndex = -1L;

    //================================================================================
    // Recording State
    //================================================================================
    private boolean mIsRecording = false;
    /**
     * mIsRecording is set by open and gates every public call. mIsInternalRecording stays false
     * until the track formats are registered, and the worker threads skip writing while it is
     * false.
     */
    private boolean mIsInternalRecording = false;

    //================================================================================
    // Media Settings
    //================================================================================
    private boolean mIncludeVideo = false;
    /**
     * The include flags block a second setup of the same track. The ready flags mean the muxer
     * track has been added, and the worker threads wait on them through mIsInternalRecording.
     */
    private boolean mIncludeAudio = false;
    private boolean mIsVideoReady = false;
    private boolean mIsAudioReady = false;

    //================================================================================
    // Media Frame Data
    //================================================================================
    private FrameBuffer mVideoFrameQueue = new FrameBuffer();
    /**
     * The add methods or the encoder output callbacks fill these queues, and the matching worker
     * thread pops from each one.
     */
    private FrameBuffer mAudioFrameQueue = new FrameBuffer();

    //================================================================================
    // Threading
    //================================================================================
    private ThreadManager mThreadManager = new ThreadManager();

    //================================================================================
    // File Name and Length
    //================================================================================
    private String mFilePath = null;
    /**
     * Base folder and name passed to open. genFilePathName joins them with mFileIndex for each
     * file.
     */
    private String mFileName = null;
    private String mFileAbsPathName = null;
    /**
     * mFileCutLength is the clamped size at which the video thread starts a new file. mFileLength
     * is the running size estimate for the current file.
     */
    private long mFileCutLength = 0; // in bytes
    private long mFileLength = 0;    // in bytes
    /**
     * genFilePathName increments this before use, so numbering starts at 1 and open resets it to
     * 0.
     */
    private int mFileIndex = 0;

    //================================================================================
    // Configuration
    //================================================================================
    private boolean mEnableTimestampCorrection = false;

    //================================================================================
    // Video Configuration
    //================================================================================
    private int mVideoWidth = 0;
    /**
     * Dimensions passed to addH264VideoTracker. They are also reused when checkFileLen re-adds the
     * track to a later file.
     */
    private int mVideoHeight = 0;
    /**
     * The video thread uses this to derive a frame duration when a frame carries none, and
     * replaces it with the measured rate once that rate is nonzero.
     */
    private float mVideoFPS = 0;
            // RAW-encoding: 设置mVideoFPS作为stts参考
    private byte[] mVideoSps = null;
    /**
     * SPS and PPS are kept so that each new file made by checkFileLen gets the same H.264 track
     * setup.
     */
    private byte[] mVideoPps = null;

    //================================================================================
    // Audio Configuration
    //================================================================================
    private int mAudioSampleRate = 0;
    private int mAudioChannelCount = 0;
    /**
     * Samples per AAC frame. This is passed to addAACAudioTracker and also used to compute a
     * default audio frame duration.
     */
    private int mAudioSampleCountPerFrame = 0;
    /**
     * When set, the audio thread drops frames stamped before the video base and pauses while the
     * audio time runs ahead of the video time.
     */
    private boolean mIsEnableAVSync = false;
    /**
     * AAC config bytes used when adding the audio track, and again for each new file.
     */
    private byte[] mAudioConfig = null;

    //================================================================================
    // PTime
    //================================================================================
    private long mVideoPTimePreFileUs = 0L;
    /**
     * Timestamp of the first key frame written to the current file, so that frame maps to time 0.
     * It is -1 until one arrives and is reset at each new file.
     */
    private long mVideoPTimeBaseUs = -1L;
    /**
     * Video time of the last frame in the current file, measured from mVideoPTimeBaseUs.
     */
    private long mVideoPTimeUs = 0L;
    /**
     * Total audio time, summed from frame durations. Unlike the video time it is not reset when a
     * new file starts.
     */
    private long mAudioPTimeUs = 0L;

    //================================================================================
    // Real FPS
    //================================================================================
    private long mVideoRecordFPSCalTimeUs = 0;
    /**
     * Measurement window of calculateVideoFPS: the window start in µs, the frames counted so far,
     * and the last computed rate.
     */
    private int mVideoRecordFPSFrameCount = 0;
    private float mVideoRecordFPS = 0;

    //================================================================================
    // Callback
    //================================================================================
    private IMP4RecorderEventListener mEventListener = null;

    //================================================================================
    // Locks
    //================================================================================
    private Object mPrepareLocker = new Object();

    //================================================================================
    //================================================================================
    // Interface
    //================================================================================
    //================================================================================
    public interface IMP4RecorderEventListener extends EventListener
    {
        /**
         * Called on a new thread before the recorder releases itself.
         */
        void onError();
        /**
         * Called on a new thread whenever getDurationUs crosses into a new whole second.
         */
        void onDurationIncreaseOneSec(long durationUs);
    }

    /**
     * 构造函数
     */
    public MP4Recorder()
    {
        // The muxer is set up here, before open can call mMP4Muxer.open.
        mMP4Muxer.init(false);
    }

    public void release()
    {
        // Goes through close, which returns null without doing anything when no recording is open.
        // Repeated calls from failure paths are therefore allowed.
        close();
    }

    public void setListener(IMP4RecorderEventListener listener)
    {
        // Callbacks run on threads started by fireOnError and fireOnDurationIncreaseOneSec, not on
        // the caller's thread.
        mEventListener = listener;
    }

    private String genFilePathName()
    {
        // Pre-increment, so after open resets the index to 0 the first file gets suffix 1.
        ++mFileIndex;

        // For example, folder "dir", name "clip" and index 2 give "dir/clip_2.mp4".
        return mFilePath + "/" + mFileName + "_" + mFileIndex + ".mp4";
    }

    /**
     * Runs on the video thread under mMuxerLocker, only before a key frame. It closes the current
     * file and opens the next one once the estimate has reached the cut length. The estimate
     * starts at 10K, below the 10M minimum cut, so the first key frame never starts a new file.
     */
    private void checkFileLen()
    {
        // For example, with a 10,000,000 cut, each sample adds its size plus 128 bytes. The first
        // key frame seen after the total reaches 10,000,000 starts the new file, so every later
        // file begins with a key frame.
        if ( mFileLength < mFileCutLength )
        {
            return;
        }

        if ( mMP4MuxerID != -1 )
        {
            mMP4Muxer.close( mMP4MuxerID);
        }

        // The new file's estimate starts again from the fixed overhead.
        mFileLength = FILE_LEN_BASIC;

        // The current file's video time is folded into the running offset. Clearing the base makes
        // the key frame now being handled become time 0 of the new file.
        mVideoPTimePreFileUs += mVideoPTimeUs;

        mVideoPTimeUs = 0;
        mVideoPTimeBaseUs = -1;

        String filePathName = genFilePathName();

        // Opens the next numbered file. Each result below is checked against 0.
        mMP4MuxerID = mMP4Muxer.open( filePathName, mEnableTimestampCorrection );
        if ( mMP4MuxerID != 0 )
        {
            // Tracks are re-added with the stored parameters. When a track is not included its
            // index is -1, which passes the != 0 check.
            mMP4VideoTrackerIndex = !mIncludeVideo ? -1 : mMP4Muxer.addH264VideoTracker(
                    mMP4MuxerID, mVideoWidth, mVideoHeight, mVideoSps, mVideoPps);
            if (mMP4VideoTrackerIndex != 0) {
                mMP4AudioTrackerIndex = !mIncludeAudio ? -1 : mMP4Muxer.addAACAudioTracker(
                        mMP4MuxerID, mAudioSampleRate, mAudioSampleCountPerFrame, mAudioConfig);
                if (mMP4AudioTrackerIndex != 0)
                {
                    return;
                }
            }
        }

        // reach here means failure
        fireOnError();
    }

    /**
     * Returns the larger of total video time and total audio time, or -1 when not recording. For
     * example, a 60,000,000 µs offset plus 2,500,000 µs of current video against 62,400,000 µs of
     * audio gives 62,500,000.
     */
    private long getDurationUs()
    {
        if ( ! isRecording() )
        {
            return -1L;
        }

        return Math.max( mVideoPTimeUs + mVideoPTimePreFileUs, mAudioPTimeUs );
    }

    //================================================================================
    //================================================================================
    // Recording Operations
    //================================================================================
    //================================================================================
    /**
     * Open the recorder instance with file prepared for writing.
     *
     * @param filePath
     * @param fileName
     *          with incremental mechanism active, the real filename looks like: fileName_1.mp4 ~ fileName_integer.mp4
     * @param cutLength in bytes
     *          with incremental mechanism active, if cutLength < FILE_LEN_MIN, FILE_LEN_MIN will be used;
     *          if cutLength > FILE_LEN_MAX, FILE_LEN_MAX will be used.
     */
    public boolean open(String filePath, String fileName, boolean enableTimestampCorrection, long cutLength)
    {
        // A do/while(false) block lets each check break out to one shared failure path.
        boolean succeeded = true;

        do
        {
            // A second open while recording fails. Because mIsRecording is still true, the release
            // below then closes the running recording.
            if (mIsRecording)
            {
                succeeded = false;
                break;
            }

            mFilePath = filePath;
            mFileName = fileName;

            mFileIndex = 0;

            // Clamps the cut length into range. For example, 5,000,000 becomes 10,000,000 and
            // 3,000,000,000 becomes 2,000,000,000.
            if ( cutLength < FILE_LEN_MIN )
            {
                cutLength = FILE_LEN_MIN;
            }
            mFileCutLength = (cutLength > FILE_LEN_MAX) ? FILE_LEN_MAX : cutLength;
            mFileLength = FILE_LEN_BASIC;
            mEnableTimestampCorrection = enableTimestampCorrection;

            // The first file's name is stored in mFileAbsPathName, which close returns.
            mFileAbsPathName = genFilePathName();
            mMP4MuxerID = mMP4Muxer.open(mFileAbsPathName, mEnableTimestampCorrection);
            // The muxer returns 0 for a failed open.
            if (mMP4MuxerID == 0)
            {
                succeeded = false;
                break;
            }

            mIsRecording = true;

        } while (false);

        if (!succeeded)
        {
            // On a muxer open failure mIsRecording is still false, so close returns at once.
            release();
        }

        return succeeded;
    }

    /**
     * Close the recorder, inner resources will be clearly released.
     *
     * @return
     *    The absolute name of the last file.
     */
    public synchronized String close()
    {
        if (!mIsRecording)
        {
            return null;
        }

        // Once these flags are cleared, the add and setup methods reject further calls and the
        // workers stop writing.
        mIsRecording = false;
        mIsInternalRecording = false;

        {
            // The worker loops were created through mThreadManager and poll its stop flag. It is
            // released here, before the muxer they write to is closed.
            mThreadManager.Release();
            mThreadManager.Reset();

            mVideoFrameQueue.clear();
            mAudioFrameQueue.clear();
        }

        {
            // The encoders are released under their own locks, so this cannot overlap an encode
            // call in addVideoRawData or addAudioRawData.
            synchronized (mVideoLocker)
            {
                if (mVideoEncoder != null)
                {
                    mVideoEncoder.release();
                    mVideoEncoder = null;
                }
            }

            synchronized (mAudioLocker)
            {
                if (mAudioEncoder != null)
                {
                    mAudioEncoder.release();
                    mAudioEncoder = null;
                }
            }
        }

        {
            if (mMP4MuxerID != -1)
            {
                // finalize mp4 headers and close files
                mMP4Muxer.close(mMP4MuxerID);
            }
            // Resetting the handle and track indices to -1 lets the next open and setup start from
            // a clean state.
            mMP4MuxerID = -1;
            mMP4VideoTrackerIndex = -1;
            mMP4AudioTrackerIndex = -1;

            mIncludeAudio = false;
            mIsVideoReady = false;
            mIsAudioReady = false;

            mIncludeVideo = false;
            mIncludeAudio = false;
            mVideoRecordingMode = RECORDING_MODE_MUX_ONLY;

            {
                // Timing and FPS counters are reset, so the next recording's duration starts from
                // zero.
                mVideoPTimePreFileUs = 0;
                mVideoPTimeBaseUs = -1;
                mVideoPTimeUs = 0;
                mAudioPTimeUs = 0;

                mVideoRecordFPSCalTimeUs = 0;
                mVideoRecordFPSFrameCount = 0;
                mVideoRecordFPS = 0;
            }

            mIsEnableAVSync = false;
        }

        // This is the name set by open.
        return mFileAbsPathName;
    }

    //================================================================================
    //================================================================================
    // Setup With RAW Data
    //================================================================================
    //================================================================================
    /**
     * Setup recorder to accept RAW video data.
     *
     * @param width
     * @param height
     * @param bitRate
     * @param fps
     * @param iFrameInterval
     * @param isSwCodec
     * @return true for success, false for failure.
     */
    public boolean setupVideoWithRawData(int width, int height, int bitRate, int fps, int iFrameInterval, boolean isSwCodec)
    {
        // Needs an open recording and is allowed once per recording. Encoded frames come back
        // through the listener into mVideoFrameQueue. The muxer track is only added later, when
        // the encoder reports its format.
        boolean succeeded = true;

        do
        {
            if (!mIsRecording)
            {
                succeeded = false;
                break;
            }

            if (! mIncludeVideo)
            {
                // The mode is set before the encoder exists. On failure, the release below resets
                // it through close.
                mVideoRecordingMode = RECORDING_MODE_ENCODE_THEN_MUX;

                mVideoEncoder = H264Encoder.create(width, height, bitRate, fps, iFrameInterval, isSwCodec);
                if (mVideoEncoder != null)
                {
                    // The given rate is the first reference for default frame durations, until the
                    // video thread measures a real rate.
                    mVideoFPS = fps;
                    mIncludeVideo = true;

                    mVideoEncoder.AddEventListener( new H264Encoder.IH264HwEncoderEventListener()
                    {
                        @Override
                        public void OnVideoMediaFormatChange()
                        {
                            // The encoder's SPS and PPS are only read once it reports its format,
                            // so the track is added from this callback.
                            prepareVideoFormat();
                        }

                        @Override
                        public void OnVideoFrameOut(byte[] frameData, long timestampUs, long durationUs, boolean frameKey)
                        {
                            // Encoder output joins the same queue the encoded-data path uses.
                            // frameKey marks the key frames that file changes and the time base
                            // depend on.
                            mVideoFrameQueue.push( frameData, timestampUs, durationUs, frameKey );
                        }
                    });

                    // Started at once; the thread holds frames until mIsInternalRecording is set.
                    startVideoThread();
                }
                else
                {
                    succeeded = false;

                    LogManager.DumpError( LOG_TAG, "prepare video encoder failed.." );
                }
            }
            else
            {
                succeeded = false;
            }
        }
        while (false);

        if (!succeeded)
        {
            // Any failed setup closes the whole recording, including a track that was already set
            // up.
            release();
        }

        return succeeded;
    }

    /**
     * Setup recorder to accept RAW audio data.
     *
     * @param sampleRate
     * @param channelCount
     * @param samplePerChannel
     * @return true for success, false for failure.
     */
    public boolean setupAudioWithRawData(int sampleRate, int channelCount, int samplePerChannel)
    {
        // Mirrors the raw video setup. The AAC encoder's output is queued, and the track is added
        // when the encoder reports its format.
        boolean succeeded = true;

        do
        {
            if (!mIsRecording)
            {
                succeeded = false;
                break;
            }

            if ( ! mIncludeAudio )
            {
                mAudioRecordingMode = RECORDING_MODE_ENCODE_THEN_MUX;

                mAudioSampleRate = sampleRate;
                mAudioChannelCount = channelCount;
                // The per-frame sample count is half the given value, so 2048 gives 1024. That
                // count is used as the track parameter and for the default frame duration.
                mAudioSampleCountPerFrame = (samplePerChannel / 2);
                // The encoder is given the original, unhalved samplePerChannel.
                mAudioEncoder = AACEncoder.create(mAudioSampleRate, mAudioChannelCount, samplePerChannel);
                if (mAudioEncoder != null)
                {
                    mIncludeAudio = true;

                    mAudioEncoder.AddEventListener(new AACEncoder.IAACEncoderEventListener()
                    {
                        @Override
                        public void OnAudioMediaFormatChange()
                        {
                            // Sample rate and config are only read from the encoder at this point.
                            prepareAudioFormat();
                        }

                        @Override
                        public void OnAudioFrameOut(byte[] frameData, long timestampUs, long durationUs)
                        {
                            // Every AAC frame from the encoder is queued as a sync frame.
                            mAudioFrameQueue.push(frameData, timestampUs, durationUs, true);
                        }
                    });

                    startAudioThread();
                }
                else
                {
                    succeeded = false;

                    LogManager.DumpError( LOG_TAG, "prepare audio encoder failed.." );
                }
            }
            else
            {
                succeeded = false;
            }
        }
        while (false);

        if (! succeeded)
        {
            release();
        }

        return succeeded;
    }

    //================================================================================
    //================================================================================
    // Setup With Encoded Data
    //================================================================================
    //================================================================================
    /**
     * Setup recorder to accept encoded video data.
     *
     * @param width
     * @param height
     * @param sps
     * @param pps
     * @param fps
     * @return true for success, false for failure.
     */
    public boolean setupVideoWithEncodedData(int width, int height, byte[] sps, byte[] pps, int fps)
    {
        // No encoder is involved, so the H.264 track is added at once from the caller's SPS and
        // PPS on the file opened by open.
        boolean succeeded = true;

        do
        {
            if (!mIsRecording)
            {
                succeeded = false;
                break;
            }

            if (! mIncludeVideo)
            {
                mVideoWidth = width;
                mVideoHeight = height;
                mVideoSps = sps;
                mVideoPps = pps;

                mMP4VideoTrackerIndex = mMP4Muxer.addH264VideoTracker(
                        mMP4MuxerID, mVideoWidth, mVideoHeight, mVideoSps, mVideoPps);
                // A failed track add ends in release, which closes the recording.
                if (mMP4VideoTrackerIndex == 0)
                {
                    succeeded = false;
                    break;
                }

                mVideoFPS = fps; // TODO: 赋值mVideoFPS作为stts参考, 还可以根据ptime.diff获取一个大概值用于stts
                mIncludeVideo = true;
                mVideoRecordingMode = RECORDING_MODE_MUX_ONLY;

                // Video is ready once its track exists. Writing starts here only if the audio
                // track is already registered; otherwise setupAudioWithEncodedData sets the flag
                // when it completes.
                mIsVideoReady = true;
                if (mIsAudioReady)
                {
                    mIsInternalRecording = true;
                }

                // The thread pops frames only after more than 10 are queued and
                // mIsInternalRecording is true.
                startVideoThread();
            }
            else
            {
                succeeded = false;
            }
        }
        while (false);

        if (!succeeded)
        {
            release();
        }

        return succeeded;
    }

    /**
     * Setup recorder to accept encoded audio data.
     *
     * @param sampleRate
     * @param channelCount
     * @param samplePerChannel
     * @return true for success, false for failure.
     */
    public boolean setupAudioWithEncodedData(int sampleRate, int channelCount, int samplePerChannel, boolean enableAVSync)
    {
        // Adds the AAC track at once from the caller's parameters and a generated config, and
        // optionally turns on audio/video sync in the audio thread.
        boolean succeeded = true;

        do
        {
            if (!mIsRecording)
            {
                succeeded = false;
                break;
            }

            if (! mIncludeAudio )
            {
                mAudioSampleRate = sampleRate;
                mAudioChannelCount = channelCount;
                // For example, samplePerChannel 4096 with 2 channels gives 4096 / 2 / 2 = 1024. A
                // channel count of 0 throws ArithmeticException here.
                mAudioSampleCountPerFrame = samplePerChannel / mAudioChannelCount / 2;
                mIsEnableAVSync = enableAVSync;

                // With no encoder to supply it, the config is built from the AAC-LC profile, the
                // sample rate and the channel count.
                mAudioConfig = AACEncoder.GenAudioConfig((byte) MediaCodecInfo.CodecProfileLevel.AACObjectLC, mAudioSampleRate, mAudioChannelCount);
                mMP4AudioTrackerIndex = mMP4Muxer.addAACAudioTracker(mMP4MuxerID, mAudioSampleRate, mAudioSampleCountPerFrame, mAudioConfig);
                if (mMP4AudioTrackerIndex == 0)
                {
                    succeeded = false;
                    break;
                }

                mIncludeAudio = true;
                mAudioRecordingMode = RECORDING_MODE_MUX_ONLY;

                // Audio is ready once its track exists. Writing starts here only if video was
                // already ready.
                mIsAudioReady = true;
                if (mIsVideoReady)
                {
                    mIsInternalRecording = true;
                }

                startAudioThread();
            }
            else
            {
                succeeded = false;
            }
        }
        while (false);

        if (!succeeded)
        {
            release();
        }

        return succeeded;
    }

    //================================================================================
    //================================================================================
    // Getter Functions
    //================================================================================
    //================================================================================
    public boolean isRecording()
    {
        return mIsRecording;
    }

    /**
     * Returns true in MUX_ONLY mode, where no local encoder runs. Otherwise it asks the encoder,
     * and returns false if none exists.
     */
    public boolean isVideoHWEncode()
    {
        if (mVideoRecordingMode == RECORDING_MODE_MUX_ONLY)
        {
            return true;
        }

        if (mVideoEncoder == null)
        {
            return false;
        }

        return mVideoEncoder.isHWEncode();
    }

    public float getVideoRecordFPS()
    {
        // Set by calculateVideoFPS on the video thread. It stays 0 until the first window of more
        // than one second has closed.
        return mVideoRecordFPS;
    }

    //================================================================================
    //================================================================================
    // Interface Video Operations
    //================================================================================
    //================================================================================
    /**
     * Add RAW frame data, if video's SourceType is RAW, you need call this interface to add frame;
     * However, if it's encoded data, you should call the other method: addVideoEncodedData.
     *
     * @return true for success, false for failure.
     */
    public boolean addVideoRawData(Bitmap bmp)
    {
        // Accepted only while recording, with video set up in ENCODE_THEN_MUX mode.
        if (!mIsRecording)
        {
            return false;
        }

        if (! mIncludeVideo)
        {
            return false;
        }

        if (mVideoRecordingMode != RECORDING_MODE_ENCODE_THEN_MUX)
        {
            return false;
        }

        synchronized (mVideoLocker)
        {
            // The null check runs under the lock, because close may have released the encoder
            // after the checks above.
            return mVideoEncoder != null && mVideoEncoder.encode(bmp);
        }
    }

    /**
     * Add encoded frame data.
     *
     * @param frameData
     * @param sync
     * @return true for success, false for failure.
     */
    public boolean addVideoEncodedData(byte[] frameData, long timestampUs, long durationUs, boolean sync)
    {
        // Only queues the frame, so true means it was queued. A failed write is reported later
        // through onError, and sync marks a key frame.
        if ( ! mIsRecording )
        {
            return false;
        }

        if ( ! mIncludeVideo )
        {
            return false;
        }

        if (mVideoRecordingMode != RECORDING_MODE_MUX_ONLY)
        {
            return false;
        }

        mVideoFrameQueue.push(frameData, timestampUs, durationUs, sync);

        return true;
    }

    //================================================================================
    //================================================================================
    // Interface Audio Operations
    //================================================================================
    //================================================================================
    /**
     * Add RAW audio data.
     *
     * @param frameData
     * @param frameLength
     * @return true for success, false for failure.
     */
    public boolean addAudioRawData(byte[] frameData, int startOffset, int frameLength)
    {
        if (!mIsRecording)
        {
            return false;
        }

        if (! mIncludeAudio)
        {
            return false;
        }

        if (mAudioRecordingMode != RECORDING_MODE_ENCODE_THEN_MUX)
        {
            return false;
        }

        // Rejects a range past the array's end. For example, with length 4096 and offset 1024,
        // frameLength 3072 passes and 3073 fails.
        if (frameData.length < (startOffset + frameLength))
        {
            return false;
        }

        // 注意: 因为这里需要将byte[]传递给外层, 因此copy一份
        byte[] frameDataCopy = new byte[frameLength];
        System.arraycopy( frameData, startOffset, frameDataCopy, 0, frameLength );

        synchronized (mAudioLocker)
        {
            // The copy is encoded under the lock, for the same reason as in addVideoRawData.
            return mAudioEncoder != null && mAudioEncoder.encode(frameDataCopy);
        }
    }

    /**
     * Accepted only while recording, with audio set up in MUX_ONLY mode.
     */
    public boolean addAudioEncodedData(byte[] frameData, long timestampUs, long durationUs)
    {
        if (!mIsRecording)
        {
            return false;
        }

        if (!mIncludeAudio)
        {
            return false;
        }

        if (mAudioRecordingMode != RECORDING_MODE_MUX_ONLY)
        {
            return false;
        }

        mAudioFrameQueue.push(frameData, timestampUs, durationUs, true); // all aac frames are keyframes

        return true;
    }

    //================================================================================
    //================================================================================
    // Event For Outside
    //================================================================================
    //================================================================================
    private void fireOnError()
    {
        // The listener call and release run on a new thread. The worker or callback that hit the
        // failure therefore returns without waiting on close, which is synchronized and releases
        // the worker threads.
        new Thread()
        {
            @Override
            public void run()
            {
                // 通知
                if (mEventListener != null)
                {
                    mEventListener.onError();
                }

                // 重要: 销毁录制器
                release();
            }
        }.start();
    }

    /**
     * Reads the duration when the new thread runs, so the reported value can be slightly later
     * than the crossing that triggered it.
     */
    private void fireOnDurationIncreaseOneSec()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // 通知
                if (mEventListener != null)
                {
                    long durationUs = getDurationUs();

                    mEventListener.onDurationIncreaseOneSec(durationUs);
                }
            }
        }.start();
    }

    //================================================================================
    //================================================================================
    // Internal Operations
    //================================================================================
    //================================================================================
    private void prepareVideoFormat()
    {
        // Called from the encoder's format-change callback. mPrepareLocker makes this and
        // prepareAudioFormat update and read the ready flags one at a time, so the last of the two
        // to finish sets mIsInternalRecording.
        synchronized (mPrepareLocker)
        {
            // 设置参数
            mVideoWidth = mVideoEncoder.getWidth();
            mVideoHeight = mVideoEncoder.getHeight();
            mVideoSps = mVideoEncoder.getSPS();
            if (mVideoSps == null)
            {
                fireOnError();
                return;
            }

            mVideoPps = mVideoEncoder.getPPS();
            if (mVideoPps == null)
            {
                fireOnError();
                return;
            }

            mMP4VideoTrackerIndex = mMP4Muxer.addH264VideoTracker(
                    mMP4MuxerID, mVideoWidth, mVideoHeight, mVideoSps, mVideoPps);
            if (mMP4VideoTrackerIndex == 0)
            {
                fireOnError();
                return;
            }

            // 启动录制
            mIsVideoReady = true;
            // With audio included but not yet ready, writing waits for prepareAudioFormat. Video
            // alone sets the flag here.
            if (mIncludeAudio)
            {
                if (!mIsAudioReady)
                {
                    return;
                }
            }
            mIsInternalRecording = true; // 只需要包含视频时，一定运行到这里
        }
    }

    /**
     * Only the sample rate and config come from the encoder. The channel count and samples per
     * frame stay as set in setupAudioWithRawData.
     */
    private void prepareAudioFormat()
    {
        synchronized (mPrepareLocker)
        {
            // 设置参数
            mAudioSampleRate = mAudioEncoder.getSampleRate();

            mAudioConfig = mAudioEncoder.getConfig();
            if (mAudioConfig == null)
            {
                fireOnError();
                return;
            }

            mMP4AudioTrackerIndex = mMP4Muxer.addAACAudioTracker(
                    mMP4MuxerID, mAudioSampleRate, mAudioSampleCountPerFrame, mAudioConfig);
            if (mMP4AudioTrackerIndex == 0)
            {
                fireOnError();
                return;
            }

            // 启动录制
            mIsAudioReady = true;
            // Writing starts only once mIsVideoReady is also set.
            if (!mIsVideoReady)
            {
                return;
            }
            mIsInternalRecording = true; // 视频/音频都包含时，一定运行到这里
        }
    }

    /**
     * Video worker. It waits until more than 10 frames are queued and writing is enabled, then
     * pops one frame, fills in a missing duration, and writes it under the muxer lock. File
     * changes and the time base are handled at key frames.
     */
    private void startVideoThread()
    {
        mThreadManager.CreateThread(
                new ThreadManager.IThreadCallback()
                {
                    @Override
                    public void OnRun(AtomicBoolean stop)
                    {
                        while (!stop.get())
                        {
                            // Holding back until 11 frames are queued keeps about 10 frames
                            // buffered, roughly a third of a second at 30 fps.
                            if (mVideoFrameQueue.size() <= 10)
                            {
                                try
                                {
                                    Thread.sleep(1);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                                continue;
                            }

                            if (!mIsInternalRecording)  // pending audio format preparing, continue waiting
                            {
                                continue;
                            }

                            // 从队列取出首个Video帧
                            FrameBuffer.FrameData frameData = mVideoFrameQueue.pop();
                            byte[] frameBytes = frameData.getData();
                            long frameTimestampUs = frameData.getTimestampUs();
                            long frameDurationUs = frameData.getDurationUs();

                            boolean frameKey = frameData.isSync();  // used for indicate frame is IFrame

                            // Once a measured rate exists, it replaces the configured one for
                            // default durations.
                            if (mVideoRecordFPS != 0.0F) // value has been stable
                            {
                                mVideoFPS = mVideoRecordFPS;
                            }

                            // A missing duration comes from the frame rate. For example, 25 fps
                            // gives 40000 µs, while exactly 30 fps uses 33377 instead of the
                            // computed 33333.
                            if (frameDurationUs == 0L)
                            {
                                if (mVideoFPS == 30.0F)
                                {
                                    frameDurationUs = 33377L; // 修正预设的30FPS中误差
                                }
                                else
                                {
                                    frameDurationUs = (long) (1000000F / mVideoFPS);
                                }
                            }

                            // Counts every popped frame, including frames dropped below for having
                            // no base or a negative time.
                            calculateVideoFPS();

                            // Shared with the audio thread, so a file change and the two tracks'
                            // writes never interleave on the muxer.
                            synchronized (mMuxerLocker)
                            {
                                // New files start only at key frames. After checkFileLen starts
                                // one, the base is -1, so this key frame becomes the new base.
                                if (frameKey)
                                {
                                    checkFileLen(); // need muxer locker
                                }

                                // Until a base exists, non-key frames are dropped, and the first
                                // key frame becomes time 0.
                                if (mVideoPTimeBaseUs < 0)
                                {
                                    if (!frameKey)
                                    {
                                        continue; // not write frame
                                    }

                                    mVideoPTimeBaseUs = frameTimestampUs;
                                }

                                // 记录长度
                                long lastDurationUs = getDurationUs();

                                // For example, a base of 5,000,000 and a frame at 5,040,000 give
                                // 40,000 µs.
                                mVideoPTimeUs = (frameTimestampUs - mVideoPTimeBaseUs);

                                if ( mVideoPTimeUs < 0 )
                                {
                                    continue; // not write frame
                                }

                                // Video samples are written with their rebased time and duration
                                // and the key-frame flag.
                                boolean succeeded = mMP4Muxer.writeSample(mMP4MuxerID, mMP4VideoTrackerIndex,
                                        frameBytes, mVideoPTimeUs, frameDurationUs, true, frameKey);
                                if (!succeeded)
                                {
                                    fireOnError();
                                }

                                // Adds the sample size plus per-sample overhead to the estimate
                                // checkFileLen tests.
                                mFileLength += (frameBytes.length + FILE_LEN_FRAME);

                                // For example, going from 2,950,000 to 3,010,000 µs changes the
                                // whole seconds from 2 to 3, so one notification fires.
                                if (getDurationUs() / 1000000L > lastDurationUs / 1000000L)
                                {
                                    fireOnDurationIncreaseOneSec();
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Audio worker. It writes any queued frame once writing is enabled and a video base exists.
     * Optional sync drops early frames and pauses while audio is ahead.
     */
    private void startAudioThread()
    {
        mThreadManager.CreateThread(
                new ThreadManager.IThreadCallback()
                {
                    @Override
                    public void OnRun(AtomicBoolean stop)
                    {
                        while (!stop.get())
                        {
                            // 等待
                            int nFrameCount = mAudioFrameQueue.size();
                            // Unlike the video thread, audio writes as soon as one frame is
                            // queued.
                            if (nFrameCount <= 0)
                            {
                                try
                                {
                                    Thread.sleep(1);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                                continue;
                            }

                            if (!mIsInternalRecording) // pending video format preparing, continue waiting
                            {
                                continue;
                            }

                            // No audio is written until the video thread has accepted its first
                            // key frame.
                            if (mVideoPTimeBaseUs < 0)  // 音频首帧一定晚于视频首帧, 故此处视频时间基准必需有效
                            {
                                continue;
                            }

                            FrameBuffer.FrameData frameData = mAudioFrameQueue.pop();
                            byte[] frameBytes = frameData.getData();
                            long frameTimestampUs = frameData.getTimestampUs();
                            long frameDurationUs = frameData.getDurationUs();

                            if ( frameDurationUs == 0 )
                            {
                                // The default duration is computed in integer µs, and the long
                                // literal keeps the product from overflowing int. For example,
                                // 1024 * 1,000,000 / 44100 = 23219.
                                frameDurationUs = (mAudioSampleCountPerFrame * 1000000L) / mAudioSampleRate;
                            }

                            // With sync on, audio stamped before the video base is dropped. If
                            // total audio time is ahead of total video time, the thread sleeps
                            // that gap in ms, clamped to 1..1000, and then writes the frame
                            // anyway. For example, audio at 3,500,000 and video at 3,200,000 gives
                            // a 300 ms sleep.
                            if (mIsEnableAVSync)
                            {
                                // 丢弃延时严重的音频帧
                                // 保持音视频同步
                                if (frameTimestampUs < mVideoPTimeBaseUs)
                                {
                                    continue;
                                }

                                long lPTimeUs = (mVideoPTimeUs + mVideoPTimePreFileUs);
                                if (mAudioPTimeUs > lPTimeUs)   // 音频时间快于视频时间 or 视频速度慢, 则等待
                                {
                                    long sleepTimeMs = (mAudioPTimeUs - lPTimeUs) / 1000L;
                                    if (sleepTimeMs <= 0)
                                    {
                                        sleepTimeMs = 1;
                                    }
                                    if (sleepTimeMs > 1000)
                                    {
                                        sleepTimeMs = 1000;
                                    }

                                    try
                                    {
                                        Thread.sleep(sleepTimeMs);
                                    } catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            synchronized (mMuxerLocker)
                            {
                                // 记录长度
                                long lastDurationUs = getDurationUs();

                                // Audio time advances by frame duration, not by the frame's
                                // timestamp. The timestamp is not passed to the muxer, which gets
                                // 0 for both time and duration.
                                mAudioPTimeUs += frameDurationUs;

                                boolean succeeded = mMP4Muxer.writeSample(mMP4MuxerID, mMP4AudioTrackerIndex,
                                        frameBytes, 0, 0, false, true);
                                if (succeeded == false)
                                {
                                    fireOnError();
                                }

                                // Audio samples grow the same estimate, but only the video thread
                                // acts on it.
                                mFileLength += (frameBytes.length + FILE_LEN_FRAME);

                                // Uses the same whole-second check as the video thread. The larger
                                // of the two totals drives it.
                                if (getDurationUs() / 1000000L > lastDurationUs / 1000000L)
                                {
                                    fireOnDurationIncreaseOneSec();
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Measures frames per wall-clock second over windows longer than one second. The first call
     * opens the window, and each call counts one frame after the check. For example, 31 frames
     * over 1,020,000 µs gives about 30.39 fps.
     */
    private void calculateVideoFPS()
    {
        // The millisecond clock is scaled to µs, so the window is only accurate to 1 ms.
        long timeNowUs = System.currentTimeMillis() * 1000L;

        if ( mVideoRecordFPSCalTimeUs == 0L )
        {
            mVideoRecordFPSCalTimeUs = timeNowUs;
        }

        long timeElapseUs = timeNowUs - mVideoRecordFPSCalTimeUs;

        if ( timeElapseUs > 1000000L )
        {
            mVideoRecordFPS = (float) mVideoRecordFPSFrameCount / ((float) timeElapseUs / (float) 1000000);

            // Starts the next window at this call, and the count restarts from the frame counted
            // just below.
            mVideoRecordFPSCalTimeUs = timeNowUs;

            mVideoRecordFPSFrameCount = 0;
        }

        ++mVideoRecordFPSFrameCount;
    }
}

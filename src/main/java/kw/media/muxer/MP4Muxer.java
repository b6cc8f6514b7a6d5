/*
 * Wraps Android's MediaMuxer to write at most one video track and one audio track into an MP4
 * file. Callers obtain an instance from create, register tracks with addTracker, call start, push
 * encoded samples through writeSample, and finish with release. Each stream rebases its timestamps
 * so its first accepted sample is written at zero, and the last rebased time is kept as that
 * stream's duration.
 */
package kw.media.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MP4Muxer {
    private static final String LOG_TAG = "MP4Muxer";
    private MediaMuxer mMuxer = null;
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    /**
     * A value of -1 means no sample of this stream has been accepted yet; the first accepted key
     * frame's time replaces it.
     */
    private long mVideoBaseTimestamp = -1;
    private long mAudioBaseTimestamp = -1;
    /**
     * Holds the most recent rebased timestamp written, so it reads as elapsed time since the first
     * sample rather than a sum.
     */
    private long mVideoDurationUs = 0;
    private long mAudioDurationUs = 0;
    /**
     * Set only by a successful start; writeSample refuses data and release skips stop while it is
     * false.
     */
    private boolean mStart = false;


    public enum EMP4MuxerDataType {
        MP4_MUXER_DATA_TYPE_VIDEO,
        MP4_MUXER_DATA_TYPE_AUDIO
    }

    private MP4Muxer(MediaMuxer muxer) {
        mMuxer = muxer;
    }

    /**
     * @param filePath MP4输出路径
     * @return MP4Muxer
     */
    public static MP4Muxer create(String filePath) {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            muxer = null;
        }
        // Returns null when MediaMuxer cannot open the path, so callers must check before use.
        return muxer != null ? new MP4Muxer(muxer) : null;
    }

    /**
     * 开始写MP4数据，此函数必须在创建MP4Muxer并且添加音视频流后调用
     *
     * @return boolean
     */
    public boolean start() {
        // At least one track must be registered first, otherwise nothing is started and false is
        // returned.
        if (mVideoTrackIndex < 0 && mAudioTrackIndex < 0) {
            return false;
        }

        mMuxer.start();
        mStart = true;
        return true;
    }

    /**
     * @param type        数据流类型
     * @param mediaFormat 数据类型形式
     * @return boolean
     */
    public boolean addTracker(EMP4MuxerDataType type, MediaFormat mediaFormat) {
        switch (type) {
            case MP4_MUXER_DATA_TYPE_VIDEO: {
                // A second track of the same type is rejected and the first index is kept.
                if (mVideoTrackIndex >= 0) {
                    return false;
                }

                mVideoTrackIndex = mMuxer.addTrack(mediaFormat);
            }
            return true;
            case MP4_MUXER_DATA_TYPE_AUDIO: {
                if (mAudioTrackIndex >= 0) {
                    return false;
                }

                mAudioTrackIndex = mMuxer.addTrack(mediaFormat);
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * @param type        数据流类型
     * @param data        数据内容
     * @param microSecond 单位微妙
     * @param isKeyFrame  是否关键帧，音频流此值始终为true
     * @return boolean
     */
    public boolean writeSample(EMP4MuxerDataType type, byte[] data, long microSecond, boolean isKeyFrame) {

        if (!mStart) {
            return false;
        }

        if (type == EMP4MuxerDataType.MP4_MUXER_DATA_TYPE_VIDEO) {
            if (mVideoTrackIndex < 0) {
                return false;
            }
        } else if (type == EMP4MuxerDataType.MP4_MUXER_DATA_TYPE_AUDIO) {
            if (mAudioTrackIndex < 0) {
                return false;
            }
        } else {
            return false;
        }

        // The whole array becomes one sample; it is wrapped, not copied, so the caller must not
        // change it before the call returns.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).rewind();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;
        info.size = data.length;
        info.flags = 0;

        if (isKeyFrame) {
            info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }

        if (type == EMP4MuxerDataType.MP4_MUXER_DATA_TYPE_VIDEO) {
            if (mVideoTrackIndex < 0) {
                return false;
            }

            // The first sample of a stream must be a key frame; earlier non-key samples return
            // false and are dropped.
            if (mVideoBaseTimestamp < 0) {
                if (!isKeyFrame) {
                    return false;
                }

                mVideoBaseTimestamp = microSecond;
            }

            // Example: a first key frame at 5,000,000 us and a later frame at 5,033,333 us give a
            // presentation time of 33,333 us.
            mVideoDurationUs = microSecond - mVideoBaseTimestamp;
            info.presentationTimeUs = mVideoDurationUs;
            mMuxer.writeSampleData(mVideoTrackIndex, buffer, info);
            return true;
        } else if (type == EMP4MuxerDataType.MP4_MUXER_DATA_TYPE_AUDIO) {
            if (mAudioTrackIndex < 0) {
                return false;
            }

            if (mAudioBaseTimestamp < 0) {
                // Audio callers are expected to pass isKeyFrame as true, or the first sample is
                // rejected here.
                if (!isKeyFrame) {
                    return false;
                }

                mAudioBaseTimestamp = microSecond;
            }

            mAudioDurationUs = microSecond - mAudioBaseTimestamp;
            info.presentationTimeUs = mAudioDurationUs;
            mMuxer.writeSampleData(mAudioTrackIndex, buffer, info);
            return true;
        } else {
            return false;
        }
    }

    public long getVideoDurationUs() {
        return mVideoDurationUs;
    }

    public long getAudioDurationUs() {
        return mAudioDurationUs;
    }

    /**
     * After this call mMuxer is null, so release must be the last call on the object.
     */
    public void release() {
        if (mStart) {
            mMuxer.stop();
        }
        mMuxer.release();
        mMuxer = null;
    }

}

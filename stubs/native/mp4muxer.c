/*
 * Stand-in for the board maker's mp4muxer JNI library: the natives of
 * kw.jni.mp4muxer.GoogleMP4v2Muxer, written over libavformat's mp4 muxer.
 *
 * Follows what MP4Recorder, its one caller, passes:
 *   open(file, flag)                          handle, 0 on failure (flag is not used)
 *   addH264VideoTracker(h, w, h, sps, pps)    track id, 0 on failure; sps/pps carry start codes
 *   addAACAudioTracker(h, rate, samplesPerFrame, audioSpecificConfig)
 *   writeSample(h, track, data, ptsUs, durationUs, isVideo, isKey)
 *       video: length-prefixed NAL units, written as they are (avcC sample entry);
 *       audio: one raw AAC frame, pts and duration 0, timed by a running sample count
 *   close(h)                                  writes the index; 0 and a second close do nothing
 * The header is written at the first sample, so both tracks must be added before it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/mathematics.h>

typedef struct Muxer {
    jlong id;
    AVFormatContext *oc;
    int header_written;
    int video;                  /* stream index + 1, 0: none */
    int audio;
    int64_t video_first_us;     /* pts of the first video sample, -1 until then */
    int64_t video_last;         /* last video pts, in the stream time base */
    int64_t audio_samples;      /* samples written so far */
    int samples_per_frame;
    int sample_rate;
    struct Muxer *next;
} Muxer;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Muxer *g_muxers = NULL;
static jlong g_next_id = 1;

static Muxer *find_muxer(jlong id)
{
    Muxer *m;
    for (m = g_muxers; m != NULL; m = m->next) {
        if (m->id == id) {
            return m;
        }
    }
    return NULL;
}

/* Copies a Java byte array, less a leading 3- or 4-byte start code. */
static uint8_t *copy_nal(JNIEnv *env, jbyteArray array, int *size)
{
    jsize len, skip = 0;
    uint8_t *buf;

    if (array == NULL) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, array);
    buf = malloc(len > 0 ? len : 1);
    if (buf == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) buf);
    if (len >= 4 && buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 1) {
        skip = 4;
    } else if (len >= 3 && buf[0] == 0 && buf[1] == 0 && buf[2] == 1) {
        skip = 3;
    }
    if (len - skip < 1) {
        free(buf);
        return NULL;
    }
    memmove(buf, buf + skip, len - skip);
    *size = len - skip;
    return buf;
}

static int write_header(Muxer *m)
{
    if (!m->header_written) {
        if (m->oc->nb_streams == 0 || avformat_write_header(m->oc, NULL) < 0) {
            return -1;
        }
        m->header_written = 1;
    }
    return 0;
}

static void close_muxer(Muxer *m)
{
    if (write_header(m) == 0) {
        av_write_trailer(m->oc);
    }
    avio_closep(&m->oc->pb);
    avformat_free_context(m->oc);
    free(m);
}

JNIEXPORT void JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_init(JNIEnv *env, jobject thiz,
        jboolean use64)
{
    av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT jlong JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_open(JNIEnv *env, jobject thiz,
        jstring filename, jboolean flag)
{
    const char *path;
    AVFormatContext *oc = NULL;
    Muxer *m;
    jlong id = 0;

    if (filename == NULL) {
        return 0;
    }
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (avformat_alloc_output_context2(&oc, NULL, "mp4", path) >= 0) {
        if (avio_open(&oc->pb, path, AVIO_FLAG_WRITE) < 0 || (m = calloc(1, sizeof(Muxer))) == NULL) {
            avio_closep(&oc->pb);
            avformat_free_context(oc);
        } else {
            m->oc = oc;
            m->video_first_us = -1;
            pthread_mutex_lock(&g_lock);
            m->id = id = g_next_id++;
            m->next = g_muxers;
            g_muxers = m;
            pthread_mutex_unlock(&g_lock);
        }
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return id;
}

JNIEXPORT void JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_close(JNIEnv *env, jobject thiz,
        jlong handle)
{
    Muxer **p, *m = NULL;

    pthread_mutex_lock(&g_lock);
    for (p = &g_muxers; *p != NULL; p = &(*p)->next) {
        if ((*p)->id == handle) {
            m = *p;
            *p = m->next;
            break;
        }
    }
    if (m != NULL) {
        close_muxer(m);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_release(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    while (g_muxers != NULL) {
        Muxer *m = g_muxers;
        g_muxers = m->next;
        close_muxer(m);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_addH264VideoTracker(JNIEnv *env,
        jobject thiz, jlong handle, jint width, jint height, jbyteArray spsArray, jbyteArray ppsArray)
{
    Muxer *m;
    AVStream *st;
    uint8_t *sps, *pps, *avcc;
    int sps_len = 0, pps_len = 0, n;
    jlong track = 0;

    sps = copy_nal(env, spsArray, &sps_len);
    pps = copy_nal(env, ppsArray, &pps_len);
    pthread_mutex_lock(&g_lock);
    m = find_muxer(handle);
    if (m != NULL && !m->header_written && !m->video && sps_len >= 4 && pps_len >= 1 && width > 0
            && height > 0 && (st = avformat_new_stream(m->oc, NULL)) != NULL) {
        /* avcC: version, profile, compatibility, level, 4-byte lengths, one SPS, one PPS */
        n = 11 + sps_len + pps_len;
        avcc = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE);
        avcc[0] = 1;
        avcc[1] = sps[1];
        avcc[2] = sps[2];
        avcc[3] = sps[3];
        avcc[4] = 0xFF;
        avcc[5] = 0xE1;
        avcc[6] = sps_len >> 8;
        avcc[7] = sps_len;
        memcpy(avcc + 8, sps, sps_len);
        avcc[8 + sps_len] = 1;
        avcc[9 + sps_len] = pps_len >> 8;
        avcc[10 + sps_len] = pps_len;
        memcpy(avcc + 11 + sps_len, pps, pps_len);

        st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        st->codecpar->codec_id = AV_CODEC_ID_H264;
        st->codecpar->width = width;
        st->codecpar->height = height;
        st->codecpar->extradata = avcc;
        st->codecpar->extradata_size = n;
        st->time_base = (AVRational) { 1, 90000 };
        m->video = st->index + 1;
        track = m->video;
    }
    pthread_mutex_unlock(&g_lock);
    free(sps);
    free(pps);
    return track;
}

JNIEXPORT jlong JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_addAACAudioTracker(JNIEnv *env,
        jobject thiz, jlong handle, jint sampleRate, jlong samplesPerFrame, jbyteArray config)
{
    Muxer *m;
    AVStream *st;
    jsize len = config != NULL ? (*env)->GetArrayLength(env, config) : 0;
    int channels;
    jlong track = 0;

    pthread_mutex_lock(&g_lock);
    m = find_muxer(handle);
    if (m != NULL && !m->header_written && !m->audio && len >= 2 && sampleRate > 0
            && (st = avformat_new_stream(m->oc, NULL)) != NULL) {
        st->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        st->codecpar->codec_id = AV_CODEC_ID_AAC;
        st->codecpar->sample_rate = sampleRate;
        st->codecpar->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
        st->codecpar->extradata_size = len;
        (*env)->GetByteArrayRegion(env, config, 0, len, (jbyte *) st->codecpar->extradata);
        /* channel configuration: 4 bits after object type (5) and frequency index (4) */
        channels = (st->codecpar->extradata[1] >> 3) & 0x0F;
        av_channel_layout_default(&st->codecpar->ch_layout, channels > 0 ? channels : 2);
        m->samples_per_frame = samplesPerFrame > 0 ? (int) samplesPerFrame : 1024;
        m->sample_rate = sampleRate;
        st->codecpar->frame_size = m->samples_per_frame;
        st->time_base = (AVRational) { 1, sampleRate };
        m->audio = st->index + 1;
        track = m->audio;
    }
    pthread_mutex_unlock(&g_lock);
    return track;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_mp4muxer_GoogleMP4v2Muxer_writeSample(JNIEnv *env,
        jobject thiz, jlong handle, jlong trackId, jbyteArray data, jlong ptsUs, jlong durationUs,
        jboolean isVideo, jboolean isKey)
{
    Muxer *m;
    AVStream *st;
    AVPacket *pkt;
    AVRational us = { 1, 1000000 };
    jsize len = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    jboolean ok = JNI_FALSE;

    pthread_mutex_lock(&g_lock);
    m = find_muxer(handle);
    if (m == NULL || trackId <= 0 || trackId > m->oc->nb_streams || len <= 0
            || write_header(m) < 0 || (pkt = av_packet_alloc()) == NULL) {
        pthread_mutex_unlock(&g_lock);
        return JNI_FALSE;
    }
    st = m->oc->streams[trackId - 1];
    if (av_new_packet(pkt, len) == 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) pkt->data);
        pkt->stream_index = st->index;
        if (trackId == m->video) {
            /* times relative to the first video sample, kept strictly increasing */
            if (m->video_first_us < 0) {
                m->video_first_us = ptsUs;
                m->video_last = -1;
            }
            pkt->pts = av_rescale_q(ptsUs - m->video_first_us, us, st->time_base);
            if (pkt->pts <= m->video_last) {
                pkt->pts = m->video_last + 1;
            }
            m->video_last = pkt->pts;
            pkt->duration = av_rescale_q(durationUs, us, st->time_base);
        } else {
            AVRational samples = { 1, m->sample_rate };
            pkt->pts = av_rescale_q(m->audio_samples, samples, st->time_base);
            pkt->duration = av_rescale_q(m->samples_per_frame, samples, st->time_base);
            m->audio_samples += m->samples_per_frame;
        }
        pkt->dts = pkt->pts;
        if (isKey) {
            pkt->flags |= AV_PKT_FLAG_KEY;
        }
        ok = av_write_frame(m->oc, pkt) >= 0 ? JNI_TRUE : JNI_FALSE;
    }
    av_packet_free(&pkt);
    pthread_mutex_unlock(&g_lock);
    return ok;
}

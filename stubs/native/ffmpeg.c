/*
 * Stand-in for the board maker's "ffmpeg" JNI library: the natives of kw.jni.ffmpeg.TsParser and
 * kw.jni.ffmpeg.x264 (which has no loadLibrary of its own), written over FFmpeg (libavformat,
 * libavcodec, libswscale, libswresample) and libx264.
 *
 * TsParser.start(a, b) runs on the caller's thread until stop(). It pulls its input through the
 * object's nativeRequestData()/nativeRequestDataLen() (length 0: nothing yet).
 *   a == 1: the input is MPEG-TS (H.264 + AAC). Per video access unit nativeGotVideoData
 *           (Annex B, every start code 00 00 00 01), per ADTS frame nativeGotAudioData (header
 *           kept), per decoded audio frame nativeAudioDecoded (s16 interleaved); with b == 1 the
 *           video is decoded into pictures as well.
 *   a == 0: each chunk is one YUYV 4:2:2 frame, 720 wide, its height from its length; each
 *           becomes a picture.
 * nativeGotMediaInfo("fmt,W,H,vcodec,pixfmt,acodec,CH,RATE") comes once, before anything else.
 * A picture is an RGB_565 bitmap from nativeRequestBitmapContainer, filled through
 * Bitmap.copyPixelsFromBuffer and handed to nativePictureDecoded, at most one per setFpsTime
 * interval (of presentation time). Times are in microseconds. setSkip and setDelay are kept.
 *
 * x264.open(w, h, fps) returns 0, or -1 on failure; encode(pixels, ptsMs) takes the bytes of an
 * RGB_565 or ARGB_8888 bitmap and returns one Annex-B access unit (one slice, no B-frames, SPS
 * and PPS in front of every key frame), an empty array while there is none; close().
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/imgutils.h>
#include <libavutil/mathematics.h>
#include <libavutil/pixdesc.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>
#include <x264.h>

#define RAW_WIDTH 720
#define IO_SIZE 32768

/* ---------------------------------------------------------------- Annex B */

/* Length of in[0..len) once every 3-byte start code is widened to 4 bytes; copies it to out when
 * out is not NULL. */
static int widen_start_codes(const uint8_t *in, int len, uint8_t *out)
{
    int i = 0, o = 0;
    while (i < len) {
        if (i + 2 < len && in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1 && (i == 0 || in[i - 1] != 0)) {
            if (out) {
                out[o] = 0; out[o + 1] = 0; out[o + 2] = 0; out[o + 3] = 1;
            }
            o += 4;
            i += 3;
        } else {
            if (out)
                out[o] = in[i];
            o++;
            i++;
        }
    }
    return o;
}

static jbyteArray annexb_array(JNIEnv *env, const uint8_t *data, int len)
{
    int n = widen_start_codes(data, len, NULL);
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (!a)
        return NULL;
    uint8_t *p = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
    if (p) {
        widen_start_codes(data, len, p);
        (*env)->ReleasePrimitiveArrayCritical(env, a, p, 0);
    }
    return a;
}

static jbyteArray byte_array(JNIEnv *env, const uint8_t *data, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    return a;
}

/* ---------------------------------------------------------------- TsParser settings */

/* What setFpsTime/setSkip/setDelay/stop leave on one TsParser object; they may come from other
 * threads than the one running start. */
typedef struct Parser {
    jweak obj;
    volatile int running;
    volatile int stop;
    volatile int fps_ms;
    volatile int skip;
    volatile int delay;
    struct Parser *next;
} Parser;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Parser *g_parsers = NULL;

static Parser *parser_of(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&g_lock);
    Parser **pp = &g_parsers, *p;
    while ((p = *pp) != NULL) {
        if ((*env)->IsSameObject(env, p->obj, obj))
            break;
        if (!p->running && (*env)->IsSameObject(env, p->obj, NULL)) {
            /* its object is gone */
            *pp = p->next;
            (*env)->DeleteWeakGlobalRef(env, p->obj);
            free(p);
            continue;
        }
        pp = &p->next;
    }
    if (!p && (p = calloc(1, sizeof(*p))) != NULL) {
        p->obj = (*env)->NewWeakGlobalRef(env, obj);
        p->next = g_parsers;
        g_parsers = p;
    }
    pthread_mutex_unlock(&g_lock);
    return p;
}

/* ---------------------------------------------------------------- one run of start */

typedef struct Run {
    JNIEnv *env;
    jobject obj;
    Parser *p;
    jmethodID request_data, request_len, media_info, video_data, audio_data, audio_decoded,
              request_bitmap, picture_decoded;
    jmethodID bmp_copy, bmp_width, bmp_height, bmp_row_bytes;
    uint8_t *in;                /* the last chunk from Java */
    int in_len, in_off, in_cap;
    uint8_t *rgb;               /* picture being handed to a bitmap */
    int rgb_cap;
    struct SwsContext *sws;
    int64_t last_picture_us;
    int have_picture;
} Run;

static int alive(Run *r)
{
    return !r->p->stop;
}

/* A Java exception thrown by a callback is printed and cleared: the parser goes on. */
static void check(Run *r)
{
    if ((*r->env)->ExceptionCheck(r->env)) {
        (*r->env)->ExceptionDescribe(r->env);
        (*r->env)->ExceptionClear(r->env);
    }
}

/* Takes the next chunk from Java into r->in; 0 when there is none yet. */
static int fetch(Run *r)
{
    JNIEnv *env = r->env;
    jbyteArray a = (*env)->CallObjectMethod(env, r->obj, r->request_data);
    check(r);
    jint len = (*env)->CallIntMethod(env, r->obj, r->request_len);
    check(r);
    int got = 0;
    if (a && len > 0) {
        jsize size = (*env)->GetArrayLength(env, a);
        if (len > size)
            len = size;
        if (len > r->in_cap) {
            uint8_t *n = realloc(r->in, len);
            if (!n)
                len = 0;
            else {
                r->in = n;
                r->in_cap = len;
            }
        }
        if (len > 0) {
            (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)r->in);
            r->in_len = len;
            r->in_off = 0;
            got = 1;
        }
    }
    if (a)
        (*env)->DeleteLocalRef(env, a);
    return got;
}

/* Waits for the next chunk, about 1 ms a look; 0 once stopped. */
static int next_chunk(Run *r)
{
    while (alive(r)) {
        if (fetch(r))
            return 1;
        usleep(1000);
    }
    return 0;
}

static int read_packet(void *opaque, uint8_t *buf, int size)
{
    Run *r = opaque;
    if (r->in_off >= r->in_len && !next_chunk(r))
        return AVERROR_EOF;
    int n = r->in_len - r->in_off;
    if (n > size)
        n = size;
    memcpy(buf, r->in + r->in_off, n);
    r->in_off += n;
    return n;
}

static int interrupted(void *opaque)
{
    return !alive((Run *)opaque);
}

static void media_info(Run *r, const char *fmt, int w, int h, const char *vcodec, const char *pixfmt,
                       const char *acodec, int channels, int rate)
{
    char info[256];
    snprintf(info, sizeof(info), "%s,%d,%d,%s,%s,%s,%d,%d", fmt, w, h, vcodec, pixfmt, acodec, channels, rate);
    jstring s = (*r->env)->NewStringUTF(r->env, info);
    (*r->env)->CallVoidMethod(r->env, r->obj, r->media_info, s);
    check(r);
    (*r->env)->DeleteLocalRef(r->env, s);
}

/* Converts one picture into a bitmap from nativeRequestBitmapContainer and hands it on. */
static void picture(Run *r, const uint8_t *const src[], const int stride[], int w, int h,
                    enum AVPixelFormat fmt, int64_t pts_us)
{
    JNIEnv *env = r->env;
    int fps_ms = r->p->fps_ms;
    if (r->have_picture && fps_ms > 0 && pts_us >= r->last_picture_us
            && pts_us - r->last_picture_us < (int64_t)fps_ms * 1000)
        return;
    if (!alive(r))
        return;
    jobject bmp = (*env)->CallObjectMethod(env, r->obj, r->request_bitmap);
    check(r);
    if (!bmp)
        return;
    if (!r->bmp_copy) {
        jclass c = (*env)->GetObjectClass(env, bmp);
        r->bmp_copy = (*env)->GetMethodID(env, c, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
        r->bmp_width = (*env)->GetMethodID(env, c, "getWidth", "()I");
        r->bmp_height = (*env)->GetMethodID(env, c, "getHeight", "()I");
        r->bmp_row_bytes = (*env)->GetMethodID(env, c, "getRowBytes", "()I");
        (*env)->DeleteLocalRef(env, c);
        check(r);
    }
    int bw = 0, bh = 0, row = 0;
    if (r->bmp_copy && r->bmp_width && r->bmp_height && r->bmp_row_bytes) {
        bw = (*env)->CallIntMethod(env, bmp, r->bmp_width);
        check(r);
        bh = (*env)->CallIntMethod(env, bmp, r->bmp_height);
        check(r);
        row = (*env)->CallIntMethod(env, bmp, r->bmp_row_bytes);
        check(r);
    }
    int size = row * bh;
    if (bw > 0 && bh > 0 && row >= bw * 2 && size > r->rgb_cap) {
        free(r->rgb);
        r->rgb = malloc(size);
        r->rgb_cap = r->rgb ? size : 0;
    }
    if (bw > 0 && bh > 0 && row >= bw * 2 && r->rgb) {
        r->sws = sws_getCachedContext(r->sws, w, h, fmt, bw, bh, AV_PIX_FMT_RGB565,
                                      SWS_BILINEAR, NULL, NULL, NULL);
        uint8_t *dst[4] = { r->rgb, NULL, NULL, NULL };
        int dst_stride[4] = { row, 0, 0, 0 };
        if (r->sws && sws_scale(r->sws, src, stride, 0, h, dst, dst_stride) > 0) {
            jobject buf = (*env)->NewDirectByteBuffer(env, r->rgb, size);
            if (buf) {
                (*env)->CallVoidMethod(env, bmp, r->bmp_copy, buf);
                check(r);
                (*env)->DeleteLocalRef(env, buf);
                if (alive(r)) {
                    (*env)->CallVoidMethod(env, r->obj, r->picture_decoded, bmp, (jlong)pts_us);
                    check(r);
                }
                r->last_picture_us = pts_us;
                r->have_picture = 1;
            }
        }
    }
    (*env)->DeleteLocalRef(env, bmp);
}

static int64_t now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* a == 0: one YUYV frame a chunk. */
static void run_raw(Run *r)
{
    int64_t start = now_us();
    int info_sent = 0;
    while (next_chunk(r)) {
        int h = r->in_len / (RAW_WIDTH * 2);
        if (h <= 0)
            continue;
        if (!info_sent) {
            media_info(r, "rawvideo", RAW_WIDTH, h, "rawvideo", "yuyv422", "pcm_s16le", 2, 48000);
            info_sent = 1;
        }
        const uint8_t *src[4] = { r->in, NULL, NULL, NULL };
        int stride[4] = { RAW_WIDTH * 2, 0, 0, 0 };
        picture(r, src, stride, RAW_WIDTH, h, AV_PIX_FMT_YUYV422, now_us() - start);
        r->in_len = 0;
    }
}

static int64_t to_us(int64_t t, AVRational tb)
{
    return t == AV_NOPTS_VALUE ? 0 : av_rescale_q(t, tb, AV_TIME_BASE_Q);
}

static AVCodecContext *open_decoder(AVStream *st)
{
    const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
    AVCodecContext *c = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!c)
        return NULL;
    c->thread_count = 1;
    c->pkt_timebase = st->time_base;
    if (avcodec_parameters_to_context(c, st->codecpar) < 0 || avcodec_open2(c, codec, NULL) < 0)
        avcodec_free_context(&c);
    return c;
}

typedef struct Audio {
    AVCodecContext *dec;
    SwrContext *swr;
    uint8_t *pcm;
    int pcm_cap;
} Audio;

static void audio_decoded(Run *r, Audio *a, AVFrame *f, AVRational tb)
{
    int channels = f->ch_layout.nb_channels;
    if (channels <= 0 || f->nb_samples <= 0)
        return;
    if (!a->swr) {
        if (swr_alloc_set_opts2(&a->swr, &f->ch_layout, AV_SAMPLE_FMT_S16, f->sample_rate,
                                &f->ch_layout, f->format, f->sample_rate, 0, NULL) < 0 || swr_init(a->swr) < 0) {
            swr_free(&a->swr);
            return;
        }
    }
    int max = swr_get_out_samples(a->swr, f->nb_samples);
    int need = max * channels * 2;
    if (need > a->pcm_cap) {
        free(a->pcm);
        a->pcm = malloc(need);
        a->pcm_cap = a->pcm ? need : 0;
        if (!a->pcm)
            return;
    }
    uint8_t *out[1] = { a->pcm };
    int n = swr_convert(a->swr, out, max, (const uint8_t **)f->extended_data, f->nb_samples);
    if (n <= 0 || !alive(r))
        return;
    int64_t pts = f->best_effort_timestamp != AV_NOPTS_VALUE ? f->best_effort_timestamp : f->pts;
    jbyteArray arr = byte_array(r->env, a->pcm, n * channels * 2);
    if (arr) {
        (*r->env)->CallVoidMethod(r->env, r->obj, r->audio_decoded, arr, (jint)(n * channels * 2), (jlong)to_us(pts, tb));
        check(r);
        (*r->env)->DeleteLocalRef(r->env, arr);
    }
}

/* Hands on each ADTS frame of the packet, then its decoded samples. */
static void audio_packet(Run *r, Audio *a, AVPacket *pkt, AVStream *st, AVFrame *f)
{
    const uint8_t *d = pkt->data;
    int off = 0, rate = st->codecpar->sample_rate;
    int64_t pts_us = to_us(pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts, st->time_base);
    while (off + 7 <= pkt->size && alive(r)) {
        int len = pkt->size - off, samples = 1024;
        if (d[off] == 0xFF && (d[off + 1] & 0xF6) == 0xF0) {
            int flen = ((d[off + 3] & 3) << 11) | (d[off + 4] << 3) | (d[off + 5] >> 5);
            if (flen >= 7 && flen <= len)
                len = flen;
            samples = ((d[off + 6] & 3) + 1) * 1024;
        }
        int64_t dur_us = rate > 0 ? (int64_t)samples * 1000000 / rate : 0;
        if (len == pkt->size - off && pkt->duration > 0 && off == 0)
            dur_us = to_us(pkt->duration, st->time_base);
        jbyteArray arr = byte_array(r->env, d + off, len);
        if (arr) {
            (*r->env)->CallVoidMethod(r->env, r->obj, r->audio_data, arr, (jint)len, (jlong)pts_us, (jlong)dur_us);
            check(r);
            (*r->env)->DeleteLocalRef(r->env, arr);
        }
        off += len;
        pts_us += dur_us;
    }
    if (a->dec && avcodec_send_packet(a->dec, pkt) >= 0) {
        while (avcodec_receive_frame(a->dec, f) >= 0) {
            audio_decoded(r, a, f, st->time_base);
            av_frame_unref(f);
        }
    }
}

static void video_packet(Run *r, AVCodecContext *dec, AVPacket *pkt, AVStream *st, AVFrame *f)
{
    int64_t pts = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
    int64_t dur_us = to_us(pkt->duration, st->time_base);
    if (dur_us <= 0 && st->avg_frame_rate.num > 0)
        dur_us = av_rescale(1000000, st->avg_frame_rate.den, st->avg_frame_rate.num);
    if (alive(r)) {
        jbyteArray arr = annexb_array(r->env, pkt->data, pkt->size);
        if (arr) {
            (*r->env)->CallVoidMethod(r->env, r->obj, r->video_data, arr, (*r->env)->GetArrayLength(r->env, arr),
                                      (jlong)to_us(pts, st->time_base), (jlong)dur_us);
            check(r);
            (*r->env)->DeleteLocalRef(r->env, arr);
        }
    }
    if (dec && avcodec_send_packet(dec, pkt) >= 0) {
        while (avcodec_receive_frame(dec, f) >= 0) {
            int64_t t = f->best_effort_timestamp != AV_NOPTS_VALUE ? f->best_effort_timestamp : f->pts;
            picture(r, (const uint8_t *const *)f->data, f->linesize, f->width, f->height, f->format,
                    to_us(t, st->time_base));
            av_frame_unref(f);
        }
    }
}

/* a == 1: MPEG-TS through a custom AVIOContext that reads from Java. */
static void run_ts(Run *r, int pictures)
{
    AVFormatContext *fc = avformat_alloc_context();
    uint8_t *io_buf = av_malloc(IO_SIZE);
    AVIOContext *io = io_buf ? avio_alloc_context(io_buf, IO_SIZE, 0, r, read_packet, NULL, NULL) : NULL;
    AVCodecContext *vdec = NULL;
    Audio audio = { 0 };
    AVPacket *pkt = av_packet_alloc();
    AVFrame *f = av_frame_alloc();
    if (!io)
        av_free(io_buf);
    if (!fc || !io || !pkt || !f)
        goto done;
    fc->pb = io;
    fc->flags |= AVFMT_FLAG_CUSTOM_IO;
    fc->interrupt_callback.callback = interrupted;
    fc->interrupt_callback.opaque = r;
    if (avformat_open_input(&fc, NULL, av_find_input_format("mpegts"), NULL) < 0)
        goto done;   /* fc is freed */
    if (avformat_find_stream_info(fc, NULL) < 0 || !alive(r))
        goto done;

    int vi = av_find_best_stream(fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    int ai = av_find_best_stream(fc, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    AVCodecParameters *vp = vi >= 0 ? fc->streams[vi]->codecpar : NULL;
    AVCodecParameters *ap = ai >= 0 ? fc->streams[ai]->codecpar : NULL;
    const char *pixfmt = vp ? av_get_pix_fmt_name(vp->format) : NULL;
    media_info(r, fc->iformat->name, vp ? vp->width : 0, vp ? vp->height : 0,
               vp ? avcodec_get_name(vp->codec_id) : "", pixfmt ? pixfmt : "",
               ap ? avcodec_get_name(ap->codec_id) : "", ap ? ap->ch_layout.nb_channels : 0,
               ap ? ap->sample_rate : 0);
    if (pictures && vi >= 0)
        vdec = open_decoder(fc->streams[vi]);
    if (ai >= 0)
        audio.dec = open_decoder(fc->streams[ai]);

    while (alive(r)) {
        int ret = av_read_frame(fc, pkt);
        if (ret == AVERROR(EAGAIN))
            continue;
        if (ret < 0)
            break;
        if (pkt->stream_index == vi)
            video_packet(r, vdec, pkt, fc->streams[vi], f);
        else if (pkt->stream_index == ai)
            audio_packet(r, &audio, pkt, fc->streams[ai], f);
        av_packet_unref(pkt);
    }

done:
    avcodec_free_context(&vdec);
    avcodec_free_context(&audio.dec);
    swr_free(&audio.swr);
    free(audio.pcm);
    av_frame_free(&f);
    av_packet_free(&pkt);
    avformat_close_input(&fc);
    if (io) {
        av_freep(&io->buffer);
        avio_context_free(&io);
    }
}

JNIEXPORT void JNICALL Java_kw_jni_ffmpeg_TsParser_start(JNIEnv *env, jobject thiz, jint a, jint b)
{
    Parser *p = parser_of(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&g_lock);
    int busy = p->running;
    if (!busy) {
        p->running = 1;
        p->stop = 0;
    }
    pthread_mutex_unlock(&g_lock);
    if (busy)
        return;

    Run r;
    memset(&r, 0, sizeof(r));
    r.env = env;
    r.obj = thiz;
    r.p = p;
    jclass c = (*env)->GetObjectClass(env, thiz);
    r.request_data = (*env)->GetMethodID(env, c, "nativeRequestData", "()[B");
    r.request_len = (*env)->GetMethodID(env, c, "nativeRequestDataLen", "()I");
    r.media_info = (*env)->GetMethodID(env, c, "nativeGotMediaInfo", "(Ljava/lang/String;)V");
    r.video_data = (*env)->GetMethodID(env, c, "nativeGotVideoData", "([BIJJ)V");
    r.audio_data = (*env)->GetMethodID(env, c, "nativeGotAudioData", "([BIJJ)V");
    r.audio_decoded = (*env)->GetMethodID(env, c, "nativeAudioDecoded", "([BIJ)V");
    r.request_bitmap = (*env)->GetMethodID(env, c, "nativeRequestBitmapContainer", "()Landroid/graphics/Bitmap;");
    r.picture_decoded = (*env)->GetMethodID(env, c, "nativePictureDecoded", "(Landroid/graphics/Bitmap;J)V");
    (*env)->DeleteLocalRef(env, c);

    if (!(*env)->ExceptionCheck(env)) {
        /* Until stop, and even if the input turns out unreadable. */
        if (a == 1)
            run_ts(&r, b == 1);
        else
            run_raw(&r);
        while (alive(&r))
            usleep(1000);
    }

    sws_freeContext(r.sws);
    free(r.rgb);
    free(r.in);
    pthread_mutex_lock(&g_lock);
    p->running = 0;
    p->stop = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_kw_jni_ffmpeg_TsParser_stop(JNIEnv *env, jobject thiz)
{
    Parser *p = parser_of(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&g_lock);
    if (p->running)
        p->stop = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_kw_jni_ffmpeg_TsParser_setFpsTime(JNIEnv *env, jobject thiz, jint ms)
{
    Parser *p = parser_of(env, thiz);
    if (p)
        p->fps_ms = ms;
}

JNIEXPORT void JNICALL Java_kw_jni_ffmpeg_TsParser_setSkip(JNIEnv *env, jobject thiz, jint skip)
{
    Parser *p = parser_of(env, thiz);
    if (p)
        p->skip = skip;
}

JNIEXPORT void JNICALL Java_kw_jni_ffmpeg_TsParser_setDelay(JNIEnv *env, jobject thiz, jint delay)
{
    Parser *p = parser_of(env, thiz);
    if (p)
        p->delay = delay;
}

/* ---------------------------------------------------------------- x264 */

static pthread_mutex_t x_lock = PTHREAD_MUTEX_INITIALIZER;
static x264_t *x_enc = NULL;
static x264_picture_t x_pic;
static struct SwsContext *x_sws = NULL;
static int x_width, x_height;
static int64_t x_frames;

static void x_close(void)
{
    if (x_enc) {
        x264_encoder_close(x_enc);
        x264_picture_clean(&x_pic);
        x_enc = NULL;
    }
    sws_freeContext(x_sws);
    x_sws = NULL;
}

JNIEXPORT jint JNICALL Java_kw_jni_ffmpeg_x264_open(JNIEnv *env, jclass cls, jint width, jint height, jint fps)
{
    x264_param_t param;
    int ret = -1;
    pthread_mutex_lock(&x_lock);
    x_close();
    if (width > 0 && height > 0 && fps > 0 && x264_param_default_preset(&param, "ultrafast", "zerolatency") == 0) {
        param.i_width = width;
        param.i_height = height;
        param.i_csp = X264_CSP_I420;
        param.i_fps_num = fps;
        param.i_fps_den = 1;
        param.i_keyint_max = fps;
        param.i_bframe = 0;
        param.i_threads = 1;            /* one slice, no frame delay */
        param.b_sliced_threads = 0;
        param.i_slice_count = 1;
        param.b_repeat_headers = 1;
        param.b_annexb = 1;
        param.b_vfr_input = 0;
        param.i_log_level = X264_LOG_ERROR;
        if (x264_param_apply_profile(&param, "baseline") == 0
                && x264_picture_alloc(&x_pic, X264_CSP_I420, width, height) == 0) {
            x_enc = x264_encoder_open(&param);
            if (x_enc) {
                x_width = width;
                x_height = height;
                x_frames = 0;
                ret = 0;
            } else {
                x264_picture_clean(&x_pic);
            }
        }
    }
    pthread_mutex_unlock(&x_lock);
    return ret;
}

JNIEXPORT jbyteArray JNICALL Java_kw_jni_ffmpeg_x264_encode(JNIEnv *env, jclass cls, jbyteArray image, jlong ptsMs)
{
    const uint8_t *out = NULL;
    int out_len = 0;
    pthread_mutex_lock(&x_lock);
    jsize len = image ? (*env)->GetArrayLength(env, image) : 0;
    int64_t pixels = (int64_t)x_width * x_height;
    int depth = pixels > 0 ? (int)(len / pixels) : 0;
    enum AVPixelFormat fmt = depth == 2 ? AV_PIX_FMT_RGB565 : depth == 4 ? AV_PIX_FMT_RGBA : AV_PIX_FMT_NONE;
    if (x_enc && fmt != AV_PIX_FMT_NONE && len == pixels * depth) {
        x_sws = sws_getCachedContext(x_sws, x_width, x_height, fmt, x_width, x_height, AV_PIX_FMT_YUV420P,
                                     SWS_BILINEAR, NULL, NULL, NULL);
        uint8_t *px = x_sws ? (*env)->GetPrimitiveArrayCritical(env, image, NULL) : NULL;
        if (px) {
            const uint8_t *src[4] = { px, NULL, NULL, NULL };
            int stride[4] = { x_width * depth, 0, 0, 0 };
            sws_scale(x_sws, src, stride, 0, x_height, x_pic.img.plane, x_pic.img.i_stride);
            (*env)->ReleasePrimitiveArrayCritical(env, image, px, JNI_ABORT);
            x264_nal_t *nals;
            int n;
            x264_picture_t pic_out;
            x_pic.i_pts = x_frames++;
            x_pic.i_type = X264_TYPE_AUTO;
            int size = x264_encoder_encode(x_enc, &nals, &n, &x_pic, &pic_out);
            if (size > 0 && n > 0) {
                out = nals[0].p_payload;   /* the NAL units lie one after another */
                out_len = size;
            }
        }
    }
    jbyteArray a = annexb_array(env, out, out_len);
    pthread_mutex_unlock(&x_lock);
    return a;
}

JNIEXPORT jint JNICALL Java_kw_jni_ffmpeg_x264_close(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&x_lock);
    x_close();
    pthread_mutex_unlock(&x_lock);
    return 0;
}

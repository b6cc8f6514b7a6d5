/*
 * Stand-in for the HS602 network box's "device" JNI library: the natives of
 * kw.jni.device.Hs602Controller that DeviceHS602 and DeviceBasic call. One box answers on
 * 127.0.0.1 while the system property vivacap.hs602 is 1; its input signal is the MPEG-TS file
 * that vivacap.ts names at connect (read through once with libavformat).
 *
 * The first int argument of every call after connect is the connection handle.
 *   search_                 {"data":[{"ipv4":"127.0.0.1"}]} while the box is on, else {"data":[]}
 *   connect(ip, timeout)    a positive handle for the box's address, 0 otherwise
 *   getClientNumber         the connection's order among the open ones (1: first)
 *   getTotalClientNumber    the number of open connections
 *   getInputResolutionType  the code of the TS's size and frame rate on the selected input
 *   getAudioSampleRate      the TS's rate in kHz (32, 44, 48, 88, 96), 24 for any other
 *   getOutputSize*, getVideoFrameRate  what was set, else the TS's own values
 *   setters                 keep their values and return success
 *   setRTMPSetting          shows the upload target as the property vivacap.hs602.rtmp, "URL KEY"
 *   startTs                 a thread hands the file to fireOnTsRecvData in chunks of at most
 *                           100 packets, paced by its PCR; at its end the file starts again with
 *                           PCR, PTS and DTS moved on so that the stream's clock continues
 * Calls with a handle that is not open fail (-1, false).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include <libavformat/avformat.h>

#define BOX_ADDRESS "127.0.0.1"
#define MAX_CONNECTIONS 8
#define TS_PACKET 188
#define TS_CHUNK_PACKETS 100
#define TS_MASK ((1LL << 33) - 1)

static JavaVM *g_vm = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jint g_connections[MAX_CONNECTIONS];    /* open handles, 0: free slot */
static jint g_next_handle = 1;

/* The input signal, as probed from vivacap.ts. */
static char g_ts_path[1024];
static int g_width, g_height, g_sample_rate;
static double g_fps;
static int64_t g_span;          /* 90 kHz, from the earliest start to the latest end of a stream */

/* The box's settings: HDMI input, the rest 0 until set. */
static int g_input_source = 3;
static int g_out_width, g_out_height, g_frame_rate;
static int g_bitrate[3];
static int g_colors[4];
static int g_rtmp_enabled;

/* TS delivery: one thread at a time, started by the connection g_ts_handle. */
typedef struct TsThread {
    pthread_t thread;
    volatile int running;
    jobject controller;         /* global ref */
    jmethodID fire;
    char file[1024];
    int64_t span;
} TsThread;

static TsThread *g_ts = NULL;
static jint g_ts_handle;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Copies System.getProperty(name) into buf, "" when unset. */
static void get_property(JNIEnv *env, const char *name, char *buf, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key);

    buf[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
}

static int box_on(JNIEnv *env)
{
    char value[8];
    get_property(env, "vivacap.hs602", value, sizeof(value));
    return strcmp(value, "1") == 0;
}

/* Reads the size, frame rate, audio rate and time span of the file that vivacap.ts names. */
static void probe_input(JNIEnv *env)
{
    char path[sizeof(g_ts_path)];
    AVFormatContext *fc = NULL;
    AVPacket *pkt;
    int64_t start = INT64_MAX, end = INT64_MIN;
    unsigned int i;

    get_property(env, "vivacap.ts", path, sizeof(path));
    if (strcmp(path, g_ts_path) == 0) {
        return;
    }
    strcpy(g_ts_path, path);
    g_width = g_height = g_sample_rate = 0;
    g_fps = 0;
    g_span = 0;
    if (path[0] == '\0' || avformat_open_input(&fc, path, NULL, NULL) < 0) {
        return;
    }
    if (avformat_find_stream_info(fc, NULL) >= 0) {
        for (i = 0; i < fc->nb_streams; i++) {
            AVStream *st = fc->streams[i];
            if (st->codecpar->codec_type == AVMEDIA_TYPE_VIDEO && g_width == 0) {
                g_width = st->codecpar->width;
                g_height = st->codecpar->height;
                g_fps = st->avg_frame_rate.den ? av_q2d(st->avg_frame_rate) : av_q2d(st->r_frame_rate);
            } else if (st->codecpar->codec_type == AVMEDIA_TYPE_AUDIO && g_sample_rate == 0) {
                g_sample_rate = st->codecpar->sample_rate;
            }
        }
    }
    /* MPEG-TS streams count in 90 kHz. */
    pkt = av_packet_alloc();
    while (pkt != NULL && av_read_frame(fc, pkt) >= 0) {
        if (pkt->pts != AV_NOPTS_VALUE) {
            start = pkt->pts < start ? pkt->pts : start;
            end = pkt->pts + pkt->duration > end ? pkt->pts + pkt->duration : end;
        }
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    g_span = end > start ? end - start : 0;
    avformat_close_input(&fc);
}

/* Slot of an open handle, -1 if it is not open. */
static int find_connection(jint handle)
{
    int i;
    for (i = 0; handle != 0 && i < MAX_CONNECTIONS; i++) {
        if (g_connections[i] == handle) {
            return i;
        }
    }
    return -1;
}

#define OPEN(handle) (find_connection(handle) >= 0)

/* ---- TS delivery ---- */

static int64_t now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static int64_t read_pes_time(const uint8_t *p)
{
    return ((int64_t)(p[0] >> 1 & 7) << 30) | (p[1] << 22) | ((p[2] >> 1) << 15) | (p[3] << 7) | (p[4] >> 1);
}

static void write_pes_time(uint8_t *p, int64_t v)
{
    p[0] = (p[0] & 0xF1) | ((v >> 29) & 0x0E);
    p[1] = v >> 22;
    p[2] = ((v >> 14) & 0xFE) | 1;
    p[3] = v >> 7;
    p[4] = ((v << 1) & 0xFE) | 1;
}

/* Moves the PCR, PTS and DTS of one packet on by offset (90 kHz); returns the PCR, -1: none. */
static int64_t shift_packet(uint8_t *p, int64_t offset)
{
    int64_t pcr = -1;
    int pos = 4, flags, n;

    if (p[3] & 0x20) {
        if (p[4] >= 7 && (p[5] & 0x10)) {
            uint8_t *q = p + 6;
            pcr = ((int64_t)q[0] << 25) | (q[1] << 17) | (q[2] << 9) | (q[3] << 1) | (q[4] >> 7);
            pcr = (pcr + offset) & TS_MASK;
            q[0] = pcr >> 25;
            q[1] = pcr >> 17;
            q[2] = pcr >> 9;
            q[3] = pcr >> 1;
            q[4] = (q[4] & 0x7F) | ((pcr & 1) << 7);
        }
        pos += 1 + p[4];
    }
    /* A PES header at the start of the payload: 00 00 01, an audio or video stream id. */
    if ((p[1] & 0x40) && (p[3] & 0x10) && pos + 19 <= TS_PACKET && p[pos] == 0 && p[pos + 1] == 0
            && p[pos + 2] == 1 && (p[pos + 3] == 0xBD || (p[pos + 3] >= 0xC0 && p[pos + 3] <= 0xEF))) {
        flags = p[pos + 7] >> 6;
        for (n = 0; n < (flags == 3 ? 2 : flags == 2 ? 1 : 0); n++) {
            uint8_t *t = p + pos + 9 + n * 5;
            write_pes_time(t, (read_pes_time(t) + offset) & TS_MASK);
        }
    }
    return pcr;
}

static void send_chunk(JNIEnv *env, TsThread *t, const uint8_t *data, int len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    (*env)->CallVoidMethod(env, t->controller, t->fire, array);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, array);
}

static void *ts_thread(void *arg)
{
    TsThread *t = arg;
    JNIEnv *env;
    FILE *f = fopen(t->file, "rb");
    uint8_t packet[TS_PACKET], out[TS_PACKET * TS_CHUNK_PACKETS];
    int out_len = 0, pcr_pid = -1;
    int64_t offset = 0, clock_start = 0, clock = 0, pcr_prev = -1;

    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    while (t->running && f != NULL) {
        if (fread(packet, TS_PACKET, 1, f) != 1) {
            /* End of file: start again, each stream's timestamps moved on past its end. */
            offset += t->span;
            rewind(f);
            continue;
        }
        if (packet[0] == 0x47) {
            int pid = ((packet[1] & 0x1F) << 8) | packet[2];
            int64_t pcr = shift_packet(packet, offset);
            if (pcr >= 0 && (pcr_pid < 0 || pid == pcr_pid)) {
                int64_t delta = pcr_prev < 0 ? 0 : (pcr - pcr_prev) & TS_MASK;
                if (pcr_pid < 0) {
                    pcr_pid = pid;
                    clock_start = now_us();
                }
                /* A jump of more than 10 s is a discontinuity, not time to wait. */
                clock += delta > 900000 ? 0 : delta;
                pcr_prev = pcr;
                /* The packets before this PCR are due once the stream clock reaches it. */
                while (t->running) {
                    int64_t wait = clock_start + clock * 100 / 9 - now_us();
                    if (wait <= 0) {
                        break;
                    }
                    usleep(wait > 20000 ? 20000 : wait);
                }
                if (out_len > 0 && t->running) {
                    send_chunk(env, t, out, out_len);
                    out_len = 0;
                }
            }
        }
        memcpy(out + out_len, packet, TS_PACKET);
        out_len += TS_PACKET;
        if (out_len == (int)sizeof(out) && t->running) {
            send_chunk(env, t, out, out_len);
            out_len = 0;
        }
    }
    if (f != NULL) {
        fclose(f);
    }
    (*env)->DeleteGlobalRef(env, t->controller);
    (*g_vm)->DetachCurrentThread(g_vm);
    free(t);
    return NULL;
}

/* Stops the TS thread if handle started it; the thread frees its state as it ends. */
static void stop_ts(jint handle)
{
    pthread_t thread;
    int found = 0;

    pthread_mutex_lock(&g_lock);
    if (g_ts != NULL && g_ts_handle == handle) {
        thread = g_ts->thread;
        g_ts->running = 0;
        g_ts = NULL;
        g_ts_handle = 0;
        found = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (found) {
        if (pthread_equal(pthread_self(), thread)) {
            pthread_detach(thread);
        } else {
            pthread_join(thread, NULL);
        }
    }
}

/* ---- natives ---- */

JNIEXPORT jstring JNICALL Java_kw_jni_device_Hs602Controller_search_1(JNIEnv *env, jobject thiz, jint type)
{
    return (*env)->NewStringUTF(env, box_on(env) ? "{\"data\":[{\"ipv4\":\"" BOX_ADDRESS "\"}]}" : "{\"data\":[]}");
}

JNIEXPORT void JNICALL Java_kw_jni_device_Hs602Controller_init(JNIEnv *env, jobject thiz, jboolean isHost)
{
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_connect(JNIEnv *env, jobject thiz, jstring ip, jint timeout)
{
    const char *chars;
    int is_box, i;
    jint handle = 0;

    if (ip == NULL || !box_on(env)) {
        return 0;
    }
    chars = (*env)->GetStringUTFChars(env, ip, NULL);
    is_box = strcmp(chars, BOX_ADDRESS) == 0;
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    if (!is_box) {
        return 0;
    }
    pthread_mutex_lock(&g_lock);
    probe_input(env);
    for (i = 0; i < MAX_CONNECTIONS; i++) {
        if (g_connections[i] == 0) {
            handle = g_connections[i] = g_next_handle++;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return handle;
}

JNIEXPORT void JNICALL Java_kw_jni_device_Hs602Controller_disconnect(JNIEnv *env, jobject thiz, jint handle)
{
    int slot;

    stop_ts(handle);
    pthread_mutex_lock(&g_lock);
    slot = find_connection(handle);
    if (slot >= 0) {
        g_connections[slot] = 0;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_kw_jni_device_Hs602Controller_getFWReleaseVersion(JNIEnv *env, jobject thiz, jint handle)
{
    return (*env)->NewStringUTF(env, OPEN(handle) ? "1.5.0.20180101" : "");
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getOutputSizeWidth(JNIEnv *env, jobject thiz, jint handle)
{
    return !OPEN(handle) ? -1 : g_out_width ? g_out_width : g_width;
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getOutputSizeHeight(JNIEnv *env, jobject thiz, jint handle)
{
    return !OPEN(handle) ? -1 : g_out_height ? g_out_height : g_height;
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getAudioSampleRate(JNIEnv *env, jobject thiz, jint handle)
{
    if (!OPEN(handle)) {
        return -1;
    }
    switch (g_sample_rate) {
    case 32000: case 44100: case 48000: case 88200: case 96000:
        return g_sample_rate / 1000;
    }
    return 24;
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getVideoFrameRate(JNIEnv *env, jobject thiz, jint handle)
{
    return !OPEN(handle) ? -1 : g_frame_rate ? g_frame_rate : (int)(g_fps + 0.5);
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getClientNumber(JNIEnv *env, jobject thiz, jint handle)
{
    int i, order = 1;

    if (!OPEN(handle)) {
        return -1;
    }
    for (i = 0; i < MAX_CONNECTIONS; i++) {
        if (g_connections[i] != 0 && g_connections[i] < handle) {
            order++;
        }
    }
    return order;
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getTotalClientNumber(JNIEnv *env, jobject thiz, jint handle)
{
    int i, count = 0;

    if (!OPEN(handle)) {
        return -1;
    }
    for (i = 0; i < MAX_CONNECTIONS; i++) {
        count += g_connections[i] != 0;
    }
    return count;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_isHDCPProtected(JNIEnv *env, jobject thiz, jint handle)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_isRTMPEnabled(JNIEnv *env, jobject thiz, jint handle)
{
    return OPEN(handle) && g_rtmp_enabled;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setRTMPEnable(JNIEnv *env, jobject thiz, jint handle, jboolean enable)
{
    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    g_rtmp_enabled = enable;
    return JNI_TRUE;
}

/* The box's upload target is shown as the system property vivacap.hs602.rtmp: "URL KEY". */
JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setRTMPSetting(JNIEnv *env, jobject thiz, jint handle, jstring url, jstring key)
{
    jclass system, string;
    jmethodID set, concat;
    jstring target;

    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    system = (*env)->FindClass(env, "java/lang/System");
    string = (*env)->FindClass(env, "java/lang/String");
    set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    target = (jstring)(*env)->CallObjectMethod(env, url, concat, (*env)->NewStringUTF(env, " "));
    target = (jstring)(*env)->CallObjectMethod(env, target, concat, key);
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, "vivacap.hs602.rtmp"), target);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getInputSource(JNIEnv *env, jobject thiz, jint handle)
{
    return OPEN(handle) ? g_input_source : -1;
}

JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_setInputSource(JNIEnv *env, jobject thiz, jint handle, jint source)
{
    if (!OPEN(handle) || (source != 2 && source != 3)) {
        return -1;
    }
    g_input_source = source;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setVideoFrameRate(JNIEnv *env, jobject thiz, jint handle, jint rate)
{
    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    g_frame_rate = rate;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setVideoBitrate(JNIEnv *env, jobject thiz, jint handle, jint bps, jint min, jint max)
{
    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    g_bitrate[0] = bps;
    g_bitrate[1] = min;
    g_bitrate[2] = max;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setOutputSize(JNIEnv *env, jobject thiz, jint handle, jint width, jint height)
{
    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    g_out_width = width;
    g_out_height = height;
    return JNI_TRUE;
}

/* The code DeviceHS602 maps for the TS's size and frame rate on the selected input. */
JNIEXPORT jint JNICALL Java_kw_jni_device_Hs602Controller_getInputResolutionType(JNIEnv *env, jobject thiz, jint handle)
{
    /* Frame rate family: 0 60 Hz, 1 50 Hz, 2 30 Hz, 3 25 Hz, 4 24 Hz. */
    static const int p1080[2][5] = { { 29, 30, 24, 25, 31 }, { 27, 26, 21, 20, 28 } };
    int hdmi = g_input_source == 3, family;

    if (!OPEN(handle)) {
        return -1;
    }
    if (g_fps > 40) {
        family = g_fps < 55 ? 1 : 0;
    } else {
        family = g_fps < 24.5 ? 4 : g_fps < 27.5 ? 3 : 2;
    }
    switch (g_height) {
    case 1080:
        return p1080[hdmi][family];
    case 720:
        return (family == 1 || family == 3) ? (hdmi ? 15 : 6) : (hdmi ? 11 : 1);
    case 576:
        return hdmi ? 16 : 7;
    case 480:
        return hdmi ? (g_width == 640 ? 23 : 12) : 2;
    }
    return 22;
}

static jboolean set_color(jint handle, int index, jint value)
{
    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    g_colors[index] = value;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setColorsBrightness(JNIEnv *env, jobject thiz, jint handle, jint value)
{
    return set_color(handle, 0, value);
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setColorsContrast(JNIEnv *env, jobject thiz, jint handle, jint value)
{
    return set_color(handle, 1, value);
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setColorsHue(JNIEnv *env, jobject thiz, jint handle, jint value)
{
    return set_color(handle, 2, value);
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_setColorsSaturation(JNIEnv *env, jobject thiz, jint handle, jint value)
{
    return set_color(handle, 3, value);
}

JNIEXPORT jboolean JNICALL Java_kw_jni_device_Hs602Controller_startTs(JNIEnv *env, jobject thiz, jint handle)
{
    jboolean ok = JNI_FALSE;
    TsThread *t;
    FILE *f;

    if (!OPEN(handle)) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&g_lock);
    if (g_ts != NULL) {
        ok = g_ts_handle == handle;
    } else if ((t = calloc(1, sizeof(TsThread))) != NULL) {
        strcpy(t->file, g_ts_path);
        t->span = g_span;
        f = fopen(t->file, "rb");
        if (f != NULL) {
            jclass cls = (*env)->GetObjectClass(env, thiz);
            fclose(f);
            t->fire = (*env)->GetMethodID(env, cls, "fireOnTsRecvData", "([B)V");
            (*env)->DeleteLocalRef(env, cls);
            t->controller = (*env)->NewGlobalRef(env, thiz);
            t->running = 1;
            if (pthread_create(&t->thread, NULL, ts_thread, t) == 0) {
                g_ts = t;
                g_ts_handle = handle;
                ok = JNI_TRUE;
            } else {
                (*env)->DeleteGlobalRef(env, t->controller);
            }
        }
        if (!ok) {
            free(t);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

JNIEXPORT void JNICALL Java_kw_jni_device_Hs602Controller_stopTs(JNIEnv *env, jobject thiz, jint handle)
{
    stop_ts(handle);
}

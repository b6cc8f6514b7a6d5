/*
 * Stand-in for the capture board maker's eMPIAdev JNI library: the natives of
 * com.valratro.lib.GALNORIA_EM28284 that DeviceHU319AE and DeviceHU319E613 reach, for an EM28284
 * board whose signal comes from files named by Java system properties:
 *   vivacap.videostandard  the signal: 1 NTSC, 720x480 at 30 fps (default); 2 (or 3) PAL,
 *                          720x576 at 25 fps; any other value is a signal the callers refuse
 *   vivacap.yuv            raw YUYV 4:2:2 frames of that size
 *   vivacap.pcm            s16le 48 kHz stereo PCM
 * capture_start plays both from their beginnings in real time, looping at their ends, until
 * capture_stop:
 *   get_yuv_data_via_direct_buffer    copies the next due frame and returns its length; 0: none
 *                                     due. Like a driver's queue, it holds the last 4 due frames:
 *                                     a reader that falls further behind misses the older ones
 *   get_audio_data_via_direct_buffer  copies up to 1920 due PCM bytes, in order; 0: none due
 * read_videostandard reads the property at each call (a change is a new signal);
 * read_cur_resolution gives {width, height} of that standard. init returns 0; setters keep their
 * values and getters return them.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define AUDIO_BYTES_PER_SECOND (48000 * 4)
#define AUDIO_MAX_BYTES 1920
#define QUEUED_FRAMES 4

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_running = 0;
static int64_t g_start_us;
static int g_yuv_fd = -1;
static int g_pcm_fd = -1;
static int64_t g_yuv_frames;        /* whole frames in the yuv file */
static int64_t g_pcm_size;          /* whole sample frames in the pcm file, in bytes */
static int g_frame_size;
static int g_fps;
static int64_t g_last_frame;        /* index of the last frame delivered, -1: none */
static int64_t g_audio_sent;        /* PCM bytes delivered since capture_start */

static jint g_brightness = 128;
static jint g_contrast = 128;
static jint g_saturation = 128;
static jint g_input_source;
static jint g_bitrate;
static jint g_video_standard;
static jint g_scaler_width;
static jint g_scaler_height;

static int64_t now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* System.getProperty(name), as a malloc'd string; NULL when unset. */
static char *get_property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    char *result = NULL;

    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        result = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return result;
}

static int read_standard(JNIEnv *env)
{
    char *value = get_property(env, "vivacap.videostandard");
    int standard = value != NULL ? atoi(value) : 1;
    free(value);
    return standard;
}

static int is_pal(int standard)
{
    return standard == 2 || standard == 3;
}

/* Opens the file that a property names; returns the descriptor and its size, -1 when unset. */
static int open_input(JNIEnv *env, const char *name, int64_t *size)
{
    char *path = get_property(env, name);
    struct stat st;
    int fd;

    if (path == NULL) {
        return -1;
    }
    fd = open(path, O_RDONLY);
    free(path);
    if (fd >= 0 && fstat(fd, &st) != 0) {
        close(fd);
        fd = -1;
    }
    *size = fd >= 0 ? (int64_t) st.st_size : 0;
    return fd;
}

static int read_at(int fd, uint8_t *buf, int64_t len, int64_t offset)
{
    while (len > 0) {
        ssize_t n = pread(fd, buf, len, offset);
        if (n <= 0) {
            return -1;
        }
        buf += n;
        len -= n;
        offset += n;
    }
    return 0;
}

/* Called with g_lock held. */
static void stop_locked(void)
{
    g_running = 0;
    if (g_yuv_fd >= 0) {
        close(g_yuv_fd);
        g_yuv_fd = -1;
    }
    if (g_pcm_fd >= 0) {
        close(g_pcm_fd);
        g_pcm_fd = -1;
    }
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1init(
        JNIEnv *env, jobject thiz, jint fd, jint has_uac_itf)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1close(
        JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    stop_locked();
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1capture_1start(
        JNIEnv *env, jobject thiz)
{
    int pal = is_pal(read_standard(env));
    int64_t yuv_size = 0;
    int64_t pcm_size = 0;
    int yuv_fd = open_input(env, "vivacap.yuv", &yuv_size);
    int pcm_fd = open_input(env, "vivacap.pcm", &pcm_size);

    pthread_mutex_lock(&g_lock);
    stop_locked();
    g_frame_size = 720 * (pal ? 576 : 480) * 2;
    g_fps = pal ? 25 : 30;
    g_yuv_fd = yuv_fd;
    g_yuv_frames = yuv_size / g_frame_size;
    g_pcm_fd = pcm_fd;
    g_pcm_size = pcm_size & ~(int64_t) 3;
    g_last_frame = -1;
    g_audio_sent = 0;
    g_start_us = now_us();
    g_running = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1capture_1stop(
        JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    stop_locked();
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1get_1yuv_1data_1via_1direct_1buffer(
        JNIEnv *env, jobject thiz, jobject byte_buffer)
{
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, byte_buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, byte_buffer);
    int64_t due, next;
    jint len = 0;

    pthread_mutex_lock(&g_lock);
    if (g_running && g_yuv_fd >= 0 && g_yuv_frames > 0 && dst != NULL
            && capacity >= g_frame_size) {
        /* frame n is due n / fps seconds after capture_start */
        due = (now_us() - g_start_us) * g_fps / 1000000;
        next = g_last_frame + 1;
        if (next < due - QUEUED_FRAMES + 1) {
            next = due - QUEUED_FRAMES + 1;
        }
        if (next <= due && read_at(g_yuv_fd, dst, g_frame_size,
                (next % g_yuv_frames) * g_frame_size) == 0) {
            g_last_frame = next;
            len = g_frame_size;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return len;
}

JNIEXPORT jint JNICALL
Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1get_1audio_1data_1via_1direct_1buffer(
        JNIEnv *env, jobject thiz, jobject byte_buffer)
{
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, byte_buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, byte_buffer);
    int64_t len = 0;
    int64_t offset, first;

    pthread_mutex_lock(&g_lock);
    if (g_running && g_pcm_fd >= 0 && g_pcm_size > 0 && dst != NULL) {
        len = (now_us() - g_start_us) * AUDIO_BYTES_PER_SECOND / 1000000 - g_audio_sent;
        if (len > AUDIO_MAX_BYTES) {
            len = AUDIO_MAX_BYTES;
        }
        if (len > capacity) {
            len = capacity;
        }
        len &= ~(int64_t) 3;
        if (len > 0) {
            /* The file loops: a read that runs past its end goes on from its beginning. */
            offset = g_audio_sent % g_pcm_size;
            first = len < g_pcm_size - offset ? len : g_pcm_size - offset;
            if (read_at(g_pcm_fd, dst, first, offset) == 0
                    && read_at(g_pcm_fd, dst + first, len - first, 0) == 0) {
                g_audio_sent += len;
            } else {
                len = 0;
            }
        } else {
            len = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return (jint) len;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1set_1input_1source(
        JNIEnv *env, jobject thiz, jint slot_id)
{
    g_input_source = slot_id;
    return 0;
}

JNIEXPORT jintArray JNICALL
Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1read_1cur_1resolution(
        JNIEnv *env, jobject thiz)
{
    jint size[2] = { 720, is_pal(read_standard(env)) ? 576 : 480 };
    jintArray result = (*env)->NewIntArray(env, 2);

    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1set_1bitrate(
        JNIEnv *env, jobject thiz, jint bitrate)
{
    g_bitrate = bitrate;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1setup_1scaler(
        JNIEnv *env, jobject thiz, jint width, jint height)
{
    g_scaler_width = width;
    g_scaler_height = height;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1read_1videostandard(
        JNIEnv *env, jobject thiz)
{
    return read_standard(env);
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1set_1video_1standard(
        JNIEnv *env, jobject thiz, jint video_std)
{
    g_video_standard = video_std;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1set_1brightness(
        JNIEnv *env, jobject thiz, jint brightness)
{
    g_brightness = brightness;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1set_1contrast(
        JNIEnv *env, jobject thiz, jint contrast)
{
    g_contrast = contrast;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1set_1saturation(
        JNIEnv *env, jobject thiz, jint saturation)
{
    g_saturation = saturation;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1get_1brightness(
        JNIEnv *env, jobject thiz)
{
    return g_brightness;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1get_1contrast(
        JNIEnv *env, jobject thiz)
{
    return g_contrast;
}

JNIEXPORT jint JNICALL Java_com_valratro_lib_GALNORIA_1EM28284_eMPIAdev_1get_1saturation(
        JNIEnv *env, jobject thiz)
{
    return g_saturation;
}

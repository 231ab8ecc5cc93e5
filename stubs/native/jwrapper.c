/*
 * Stand-in for the player SDK's native core library "jwrapper" (System.loadLibrary in
 * ZixiClientV21): a plain TCP receiver for the stand-in stream source
 * (stubs/standin/stream/StreamSource.java). It implements the native methods ZixiClientV21
 * declares. While connected, a thread of its own reads the source's records and calls the events
 * object handed to zixiConnect. Built by build/native.sh.
 *
 * The source sends records, big-endian: u8 type, u32 payload length, payload.
 *   1 video info:  u16 width, u16 height, u16 fps, u16 SPS length, SPS, u16 PPS length, PPS
 *                  (parameter sets with their start codes)
 *   2 audio info:  u8 AAC object type, u8 sample rate index, u8 channels, u32 sample rate
 *   3 video frame: u64 pts (90 kHz), one H.264 access unit (Annex B)
 *   4 audio frame: u64 pts (90 kHz), one AAC frame with its ADTS header
 * Timestamps go to the SDK in 27 MHz ticks (90 kHz x 300): its decoders divide them by 27 for
 * microseconds and getCurrentPTS90Khz divides them by 300.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* codes of com.velnorel.playersdk.ZixiError */
#define ERROR_NOT_CONNECTED -4
#define ERROR_RESOLVING_FAILED -15
#define ERROR_NETWORK -17
#define ERROR_BAD_URL -19

#define CODEC_ID_H264 1 /* AndroidDecoderV2's video codec ids */
#define AUDIO_CODEC_AAC 0
#define STATS_SIZE 18   /* ZixiClientStatistics.create reads indexes 3, 6, 8, 9, 15, 16, 17 */
#define STAT_BITRATE 6

enum { VIDEO_INFO = 1, AUDIO_INFO = 2, VIDEO_FRAME = 3, AUDIO_FRAME = 4 };

static JavaVM *jvm;

typedef struct {
    char host[256], port[8];
    int fd;              /* -1 while the connection is lost */
    volatile int stop, reconnect; /* asked by zixiDisconnect, zixiReconnect */
    pthread_mutex_t lock;
    pthread_t thread;
    jobject events;
    long long bytes, since_ms;
} conn_t;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* A connected socket, or an error code. */
static int open_socket(const char *host, const char *port) {
    struct addrinfo hints = {0}, *list, *a;
    int fd = -1;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &list) != 0) return ERROR_RESOLVING_FAILED;
    for (a = list; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    return fd >= 0 ? fd : ERROR_NETWORK;
}

static int read_full(int fd, unsigned char *buf, size_t n) {
    while (n > 0) {
        ssize_t got = recv(fd, buf, n, 0);
        if (got <= 0) return -1;
        buf += got;
        n -= (size_t)got;
    }
    return 0;
}

static unsigned be16(const unsigned char *p) { return (unsigned)p[0] << 8 | p[1]; }
static unsigned be32(const unsigned char *p) { return (unsigned)be16(p) << 16 | be16(p + 2); }
static long long be64(const unsigned char *p) { return (long long)be32(p) << 32 | be32(p + 4); }

static jbyteArray bytes(JNIEnv *env, const unsigned char *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}

/* A callback that throws must not stop the receiver. */
static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* After a loss: waits for zixiReconnect, then retries every half second. 0 once disconnected. */
static int await_reconnect(conn_t *c) {
    while (!c->stop) {
        if (c->reconnect) {
            int fd = open_socket(c->host, c->port);
            if (fd >= 0) {
                pthread_mutex_lock(&c->lock);
                if (c->stop) close(fd);
                else c->fd = fd;
                c->reconnect = 0;
                pthread_mutex_unlock(&c->lock);
                return !c->stop;
            }
        }
        usleep(c->reconnect ? 500000 : 100000);
    }
    return 0;
}

static void *receive(void *arg) {
    conn_t *c = arg;
    JNIEnv *env;
    unsigned char head[5], *p = NULL;
    size_t cap = 0;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    jclass cls = (*env)->GetObjectClass(env, c->events);
    jmethodID connected = (*env)->GetMethodID(env, cls, "onSourceConnected", "()V");
    jmethodID lost = (*env)->GetMethodID(env, cls, "onConnectionLost", "()V");
    jmethodID restored = (*env)->GetMethodID(env, cls, "onConnectionRestored", "()V");
    jmethodID video_info = (*env)->GetMethodID(env, cls, "onVideoInfo", "(I[BI[BI[BIIIF)V");
    jmethodID audio_info = (*env)->GetMethodID(env, cls, "onAudioInfo", "(IIIII)V");
    jmethodID video = (*env)->GetMethodID(env, cls, "onVideoFrame", "([BIJJ)V");
    jmethodID audio = (*env)->GetMethodID(env, cls, "onAudioFrame", "([BIJ)V");

    (*env)->CallVoidMethod(env, c->events, connected);
    check(env);
    while (!c->stop) {
        if (c->fd < 0) {
            if (!await_reconnect(c)) break;
            (*env)->CallVoidMethod(env, c->events, restored);
            check(env);
            continue;
        }
        int ok = read_full(c->fd, head, 5) == 0;
        unsigned len = ok ? be32(head + 1) : 0;
        if (len > cap) p = realloc(p, cap = len);
        if (!ok || read_full(c->fd, p, len) != 0) { /* the source went away */
            pthread_mutex_lock(&c->lock);
            close(c->fd);
            c->fd = -1;
            pthread_mutex_unlock(&c->lock);
            if (!c->stop) (*env)->CallVoidMethod(env, c->events, lost);
            check(env);
            continue;
        }
        c->bytes += 5 + len;
        if (head[0] == VIDEO_INFO && len >= 10) {
            unsigned sps_len = be16(p + 6), pps_len = 10 + sps_len <= len ? be16(p + 8 + sps_len) : len;
            if (10 + sps_len + pps_len > len) continue;
            jbyteArray sps = bytes(env, p + 8, sps_len), pps = bytes(env, p + 10 + sps_len, pps_len);
            /* in the order ZixiClientV21 declares: SPS, PPS, then VPS (none for H.264) */
            (*env)->CallVoidMethod(env, c->events, video_info, CODEC_ID_H264, sps, sps_len, pps, pps_len,
                                   NULL, 0, be16(p), be16(p + 2), (jfloat)be16(p + 4));
            (*env)->DeleteLocalRef(env, sps);
            (*env)->DeleteLocalRef(env, pps);
        } else if (head[0] == AUDIO_INFO && len >= 7) {
            /* the AAC type goes on as the profile (object type - 1), as ADTS carries it and
               DecoderBase.createAudioDecoderParams reads it */
            (*env)->CallVoidMethod(env, c->events, audio_info, AUDIO_CODEC_AAC, p[0] - 1, p[1], p[2], (jint)be32(p + 3));
        } else if ((head[0] == VIDEO_FRAME || head[0] == AUDIO_FRAME) && len > 8) {
            jlong pts = be64(p) * 300;
            jbyteArray data = bytes(env, p + 8, len - 8);
            if (head[0] == VIDEO_FRAME)
                (*env)->CallVoidMethod(env, c->events, video, data, len - 8, pts, pts); /* no reordering: dts = pts */
            else
                (*env)->CallVoidMethod(env, c->events, audio, data, len - 8, pts);
            (*env)->DeleteLocalRef(env, data);
        }
        check(env);
    }
    if (c->fd >= 0) close(c->fd);
    free(p);
    (*env)->DeleteLocalRef(env, cls);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiGetVersion(JNIEnv *env, jclass cls, jintArray version) {
    jint v[4] = {1, 0, 0, 0};
    (*env)->SetIntArrayRegion(env, version, 0, 4, v);
}

JNIEXPORT jint JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiGetStatisticsArraySize(JNIEnv *env, jclass cls) {
    return STATS_SIZE;
}

/* url: zixi://host:port/stream. Connects to the source and starts the receiving thread; a bad URL,
   an unknown host or a refused connection gives its error code. The source sends its one stream to
   every client, so stream id, password, keywords and buffering go unused. */
JNIEXPORT jint JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiConnect(JNIEnv *env, jclass cls,
        jlongArray cid, jstring url, jint url_len, jstring stream_id, jint stream_id_len, jstring password,
        jint password_len, jstring keywords, jint keywords_len, jint buffering, jobject events) {
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *host = strstr(u, "://") ? strstr(u, "://") + 3 : u;
    size_t host_len = strcspn(host, ":/");
    const char *port = host + host_len;
    size_t port_len = *port == ':' ? strcspn(port + 1, "/") : 0;
    conn_t *c = calloc(1, sizeof *c);
    int fd = ERROR_BAD_URL;
    if (host_len > 0 && host_len < sizeof c->host && port_len > 0 && port_len < sizeof c->port) {
        memcpy(c->host, host, host_len);
        memcpy(c->port, port + 1, port_len);
        fd = open_socket(c->host, c->port);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    if (fd < 0) {
        free(c);
        return fd;
    }
    c->fd = fd;
    c->since_ms = now_ms();
    c->events = (*env)->NewGlobalRef(env, events);
    pthread_mutex_init(&c->lock, NULL);
    pthread_create(&c->thread, NULL, receive, c);
    jlong handle = (jlong)(intptr_t)c;
    (*env)->SetLongArrayRegion(env, cid, 0, 1, &handle);
    return 0;
}

/* Stops the receiving thread; no callback comes after this returns. */
JNIEXPORT jint JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiDisconnect(JNIEnv *env, jclass cls, jlong handle) {
    conn_t *c = (conn_t *)(intptr_t)handle;
    if (!c) return ERROR_NOT_CONNECTED;
    pthread_mutex_lock(&c->lock);
    c->stop = 1;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&c->lock);
    pthread_join(c->thread, NULL);
    (*env)->DeleteGlobalRef(env, c->events);
    pthread_mutex_destroy(&c->lock);
    free(c);
    return 0;
}

/* After a loss, the receiving thread reconnects (and calls onConnectionRestored) once asked. */
JNIEXPORT jint JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiReconnect(JNIEnv *env, jclass cls, jlong handle) {
    conn_t *c = (conn_t *)(intptr_t)handle;
    if (!c) return ERROR_NOT_CONNECTED;
    pthread_mutex_lock(&c->lock);
    if (c->fd < 0) c->reconnect = 1;
    pthread_mutex_unlock(&c->lock);
    return 0;
}

/* The bitrate that arrived since connecting; TCP loses nothing, so the loss counts stay 0. */
JNIEXPORT jint JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiGetStatistics(JNIEnv *env, jclass cls, jlong handle, jlongArray stats) {
    conn_t *c = (conn_t *)(intptr_t)handle;
    jlong s[STATS_SIZE] = {0};
    long long ms;
    if (!c) return ERROR_NOT_CONNECTED;
    ms = now_ms() - c->since_ms;
    s[STAT_BITRATE] = c->bytes * 8 * 1000 / (ms > 0 ? ms : 1);
    (*env)->SetLongArrayRegion(env, stats, 0, STATS_SIZE, s);
    return 0;
}

/* The source sends one bitrate only. */
JNIEXPORT jint JNICALL Java_com_velnorel_playersdk_core_ZixiClientV21_zixiSetStreamBitrate(JNIEnv *env, jclass cls, jlong handle, jint bitrate) {
    return handle ? 0 : ERROR_NOT_CONNECTED;
}

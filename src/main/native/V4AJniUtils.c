/*
 * V4AJniUtils: reads convolver impulse responses (.wav / .irs, RIFF/WAVE) for
 * com.torrenor.viperfx.ViPER4Android.
 *   getImpulseResponseInfo(path) -> int[] {frames, channels, sampleRate}, or null
 *   readImpulseResponse(path)    -> interleaved 32-bit floats (-1..1) in native byte order, or null
 * Supported: PCM 16/24/32-bit integer and 32-bit IEEE float (also as WAVE_FORMAT_EXTENSIBLE), any channel count.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int frames, channels, rate, bits, isFloat;
    long dataOffset;
} Wave;

static uint32_t le(const unsigned char *p, int n) {
    uint32_t v = 0;
    while (n--) v = (v << 8) | p[n];
    return v;
}

static FILE *openPath(JNIEnv *env, jbyteArray path) {
    jsize len;
    char *name;
    FILE *f;
    if (path == NULL) return NULL;
    len = (*env)->GetArrayLength(env, path);
    name = malloc((size_t) len + 1);
    if (name == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, path, 0, len, (jbyte *) name);
    name[len] = '\0';
    f = fopen(name, "rb");
    free(name);
    return f;
}

/* Walks the RIFF chunks; fills w and returns 1 for a supported, non-empty WAVE file. */
static int parse(FILE *f, Wave *w) {
    unsigned char h[40];
    uint32_t size, n, tag = 0, dataSize = 0;
    long fileSize, pos;
    int haveFmt = 0, haveData = 0, frameBytes;

    memset(w, 0, sizeof *w);
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) return 0;
    while (!(haveFmt && haveData) && fread(h, 1, 8, f) == 8) {
        size = le(h + 4, 4);
        pos = ftell(f);
        if (memcmp(h, "fmt ", 4) == 0) {
            if (size < 16) return 0;
            n = size < sizeof h ? size : sizeof h;
            if (fread(h, 1, n, f) != n) return 0;
            tag = le(h, 2);
            if (tag == 0xFFFE && n >= 26) tag = le(h + 24, 2);
            w->channels = (int) le(h + 2, 2);
            w->rate = (int) le(h + 4, 4);
            w->bits = (int) le(h + 14, 2);
            haveFmt = 1;
        } else if (memcmp(h, "data", 4) == 0) {
            w->dataOffset = pos;
            dataSize = size;
            haveData = 1;
        }
        if (fseek(f, pos + (long) size + (long) (size & 1), SEEK_SET) != 0) break;
    }
    if (!haveFmt || !haveData || w->channels <= 0) return 0;
    if (tag == 1 && (w->bits == 16 || w->bits == 24 || w->bits == 32)) w->isFloat = 0;
    else if (tag == 3 && w->bits == 32) w->isFloat = 1;
    else return 0;

    /* a data chunk cut short by the end of the file keeps the whole frames that are there */
    if (fseek(f, 0, SEEK_END) != 0 || (fileSize = ftell(f)) < w->dataOffset) return 0;
    if ((uint32_t) (fileSize - w->dataOffset) < dataSize) dataSize = (uint32_t) (fileSize - w->dataOffset);
    frameBytes = w->channels * (w->bits / 8);
    w->frames = (int) (dataSize / (uint32_t) frameBytes);
    if (w->frames <= 0 || (double) w->frames * w->channels * 4 > 0x7FFFFFFF) return 0;
    return 1;
}

static float sample(const unsigned char *p, const Wave *w) {
    uint32_t v = le(p, w->bits / 8);
    float x;
    switch (w->bits) {
        case 16: return (float) (int16_t) v / 32768.0f;
        case 24: return (float) ((int32_t) (v << 8) >> 8) / 8388608.0f;
        default:
            if (!w->isFloat) return (float) ((double) (int32_t) v / 2147483648.0);
            memcpy(&x, &v, sizeof x);
            return x;
    }
}

JNIEXPORT jintArray JNICALL
Java_com_torrenor_viperfx_ViPER4Android_getImpulseResponseInfo(JNIEnv *env, jobject thiz, jbyteArray path) {
    Wave w;
    jint info[3];
    jintArray result = NULL;
    FILE *f = openPath(env, path);
    (void) thiz;
    if (f == NULL) return NULL;
    if (parse(f, &w)) {
        info[0] = w.frames;
        info[1] = w.channels;
        info[2] = w.rate;
        result = (*env)->NewIntArray(env, 3);
        if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 3, info);
    }
    fclose(f);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_torrenor_viperfx_ViPER4Android_readImpulseResponse(JNIEnv *env, jobject thiz, jbyteArray path) {
    Wave w;
    unsigned char *raw = NULL;
    float *out = NULL;
    size_t count, i, step;
    jbyteArray result = NULL;
    FILE *f = openPath(env, path);
    (void) thiz;
    if (f == NULL) return NULL;
    if (parse(f, &w)) {
        step = (size_t) (w.bits / 8);
        count = (size_t) w.frames * (size_t) w.channels;
        raw = malloc(count * step);
        out = malloc(count * sizeof *out);
        if (raw != NULL && out != NULL && fseek(f, w.dataOffset, SEEK_SET) == 0
                && fread(raw, step, count, f) == count) {
            for (i = 0; i < count; i++) out[i] = sample(raw + i * step, &w);
            result = (*env)->NewByteArray(env, (jsize) (count * sizeof *out));
            if (result != NULL)
                (*env)->SetByteArrayRegion(env, result, 0, (jsize) (count * sizeof *out), (const jbyte *) out);
        }
    }
    free(raw);
    free(out);
    fclose(f);
    return result;
}

/* The app's own native library: decodes the event block of the server's answer into a TimeEvent,
   names the server (SERVER_HOST / SERVER_PATH, set by the build) and holds the masked keys
   (server public key, the app's seal key pair) that SealClient unmasks. */
#include <jni.h>
#include <stdint.h>
#include "ru_evrinor_evrinor_MainActivity.h"
#include "ru_evrinor_evrinor_MyHttpClient.h"
#include "ru_evrinor_evrinor_SealClient.h"

#ifndef SERVER_HOST
#define SERVER_HOST "localhost"
#endif
#ifndef SERVER_PATH
#define SERVER_PATH "/api"
#endif

/* days since 1970-01-01 of a proleptic Gregorian date, and back */
static int64_t days_from_civil(int64_t y, int m, int d) {
    y -= m <= 2;
    const int64_t era = (y >= 0 ? y : y - 399) / 400;
    const int64_t yoe = y - era * 400;
    const int64_t doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

static void civil_from_days(int64_t z, int *y, int *m, int *d) {
    z += 719468;
    const int64_t era = (z >= 0 ? z : z - 146096) / 146097;
    const int64_t doe = z - era * 146097;
    const int64_t yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    const int64_t doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    const int64_t mp = (5 * doy + 2) / 153;
    *d = (int) (doy - (153 * mp + 2) / 5 + 1);
    *m = (int) (mp < 10 ? mp + 3 : mp - 9);
    *y = (int) (yoe + era * 400 + (*m <= 2));
}

/* calls obj.name(year, month, day, hour, minute, second) for the moment t (seconds since 1970) */
static void set_moment(JNIEnv *env, jobject obj, jclass cls, const char *name, int64_t t) {
    int64_t days = t >= 0 ? t / 86400 : -((-t + 86399) / 86400);
    int64_t s = t - days * 86400;
    int y, m, d;
    civil_from_days(days, &y, &m, &d);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "(IIIIII)V");
    if (id != NULL)
        (*env)->CallVoidMethod(env, obj, id, y, m, d, (jint) (s / 3600), (jint) (s / 60 % 60), (jint) (s % 60));
}

static uint32_t le32(const unsigned char *b) {
    return b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
}

/* bytes index..index+17: zone (quarter hours, signed), 0, packed event date (8, LE),
   seconds from the start to the event (4, LE), seconds from the event to the end (4, LE) */
JNIEXPORT jobject JNICALL Java_ru_evrinor_evrinor_MainActivity_getTimeEvent(JNIEnv *env, jobject self,
                                                                             jbyteArray buffer, jint index) {
    unsigned char b[18];
    if (buffer == NULL || index < 0 || (*env)->GetArrayLength(env, buffer) - 18 < index)
        return NULL;
    (*env)->GetByteArrayRegion(env, buffer, index, 18, (jbyte *) b);
    uint64_t p = 0;
    for (int i = 9; i >= 2; --i)
        p = p << 8 | b[i];
    const uint32_t before = le32(b + 10), after = le32(b + 14);
    const int64_t t = days_from_civil((int64_t) (p >> 26) - 8000, (int) (p >> 22 & 15), (int) (p >> 17 & 31)) * 86400
                      + (int64_t) (p >> 12 & 31) * 3600 + (int64_t) (p >> 6 & 63) * 60 + (int64_t) (p & 63);

    jclass cls = (*env)->FindClass(env, "ru/evrinor/evrinor/TimeEvent");
    if (cls == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(II)V");
    if (init == NULL)
        return NULL;
    jobject ev = (*env)->NewObject(env, cls, init, (jint) (before + after), (jint) (signed char) b[0] * 900);
    if (ev == NULL)
        return NULL;
    set_moment(env, ev, cls, "setEvent", t);
    set_moment(env, ev, cls, "setStart", t - before);
    set_moment(env, ev, cls, "setFin", t + after);
    return ev;
}

JNIEXPORT jstring JNICALL Java_ru_evrinor_evrinor_MyHttpClient_getHost(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, SERVER_HOST);
}

JNIEXPORT jstring JNICALL Java_ru_evrinor_evrinor_MyHttpClient_getApiPath(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, SERVER_PATH);
}

/* masked: byte i negated where bit i of the mask SealClient applies is set */
static const signed char key1[32] = { /* server public key, mask 1461907806 */
    -66, 100, 63, -82, 53, -51, -22, 92, 94, 31, -12, 36, 13, -90, -124, -65,
    123, 109, -109, 123, -120, 56, 60, -42, -73, -50, 61, 103, 50, -74, 81, 78 };
static const signed char key2[32] = { /* the app's seal public key, mask 460365241 */
    -28, 27, -116, -74, -114, -112, -99, 123, -112, 100, -22, 94, 108, -125, -2, -62,
    -103, -105, 96, -34, -126, 24, 114, 49, 22, -72, 115, 119, -123, -20, -85, 96 };
static const signed char key3[32] = { /* the app's seal secret key, mask 1848396096 */
    -65, -38, 64, -1, 35, -126, -12, -99, 95, 43, 78, -106, -29, 62, 127, -80,
    -72, 100, 92, -82, -57, 54, 61, -45, -78, 73, 96, 126, 98, -54, 127, 31 };

static jbyteArray copy_key(JNIEnv *env, const signed char *key) {
    jbyteArray a = (*env)->NewByteArray(env, 32);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, 32, (const jbyte *) key);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_ru_evrinor_evrinor_SealClient_getServerKey(JNIEnv *env, jobject self) {
    return copy_key(env, key1);
}

JNIEXPORT jbyteArray JNICALL Java_ru_evrinor_evrinor_SealClient_getSealPublicKey(JNIEnv *env, jobject self) {
    return copy_key(env, key2);
}

JNIEXPORT jbyteArray JNICALL Java_ru_evrinor_evrinor_SealClient_getSealSecretKey(JNIEnv *env, jobject self) {
    return copy_key(env, key3);
}

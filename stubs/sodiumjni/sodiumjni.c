/* Stand-in for the native library of libsodium-jni 2.0.2, whose Android builds can't be had here:
   JNI glue for org.libsodium.jni.SodiumJNI over the system's libsodium, only the calls the app
   and its server stand-in make. Outputs are written back (mode 0), inputs dropped (JNI_ABORT). */
#include <jni.h>
#include <sodium.h>

#define FN(name) JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_##name
#define GET(a) ((unsigned char *) (*env)->GetByteArrayElements(env, a, NULL))
#define OUT(a, p) (*env)->ReleaseByteArrayElements(env, a, (jbyte *) p, 0)
#define IN(a, p) (*env)->ReleaseByteArrayElements(env, a, (jbyte *) p, JNI_ABORT)

FN(sodium_1init)(JNIEnv *env, jclass c) {
    return sodium_init();
}

FN(randombytes_1uniform)(JNIEnv *env, jclass c, jint upper) {
    return (jint) randombytes_uniform((uint32_t) upper);
}

JNIEXPORT void JNICALL Java_org_libsodium_jni_SodiumJNI_randombytes_1buf(JNIEnv *env, jclass c, jbyteArray buf, jint size) {
    unsigned char *b = GET(buf);
    randombytes_buf(b, (size_t) size);
    OUT(buf, b);
}

FN(crypto_1box_1keypair)(JNIEnv *env, jclass c, jbyteArray pk, jbyteArray sk) {
    unsigned char *p = GET(pk), *s = GET(sk);
    int r = crypto_box_keypair(p, s);
    OUT(sk, s); OUT(pk, p);
    return r;
}

FN(crypto_1box_1beforenm)(JNIEnv *env, jclass c, jbyteArray k, jbyteArray pk, jbyteArray sk) {
    unsigned char *o = GET(k), *p = GET(pk), *s = GET(sk);
    int r = crypto_box_beforenm(o, p, s);
    IN(sk, s); IN(pk, p); OUT(k, o);
    return r;
}

FN(crypto_1box_1easy_1afternm)(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint len,
                               jbyteArray nonce, jbyteArray key) {
    unsigned char *o = GET(out), *m = GET(in), *n = GET(nonce), *k = GET(key);
    int r = crypto_box_easy_afternm(o, m, (unsigned long long) len, n, k);
    IN(key, k); IN(nonce, n); IN(in, m); OUT(out, o);
    return r;
}

FN(crypto_1box_1open_1easy_1afternm)(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint len,
                                     jbyteArray nonce, jbyteArray key) {
    unsigned char *o = GET(out), *m = GET(in), *n = GET(nonce), *k = GET(key);
    int r = crypto_box_open_easy_afternm(o, m, (unsigned long long) len, n, k);
    IN(key, k); IN(nonce, n); IN(in, m); OUT(out, o);
    return r;
}

FN(crypto_1box_1seal)(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint len, jbyteArray pk) {
    unsigned char *o = GET(out), *m = GET(in), *p = GET(pk);
    int r = crypto_box_seal(o, m, (unsigned long long) len, p);
    IN(pk, p); IN(in, m); OUT(out, o);
    return r;
}

FN(crypto_1box_1seal_1open)(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint len,
                            jbyteArray pk, jbyteArray sk) {
    unsigned char *o = GET(out), *m = GET(in), *p = GET(pk), *s = GET(sk);
    int r = crypto_box_seal_open(o, m, (unsigned long long) len, p, s);
    IN(sk, s); IN(pk, p); IN(in, m); OUT(out, o);
    return r;
}

/*
 * Stand-in for the native crypto middleware "jseapi": the JNI entry points (libjniseapi.so) of
 * com.brineza.jseapi.device.jni.JNIInterface for the core jobs, as JniImpl calls them.
 * Outputs are a byte[] with an int[1] length (capacity in, length out; a null byte[] asks for the size);
 * handles are longs, handed out through long[1].
 */
#include "seapi.h"
#include "jni_util.h"

#include <stdlib.h>
#include <string.h>

jbuf jb_in(JNIEnv *env, jbyteArray a)
{
    jbuf b = { NULL, 0 };
    if (a != NULL) {
        b.n = (size_t) (*env)->GetArrayLength(env, a);
        if ((b.p = malloc(b.n ? b.n : 1)) != NULL)
            (*env)->GetByteArrayRegion(env, a, 0, (jsize) b.n, (jbyte *) b.p);
    }
    return b;
}

jbuf jb_out(JNIEnv *env, jbyteArray a, jintArray len)
{
    jbuf b = { NULL, 0 };
    jint cap = 0;
    if (len != NULL && (*env)->GetArrayLength(env, len) > 0)
        (*env)->GetIntArrayRegion(env, len, 0, 1, &cap);
    if (a != NULL) {
        jsize al = (*env)->GetArrayLength(env, a);
        if (cap < 0 || cap > al)
            cap = al;
        b.p = malloc(cap ? (size_t) cap : 1);
    }
    b.n = (size_t) cap;
    return b;
}

jint jb_done(JNIEnv *env, int rc, jbuf *o, jbyteArray a, jintArray len)
{
    if (rc == SE_OK && a != NULL && o->p != NULL && o->n)
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) o->n, (jbyte *) o->p);
    if ((rc == SE_OK || rc == SE_BUFFER_TOO_SMALL) && len != NULL && (*env)->GetArrayLength(env, len) > 0) {
        jint v = (jint) o->n;
        (*env)->SetIntArrayRegion(env, len, 0, 1, &v);
    }
    free(o->p);
    return rc;
}

void jb_free(jbuf *b)
{
    free(b->p);
}

jint jl_set(JNIEnv *env, int rc, jlongArray a, uintptr_t v)
{
    jlong l = (jlong) v;
    if (rc == SE_OK && a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetLongArrayRegion(env, a, 0, 1, &l);
    return rc;
}

JNIEXPORT jint JNICALL J(jinitialize)(JNIEnv *env, jobject o)
{
    return se_initialize();
}

JNIEXPORT jint JNICALL J(jfinalize)(JNIEnv *env, jobject o)
{
    return se_finalize();
}

JNIEXPORT jint JNICALL J(jopenDevice)(JNIEnv *env, jobject o, jint type, jlongArray h)
{
    uintptr_t v = 0;
    int rc = se_open(type, &v);  /* v is read after the call: C leaves the order of arguments open */
    return jl_set(env, rc, h, v);
}

JNIEXPORT jint JNICALL J(jcloseDevice)(JNIEnv *env, jobject o, jlong h)
{
    return se_close(H(h));
}

JNIEXPORT jint JNICALL J(jloginDevice)(JNIEnv *env, jobject o, jlong h, jbyteArray pin)
{
    jbuf p = jb_in(env, pin);
    int rc = se_login(H(h), p.p, p.n);
    jb_free(&p);
    return rc;
}

JNIEXPORT jint JNICALL J(jGetErrorDesc)(JNIEnv *env, jobject o, jlong h, jint code, jbyteArray desc, jint len)
{
    char buf[1024];
    size_t cap = desc == NULL || len <= 0 ? 0 : (size_t) len;
    if (desc != NULL && cap > (size_t) (*env)->GetArrayLength(env, desc))
        cap = (size_t) (*env)->GetArrayLength(env, desc);
    int rc = se_error_desc(code, buf, cap < sizeof(buf) ? cap : sizeof(buf));
    if (rc == SE_OK)
        (*env)->SetByteArrayRegion(env, desc, 0, (jsize) strlen(buf) + 1, (jbyte *) buf);
    return rc;
}

JNIEXPORT jint JNICALL J(jExportPubkey)(JNIEnv *env, jobject o, jlong h, jint usage, jbyteArray pk, jintArray len)
{
    jbuf out = jb_out(env, pk, len);
    return jb_done(env, se_export_pubkey(H(h), usage, out.p, &out.n), &out, pk, len);
}

JNIEXPORT jint JNICALL J(jSignature)(JNIEnv *env, jobject o, jlong h, jbyteArray in, jbyteArray sig, jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, sig, len);
    int rc = se_sign(H(h), SE_USAGE_SIGN, i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, sig, len);
}

JNIEXPORT jint JNICALL J(jSignature_1withKeyType)(JNIEnv *env, jobject o, jlong h, jint usage, jbyteArray in,
                                                  jbyteArray sig, jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, sig, len);
    int rc = se_sign(H(h), usage, i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, sig, len);
}

JNIEXPORT jint JNICALL J(jverify)(JNIEnv *env, jobject o, jlong h, jbyteArray pub, jbyteArray in, jbyteArray sig)
{
    jbuf p = jb_in(env, pub), i = jb_in(env, in), s = jb_in(env, sig);
    int rc = se_verify(H(h), p.p, p.n, i.p, i.n, s.p, s.n);
    jb_free(&p);
    jb_free(&i);
    jb_free(&s);
    return rc;
}

JNIEXPORT jint JNICALL J(jdigest)(JNIEnv *env, jobject o, jlong h, jbyteArray in, jbyteArray md, jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, md, len);
    int rc = se_digest(H(h), i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, md, len);
}

JNIEXPORT jint JNICALL J(jdigestInit)(JNIEnv *env, jobject o, jlong h, jlongArray ctx)
{
    uintptr_t v = 0;
    int rc = se_digest_init(H(h), &v);
    return jl_set(env, rc, ctx, v);
}

JNIEXPORT jint JNICALL J(jdigestUpdate)(JNIEnv *env, jobject o, jlong h, jlong ctx, jbyteArray in)
{
    jbuf i = jb_in(env, in);
    int rc = se_digest_update(H(h), H(ctx), i.p, i.n);
    jb_free(&i);
    return rc;
}

JNIEXPORT jint JNICALL J(jdigestFinal)(JNIEnv *env, jobject o, jlong h, jlong ctx, jbyteArray in, jbyteArray md,
                                       jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, md, len);
    int rc = se_digest_final(H(h), H(ctx), i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, md, len);
}

JNIEXPORT jint JNICALL J(jGenRandom)(JNIEnv *env, jobject o, jlong h, jint n, jbyteArray rand, jintArray len)
{
    jbuf out = jb_out(env, rand, len);
    return jb_done(env, n < 0 ? SE_INVALID_PARAM : se_random(H(h), (size_t) n, out.p, &out.n), &out, rand, len);
}

JNIEXPORT jint JNICALL J(jGenKey)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jintArray len)
{
    jbuf out = jb_out(env, key, len);
    return jb_done(env, se_gen_key(H(h), out.p, &out.n), &out, key, len);
}

static jint sym(JNIEnv *env, int enc, jlong h, jbyteArray key, jbyteArray in, jbyteArray res, jintArray len)
{
    jbuf k = jb_in(env, key), i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = se_sym_crypt(H(h), enc, k.p, k.n, i.p, i.n, out.p, &out.n);
    jb_free(&k);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jsymEncrypt)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jbyteArray in,
                                      jbyteArray res, jintArray len)
{
    return sym(env, 1, h, key, in, res, len);
}

JNIEXPORT jint JNICALL J(jsymDecrypt)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jbyteArray in,
                                      jbyteArray res, jintArray len)
{
    return sym(env, 0, h, key, in, res, len);
}

static jint sym_init(JNIEnv *env, int enc, jlong h, jbyteArray key, jlongArray hkey, jlongArray ctx)
{
    jbuf k = jb_in(env, key);
    uintptr_t hk = 0, c = 0;
    int rc = se_sym_init(H(h), enc, k.p, k.n, &hk, &c);
    jb_free(&k);
    return jl_set(env, jl_set(env, rc, hkey, hk), ctx, c);
}

static jint sym_step(JNIEnv *env, int enc, int final, jlong h, jlong hkey, jlong ctx, jbyteArray in,
                     jbyteArray res, jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = se_sym_update(H(h), enc, final, H(hkey), H(ctx), i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jsymEncryptInit)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jlongArray hkey,
                                          jlongArray ctx)
{
    return sym_init(env, 1, h, key, hkey, ctx);
}

JNIEXPORT jint JNICALL J(jsymEncryptUpate)(JNIEnv *env, jobject o, jlong h, jlong hkey, jlong ctx, jbyteArray in,
                                           jbyteArray res, jintArray len)
{
    return sym_step(env, 1, 0, h, hkey, ctx, in, res, len);
}

JNIEXPORT jint JNICALL J(jsymEncryptFinal)(JNIEnv *env, jobject o, jlong h, jlong hkey, jlong ctx, jbyteArray in,
                                           jbyteArray res, jintArray len)
{
    return sym_step(env, 1, 1, h, hkey, ctx, in, res, len);
}

JNIEXPORT jint JNICALL J(jSymDecryptInit)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jlongArray hkey,
                                          jlongArray ctx)
{
    return sym_init(env, 0, h, key, hkey, ctx);
}

JNIEXPORT jint JNICALL J(jSymDecryptUpate)(JNIEnv *env, jobject o, jlong h, jlong hkey, jlong ctx, jbyteArray in,
                                           jbyteArray res, jintArray len)
{
    return sym_step(env, 0, 0, h, hkey, ctx, in, res, len);
}

JNIEXPORT jint JNICALL J(jSymDecryptFinal)(JNIEnv *env, jobject o, jlong h, jlong hkey, jlong ctx, jbyteArray in,
                                           jbyteArray res, jintArray len)
{
    return sym_step(env, 0, 1, h, hkey, ctx, in, res, len);
}

JNIEXPORT jint JNICALL J(jAsymEncrypt)(JNIEnv *env, jobject o, jlong h, jbyteArray pub, jbyteArray in,
                                       jbyteArray res, jintArray len)
{
    jbuf p = jb_in(env, pub), i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = se_asym_encrypt(H(h), p.p, p.n, i.p, i.n, out.p, &out.n);
    jb_free(&p);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

static jint asym_dec(JNIEnv *env, jlong h, int usage, jbyteArray in, jbyteArray res, jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = se_asym_decrypt(H(h), usage, i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jAsymDecrypt)(JNIEnv *env, jobject o, jlong h, jbyteArray in, jbyteArray res, jintArray len)
{
    return asym_dec(env, h, SE_USAGE_ANY, in, res, len);
}

JNIEXPORT jint JNICALL J(jAsymDecrypt_1withKeyType)(JNIEnv *env, jobject o, jlong h, jint usage, jbyteArray in,
                                                    jbyteArray res, jintArray len)
{
    return asym_dec(env, h, usage, in, res, len);
}

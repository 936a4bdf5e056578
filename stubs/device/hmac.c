/*
 * Stand-in for the native crypto middleware "jseapi": HMAC with SM3 (one-shot, in init/update/final steps, and
 * with a key type: 0 key in clear, 1 session key wrapped under an own key, 2 key handle; without a type a key of
 * at most 8 bytes that names a key handle is that handle, else the key in clear), and the symmetric transform
 * (data decrypted under one session key and encrypted under another, one-shot or in steps), for both entry sets.
 */
#include "keys.h"
#include "jni_util.h"
#include "sms_util.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/err.h>

static void mac_free(void *m)
{
    EVP_MAC_CTX_free(m);
}

static int key_type_of(const uint8_t *key, size_t keylen)
{
    return keylen <= SE_HANDLE_BYTES && se_handle_get(se_bytes2handle(key, keylen), SE_H_KEY) != NULL ? 2 : 0;
}

static EVP_MAC_CTX *mac_new(const se_key *k)
{
    OSSL_PARAM p[] = { OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, "SM3", 0), OSSL_PARAM_construct_end() };
    EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
    EVP_MAC_CTX *c = mac != NULL ? EVP_MAC_CTX_new(mac) : NULL;
    if (c != NULL && !EVP_MAC_init(c, k->key, k->len, p)) {
        EVP_MAC_CTX_free(c);
        c = NULL;
    }
    EVP_MAC_free(mac);
    ERR_clear_error();
    return c;
}

static int mac_init(uintptr_t h, int type, const uint8_t *key, size_t keylen, EVP_MAC_CTX **c)
{
    se_key k;
    int rc = se_hmac_key(h, type < 0 ? key_type_of(key, keylen) : type, key, keylen, &k);
    if (rc == SE_OK && (*c = mac_new(&k)) == NULL)
        rc = SE_HASH;
    OPENSSL_cleanse(&k, sizeof(k));
    return rc;
}

static int mac_final(EVP_MAC_CTX *c, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    uint8_t md[SE_SM3_LEN];
    size_t n = 0;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    if (!EVP_MAC_update(c, in, inlen) || !EVP_MAC_final(c, md, &n, sizeof(md)))
        return SE_HASH;
    return se_out(md, n, out, outlen);
}

/* type < 0: the key tells (see above) */
static int hmac(uintptr_t h, int type, const uint8_t *key, size_t keylen, const uint8_t *in, size_t inlen,
                uint8_t *out, size_t *outlen)
{
    EVP_MAC_CTX *c = NULL;
    int rc = mac_init(h, type, key, keylen, &c);
    if (rc == SE_OK)
        rc = mac_final(c, in, inlen, out, outlen);
    EVP_MAC_CTX_free(c);
    return rc;
}

static int hmac_init(uintptr_t h, const uint8_t *key, size_t keylen, uintptr_t *ctx)
{
    EVP_MAC_CTX *c = NULL;
    int rc = mac_init(h, -1, key, keylen, &c);
    if (rc == SE_OK && (*ctx = se_handle_new(SE_H_HMAC, h, c, mac_free)) == 0) {
        EVP_MAC_CTX_free(c);
        rc = SE_MEMORY;
    }
    return rc;
}

static int hmac_update(uintptr_t h, uintptr_t ctx, const uint8_t *in, size_t inlen)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    EVP_MAC_CTX *c = se_handle_get(ctx, SE_H_HMAC);
    if (c == NULL)
        return SE_INVALID_HANDLE;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    return EVP_MAC_update(c, in, inlen) ? SE_OK : SE_HASH;
}

/* hashes the last block and ends the context */
static int hmac_final(uintptr_t h, uintptr_t ctx, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    EVP_MAC_CTX *c = se_handle_get(ctx, SE_H_HMAC);
    if (c == NULL)
        return SE_INVALID_HANDLE;
    rc = mac_final(c, in, inlen, out, outlen);
    se_handle_free(ctx, SE_H_HMAC);
    return rc;
}

/* ---------------------------------------------------------------- symmetric transform */

static int transform(uintptr_t h, const uint8_t *dkey, size_t dkeylen, const uint8_t *ekey, size_t ekeylen,
                     const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    size_t n = inlen;
    uint8_t *tmp = malloc(inlen ? inlen : 1);
    int rc = tmp == NULL ? SE_MEMORY : se_sym_crypt(h, 0, dkey, dkeylen, in, inlen, tmp, &n);
    if (rc == SE_OK)
        rc = se_sym_crypt(h, 1, ekey, ekeylen, tmp, n, out, outlen);
    if (tmp != NULL)
        OPENSSL_cleanse(tmp, inlen);
    free(tmp);
    return rc;
}

static int transform_init(uintptr_t h, const uint8_t *dkey, size_t dkeylen, const uint8_t *ekey, size_t ekeylen,
                          uintptr_t v[4])
{
    int rc = se_sym_init(h, 0, dkey, dkeylen, &v[0], &v[1]);
    if (rc == SE_OK && (rc = se_sym_init(h, 1, ekey, ekeylen, &v[2], &v[3])) != SE_OK)
        se_handle_free(v[1], SE_H_SYM);
    return rc;
}

static int transform_step(uintptr_t h, int final, const uintptr_t v[4], const uint8_t *in, size_t inlen,
                          uint8_t *out, size_t *outlen)
{
    size_t n = inlen + 16;
    uint8_t *tmp = malloc(n);
    int rc = tmp == NULL ? SE_MEMORY : se_sym_update(h, 0, final, v[0], v[1], in, inlen, tmp, &n);
    if (rc == SE_OK)
        rc = se_sym_update(h, 1, final, v[2], v[3], tmp, n, out, outlen);
    else if (final)
        se_handle_free(v[3], SE_H_SYM);
    if (tmp != NULL)
        OPENSSL_cleanse(tmp, inlen + 16);
    free(tmp);
    return rc;
}

/* ---------------------------------------------------------------- JNI entry points */

static jint jhmac(JNIEnv *env, jlong h, int type, jbyteArray key, jbyteArray in, jbyteArray mac, jintArray len)
{
    jbuf k = jb_in(env, key), i = jb_in(env, in), out = jb_out(env, mac, len);
    int rc = hmac(H(h), type, k.p, k.n, i.p, i.n, out.p, &out.n);
    jb_free(&k);
    jb_free(&i);
    return jb_done(env, rc, &out, mac, len);
}

JNIEXPORT jint JNICALL J(jhmac)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jbyteArray in, jbyteArray mac,
                                jintArray len)
{
    return jhmac(env, h, -1, key, in, mac, len);
}

/* called as (h, keyType, key, data, mac, len) */
JNIEXPORT jint JNICALL J(jhmacWithKeyType)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray key, jbyteArray in,
                                           jbyteArray mac, jintArray len)
{
    return jhmac(env, h, type, key, in, mac, len);
}

JNIEXPORT jint JNICALL J(jhmacInit)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jlongArray ctx)
{
    jbuf k = jb_in(env, key);
    uintptr_t v = 0;
    int rc = hmac_init(H(h), k.p, k.n, &v);
    jb_free(&k);
    return jl_set(env, rc, ctx, v);
}

JNIEXPORT jint JNICALL J(jhmacUpdate)(JNIEnv *env, jobject o, jlong h, jlong ctx, jbyteArray in)
{
    jbuf i = jb_in(env, in);
    int rc = hmac_update(H(h), H(ctx), i.p, i.n);
    jb_free(&i);
    return rc;
}

JNIEXPORT jint JNICALL J(jhmacFinal)(JNIEnv *env, jobject o, jlong h, jlong ctx, jbyteArray in, jbyteArray mac,
                                     jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, mac, len);
    int rc = hmac_final(H(h), H(ctx), i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, mac, len);
}

JNIEXPORT jint JNICALL J(jSymTransform)(JNIEnv *env, jobject o, jlong h, jint mode, jbyteArray dkey, jbyteArray ekey,
                                        jbyteArray in, jbyteArray res, jintArray len)
{
    jbuf d = jb_in(env, dkey), e = jb_in(env, ekey), i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = transform(H(h), d.p, d.n, e.p, e.n, i.p, i.n, out.p, &out.n);
    jb_free(&d);
    jb_free(&e);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jSymTransformInit)(JNIEnv *env, jobject o, jlong h, jint mode, jbyteArray dkey,
                                            jbyteArray ekey, jlongArray a, jlongArray b, jlongArray c, jlongArray d)
{
    jbuf dk = jb_in(env, dkey), ek = jb_in(env, ekey);
    uintptr_t v[4] = { 0 };
    int rc = transform_init(H(h), dk.p, dk.n, ek.p, ek.n, v);
    jb_free(&dk);
    jb_free(&ek);
    return jl_set(env, jl_set(env, jl_set(env, jl_set(env, rc, a, v[0]), b, v[1]), c, v[2]), d, v[3]);
}

static jint jstep(JNIEnv *env, int final, jlong h, jlong a, jlong b, jlong c, jlong d, jbyteArray in,
                  jbyteArray res, jintArray len)
{
    const uintptr_t v[4] = { H(a), H(b), H(c), H(d) };
    jbuf i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = transform_step(H(h), final, v, i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jSymTransformUpdate)(JNIEnv *env, jobject o, jlong h, jlong a, jlong b, jlong c, jlong d,
                                              jbyteArray in, jbyteArray res, jintArray len)
{
    return jstep(env, 0, h, a, b, c, d, in, res, len);
}

JNIEXPORT jint JNICALL J(jSymTransformFinal)(JNIEnv *env, jobject o, jlong h, jlong a, jlong b, jlong c, jlong d,
                                             jbyteArray in, jbyteArray res, jintArray len)
{
    return jstep(env, 1, h, a, b, c, d, in, res, len);
}

/* ---------------------------------------------------------------- SMS entry points */

int SMS_HMAC(void *h, PKI_DATA key, PKI_DATA in, PKI_DATA *mac)
{
    size_t n = po_cap(mac);
    return po_done(hmac(HP(h), -1, IN(key), IN(in), OUT(mac, n)), mac, &n);
}

/* called as (h, keyType, key, data, mac) */
int SMS_HMAC_withKeyType(void *h, int type, PKI_DATA key, PKI_DATA in, PKI_DATA *mac)
{
    size_t n = po_cap(mac);
    return po_done(hmac(HP(h), type, IN(key), IN(in), OUT(mac, n)), mac, &n);
}

int SMS_HMACInit(void *h, PKI_DATA key, void **ctx)
{
    uintptr_t v = 0;
    int rc = ctx == NULL ? SE_INVALID_PARAM : hmac_init(HP(h), IN(key), &v);
    if (rc == SE_OK)
        *ctx = (void *) v;
    return rc;
}

int SMS_HMACUpdate(void *h, void *ctx, PKI_DATA in)
{
    return hmac_update(HP(h), HP(ctx), IN(in));
}

int SMS_HMACFinal(void *h, void *ctx, PKI_DATA in, PKI_DATA *mac)
{
    size_t n = po_cap(mac);
    return po_done(hmac_final(HP(h), HP(ctx), IN(in), OUT(mac, n)), mac, &n);
}

int SMS_SymTransform(void *h, int mode, PKI_DATA dkey, PKI_DATA ekey, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(transform(HP(h), IN(dkey), IN(ekey), IN(in), OUT(out, n)), out, &n);
}

int SMS_SymTransformInit(void *h, int mode, PKI_DATA dkey, PKI_DATA ekey, void **a, void **b, void **c, void **d)
{
    uintptr_t v[4] = { 0 };
    int rc = a && b && c && d ? transform_init(HP(h), IN(dkey), IN(ekey), v) : SE_INVALID_PARAM;
    if (rc == SE_OK) {
        *a = (void *) v[0];
        *b = (void *) v[1];
        *c = (void *) v[2];
        *d = (void *) v[3];
    }
    return rc;
}

static int sstep(void *h, int final, void *a, void *b, void *c, void *d, PKI_DATA in, PKI_DATA *out)
{
    const uintptr_t v[4] = { HP(a), HP(b), HP(c), HP(d) };
    size_t n = po_cap(out);
    return po_done(transform_step(HP(h), final, v, IN(in), OUT(out, n)), out, &n);
}

int SMS_SymTransformUpdate(void *h, void *a, void *b, void *c, void *d, PKI_DATA in, PKI_DATA *out)
{
    return sstep(h, 0, a, b, c, d, in, out);
}

int SMS_SymTransformFinal(void *h, void *a, void *b, void *c, void *d, PKI_DATA in, PKI_DATA *out)
{
    return sstep(h, 1, a, b, c, d, in, out);
}

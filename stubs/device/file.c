/*
 * Stand-in for the native crypto middleware "jseapi": files. fileEncrypt/fileDecrypt write the file's bytes
 * encrypted/decrypted with a session key as symEncrypt/symDecrypt would (SM4-CBC); convertFileProtect does
 * either (mode 1 protects the file, mode 0 takes the protection off); fileHash is the file's SM3.
 * Without a device handle: fileEnc encrypts a file on the device of one type and signs the result with the sign
 * key of the device of another type, whose PIN it gets (out: 4-byte big-endian signature length, signature,
 * cipher text); fileDec checks the signature with the sender's certificate and decrypts. The mail calls encrypt
 * (sender) and decrypt (receiver, which also hands back the session key protected for the receiver's certificate).
 */
#include "keys.h"
#include "jni_util.h"
#include "sms_util.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/x509.h>

static int read_all(const char *path, uint8_t **data, size_t *len)
{
    FILE *f = path != NULL ? fopen(path, "rb") : NULL;
    long n;
    *data = NULL;
    if (f == NULL)
        return path == NULL ? SE_INVALID_PARAM : SE_FILE_NOT_EXIST;
    if (fseek(f, 0, SEEK_END) != 0 || (n = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0
        || (*data = malloc((size_t) n + 1)) == NULL || fread(*data, 1, (size_t) n, f) != (size_t) n) {
        fclose(f);
        free(*data);
        *data = NULL;
        return SE_FILE;
    }
    fclose(f);
    *len = (size_t) n;
    return SE_OK;
}

static int write_all(const char *path, const uint8_t *a, size_t alen, const uint8_t *b, size_t blen)
{
    FILE *f = path != NULL ? fopen(path, "wb") : NULL;
    int ok = f != NULL && fwrite(a, 1, alen, f) == alen && fwrite(b, 1, blen, f) == blen;
    if (f != NULL && fclose(f) != 0)
        ok = 0;
    return ok ? SE_OK : path == NULL ? SE_INVALID_PARAM : SE_FILE;
}

/* the file's bytes through symEncrypt (enc 1) or symDecrypt (enc 0), with a prefix written before them */
static int crypt_file(uintptr_t h, int enc, const uint8_t *key, size_t keylen, const char *in, const char *out,
                      const uint8_t *prefix, size_t prefixlen)
{
    uint8_t *data, *res = NULL;
    size_t len = 0, n = 0;
    int rc = read_all(in, &data, &len);
    if (rc == SE_OK && (rc = se_sym_crypt(h, enc, key, keylen, data, len, NULL, &n)) == SE_OK
        && (res = malloc(n + 1)) != NULL && (rc = se_sym_crypt(h, enc, key, keylen, data, len, res, &n)) == SE_OK)
        rc = write_all(out, prefix, prefixlen, res, n);
    else if (rc == SE_OK)
        rc = SE_MEMORY;
    free(data);
    free(res);
    return rc;
}

static int convert_file(uintptr_t h, int mode, const uint8_t *key, size_t keylen, const char *in, const char *out)
{
    return mode != 0 && mode != 1 ? SE_INVALID_PARAM : crypt_file(h, mode, key, keylen, in, out, NULL, 0);
}

static int hash_file(uintptr_t h, const char *in, uint8_t *out, size_t *outlen)
{
    uint8_t *data;
    size_t len = 0;
    int rc = read_all(in, &data, &len);
    if (rc == SE_OK)
        rc = se_digest(h, data, len, out, outlen);
    free(data);
    return rc;
}

/* a session of the middleware itself on the device of that type (logged in without a PIN) */
static int own_session(int type, uintptr_t *h)
{
    se_session *s;
    int rc = se_open(type, h);
    if (rc == SE_OK && (rc = se_session_get(*h, 0, &s)) == SE_OK)
        s->logged_in = 1;
    return rc;
}

static int file_enc(int encdev, int signdev, const uint8_t *pin, size_t pinlen, const uint8_t *key, size_t keylen,
                    const char *in, const char *out)
{
    uintptr_t eh = 0, sh = 0;
    uint8_t *data = NULL, sig[4 + 80];
    size_t len = 0, n = sizeof(sig) - 4;
    int rc = own_session(encdev, &eh);
    if (rc == SE_OK && (rc = crypt_file(eh, 1, key, keylen, in, out, NULL, 0)) == SE_OK
        && (rc = se_open(signdev, &sh)) == SE_OK && (rc = se_login(sh, pin, pinlen)) == SE_OK
        && (rc = read_all(out, &data, &len)) == SE_OK
        && (rc = se_sign(sh, SE_USAGE_SIGN, data, len, sig + 4, &n)) == SE_OK) {
        sig[0] = 0, sig[1] = 0, sig[2] = (uint8_t) (n >> 8), sig[3] = (uint8_t) n;
        rc = write_all(out, sig, n + 4, data, len);
    }
    free(data);
    if (eh)
        se_close(eh);
    if (sh)
        se_close(sh);
    return rc;
}

static int cert_pubkey(const uint8_t *cert, size_t certlen, uint8_t **der)
{
    const uint8_t *q = cert;
    X509 *x = cert != NULL ? d2i_X509(NULL, &q, (long) certlen) : NULL;
    int n = x != NULL ? i2d_X509_PUBKEY(X509_get_X509_PUBKEY(x), der) : 0;
    X509_free(x);
    return n;
}

static int file_dec(int encdev, const uint8_t *key, size_t keylen, const uint8_t *cert, size_t certlen,
                    const char *in, const char *out)
{
    uintptr_t h = 0;
    uint8_t *data = NULL, *pub = NULL;
    size_t len = 0, siglen;
    int publen = cert_pubkey(cert, certlen, &pub), rc = own_session(encdev, &h);
    if (rc == SE_OK && (rc = read_all(in, &data, &len)) == SE_OK) {
        siglen = len >= 4 ? (size_t) data[2] << 8 | data[3] : 0;
        if (publen <= 0)
            rc = SE_INDATA;
        else if (len < 4 || data[0] || data[1] || siglen > len - 4)
            rc = SE_INDATA_LEN;
        else if ((rc = se_verify(h, pub, (size_t) publen, data + 4 + siglen, len - 4 - siglen, data + 4, siglen)) == SE_OK) {
            FILE *f = fopen(out, "wb");
            rc = f != NULL && fwrite(data + 4 + siglen, 1, len - 4 - siglen, f) == len - 4 - siglen ? SE_OK : SE_FILE;
            if (f != NULL)
                fclose(f);
            if (rc == SE_OK)
                rc = crypt_file(h, 0, key, keylen, out, out, NULL, 0);
        }
    }
    free(data);
    OPENSSL_free(pub);
    if (h)
        se_close(h);
    return rc;
}

static int mail(int encdev, int enc, const uint8_t *key, size_t keylen, const uint8_t *cert, size_t certlen,
                const char *in, const char *out, uint8_t *seed, size_t *seedlen)
{
    uintptr_t h = 0;
    se_session *s;
    se_key k;
    uint8_t *pub = NULL;
    int publen = enc ? 0 : cert_pubkey(cert, certlen, &pub), rc = own_session(encdev, &h);
    if (rc == SE_OK && !enc && publen <= 0)
        rc = SE_INDATA;
    if (rc == SE_OK && (rc = crypt_file(h, enc, key, keylen, in, out, NULL, 0)) == SE_OK && !enc
        && (rc = se_session_get(h, 0, &s)) == SE_OK && (rc = se_sym_key(s, key, keylen, &k)) == SE_OK) {
        rc = se_wrap(h, pub, (size_t) publen, k.key, k.len, seed, seedlen);
        OPENSSL_cleanse(&k, sizeof(k));
    }
    OPENSSL_free(pub);
    if (h)
        se_close(h);
    return rc;
}

/* ---------------------------------------------------------------- JNI entry points */

typedef struct { const char *in, *out; jstring jin, jout; } jpaths;

static jpaths jp_get(JNIEnv *env, jstring in, jstring out)
{
    jpaths p = { NULL, NULL, in, out };
    p.in = in != NULL ? (*env)->GetStringUTFChars(env, in, NULL) : NULL;
    p.out = out != NULL ? (*env)->GetStringUTFChars(env, out, NULL) : NULL;
    return p;
}

static void jp_free(JNIEnv *env, jpaths *p)
{
    if (p->in != NULL)
        (*env)->ReleaseStringUTFChars(env, p->jin, p->in);
    if (p->out != NULL)
        (*env)->ReleaseStringUTFChars(env, p->jout, p->out);
}

static jint jconvert(JNIEnv *env, jlong h, int mode, jbyteArray key, jstring in, jstring out)
{
    jbuf k = jb_in(env, key);
    jpaths p = jp_get(env, in, out);
    int rc = convert_file(H(h), mode, k.p, k.n, p.in, p.out);
    jp_free(env, &p);
    jb_free(&k);
    return rc;
}

JNIEXPORT jint JNICALL J(jFileEncrypt)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jstring in, jstring out)
{
    return jconvert(env, h, 1, key, in, out);
}

JNIEXPORT jint JNICALL J(jFileDecrypt)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jstring in, jstring out)
{
    return jconvert(env, h, 0, key, in, out);
}

JNIEXPORT jint JNICALL J(jConvertFileProtect)(JNIEnv *env, jobject o, jlong h, jint mode, jbyteArray key, jstring in,
                                              jstring out)
{
    return jconvert(env, h, mode, key, in, out);
}

JNIEXPORT jint JNICALL J(jFileHash)(JNIEnv *env, jobject o, jlong h, jstring in, jbyteArray res, jintArray len)
{
    jpaths p = jp_get(env, in, NULL);
    jbuf out = jb_out(env, res, len);
    int rc = hash_file(H(h), p.in, out.p, &out.n);
    jp_free(env, &p);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jFileEnc)(JNIEnv *env, jobject o, jint encdev, jint signdev, jbyteArray pin, jbyteArray key,
                                   jstring in, jstring out)
{
    jbuf a = jb_in(env, pin), k = jb_in(env, key);
    jpaths p = jp_get(env, in, out);
    int rc = file_enc(encdev, signdev, a.p, a.n, k.p, k.n, p.in, p.out);
    jp_free(env, &p);
    jb_free(&a);
    jb_free(&k);
    return rc;
}

JNIEXPORT jint JNICALL J(jFileDec)(JNIEnv *env, jobject o, jint encdev, jbyteArray key, jbyteArray cert, jstring in,
                                   jstring out)
{
    jbuf k = jb_in(env, key), c = jb_in(env, cert);
    jpaths p = jp_get(env, in, out);
    int rc = file_dec(encdev, k.p, k.n, c.p, c.n, p.in, p.out);
    jp_free(env, &p);
    jb_free(&k);
    jb_free(&c);
    return rc;
}

JNIEXPORT jint JNICALL J(jHandleMailSenderData)(JNIEnv *env, jobject o, jint encdev, jbyteArray key, jstring in,
                                                jstring out)
{
    jbuf k = jb_in(env, key);
    jpaths p = jp_get(env, in, out);
    int rc = mail(encdev, 1, k.p, k.n, NULL, 0, p.in, p.out, NULL, NULL);
    jp_free(env, &p);
    jb_free(&k);
    return rc;
}

JNIEXPORT jint JNICALL J(jHandleMailReceiverData)(JNIEnv *env, jobject o, jint encdev, jbyteArray key, jbyteArray cert,
                                                  jstring in, jstring out, jbyteArray res, jintArray len)
{
    jbuf k = jb_in(env, key), c = jb_in(env, cert), seed = jb_out(env, res, len);
    jpaths p = jp_get(env, in, out);
    int rc = mail(encdev, 0, k.p, k.n, c.p, c.n, p.in, p.out, seed.p, &seed.n);
    jp_free(env, &p);
    jb_free(&k);
    jb_free(&c);
    return jb_done(env, rc, &seed, res, len);
}

/* ---------------------------------------------------------------- SMS entry points */

int SMS_FileEncrypt(void *h, PKI_DATA key, const char *in, const char *out)
{
    return convert_file(HP(h), 1, IN(key), in, out);
}

int SMS_ConvertFileProtect(void *h, int mode, PKI_DATA key, const char *in, const char *out)
{
    return convert_file(HP(h), mode, IN(key), in, out);
}

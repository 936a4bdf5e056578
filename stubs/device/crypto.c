/*
 * Stand-in for the native crypto middleware "jseapi": the core jobs of the device, done for real with
 * OpenSSL's libcrypto. SM2 signatures (SM3 with the default ID "1234567812345678", DER output; verify also
 * takes raw r||s), SM2 encryption (DER SM2Cipher), SM3 digests, random, and SM4 session keys: genKey returns
 * a fresh SM4 key SM2-encrypted under the device's encryption key, and the device takes back a session key
 * wrapped under either of its own keys, or a key handle. Symmetric data is SM4-CBC with a zero IV and
 * PKCS#7 padding, one-shot or in init/update/final steps.
 */
#include "seapi.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define SM2_ID "1234567812345678"
#define SM2_SIG_MAX 72

typedef struct se_sym {
    EVP_CIPHER_CTX *c;
    int enc;
} se_sym;

static int usage_ok(int usage)
{
    return usage == SE_USAGE_ENC || usage == SE_USAGE_SIGN;
}

/* 1 when out has room for n bytes; else 0, with *rc answering a size query (out == NULL) or refusing */
static int room(const uint8_t *out, size_t *outlen, size_t n, int *rc)
{
    if (outlen == NULL) {
        *rc = SE_INVALID_PARAM;
        return 0;
    }
    if (out != NULL && *outlen >= n)
        return 1;
    *rc = out == NULL ? SE_OK : SE_BUFFER_TOO_SMALL;
    *outlen = n;
    return 0;
}

int se_export_pubkey(uintptr_t h, int usage, uint8_t *out, size_t *outlen)
{
    se_session *s;
    uint8_t *der = NULL;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (!usage_ok(usage))
        return SE_KEY_USAGE;
    int n = i2d_PUBKEY(s->dev->keys[usage], &der);
    if (n <= 0)
        return SE_FAIL;
    rc = se_out(der, (size_t) n, out, outlen);
    OPENSSL_free(der);
    return rc;
}

/* ---------------------------------------------------------------- SM2 sign and verify */

EVP_MD_CTX *se_sm2_md(EVP_PKEY *k, int sign)
{
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    /* the ID is set after the init: OpenSSL 3.0.19 refuses it among the init's parameters */
    if (m != NULL && ((sign ? EVP_DigestSignInit_ex(m, NULL, "SM3", NULL, NULL, k, NULL)
                            : EVP_DigestVerifyInit_ex(m, NULL, "SM3", NULL, NULL, k, NULL)) <= 0
                      || EVP_PKEY_CTX_set1_id(EVP_MD_CTX_get_pkey_ctx(m), SM2_ID, strlen(SM2_ID)) <= 0)) {
        EVP_MD_CTX_free(m);
        m = NULL;
    }
    return m;
}

int se_sign(uintptr_t h, int usage, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (!usage_ok(usage))
        return SE_KEY_USAGE;
    return se_pkey_sign(s->dev->keys[usage], in, inlen, out, outlen);
}

int se_pkey_sign(EVP_PKEY *k, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    uint8_t sig[SM2_SIG_MAX + 8];
    size_t siglen = sizeof(sig);
    int rc;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    if (!room(out, outlen, SM2_SIG_MAX, &rc))
        return rc;
    EVP_MD_CTX *m = se_sm2_md(k, 1);
    rc = m != NULL && EVP_DigestSign(m, sig, &siglen, in, inlen) > 0 ? se_out(sig, siglen, out, outlen) : SE_FAIL;
    EVP_MD_CTX_free(m);
    ERR_clear_error();
    return rc;
}

/* raw r||s (64 bytes) to DER */
static int sig_der(const uint8_t *sig, size_t siglen, uint8_t **der)
{
    ECDSA_SIG *e = ECDSA_SIG_new();
    BIGNUM *r = BN_bin2bn(sig, 32, NULL), *t = BN_bin2bn(sig + 32, 32, NULL);
    int n = 0;
    (void) siglen;
    if (e && r && t && ECDSA_SIG_set0(e, r, t)) {
        r = t = NULL;
        n = i2d_ECDSA_SIG(e, der);
    }
    BN_free(r);
    BN_free(t);
    ECDSA_SIG_free(e);
    return n;
}

int se_verify(uintptr_t h, const uint8_t *pub, size_t publen, const uint8_t *in, size_t inlen,
              const uint8_t *sig, size_t siglen)
{
    se_session *s;
    EVP_PKEY *pk;
    uint8_t *der = NULL;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if ((in == NULL && inlen) || sig == NULL || siglen == 0)
        return SE_INVALID_PARAM;
    if ((rc = se_sm2_pubkey(pub, publen, &pk)) != SE_OK)
        return rc;
    if (siglen == 64) {
        int n = sig_der(sig, siglen, &der);
        sig = der;
        siglen = n > 0 ? (size_t) n : 0;
    }
    EVP_MD_CTX *m = se_sm2_md(pk, 0);
    rc = m == NULL ? SE_FAIL : siglen && EVP_DigestVerify(m, sig, siglen, in, inlen) == 1 ? SE_OK : SE_VERIFY;
    EVP_MD_CTX_free(m);
    OPENSSL_free(der);
    EVP_PKEY_free(pk);
    ERR_clear_error();
    return rc;
}

/* ---------------------------------------------------------------- SM3 */

static void md_free(void *m)
{
    EVP_MD_CTX_free(m);
}

int se_digest(uintptr_t h, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    uint8_t md[SE_SM3_LEN];
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    if (!room(out, outlen, SE_SM3_LEN, &rc))
        return rc;
    if (!EVP_Digest(in, inlen, md, NULL, EVP_sm3(), NULL))
        return SE_HASH;
    return se_out(md, sizeof(md), out, outlen);
}

int se_digest_init(uintptr_t h, uintptr_t *ctx)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (ctx == NULL)
        return SE_INVALID_PARAM;
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    if (m == NULL || !EVP_DigestInit_ex(m, EVP_sm3(), NULL)) {
        EVP_MD_CTX_free(m);
        return SE_HASH;
    }
    if ((*ctx = se_handle_new(SE_H_DIGEST, h, m, md_free)) == 0) {
        EVP_MD_CTX_free(m);
        return SE_MEMORY;
    }
    return SE_OK;
}

int se_digest_update(uintptr_t h, uintptr_t ctx, const uint8_t *in, size_t inlen)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    EVP_MD_CTX *m = se_handle_get(ctx, SE_H_DIGEST);
    if (m == NULL)
        return SE_INVALID_HANDLE;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    return EVP_DigestUpdate(m, in, inlen) ? SE_OK : SE_HASH;
}

/* hashes the last block and ends the context */
int se_digest_final(uintptr_t h, uintptr_t ctx, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    uint8_t md[SE_SM3_LEN];
    int rc;
    if (!room(out, outlen, SE_SM3_LEN, &rc))
        return rc;
    if ((rc = se_digest_update(h, ctx, in, inlen)) == SE_OK) {
        rc = EVP_DigestFinal_ex(se_handle_get(ctx, SE_H_DIGEST), md, NULL) ? se_out(md, sizeof(md), out, outlen) : SE_HASH;
        se_handle_free(ctx, SE_H_DIGEST);
    }
    return rc;
}

/* ---------------------------------------------------------------- random */

int se_random(uintptr_t h, size_t n, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (!room(out, outlen, n, &rc))
        return rc;
    if (n && RAND_bytes(out, (int) n) != 1)
        return SE_GENRAND;
    *outlen = n;
    return SE_OK;
}

/* ---------------------------------------------------------------- SM2 encryption */

int se_sm2_encrypt(EVP_PKEY *pk, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    size_t max = 0;
    uint8_t *tmp = NULL;
    int rc = SE_ENCRYPT;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL);
    if (c != NULL && EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, NULL, &max, in, inlen) > 0) {
        if (out == NULL)
            rc = se_out(NULL, max, NULL, outlen);
        else if ((tmp = malloc(max)) == NULL)
            rc = SE_MEMORY;
        else if (EVP_PKEY_encrypt(c, tmp, &max, in, inlen) > 0)
            rc = se_out(tmp, max, out, outlen);
    }
    free(tmp);
    EVP_PKEY_CTX_free(c);
    ERR_clear_error();
    return rc;
}

/* decrypts with the own key of the given usage, or with whichever own key fits (SE_USAGE_ANY) */
int se_sm2_decrypt(se_session *s, int usage, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    int k, rc = SE_DECRYPT;
    uint8_t *tmp;
    if (in == NULL || inlen == 0)
        return SE_INVALID_PARAM;
    if ((tmp = malloc(inlen)) == NULL)
        return SE_MEMORY;
    for (k = SE_USAGE_ENC; k <= SE_USAGE_SIGN && rc == SE_DECRYPT; k++) {
        size_t n = inlen;
        EVP_PKEY_CTX *c = usage == SE_USAGE_ANY || usage == k ? EVP_PKEY_CTX_new_from_pkey(NULL, s->dev->keys[k], NULL) : NULL;
        if (c != NULL && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, tmp, &n, in, inlen) > 0)
            rc = se_out(tmp, n, out, outlen);
        EVP_PKEY_CTX_free(c);
    }
    OPENSSL_cleanse(tmp, inlen);
    free(tmp);
    ERR_clear_error();
    return rc;
}

int se_asym_encrypt(uintptr_t h, const uint8_t *pub, size_t publen, const uint8_t *in, size_t inlen,
                    uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *pk;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (in == NULL || inlen == 0)
        return SE_INVALID_PARAM;
    if ((rc = se_sm2_pubkey(pub, publen, &pk)) != SE_OK)
        return rc;
    rc = se_sm2_encrypt(pk, in, inlen, out, outlen);
    EVP_PKEY_free(pk);
    return rc;
}

int se_asym_decrypt(uintptr_t h, int usage, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (usage != SE_USAGE_ANY && !usage_ok(usage))
        return SE_KEY_USAGE;
    return se_sm2_decrypt(s, usage, in, inlen, out, outlen);
}

/* ---------------------------------------------------------------- SM4 session keys */

int se_gen_key(uintptr_t h, uint8_t *out, size_t *outlen)
{
    se_session *s;
    uint8_t key[SE_SYM_KEY_LEN];
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (RAND_bytes(key, sizeof(key)) != 1)
        return SE_GENRAND;
    rc = se_sm2_encrypt(s->dev->keys[SE_USAGE_ENC], key, sizeof(key), out, outlen);
    OPENSSL_cleanse(key, sizeof(key));
    return rc;
}

/* a session key given as a key handle (at most 8 bytes) or wrapped under one of the device's own keys */
int se_sym_key(se_session *s, const uint8_t *key, size_t keylen, se_key *k)
{
    if (key == NULL || keylen == 0)
        return SE_INVALID_PARAM;
    if (keylen <= 8) {
        se_key *held = se_handle_get(se_bytes2handle(key, keylen), SE_H_KEY);
        if (held == NULL)
            return SE_KEY_NOT_FOUND;
        *k = *held;
        return SE_OK;
    }
    k->len = sizeof(k->key);
    return se_sm2_decrypt(s, SE_USAGE_ANY, key, keylen, k->key, &k->len) == SE_OK ? SE_OK : SE_KEY_NOT_FOUND;
}

static EVP_CIPHER_CTX *sm4(const se_key *k, int enc)
{
    static const uint8_t iv[16];
    EVP_CIPHER_CTX *c = k->len == SE_SYM_KEY_LEN ? EVP_CIPHER_CTX_new() : NULL;
    if (c != NULL && !EVP_CipherInit_ex(c, EVP_sm4_cbc(), NULL, k->key, iv, enc)) {
        EVP_CIPHER_CTX_free(c);
        c = NULL;
    }
    return c;
}

/* update (or update and final) of a cipher context into tmp (room for inlen + 16) */
static int sm4_step(EVP_CIPHER_CTX *c, int enc, int final, const uint8_t *in, size_t inlen, uint8_t *tmp, size_t *n)
{
    int a = 0, b = 0;
    if (inlen && !EVP_CipherUpdate(c, tmp, &a, in, (int) inlen))
        return enc ? SE_ENCRYPT : SE_DECRYPT;
    if (final && !EVP_CipherFinal_ex(c, tmp + a, &b))
        return enc ? SE_ENCRYPT : SE_DECRYPT_PAD;
    *n = (size_t) a + (size_t) b;
    return SE_OK;
}

int se_sym_crypt(uintptr_t h, int enc, const uint8_t *key, size_t keylen, const uint8_t *in, size_t inlen,
                 uint8_t *out, size_t *outlen)
{
    se_session *s;
    se_key k;
    size_t n = 0;
    uint8_t *tmp;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (in == NULL || (!enc && (inlen == 0 || inlen % 16)))
        return in == NULL ? SE_INVALID_PARAM : SE_INDATA_LEN;
    if ((rc = se_sym_key(s, key, keylen, &k)) != SE_OK)
        return rc;
    if (out == NULL) {
        OPENSSL_cleanse(&k, sizeof(k));
        return se_out(NULL, enc ? (inlen / 16 + 1) * 16 : inlen, NULL, outlen);
    }
    EVP_CIPHER_CTX *c = sm4(&k, enc);
    OPENSSL_cleanse(&k, sizeof(k));
    if (c == NULL)
        return SE_KEY_NOT_FOUND;
    if ((tmp = malloc(inlen + 16)) == NULL)
        rc = SE_MEMORY;
    else if ((rc = sm4_step(c, enc, 1, in, inlen, tmp, &n)) == SE_OK)
        rc = se_out(tmp, n, out, outlen);
    free(tmp);
    EVP_CIPHER_CTX_free(c);
    return rc;
}

static void sym_free(void *p)
{
    se_sym *y = p;
    EVP_CIPHER_CTX_free(y->c);
    free(y);
}

static void key_free(void *p)
{
    OPENSSL_cleanse(p, sizeof(se_key));
    free(p);
}

/* the key handle belongs to the context: both end with the final step or with the device handle */
int se_sym_init(uintptr_t h, int enc, const uint8_t *key, size_t keylen, uintptr_t *hkey, uintptr_t *ctx)
{
    se_session *s;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (hkey == NULL || ctx == NULL)
        return SE_INVALID_PARAM;
    se_key *k = malloc(sizeof(se_key));
    se_sym *y = calloc(1, sizeof(se_sym));
    if (k == NULL || y == NULL)
        rc = SE_MEMORY;
    else if ((rc = se_sym_key(s, key, keylen, k)) == SE_OK && (y->c = sm4(k, enc)) == NULL)
        rc = SE_KEY_NOT_FOUND;
    if (rc == SE_OK) {
        y->enc = enc;
        if ((*ctx = se_handle_new(SE_H_SYM, h, y, sym_free)) == 0)
            rc = SE_MEMORY;
        else if ((*hkey = se_handle_new(SE_H_KEY, *ctx, k, key_free)) == 0) {
            se_handle_free(*ctx, SE_H_SYM);
            return SE_MEMORY;
        } else
            return SE_OK;
    }
    if (k != NULL)
        key_free(k);
    if (y != NULL)
        sym_free(y);
    return rc;
}

int se_sym_update(uintptr_t h, int enc, int final, uintptr_t hkey, uintptr_t ctx, const uint8_t *in, size_t inlen,
                  uint8_t *out, size_t *outlen)
{
    se_session *s;
    size_t n = 0;
    uint8_t *tmp;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    se_sym *y = se_handle_get(ctx, SE_H_SYM);
    if (y == NULL || y->enc != enc || se_handle_get(hkey, SE_H_KEY) == NULL)
        return SE_INVALID_HANDLE;
    if ((in == NULL && inlen) || outlen == NULL)
        return SE_INVALID_PARAM;
    if ((tmp = malloc(inlen + 16)) == NULL)
        return SE_MEMORY;
    if (out == NULL)
        *outlen = 0;
    if ((rc = sm4_step(y->c, enc, final, in, inlen, tmp, &n)) == SE_OK)
        rc = se_out(tmp, n, out ? out : tmp, outlen);
    free(tmp);
    if (final)
        se_handle_free(ctx, SE_H_SYM);
    return rc;
}

/*
 * Stand-in for the WJB device middleware that com.brineza.security.cryptography.provider.wjb.WjbJNA binds
 * (libWjbCipher.so, built by ../build.sh from this file and the shared core, ../core.c and ../crypto.c): the SMS_*
 * functions that provider.wjb.Base calls, on the stand-in's devices (same types, PIN and SM2 key pairs), and on
 * WJB's RSA device (type 5, SE_WJB_RSA_DEVICE: RSA 2048 key pairs, SHA-1 digests, SHA1withRSA signatures, RSA
 * PKCS#1 v1.5 encryption of one block at a time; a cipher block comes in a field of Base's length, of which the
 * first modulus-length bytes count).
 * Where WJB differs from SmesCipher: key usage 0 is the sign key pair and 1 the encryption key pair; symmetric
 * data goes block by block, one 16-byte output block per input block (SM4-CBC, zero IV, no padding; a short last
 * block is filled up with zeros); key pairs made on the device come out in reference form (public key: X.509 DER
 * for ECC P-384, PKCS#1 DER for RSA; private key: the value d for ECC, the primes p||q for RSA); certificates are
 * self-signed with the device key; HMAC is HMAC-SM3 with a plain key or one encrypted under a device key.
 */
#include "../seapi.h"
#include "../sms_util.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define WJB_H_SYM (SE_H_USER + 1)
#define WJB_BLOCK 16
#define WJB_ECC_D_LEN 48
#define WJB_SECRET_MAX 512

/* WJB key usage (0 sign, 1 encryption) to the core's */
static int usage(int u)
{
    return u == 0 ? SE_USAGE_SIGN : u == 1 ? SE_USAGE_ENC : SE_USAGE_ANY - 1;
}

/* an output: size is its capacity in and the length out */
static size_t cap(const PKI_DATA *o)
{
    return o != NULL && o->size > 0 ? (size_t) o->size : 0;
}

static int done(int rc, PKI_DATA *o, const size_t *n)
{
    if (o == NULL)
        return SE_INVALID_PARAM;
    if (rc == SE_OK || rc == SE_BUFFER_TOO_SMALL)
        o->size = (int) *n;
    return rc;
}

static int put_bytes(PKI_DATA *o, const uint8_t *src, size_t len)
{
    size_t n = cap(o);
    return done(o == NULL ? SE_INVALID_PARAM : se_out(src, len, o->value, &n), o, &n);
}

/* ---------------------------------------------------------------- the RSA device */

static int rsa_device(void *h)
{
    se_session *s;
    return se_session_get(HP(h), 0, &s) == SE_OK && s->dev->type == SE_WJB_RSA_DEVICE;
}

/* an RSA public key given as X.509 SubjectPublicKeyInfo DER */
static EVP_PKEY *rsa_pubkey(const uint8_t *p, size_t n)
{
    EVP_PKEY *k = p != NULL && n ? d2i_PUBKEY(NULL, &p, (long) n) : NULL;
    if (k != NULL && !EVP_PKEY_is_a(k, "RSA")) {
        EVP_PKEY_free(k);
        k = NULL;
    }
    ERR_clear_error();
    return k;
}

static int rsa_digest(const uint8_t *in, size_t inlen, PKI_DATA *md)
{
    uint8_t d[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    return EVP_Digest(in, inlen, d, &n, EVP_sha1(), NULL) ? put_bytes(md, d, n) : SE_HASH;
}

/* SHA1withRSA with the device's key pair of that usage */
static int rsa_sign(void *h, int u, const uint8_t *in, size_t inlen, PKI_DATA *sig)
{
    se_session *s;
    uint8_t res[WJB_SECRET_MAX];
    size_t n = sizeof(res);
    EVP_MD_CTX *m = NULL;
    int rc = se_session_get(HP(h), 1, &s);
    if (rc == SE_OK && (u = usage(u)) != SE_USAGE_SIGN && u != SE_USAGE_ENC)
        rc = SE_KEY_USAGE;
    else if (rc == SE_OK && in == NULL && inlen)
        rc = SE_INVALID_PARAM;
    else if (rc == SE_OK)
        rc = (m = EVP_MD_CTX_new()) != NULL && EVP_DigestSignInit(m, NULL, EVP_sha1(), NULL, s->dev->keys[u]) > 0
             && EVP_DigestSign(m, res, &n, in, inlen) > 0 ? put_bytes(sig, res, n) : SE_FAIL;
    EVP_MD_CTX_free(m);
    ERR_clear_error();
    return rc;
}

static int rsa_verify(const uint8_t *pk, size_t pklen, const uint8_t *in, size_t inlen, const uint8_t *sig, size_t siglen)
{
    EVP_PKEY *k;
    EVP_MD_CTX *m = NULL;
    int rc;
    if ((in == NULL && inlen) || sig == NULL || siglen == 0)
        return SE_INVALID_PARAM;
    if ((k = rsa_pubkey(pk, pklen)) == NULL)
        return SE_PUBKEY;
    rc = (m = EVP_MD_CTX_new()) == NULL || EVP_DigestVerifyInit(m, NULL, EVP_sha1(), NULL, k) <= 0 ? SE_FAIL
         : EVP_DigestVerify(m, sig, siglen, in, inlen) == 1 ? SE_OK : SE_VERIFY;
    EVP_MD_CTX_free(m);
    EVP_PKEY_free(k);
    ERR_clear_error();
    return rc;
}

/* RSA PKCS#1 v1.5 encryption (enc) or decryption of one block with the key k */
static int rsa_crypt(EVP_PKEY *k, int enc, const uint8_t *in, size_t inlen, PKI_DATA *out)
{
    uint8_t res[WJB_SECRET_MAX];
    size_t n = sizeof(res);
    EVP_PKEY_CTX *c;
    int rc;
    if (in == NULL || inlen == 0)
        return SE_INVALID_PARAM;
    c = EVP_PKEY_CTX_new_from_pkey(NULL, k, NULL);
    rc = c != NULL && (enc ? EVP_PKEY_encrypt_init(c) : EVP_PKEY_decrypt_init(c)) > 0
         && EVP_PKEY_CTX_set_rsa_padding(c, RSA_PKCS1_PADDING) > 0
         && (enc ? EVP_PKEY_encrypt(c, res, &n, in, inlen) : EVP_PKEY_decrypt(c, res, &n, in, inlen)) > 0
         ? put_bytes(out, res, n) : enc ? SE_ENCRYPT : SE_DECRYPT;
    OPENSSL_cleanse(res, sizeof(res));
    EVP_PKEY_CTX_free(c);
    ERR_clear_error();
    return rc;
}

static int rsa_encrypt(const uint8_t *pk, size_t pklen, const uint8_t *in, size_t inlen, PKI_DATA *out)
{
    EVP_PKEY *k = rsa_pubkey(pk, pklen);
    int rc = k == NULL ? SE_PUBKEY : rsa_crypt(k, 1, in, inlen, out);
    EVP_PKEY_free(k);
    return rc;
}

/* the cipher block is the first modulus-length bytes of its field */
static int rsa_decrypt(void *h, int u, const uint8_t *in, size_t inlen, PKI_DATA *out)
{
    se_session *s;
    int rc = se_session_get(HP(h), 1, &s);
    if (rc)
        return rc;
    if ((u = usage(u)) != SE_USAGE_SIGN && u != SE_USAGE_ENC)
        return SE_KEY_USAGE;
    if (inlen < (size_t) EVP_PKEY_get_size(s->dev->keys[u]))
        return SE_INDATA_LEN;
    return rsa_crypt(s->dev->keys[u], 0, in, (size_t) EVP_PKEY_get_size(s->dev->keys[u]), out);
}

/* ---------------------------------------------------------------- digest, signatures, asymmetric encryption */

int SMS_Digest(void *h, PKI_DATA in, PKI_DATA *md)
{
    size_t n = cap(md);
    if (rsa_device(h))
        return rsa_digest(IN(in), md);
    return done(se_digest(HP(h), IN(in), OUT(md, n)), md, &n);
}

int SMS_Signture_withKeyType(void *h, int u, PKI_DATA in, PKI_DATA *sig)
{
    size_t n = cap(sig);
    if (rsa_device(h))
        return rsa_sign(h, u, IN(in), sig);
    return done(se_sign(HP(h), usage(u), IN(in), OUT(sig, n)), sig, &n);
}

int SMS_Verify(void *h, PKI_DATA pk, PKI_DATA in, PKI_DATA sig)
{
    if (rsa_device(h))
        return rsa_verify(IN(pk), IN(in), IN(sig));
    return se_verify(HP(h), IN(pk), IN(in), IN(sig));
}

int SMS_AsymEncrypt(void *h, PKI_DATA pk, PKI_DATA in, PKI_DATA *out)
{
    size_t n = cap(out);
    if (rsa_device(h))
        return rsa_encrypt(IN(pk), IN(in), out);
    return done(se_asym_encrypt(HP(h), IN(pk), IN(in), OUT(out, n)), out, &n);
}

/* a cipher block comes in a fixed-size field: only its DER SEQUENCE counts, not the zeros after it */
int SMS_AsymDecrypt_withKeyType(void *h, int u, PKI_DATA in, PKI_DATA *out)
{
    size_t n = cap(out), len = in.size > 0 ? (size_t) in.size : 0, der = len;
    const uint8_t *p = in.value;
    if (rsa_device(h))
        return rsa_decrypt(h, u, IN(in), out);
    if (p != NULL && len > 3 && p[0] == 0x30)
        der = p[1] < 0x80 ? 2 + (size_t) p[1] : p[1] == 0x81 ? 3 + (size_t) p[2]
            : p[1] == 0x82 && len > 4 ? 4 + ((size_t) p[2] << 8 | p[3]) : len;
    return done(se_asym_decrypt(HP(h), usage(u), p, der < len ? der : len, OUT(out, n)), out, &n);
}

int SMS_ExportPubkey(void *h, int u, PKI_DATA *pk)
{
    size_t n = cap(pk);
    return done(se_export_pubkey(HP(h), usage(u), OUT(pk, n)), pk, &n);
}

/* ---------------------------------------------------------------- session keys and symmetric blocks */

int SMS_GenKey(void *h, PKI_DATA *key)
{
    size_t n = cap(key);
    return done(se_gen_key(HP(h), OUT(key, n)), key, &n);
}

static void cipher_free(void *c)
{
    EVP_CIPHER_CTX_free(c);
}

/* the context handle is also the key handle: the key lives in the context */
static int sym_init(void *h, int enc, PKI_DATA key, void **ctx, void **hkey)
{
    static const uint8_t iv[WJB_BLOCK];
    se_session *s;
    se_key k;
    uintptr_t hc;
    EVP_CIPHER_CTX *c = NULL;
    int rc = ctx == NULL || hkey == NULL ? SE_INVALID_PARAM : se_session_get(HP(h), 1, &s);
    if (rc == SE_OK && (rc = se_sym_key(s, IN(key), &k)) == SE_OK
        && (k.len != SE_SYM_KEY_LEN || (c = EVP_CIPHER_CTX_new()) == NULL
            || !EVP_CipherInit_ex(c, EVP_sm4_cbc(), NULL, k.key, iv, enc) || !EVP_CIPHER_CTX_set_padding(c, 0)))
        rc = SE_KEY_NOT_FOUND;
    OPENSSL_cleanse(&k, sizeof(k));
    if (rc == SE_OK && (hc = se_handle_new(WJB_H_SYM, HP(h), c, cipher_free)) != 0) {
        *ctx = *hkey = (void *) hc;
        return SE_OK;
    }
    EVP_CIPHER_CTX_free(c);
    return rc == SE_OK ? SE_MEMORY : rc;
}

/* one block in, one block out; the final block may be short (encryption) and ends the context */
static int sym_step(void *h, int enc, int final, void *ctx, PKI_DATA in, PKI_DATA *out)
{
    se_session *s;
    uint8_t block[WJB_BLOCK] = { 0 }, res[2 * WJB_BLOCK];
    int n = 0;
    int rc = se_session_get(HP(h), 1, &s);
    EVP_CIPHER_CTX *c = rc == SE_OK ? se_handle_get(HP(ctx), WJB_H_SYM) : NULL;
    if (rc == SE_OK && (c == NULL || EVP_CIPHER_CTX_is_encrypting(c) != enc))
        rc = SE_INVALID_HANDLE;
    else if (rc == SE_OK && (in.value == NULL || in.size <= 0 || in.size > WJB_BLOCK
                             || (in.size < WJB_BLOCK && !(enc && final))))
        rc = SE_INDATA_LEN;
    if (rc == SE_OK) {
        memcpy(block, in.value, (size_t) in.size);
        rc = EVP_CipherUpdate(c, res, &n, block, WJB_BLOCK) ? put_bytes(out, res, (size_t) n)
                                                          : enc ? SE_ENCRYPT : SE_DECRYPT;
    }
    if (final && c != NULL)
        se_handle_free(HP(ctx), WJB_H_SYM);
    return rc;
}

int SMS_SymEncryptInit(void *h, PKI_DATA key, void **ctx, void **hkey)
{
    return sym_init(h, 1, key, ctx, hkey);
}

int SMS_SymEncryptUpate(void *h, void *ctx, void *hkey, PKI_DATA in, PKI_DATA *out)
{
    (void) hkey;
    return sym_step(h, 1, 0, ctx, in, out);
}

int SMS_SymEncryptFinal(void *h, void *ctx, void *hkey, PKI_DATA in, PKI_DATA *out)
{
    (void) hkey;
    return sym_step(h, 1, 1, ctx, in, out);
}

int SMS_SymDecryptInit(void *h, PKI_DATA key, void **ctx, void **hkey)
{
    return sym_init(h, 0, key, ctx, hkey);
}

int SMS_SymDecryptUpate(void *h, void *ctx, void *hkey, PKI_DATA in, PKI_DATA *out)
{
    (void) hkey;
    return sym_step(h, 0, 0, ctx, in, out);
}

int SMS_SymDecryptFinal(void *h, void *ctx, void *hkey, PKI_DATA in, PKI_DATA *out)
{
    (void) hkey;
    return sym_step(h, 0, 1, ctx, in, out);
}

/* a new key of len bytes, or the given session key, encrypted under the public key pub */
static int key_for(uintptr_t h, PKI_DATA pub, const uint8_t *key, size_t keylen, int len, PKI_DATA *out)
{
    se_session *s;
    se_key k = { 0 };
    EVP_PKEY *pk = NULL;
    size_t n = cap(out);
    int rc = out == NULL ? SE_INVALID_PARAM : se_session_get(h, 1, &s);
    if (rc == SE_OK && key != NULL)
        rc = se_sym_key(s, key, keylen, &k);
    else if (rc == SE_OK && (len <= 0 || (size_t) len > sizeof(k.key)))
        rc = SE_INVALID_PARAM;
    else if (rc == SE_OK && RAND_bytes(k.key, len) != 1)
        rc = SE_GENRAND;
    else
        k.len = (size_t) len;
    if (rc == SE_OK && (rc = se_sm2_pubkey(IN(pub), &pk)) == SE_OK)
        rc = done(se_sm2_encrypt(pk, k.key, k.len, out->value, &n), out, &n);
    OPENSSL_cleanse(&k, sizeof(k));
    EVP_PKEY_free(pk);
    return rc;
}

int SMS_GenKey_withType(void *h, int len, PKI_DATA pub, PKI_DATA *out)
{
    return key_for(HP(h), pub, NULL, 0, len, out);
}

int SMS_TranKey(void *h, PKI_DATA pub, PKI_DATA key, PKI_DATA *out)
{
    if (key.value == NULL || key.size <= 0)
        return SE_INVALID_PARAM;
    return key_for(HP(h), pub, IN(key), 0, out);
}

/* ---------------------------------------------------------------- HMAC */

int SMS_HMAC(void *h, PKI_DATA key, PKI_DATA in, PKI_DATA *mac)
{
    se_session *s;
    se_key k;
    uint8_t md[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    int rc = se_session_get(HP(h), 1, &s);
    if (rc)
        return rc;
    if (key.value == NULL || key.size <= 0 || (in.value == NULL && in.size > 0))
        return SE_INVALID_PARAM;
    if (se_sym_key(s, IN(key), &k) != SE_OK) {   /* neither a key handle nor under a device key: a plain key */
        if ((size_t) key.size > sizeof(k.key))
            return SE_INDATA_LEN;
        k.len = (size_t) key.size;
        memcpy(k.key, key.value, k.len);
    }
    rc = HMAC(EVP_sm3(), k.key, (int) k.len, in.value, in.size > 0 ? (size_t) in.size : 0, md, &n) != NULL
        ? put_bytes(mac, md, n) : SE_HASH;
    OPENSSL_cleanse(&k, sizeof(k));
    return rc;
}

/* ---------------------------------------------------------------- key pairs and certificates */

/* alg 0 RSA 1024, 1 RSA 2048, 2 ECC P-384; the private key comes out in the clear, the key kind and the
 * protection key are taken as they come */
int SMS_GenAsymKey(void *h, int kind, int alg, PKI_DATA *prot, PKI_DATA *pub, PKI_DATA *priv)
{
    se_session *s;
    EVP_PKEY *k = NULL;
    BIGNUM *d = NULL, *f1 = NULL, *f2 = NULL;
    uint8_t *p = NULL, secret[WJB_SECRET_MAX];
    int pn = 0, half, qn = 0;
    int rc = se_session_get(HP(h), 1, &s);
    (void) kind, (void) prot;
    if (rc)
        return rc;
    if (alg == 0 || alg == 1)
        k = EVP_RSA_gen(alg == 0 ? 1024 : 2048);
    else if (alg == 2)
        k = EVP_EC_gen("P-384");
    else
        return SE_INVALID_PARAM;
    if (k != NULL && alg == 2) {
        pn = i2d_PUBKEY(k, &p);
        if (EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_PRIV_KEY, &d))
            qn = BN_bn2binpad(d, secret, WJB_ECC_D_LEN);
    } else if (k != NULL) {
        pn = i2d_PublicKey(k, &p);
        half = EVP_PKEY_get_bits(k) / 16;
        if (EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_RSA_FACTOR1, &f1) && EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_RSA_FACTOR2, &f2)
            && BN_bn2binpad(f1, secret, half) == half && BN_bn2binpad(f2, secret + half, half) == half)
            qn = 2 * half;
    }
    rc = pn <= 0 || qn <= 0 ? SE_FAIL : put_bytes(pub, p, (size_t) pn);
    if (rc == SE_OK)
        rc = put_bytes(priv, secret, (size_t) qn);
    OPENSSL_cleanse(secret, sizeof(secret));
    OPENSSL_free(p);
    BN_clear_free(d);
    BN_clear_free(f1);
    BN_clear_free(f2);
    EVP_PKEY_free(k);
    return rc;
}

/* a certificate of the device key of that usage, self-signed with it (SM2 with SM3), DER */
int SMS_ExportCert(void *h, int u, PKI_DATA *cert)
{
    se_session *s;
    char cn[64];
    uint8_t *der = NULL;
    int n = 0, rc = se_session_get(HP(h), 0, &s);
    if (rc)
        return rc;
    if ((u = usage(u)) != SE_USAGE_ENC && u != SE_USAGE_SIGN)
        return SE_KEY_USAGE;
    EVP_PKEY *k = s->dev->keys[u];
    X509 *x = X509_new();
    X509_NAME *name = X509_NAME_new();
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pc = NULL;
    snprintf(cn, sizeof(cn), "stand-in device %d %s key", s->dev->type, u == SE_USAGE_SIGN ? "sign" : "encryption");
    if (x && name && m && X509_set_version(x, 2)
        && ASN1_INTEGER_set(X509_get_serialNumber(x), s->dev->type * 2 + u + 1)
        && X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8, (const uint8_t *) cn, -1, -1, 0)
        && X509_set_subject_name(x, name) && X509_set_issuer_name(x, name)
        && X509_gmtime_adj(X509_getm_notBefore(x), 0) && X509_gmtime_adj(X509_getm_notAfter(x), 3650L * 86400)
        && X509_set_pubkey(x, k)
        && EVP_DigestSignInit(m, &pc, EVP_sm3(), NULL, k) > 0
        && EVP_PKEY_CTX_set1_id(pc, "1234567812345678", 16) > 0 && X509_sign_ctx(x, m) > 0)
        n = i2d_X509(x, &der);
    rc = n > 0 ? put_bytes(cert, der, (size_t) n) : SE_FAIL;
    OPENSSL_free(der);
    EVP_MD_CTX_free(m);
    X509_NAME_free(name);
    X509_free(x);
    return rc;
}

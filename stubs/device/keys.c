/*
 * Stand-in for the native crypto middleware "jseapi": keys handed out protected (genKey_withType, genAsymKey,
 * tranKey, tranPrivKey, importPrivkey), keys taken in under handles (importPubkey, importHMACKey, getKeyHandle,
 * freeKeyHandle), setAlg, and signatures with a given public key's Z value (signtureForCA) or with a
 * protected private key (signture_withPriv), for both entry sets (JNIInterface and SmesInterface).
 * Private keys go out as their 32-byte SM2 scalar, protected as keys.h describes; public keys as X.509
 * SubjectPublicKeyInfo DER.
 */
#include "keys.h"
#include "jni_util.h"
#include "sms_util.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

/* getKeyHandle flags (KeyHandle.SIGN_ECC_PUBLIC ... WRAP_ECC_PRIVATE) */
#define SIGN_ECC_PUBLIC  0x0F
#define SIGN_ECC_PRIVATE 0x10
#define WRAP_ECC_PUBLIC  0x11
#define WRAP_ECC_PRIVATE 0x12

static __thread uint8_t handle_buf[SE_HANDLE_BYTES];  /* SMS outputs the callee fills in (value NULL) */

void se_pkey_free(void *k)
{
    EVP_PKEY_free(k);
}

void se_key_free(void *k)
{
    OPENSSL_cleanse(k, sizeof(se_key));
    free(k);
}

int se_own_usage(se_session *s, EVP_PKEY *pk)
{
    int u;
    for (u = SE_USAGE_ENC; u <= SE_USAGE_SIGN; u++)
        if (EVP_PKEY_eq(s->dev->keys[u], pk) == 1)
            return u;
    return -1;
}

int se_handle_out(int rc, uintptr_t owner, int kind, void *obj, void (*free_fn)(void *), uint8_t *out, size_t *outlen)
{
    uintptr_t v;
    uint8_t b[SE_HANDLE_BYTES];
    if (rc == SE_OK && (outlen == NULL || (out != NULL && *outlen < SE_HANDLE_BYTES)))
        rc = outlen == NULL ? SE_INVALID_PARAM : SE_BUFFER_TOO_SMALL;
    if (rc == SE_OK && (v = se_handle_new(kind, owner, obj, free_fn)) == 0)
        rc = SE_MEMORY;
    if (rc != SE_OK) {
        if (obj != NULL)
            free_fn(obj);
        return rc;
    }
    se_handle2bytes(v, b);
    return se_out(b, sizeof(b), out, outlen);
}

int se_pkey_priv(EVP_PKEY *k, uint8_t d[32])
{
    BIGNUM *bn = NULL;
    int ok = EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_PRIV_KEY, &bn) && BN_bn2binpad(bn, d, 32) == 32;
    BN_clear_free(bn);
    ERR_clear_error();
    return ok;
}

EVP_PKEY *se_pkey_new(void)
{
    EVP_PKEY *k = NULL;
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BIGNUM *d = BN_new();
    if (g && d && BN_rand_range(d, EC_GROUP_get0_order(g)) && !BN_is_zero(d))
        k = se_sm2_privkey(d);
    BN_clear_free(d);
    EC_GROUP_free(g);
    return k;
}

/* a private key given as a handle, or as its scalar protected under prot */
static int priv_key(uintptr_t h, const uint8_t *priv, size_t privlen, const uint8_t *prot, size_t protlen,
                    EVP_PKEY **k)
{
    uint8_t d[64];
    size_t n = sizeof(d);
    int rc;
    *k = NULL;
    if (priv == NULL || privlen == 0)
        return SE_INVALID_PARAM;
    if (privlen <= SE_HANDLE_BYTES) {
        *k = se_handle_get(se_bytes2handle(priv, privlen), SE_H_PRIV);
        return *k != NULL && EVP_PKEY_up_ref(*k) ? SE_OK : SE_KEY_NOT_FOUND;
    }
    if ((rc = se_unwrap(h, prot, protlen, priv, privlen, d, &n)) != SE_OK)
        return rc;
    BIGNUM *bn = n == 32 ? BN_bin2bn(d, 32, NULL) : NULL;
    OPENSSL_cleanse(d, sizeof(d));
    if (bn != NULL)
        *k = se_sm2_privkey(bn);
    BN_clear_free(bn);
    return *k != NULL ? SE_OK : SE_INDATA;
}

/* ---------------------------------------------------------------- protection keys */

static void *prot_handle(const uint8_t *prot, size_t protlen, int *kind)
{
    static const int kinds[] = { SE_H_PUB, SE_H_PRIV, SE_H_KEY };
    size_t i;
    void *obj = NULL;
    uintptr_t v = protlen <= SE_HANDLE_BYTES ? se_bytes2handle(prot, protlen) : 0;
    for (i = 0; v && obj == NULL && i < sizeof(kinds) / sizeof(kinds[0]); i++)
        if ((obj = se_handle_get(v, kinds[i])) != NULL)
            *kind = kinds[i];
    return obj;
}

static int wrap(uintptr_t h, int enc, const uint8_t *prot, size_t protlen, const uint8_t *in, size_t inlen,
                uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *pk = NULL;
    int kind = 0, rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (prot == NULL || protlen == 0)
        return se_out(in, inlen, out, outlen);
    void *obj = prot_handle(prot, protlen, &kind);
    if (kind == SE_H_KEY || (obj == NULL && se_sm2_pubkey(prot, protlen, &pk) != SE_OK))
        return se_sym_crypt(h, enc, prot, protlen, in, inlen, out, outlen);
    if (obj != NULL && EVP_PKEY_up_ref(obj))
        pk = obj;
    if (enc)
        rc = se_sm2_encrypt(pk, in, inlen, out, outlen);
    else if (kind == SE_H_PRIV) {
        EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL);
        size_t n = 0;
        uint8_t *tmp = NULL;
        rc = SE_DECRYPT;
        if (c != NULL && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, NULL, &n, in, inlen) > 0
            && (tmp = malloc(n)) != NULL && EVP_PKEY_decrypt(c, tmp, &n, in, inlen) > 0)
            rc = se_out(tmp, n, out, outlen);
        if (tmp != NULL)
            OPENSSL_cleanse(tmp, n);
        free(tmp);
        EVP_PKEY_CTX_free(c);
        ERR_clear_error();
    } else {
        int u = se_own_usage(s, pk);
        rc = u < 0 ? SE_KEY_NOT_FOUND : !s->logged_in ? SE_NOT_LOGGED_IN : se_sm2_decrypt(s, u, in, inlen, out, outlen);
    }
    EVP_PKEY_free(pk);
    return rc;
}

int se_wrap(uintptr_t h, const uint8_t *prot, size_t protlen, const uint8_t *in, size_t inlen,
            uint8_t *out, size_t *outlen)
{
    return wrap(h, 1, prot, protlen, in, inlen, out, outlen);
}

int se_unwrap(uintptr_t h, const uint8_t *prot, size_t protlen, const uint8_t *in, size_t inlen,
              uint8_t *out, size_t *outlen)
{
    return in == NULL || inlen == 0 ? SE_INVALID_PARAM : wrap(h, 0, prot, protlen, in, inlen, out, outlen);
}

/* ---------------------------------------------------------------- keys handed out */

static int gen_key_with_type(uintptr_t h, int type, const uint8_t *prot, size_t protlen, uint8_t *out, size_t *outlen)
{
    uint8_t key[SE_SYM_KEY_LEN];
    if (type < 0)
        return SE_INVALID_PARAM;
    if (RAND_bytes(key, sizeof(key)) != 1)
        return SE_GENRAND;
    int rc = se_wrap(h, prot, protlen, key, sizeof(key), out, outlen);
    OPENSSL_cleanse(key, sizeof(key));
    return rc;
}

static int gen_asym_key(uintptr_t h, const uint8_t *prot, size_t protlen, uint8_t *pub, size_t *publen,
                        uint8_t *priv, size_t *privlen)
{
    se_session *s;
    uint8_t d[32], *der = NULL;
    int n, rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    EVP_PKEY *k = se_pkey_new();
    if (k == NULL || !se_pkey_priv(k, d) || (n = i2d_PUBKEY(k, &der)) <= 0)
        rc = SE_FAIL;
    else if ((rc = se_out(der, (size_t) n, pub, publen)) == SE_OK)
        rc = se_wrap(h, prot, protlen, d, sizeof(d), priv, privlen);
    OPENSSL_cleanse(d, sizeof(d));
    OPENSSL_free(der);
    EVP_PKEY_free(k);
    return rc;
}

static int tran_key(uintptr_t h, const uint8_t *prot, size_t protlen, const uint8_t *key, size_t keylen,
                    uint8_t *out, size_t *outlen)
{
    se_session *s;
    se_key k;
    int rc = se_session_get(h, 1, &s);
    if (rc == SE_OK && (rc = se_sym_key(s, key, keylen, &k)) == SE_OK)
        rc = se_wrap(h, prot, protlen, k.key, k.len, out, outlen);
    OPENSSL_cleanse(&k, sizeof(k));
    return rc;
}

/* importPrivkey, and tranPrivKey (which also takes the new protection key: the key must be one the device can
 * protect the private key under) */
static int import_priv(uintptr_t h, const uint8_t *priv, size_t privlen, const uint8_t *prot, size_t protlen,
                       const uint8_t *newprot, size_t newprotlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *k = NULL;
    uint8_t d[32];
    size_t n = 0;
    int rc = se_session_get(h, 1, &s);
    if (rc == SE_OK && (rc = priv_key(h, priv, privlen, prot, protlen, &k)) == SE_OK && newprot != NULL
        && se_pkey_priv(k, d))
        rc = se_wrap(h, newprot, newprotlen, d, sizeof(d), NULL, &n);
    OPENSSL_cleanse(d, sizeof(d));
    return se_handle_out(rc, h, SE_H_PRIV, k, se_pkey_free, out, outlen);
}

static int import_pub(uintptr_t h, const uint8_t *pub, size_t publen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *k = NULL;
    int rc = se_session_get(h, 0, &s);
    if (rc == SE_OK)
        rc = se_sm2_pubkey(pub, publen, &k);
    return se_handle_out(rc, h, SE_H_PUB, k, se_pkey_free, out, outlen);
}

/* an HMAC key: in clear (type 0), or a session key wrapped under an own key or a key handle (types 1 and 2) */
int se_hmac_key(uintptr_t h, int type, const uint8_t *key, size_t keylen, se_key *k)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (key == NULL || keylen == 0)
        return SE_INVALID_PARAM;
    if (type != 0)
        return se_sym_key(s, key, keylen, k);
    if (keylen > sizeof(k->key)) {  /* HMAC takes a key longer than SM3's 64-byte block as its SM3 hash */
        unsigned int n = 0;
        int ok = EVP_Digest(key, keylen, k->key, &n, EVP_sm3(), NULL);
        k->len = n;
        return ok ? SE_OK : SE_HASH;
    }
    memcpy(k->key, key, keylen);
    k->len = keylen;
    return SE_OK;
}

static int import_hmac_key(uintptr_t h, int type, const uint8_t *key, size_t keylen, uint8_t *out, size_t *outlen)
{
    se_key *k = malloc(sizeof(se_key));
    int rc = k == NULL ? SE_MEMORY : se_hmac_key(h, type, key, keylen, k);
    if (rc != SE_OK && k != NULL)
        se_key_free(k), k = NULL;
    return se_handle_out(rc, h, SE_H_KEY, k, se_key_free, out, outlen);
}

static int get_key_handle(uintptr_t h, int flag, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int usage = flag == SIGN_ECC_PUBLIC || flag == SIGN_ECC_PRIVATE ? SE_USAGE_SIGN : SE_USAGE_ENC;
    int priv = flag == SIGN_ECC_PRIVATE || flag == WRAP_ECC_PRIVATE;
    int rc = se_session_get(h, priv, &s);
    if (rc)
        return rc;
    if (flag < SIGN_ECC_PUBLIC || flag > WRAP_ECC_PRIVATE)
        return SE_KEY_USAGE;
    EVP_PKEY *k = s->dev->keys[usage];
    if (!EVP_PKEY_up_ref(k))
        return SE_FAIL;
    return se_handle_out(SE_OK, h, priv ? SE_H_PRIV : SE_H_PUB, k, se_pkey_free, out, outlen);
}

static int free_key_handle(uintptr_t h, const uint8_t *key, size_t keylen)
{
    se_session *s;
    int kind = 0, rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (prot_handle(key, keylen, &kind) == NULL)
        return SE_INVALID_HANDLE;
    return se_handle_free(se_bytes2handle(key, keylen), kind);
}

/* the algorithms the device knows, by OID: SM2, SM2 with SM3, SM3, SM4 (ECB, CBC) */
static int set_alg(uintptr_t h, const uint8_t *oid, size_t len)
{
    static const char *known[] = { "1.2.156.10197.1.301", "1.2.156.10197.1.501", "1.2.156.10197.1.401",
                                   "1.2.156.10197.1.104", "1.2.156.10197.1.104.1", "1.2.156.10197.1.104.2" };
    se_session *s;
    size_t i;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (oid == NULL || len == 0)
        return SE_INVALID_PARAM;
    for (i = 0; i < sizeof(known) / sizeof(known[0]); i++)
        if (strlen(known[i]) == len && memcmp(known[i], oid, len) == 0)
            return SE_OK;
    return SE_NOT_SUPPORTED;
}

/* ---------------------------------------------------------------- signatures */

/* signs SM3(Z(pk) || data) with the own key of the given usage */
static int sign_for_ca(uintptr_t h, int usage, const uint8_t *pub, size_t publen, const uint8_t *in, size_t inlen,
                       uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *pk = NULL;
    uint8_t e[SE_SM3_LEN], sig[80];
    size_t siglen = sizeof(sig);
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (usage != SE_USAGE_ENC && usage != SE_USAGE_SIGN)
        return SE_KEY_USAGE;
    if (in == NULL && inlen)
        return SE_INVALID_PARAM;
    if ((rc = se_sm2_pubkey(pub, publen, &pk)) != SE_OK)
        return rc;
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_pkey(NULL, s->dev->keys[usage], NULL);
    rc = SE_FAIL;
    if (m && c && se_sm2_z(pk, NULL, 0, e) && EVP_DigestInit_ex(m, EVP_sm3(), NULL) && EVP_DigestUpdate(m, e, sizeof(e))
        && EVP_DigestUpdate(m, in, inlen) && EVP_DigestFinal_ex(m, e, NULL)
        && EVP_PKEY_sign_init(c) > 0 && EVP_PKEY_sign(c, sig, &siglen, e, sizeof(e)) > 0)
        rc = se_out(sig, siglen, out, outlen);
    EVP_PKEY_CTX_free(c);
    EVP_MD_CTX_free(m);
    EVP_PKEY_free(pk);
    ERR_clear_error();
    return rc;
}

static int sign_with_priv(uintptr_t h, const uint8_t *priv, size_t privlen, const uint8_t *prot, size_t protlen,
                          const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *k = NULL;
    int rc = se_session_get(h, 1, &s);
    if (rc == SE_OK && (rc = priv_key(h, priv, privlen, prot, protlen, &k)) == SE_OK)
        rc = se_pkey_sign(k, in, inlen, out, outlen);
    EVP_PKEY_free(k);
    return rc;
}

/* ---------------------------------------------------------------- JNI entry points */

JNIEXPORT jint JNICALL J(jGenKey_1withType)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray prot,
                                            jbyteArray key, jintArray len)
{
    jbuf p = jb_in(env, prot), out = jb_out(env, key, len);
    int rc = gen_key_with_type(H(h), type, p.p, p.n, out.p, &out.n);
    jb_free(&p);
    return jb_done(env, rc, &out, key, len);
}

JNIEXPORT jint JNICALL J(jGenAsymKey)(JNIEnv *env, jobject o, jlong h, jint type, jint protAlg, jbyteArray prot,
                                      jbyteArray pub, jintArray publen, jbyteArray priv, jintArray privlen)
{
    jbuf p = jb_in(env, prot), pu = jb_out(env, pub, publen), pr = jb_out(env, priv, privlen);
    int rc = gen_asym_key(H(h), p.p, p.n, pu.p, &pu.n, pr.p, &pr.n);
    jb_free(&p);
    jb_done(env, rc, &pu, pub, publen);
    return jb_done(env, rc, &pr, priv, privlen);
}

JNIEXPORT jint JNICALL J(jTranKey)(JNIEnv *env, jobject o, jlong h, jbyteArray prot, jbyteArray key,
                                   jbyteArray res, jintArray len)
{
    jbuf p = jb_in(env, prot), k = jb_in(env, key), out = jb_out(env, res, len);
    int rc = tran_key(H(h), p.p, p.n, k.p, k.n, out.p, &out.n);
    jb_free(&p);
    jb_free(&k);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jTranPrivKey)(JNIEnv *env, jobject o, jlong h, jbyteArray oldProt, jbyteArray priv,
                                       jbyteArray newProt, jbyteArray res, jintArray len)
{
    jbuf op = jb_in(env, oldProt), k = jb_in(env, priv), np = jb_in(env, newProt), out = jb_out(env, res, len);
    int rc = np.p == NULL ? SE_INVALID_PARAM : import_priv(H(h), k.p, k.n, op.p, op.n, np.p, np.n, out.p, &out.n);
    jb_free(&op);
    jb_free(&k);
    jb_free(&np);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jImportPrivkey)(JNIEnv *env, jobject o, jlong h, jbyteArray priv, jint type, jint protAlg,
                                         jbyteArray prot, jbyteArray res, jintArray len)
{
    jbuf k = jb_in(env, priv), p = jb_in(env, prot), out = jb_out(env, res, len);
    int rc = import_priv(H(h), k.p, k.n, p.p, p.n, NULL, 0, out.p, &out.n);
    jb_free(&k);
    jb_free(&p);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jImportPubkey)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray pub, jbyteArray res,
                                        jintArray len)
{
    jbuf k = jb_in(env, pub), out = jb_out(env, res, len);
    int rc = import_pub(H(h), k.p, k.n, out.p, &out.n);
    jb_free(&k);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jImportHMACKey)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray key, jbyteArray res,
                                         jintArray len)
{
    jbuf k = jb_in(env, key), out = jb_out(env, res, len);
    int rc = import_hmac_key(H(h), type, k.p, k.n, out.p, &out.n);
    jb_free(&k);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jGetKeyHandle)(JNIEnv *env, jobject o, jlong h, jint flag, jbyteArray res, jintArray len)
{
    jbuf out = jb_out(env, res, len);
    return jb_done(env, get_key_handle(H(h), flag, out.p, &out.n), &out, res, len);
}

JNIEXPORT jint JNICALL J(jFreeKeyHandle)(JNIEnv *env, jobject o, jlong h, jint persistent, jbyteArray key,
                                         jintArray len)
{
    jbuf k = jb_in(env, key);
    int rc = free_key_handle(H(h), k.p, k.n);
    jb_free(&k);
    return rc;
}

JNIEXPORT jint JNICALL J(jSetAlg)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray oid)
{
    jbuf p = jb_in(env, oid);
    int rc = set_alg(H(h), p.p, p.n);
    jb_free(&p);
    return rc;
}

JNIEXPORT jint JNICALL J(jSigntureForCA)(JNIEnv *env, jobject o, jlong h, jint usage, jbyteArray pub, jbyteArray in,
                                         jbyteArray sig, jintArray len)
{
    jbuf p = jb_in(env, pub), i = jb_in(env, in), out = jb_out(env, sig, len);
    int rc = sign_for_ca(H(h), usage, p.p, p.n, i.p, i.n, out.p, &out.n);
    jb_free(&p);
    jb_free(&i);
    return jb_done(env, rc, &out, sig, len);
}

/* called as (h, priv, protAlgType, prot, data, sign, len) */
JNIEXPORT jint JNICALL J(jSignture_1withPriv)(JNIEnv *env, jobject o, jlong h, jbyteArray priv, jint protAlg,
                                              jbyteArray prot, jbyteArray in, jbyteArray sig, jintArray len)
{
    jbuf k = jb_in(env, priv), p = jb_in(env, prot), i = jb_in(env, in), out = jb_out(env, sig, len);
    int rc = sign_with_priv(H(h), k.p, k.n, p.p, p.n, i.p, i.n, out.p, &out.n);
    jb_free(&k);
    jb_free(&p);
    jb_free(&i);
    return jb_done(env, rc, &out, sig, len);
}

/* ---------------------------------------------------------------- SMS entry points */

int SMS_GenKey_withType(void *h, int type, PKI_DATA prot, PKI_DATA *key)
{
    size_t n = po_cap(key);
    return po_done(gen_key_with_type(HP(h), type, IN(prot), OUT(key, n)), key, &n);
}

int SMS_GenAsymKey(void *h, int type, int protAlg, PKI_DATA prot, PKI_DATA *pub, PKI_DATA *priv)
{
    size_t pn = po_cap(pub), kn = po_cap(priv);
    int rc = gen_asym_key(HP(h), IN(prot), OUT(pub, pn), OUT(priv, kn));
    po_done(rc, pub, &pn);
    return po_done(rc, priv, &kn);
}

int SMS_TranKey(void *h, PKI_DATA prot, PKI_DATA key, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(tran_key(HP(h), IN(prot), IN(key), OUT(out, n)), out, &n);
}

/* the handle outputs of SMS_ImportPubkey and SMS_TranPrivKey come with no room: the callee supplies it */
static int handle_room(PKI_DATA *o)
{
    if (o == NULL)
        return 0;
    if (o->value == NULL) {
        o->value = handle_buf;
        o->size = sizeof(handle_buf);
    }
    return 1;
}

int SMS_TranPrivKey(void *h, PKI_DATA oldProt, PKI_DATA priv, PKI_DATA newProt, PKI_DATA *out)
{
    size_t n = handle_room(out) ? po_cap(out) : 0;
    return po_done(import_priv(HP(h), IN(priv), IN(oldProt), (const uint8_t *) newProt.value,
                               newProt.size > 0 ? (size_t) newProt.size : 0, OUT(out, n)), out, &n);
}

int SMS_ImportPubkey(void *h, int type, PKI_DATA pub, PKI_DATA *out)
{
    size_t n = handle_room(out) ? po_cap(out) : 0;
    return po_done(import_pub(HP(h), IN(pub), OUT(out, n)), out, &n);
}

int SMS_ImportHMACKey(void *h, int type, PKI_DATA key, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(import_hmac_key(HP(h), type, IN(key), OUT(out, n)), out, &n);
}

int SMS_GetKeyHandle(void *h, int flag, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(get_key_handle(HP(h), flag, OUT(out, n)), out, &n);
}

int SMS_FreeKeyHandle(void *h, int persistent, PKI_DATA *key)
{
    return key == NULL ? SE_INVALID_PARAM : free_key_handle(HP(h), IN(*key));
}

int SMS_SetAlg(void *h, int type, PKI_DATA oid)
{
    return set_alg(HP(h), IN(oid));
}

int SMS_SigntureForCA(void *h, int usage, PKI_DATA pub, PKI_DATA in, PKI_DATA *sig)
{
    size_t n = po_cap(sig);
    return po_done(sign_for_ca(HP(h), usage, IN(pub), IN(in), OUT(sig, n)), sig, &n);
}

/* called as (h, priv, protAlgType, prot, data, out) */
int SMS_Signture_withPriv(void *h, PKI_DATA priv, int protAlg, PKI_DATA prot, PKI_DATA in, PKI_DATA *sig)
{
    size_t n = po_cap(sig);
    return po_done(sign_with_priv(HP(h), IN(priv), IN(prot), IN(in), OUT(sig, n)), sig, &n);
}

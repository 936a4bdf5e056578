/*
 * Stand-in for the native crypto middleware "jseapi": SM2 key agreement (GM/T 0003.3) with libcrypto's EC
 * arithmetic. KAA_GenTmpKeyPair makes a temporary key pair and hands out handles of its two halves with the
 * public key; KAAExchangeKey takes the own temporary key handles, the own static key of the given usage, the
 * peer's static and temporary public keys and both IDs, and keeps the agreed 16-byte key under a handle
 * (used as an HMAC or session key). The caller flag says who started: 1 (CALLER_LOCAL) the local side, 2 the peer.
 */
#include "keys.h"
#include "jni_util.h"
#include "sms_util.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/x509.h>

#define SM2_DEFAULT_ID "1234567812345678"
#define AGREED_LEN 16

static EC_POINT *point_of(const EC_GROUP *g, EVP_PKEY *k, BN_CTX *bc)
{
    uint8_t pt[65];
    size_t n = 0;
    EC_POINT *p = EC_POINT_new(g);
    if (p != NULL && (!EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof(pt), &n)
                      || !EC_POINT_oct2point(g, p, pt, n, bc))) {
        EC_POINT_free(p);
        p = NULL;
    }
    return p;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), with the default ID when none is given */
int se_sm2_z(EVP_PKEY *pk, const uint8_t *id, size_t idlen, uint8_t z[SE_SM3_LEN])
{
    uint8_t buf[32 * 6], entl[2];
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BN_CTX *bc = BN_CTX_new();
    BIGNUM *v[6];
    EC_POINT *p = NULL;
    int i, ok = g != NULL && bc != NULL;
    if (id == NULL || idlen == 0)
        id = (const uint8_t *) SM2_DEFAULT_ID, idlen = strlen(SM2_DEFAULT_ID);
    if (ok)
        BN_CTX_start(bc);
    for (i = 0; i < 6; i++)
        ok = (v[i] = ok ? BN_CTX_get(bc) : NULL) != NULL;
    ok = ok && EC_GROUP_get_curve(g, NULL, v[0], v[1], bc)
         && EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), v[2], v[3], bc)
         && (p = point_of(g, pk, bc)) != NULL && EC_POINT_get_affine_coordinates(g, p, v[4], v[5], bc);
    for (i = 0; ok && i < 6; i++)
        ok = BN_bn2binpad(v[i], buf + 32 * i, 32) == 32;
    entl[0] = (uint8_t) (idlen * 8 >> 8);
    entl[1] = (uint8_t) (idlen * 8);
    EVP_MD_CTX *m = ok ? EVP_MD_CTX_new() : NULL;
    ok = m && EVP_DigestInit_ex(m, EVP_sm3(), NULL) && EVP_DigestUpdate(m, entl, 2) && EVP_DigestUpdate(m, id, idlen)
         && EVP_DigestUpdate(m, buf, sizeof(buf)) && EVP_DigestFinal_ex(m, z, NULL);
    EVP_MD_CTX_free(m);
    EC_POINT_free(p);
    if (bc != NULL)
        BN_CTX_end(bc);
    BN_CTX_free(bc);
    EC_GROUP_free(g);
    return ok;
}

/* x~ = 2^127 + (x mod 2^127) */
static int xbar(const EC_GROUP *g, const EC_POINT *p, BIGNUM *x, BN_CTX *bc)
{
    return EC_POINT_get_affine_coordinates(g, p, x, NULL, bc) && BN_mask_bits(x, 127) && BN_set_bit(x, 127);
}

static int gen_tmp_key_pair(uintptr_t h, uint8_t *hpub, size_t *hpublen, uint8_t *hpriv, size_t *hprivlen,
                            uint8_t *pub, size_t *publen)
{
    se_session *s;
    uint8_t *der = NULL;
    int n, rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (hpub == NULL || hpriv == NULL || pub == NULL)
        return SE_INVALID_PARAM;
    EVP_PKEY *k = se_pkey_new();
    if (k == NULL || (n = i2d_PUBKEY(k, &der)) <= 0) {
        EVP_PKEY_free(k);
        return SE_FAIL;
    }
    if ((rc = se_out(der, (size_t) n, pub, publen)) == SE_OK && EVP_PKEY_up_ref(k)
        && (rc = se_handle_out(SE_OK, h, SE_H_PUB, k, se_pkey_free, hpub, hpublen)) != SE_OK)
        k = NULL;
    OPENSSL_free(der);
    return se_handle_out(rc, h, SE_H_PRIV, k, se_pkey_free, hpriv, hprivlen);
}

static int exchange_key(uintptr_t h, int caller, int usage, const uint8_t *tpriv, size_t tprivlen,
                        const uint8_t *tpub, size_t tpublen, const uint8_t *id, size_t idlen,
                        const uint8_t *ppub, size_t ppublen, const uint8_t *ptmp, size_t ptmplen,
                        const uint8_t *pid, size_t pidlen, uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *peer = NULL, *peertmp = NULL, *tmp;
    uint8_t buf[64 + 2 * SE_SM3_LEN], md[SE_SM3_LEN], ct[4] = { 0, 0, 0, 1 };
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (usage != SE_USAGE_ENC && usage != SE_USAGE_SIGN)
        return SE_KEY_USAGE;
    if (caller != 1 && caller != 2)
        return SE_INVALID_PARAM;
    if (tprivlen > SE_HANDLE_BYTES || (tmp = se_handle_get(se_bytes2handle(tpriv, tprivlen), SE_H_PRIV)) == NULL
        || tpublen > SE_HANDLE_BYTES || EVP_PKEY_eq(se_handle_get(se_bytes2handle(tpub, tpublen), SE_H_PUB), tmp) != 1)
        return SE_KEY_NOT_FOUND;
    if ((rc = se_sm2_pubkey(ppub, ppublen, &peer)) != SE_OK || (rc = se_sm2_pubkey(ptmp, ptmplen, &peertmp)) != SE_OK) {
        EVP_PKEY_free(peer);
        return rc;
    }
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BN_CTX *bc = BN_CTX_new();
    BIGNUM *d = NULL, *r = NULL, *x1 = BN_new(), *x2 = BN_new(), *t = BN_new();
    EC_POINT *R = NULL, *P = NULL, *Rp = NULL, *V = EC_POINT_new(g);
    se_key *k = calloc(1, sizeof(se_key));
    int own = caller == 1 ? 0 : SE_SM3_LEN;  /* where the own Z goes: Z_A (initiator) first, then Z_B */
    rc = SE_FAIL;
    if (g && bc && x1 && x2 && t && V && k
        && EVP_PKEY_get_bn_param(s->dev->keys[usage], OSSL_PKEY_PARAM_PRIV_KEY, &d)
        && EVP_PKEY_get_bn_param(tmp, OSSL_PKEY_PARAM_PRIV_KEY, &r)
        && (R = point_of(g, tmp, bc)) && (P = point_of(g, peer, bc)) && (Rp = point_of(g, peertmp, bc))
        && xbar(g, R, x1, bc) && xbar(g, Rp, x2, bc)
        && BN_mod_mul(t, x1, r, EC_GROUP_get0_order(g), bc) && BN_mod_add(t, t, d, EC_GROUP_get0_order(g), bc)
        && EC_POINT_mul(g, V, NULL, Rp, x2, bc) && EC_POINT_add(g, V, V, P, bc) && EC_POINT_mul(g, V, NULL, V, t, bc)
        && !EC_POINT_is_at_infinity(g, V)
        && EC_POINT_get_affine_coordinates(g, V, x1, x2, bc)
        && BN_bn2binpad(x1, buf, 32) == 32 && BN_bn2binpad(x2, buf + 32, 32) == 32
        && se_sm2_z(s->dev->keys[usage], id, idlen, buf + 64 + own)
        && se_sm2_z(peer, pid, pidlen, buf + 64 + SE_SM3_LEN - own)) {
        EVP_MD_CTX *m = EVP_MD_CTX_new();
        if (m && EVP_DigestInit_ex(m, EVP_sm3(), NULL) && EVP_DigestUpdate(m, buf, sizeof(buf))
            && EVP_DigestUpdate(m, ct, sizeof(ct)) && EVP_DigestFinal_ex(m, md, NULL)) {
            memcpy(k->key, md, AGREED_LEN);
            k->len = AGREED_LEN;
            rc = SE_OK;
        }
        EVP_MD_CTX_free(m);
    }
    if (rc != SE_OK)
        se_key_free(k), k = NULL;
    OPENSSL_cleanse(buf, sizeof(buf));
    OPENSSL_cleanse(md, sizeof(md));
    EC_POINT_free(R);
    EC_POINT_free(P);
    EC_POINT_free(Rp);
    EC_POINT_clear_free(V);
    BN_clear_free(d);
    BN_clear_free(r);
    BN_clear_free(t);
    BN_clear_free(x1);
    BN_clear_free(x2);
    BN_CTX_free(bc);
    EC_GROUP_free(g);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(peertmp);
    ERR_clear_error();
    return se_handle_out(rc, h, SE_H_KEY, k, se_key_free, out, outlen);
}

/* ---------------------------------------------------------------- entry points */

JNIEXPORT jint JNICALL J(jKAA_1GenTmpKeyPair)(JNIEnv *env, jobject o, jlong h, jbyteArray hpub, jintArray hpublen,
                                              jbyteArray hpriv, jintArray hprivlen, jbyteArray pub, jintArray publen)
{
    jbuf a = jb_out(env, hpub, hpublen), b = jb_out(env, hpriv, hprivlen), c = jb_out(env, pub, publen);
    int rc = gen_tmp_key_pair(H(h), a.p, &a.n, b.p, &b.n, c.p, &c.n);
    jb_done(env, rc, &a, hpub, hpublen);
    jb_done(env, rc, &b, hpriv, hprivlen);
    return jb_done(env, rc, &c, pub, publen);
}

/* called as (h, callerFlag, algType, keyUsage, localTmpPriv, localTmpPub, localId, peerPub, peerTmpPub, peerId, out) */
JNIEXPORT jint JNICALL J(jKAAExchangeKey)(JNIEnv *env, jobject o, jlong h, jint caller, jint alg, jint usage,
                                          jbyteArray tpriv, jbyteArray tpub, jbyteArray id, jbyteArray ppub,
                                          jbyteArray ptmp, jbyteArray pid, jbyteArray res, jintArray len)
{
    jbuf a = jb_in(env, tpriv), b = jb_in(env, tpub), c = jb_in(env, id), d = jb_in(env, ppub), e = jb_in(env, ptmp),
         f = jb_in(env, pid), out = jb_out(env, res, len);
    int rc = exchange_key(H(h), caller, usage, a.p, a.n, b.p, b.n, c.p, c.n, d.p, d.n, e.p, e.n, f.p, f.n,
                          out.p, &out.n);
    jb_free(&a);
    jb_free(&b);
    jb_free(&c);
    jb_free(&d);
    jb_free(&e);
    jb_free(&f);
    return jb_done(env, rc, &out, res, len);
}

int SMS_KAA_GenTmpKeyPair(void *h, PKI_DATA *hpub, PKI_DATA *hpriv, PKI_DATA *pub)
{
    size_t a = po_cap(hpub), b = po_cap(hpriv), c = po_cap(pub);
    int rc = gen_tmp_key_pair(HP(h), OUT(hpub, a), OUT(hpriv, b), OUT(pub, c));
    po_done(rc, hpub, &a);
    po_done(rc, hpriv, &b);
    return po_done(rc, pub, &c);
}

/* called as (h, callerFlag, algType, keyUsage, localTmpPriv, localTmpPub, localId, peerPub, peerTmpPub, peerId, out) */
int SMS_KAAExchangeKey(void *h, int caller, int alg, int usage, PKI_DATA tpriv, PKI_DATA tpub, PKI_DATA id,
                       PKI_DATA ppub, PKI_DATA ptmp, PKI_DATA pid, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(exchange_key(HP(h), caller, usage, IN(tpriv), IN(tpub), IN(id), IN(ppub), IN(ptmp), IN(pid),
                                OUT(out, n)), out, &n);
}

/*
 * Stand-in for the native crypto middleware "jseapi": declarations shared by the files of the further jobs
 * (keys.c, kaa.c, hmac.c, cert.c, ukey.c, file.c): protection keys, key handles handed out as bytes, SM2 Z values.
 *
 * A protection key ("prot") is what a key handed out by the device is protected under: empty (the key goes out
 * in clear), a public key (DER, 04||X||Y or X||Y: SM2-encrypted for it), a session key (wrapped under one of the
 * device's own keys: SM4-encrypted with it), or a handle of a public, private or session key.
 */
#ifndef KEYS_H
#define KEYS_H

#include "seapi.h"

#define SE_HANDLE_BYTES sizeof(uintptr_t)

int se_wrap(uintptr_t h, const uint8_t *prot, size_t protlen, const uint8_t *in, size_t inlen,
            uint8_t *out, size_t *outlen);
int se_unwrap(uintptr_t h, const uint8_t *prot, size_t protlen, const uint8_t *in, size_t inlen,
              uint8_t *out, size_t *outlen);
int se_hmac_key(uintptr_t h, int type, const uint8_t *key, size_t keylen, se_key *k); /* type 0: in clear */
int se_own_usage(se_session *s, EVP_PKEY *pk);  /* usage of the device's own key pair pk is (the public half of), or -1 */
int se_handle_out(int rc, uintptr_t owner, int kind, void *obj, void (*free_fn)(void *), uint8_t *out, size_t *outlen);
void se_pkey_free(void *k);
void se_key_free(void *k);
int se_pkey_priv(EVP_PKEY *k, uint8_t d[32]);
EVP_PKEY *se_pkey_new(void);                     /* a fresh SM2 key pair */
int se_sm2_z(EVP_PKEY *pk, const uint8_t *id, size_t idlen, uint8_t z[SE_SM3_LEN]);
int se_export_cert(uintptr_t h, int type, uint8_t *out, size_t *outlen);  /* cert.c: the device's certificates */
struct x509_st *se_cert_of(se_device *dev, int type);
int se_cert_dn(struct x509_st *x, uint8_t *out, size_t *outlen);        /* the subject DN as getDnFromCert gives it */

#endif

/*
 * Stand-in for the native crypto middleware "jseapi" that
 * com.brineza.jseapi.device.JniImpl (libjniseapi.so) and JnaImpl (libSmesCipher.so) call.
 * Shared declarations of the stand-in device: error codes, handles, sessions and the core jobs.
 * One implementation sits behind both entry sets: jni.c (JNIInterface natives) and sms.c (SMS_* functions).
 * Further jobs go in further .c files that include this header; build.sh compiles every .c file here.
 */
#ifndef SEAPI_H
#define SEAPI_H

#include <stddef.h>
#include <stdint.h>
#include <openssl/evp.h>

/* Return codes, numbered in the style of the SAR_* codes of GM/T 0016; 0 is success. */
#define SE_OK                0
#define SE_FAIL              0x0A000001
#define SE_FILE              0x0A000002
#define SE_NOT_SUPPORTED     0x0A000003
#define SE_INVALID_HANDLE    0x0A000005
#define SE_INVALID_PARAM     0x0A000006
#define SE_KEY_USAGE         0x0A00000A
#define SE_NOT_INITIALIZED   0x0A00000C
#define SE_MEMORY            0x0A00000E
#define SE_INDATA_LEN        0x0A000010
#define SE_INDATA            0x0A000011
#define SE_GENRAND           0x0A000012
#define SE_HASH              0x0A000014
#define SE_PUBKEY            0x0A000017
#define SE_ENCRYPT           0x0A000018
#define SE_DECRYPT           0x0A000019
#define SE_VERIFY            0x0A00001A
#define SE_KEY_NOT_FOUND     0x0A00001B
#define SE_DECRYPT_PAD       0x0A00001E
#define SE_BUFFER_TOO_SMALL  0x0A000020
#define SE_DEVICE_NOT_FOUND  0x0A000023
#define SE_PIN_INCORRECT     0x0A000024
#define SE_PIN_LOCKED        0x0A000025
#define SE_NOT_LOGGED_IN     0x0A00002D
#define SE_FILE_NOT_EXIST    0x0A000031
#define SE_CERT_INVALID      0x0A000040
#define SE_CERT_REVOKED      0x0A000041
#define SE_CERT_TIME         0x0A000042
#define SE_CERT_NOT_FOUND    0x0A000043

/* Key usages of the device's own SM2 key pairs (SmesInterface: SIGN_KEY_USAGE 1, ENC_KEY_USAGE 0). */
#define SE_USAGE_ENC   0
#define SE_USAGE_SIGN  1
#define SE_USAGE_ANY   (-1)   /* decrypt: whichever own key the data was made for */

#define SE_SYM_KEY_LEN 16     /* SM4 session keys */
#define SE_SM3_LEN     32
#define SE_PIN_TRIES   10     /* wrong PINs in a row before the PIN locks */

/* Kinds of objects behind a handle; later files add their own kinds after SE_H_USER. */
enum { SE_H_FREE = 0, SE_H_SESSION, SE_H_DIGEST, SE_H_SYM, SE_H_KEY, SE_H_PUB, SE_H_PRIV, SE_H_HMAC, SE_H_USER = 100 };

/* The WJB middleware's device of RSA 2048 key pairs and SHA-1 digests (only in libWjbCipher: build.sh sets SE_WJB). */
#define SE_WJB_RSA_DEVICE 5

/* A device: one device type, its PIN and its two SM2 key pairs (RSA 2048 for SE_WJB_RSA_DEVICE). */
typedef struct se_device {
    int type;
    char pin[64];
    int tries;                /* wrong PINs in a row */
    EVP_PKEY *keys[2];        /* [SE_USAGE_ENC], [SE_USAGE_SIGN] */
} se_device;

/* An open device handle (a session). */
typedef struct se_session {
    se_device *dev;
    int logged_in;
} se_session;

/* A key held by the device under a handle (session keys, HMAC keys, agreed keys); SE_H_PUB and SE_H_PRIV
 * handles hold an EVP_PKEY. */
typedef struct se_key {
    size_t len;
    uint8_t key[64];
} se_key;

/* core.c: the middleware, devices, sessions, handles, errors */
int se_initialize(void);
int se_finalize(void);
int se_open(int type, uintptr_t *h);
int se_close(uintptr_t h);
int se_login(uintptr_t h, const uint8_t *pin, size_t len);
int se_session_get(uintptr_t h, int need_login, se_session **s);
int se_error_desc(int code, char *buf, size_t cap);

uintptr_t se_handle_new(int kind, uintptr_t owner, void *obj, void (*free_fn)(void *));
void *se_handle_get(uintptr_t h, int kind);
int se_handle_free(uintptr_t h, int kind);
uintptr_t se_bytes2handle(const uint8_t *p, size_t n);
size_t se_handle2bytes(uintptr_t h, uint8_t *p);

int se_out(const uint8_t *src, size_t n, uint8_t *dst, size_t *cap);
int se_sm2_pubkey(const uint8_t *p, size_t n, EVP_PKEY **key);
EVP_PKEY *se_sm2_privkey(const BIGNUM *d);
se_device *se_device_at(size_t i);             /* the stand-in's devices, NULL past the last */

/* crypto.c: the core jobs (out == NULL asks for the output size; *outlen is capacity in, length out) */
int se_export_pubkey(uintptr_t h, int usage, uint8_t *out, size_t *outlen);
int se_sign(uintptr_t h, int usage, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);
int se_pkey_sign(EVP_PKEY *k, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);
EVP_MD_CTX *se_sm2_md(EVP_PKEY *k, int sign);  /* SM3 with the default SM2 ID */
int se_verify(uintptr_t h, const uint8_t *pub, size_t publen, const uint8_t *in, size_t inlen,
              const uint8_t *sig, size_t siglen);
int se_digest(uintptr_t h, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);
int se_digest_init(uintptr_t h, uintptr_t *ctx);
int se_digest_update(uintptr_t h, uintptr_t ctx, const uint8_t *in, size_t inlen);
int se_digest_final(uintptr_t h, uintptr_t ctx, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);
int se_random(uintptr_t h, size_t n, uint8_t *out, size_t *outlen);
int se_gen_key(uintptr_t h, uint8_t *out, size_t *outlen);
int se_sym_key(se_session *s, const uint8_t *key, size_t keylen, se_key *k);
int se_sym_crypt(uintptr_t h, int enc, const uint8_t *key, size_t keylen, const uint8_t *in, size_t inlen,
                 uint8_t *out, size_t *outlen);
int se_sym_init(uintptr_t h, int enc, const uint8_t *key, size_t keylen, uintptr_t *hkey, uintptr_t *ctx);
int se_sym_update(uintptr_t h, int enc, int final, uintptr_t hkey, uintptr_t ctx, const uint8_t *in, size_t inlen,
                  uint8_t *out, size_t *outlen);
int se_sm2_encrypt(EVP_PKEY *pk, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);
int se_sm2_decrypt(se_session *s, int usage, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);
int se_asym_encrypt(uintptr_t h, const uint8_t *pub, size_t publen, const uint8_t *in, size_t inlen,
                    uint8_t *out, size_t *outlen);
int se_asym_decrypt(uintptr_t h, int usage, const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen);

#endif

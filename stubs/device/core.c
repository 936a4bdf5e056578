/*
 * Stand-in for the native crypto middleware "jseapi" (the device behind com.brineza.jseapi.device.BaseInterface):
 * the middleware's state. Devices of the types the callers open, each with the PIN "11111111" and an SM2
 * encryption key pair and sign key pair; open device handles (sessions) with their login state; a table of
 * handles for contexts and keys; return codes and their descriptions.
 * A real device keeps its keys across runs, so the stand-in derives each device's key pairs from its type
 * (the WJB middleware's RSA device too: its primes are the first ones from SHA-512 values of a label up).
 */
#include "seapi.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define SE_PIN "11111111"
#define SE_HANDLE_BASE 0x100
#define SE_H_DYING (-1)   /* a handle being freed */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized = 0;

/* the device types the callers open (SmesInterface: 3 KMServer, 13 KMServer 3.x, 4 PCI card / USB key) */
static se_device devices[] = { {.type = 2}, {.type = 3}, {.type = 4}, {.type = 11}, {.type = 13}, {.type = 105},
#ifdef SE_WJB
                               {.type = SE_WJB_RSA_DEVICE},   /* WJB's RSA device */
#endif
};
#define NDEVICES (sizeof(devices) / sizeof(devices[0]))

typedef struct {
    int kind;
    uintptr_t owner;
    void *obj;
    void (*free_fn)(void *);
} se_slot;

static se_slot *slots = NULL;
static size_t nslots = 0;

static const struct { int code; const char *text; } errors[] = {
    { SE_OK,               "success" },
    { SE_FAIL,             "operation failed" },
    { SE_FILE,             "file operation error" },
    { SE_NOT_SUPPORTED,    "function not supported" },
    { SE_INVALID_HANDLE,   "invalid handle" },
    { SE_INVALID_PARAM,    "invalid parameter" },
    { SE_KEY_USAGE,        "invalid key usage" },
    { SE_NOT_INITIALIZED,  "middleware not initialized" },
    { SE_MEMORY,           "out of memory" },
    { SE_INDATA_LEN,       "input data length error" },
    { SE_INDATA,           "input data error" },
    { SE_GENRAND,          "random number generation failed" },
    { SE_HASH,             "hash computation failed" },
    { SE_PUBKEY,           "public key import failed" },
    { SE_ENCRYPT,          "encryption failed" },
    { SE_DECRYPT,          "decryption failed" },
    { SE_VERIFY,           "signature verification failed" },
    { SE_KEY_NOT_FOUND,    "key not found" },
    { SE_DECRYPT_PAD,      "decryption padding error" },
    { SE_BUFFER_TOO_SMALL, "output buffer too small" },
    { SE_DEVICE_NOT_FOUND, "device not found" },
    { SE_PIN_INCORRECT,    "PIN incorrect" },
    { SE_PIN_LOCKED,       "PIN locked" },
    { SE_NOT_LOGGED_IN,    "user not logged in" },
    { SE_FILE_NOT_EXIST,   "file not found" },
    { SE_CERT_INVALID,     "certificate invalid" },
    { SE_CERT_REVOKED,     "certificate revoked" },
    { SE_CERT_TIME,        "certificate not valid at that time" },
    { SE_CERT_NOT_FOUND,   "certificate not found" },
};

int se_error_desc(int code, char *buf, size_t cap)
{
    const char *text = "unknown error";
    size_t i, n;
    if (buf == NULL || cap == 0)
        return SE_INVALID_PARAM;
    for (i = 0; i < sizeof(errors) / sizeof(errors[0]); i++)
        if (errors[i].code == code)
            text = errors[i].text;
    n = strlen(text);
    if (n >= cap)
        n = cap - 1;
    memcpy(buf, text, n);
    buf[n] = 0;
    return SE_OK;
}

/* ---------------------------------------------------------------- handles */

uintptr_t se_handle_new(int kind, uintptr_t owner, void *obj, void (*free_fn)(void *))
{
    size_t i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < nslots && slots[i].kind != SE_H_FREE; i++)
        ;
    if (i == nslots) {
        size_t n = nslots ? nslots * 2 : 64;
        se_slot *s = realloc(slots, n * sizeof(se_slot));
        if (s == NULL) {
            pthread_mutex_unlock(&lock);
            return 0;
        }
        memset(s + nslots, 0, (n - nslots) * sizeof(se_slot));
        slots = s;
        nslots = n;
    }
    slots[i].kind = kind;
    slots[i].owner = owner;
    slots[i].obj = obj;
    slots[i].free_fn = free_fn;
    pthread_mutex_unlock(&lock);
    return SE_HANDLE_BASE + i;
}

static se_slot *slot_of(uintptr_t h, int kind)
{
    if (h < SE_HANDLE_BASE || h - SE_HANDLE_BASE >= nslots)
        return NULL;
    se_slot *s = &slots[h - SE_HANDLE_BASE];
    return s->kind > SE_H_FREE && s->kind == kind ? s : NULL;
}

void *se_handle_get(uintptr_t h, int kind)
{
    void *obj = NULL;
    pthread_mutex_lock(&lock);
    se_slot *s = slot_of(h, kind);
    if (s != NULL)
        obj = s->obj;
    pthread_mutex_unlock(&lock);
    return obj;
}

/* frees the object behind h, and everything the handle owns */
int se_handle_free(uintptr_t h, int kind)
{
    size_t i;
    pthread_mutex_lock(&lock);
    se_slot *s = slot_of(h, kind);
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        return SE_INVALID_HANDLE;
    }
    se_slot gone = *s;
    s->kind = SE_H_DYING;  /* h is not handed out again before what it owns is freed */
    pthread_mutex_unlock(&lock);
    for (i = 0;; i++) {
        pthread_mutex_lock(&lock);
        int more = i < nslots, kind = more && slots[i].owner == h ? slots[i].kind : 0;
        pthread_mutex_unlock(&lock);
        if (!more)
            break;
        if (kind != SE_H_FREE && kind != SE_H_DYING)
            se_handle_free(SE_HANDLE_BASE + i, kind);
    }
    pthread_mutex_lock(&lock);
    memset(&slots[h - SE_HANDLE_BASE], 0, sizeof(se_slot));
    pthread_mutex_unlock(&lock);
    if (gone.free_fn)
        gone.free_fn(gone.obj);
    return SE_OK;
}

/* a handle handed out as bytes: the handle's memory, in the machine's byte order (jseapi Pointer.getPeerBytes
 * sends it back trimmed or zero-padded at the high end to a multiple of 4 bytes) */
uintptr_t se_bytes2handle(const uint8_t *p, size_t n)
{
    uintptr_t h = 0;
    size_t i;
    if (p == NULL || n == 0 || n > sizeof(h))
        return 0;
    for (i = 0; i < n; i++)
        h |= (uintptr_t) p[i] << 8 * (__BYTE_ORDER__ == __ORDER_BIG_ENDIAN__ ? n - 1 - i : i);
    return h;
}

size_t se_handle2bytes(uintptr_t h, uint8_t *p)
{
    memcpy(p, &h, sizeof(h));
    return sizeof(h);
}

/* ---------------------------------------------------------------- output convention */

/* dst == NULL asks for the size; else *cap is the capacity in and the length out */
int se_out(const uint8_t *src, size_t n, uint8_t *dst, size_t *cap)
{
    if (cap == NULL)
        return SE_INVALID_PARAM;
    if (dst == NULL) {
        *cap = n;
        return SE_OK;
    }
    if (*cap < n) {
        *cap = n;
        return SE_BUFFER_TOO_SMALL;
    }
    if (n)
        memcpy(dst, src, n);
    *cap = n;
    return SE_OK;
}

/* ---------------------------------------------------------------- SM2 keys */

static EVP_PKEY *sm2_key(const BIGNUM *priv, const uint8_t *pub, size_t publen)
{
    EVP_PKEY *k = NULL;
    OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    if (b && c
        && OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0)
        && OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, publen)
        && (priv == NULL || OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, priv))
        && (params = OSSL_PARAM_BLD_to_param(b)) != NULL
        && EVP_PKEY_fromdata_init(c) > 0)
        EVP_PKEY_fromdata(c, &k, priv ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(b);
    EVP_PKEY_CTX_free(c);
    ERR_clear_error();
    return k;
}

/* the SM2 key pair of the private key d */
EVP_PKEY *se_sm2_privkey(const BIGNUM *d)
{
    uint8_t pub[65];
    EVP_PKEY *k = NULL;
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BN_CTX *bc = BN_CTX_new();
    EC_POINT *p = NULL;
    if (g && bc && (p = EC_POINT_new(g)) != NULL && EC_POINT_mul(g, p, d, NULL, NULL, bc)
        && EC_POINT_point2oct(g, p, POINT_CONVERSION_UNCOMPRESSED, pub, sizeof(pub), bc) == sizeof(pub))
        k = sm2_key(d, pub, sizeof(pub));
    EC_POINT_free(p);
    BN_CTX_free(bc);
    EC_GROUP_free(g);
    return k;
}

#ifdef SE_WJB
/* a 1024-bit prime: the first one from SHA-512(label 0) || SHA-512(label 1) (top two bits set) up, not 1 mod e */
static BIGNUM *rsa_prime(const char *label, BN_CTX *bc)
{
    char part[80];
    uint8_t seed[128];
    BIGNUM *p = NULL;
    int i, r = 0;
    for (i = 0; i < 2; i++) {
        snprintf(part, sizeof(part), "%s %d", label, i);
        if (!EVP_Digest(part, strlen(part), seed + 64 * i, NULL, EVP_sha512(), NULL))
            return NULL;
    }
    if ((p = BN_bin2bn(seed, sizeof(seed), NULL)) != NULL
        && BN_set_bit(p, 1023) && BN_set_bit(p, 1022) && BN_set_bit(p, 0))
        while ((BN_mod_word(p, RSA_F4) == 1 || (r = BN_check_prime(p, bc, NULL)) == 0) && BN_add_word(p, 2))
            ;
    if (r != 1) {
        BN_free(p);
        p = NULL;
    }
    return p;
}

/* the RSA device's stored key pair: n = p * q, e = 65537, d = e^-1 mod (p - 1)(q - 1) */
static EVP_PKEY *rsa_key(int type, int usage)
{
    char part[80];
    EVP_PKEY *k = NULL;
    BN_CTX *bc = BN_CTX_new();
    BIGNUM *p, *q, *n = BN_new(), *e = BN_new(), *d = BN_new(), *phi = BN_new();
    OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    snprintf(part, sizeof(part), "jseapi stand-in device %d key %d p", type, usage);
    p = bc ? rsa_prime(part, bc) : NULL;
    snprintf(part, sizeof(part), "jseapi stand-in device %d key %d q", type, usage);
    q = bc ? rsa_prime(part, bc) : NULL;
    if (p && q && n && e && d && phi && b && c && BN_mul(n, p, q, bc) && BN_set_word(e, RSA_F4)
        && BN_sub_word(p, 1) && BN_sub_word(q, 1) && BN_mul(phi, p, q, bc) && BN_mod_inverse(d, e, phi, bc)
        && OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_RSA_N, n) && OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_RSA_E, e)
        && OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_RSA_D, d) && (params = OSSL_PARAM_BLD_to_param(b)) != NULL
        && EVP_PKEY_fromdata_init(c) > 0)
        EVP_PKEY_fromdata(c, &k, EVP_PKEY_KEYPAIR, params);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(b);
    EVP_PKEY_CTX_free(c);
    BN_clear_free(p);
    BN_clear_free(q);
    BN_free(n);
    BN_free(e);
    BN_clear_free(d);
    BN_clear_free(phi);
    BN_CTX_free(bc);
    return k;
}
#endif

/* the device's stored key pair: d = 1 + (SM3(label) mod (n - 2)) */
static EVP_PKEY *device_key(int type, int usage)
{
#ifdef SE_WJB
    if (type == SE_WJB_RSA_DEVICE)
        return rsa_key(type, usage);
#endif
    char label[64];
    uint8_t h[SE_SM3_LEN];
    EVP_PKEY *k = NULL;
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BN_CTX *bc = BN_CTX_new();
    BIGNUM *d = NULL, *n2 = NULL;

    snprintf(label, sizeof(label), "jseapi stand-in device %d key %d", type, usage);
    if (g && bc && EVP_Digest(label, strlen(label), h, NULL, EVP_sm3(), NULL)
        && (d = BN_bin2bn(h, sizeof(h), NULL)) != NULL
        && (n2 = BN_dup(EC_GROUP_get0_order(g))) != NULL
        && BN_sub_word(n2, 2) && BN_mod(d, d, n2, bc) && BN_add_word(d, 1))
        k = se_sm2_privkey(d);
    BN_free(n2);
    BN_clear_free(d);
    BN_CTX_free(bc);
    EC_GROUP_free(g);
    return k;
}

/* an SM2 public key given as X.509 SubjectPublicKeyInfo DER, 04||X||Y or X||Y */
int se_sm2_pubkey(const uint8_t *p, size_t n, EVP_PKEY **key)
{
    uint8_t pt[65];
    size_t ptlen = 0;
    char group[32];

    *key = NULL;
    if (p == NULL || n == 0)
        return SE_INVALID_PARAM;
    if (n <= sizeof(uintptr_t)) {  /* a handle of importPubkey, getKeyHandle or KAA_GenTmpKeyPair */
        EVP_PKEY *k = se_handle_get(se_bytes2handle(p, n), SE_H_PUB);
        if (k == NULL || !EVP_PKEY_up_ref(k))
            return SE_PUBKEY;
        *key = k;
        return SE_OK;
    }
    if (n == 64 || (n == 65 && p[0] == 4)) {
        pt[0] = 4;
        memcpy(pt + 65 - 64, p + n - 64, 64);
        ptlen = 65;
    } else {
        const unsigned char *q = p;
        EVP_PKEY *spki = d2i_PUBKEY(NULL, &q, (long) n);
        if (spki != NULL
            && EVP_PKEY_get_utf8_string_param(spki, OSSL_PKEY_PARAM_GROUP_NAME, group, sizeof(group), NULL)
            && strcmp(group, "SM2") == 0
            && !EVP_PKEY_get_octet_string_param(spki, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof(pt), &ptlen))
            ptlen = 0;
        EVP_PKEY_free(spki);
        ERR_clear_error();
    }
    if (ptlen == 0 || (*key = sm2_key(NULL, pt, ptlen)) == NULL)
        return SE_PUBKEY;
    return SE_OK;
}

/* ---------------------------------------------------------------- middleware, devices, sessions */

int se_initialize(void)
{
    size_t i;
    pthread_mutex_lock(&lock);
    if (!initialized) {
        for (i = 0; i < NDEVICES; i++) {
            strcpy(devices[i].pin, SE_PIN);
            devices[i].tries = 0;
        }
        initialized = 1;
    }
    pthread_mutex_unlock(&lock);
    return SE_OK;
}

int se_finalize(void)
{
    size_t i;
    int k;
    pthread_mutex_lock(&lock);
    int was = initialized;
    initialized = 0;
    pthread_mutex_unlock(&lock);
    if (!was)
        return SE_NOT_INITIALIZED;
    for (i = 0; i < nslots; i++)
        if (slots[i].kind != SE_H_FREE && slots[i].owner == 0)
            se_handle_free(SE_HANDLE_BASE + i, slots[i].kind);
    pthread_mutex_lock(&lock);
    for (i = 0; i < NDEVICES; i++)
        for (k = 0; k < 2; k++) {
            EVP_PKEY_free(devices[i].keys[k]);
            devices[i].keys[k] = NULL;
        }
    pthread_mutex_unlock(&lock);
    return SE_OK;
}

int se_open(int type, uintptr_t *h)
{
    size_t i;
    int k, rc = SE_DEVICE_NOT_FOUND;
    se_device *dev = NULL;

    if (h == NULL)
        return SE_INVALID_PARAM;
    pthread_mutex_lock(&lock);
    if (!initialized)
        rc = SE_NOT_INITIALIZED;
    for (i = 0; initialized && i < NDEVICES; i++)
        if (devices[i].type == type)
            dev = &devices[i];
    for (k = 0; dev != NULL && k < 2; k++)
        if (dev->keys[k] == NULL && (dev->keys[k] = device_key(type, k)) == NULL)
            dev = NULL, rc = SE_FAIL;
    pthread_mutex_unlock(&lock);
    if (dev == NULL)
        return rc;
    se_session *s = calloc(1, sizeof(se_session));
    if (s == NULL)
        return SE_MEMORY;
    s->dev = dev;
    if ((*h = se_handle_new(SE_H_SESSION, 0, s, free)) == 0) {
        free(s);
        return SE_MEMORY;
    }
    return SE_OK;
}

int se_close(uintptr_t h)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    return rc ? rc : se_handle_free(h, SE_H_SESSION);
}

int se_login(uintptr_t h, const uint8_t *pin, size_t len)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (s->dev->tries >= SE_PIN_TRIES)
        return SE_PIN_LOCKED;
    if (pin == NULL || len != strlen(s->dev->pin) || memcmp(pin, s->dev->pin, len) != 0) {
        s->dev->tries++;
        return SE_PIN_INCORRECT;
    }
    s->dev->tries = 0;
    s->logged_in = 1;
    return SE_OK;
}

se_device *se_device_at(size_t i)
{
    return i < NDEVICES ? &devices[i] : NULL;
}

int se_session_get(uintptr_t h, int need_login, se_session **s)
{
    if (!initialized)
        return SE_NOT_INITIALIZED;
    if ((*s = se_handle_get(h, SE_H_SESSION)) == NULL)
        return SE_INVALID_HANDLE;
    if (need_login && !(*s)->logged_in)
        return SE_NOT_LOGGED_IN;
    return SE_OK;
}

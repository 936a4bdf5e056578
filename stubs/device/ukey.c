/*
 * Stand-in for the native crypto middleware "jseapi": the USB-key side of the devices. A file store per device
 * (UK_WriteFile at an offset, growing the file; UK_ReadFile from an offset), the key id ("SE" and the device
 * type in 8 hex digits), the PIN retries left (SE_PIN_TRIES wrong PINs in a row lock the PIN), the certificate
 * export, PIN change (modifyPin, setPIN), unlock with the administrator PIN "88888888", login with an application
 * name, with the key id (loginUsbKey) or with a slot, mountPin (presents the PIN), isDevIn, the device list
 * (enumDevice: one slot per device, the slot id being the device type) and device events (the stand-in's
 * devices are always plugged in: ON_LINE answers at once, OFF_LINE never comes and is refused).
 */
#include "keys.h"
#include "jni_util.h"
#include "sms_util.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/x509.h>

#define ADMIN_PIN "88888888"
#define MAX_SLOTS 16

typedef struct uk_file {
    se_device *dev;
    char name[64];
    uint8_t *data;
    size_t len;
    struct uk_file *next;
} uk_file;

/* MW_SLOTINFO */
typedef struct {
    char Name[32];
    char SerialNumber[32];
    int SoltId;
    char SignCertDn[256];
    char SignCertSN[32];
    char Reserved[64];
} MW_SLOTINFO;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static uk_file *files = NULL;

static uk_file *file_of(se_device *dev, const char *name, int create)
{
    uk_file *f;
    for (f = files; f != NULL; f = f->next)
        if (f->dev == dev && strcmp(f->name, name) == 0)
            return f;
    if (!create || (f = calloc(1, sizeof(uk_file))) == NULL)
        return NULL;
    f->dev = dev;
    strcpy(f->name, name);
    f->next = files;
    files = f;
    return f;
}

static int write_file(uintptr_t h, const char *name, int offset, const uint8_t *in, size_t inlen, size_t *written)
{
    se_session *s;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (name == NULL || strlen(name) == 0 || strlen(name) >= sizeof(files->name) || offset < 0 || (in == NULL && inlen))
        return SE_INVALID_PARAM;
    pthread_mutex_lock(&lock);
    uk_file *f = file_of(s->dev, name, 1);
    size_t end = (size_t) offset + inlen;
    uint8_t *d = f == NULL ? NULL : end > f->len ? realloc(f->data, end) : f->data;
    if (f == NULL || (d == NULL && end))
        rc = SE_MEMORY;
    else {
        if (end > f->len)
            memset(d + f->len, 0, end - f->len), f->len = end;
        f->data = d;
        if (inlen)
            memcpy(d + offset, in, inlen);
        *written = inlen;
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

static int read_file(uintptr_t h, const char *name, int offset, long size, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (name == NULL || offset < 0 || size < 0)
        return SE_INVALID_PARAM;
    pthread_mutex_lock(&lock);
    uk_file *f = file_of(s->dev, name, 0);
    if (f == NULL)
        rc = SE_FILE_NOT_EXIST;
    else if ((size_t) offset > f->len)
        rc = SE_INDATA_LEN;
    else
        rc = se_out(f->data + offset, f->len - offset < (size_t) size ? f->len - offset : (size_t) size, out, outlen);
    pthread_mutex_unlock(&lock);
    return rc;
}

static int key_id(se_device *dev, char *buf, size_t cap)
{
    return snprintf(buf, cap, "SE%08X", (unsigned) dev->type);
}

static int get_key_id(uintptr_t h, uint8_t *out, size_t *outlen)
{
    se_session *s;
    char id[16];
    int rc = se_session_get(h, 0, &s);
    return rc ? rc : se_out((const uint8_t *) id, (size_t) key_id(s->dev, id, sizeof(id)), out, outlen);
}

static int retries(se_device *dev)
{
    return dev->tries < SE_PIN_TRIES ? SE_PIN_TRIES - dev->tries : 0;
}

static int get_retry_count(uintptr_t h, int *n)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc == SE_OK)
        *n = retries(s->dev);
    return rc;
}

/* ---------------------------------------------------------------- PINs and logins */

static int set_pin(se_device *dev, const uint8_t *pin, size_t len)
{
    if (pin == NULL || len == 0 || len >= sizeof(dev->pin))
        return SE_INVALID_PARAM;
    pthread_mutex_lock(&lock);
    memcpy(dev->pin, pin, len);
    dev->pin[len] = 0;
    dev->tries = 0;
    pthread_mutex_unlock(&lock);
    return SE_OK;
}

static int modify_pin(uintptr_t h, const uint8_t *old, size_t oldlen, const uint8_t *pin, size_t len)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc == SE_OK && (pin == NULL || len == 0 || len >= sizeof(s->dev->pin)))
        rc = SE_INVALID_PARAM;
    if (rc == SE_OK && (rc = se_login(h, old, oldlen)) == SE_OK)
        rc = set_pin(s->dev, pin, len);
    return rc;
}

static int login_with_app(uintptr_t h, const uint8_t *app, size_t applen, const uint8_t *pin, size_t len)
{
    return app == NULL || applen == 0 ? SE_INVALID_PARAM : se_login(h, pin, len);
}

static int login_usb_key(uintptr_t h, const uint8_t *sn, size_t snlen, const uint8_t *pin, size_t len)
{
    se_session *s;
    char id[16];
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (sn == NULL || (size_t) key_id(s->dev, id, sizeof(id)) != snlen || memcmp(id, sn, snlen) != 0)
        return SE_DEVICE_NOT_FOUND;
    return se_login(h, pin, len);
}

static se_device *device_of(int type)
{
    size_t i;
    se_device *d;
    for (i = 0; (d = se_device_at(i)) != NULL; i++)
        if (d->type == type)
            return d;
    return NULL;
}

static int is_dev_in(int type)
{
    return device_of(type) != NULL ? SE_OK : SE_DEVICE_NOT_FOUND;
}

/* ---------------------------------------------------------------- slots */

static void slot_info(se_device *d, MW_SLOTINFO *slot)
{
    X509 *x = se_cert_of(d, 0);
    memset(slot, 0, sizeof(*slot));
    strcpy(slot->Name, "jseapi stand-in device");
    key_id(d, slot->SerialNumber, sizeof(slot->SerialNumber));
    slot->SoltId = d->type;
    if (x != NULL) {
        BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
        char *sn = bn != NULL ? BN_bn2hex(bn) : NULL;
        size_t n = sizeof(slot->SignCertDn) - 1;
        se_cert_dn(x, (uint8_t *) slot->SignCertDn, &n);
        if (sn != NULL)
            snprintf(slot->SignCertSN, sizeof(slot->SignCertSN), "%s", sn);
        OPENSSL_free(sn);
        BN_free(bn);
        X509_free(x);
    }
}

/* the device in the slot; with need_session, the slot must be that of h's device */
static int slot_device(uintptr_t h, const MW_SLOTINFO *slot, se_device **d)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (slot == NULL)
        return SE_INVALID_PARAM;
    return (*d = device_of(slot->SoltId)) != NULL ? SE_OK : SE_DEVICE_NOT_FOUND;
}

static int enum_device(uintptr_t h, MW_SLOTINFO *slots, int *count)
{
    se_session *s;
    se_device *d;
    int n = 0, rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if (slots == NULL || count == NULL)
        return SE_INVALID_PARAM;
    for (n = 0; (d = se_device_at((size_t) n)) != NULL; n++)
        if (n < *count)
            slot_info(d, &slots[n]);
    if (n > *count) {
        *count = n;
        return SE_BUFFER_TOO_SMALL;
    }
    *count = n;
    return SE_OK;
}

static int login_slot(uintptr_t h, MW_SLOTINFO *slot, const uint8_t *pin, size_t len)
{
    se_session *s;
    se_device *d;
    int rc = slot_device(h, slot, &d);
    if (rc == SE_OK && se_session_get(h, 0, &s) == SE_OK && s->dev != d)
        rc = SE_DEVICE_NOT_FOUND;
    return rc ? rc : se_login(h, pin, len);
}

static int device_event(uintptr_t h, MW_SLOTINFO *slot, int event)
{
    se_device *d;
    int rc = slot_device(h, slot, &d);
    if (rc)
        return rc;
    if (event != 0)
        return SE_NOT_SUPPORTED;
    slot_info(d, slot);
    return SE_OK;
}

static int unlock_pin(uintptr_t h, MW_SLOTINFO *slot, const uint8_t *admin, size_t adminlen, const uint8_t *pin,
                      size_t len, int *left)
{
    se_device *d;
    int rc = slot_device(h, slot, &d);
    if (rc)
        return rc;
    if (admin == NULL || adminlen != strlen(ADMIN_PIN) || memcmp(admin, ADMIN_PIN, adminlen) != 0)
        return SE_PIN_INCORRECT;
    if ((rc = set_pin(d, pin, len)) == SE_OK && left != NULL)
        *left = retries(d);
    return rc;
}

static int set_slot_pin(uintptr_t h, MW_SLOTINFO *slot, const uint8_t *old, size_t oldlen, const uint8_t *pin,
                        size_t len)
{
    se_device *d;
    int rc = slot_device(h, slot, &d);
    if (rc)
        return rc;
    if (d->tries >= SE_PIN_TRIES)
        return SE_PIN_LOCKED;
    if (old == NULL || oldlen != strlen(d->pin) || memcmp(old, d->pin, oldlen) != 0) {
        d->tries++;
        return SE_PIN_INCORRECT;
    }
    return set_pin(d, pin, len);
}

/* ---------------------------------------------------------------- JNI entry points */

JNIEXPORT jint JNICALL J(jUK_1WriteFile)(JNIEnv *env, jobject o, jlong h, jstring name, jint offset, jbyteArray in,
                                         jintArray len)
{
    const char *nm = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    jbuf i = jb_in(env, in);
    size_t n = 0;
    int rc = write_file(H(h), nm, offset, i.p, i.n, &n);
    jint v = (jint) n;
    if (rc == SE_OK && len != NULL && (*env)->GetArrayLength(env, len) > 0)
        (*env)->SetIntArrayRegion(env, len, 0, 1, &v);
    if (nm != NULL)
        (*env)->ReleaseStringUTFChars(env, name, nm);
    jb_free(&i);
    return rc;
}

JNIEXPORT jint JNICALL J(jUK_1ReadFile)(JNIEnv *env, jobject o, jlong h, jstring name, jint offset, jlong size,
                                        jbyteArray res, jintArray len)
{
    const char *nm = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    jbuf out = jb_out(env, res, len);
    int rc = read_file(H(h), nm, offset, (long) size, out.p, &out.n);
    if (nm != NULL)
        (*env)->ReleaseStringUTFChars(env, name, nm);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jUK_1getKeyId)(JNIEnv *env, jobject o, jlong h, jbyteArray res, jintArray len)
{
    jbuf out = jb_out(env, res, len);
    return jb_done(env, get_key_id(H(h), out.p, &out.n), &out, res, len);
}

JNIEXPORT jint JNICALL J(jUK_1getRetryCount)(JNIEnv *env, jobject o, jlong h, jintArray count)
{
    int n = 0, rc = get_retry_count(H(h), &n);
    jint v = n;
    if (rc == SE_OK && count != NULL && (*env)->GetArrayLength(env, count) > 0)
        (*env)->SetIntArrayRegion(env, count, 0, 1, &v);
    return rc;
}

JNIEXPORT jint JNICALL J(jUK_1ExportCert)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray res, jintArray len)
{
    jbuf out = jb_out(env, res, len);
    return jb_done(env, se_export_cert(H(h), type, out.p, &out.n), &out, res, len);
}

typedef int (*two_bufs)(uintptr_t, const uint8_t *, size_t, const uint8_t *, size_t);

static jint jtwo(JNIEnv *env, two_bufs f, jlong h, jbyteArray a, jbyteArray b)
{
    jbuf x = jb_in(env, a), y = jb_in(env, b);
    int rc = f(H(h), x.p, x.n, y.p, y.n);
    jb_free(&x);
    jb_free(&y);
    return rc;
}

JNIEXPORT jint JNICALL J(jmodifyPin)(JNIEnv *env, jobject o, jlong h, jbyteArray old, jbyteArray pin)
{
    return jtwo(env, modify_pin, h, old, pin);
}

JNIEXPORT jint JNICALL J(jmountPin)(JNIEnv *env, jobject o, jlong h, jbyteArray pin)
{
    jbuf p = jb_in(env, pin);
    int rc = se_login(H(h), p.p, p.n);
    jb_free(&p);
    return rc;
}

JNIEXPORT jint JNICALL J(jLoginDevice_1withApp)(JNIEnv *env, jobject o, jlong h, jbyteArray app, jbyteArray pin)
{
    return jtwo(env, login_with_app, h, app, pin);
}

JNIEXPORT jint JNICALL J(jLoginUsbKey)(JNIEnv *env, jobject o, jlong h, jbyteArray sn, jbyteArray pin)
{
    return jtwo(env, login_usb_key, h, sn, pin);
}

JNIEXPORT jint JNICALL J(jisDevIn)(JNIEnv *env, jobject o, jint type)
{
    return is_dev_in(type);
}

/* ---------------------------------------------------------------- SMS entry points */

int SMS_UK_WriteFile(void *h, const char *name, int offset, PKI_DATA in)
{
    size_t n = 0;
    int rc = write_file(HP(h), name, offset, IN(in), &n);
    return rc == SE_OK ? (int) n : -rc;  /* JnaImpl takes a negative result for an error, else the length */
}

int SMS_UK_ReadFile(void *h, const char *name, int offset, long size, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(read_file(HP(h), name, offset, size, OUT(out, n)), out, &n);
}

int SMS_UK_getKeyId(void *h, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(get_key_id(HP(h), OUT(out, n)), out, &n);
}

int SMS_UK_getRetryCount(void *h, int *count)
{
    return count == NULL ? SE_INVALID_PARAM : get_retry_count(HP(h), count);
}

int SMS_UK_ExportCert(void *h, int type, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_export_cert(HP(h), type, OUT(out, n)), out, &n);
}

int SMS_ModifyPin(void *h, PKI_DATA old, PKI_DATA pin)
{
    return modify_pin(HP(h), IN(old), IN(pin));
}

int SMS_LoginDevice_withApp(void *h, PKI_DATA app, PKI_DATA pin)
{
    return login_with_app(HP(h), IN(app), IN(pin));
}

int SMS_LoginUsbKey(void *h, const uint8_t *sn, int snlen, const uint8_t *pin, int pinlen)
{
    return snlen < 0 || pinlen < 0 ? SE_INVALID_PARAM
                                   : login_usb_key(HP(h), sn, (size_t) snlen, pin, (size_t) pinlen);
}

int SMS_IsDevIn(int type)
{
    return is_dev_in(type);
}

int SMS_EnumDevice(void *h, MW_SLOTINFO *slots, int *count)
{
    return enum_device(HP(h), slots, count);
}

int SMS_LoginDeviceWithInfo(void *h, MW_SLOTINFO *slot, PKI_DATA pin)
{
    return login_slot(HP(h), slot, IN(pin));
}

int SMS_DeviceEvent(void *h, MW_SLOTINFO *slot, int event)
{
    return device_event(HP(h), slot, event);
}

int SMS_GetRetryCount(void *h, MW_SLOTINFO *slot, int *count)
{
    se_device *d;
    int rc = count == NULL ? SE_INVALID_PARAM : slot_device(HP(h), slot, &d);
    if (rc == SE_OK)
        *count = retries(d);
    return rc;
}

int SMS_UnlockPIN(void *h, MW_SLOTINFO *slot, PKI_DATA admin, PKI_DATA pin, int *left)
{
    return unlock_pin(HP(h), slot, IN(admin), IN(pin), left);
}

int SMS_SetPin(void *h, MW_SLOTINFO *slot, PKI_DATA old, PKI_DATA pin)
{
    return set_slot_pin(HP(h), slot, IN(old), IN(pin));
}

/*
 * Stand-in for the native crypto middleware "jseapi": the SMS_* entry points (libSmesCipher.so) of
 * com.brineza.jseapi.device.jna.SmesInterface for the core jobs, with the argument order of JnaImpl's calls.
 */
#include "seapi.h"
#include "sms_util.h"

size_t po_cap(const PKI_DATA *o)
{
    return o != NULL && o->size > 0 ? (size_t) o->size : 0;
}

int po_done(int rc, PKI_DATA *o, const size_t *n)
{
    if (o == NULL)
        return SE_INVALID_PARAM;
    if (rc == SE_OK || rc == SE_BUFFER_TOO_SMALL)
        o->size = (int) *n;
    return rc;
}

/* a negative code is one that SMS_UK_WriteFile gives negated (JnaImpl takes its negative result for an error) */
int SMS_GetErrorDesc(void *h, int code, char *desc, int len)
{
    return se_error_desc(code < 0 ? -code : code, desc, len > 0 ? (size_t) len : 0);
}

int SMS_ExportPubkey(void *h, int usage, PKI_DATA *pk)
{
    size_t n = po_cap(pk);
    return po_done(se_export_pubkey(HP(h), usage, OUT(pk, n)), pk, &n);
}

int SMS_Signture(void *h, PKI_DATA in, PKI_DATA *sig)
{
    size_t n = po_cap(sig);
    return po_done(se_sign(HP(h), SE_USAGE_SIGN, IN(in), OUT(sig, n)), sig, &n);
}

int SMS_Signture_withKeyType(void *h, int usage, PKI_DATA in, PKI_DATA *sig)
{
    size_t n = po_cap(sig);
    return po_done(se_sign(HP(h), usage, IN(in), OUT(sig, n)), sig, &n);
}

int SMS_Verify(void *h, PKI_DATA pk, PKI_DATA in, PKI_DATA sig)
{
    return se_verify(HP(h), IN(pk), IN(in), IN(sig));
}

int SMS_Digest(void *h, PKI_DATA in, PKI_DATA *md)
{
    size_t n = po_cap(md);
    return po_done(se_digest(HP(h), IN(in), OUT(md, n)), md, &n);
}

int SMS_DigestInit(void *h, void **ctx)
{
    uintptr_t v = 0;
    int rc = ctx == NULL ? SE_INVALID_PARAM : se_digest_init(HP(h), &v);
    if (rc == SE_OK)
        *ctx = (void *) v;
    return rc;
}

int SMS_DigestUpdate(void *h, void *ctx, PKI_DATA in)
{
    return se_digest_update(HP(h), HP(ctx), IN(in));
}

int SMS_DigestFinal(void *h, void *ctx, PKI_DATA in, PKI_DATA *md)
{
    size_t n = po_cap(md);
    return po_done(se_digest_final(HP(h), HP(ctx), IN(in), OUT(md, n)), md, &n);
}

int SMS_GenRandom(void *h, int len, PKI_DATA *rand)
{
    size_t n = po_cap(rand);
    return po_done(len < 0 ? SE_INVALID_PARAM : se_random(HP(h), (size_t) len, OUT(rand, n)), rand, &n);
}

int SMS_GenKey(void *h, PKI_DATA *key)
{
    size_t n = po_cap(key);
    return po_done(se_gen_key(HP(h), OUT(key, n)), key, &n);
}

int SMS_SymEncrypt(void *h, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_sym_crypt(HP(h), 1, IN(key), IN(in), OUT(out, n)), out, &n);
}

int SMS_SymDecrypt(void *h, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_sym_crypt(HP(h), 0, IN(key), IN(in), OUT(out, n)), out, &n);
}

static int sym_init(void *h, int enc, PKI_DATA key, void **hkey, void **ctx)
{
    uintptr_t hk = 0, c = 0;
    int rc = hkey == NULL || ctx == NULL ? SE_INVALID_PARAM : se_sym_init(HP(h), enc, IN(key), &hk, &c);
    if (rc == SE_OK) {
        *hkey = (void *) hk;
        *ctx = (void *) c;
    }
    return rc;
}

static int sym_step(void *h, int enc, int final, void *hkey, void *ctx, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_sym_update(HP(h), enc, final, HP(hkey), HP(ctx), IN(in), OUT(out, n)), out, &n);
}

int SMS_SymEncryptInit(void *h, PKI_DATA key, void **hkey, void **ctx)
{
    return sym_init(h, 1, key, hkey, ctx);
}

int SMS_SymEncryptUpate(void *h, void *hkey, void *ctx, PKI_DATA in, PKI_DATA *out)
{
    return sym_step(h, 1, 0, hkey, ctx, in, out);
}

int SMS_SymEncryptFinal(void *h, void *hkey, void *ctx, PKI_DATA in, PKI_DATA *out)
{
    return sym_step(h, 1, 1, hkey, ctx, in, out);
}

int SMS_SymDecyrptInit(void *h, PKI_DATA key, void **hkey, void **ctx)
{
    return sym_init(h, 0, key, hkey, ctx);
}

int SMS_SymDecryptUpate(void *h, void *hkey, void *ctx, PKI_DATA in, PKI_DATA *out)
{
    return sym_step(h, 0, 0, hkey, ctx, in, out);
}

int SMS_SymDecryptFinal(void *h, void *hkey, void *ctx, PKI_DATA in, PKI_DATA *out)
{
    return sym_step(h, 0, 1, hkey, ctx, in, out);
}

int SMS_AsymEncrypt(void *h, PKI_DATA pk, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_asym_encrypt(HP(h), IN(pk), IN(in), OUT(out, n)), out, &n);
}

int SMS_AsymDecrypt(void *h, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_asym_decrypt(HP(h), SE_USAGE_ANY, IN(in), OUT(out, n)), out, &n);
}

int SMS_AsymDecrypt_withKeyType(void *h, int usage, PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_asym_decrypt(HP(h), usage, IN(in), OUT(out, n)), out, &n);
}

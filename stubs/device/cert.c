/*
 * Stand-in for the native crypto middleware "jseapi": certificates with libcrypto. Each device keeps one
 * certificate per type (0 and 1: importCert, exportCert, UK_ExportCert), for the life of the process like its keys.
 * verifyCert/verifyCertEx check a certificate up a chain (DER certificates one after another, PKCS#7 or PEM) to a
 * self-signed certificate of the chain, each signature (SM2 with SM3 and the default ID, else libcrypto's
 * X509_verify) and validity at the time given (now for verifyCert), and against a CRL of its issuer (its
 * signature, and the certificate's serial number among the entries revoked by then); verifyCARootCert checks a
 * self-signed CA certificate. Certificate information: serial number (hex), subject DN (RFC 2253), validity
 * (as "Mon d, yyyy", the date format DateRegion parses in an English JVM locale) and public key (X.509
 * SubjectPublicKeyInfo DER), from DER or base64. Also base64, SM2 public keys as ECCrefPublicKey
 * (bits, then X and Y right-aligned in 64 bytes each; bModuleLE: least significant byte first) and DER, the
 * code format (1, DER), and PKCS#10 requests signed by the device key pair the given public key belongs to.
 * Text goes out and comes in as GBK, as JniImpl and JnaImpl read and write it (DN, PKCS#10 names).
 */
#include "keys.h"
#include "jni_util.h"
#include "sms_util.h"

#include <iconv.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bio.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define REF_LEN 132
#define MAX_CHAIN 16
#define NAME_FIELDS 18

typedef struct {
    se_device *dev;
    uint8_t *der[2];
    size_t len[2];
} cert_slot;

static cert_slot store[16];

/* in recoded from one charset to another into out (cap bytes), its length; (size_t) -1 if it can't be */
static size_t recode(const char *from, const char *to, const char *in, size_t n, char *out, size_t cap)
{
    char *ip = (char *) in, *op = out;
    size_t left = cap, r;
    iconv_t cd = iconv_open(to, from);
    if (cd == (iconv_t) -1)
        return (size_t) -1;
    r = iconv(cd, &ip, &n, &op, &left);
    iconv_close(cd);
    return r == (size_t) -1 ? r : cap - left;
}

static cert_slot *slot_of(se_device *dev, int create)
{
    size_t i;
    for (i = 0; i < sizeof(store) / sizeof(store[0]); i++)
        if (store[i].dev == dev || (create && store[i].dev == NULL)) {
            store[i].dev = dev;
            return &store[i];
        }
    return NULL;
}

X509 *se_cert_of(se_device *dev, int type)
{
    cert_slot *c = slot_of(dev, 0);
    const uint8_t *p = c != NULL && (type == 0 || type == 1) ? c->der[type] : NULL;
    return p != NULL ? d2i_X509(NULL, &p, (long) c->len[type]) : NULL;
}

/* ---------------------------------------------------------------- reading */

static X509 *load_cert(const uint8_t *p, size_t n)
{
    const uint8_t *q = p;
    X509 *x = p != NULL && n ? d2i_X509(NULL, &q, (long) n) : NULL;
    if (x == NULL && p != NULL && n) {
        BIO *b = BIO_new_mem_buf(p, (int) n);
        x = PEM_read_bio_X509(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    ERR_clear_error();
    return x;
}

static int load_chain(const uint8_t *p, size_t n, STACK_OF(X509) *sk)
{
    const uint8_t *q = p, *end = p + n;
    X509 *x;
    PKCS7 *p7;
    int i;
    while (q < end && (x = d2i_X509(NULL, &q, (long) (end - q))) != NULL)
        sk_X509_push(sk, x);
    if (sk_X509_num(sk) == 0 && n) {
        q = p;
        if ((p7 = d2i_PKCS7(NULL, &q, (long) n)) != NULL && PKCS7_type_is_signed(p7) && p7->d.sign->cert != NULL)
            for (i = 0; i < sk_X509_num(p7->d.sign->cert); i++)
                if (X509_up_ref(sk_X509_value(p7->d.sign->cert, i)))
                    sk_X509_push(sk, sk_X509_value(p7->d.sign->cert, i));
        PKCS7_free(p7);
    }
    if (sk_X509_num(sk) == 0 && n) {
        BIO *b = BIO_new_mem_buf(p, (int) n);
        while ((x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL)
            sk_X509_push(sk, x);
        BIO_free(b);
    }
    ERR_clear_error();
    return sk_X509_num(sk);
}

static X509_CRL *load_crl(const uint8_t *p, size_t n)
{
    const uint8_t *q = p;
    X509_CRL *c = d2i_X509_CRL(NULL, &q, (long) n);
    if (c == NULL) {
        BIO *b = BIO_new_mem_buf(p, (int) n);
        c = PEM_read_bio_X509_CRL(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    ERR_clear_error();
    return c;
}

/* ---------------------------------------------------------------- signatures */

static int signed_ok(int nid, const uint8_t *tbs, int tbslen, const ASN1_BIT_STRING *sig, X509 *issuer,
                     int (*x509_verify)(void *, EVP_PKEY *), void *obj)
{
    uint8_t *der = NULL;
    EVP_PKEY *pk = NULL;
    int ok = 0, n;
    if (nid != NID_SM2_with_SM3)
        return x509_verify(obj, X509_get0_pubkey(issuer)) == 1;
    if (tbslen > 0 && (n = i2d_X509_PUBKEY(X509_get_X509_PUBKEY(issuer), &der)) > 0
        && se_sm2_pubkey(der, (size_t) n, &pk) == SE_OK) {
        EVP_MD_CTX *m = se_sm2_md(pk, 0);
        ok = m != NULL && EVP_DigestVerify(m, sig->data, (size_t) sig->length, tbs, (size_t) tbslen) == 1;
        EVP_MD_CTX_free(m);
    }
    OPENSSL_free(der);
    EVP_PKEY_free(pk);
    return ok;
}

static int cert_verify(void *x, EVP_PKEY *k)
{
    return X509_verify(x, k);
}

static int crl_verify(void *c, EVP_PKEY *k)
{
    return X509_CRL_verify(c, k);
}

static int cert_signed_by(X509 *x, X509 *issuer)
{
    const ASN1_BIT_STRING *sig;
    uint8_t *tbs = NULL;
    X509_get0_signature(&sig, NULL, x);
    int n = i2d_re_X509_tbs(x, &tbs);
    int ok = X509_check_issued(issuer, x) == X509_V_OK
             && signed_ok(X509_get_signature_nid(x), tbs, n, sig, issuer, cert_verify, x);
    OPENSSL_free(tbs);
    ERR_clear_error();
    return ok;
}

static int crl_signed_by(X509_CRL *c, X509 *issuer)
{
    const ASN1_BIT_STRING *sig;
    uint8_t *tbs = NULL;
    X509_CRL_get0_signature(c, &sig, NULL);
    int n = i2d_re_X509_CRL_tbs(c, &tbs);
    int ok = X509_NAME_cmp(X509_CRL_get_issuer(c), X509_get_subject_name(issuer)) == 0
             && signed_ok(X509_CRL_get_signature_nid(c), tbs, n, sig, issuer, crl_verify, c);
    OPENSSL_free(tbs);
    ERR_clear_error();
    return ok;
}

static int valid_at(X509 *x, time_t *t)
{
    return X509_cmp_time(X509_get0_notBefore(x), t) < 0 && X509_cmp_time(X509_get0_notAfter(x), t) > 0;
}

/* ---------------------------------------------------------------- checks */

static int verify_cert(uintptr_t h, const uint8_t *cert, size_t certlen, const uint8_t *chain, size_t chainlen,
                       const uint8_t *crl, size_t crllen, time_t t)
{
    se_session *s;
    X509 *x, *cur, *issuer = NULL;
    X509_CRL *c = NULL;
    X509_REVOKED *rev = NULL;
    int i, depth, rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if ((x = load_cert(cert, certlen)) == NULL)
        return SE_INDATA;
    STACK_OF(X509) *sk = sk_X509_new_null();
    if (sk == NULL || (chain != NULL && chainlen && load_chain(chain, chainlen, sk) == 0))
        rc = SE_INDATA;
    if (rc == SE_OK && crl != NULL && crllen && (c = load_crl(crl, crllen)) == NULL)
        rc = SE_INDATA;
    for (cur = x, depth = 0; rc == SE_OK; cur = issuer, depth++) {
        if (!valid_at(cur, &t)) {
            rc = SE_CERT_TIME;
            break;
        }
        for (i = 0, issuer = NULL; issuer == NULL && i < sk_X509_num(sk); i++)
            if (X509_check_issued(sk_X509_value(sk, i), cur) == X509_V_OK)
                issuer = sk_X509_value(sk, i);
        if (issuer == NULL || depth >= MAX_CHAIN || !cert_signed_by(cur, issuer))
            rc = SE_CERT_INVALID;
        else if (depth == 0 && c != NULL) {
            if (!crl_signed_by(c, issuer) || X509_cmp_time(X509_CRL_get0_lastUpdate(c), &t) > 0)
                rc = SE_CERT_INVALID;
            else if (X509_CRL_get0_by_serial(c, &rev, X509_get0_serialNumber(x)) == 1
                     && X509_cmp_time(X509_REVOKED_get0_revocationDate(rev), &t) <= 0)
                rc = SE_CERT_REVOKED;
        }
        if (issuer == cur)
            break;
    }
    X509_CRL_free(c);
    sk_X509_pop_free(sk, X509_free);
    X509_free(x);
    ERR_clear_error();
    return rc;
}

static int verify_root(uintptr_t h, const uint8_t *cert, size_t certlen)
{
    se_session *s;
    time_t t = time(NULL);
    X509 *x;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    if ((x = load_cert(cert, certlen)) == NULL)
        return SE_INDATA;
    rc = !valid_at(x, &t) ? SE_CERT_TIME : X509_check_ca(x) && cert_signed_by(x, x) ? SE_OK : SE_CERT_INVALID;
    X509_free(x);
    ERR_clear_error();
    return rc;
}

/* ---------------------------------------------------------------- the device's certificates */

static int import_cert(uintptr_t h, int type, const uint8_t *cert, size_t certlen)
{
    se_session *s;
    int rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (type != 0 && type != 1)
        return SE_INVALID_PARAM;
    X509 *x = load_cert(cert, certlen);
    uint8_t *der = NULL;
    int n = x != NULL ? i2d_X509(x, &der) : 0;
    X509_free(x);
    if (n <= 0)
        return SE_INDATA;
    cert_slot *c = slot_of(s->dev, 1);
    if (c == NULL) {
        OPENSSL_free(der);
        return SE_MEMORY;
    }
    OPENSSL_free(c->der[type]);
    c->der[type] = der;
    c->len[type] = (size_t) n;
    return SE_OK;
}

int se_export_cert(uintptr_t h, int type, uint8_t *out, size_t *outlen)
{
    se_session *s;
    int rc = se_session_get(h, 0, &s);
    if (rc)
        return rc;
    cert_slot *c = slot_of(s->dev, 0);
    if (c == NULL || (type != 0 && type != 1) || c->der[type] == NULL)
        return SE_CERT_NOT_FOUND;
    return se_out(c->der[type], c->len[type], out, outlen);
}

/* ---------------------------------------------------------------- certificate information */

enum { INFO_SN, INFO_DN, INFO_START, INFO_END, INFO_PUBKEY };

static int date_of(const ASN1_TIME *a, char *buf, size_t cap)
{
    static const char *months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    struct tm tm;
    if (!ASN1_TIME_to_tm(a, &tm))
        return 0;
    return snprintf(buf, cap, "%s %d, %d", months[tm.tm_mon], tm.tm_mday, tm.tm_year + 1900);
}

static int info_of(X509 *x, int what, uint8_t *out, size_t *outlen)
{
    char *str = NULL, date[32];
    uint8_t *der = NULL;
    int n = 0, rc;
    BIO *b = NULL;
    BIGNUM *bn = NULL;
    if (x == NULL)
        return SE_INDATA;
    switch (what) {
    case INFO_SN:
        if ((bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL)) != NULL && (str = BN_bn2hex(bn)) != NULL)
            n = (int) strlen(str);
        break;
    case INFO_DN:
        if ((b = BIO_new(BIO_s_mem())) != NULL
            && X509_NAME_print_ex(b, X509_get_subject_name(x), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB) >= 0)
            n = (int) BIO_get_mem_data(b, &str);
        break;
    case INFO_START:
    case INFO_END:
        n = date_of(what == INFO_START ? X509_get0_notBefore(x) : X509_get0_notAfter(x), date, sizeof(date));
        str = date;
        break;
    default:
        n = i2d_X509_PUBKEY(X509_get_X509_PUBKEY(x), &der);
        str = (char *) der;
    }
    char *gbk = what == INFO_DN && n > 0 ? malloc((size_t) n) : NULL;
    size_t m = gbk ? recode("UTF-8", "GBK", str, (size_t) n, gbk, (size_t) n) : (size_t) -1;
    if (m != (size_t) -1)
        str = gbk, n = (int) m;
    rc = n > 0 ? se_out((const uint8_t *) str, (size_t) n, out, outlen) : SE_INDATA;
    free(gbk);
    if (what == INFO_SN)
        OPENSSL_free(str);
    OPENSSL_free(der);
    BIO_free(b);
    BN_free(bn);
    ERR_clear_error();
    return rc;
}

int se_cert_dn(X509 *x, uint8_t *out, size_t *outlen)
{
    return info_of(x, INFO_DN, out, outlen);
}

static int cert_info(const uint8_t *cert, size_t certlen, int what, uint8_t *out, size_t *outlen)
{
    X509 *x = load_cert(cert, certlen);
    int rc = info_of(x, what, out, outlen);
    X509_free(x);
    return rc;
}

static int validity(const uint8_t *cert, size_t certlen, uint8_t *start, size_t *startlen, uint8_t *end,
                    size_t *endlen)
{
    X509 *x = load_cert(cert, certlen);
    int rc = info_of(x, INFO_START, start, startlen);
    if (rc == SE_OK)
        rc = info_of(x, INFO_END, end, endlen);
    X509_free(x);
    return rc;
}

/* ---------------------------------------------------------------- base64 */

static int b64_encode(const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    size_t n = (inlen + 2) / 3 * 4;
    uint8_t *tmp = in != NULL ? malloc(n + 1) : NULL;
    int rc = tmp == NULL ? SE_INVALID_PARAM : se_out(tmp, (size_t) EVP_EncodeBlock(tmp, in, (int) inlen), out, outlen);
    free(tmp);
    return rc;
}

/* skips white space and PEM header and footer lines */
static int b64_decode(const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    size_t i, n = 0, pad = 0;
    int m, rc = SE_INDATA;
    uint8_t *txt = in != NULL ? malloc(inlen + 1) : NULL, *bin = malloc(inlen / 4 * 3 + 3);
    for (i = 0; txt != NULL && i < inlen; i++)
        if (in[i] == '-') {
            while (i < inlen && in[i] != '\n')
                i++;
        } else if (in[i] != ' ' && in[i] != '\t' && in[i] != '\r' && in[i] != '\n')
            txt[n++] = in[i];
    for (i = n; i > 0 && i + 2 >= n && txt[i - 1] == '='; i--)
        pad++;
    if (txt == NULL || bin == NULL)
        rc = in == NULL ? SE_INVALID_PARAM : SE_MEMORY;
    else if (n % 4 == 0 && (m = EVP_DecodeBlock(bin, txt, (int) n)) >= (int) pad)
        rc = se_out(bin, (size_t) m - pad, out, outlen);
    free(txt);
    free(bin);
    return rc;
}

static int pubkey_from_b64(const uint8_t *in, size_t inlen, uint8_t *out, size_t *outlen)
{
    size_t n = inlen;
    uint8_t *der = malloc(inlen + 1);
    int rc = der == NULL ? SE_MEMORY : b64_decode(in, inlen, der, &n);
    if (rc == SE_OK)
        rc = cert_info(der, n, INFO_PUBKEY, out, outlen);
    free(der);
    return rc;
}

/* ---------------------------------------------------------------- ECC public keys */

static void put(uint8_t *dst, const uint8_t *src, size_t n, int le)
{
    size_t i;
    for (i = 0; i < n; i++)
        dst[i] = src[le ? n - 1 - i : i];
}

static int der2ref(int le, const uint8_t *der, size_t derlen, uint8_t *out, size_t *outlen)
{
    EVP_PKEY *k;
    uint8_t pt[65], ref[REF_LEN] = { 0 }, bits[4] = { 0, 0, 1, 0 };
    size_t n = 0;
    int rc = se_sm2_pubkey(der, derlen, &k);
    if (rc)
        return rc;
    if (!EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof(pt), &n) || n != sizeof(pt))
        rc = SE_PUBKEY;
    EVP_PKEY_free(k);
    if (rc)
        return rc;
    put(ref, bits, 4, le);
    put(ref + (le ? 4 : 36), pt + 1, 32, le);
    put(ref + (le ? 68 : 100), pt + 33, 32, le);
    return se_out(ref, sizeof(ref), out, outlen);
}

/* an SM2 public key as ECCrefPublicKey, else as se_sm2_pubkey takes it */
static int pubkey_of(int le, const uint8_t *p, size_t n, EVP_PKEY **k)
{
    uint8_t xy[64];
    if (p == NULL || n != REF_LEN)
        return se_sm2_pubkey(p, n, k);
    put(xy, p + (le ? 4 : 36), 32, le);
    put(xy + 32, p + (le ? 68 : 100), 32, le);
    return se_sm2_pubkey(xy, sizeof(xy), k);
}

static int ref2der(int le, const uint8_t *ref, size_t reflen, uint8_t *out, size_t *outlen)
{
    EVP_PKEY *k;
    uint8_t *der = NULL;
    int n, rc = pubkey_of(le, ref, reflen, &k);
    if (rc)
        return rc;
    rc = (n = i2d_PUBKEY(k, &der)) > 0 ? se_out(der, (size_t) n, out, outlen) : SE_PUBKEY;
    OPENSSL_free(der);
    EVP_PKEY_free(k);
    return rc;
}

/* ---------------------------------------------------------------- PKCS#10 */

/* the 18 name fields of st_cert_req / X509Name in order (G has 46 bytes, the others 64); PW and ADD are
 * attributes of the request, the others parts of the subject */
static const int name_nids[NAME_FIELDS] = {
    NID_countryName, NID_stateOrProvinceName, NID_localityName, NID_organizationName, NID_organizationalUnitName,
    NID_commonName, NID_pkcs9_emailAddress, NID_pkcs9_unstructuredName, NID_title, NID_description, NID_givenName,
    NID_initials, NID_name, NID_surname, NID_generationQualifier, NID_streetAddress,
    NID_pkcs9_challengePassword, NID_pkcs9_unstructuredAddress
};

static int add_field(X509_REQ *req, X509_NAME *name, int i, const uint8_t *v, size_t cap)
{
    char utf8[3 * 64];
    size_t n = strnlen((const char *) v, cap), m = recode("GBK", "UTF-8", (const char *) v, n, utf8, sizeof(utf8));
    if (n == 0)
        return 1;
    if (m != (size_t) -1)
        v = (const uint8_t *) utf8, n = m;
    if (i >= NAME_FIELDS - 2)
        return X509_REQ_add1_attr_by_NID(req, name_nids[i], MBSTRING_UTF8, v, (int) n)
               || X509_REQ_add1_attr_by_NID(req, name_nids[i], MBSTRING_ASC, v, (int) n);
    return X509_NAME_add_entry_by_NID(name, name_nids[i], MBSTRING_UTF8, v, (int) n, -1, 0)
           || X509_NAME_add_entry_by_NID(name, name_nids[i], MBSTRING_ASC, v, (int) n, -1, 0)
           || X509_NAME_add_entry_by_NID(name, name_nids[i], V_ASN1_UTF8STRING, v, (int) n, -1, 0);  /* C=中国 */
}

static int gen_p10(uintptr_t h, const uint8_t *names, const uint8_t *pub, size_t publen, int fmt, int le,
                   uint8_t *out, size_t *outlen)
{
    se_session *s;
    EVP_PKEY *pk;
    uint8_t *der = NULL;
    size_t off = 0;
    int i, u, n, rc = se_session_get(h, 1, &s);
    if (rc)
        return rc;
    if (names == NULL)
        return SE_INVALID_PARAM;
    if ((rc = fmt == 0 ? pubkey_of(le, pub, publen, &pk) : se_sm2_pubkey(pub, publen, &pk)) != SE_OK)
        return rc;
    u = se_own_usage(s, pk);
    EVP_PKEY_free(pk);
    if (u < 0)
        return SE_KEY_NOT_FOUND;
    X509_REQ *req = X509_REQ_new();
    X509_NAME *name = X509_NAME_new();
    EVP_MD_CTX *m = se_sm2_md(s->dev->keys[u], 1);
    int ok = req && name && m && X509_REQ_set_version(req, 0);
    for (i = 0; ok && i < NAME_FIELDS; off += i == 10 ? 46 : 64, i++)
        ok = add_field(req, name, i, names + off, i == 10 ? 46 : 64);
    ok = ok && X509_REQ_set_subject_name(req, name) && X509_REQ_set_pubkey(req, s->dev->keys[u])
         && X509_REQ_sign_ctx(req, m) > 0 && (n = i2d_X509_REQ(req, &der)) > 0;
    rc = ok ? se_out(der, (size_t) n, out, outlen) : SE_INDATA;
    OPENSSL_free(der);
    EVP_MD_CTX_free(m);
    X509_NAME_free(name);
    X509_REQ_free(req);
    ERR_clear_error();
    return rc;
}

/* ---------------------------------------------------------------- JNI entry points */

static jint jinfo(JNIEnv *env, int what, jbyteArray cert, jbyteArray res, jintArray len)
{
    jbuf c = jb_in(env, cert), out = jb_out(env, res, len);
    int rc = cert_info(c.p, c.n, what, out.p, &out.n);
    jb_free(&c);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jGetSnFromCert)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray res, jintArray len)
{
    return jinfo(env, INFO_SN, cert, res, len);
}

JNIEXPORT jint JNICALL J(jGetDnFromCert)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray res, jintArray len)
{
    return jinfo(env, INFO_DN, cert, res, len);
}

JNIEXPORT jint JNICALL J(jGetPubkeyFromCert)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray res, jintArray len)
{
    return jinfo(env, INFO_PUBKEY, cert, res, len);
}

JNIEXPORT jint JNICALL J(jGetValidDateFromCert)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray start,
                                                jintArray startlen, jbyteArray end, jintArray endlen)
{
    jbuf c = jb_in(env, cert), a = jb_out(env, start, startlen), b = jb_out(env, end, endlen);
    int rc = validity(c.p, c.n, a.p, &a.n, b.p, &b.n);
    jb_free(&c);
    jb_done(env, rc, &a, start, startlen);
    return jb_done(env, rc, &b, end, endlen);
}

static jint jcode(JNIEnv *env, int (*f)(const uint8_t *, size_t, uint8_t *, size_t *), jbyteArray in, jbyteArray res,
                  jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = f(i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jGetPubkeyFromBase64Cert)(JNIEnv *env, jobject o, jbyteArray in, jbyteArray res, jintArray len)
{
    return jcode(env, pubkey_from_b64, in, res, len);
}

JNIEXPORT jint JNICALL J(jBase64Encode)(JNIEnv *env, jobject o, jbyteArray in, jbyteArray res, jintArray len)
{
    return jcode(env, b64_encode, in, res, len);
}

JNIEXPORT jint JNICALL J(jBase64Decode)(JNIEnv *env, jobject o, jbyteArray in, jbyteArray res, jintArray len)
{
    return jcode(env, b64_decode, in, res, len);
}

static jint jecc(JNIEnv *env, int (*f)(int, const uint8_t *, size_t, uint8_t *, size_t *), jint le, jbyteArray in,
                 jbyteArray res, jintArray len)
{
    jbuf i = jb_in(env, in), out = jb_out(env, res, len);
    int rc = f(le, i.p, i.n, out.p, &out.n);
    jb_free(&i);
    return jb_done(env, rc, &out, res, len);
}

JNIEXPORT jint JNICALL J(jECCPub_1ref2Der)(JNIEnv *env, jobject o, jint le, jbyteArray in, jbyteArray res, jintArray len)
{
    return jecc(env, ref2der, le, in, res, len);
}

JNIEXPORT jint JNICALL J(jECCPub_1der2Ref)(JNIEnv *env, jobject o, jint le, jbyteArray in, jbyteArray res, jintArray len)
{
    return jecc(env, der2ref, le, in, res, len);
}

JNIEXPORT jint JNICALL J(jGetCodeFormat)(JNIEnv *env, jobject o, jintArray fmt)
{
    jint v = 1;
    if (fmt == NULL || (*env)->GetArrayLength(env, fmt) < 1)
        return SE_INVALID_PARAM;
    (*env)->SetIntArrayRegion(env, fmt, 0, 1, &v);
    return SE_OK;
}

/* called as (h, nameBlock, publicKey, pubFormat, bModuleLE, flag, p10, len) */
JNIEXPORT jint JNICALL J(jGenP10)(JNIEnv *env, jobject o, jlong h, jbyteArray names, jbyteArray pub, jint fmt, jint le,
                                  jint flag, jbyteArray res, jintArray len)
{
    jbuf nm = jb_in(env, names), pk = jb_in(env, pub), out = jb_out(env, res, len);
    int rc = nm.n < 1134 ? SE_INVALID_PARAM : gen_p10(H(h), nm.p, pk.p, pk.n, fmt, le, out.p, &out.n);
    jb_free(&nm);
    jb_free(&pk);
    return jb_done(env, rc, &out, res, len);
}

static jint jverify(JNIEnv *env, jlong h, jbyteArray cert, jbyteArray chain, jbyteArray crl, time_t t)
{
    jbuf a = jb_in(env, cert), b = jb_in(env, chain), c = jb_in(env, crl);
    int rc = verify_cert(H(h), a.p, a.n, b.p, b.n, c.p, c.n, t);
    jb_free(&a);
    jb_free(&b);
    jb_free(&c);
    return rc;
}

JNIEXPORT jint JNICALL J(jVerifyCert)(JNIEnv *env, jobject o, jlong h, jbyteArray cert, jbyteArray chain, jbyteArray crl)
{
    return jverify(env, h, cert, chain, crl, time(NULL));
}

/* the date in seconds since 1970 */
JNIEXPORT jint JNICALL J(jVerifyCertEx)(JNIEnv *env, jobject o, jlong h, jbyteArray cert, jbyteArray chain,
                                        jbyteArray crl, jint date)
{
    return jverify(env, h, cert, chain, crl, (time_t) (unsigned) date);
}

JNIEXPORT jint JNICALL J(jVerifyCARootCert)(JNIEnv *env, jobject o, jlong h, jbyteArray cert)
{
    jbuf a = jb_in(env, cert);
    int rc = verify_root(H(h), a.p, a.n);
    jb_free(&a);
    return rc;
}

JNIEXPORT jint JNICALL J(jImportCert)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray cert)
{
    jbuf a = jb_in(env, cert);
    int rc = import_cert(H(h), type, a.p, a.n);
    jb_free(&a);
    return rc;
}

JNIEXPORT jint JNICALL J(jExportCert)(JNIEnv *env, jobject o, jlong h, jint type, jbyteArray res, jintArray len)
{
    jbuf out = jb_out(env, res, len);
    return jb_done(env, se_export_cert(H(h), type, out.p, &out.n), &out, res, len);
}

/* ---------------------------------------------------------------- SMS entry points */

static int sinfo(int what, PKI_DATA cert, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(cert_info(IN(cert), what, OUT(out, n)), out, &n);
}

int SMS_GetSnFromCert(PKI_DATA cert, PKI_DATA *sn)
{
    return sinfo(INFO_SN, cert, sn);
}

int SMS_GetDnFromCert(PKI_DATA cert, PKI_DATA *dn)
{
    return sinfo(INFO_DN, cert, dn);
}

int SMS_GetPubkeyFromCert(PKI_DATA cert, PKI_DATA *pk)
{
    return sinfo(INFO_PUBKEY, cert, pk);
}

int SMS_GetValidDateFromCert(PKI_DATA cert, PKI_DATA *start, PKI_DATA *end)
{
    size_t a = po_cap(start), b = po_cap(end);
    int rc = validity(IN(cert), OUT(start, a), OUT(end, b));
    po_done(rc, start, &a);
    return po_done(rc, end, &b);
}

int SMS_GetPubkeyFromBase64Cert(const uint8_t *in, int inlen, uint8_t *out, int *outlen)
{
    size_t n = outlen != NULL && *outlen > 0 ? (size_t) *outlen : 0;
    int rc = outlen == NULL || inlen < 0 ? SE_INVALID_PARAM : pubkey_from_b64(in, (size_t) inlen, out, &n);
    if (rc == SE_OK)
        *outlen = (int) n;
    return rc;
}

int SMS_Base64Encode(PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(b64_encode(IN(in), OUT(out, n)), out, &n);
}

int SMS_Base64Decode(PKI_DATA in, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(b64_decode(IN(in), OUT(out, n)), out, &n);
}

static int secc(int (*f)(int, const uint8_t *, size_t, uint8_t *, size_t *), int le, const uint8_t *in, int inlen,
                uint8_t *out, int *outlen)
{
    size_t n = outlen != NULL && *outlen > 0 ? (size_t) *outlen : 0;
    int rc = outlen == NULL || inlen < 0 ? SE_INVALID_PARAM : f(le, in, (size_t) inlen, out, &n);
    if (rc == SE_OK)
        *outlen = (int) n;
    return rc;
}

int SMS_ECCPub_ref2Der(int le, const uint8_t *in, int inlen, uint8_t *out, int *outlen)
{
    return secc(ref2der, le, in, inlen, out, outlen);
}

int SMS_ECCPub_der2Ref(int le, const uint8_t *in, int inlen, uint8_t *out, int *outlen)
{
    return secc(der2ref, le, in, inlen, out, outlen);
}

int SMS_GetCodeFormat(int *fmt)
{
    if (fmt == NULL)
        return SE_INVALID_PARAM;
    *fmt = 1;
    return SE_OK;
}

/* called as (h, type, st_cert_req *, publicKey, pubFormat, bModuleLE, out) */
int SMS_GenP10(void *h, int type, const uint8_t *req, PKI_DATA pub, int fmt, int le, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(gen_p10(HP(h), req, IN(pub), fmt, le, OUT(out, n)), out, &n);
}

int SMS_VerifyCert(void *h, PKI_DATA cert, PKI_DATA chain, PKI_DATA crl)
{
    return verify_cert(HP(h), IN(cert), IN(chain), IN(crl), time(NULL));
}

/* the date in seconds since 1970 */
int SMS_VerifyCertEx(void *h, PKI_DATA cert, PKI_DATA chain, PKI_DATA crl, int date)
{
    return verify_cert(HP(h), IN(cert), IN(chain), IN(crl), (time_t) (unsigned) date);
}

int SMS_VerifyCARootCert(void *h, PKI_DATA cert)
{
    return verify_root(HP(h), IN(cert));
}

int SMS_ImportCert(void *h, int type, PKI_DATA cert)
{
    return import_cert(HP(h), type, IN(cert));
}

int SMS_ExportCert(void *h, int type, PKI_DATA *out)
{
    size_t n = po_cap(out);
    return po_done(se_export_cert(HP(h), type, OUT(out, n)), out, &n);
}

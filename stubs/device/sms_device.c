/*
 * Stand-in for the native crypto middleware: the SMS_* device calls that both of its JNA bindings make,
 * SmesInterface (JnaImpl, libSmesCipher.so) and provider.wjb.WjbJNA (libWjbCipher.so): initialize, finalize,
 * open, close and log in, on the shared core.
 */
#include "seapi.h"
#include "sms_util.h"

#include <stdint.h>

int SMS_Initlize(void)
{
    return se_initialize();
}

int SMS_Finalize(void)
{
    return se_finalize();
}

int SMS_OpenDevice(int type, void **h)
{
    uintptr_t v = 0;
    int rc = h == NULL ? SE_INVALID_PARAM : se_open(type, &v);
    if (rc == SE_OK)
        *h = (void *) v;
    return rc;
}

int SMS_CloseDevice(void *h)
{
    return se_close(HP(h));
}

int SMS_LoginDevice(void *h, PKI_DATA pin)
{
    return se_login(HP(h), IN(pin));
}

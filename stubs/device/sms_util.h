/*
 * Stand-in for the native crypto middleware "jseapi": the C ABI of the SMS_* functions
 * (com.brineza.jseapi.device.jna.SmesInterface) shared by every .c file here.
 * PKI_DATA goes by value for inputs and by pointer for outputs: a NULL value asks for the size,
 * else size is the capacity in and the length out. Handles are plain pointers (void *, void **).
 */
#ifndef SMS_UTIL_H
#define SMS_UTIL_H

#include <stddef.h>
#include <stdint.h>

typedef struct { int size; void *value; } PKI_DATA;

#define HP(h) ((uintptr_t) (h))
#define IN(d) (const uint8_t *) (d).value, (d).size > 0 ? (size_t) (d).size : 0
#define OUT(o, n) (o) ? (uint8_t *) (o)->value : NULL, &(n)

size_t po_cap(const PKI_DATA *o);           /* capacity of an output */
int po_done(int rc, PKI_DATA *o, const size_t *n); /* sets the output's size to *n, read after rc's call (C leaves the order of arguments open), returns rc */

#endif

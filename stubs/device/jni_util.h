/*
 * Stand-in for the native crypto middleware "jseapi": helpers shared by the JNI entry points
 * (com.brineza.jseapi.device.jni.JNIInterface natives) of every .c file here.
 */
#ifndef JNI_UTIL_H
#define JNI_UTIL_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define J(name) Java_com_brineza_jseapi_device_jni_JNIInterface_##name
#define H(h) ((uintptr_t) (h))

typedef struct { uint8_t *p; size_t n; } jbuf;

jbuf jb_in(JNIEnv *env, jbyteArray a);                              /* copy of an input byte[] (p NULL for null) */
jbuf jb_out(JNIEnv *env, jbyteArray a, jintArray len);              /* room for an output, capacity len[0] */
jint jb_done(JNIEnv *env, int rc, jbuf *o, jbyteArray a, jintArray len); /* hands the output back, frees it */
void jb_free(jbuf *b);
jint jl_set(JNIEnv *env, int rc, jlongArray a, uintptr_t v);        /* a[0] = v when rc is 0 */

#endif

#!/usr/bin/env bash
# Builds the stand-in for the native crypto middleware "jseapi" from every .c file here into
# stubs/device/lib/libjniseapi.so (JNI, for JniImpl) and libSmesCipher.so (SMS_*, for JnaImpl), one library
# under both names, so both bindings see the same devices. Needs gcc, OpenSSL's libcrypto (libssl-dev) and a JDK.
# Also the WJB device middleware (provider.wjb.WjbJNA): lib/libWjbCipher.so from wjb/wjb.c on the shared core,
# with SE_WJB set, which adds WJB's RSA device (seapi.h: SE_WJB_RSA_DEVICE).
# -Bsymbolic: each library calls its own copy of the core, so the two middlewares keep their state apart in one JVM.
set -euo pipefail
cd "$(dirname "$0")"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p lib
gcc -shared -fPIC -O2 -Wall -Wl,-Bsymbolic -I"$java_home/include" -I"$java_home/include/linux" -o lib/libjniseapi.so *.c -lcrypto -lpthread
ln -sf libjniseapi.so lib/libSmesCipher.so
gcc -shared -fPIC -O2 -Wall -Wl,-Bsymbolic -DSE_WJB -o lib/libWjbCipher.so core.c crypto.c sms_device.c wjb/wjb.c -lcrypto -lpthread

/*
 * Wraps a native cryptographic device library behind the BaseImpl API, forwarding each operation
 * through a freshly created JNIInterface and turning its integer status into a JseException. One
 * native device handle, devPointer, is set by _openDevice, cleared by _closeDevice and passed
 * first to almost every device call, so those operations need the device opened beforehand.
 * Variable-size results come back through a caller-allocated byte array plus a one-element int
 * array carrying capacity in and actual length out, and the used prefix is then copied into an
 * exact-size array. Certificate parsing, Base64 and ECC conversions run without the handle.
 */
package com.brineza.jseapi.device;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.DateRegion;
import com.brineza.jseapi.base.data.EventType;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.Slotinfo;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.KeyPair;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import com.brineza.jseapi.base.data.ptr.Pointer;
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;
import com.brineza.jseapi.device.jni.JNIInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Every nonzero native status goes through checkRst, which builds the exception message by asking
 * the device for a text description. Returned lengths are checked by checkOutLen only for being
 * negative, so a zero length yields an empty array rather than an error.
 */
public class JniImpl extends BaseImpl {

	// 设备句柄指针
    private Pointer devPointer;

    // 加密机数据传递的编码格式
    private static final String CODE_GBK = "GBK";

    // x64系统中的jni库路径
    private static final String LINUX_X64 = "/lib64";

    // x32系统中的jni库路径
    private static final String LINUX_X32 = "/lib";

    /**
     * Upper bound, in bytes, on input accepted by checkInputDataLen and signature_withKeyType;
     * 32000 bytes passes while 32001 is rejected before any native call is made.
     */
    private static final int MAX_DATA_BLOCK = 32000;

    /**
     * Reads java.library.path and, when the path mentions /lib64 or /lib, checks whether
     * libjniseapi.so exists directly in that directory; whichever way those checks go, the
     * constructor returns without loading anything or changing any field.
     */
    public JniImpl() throws JseException {
        final String pro = System.getProperty("java.library.path");
        // contains is a substring test, so a path naming /lib64 also matches /lib; the second
        // block is reached only when the file was not found under /lib64.
        if (pro.contains(LINUX_X64)) {
            File file = new File(LINUX_X64 + "/libjniseapi.so");
            if (file.exists()) {
                return;
            }
        }
        if (pro.contains(LINUX_X32)) {
            File file = new File(LINUX_X32 + "/libjniseapi.so");
            if (file.exists()) {
                return;
            }
        }
    }

    @Override
    public void _initialize() throws JseException {
        // Zero means success; any other value goes to checkRst, whose description lookup needs an
        // open device, so a failure here is reported with the bare code in the form
        // "jinitialize>>errorCode:N".
        int rst = new JNIInterface().jinitialize();
        checkRst(rst, "jinitialize");
    }

    @Override
    public void _finalize() throws JseException {
        int rst = new JNIInterface().jfinalize();
        checkRst(rst, "jfinalize");
    }

    @Override
    protected void _openDevice(int devId) throws JseException {
        // Opening is idempotent: while devPointer is set, a second call returns without contacting
        // the device, even for a different devId, so switching devices needs _closeDevice in
        // between.
        if (devPointer == null) {
            // The native side writes the new device handle into the single slot of this array, the
            // usual JNI way of returning an out parameter.
            long[] devHandle = new long[1];
            int rst = new JNIInterface().jopenDevice(devId, devHandle);
            checkRst(rst, "jopenDevice");
            // devPointer is assigned only after checkRst passes, so a failed open leaves the
            // object in the closed state.
            devPointer = new Pointer(devHandle[0]);
        }
    }

    @Override
    protected void _closeDevice() throws JseException {
        // Closing an already closed object is a no-op. devPointer is cleared only after a
        // successful native close; if jcloseDevice fails, the exception leaves devPointer set and
        // the close can be attempted again.
        if (devPointer != null) {
            int rst = new JNIInterface().jcloseDevice(devPointer.getPeer());
            checkRst(rst, "jcloseDevice");
            devPointer = null;
        }
    }

    @Override
    protected void _loginDevice(byte[] pinData) throws JseException {
        if (devPointer != null) {
            // The PIN bytes are passed unchanged. This class records no login state, and later
            // operations do not check whether a login took place.
            int rst = new JNIInterface().jloginDevice(devPointer.getPeer(), pinData);
            checkRst(rst, "jloginDevice");
        } else {
            throw new JseException("设备没有打开");
        }
    }

    @Override
    protected void _loginUsbKey(String container, byte[] pin) throws JseException {
        // checkParams runs before the device check, so a null container is reported as empty input
        // even when the device is closed.
        checkParams(container);
        if (devPointer == null) {
            throw new JseException("device not open");
        }
        // container.getBytes() uses the platform default charset, whereas strings read back from
        // the device elsewhere in this class are decoded as GBK.
        int rst = new JNIInterface().jLoginUsbKey(devPointer.getPeer(), container.getBytes(), pin);
        checkRst(rst, "jLoginUsbKey");
    }

    @Override
    protected void _loginDevice_withApp(byte[] pki_appName, byte[] pki_pin) throws JseException {
        if (devPointer == null) {
            throw new JseException("device not open");
        }
        int rst = new JNIInterface().jLoginDevice_withApp(devPointer.getPeer(), pki_appName, pki_pin);
        checkRst(rst, "jLoginDevice_withApp");
    }

    /**
     * 判断指定的设备是否已经连接
     *
     * @param devId
     *            设备ID
     * @return
     * @throws JseException
     */
    @Override
    public boolean isDevIn(int devId) throws JseException {
        // 如果设备连接则返回true 否则抛出异常
        int rst = new JNIInterface().jisDevIn(devId);
        // Any nonzero status throws, so the method never returns false: an absent device shows up
        // as a JseException. No open device is required, since devId goes to the native call
        // directly.
        checkRst(rst, "jisDevIn");
        return true;
    }

    /**
     * 修改密码
     *
     * @param oldPin
     *            旧密码
     * @param newPin
     *            新密码
     * @throws JseException
     */
    @Override
    public void modifyPin(byte[] oldPin, byte[] newPin) throws JseException {
        if (devPointer != null) {
            // Both PINs travel as raw bytes; no length or content checks are made on the Java
            // side.
            int rst = new JNIInterface().jmodifyPin(devPointer.getPeer(), oldPin, newPin);
            checkRst(rst, "jmodifyPin");
        } else {
            throw new JseException("设备没有打开");
        }
    }

    @Override
    public void mountPin(byte[] pin) throws JseException {
        if (devPointer != null) {
            // Uses the same open-device check and status handling as modifyPin; only the native
            // function and its single PIN argument differ.
            int rst = new JNIInterface().jmountPin(devPointer.getPeer(), pin);
            checkRst(rst, "jmountPin");
        } else {
            throw new JseException("设备没有打开");
        }
    }

    /**
     * 签名算法
     *
     * @param inData
     *            用于签名的原始数据
     * @return 输出数据
     * @throws JseException
     */
    @Override
    public byte[] signature(byte[] inData) throws JseException {
        // Checks run in the order input, then device, so a null inData is reported even when the
        // device is closed.
        if (inData != null) {
            if (devPointer != null) {
                // 此处加密机的接口要求传入签名结果buff的大小，先传入1024
                byte[] sign = new byte[1024];
                // The same slot carries the 1024-byte capacity in and the actual signature length
                // out.
                int[] signLen = new int[] { sign.length };
                int rst = new JNIInterface().jSignature(devPointer.getPeer(), inData, sign, signLen);
                checkRst(rst, "jSignature");
                // Unlike the methods that rely on checkOutLen, a reported length of 0 is rejected
                // here as well as a negative one. Example: a returned length of 64 copies the
                // first 64 of the 1024 bytes and discards the rest.
                if (signLen[0] > 0) {
                    byte[] signBytes = new byte[signLen[0]];
                    System.arraycopy(sign, 0, signBytes, 0, signBytes.length);
                    return signBytes;
                }
                throw new JseException("jSignature" + "时，获取的签名长度小于0");
            }
            throw new JseException("设备没有打开");
        }
        throw new JseException("输入的数据为空");
    }

    @Override
    public byte[] signature_withKeyType(int nTypeFlage, byte[] inData) throws JseException {
        if (inData == null) {
            throw new JseException("输入的待签名数据为空");
        }
        // Inline form of the MAX_DATA_BLOCK limit from checkInputDataLen, applied after the null
        // check and before the device check.
        if (inData.length > MAX_DATA_BLOCK) {
            throw new JseException("输入的待签名数据超出了处理的最大长度");
        }
        if (devPointer != null) {
            // The 1024-byte buffer caps the signature length the device can report; nTypeFlage is
            // forwarded unchanged as the second native argument.
            byte[] sign = new byte[1024];
            int[] signLen = new int[]{sign.length};
            int rst = new JNIInterface().jSignature_withKeyType(devPointer.getPeer(), nTypeFlage, inData, sign, signLen);
            checkRst(rst, "jSignature_withKeyType");
            checkOutLen(signLen[0], "jSignature_withKeyType", "sign");
            // The copy sits inside a try that turns any runtime failure, such as a reported length
            // above 1024 making arraycopy go out of bounds, into a JseException carrying only the
            // original message.
            try {
                byte[] signBytes = new byte[signLen[0]];
                System.arraycopy(sign, 0, signBytes, 0, signBytes.length);
                return signBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    /**
     * 验证签名
     *
     * @param pubKey
     * @param srcData
     * @param sign
     * @return
     * @throws JseException
     */
    @Override
    public boolean verify(PublicKey pubKey, byte[] srcData, byte[] sign) throws JseException {
        if (devPointer != null) {
            if (pubKey != null) {
                // Only pubKey is null-checked here; srcData and sign go to the native side as
                // given. A failed verification throws from checkRst, so any value this method
                // returns is true.
                int rst = new JNIInterface().jverify(devPointer.getPeer(), pubKey.getData(), srcData, sign);
                checkRst(rst, "jverify");
                return true;
            } else {
                throw new JseException("输入的公钥数据为空");
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    /**
     * 获取指定原始数据的摘要值
     * @param indata 原始数据数组
     * @return 获取到的摘要值
     * @throws JseException
     */
    @Override
    public byte[] digest(byte[] indata) throws JseException {
        if (indata != null) {
            if (devPointer != null) {
                // Two-pass protocol: the first call passes a null output buffer so the device
                // reports only the required hash length, then the second call fills a buffer of
                // exactly that size.
                int[] hashLen = new int[1];
                int rst = new JNIInterface().jdigest(devPointer.getPeer(), indata, null, hashLen);
                checkRst(rst, "jdigest");
                checkOutLen(hashLen[0], "jdigest", "hash");
                // A reported length of 0 passes checkOutLen and produces an empty buffer for the
                // second call.
                byte[] hash = new byte[hashLen[0]];

                //使用indata原始数据，调用计算摘要值
                rst = new JNIInterface().jdigest(devPointer.getPeer(), indata, hash, hashLen);
                checkRst(rst, "jdigest");
                checkOutLen(hashLen[0], "jdigest", "hash");
                try {
                    // The second call may lower hashLen, so the result is copied using the length
                    // it reports, not the first pass's value.
                    byte[] hashBytes = new byte[hashLen[0]];
                    System.arraycopy(hash, 0, hashBytes, 0, hashBytes.length);
                    return hashBytes;
                } catch (Exception e) {
                    throw new JseException(e.getMessage());
                }
            } else {
                throw new JseException("设备没有打开");
            }
         } else {
            throw new JseException("输入的数据为空");
        }

    }

    @Override
    public Context digestInit() throws JseException {
        if (devPointer != null) {
            // The device returns an opaque context handle, wrapped in a Context, which the caller
            // must hand to digestUpdate and digestFinal while the device stays open.
            long[] digestHandle = new long[1];
            int rst = new JNIInterface().jdigestInit(devPointer.getPeer(), digestHandle);
            checkRst(rst, "jdigestInit");
            return new Context(digestHandle[0]);
        }  else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public void digestUpdate(Context pContext, byte[] indata) throws JseException {
        // Both the context and the chunk must be non-null; either missing is reported as empty
        // input before the device check.
        if (pContext != null && indata != null) {
            if (devPointer != null) {
                // The context handle goes back exactly as digestInit received it from the native
                // side, alongside the current device handle.
                int rst = new JNIInterface().jdigestUpdate(devPointer.getPeer(), pContext.getPeer(), indata);
                checkRst(rst, "jdigestUpdate");
            } else {
                throw new JseException("设备没有打开");
            }
        } else {
            throw new JseException("输入的数据为空");
        }

    }

    @Override
    public byte[] digestFinal(Context pContext, byte[] indata) throws JseException {
        // digestFinal takes one last chunk of data that must be non-null, so a caller with nothing
        // left still has to supply an array.
        if (pContext != null && indata != null) {
            if (devPointer != null) {
                // Single-pass output: a 1024-byte buffer is offered and the native side narrows
                // hashLen to the real digest size.
                byte[] hash = new byte[1024];
                int[] hashLen = new int[]{hash.length};
                int rst = new JNIInterface().jdigestFinal(devPointer.getPeer(), pContext.getPeer(), indata, hash, hashLen);
                checkRst(rst, "jdigestFinal");
                checkOutLen(hashLen[0], "jdigestFinal", "hash");
                try {
                    byte[] hashBytes = new byte[hashLen[0]];
                    System.arraycopy(hash, 0, hashBytes, 0, hashBytes.length);
                    return hashBytes;
                } catch (Exception e) {
                    throw new JseException(e.getMessage());
                }
            }  else {
                throw new JseException("设备没有打开");
            }
        } else {
            throw new JseException("输入的数据为空");
        }
    }

    @Override
    public byte[] hmac(HmacKey key, byte[] indata) throws JseException {
        // A null key or data is rejected before the open-device check.
        checkParams(key, indata);
        if (devPointer != null) {
            if (key != null) {
                byte[] mac = new byte[1024];
                int[] macLen = new int[]{mac.length};
                // The raw HMAC key bytes from key.getData() go to the device on every call; the
                // MAC comes back in a fixed 1024-byte buffer trimmed to macLen.
                int rst = new JNIInterface().jhmac(devPointer.getPeer(), key.getData(), indata, mac, macLen);
                checkRst(rst, "jhmac");
                checkOutLen(macLen[0], "jhmac", "mac");
                try {
                    byte[] hashBytes = new byte[macLen[0]];
                    System.arraycopy(mac, 0, hashBytes, 0, hashBytes.length);
                    return hashBytes;
                } catch (Exception e) {
                    throw new JseException(e.getMessage());
                }
            } else {
                throw new JseException("输入的Hmac密钥数据为空");
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public Context hmacInit(HmacKey key) throws JseException {
        if (devPointer != null) {
            long[] hmacHandle = new long[1];
            // The key bytes are sent once here; hmacUpdate and hmacFinal pass only the returned
            // context handle, not the key.
            int rst = new JNIInterface().jhmacInit(devPointer.getPeer(), key.getData(), hmacHandle);
            checkRst(rst, "jhmacInit");
            return new Context(hmacHandle[0]);
        } else {
            throw new JseException("设备没有打开");
        }
    }

    @Override
    public void hmacUpdate(Context pContext, byte[] indata) throws JseException {
        if (devPointer != null) {
            // Only the context is checked; the indata chunk is forwarded to the native call as
            // given.
            if (pContext != null) {
                int rst = new JNIInterface().jhmacUpdate(devPointer.getPeer(), pContext.getPeer(), indata);
                checkRst(rst, "jhmacUpdate");
            } else {
                throw new JseException(" hmacUpdate时，输入的上下文信息为空");
            }
        } else {
            throw new JseException("设备没有打开");
        }
    }

    @Override
    public byte[] hmacFinal(Context pContext, byte[] indata) throws JseException {
        // Both the context and the final chunk must be non-null, the same rule as digestFinal.
        checkParams(pContext, indata);
        if (devPointer != null) {
            byte[] mac = new byte[1024];
            int[] macLen = {mac.length};
            int rst = new JNIInterface().jhmacFinal(devPointer.getPeer(), pContext.getPeer(), indata, mac, macLen);
            checkRst(rst, "jhmacFinal");
            checkOutLen(macLen[0], "jhmacFinal", "mac");
            try {
                byte[] macBytes = new byte[macLen[0]];
                System.arraycopy(mac, 0, macBytes, 0, macBytes.length);
                return macBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public byte[] hmacWithKeyType(int keyType, HmacKey key, byte[] indata) throws JseException {
        checkParams(key, indata);
        if (devPointer != null) {
            byte[] mac = new byte[1024];
            int[] macLen = new int[]{mac.length};
            // Same flow as hmac, with keyType forwarded unchanged as the second native argument.
            int rst = new JNIInterface().jhmacWithKeyType(devPointer.getPeer(), keyType, key.getData(), indata, mac, macLen);
            checkRst(rst, "jhmacWithKeyType");
            checkOutLen(macLen[0], "jhmacWithKeyType", "mac");
            try {
                byte[] hashBytes = new byte[macLen[0]];
                System.arraycopy(mac, 0, hashBytes, 0, hashBytes.length);
                return hashBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public byte[] symEncrypt(SymKey symKey, byte[] indata) throws JseException {
        checkParams(symKey, indata);
        if (devPointer != null) {
            int[] outdataLen = new int[1];
            // First pass with a null output asks the device how large the ciphertext will be; the
            // buffer is then sized from that answer, not from the input length.
            int rst = new JNIInterface().jsymEncrypt(devPointer.getPeer(), symKey.getData(), indata, null, outdataLen);
            checkRst(rst, "jsymEncrypt");
            checkOutLen(outdataLen[0], "jsymEncrypt", "outdata");
            byte[] outdata = new byte[outdataLen[0]];
            // symKey.getData() is sent again on the second pass, so the key bytes reach the device
            // twice per encryption.
            rst = new JNIInterface().jsymEncrypt(devPointer.getPeer(), symKey.getData(), indata, outdata, outdataLen);
            checkRst(rst, "jsymEncrypt");
            checkOutLen(outdataLen[0], "jsymEncrypt", "outdata");
            try {
                byte[] outdataRst = new byte[outdataLen[0]];
                // The second call may report fewer bytes than the first, so only the final
                // outdataLen is kept.
                System.arraycopy(outdata, 0, outdataRst, 0, outdataLen[0]);
                return outdataRst;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public byte[] symDecrypt(SymKey symKey, byte[] indata) throws JseException {
        checkParams(symKey, indata);
        if (devPointer != null) {
            int[] outdataLen = new int[1];
            // Decryption follows the same two-pass sizing as symEncrypt, sending the key bytes on
            // both passes.
            int rst = new JNIInterface().jsymDecrypt(devPointer.getPeer(), symKey.getData(), indata, null, outdataLen);
            checkRst(rst, "jsymDecrypt");
            checkOutLen(outdataLen[0], "jsymDecrypt", "outdata");
            byte[] outdata = new byte[outdataLen[0]];
            rst = new JNIInterface().jsymDecrypt(devPointer.getPeer(), symKey.getData(), indata, outdata, outdataLen);
            checkRst(rst, "jsymDecrypt");
            checkOutLen(outdataLen[0], "jsymDecrypt", "outdata");
            try {
                byte[] outdataRst = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataRst, 0, outdataLen[0]);
                return outdataRst;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public SymContext symEncryptInit(SymKey symkey) throws JseException {
        checkParams(symkey);
        if (devPointer != null) {
            // The native init returns two handles, one for the key loaded on the device and one
            // for the cipher context; both are bundled into a SymContext that symEncryptUpate and
            // symEncryptFinal unpack.
            long[] hSymkey = new long[1];
            long[] pContext = new long[1];
            int rst = new JNIInterface().jsymEncryptInit(devPointer.getPeer(), symkey.getData(), hSymkey, pContext);
            checkRst(rst, "jsymEncryptInit");
            SymContext info = new SymContext(new KeyHandle(hSymkey[0]), new Context(pContext[0]));
            return info;
        }else {
            throw new JseException("设备没有打开");
        }
    }

    @Override
    public byte[] symEncryptUpate(SymContext symInfo, byte[] indata) throws JseException {
        // checkParams rejects a null symInfo or indata, so the sizing below has an input length to
        // work from.
        checkParams(symInfo, indata);
        //JNI调用时必须写明输出的数据大小，所以在预估输出数据大小时，将结果数据多加一些，以防止意外发生
        byte[] outdata = null;
        int[] outdataLen = new int[1];
        if (indata != null) {
            // Output room is the input length plus 128 bytes, e.g. 1000 input bytes give a
            // 1128-byte buffer; that capacity goes to the native call through outdataLen[0].
            outdata = new byte[indata.length + 128];
            outdataLen[0] = outdata.length;
        }
        // Both handles inside the SymContext must be present; a SymContext missing either is
        // rejected with a message naming the operation.
        if (symInfo.getContext() != null && symInfo.getSymKeyHandle() != null) {
            // devPointer is dereferenced without an open check, so this must run only while the
            // device used for symEncryptInit is still open.
            int rst = new JNIInterface().jsymEncryptUpate(devPointer.getPeer(), symInfo.getSymKeyHandle().getPeer(),
                    symInfo.getContext().getPeer(), indata, outdata, outdataLen);
            checkRst(rst, "jsymEncryptUpate");
            checkOutLen(outdataLen[0], "jsymEncryptUpate", "outdata");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("symEncryptUpate" + "时，输入的上下文中所需的信息为空");
        }
    }

    @Override
    public byte[] symEncryptFinal(SymContext symInfo, byte[] indata) throws JseException {
        checkParams(symInfo, indata);
        //JNI调用时必须写明输出的数据大小，所以在预估输出数据大小时，将结果数据多加一些，以防止意外发生
        byte[] outdata = null;
        int[] outdataLen = new int[1];
        if (indata != null) {
            // The final step uses the same 128-byte margin, e.g. a 16-byte last chunk gets a
            // 144-byte buffer.
            outdata = new byte[indata.length + 128];
            outdataLen[0] = outdata.length;
        }
        if (symInfo.getContext() != null && symInfo.getSymKeyHandle() != null) {
            int rst = new JNIInterface().jsymEncryptFinal(devPointer.getPeer(), symInfo.getSymKeyHandle().getPeer(),
                    symInfo.getContext().getPeer(), indata, outdata, outdataLen);
            checkRst(rst, "jsymEncryptFinal");
            checkOutLen(outdataLen[0], "jsymEncryptFinal", "encedData");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("symEncryptFinal" + "时，输入的上下文中所需的信息为空");
        }


    }

    @Override
    public SymContext symDecyrptInit(SymKey symkey) throws JseException {
        checkParams(symkey);
        if (devPointer != null) {
            long[] hSymkey = new long[1];
            long[] pContext = new long[1];
            int rst = new JNIInterface().jSymDecryptInit(devPointer.getPeer(), symkey.getData(), hSymkey, pContext);
            checkRst(rst, "jSymDecyrptInit");
            // Key and context handles are paired in one SymContext for symDecryptUpate and
            // symDecryptFinal, as on the encryption side.
            SymContext info = new SymContext(new KeyHandle(hSymkey[0]), new Context(pContext[0]));
            return info;
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public byte[] symDecryptUpate(SymContext symInfo, byte[] indata) throws JseException {
        checkParams(symInfo, indata);
        //JNI调用时必须写明输出的数据大小，所以在预估输出数据大小时，将结果数据多加一些，以防止意外发生
        byte[] outdata = null;
        int[] outdataLen = new int[1];
        if (indata != null) {
            // Decrypted output uses the same input-plus-128 capacity, e.g. 256 ciphertext bytes
            // allow up to 384 output bytes.
            outdata = new byte[indata.length + 128];
            outdataLen[0] = outdata.length;
        }
        if (symInfo.getContext() != null && symInfo.getSymKeyHandle() != null) {
            int rst = new JNIInterface().jSymDecryptUpate(devPointer.getPeer(), symInfo.getSymKeyHandle().getPeer(),
                    symInfo.getContext().getPeer(), indata, outdata, outdataLen);
            checkRst(rst, "jSymDecryptUpate");
            checkOutLen(outdataLen[0], "jSymDecryptUpate", "DecedData");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("jSymDecryptUpate" + "时，输入的上下文中所需的信息为空");
        }

    }

    @Override
    public byte[] symDecryptFinal(SymContext symInfo, byte[] indata) throws JseException {
        // Only symInfo is required here; unlike the other streaming steps, indata may be null for
        // the last step.
        if (symInfo == null) {
            throw new JseException("jSymDecryptFinal" + "时，输入的上下文信息为空 ");
        }
        //JNI调用时必须写明输出的数据大小，所以在预估输出数据大小时，将结果数据多加一些，以防止意外发生
        byte[] outdata = null;
        int[] outdataLen = new int[1];
        // With null indata, outdata stays null and outdataLen[0] stays 0 when they are passed to
        // the native call.
        if (indata != null) {
            outdata = new byte[indata.length + 128];
            outdataLen[0] = outdata.length;
        }
        if (symInfo.getContext() != null && symInfo.getSymKeyHandle() != null) {
            int rst = new JNIInterface().jSymDecryptFinal(devPointer.getPeer(), symInfo.getSymKeyHandle().getPeer(),
                    symInfo.getContext().getPeer(), indata, outdata, outdataLen);
            checkRst(rst, "jSymDecryptFinal");
            checkOutLen(outdataLen[0], "jSymDecryptFinal", "decedData");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("jSymDecryptFinal" + "时，输入的上下文中所需的信息为空");
        }
    }

    @Override
    public byte[] asymEncrypt(PublicKey pk, byte[] indata) throws JseException {
        // Public-key encryption input is bounded by MAX_DATA_BLOCK on top of the null checks.
        checkParams(pk, indata);
        checkInputDataLen(indata);
        if (devPointer != null) {
            int[] outdataLen = new int[1];
            // Same two-pass sizing: a null output first learns the ciphertext length, then an
            // exactly sized buffer is filled.
            int rst = new JNIInterface().jAsymEncrypt(devPointer.getPeer(), pk.getData(), indata, null, outdataLen);
            checkRst(rst, "jAsymEncrypt");
            checkOutLen(outdataLen[0], "jAsymEncrypt", "encedData");
            byte[] outdata = new byte[outdataLen[0]];
            rst = new JNIInterface().jAsymEncrypt(devPointer.getPeer(), pk.getData(), indata, outdata, outdataLen);
            checkRst(rst, "jAsymEncrypt");
            checkOutLen(outdataLen[0], "jAsymEncrypt", "encedData");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("设备没有打开");
        }

    }

    @Override
    public byte[] asymDecrypt(byte[] indata) throws JseException {
        // Only a null check applies to the ciphertext, with no length limit; no key is passed, so
        // the native call works with whatever key the device uses for it.
        checkParams(indata);
        if (devPointer != null) {
            int[] outdataLen = new int[1];
            int rst = new JNIInterface().jAsymDecrypt(devPointer.getPeer(), indata, null, outdataLen);
            checkRst(rst, "jAsymDecrypt");
            checkOutLen(outdataLen[0], "jAsymDecrypt", "encedData");
            byte[] outdata = new byte[outdataLen[0]];
            rst = new JNIInterface().jAsymDecrypt(devPointer.getPeer(), indata, outdata, outdataLen);
            checkRst(rst, "jAsymDecrypt");
            checkOutLen(outdataLen[0], "jAsymDecrypt", "encedData");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public byte[] asymDecrypt_withKeyType(int nTypeFlag, byte[] indata) throws JseException {
        checkParams(indata);
        if (devPointer != null) {
            int[] outdataLen = new int[1];
            // nTypeFlag is forwarded unchanged in both passes, so the sizing pass and the filling
            // pass use the same key selection.
            int rst = new JNIInterface().jAsymDecrypt_withKeyType(devPointer.getPeer(), nTypeFlag, indata, null, outdataLen);
            checkRst(rst, "jAsymDecrypt_withKeyType");
            checkOutLen(outdataLen[0], "jAsymDecrypt_withKeyType", "encedData");
            byte[] outdata = new byte[outdataLen[0]];
            rst = new JNIInterface().jAsymDecrypt_withKeyType(devPointer.getPeer(), nTypeFlag, indata, outdata, outdataLen);
            checkRst(rst, "jAsymDecrypt_withKeyType");
            checkOutLen(outdataLen[0], "jAsymDecrypt_withKeyType", "encedData");
            try {
                byte[] outdataBytes = new byte[outdataLen[0]];
                System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
                return outdataBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public byte[] genRandom(int len) throws JseException {
        // Zero is accepted and yields an empty array; negative lengths are rejected before the
        // device check.
        if(len < 0) {
            throw new JseException("param is invalid");
        }
        if (devPointer != null) {
            // The buffer is sized from the request itself, so randLen starts equal to len and the
            // device reports how many bytes it produced.
            byte[] rand = new byte[len];
            int[] randLen = new int[]{rand.length};
            int rst = new JNIInterface().jGenRandom(devPointer.getPeer(), len, rand, randLen);
            checkRst(rst, "jGenRandom");
            checkOutLen(randLen[0], "jGenRandom", "rand");
            try {
                byte[] randBytes = new byte[randLen[0]];
                System.arraycopy(rand, 0, randBytes, 0, randBytes.length);
                return randBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public Key genKey() throws JseException {
        if (devPointer != null) {
            // Generated key material must fit in 2048 bytes; the result is wrapped as a SymKey
            // although the declared return type is the wider Key.
            byte[] key = new byte[2048];
            int[] keyLen = new int[] { key.length };
            int rst = new JNIInterface().jGenKey(devPointer.getPeer(), key, keyLen);
            checkRst(rst, "jGenKey");
            checkOutLen(keyLen[0], "jGenKey", "key");
            try {
                byte[] keyBytes = new byte[keyLen[0]];
                System.arraycopy(key, 0, keyBytes, 0, keyBytes.length);
                return new SymKey(keyBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public SymKey tranKey(Key transferingKey, SymKey key) throws JseException {
        checkParams(transferingKey, key);
        if (devPointer != null) {
            byte[] transferedKey = new byte[2048];
            int[] transferedKeyLen = new int[]{transferedKey.length};
            // Sends both the transferring key and the key being converted; the converted form, up
            // to 2048 bytes, comes back as a new SymKey.
            int rst = new JNIInterface().jTranKey(devPointer.getPeer(), transferingKey.getData(), key.getData(), transferedKey, transferedKeyLen);
            checkRst(rst, "jTranKey");
            checkOutLen(transferedKeyLen[0], "jTranKey", "transferedKey");
            try {
                byte[] transferedKeyBytes = new byte[transferedKeyLen[0]];
                System.arraycopy(transferedKey, 0, transferedKeyBytes, 0, transferedKeyBytes.length);
                return new SymKey(transferedKeyBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public PublicKey exportPubkey(int nTypeFlag) throws JseException {
        if (devPointer != null) {
            byte[] pk = new byte[2048];
            int[] pkLen = new int[]{pk.length};
            int rst = new JNIInterface().jExportPubkey(devPointer.getPeer(), nTypeFlag, pk, pkLen);
            checkRst(rst, "jExportPubkey");
            checkOutLen(pkLen[0], "jExportPubkey", "publicKey");
            try {
                byte[] pkBytes = new byte[pkLen[0]];
                System.arraycopy(pk, 0, pkBytes, 0, pkBytes.length);
                // The type flag is shifted into the second byte of the state value, e.g. nTypeFlag
                // 2 becomes 0x200 (512); the constant 1 is passed as the third PublicKey argument.
                int state = nTypeFlag << 8;
                return new PublicKey(pkBytes, state , 1);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public Cert exportCert(int nTypeFlag) throws JseException {
        if (devPointer != null) {
            // The first call offers a 4096-byte buffer and learns the certificate length; the
            // second call repeats the export into a buffer of exactly that length.
            byte[] certs = new byte[4096];
            int[] certLen = new int[]{certs.length};
            int rst = new JNIInterface().jExportCert(devPointer.getPeer(), nTypeFlag, certs, certLen);
            checkRst(rst, "jExportCert");
            checkOutLen(certLen[0], "jExportCert", "certLen");
            // If the device reports 0, a zero-length buffer is sent on the second call and an
            // empty array is handed to Cert.
            byte[] cert = new byte[certLen[0]];
            //根据加密机返回的长度，构建正确的结果数据，并返回
            rst = new JNIInterface().jExportCert(devPointer.getPeer(), nTypeFlag, cert, certLen);
            checkRst(rst, "jExportCert");
            checkOutLen(certLen[0], "jExportCert", "certLen");
            try {
                byte[] certBytes = new byte[certLen[0]];
                System.arraycopy(cert, 0, certBytes, 0, certBytes.length);
                return new Cert(certBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public ExchKeyParam KAA_GenTmpKeyPair(int keyUsage) throws JseException {
        if (devPointer != null) {

            // Handles for the temporary key pair are read into 16-byte buffers each, while the
            // temporary public key itself gets up to 1024 bytes.
            byte[] hTmpPub = new byte[16];
            int[] hTmpPubLen = new int[] {hTmpPub.length};
            byte[] hTmpPri = new byte[16];
            int[] hTmpPriLen = new int[] {hTmpPri.length};
            byte[] tempPubKey = new byte[1024];
            int[] tempPubKeyLen = new int[] {tempPubKey.length};

            int rst = new JNIInterface().jKAA_GenTmpKeyPair(devPointer.getPeer(), hTmpPub, hTmpPubLen, hTmpPri, hTmpPriLen,
                    tempPubKey, tempPubKeyLen);
            checkRst(rst, "jKAA_GenTmpKeyPair");
            checkOutLen(hTmpPubLen[0], "jKAA_GenTmpKeyPair", "hTmpPub");
            checkOutLen(hTmpPriLen[0], "jKAA_GenTmpKeyPair", "hTmpPri");
            checkOutLen(tempPubKeyLen[0], "jKAA_GenTmpKeyPair", "tempPubKey");
            try {
                byte[] hTmpPubBytes = new byte[hTmpPubLen[0]];
                System.arraycopy(hTmpPub, 0, hTmpPubBytes, 0, hTmpPubBytes.length);

                byte[] hTmpPriBytes = new byte[hTmpPriLen[0]];
                System.arraycopy(hTmpPri,0, hTmpPriBytes, 0, hTmpPriBytes.length);

                byte[] tempPubKeyBytes = new byte[tempPubKeyLen[0]];
                System.arraycopy(tempPubKey, 0, tempPubKeyBytes, 0, tempPubKeyBytes.length);

                //ExchKeyParam中的PublicKey，通过exportPubkey获取对应用途的公钥
                PublicKey pk = exportPubkey(keyUsage);

                // ExchKeyParam bundles the two temporary handles, the temporary public key and the
                // exported long-term key; KAAExchangeKey later reads the handles from the local
                // side and the two public keys from the peer side.
                return new ExchKeyParam(new KeyHandle(hTmpPubBytes), new KeyHandle(hTmpPriBytes), new PublicKey(tempPubKeyBytes), pk);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public Pointer KAAExchangeKey(int ulCallerFlag, int algType, int keyType, ExchKeyParam local, byte[] pki_localId,
            ExchKeyParam peer, byte[] pki_peerId) throws JseException {
        // All four reference arguments must be non-null before their inner fields are examined.
        checkParams(local, pki_localId, peer, pki_peerId);
        // The local side must carry both temporary handles and the peer side both public keys;
        // this method reads neither the peer's handles nor the local public keys.
        if (local.getTempPrivateKeyHandle() != null && local.getTempPubKeyHandle() != null) {
            if (peer.getPublicKey() != null && peer.getTempPubKey() != null) {
                byte[] exchKey = new byte[1024];
                int[] exchKeyLen = new int[]{exchKey.length};

                // devPointer is used without an open check. Handles are sent in their byte form
                // via getPeerBytes, and the peer keys as raw key data.
                int rst = new JNIInterface().jKAAExchangeKey(devPointer.getPeer(), ulCallerFlag, algType, keyType, local.getTempPrivateKeyHandle().getPeerBytes(),
                        local.getTempPubKeyHandle().getPeerBytes(), pki_localId, peer.getPublicKey().getData(),
                        peer.getTempPubKey().getData(), pki_peerId, exchKey, exchKeyLen);
                checkRst(rst, "jKAAExchangeKey");

                checkOutLen(exchKeyLen[0], "jKAAExchangeKey", "exchPubKey");
                try {
                    byte[] exchKeyBytes = new byte[exchKeyLen[0]];
                    System.arraycopy(exchKey, 0, exchKeyBytes, 0, exchKeyBytes.length);
                    // The agreed key comes back as a handle of up to 1024 bytes, returned as a
                    // KeyHandle through the Pointer return type.
                    return new KeyHandle(exchKeyBytes);
                } catch (Exception e) {
                    throw new JseException(e.getMessage());
                }
            } else {
                throw new JseException("peer param is null");
            }
        } else {
            throw new JseException("local param is null");
        }
    }

    @Override
    public void fileEncrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
        checkParams(symkey, pInFileName, pOutFileName);
        if (devPointer != null) {
            // The file names are handed to the native library as strings; no Java I/O touches the
            // files here.
            int rst = new JNIInterface().jFileEncrypt(devPointer.getPeer(), symkey.getData(), pInFileName, pOutFileName);
            checkRst(rst, "jFileEncrypt");
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public void fileDecrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
        checkParams(symkey, pInFileName, pOutFileName);
        if (devPointer != null) {
            int rst = new JNIInterface().jFileDecrypt(devPointer.getPeer(), symkey.getData(), pInFileName, pOutFileName);
            checkRst(rst, "jFileDecrypt");
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public void convertFileProtect(int transMode, SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
        checkParams(symkey, pInFileName, pOutFileName);
        if (devPointer != null) {
            // transMode is forwarded unchanged; only the key and the two file names are
            // null-checked.
            int rst = new JNIInterface().jConvertFileProtect(devPointer.getPeer(), transMode, symkey.getData(), pInFileName, pOutFileName);
            checkRst(rst, "jConvertFileProtect");
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public byte[] fileHash(String pInFileName) throws JseException {
        checkParams(pInFileName);
        if (devPointer != null) {
            // The file is hashed by name on the native side; the digest comes back in a 1024-byte
            // buffer trimmed to outHashLen.
            byte[] outHash = new byte[1024];
            int[] outHashLen = new int[]{outHash.length};
            int rst = new JNIInterface().jFileHash(devPointer.getPeer(), pInFileName, outHash, outHashLen);
            checkRst(rst, "jFileHash");
            checkOutLen(outHashLen[0], "jFileHash", "outHash");
            try {
                byte[] outHashBytes = new byte[outHashLen[0]];
                System.arraycopy(outHash, 0, outHashBytes, 0, outHashBytes.length);
                return outHashBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public boolean verifyCert(Cert cert, Chain chain, CRL crl) throws JseException {
        // 传进来的参数允许为空
        byte[] certBytes = null;
        byte[] chainBytes = null;
        byte[] crlBytes = null;

        // Each absent argument becomes a null byte array for the native call, so the native side
        // decides what a missing certificate, chain or CRL means.
        if (cert != null) {
            certBytes = cert.getData();
        }
        if (chain != null) {
            chainBytes = chain.getData();
        }
        if (crl != null) {
            crlBytes = crl.getData();
        }

        if (devPointer != null) {
            int rst = new JNIInterface().jVerifyCert(devPointer.getPeer(), certBytes, chainBytes, crlBytes);
            checkRst(rst, "jVerifyCert");
            // A failed check throws from checkRst, so a completed call returns true.
            return true;
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public String getErrorDesc(int nErr) throws JseException {
        if (devPointer != null) {
            // The capacity is passed by value rather than through an int array, so the description
            // is read back as a zero-terminated string instead of by a returned length.
            byte[] errorInfo = new byte[1024];
            int rst = new JNIInterface().jGetErrorDesc(devPointer.getPeer(), nErr, errorInfo, errorInfo.length);
            // A failure here is raised directly instead of through checkRst, so checkRst,
            // getExceptionInfo and getErrorDesc do not call one another in a loop when the lookup
            // itself fails.
            if (rst != 0) {
                throw new JseException("获取错误信息失败：错误码：" + rst);
            } else {
                try {
                    int len = 0;
                    while (len < errorInfo.length && errorInfo[len] != 0) len++;
                    return new String(errorInfo, 0, len, CODE_GBK);
                } catch (Exception e) {
                    throw new JseException(e.getMessage());
                }
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public Key genKey_withType(int genKeyType, Key pki_prot) throws JseException {
        // pki_prot must be present; genKeyType is forwarded unchanged to the device.
        checkParams(pki_prot);
        if (devPointer != null) {
            byte[] key = new byte[2048];
            int[] keyLen = new int[]{key.length};
            int rst = new JNIInterface().jGenKey_withType(devPointer.getPeer(), genKeyType, pki_prot.getData(), key, keyLen);
            checkRst(rst, "jGenKey_withType");
            checkOutLen(keyLen[0], "jGenKey_withType", "key");
            try {
                byte[] keyBytes = new byte[keyLen[0]];
                System.arraycopy(key, 0, keyBytes, 0, keyBytes.length);
                // Unlike genKey, which returns a SymKey, this wraps the output as a plain Key.
                return new Key(keyBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public KeyPair genAsymKey(int nKeyType, int nProAlgType, Key pki_prot) throws JseException {
        checkParams(pki_prot);
        if (devPointer != null) {
            // Public and private outputs each get a 2048-byte buffer; both lengths are checked
            // before either array is built.
            byte[] pubKey = new byte[2048];
            int[] pubKeyLen = new int[]{pubKey.length};
            byte[] priKey = new byte[2048];
            int[] priKeyLen = new int[]{priKey.length};
            int rst = new JNIInterface().jGenAsymKey(devPointer.getPeer(), nKeyType, nProAlgType,
                    pki_prot.getData(), pubKey, pubKeyLen, priKey, priKeyLen);
            checkRst(rst, "jGenAsymKey");
            checkOutLen(pubKeyLen[0], "jGenAsymKey", "pubKey");
            checkOutLen(priKeyLen[0], "jGenAsymKey", "priKey");
            try {
                byte[] pubKeyBytes = new byte[pubKeyLen[0]];
                byte[] priKeyBytes = new byte[priKeyLen[0]];
                System.arraycopy(pubKey, 0, pubKeyBytes, 0, pubKeyBytes.length);
                System.arraycopy(priKey, 0, priKeyBytes, 0, priKeyBytes.length);
                // The private part is returned as bytes in a PrivateKey, the form that
                // importPrivkey, tranPrivKey and signture_withPriv take back in.
                return new KeyPair(new PublicKey(pubKeyBytes), new PrivateKey(priKeyBytes));
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public byte[] signtureForCA(int nKeyType, PublicKey pk, byte[] inData) throws JseException {
        checkParams(pk, inData);
        // Input goes through the MAX_DATA_BLOCK limit; devPointer is then used without an open
        // check, so the device must already be open.
        checkInputDataLen(inData);
        byte[] sign = new byte[1024];
        int[] signLen = new int[]{sign.length};

        int rst = new JNIInterface().jSigntureForCA(devPointer.getPeer(), nKeyType, pk.getData(),
                inData, sign, signLen);
        checkRst(rst, "jSigntureForCA");
        checkOutLen(signLen[0], "jSigntureForCA", "sign");
        try {
            byte[] signBytes = new byte[signLen[0]];
            System.arraycopy(sign, 0, signBytes, 0, signBytes.length);
            return signBytes;
        } catch (Exception e) {
            throw new JseException(e.getMessage());
        }
    }

    @Override
    public void importCert(int nCertType, Cert cert) throws JseException {
        checkParams(cert);
        if (devPointer != null) {
            // Certificate bytes are sent as stored in the Cert; nCertType is forwarded unchanged.
            int rst = new JNIInterface().jImportCert(devPointer.getPeer(), nCertType, cert.getData());
            checkRst(rst, "jImportCert");

        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public KeyHandle importPubkey(int nKeyType, PublicKey pk) throws JseException {
        checkParams(pk);
        if (devPointer != null) {
            // The handle is read into a 16-byte buffer and the device narrows pkHandleLen to the
            // real handle size.
            byte[] pkHandle = new byte[16];
            int[] pkHandleLen = new int[]{pkHandle.length};
            int rst = new JNIInterface().jImportPubkey(devPointer.getPeer(), nKeyType, pk.getData(), pkHandle,
                    pkHandleLen);
            checkRst(rst, "jImportPubkey");
            checkOutLen(pkHandleLen[0], "jImportPubkey", "pkHandleLen");

            byte[] pkHandleBytes = new byte[pkHandleLen[0]];
            try {
                System.arraycopy(pkHandle, 0, pkHandleBytes, 0, pkHandleLen[0]);
                return new KeyHandle(pkHandleBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }

        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public KeyHandle importHMACKey(int nKeyType, HmacKey key) throws JseException {
        checkParams(key);
        if (devPointer != null) {
            byte[] pkHandle = new byte[16];
            int[] pkHandleLen = new int[]{pkHandle.length};
            // Same handle pattern as importPubkey: raw key bytes in, a handle of at most 16 bytes
            // out.
            int rst = new JNIInterface().jImportHMACKey(devPointer.getPeer(), nKeyType, key.getData(), pkHandle, pkHandleLen);
            checkRst(rst, "jImportHMACKey");
            checkOutLen(pkHandleLen[0], "jImportHMACKey", "pkHandleLen");

            try {
                byte[] pkHandleBytes = new byte[pkHandleLen[0]];
                System.arraycopy(pkHandle, 0, pkHandleBytes, 0, pkHandleLen[0]);
                return new KeyHandle(pkHandleBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public KeyHandle importPrivkey(PrivateKey pki_priv, int nKeyType, int nProtAlgType, Key pki_prot) throws JseException {
        checkParams(pki_priv, pki_prot);
        if (devPointer != null) {
            byte[] hPriv = new byte[16];
            int[] hPrivLen = new int[]{hPriv.length};
            // The private key is sent with its protecting key and protection algorithm type; the
            // handle comes back through a 16-byte buffer.
            int rst = new JNIInterface().jImportPrivkey(devPointer.getPeer(), pki_priv.getData(), nKeyType,
                    nProtAlgType, pki_prot.getData(), hPriv, hPrivLen);
            checkRst(rst, "jImportPrivkey");
            checkOutLen(hPrivLen[0], "jImportPrivkey", "hPriv");

            try {
                byte[] hPrivBytes = new byte[hPrivLen[0]];
                System.arraycopy(hPriv, 0, hPrivBytes, 0, hPrivBytes.length);
                return new KeyHandle(hPrivBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("not open device");
        }
    }

    @Override
    public KeyHandle tranPrivKey(Key oldProtKey, PrivateKey key, Key newProtKey) throws JseException {
        checkParams(oldProtKey, key, newProtKey);
        if (devPointer != null) {
            byte[] transPriKey = new byte[1024];
            int[] transPriKeyLen = new int[]{transPriKey.length};
            // The private key is sent with both the old and the new protecting key; the result is
            // built into a KeyHandle from a 1024-byte buffer, larger than the 16 used by the
            // import methods.
            int rst = new JNIInterface().jTranPrivKey(devPointer.getPeer(), oldProtKey.getData(), key.getData(),
                    newProtKey.getData(), transPriKey, transPriKeyLen);
            checkRst(rst, "jTranPrivKey");
            checkOutLen(transPriKeyLen[0], "jTranPrivKey", "transPriKey");
            try {
                byte[] transPriKeyHandle = new byte[transPriKeyLen[0]];
                System.arraycopy(transPriKey, 0, transPriKeyHandle, 0, transPriKeyHandle.length);
                KeyHandle keyHandle = new KeyHandle(transPriKeyHandle);
                return keyHandle;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }

        } else {
            throw new JseException("not open device");
        }
    }

    @Override
    public KeyHandle getKeyHandle(int nKeyFlag) throws JseException {
        if (devPointer != null) {
            byte[] hKey = new byte[16];
            int[] hKeyLen = new int[]{hKey.length};
            // nKeyFlag is forwarded unchanged; the handle bytes must fit in 16.
            int rst = new JNIInterface().jGetKeyHandle(devPointer.getPeer(), nKeyFlag, hKey, hKeyLen);
            checkRst(rst, "jGetKeyHandle");
            checkOutLen(hKeyLen[0], "jjGetKeyHandle", "hKey");
            try {
                byte[] hKeyBytes = new byte[hKeyLen[0]];
                System.arraycopy(hKey, 0, hKeyBytes, 0, hKeyBytes.length);
                return new KeyHandle(hKeyBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("not open device");
        }
    }

    @Override
    public void freeKeyHandle(int bPersistent, Pointer hKey) throws JseException {
        checkParams(hKey);
        if (devPointer != null) {
            // The handle is sent in byte form with its length, matching how the import and lookup
            // methods received handles; bPersistent is forwarded as an int.
            byte[] hKeyBytes = hKey.getPeerBytes();
            int[] hKeyBytesLen = new int[]{hKeyBytes.length};
            int rst = new JNIInterface().jFreeKeyHandle(devPointer.getPeer(), bPersistent, hKeyBytes, hKeyBytesLen);
            checkRst(rst, "jFreeKeyHandle");
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public void setAlg(int setalg_type, byte[] pki_oid) throws JseException {
        checkParams(pki_oid);
        if (devPointer != null) {
            int rst = new JNIInterface().jSetAlg(devPointer.getPeer(), setalg_type, pki_oid);
            checkRst(rst, "jSetAlg");
        } else {
            throw new JseException("not open device");
        }
    }

    @Override
    public byte[] UK_ReadFile(String szFileName, int ulOffset, long ulSize) throws JseException {
        checkParams(szFileName);
        if (devPointer != null) {
            // Offset and size must both be non-negative, and size must fit in an int before the
            // cast below, e.g. a ulSize of 3000000000 is rejected as too long.
            if (ulOffset >= 0 && ulSize >= 0) {
                if (ulSize <= Integer.MAX_VALUE) {

                    //readData的准确值，需要通过加密机的返回来确定
                    byte[] readData = new byte[(int) ulSize];
                    int[] readLen = new int[]{readData.length};
                    int rst = new JNIInterface().jUK_ReadFile(devPointer.getPeer(), szFileName, ulOffset, ulSize, readData,
                            readLen);
                    checkRst(rst, "jUK_ReadFile");
                    // The device may report fewer bytes than requested; only that many are
                    // returned.
                    checkOutLen(readLen[0], "jUK_ReadFile", "readData");

                    //根据加密机返回的长度，构建正确的结果数据，并返回
                    try {
                        byte[] readDataBytes = new byte[readLen[0]];
                        System.arraycopy(readData, 0, readDataBytes, 0, readDataBytes.length);
                        return readDataBytes;
                    } catch (Exception e) {
                        throw new JseException(e.getMessage());
                    }
                } else {
                    throw new JseException("read length is too long");
                }
            } else {
                throw new JseException("param is invalid");
            }
        } else {
            throw new JseException("not open device");
        }
    }

    @Override
    public int UK_WriteFile(String szFileName, int ulOffset, byte[] pPki_data) throws JseException {
        if (devPointer != null) {
            // Null data is checked only once the device is known to be open, so a closed device
            // takes precedence in the error raised.
            checkParams(pPki_data);
            int[] dataLen = new int[]{pPki_data.length};
            int rst = new JNIInterface().jUK_WriteFile(devPointer.getPeer(), szFileName, ulOffset, pPki_data, dataLen);
            checkRst(rst, "jUK_WriteFile");
            // Returns whatever count the native call left in dataLen, which starts at the full
            // data length.
            return dataLen[0];
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public String UK_getKeyId() throws JseException {
        if (devPointer != null) {
            // The identifier is read into 128 bytes and decoded as GBK over exactly keyIdLen
            // bytes, so any zero bytes inside that range stay in the string.
            byte[] keyId = new byte[128];
            int[] keyIdLen = new int[]{keyId.length};
            int rst = new JNIInterface().jUK_getKeyId(devPointer.getPeer(), keyId, keyIdLen);
            checkRst(rst, "jUK_getKeyId");
            checkOutLen(keyIdLen[0], "jUK_getKeyId", "keyIdLen");
            try {
                byte[] keyIdBytes = new byte[keyIdLen[0]];
                System.arraycopy(keyId, 0, keyIdBytes, 0, keyIdBytes.length);
                return new String(keyIdBytes, CODE_GBK);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public int UK_getRetryCount() throws JseException {
        if (devPointer != null) {
            int[] leftTime = new int[1];
            int rst = new JNIInterface().jUK_getRetryCount(devPointer.getPeer(), leftTime);
            checkRst(rst, "jUK_getRetryCount");
            // The remaining count is returned as reported, with no range check.
            return leftTime[0];
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public Cert UK_ExportCert(int nTypeFlag) throws JseException {
        if (devPointer != null) {
            // 先获取证书长度
            int[] certLen = new int[1];
            // Unlike exportCert, the first call passes a null buffer and relies on the device to
            // fill in only certLen.
            int rst = new JNIInterface().jUK_ExportCert(devPointer.getPeer(), nTypeFlag, null, certLen);
            checkRst(rst, "jUK_ExportCert");
            checkOutLen(certLen[0], "jUK_ExportCert", "certLen");

            byte[] cert = new byte[certLen[0]];

            //根据加密机返回的长度，构建正确的结果数据，并返回
            rst = new JNIInterface().jUK_ExportCert(devPointer.getPeer(), nTypeFlag, cert, certLen);
            checkRst(rst, "jUK_ExportCert");
            checkOutLen(certLen[0], "jUK_ExportCert", "certLen");

            //解析加密机的结果
            byte[] certBytes = new byte[certLen[0]];
            try {
                System.arraycopy(cert, 0, certBytes, 0, certBytes.length);
                return new Cert(certBytes);
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public boolean verifyCARootCert(Cert cert) throws JseException {
        checkParams(cert);
        if (devPointer != null) {
            // As with verifyCert, rejection throws, so the method returns true only on success.
            int rst = new JNIInterface().jVerifyCARootCert(devPointer.getPeer(), cert.getData());
            checkRst(rst, "jVerifyCARootCert");
            return true;
        } else {
            throw new JseException("device not open");
        }
    }

    @Override
    public byte[] signture_withPriv(PrivateKey pki_priv, int nProtAlgType, Key pki_prot, byte[] inData) throws JseException {
        if (devPointer != null) {
            // The device check comes first, then the null and size checks on the key and data;
            // pki_prot alone may be null and is then sent as a null array.
            checkParams(pki_priv, inData);
            checkInputDataLen(inData);
            byte[] prot = null;
            if (pki_prot != null) {
                prot = pki_prot.getData();
            }
            // The signature buffer here is 2048 bytes, twice the size used by the other signing
            // methods.
            byte[] sign = new byte[2048];
            int[] signLen = new int[]{sign.length};
            int rst = new JNIInterface().jSignture_withPriv(devPointer.getPeer(), pki_priv.getData(), nProtAlgType, prot,
                    inData, sign, signLen);
            checkRst(rst, "jSignture_withPriv");
            checkOutLen(signLen[0], "jSignture_withPriv", "sign");
            try {
                byte[] signBytes = new byte[signLen[0]];
                System.arraycopy(sign, 0, signBytes, 0, signBytes.length);
                return signBytes;
            } catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        } else {
            throw new JseException("device not open");
        }

    }

    @Override
    public String getSnFromCert(Cert cert) throws JseException {
        checkParams(cert);
        byte[] sn = new byte[1024];
        int[] snLen = new int[]{sn.length};
        // Certificate parsing runs without the device handle, as do the Base64 and ECC conversion
        // methods, so they work before _openDevice.
        int rst = new JNIInterface().jGetSnFromCert(cert.getData(), sn, snLen);
        checkRst(rst, "getSnFromCert");
        checkOutLen(snLen[0], "getSnFromCert", "snLen");
        try {
            byte[] snBytes = new byte[snLen[0]];
            System.arraycopy(sn, 0, snBytes, 0, snBytes.length);
            // The serial number text is decoded as GBK from exactly snLen bytes.
            return new String(snBytes, CODE_GBK);
        } catch (Exception e) {
            throw new JseException(e.getMessage());
        }
    }

    @Override
    public String getDnFromCert(Cert cert) throws JseException {
        checkParams(cert);
        byte[] dn = new byte[1024];
        int[] dnLen = new int[]{dn.length};
        int rst = new JNIInterface().jGetDnFromCert(cert.getData(), dn, dnLen);
        checkRst(rst, "jGetDnFromCert");
        checkOutLen(dnLen[0], "jGetDnFromCert", "dnLen");
        try {
            byte[] dnBytes = new byte[dnLen[0]];
            System.arraycopy(dn, 0, dnBytes, 0, dnBytes.length);
            String dns = new String(dnBytes, CODE_GBK);
            return dns;
        } catch (Exception e) {
            throw new JseException(e.getMessage());
        }
    }

    @Override
    public DateRegion getValidDateFromCert(Cert cert) throws JseException {
        checkParams(cert);
        byte[] beginDate = new byte[128];
        int[] beginDateLen = new int[]{beginDate.length};
        byte[] endDate = new byte[128];
        // Both date buffers are 128 bytes, so seeding endDateLen from beginDate.length gives the
        // same capacity. Both values stay as GBK-decoded text in DateRegion and are not parsed
        // into dates.
        int[] endDateLen = new int[]{beginDate.length};
        int rst = new JNIInterface().jGetValidDateFromCert(cert.getData(), beginDate, beginDateLen, endDate,
                endDateLen);
        checkRst(rst, "jGetPubkeyFromCert");
        checkOutLen(beginDateLen[0], "jGetPubkeyFromCert", "beginDateLen");
        checkOutLen(endDateLen[0], "jGetPubkeyFromCert", "endDataLen");
        try {
            byte[] beginDateBytes = new byte[beginDateLen[0]];
            System.arraycopy(beginDate, 0, beginDateBytes, 0, beginDateBytes.length);
            String beginDateStr = new String(beginDateBytes, CODE_GBK);

            byte[] endDateBytes = new byte[endDateLen[0]];
            System.arraycopy(endDate, 0, endDateBytes, 0, endDateBytes.length);
            String endDateStr = new String(endDateBytes, CODE_GBK);
            return new DateRegion(beginDateStr, endDateStr);
        } catch (Exception e) {
            throw new JseException(e.getMessage());
        }
    }

    @Override
    public PublicKey getPubkeyFromCert(Cert cert) throws JseException {
        checkParams(cert);
        byte[] pk = new byte[1024];
        int[] pkLen = new int[]{pk.length};
        // The public key from the certificate comes back in up to 1024 bytes; the copy is not
        // wrapped in a try, so an out-of-range length surfaces as the runtime exception from
        // arraycopy.
        int rst = new JNIInterface().jGetPubkeyFromCert(cert.getData(), pk, pkLen);
        checkRst(rst, "jGetPubkeyFromCert");
        checkOutLen(pkLen[0], "jGetPubkeyFromCert", "pkLen");
        byte[] outData = new byte[pkLen[0]];
        System.arraycopy(pk, 0, outData, 0, outData.length);
        return new PublicKey(outData);
    }

    @Override
    public PublicKey getPubkeyFromBase64Cert(Cert pCert) throws JseException {
        checkParams(pCert);
        byte[] pk = new byte[1024];
        int[] pkLen = new int[]{pk.length};
        // Same as getPubkeyFromCert, but the certificate bytes are handed to the native routine
        // for Base64-encoded certificates.
        int rst = new JNIInterface().jGetPubkeyFromBase64Cert(pCert.getData(), pk, pkLen);
        checkRst(rst, "jGetPubkeyFromBase64Cert");
        checkOutLen(pkLen[0], "jGetPubkeyFromBase64Cert", "pk");
        byte[] outData = new byte[pkLen[0]];
        System.arraycopy(pk, 0, outData, 0, outData.length);
        return new PublicKey(outData);
    }

    @Override
    public byte[] base64Encode(byte[] indata) throws JseException {
        checkParams(indata);
        // Capacity estimate of four output bytes per three input bytes plus 10 spare, e.g. 100
        // input bytes give 100*4/3+10 = 143 while standard Base64 of 100 bytes is 136 characters.
        // The product overflows int for inputs above 536870911 bytes.
        int length = indata.length * 4 / 3 + 10;
        int[] outdataLen = new int[]{length};
        byte[] outdata = new byte[length];
        int rst = new JNIInterface().jBase64Encode(indata, outdata, outdataLen);
        checkRst(rst, "jBase64Encode");
        checkOutLen(outdataLen[0], "jBase64Encode", "outdata");
        byte[] outdataBytes = new byte[outdataLen[0]];
        System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
        return outdataBytes;
    }

    @Override
    public byte[] base64Decode(byte[] indata) throws JseException {
        checkParams(indata);
        // Base64 decoding never yields more bytes than its text has characters, so the input
        // length is always large enough as capacity.
        int[] outdataLen = new int[]{indata.length};
        byte[] outdata = new byte[indata.length];
        int rst = new JNIInterface().jBase64Decode(indata, outdata, outdataLen);
        checkRst(rst, "jBase64Decode");
        checkOutLen(outdataLen[0], "jBase64Decode", "outdata");
        byte[] outdataBytes = new byte[outdataLen[0]];
        System.arraycopy(outdata, 0, outdataBytes, 0, outdataBytes.length);
        return outdataBytes;
    }

    @Override
    public byte[] ECCPub_ref2der(byte[] pRefPub) throws JseException {
        // Shorthand that fixes bModuleLE to 0; ECCPub_der2ref below does the same for the reverse
        // direction.
        return ECCPub_ref2Der(0, pRefPub);
    }

    @Override
    public byte[] ECCPub_der2ref(byte[] pDerPub) throws JseException {
        return ECCPub_der2Ref(0, pDerPub);
    }

    @Override
    public byte[] ECCPub_ref2Der(int bModuleLE, byte[] pRefPub) throws JseException {
        checkParams(pRefPub);
        // The DER public key is read into up to 1024 bytes; bModuleLE is forwarded unchanged.
        byte[] pDerPub = new byte[1024];
        int[] pDerPubLen = new int[]{pDerPub.length};
        int rst = new JNIInterface().jECCPub_ref2Der(bModuleLE, pRefPub, pDerPub, pDerPubLen);
        checkRst(rst, "jECCPub_ref2Der");
        checkOutLen(pDerPubLen[0], "jECCPub_ref2Der", "derPub");
        byte[] derPubBytes = new byte[pDerPubLen[0]];
        System.arraycopy(pDerPub, 0, derPubBytes, 0, derPubBytes.length);
        return derPubBytes;
    }

    @Override
    public byte[] ECCPub_der2Ref(int bModuleLE, byte[] pDerPub) throws JseException {
        checkParams(pDerPub);
        // Reverse conversion with the same 1024-byte limit on the output.
        byte[] refPub = new byte[1024];
        int[] refPubLen = new int[]{refPub.length};
        int rst = new JNIInterface().jECCPub_der2Ref(bModuleLE, pDerPub, refPub, refPubLen);
        checkRst(rst, "jECCPub_der2Ref");
        checkOutLen(refPubLen[0], "jECCPub_der2Ref", "refPub");
        byte[] refPubBytes = new byte[refPubLen[0]];
        System.arraycopy(refPub, 0, refPubBytes, 0, refPubBytes.length);
        return refPubBytes;
    }

    @Override
    public void fileEnc(int encDevid, int signDevid, byte[] signDevPin, SymKey seed, String inFile, String outFile) throws JseException {
        // Only the seed is null-checked; the routine takes device ids rather than devPointer, so
        // it does not depend on _openDevice.
        if (seed == null) {
            throw new JseException("param is null");
        }
        byte[] outSeed = new byte[1024];
        int[] outSeedLen = new int[] { outSeed.length };
        int rst = new JNIInterface().jFileEnc(encDevid, signDevid, signDevPin, seed.getData(), inFile, outFile);
        checkRst(rst, "jFileEnc");
        checkOutLen(outSeedLen[0], "jFileEnc", "outSeed");
    }

    @Override
    public void fileDec(int encDevid, SymKey pki_symkey, Cert pki_senderSignCert, String inFile, String outFile) throws JseException {
        if (pki_symkey == null) {
            throw new JseException("param is null");
        }
        // Like fileEnc, this works by device id and does not use devPointer.
        int rst = new JNIInterface().jFileDec(encDevid, pki_symkey.getData(), pki_senderSignCert.getData(), inFile, outFile);
        checkRst(rst, "jFileDec");
    }

    @Override
    public void handleMailSenderData(int encDevid, byte[] pSeed, String pInFile, String pOutFile) throws JseException {
        // No arguments are checked on the Java side; everything is forwarded as given.
        int rst = new JNIInterface().jHandleMailSenderData(encDevid, pSeed, pInFile, pOutFile);
        checkRst(rst, "jHandleMailSenderData");
    }

    @Override
    public byte[] handleMailReceiverData(int encDevid, byte[] pSeed, Cert pReceiverCert, String pInFile, String pOutFile) throws JseException {
        checkParams(pReceiverCert);
        byte[] outSeed = new byte[1024];
        int[] outSeedLen = new int[]{outSeed.length};
        // The receiver certificate is required; the resulting seed comes back in up to 1024 bytes.
        int rst = new JNIInterface().jHandleMailReceiverData(encDevid, pSeed, pReceiverCert.getData(), pInFile, pOutFile,
                outSeed, outSeedLen);
        checkRst(rst, "jHandleMailReceiverData");
        checkOutLen(outSeedLen[0], "jHandleMailReceiverData", "outSeed");
        try {
            byte[] outSeedBytes = new byte[outSeedLen[0]];
            System.arraycopy(outSeed, 0, outSeedBytes, 0, outSeedBytes.length);
            return outSeedBytes;
        } catch (Exception e) {
            throw new JseException(e.getMessage());
        }

    }

    @Override
    public boolean verifyCertEx(Cert cert, Chain chain, CRL crl, Date date) throws JseException {

        // Unlike verifyCert, which accepts nulls, this requires the certificate, chain and CRL to
        // be present even when date is null.
        checkParams(cert, chain, crl);
        if (date == null) {
            // Without a date the check falls back to verifyCert with the same arguments, which
            // needs an open device.
            return verifyCert(cert, chain, crl);
        }
        // The date goes to the device as whole seconds since the epoch in an int, with
        // milliseconds truncated, e.g. 1500 ms becomes 1; values above Integer.MAX_VALUE seconds
        // are rejected.
        if (date.getTime()/1000 > Integer.MAX_VALUE) {
            throw new JseException("输入的检验日期超过了可支持的最长日期");
        }
        int rst = new JNIInterface().jVerifyCertEx(devPointer.getPeer(), cert.getData(), chain.getData(), crl.getData(),
                (int) (date.getTime()/1000));
        checkRst(rst, "jVerifyCertEx");
        if (rst == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getCodeFormat() throws JseException {
        // No device handle is needed; the format code is returned as reported.
        int[] codeFormat = new int[1];
        int rst = new JNIInterface().jGetCodeFormat( codeFormat);
        checkRst(rst, "jVerifyCertEx");
        return codeFormat[0];
    }

    @Override
    public byte[] genP10(X509Name name, PublicKey pk, int nPubformat, int bModuleLE, int flag) throws JseException {
        if (name == null || pk == null) {
            throw new JseException("param is null");
        }
        int rst = 0;
        //此处需要将X509Name各个字段转换成byte数组
        byte[] nameBytes = convertX509Name2Bytes(name);
        // The request is read into up to 4096 bytes; nPubformat, bModuleLE and flag are forwarded
        // unchanged.
        byte[] p10 = new byte[4096];
        int[] pl0Len = new int[]{p10.length};
        rst = new JNIInterface().jGenP10(devPointer.getPeer(), nameBytes, pk.getData(), nPubformat, bModuleLE, flag, p10,
                pl0Len);
        checkRst(rst, "jGenP10");
        checkOutLen(pl0Len[0], "jGenP10", "p10");
        try {
            byte[] p10Bytes = new byte[pl0Len[0]];
            System.arraycopy(p10, 0, p10Bytes, 0, p10Bytes.length);
            return p10Bytes;
        } catch (Exception e) {
            throw new JseException(e.getMessage());
        }
    }

    @Override
    public byte[] symTransform(int transMode, SymKey oldSymkey, SymKey newSymkey, byte[] indata) throws JseException {
        if (oldSymkey == null || newSymkey == null || indata == null) {
            throw new JseException("input param is null");
        }
        // The transformed output gets 32 bytes beyond the input, e.g. 48 input bytes allow up to
        // 80.
        byte[] outdata = new byte[indata.length + 32];
        int[] outdataLen = new int[]{outdata.length};
        int rst = new JNIInterface().jSymTransform(devPointer.getPeer(), transMode, oldSymkey.getData(), newSymkey.getData(),
                indata, outdata, outdataLen);
        checkRst(rst, "jSymTransform");
        checkOutLen(outdataLen[0], "jSymTransform", "outdata");
        byte[] outdataRst = new byte[outdataLen[0]];
        System.arraycopy(outdata, 0, outdataRst, 0, outdataLen[0]);

        return outdataRst;
    }

    @Override
    public SymContext[] symTransformInit(int transMode, SymKey oldSymkey, SymKey newSymkey) throws JseException {
        if (oldSymkey == null || newSymkey == null) {
            throw new JseException("input param is null");
        }
        long[] symKeyHandle = new long[1];
        long[] symKeyHandleContext = new long[1];
        long[] newSymKeyHandle = new long[1];
        long[] newSymKeyHandleContext = new long[1];
        // Both keys are loaded in one native call, each returning its own key handle and context
        // handle.
        int rst = new JNIInterface().jSymTransformInit(devPointer.getPeer(), transMode, oldSymkey.getData(), newSymkey.getData(),
                symKeyHandle, symKeyHandleContext, newSymKeyHandle, newSymKeyHandleContext);
        checkRst(rst, "jSymTransformInit");

        // Index 0 holds the old key's handles and index 1 the new key's; symTransformUpdate and
        // symTransformFinal read them in that order.
        SymContext[] contexts = new SymContext[2];
        contexts[0] = new SymContext(new KeyHandle(symKeyHandle[0]), new Context(symKeyHandleContext[0]));
        contexts[1] = new SymContext(new KeyHandle(newSymKeyHandle[0]), new Context(newSymKeyHandleContext[0]));
        return contexts;
    }

    @Override
    public byte[] symTransformUpdate(SymContext[] contexts, byte[] indata) throws JseException {
        if (contexts == null || indata == null) {
            throw new JseException("input param is null");
        }
        // Fewer than two contexts is rejected; entries past index 1 are ignored.
        if (contexts.length < 2) {
            throw new JseException("input contexts size error");
        }
        long phOldSymKey = contexts[0].getSymKeyHandle().getPeer();
        long pOldContext = contexts[0].getContext().getPeer();
        long phNewSymKey = contexts[1].getSymKeyHandle().getPeer();
        long pNewContext = contexts[1].getContext().getPeer();
        // Same 32-byte margin as symTransform, applied to each chunk.
        byte[] pOutData = new byte[indata.length + 32];
        int[] pOutDataLen = new int[]{pOutData.length};

        int rst = new JNIInterface().jSymTransformUpdate(devPointer.getPeer(), phOldSymKey, pOldContext, phNewSymKey,
                pNewContext, indata, pOutData, pOutDataLen);
        checkRst(rst, "jSymTransformUpdate");
        checkOutLen(pOutDataLen[0], "jSymTransformUpdate", "pOutData");

        //根据加密机返回的长度，构建正确的结果数据，并返回
        byte[] outdataRst = new byte[pOutDataLen[0]];
        System.arraycopy(pOutData, 0, outdataRst, 0, pOutDataLen[0]);

        return outdataRst;
    }

    @Override
    public byte[] symTransformFinal(SymContext[] contexts, byte[] inFinalData) throws JseException {
        if (contexts == null || inFinalData == null) {
            throw new JseException("input param is null");
        }
        if (contexts.length < 2) {
            throw new JseException("input contexts size error");
        }

        long phOldSymKey = contexts[0].getSymKeyHandle().getPeer();
        long pOldContext = contexts[0].getContext().getPeer();
        long phNewSymKey = contexts[1].getSymKeyHandle().getPeer();
        long pNewContext = contexts[1].getContext().getPeer();
        // The final chunk must be non-null; its output room is likewise its length plus 32.
        byte[] pOutData = new byte[inFinalData.length + 32];
        int[] pOutDataLen = new int[]{pOutData.length};

        int rst = new JNIInterface().jSymTransformFinal(devPointer.getPeer(), phOldSymKey, pOldContext, phNewSymKey,
                pNewContext, inFinalData, pOutData, pOutDataLen);
        checkRst(rst, "jSymTransformFinal");
        checkOutLen(pOutDataLen[0], "jSymTransformFinal", "pOutData");

        //根据加密机返回的长度，构建正确的结果数据，并返回
        byte[] outdataRst = new byte[pOutDataLen[0]];
        System.arraycopy(pOutData, 0, outdataRst, 0, pOutDataLen[0]);

        return outdataRst;
    }

    // 此方法是获取异常信息
    private JseException getExceptionInfo(int errorCode, String funcName) {
        // The description lookup needs an open device; with none, or when the lookup fails, the
        // message falls back to the function name and code only.
        try {
            String string = getErrorDesc(errorCode);
            // Example: funcName "jSignature" and code 10 give "jSignature>>10:" followed by the
            // device's description.
            String strRst = funcName + ">>" + errorCode + ":" + string;
            return new JseException(strRst);
        } catch (Exception e) {
            // Fallback example: "jinitialize>>errorCode:10".
            String str = funcName + ">>" + "errorCode:" + errorCode;
            return new JseException(str);
        }
    }

    // 检测加密机的错误码，是否为0，如果不是则抛出异常
    private void checkRst(int rst, String funcName) throws JseException {
        if (rst != 0) {
            // Zero is the only success value; any other code becomes an exception carrying the
            // calling function's name.
            throw getExceptionInfo(rst, funcName);
        }
    }

    private void checkOutLen(int dataLen, String funcName, String paramName) throws JseException {
        // Only negative lengths fail; zero is accepted, so callers build empty arrays for
        // zero-length results. Example message: "jdigest>>hash:output data length smaller than 0".
        if (dataLen < 0) {
            StringBuilder info = new StringBuilder();
            info.append(funcName);
            info.append(">>");
            info.append(paramName);
            info.append(":");
            info.append("output data length smaller than 0");
            throw new JseException(info.toString());
        }

    }

    // 此方法是将X509Name类型转换为byte数据类型的转换
    private byte[] convertX509Name2Bytes(X509Name name) throws JseException {
        // Fields are laid out at fixed offsets in a zero-filled 1134-byte block, one slot for each
        // name type from 1 to 18.
        byte[] rst = new byte[1134];
        int begin = 0;
        for (int type = 1; type <= 18; type++) {
            String temp = name.getName(type);
            if (temp != null) {
                byte[] tempBytes;
                try {
                    tempBytes = temp.getBytes(CODE_GBK);
                } catch (UnsupportedEncodingException e) {
                    throw new JseException(e.getMessage());
                }
                // A value must be at least one byte shorter than its slot, which leaves a zero
                // byte after it; e.g. a 64-byte slot holds at most 63 GBK bytes.
                if (tempBytes.length > (name.getNameMaxLength(type) - 1)) {
                    throw new JseException(
                            type + ": X509Name length more than " + name.getNameMaxLength(type));
                }
                System.arraycopy(tempBytes, 0, rst, begin, tempBytes.length);
            }
            // The offset advances even for absent fields, so each type keeps its slot position;
            // e.g. if type 1's slot were 64 bytes, type 2 would start at offset 64.
            begin += name.getNameMaxLength(type);
        }
        return rst;
    }

    // 检查传入的参数，如果有为空则抛出异常
    private void checkParams(Object... objects) throws JseException {
        // The array itself is null only when a caller passes a null Object[] explicitly; a single
        // null argument is wrapped in a one-element array and caught by the loop.
        if (objects == null) {
            throw new JseException("输入的数据为空");
        }
        for (Object i : objects) {
            if (i == null) {
                throw new JseException("输入的数据为空");
            }
        }
    }

    // 判断输入的数据长度是否超过规定的值
    private void checkInputDataLen(byte[] data) throws JseException {
        // The null check here means callers that skip checkParams still get the same empty-input
        // message for a null array.
        if (data == null) {
            throw new JseException("输入的数据为空");
        }
        if (data.length > MAX_DATA_BLOCK) {
            throw new JseException("输入数据的长度超过了处理数据的最大长度");
        }
    }

    /**
     * 设备枚举
     * @throws JseException 当前实现不支持，总是抛出
     */
    @Override
    public Slotinfo[] enumDevice() throws JseException {
        throw new JseException("not implement");
    }

    /**
     * 登录指定设备
     * @param slotId 需要登录的设备
     * @param pin 需要登录的PIN码
     * @throws JseException 当前实现不支持，总是抛出
     */
    @Override
    public void loginDevice(Slotinfo slotId, byte[] pin) throws JseException {
        throw new JseException("not implement");
    }

    /**
     * 获取设备热插拔信息
     * @param slot 需要监听的设备信息
     * @param event 监控的事件类型
     * @throws JseException 当前实现不支持，总是抛出
     */
    @Override
    public void waitDeviceEvent(Slotinfo slot, EventType event) throws JseException {
        throw new JseException("not implement");
    }

    /**
     * 获取指定的PIN码重试次数
     * @param slotId 需要获取的指定设备
     * @throws JseException 当前实现不支持，总是抛出
     */
    @Override
    public int getRetryCount(Slotinfo slotId) throws JseException {
        throw new JseException("not implement");
    }


    /**
     * 解锁PIN码
     * @param slotId 需要解锁PIN码的设备信息
     * @param adminPin 管理员PIN码，用于解锁用户PIN码
     * @param newUserPin 新用户PIN码
     * @throws JseException 当前实现不支持，总是抛出
     */
    @Override
    public int unlockPIN(Slotinfo slotId, byte[] adminPin, byte[] newUserPin) throws JseException {
        throw new JseException("not implement");
    }

    /**
     * 修改PIN码
     * @param slotId 修改密码的指定设备
     * @param oldUserPin 需要修改的PIN码
     * @param newUserPin 新用户PIN码
     * @throws JseException 当前实现不支持，总是抛出
     */
    @Override
    public void setPIN(Slotinfo slotId, byte[] oldUserPin, byte[] newUserPin) throws JseException {
        throw new JseException("not implement");
    }
}

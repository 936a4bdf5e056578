/*
 * Connects the device API to a native cryptographic middleware called through JNA. A typical
 * method checks its arguments and wraps byte arrays and key objects into PKI_DATA structures. It
 * then calls the matching SmesInterface function and turns a nonzero status into a JseException
 * that carries the middleware's error text. Finally it copies the result into Java objects and
 * frees the native structures in a finally block. Output buffers are either allocated at a fixed
 * size, or sized by a first native call that reports the length before a second call fills the
 * buffer. The device handle set by _openDevice and cleared by _closeDevice is shared by most
 * calls, and streaming digest, HMAC, symmetric and transform operations pass opaque context and
 * key handles from their init call to their update and final calls.
 */
package com.brineza.jseapi.device;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.Data;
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
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;
import com.brineza.jseapi.device.jna.Memory;
import com.brineza.jseapi.device.jna.SmesInterface;
import com.brineza.jseapi.device.jna.SmesInterface.MW_SLOTINFO;
import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA;
import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA.ByReference;
import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA.ByValue;
import com.brineza.jseapi.device.jna.SmesInterface.st_cert_req;
import com.brineza.jseapi.device.jna.common.constants.JseErrorStrings;
import com.brineza.jseapi.device.jna.common.util.ArgumentsUtil;
import com.brineza.jseapi.device.jna.common.util.SystemHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * The protected underscore methods are the lifecycle hooks overridden from BaseImpl; most public
 * methods assume _openDevice has already stored a handle, and getDeviceHandle throws
 * NullPointerException when it has not.
 */
public class JnaImpl extends BaseImpl {

    /**
     * Charset name used when decoding text returned by the middleware: DNs, serial numbers,
     * validity dates and error descriptions. x509ToCertReq and setMW_SLOTINFO2Slotinfo spell the
     * same name as a literal.
     */
    private static final String CODE_GBK = "GBK";

    /**
     * Native device handle from SMS_OpenDevice; null means no device is open. It is set only in
     * _openDevice and cleared only after SMS_CloseDevice succeeds.
     */
    private Pointer deviceHandle = null;

    /**
     * Returns the raw field without the null check done by getDeviceHandle, so the result can be
     * null; fileEncrypt, the symTransform methods and the slot methods pass this value straight to
     * native calls.
     */
    public Pointer getDevHandle(){
        return deviceHandle;
    }

    /**
     * Converts a DER-encoded public key into the middleware's reference layout. The output goes
     * into a 1 MiB scratch buffer from getMaxMemory, and pRefPubLen carries that capacity in and
     * the written length out, so only the written bytes are copied back. bModuleLE is forwarded
     * unchanged.
     */
    @Override
    public byte[] ECCPub_der2Ref(int bModuleLE,byte[] pDerPub) throws JseException {
        ArgumentsUtil.JudgeArgumentsIsNull(pDerPub);

        Pointer pRefPub = getMaxMemory();

        try {
            IntByReference pRefPubLen = new IntByReference();
            // The capacity passed in equals the 1048576-byte buffer from getMaxMemory, which tells
            // the native side how much it may write.
            pRefPubLen.setValue(1048576);
            int ret = getSmesInstance().SMS_ECCPub_der2Ref(bModuleLE,pDerPub,
                    pDerPub.length, pRefPub, pRefPubLen);
            JudgeRet(ret);

            // Copies only the length the middleware reported; a reported length of 64, for
            // instance, yields a 64-byte array taken from the 1 MiB buffer.
            byte[] rst = pRefPub.getByteArray(0, pRefPubLen.getValue());

            return rst;
        } finally {
            if (pDerPub != null) {
                free(pRefPub);
            }
        }
    }

    /**
     * Shorthand that passes 0 as bModuleLE.
     */
    @Override
    public byte[] ECCPub_der2ref(byte[] derPub) throws JseException {
        return ECCPub_der2Ref(0, derPub);
    }

    /**
     * Reverse of ECCPub_der2Ref, with the same 1 MiB scratch buffer and the same in/out length
     * handling.
     */
    @Override
    public byte[] ECCPub_ref2Der(int bModuleLE,byte[] pRefPub) throws JseException {
        JudgeArguments(pRefPub);

        Pointer pDerPub = getMaxMemory();
        IntByReference pDerPubLen = new IntByReference();
        pDerPubLen.setValue(1048576);

        try {
            int ret = getSmesInstance().SMS_ECCPub_ref2Der(bModuleLE,pRefPub,
                    pRefPub.length,pDerPub, pDerPubLen);
            JudgeRet(ret);

            byte[] rst = pDerPub.getByteArray(0, pDerPubLen.getValue());

            return rst;
        } finally {
            if (pDerPub != null ) {
                free(pDerPub);
            }
        }
    }

    /**
     * Shorthand that passes 0 as bModuleLE.
     */
    @Override
    public byte[] ECCPub_ref2der(byte[] pRefPub) throws JseException {
        return ECCPub_ref2Der(0, pRefPub);
    }

    /**
     * Runs a key agreement between the local temporary key pair and the peer's public and
     * temporary public keys, with both identities. The null at index 2 of the convertArgument call
     * becomes an empty output structure, so every cast below depends on the argument order in that
     * call. The middleware writes the agreed key handle into a 2048-byte buffer, which is returned
     * as a KeyHandle, and all converted structures are freed afterwards.
     */
    @Override
    public com.brineza.jseapi.base.data.ptr.Pointer KAAExchangeKey(int ulCallerFlag, int algType, int keyType, ExchKeyParam local, byte[] pkiLocalId, ExchKeyParam peer, byte[] pkiPeerId) throws JseException {
        JudgeArguments(local, pkiLocalId, peer, pkiPeerId);
        Object[] args = convertArgument(pkiLocalId, pkiPeerId ,null, local.getTempPrivateKeyHandle(),
                local.getTempPubKeyHandle(),  peer.getPublicKey(), peer.getTempPubKey());
        // Indexes follow the convertArgument call above: 0 and 1 are the two ids, 2 is the output
        // slot, and 3 to 6 are the key parameters in order.
        PKI_DATA.ByValue pki_hLocalTempPriv = (PKI_DATA.ByValue)args[3];
        PKI_DATA.ByValue pki_hLocalTempPubKey = (PKI_DATA.ByValue)args[4];
        PKI_DATA.ByValue pki_peerPubKey = (PKI_DATA.ByValue)args[5];
        PKI_DATA.ByValue pki_peerTempPubKey = (PKI_DATA.ByValue)args[6];
        PKI_DATA.ByValue pki_localId = (PKI_DATA.ByValue)args[0];
        PKI_DATA.ByValue pki_peerId = (PKI_DATA.ByValue)args[1];
        PKI_DATA.ByReference pPki_hExchKey = (PKI_DATA.ByReference)args[2];
        // Fixed 2048-byte output; size tells the native call how much room value has.
        pPki_hExchKey.size = 2048;
        pPki_hExchKey.value  = new Memory(pPki_hExchKey.size);
        try {
            JudgeArguments(pki_localId, pki_peerId, pki_hLocalTempPriv, pki_hLocalTempPubKey, pki_peerPubKey, pki_peerTempPubKey);
            int ret = getSmesInstance().SMS_KAAExchangeKey(getDeviceHandle(), ulCallerFlag, algType, keyType, pki_hLocalTempPriv,
                    pki_hLocalTempPubKey, pki_localId, pki_peerPubKey, pki_peerTempPubKey, pki_peerId, pPki_hExchKey);
            JudgeRet(ret);
            // ByReference structures get only a null check here, because JudgeArguments applies
            // the content check to ByValue structures alone.
            JudgeArguments(pPki_hExchKey);
            KeyHandle rst = new KeyHandle(SystemHelper.PKIDATA2ByteArray(pPki_hExchKey));
            return rst;
        } finally {
            free(args);
        }
    }

    /**
     * Creates a temporary key pair for key agreement. Three 1024-byte output structures receive
     * the public key handle, the private key handle and the raw public key. getExchangeKeyData
     * then wraps them and also calls exportPubkey(keyUsage), so a successful result takes two
     * native calls and carries the device's public key for that usage as well.
     */
    @Override
    public ExchKeyParam KAA_GenTmpKeyPair(int keyUsage) throws JseException {
        Object[] args = convertArgument(null, null, null, null);
        PKI_DATA.ByReference pPki_hTmpPub = (PKI_DATA.ByReference)args[0];
        pPki_hTmpPub.size = 1024;
        pPki_hTmpPub.value = new Memory(pPki_hTmpPub.size);
        PKI_DATA.ByReference pPki_hTmpPriv = (PKI_DATA.ByReference)args[1];
        pPki_hTmpPriv.size = 1024;
        pPki_hTmpPriv.value = new Memory(pPki_hTmpPub.size);
        PKI_DATA.ByReference pPki_tmpPub = (PKI_DATA.ByReference)args[2];
        pPki_tmpPub.size = 1024;
        pPki_tmpPub.value = new Memory(pPki_hTmpPub.size);
        JudgeArguments(pPki_hTmpPub, pPki_hTmpPriv ,pPki_tmpPub);
        try {
            int ret = getSmesInstance().SMS_KAA_GenTmpKeyPair(getDeviceHandle(), pPki_hTmpPub, pPki_hTmpPriv, pPki_tmpPub);
            JudgeRet(ret);
            JudgeArguments(pPki_hTmpPub, pPki_hTmpPriv, pPki_tmpPub);
            ExchKeyParam rst = getExchangeKeyData(pPki_hTmpPub, pPki_hTmpPriv, pPki_tmpPub, keyUsage);
            return rst;
        } finally {
            free(pPki_hTmpPub, pPki_hTmpPriv ,pPki_tmpPub);
        }
    }

    /**
     * Exports a certificate from the USB key in two passes. The first call gets an empty
     * structure, and the size it leaves in pCert decides the buffer attached for the second call,
     * which fills it; the bytes are then parsed into a Cert.
     */
    @Override
    public Cert UK_ExportCert(int nTypeFlag) throws JseException {
        Object[] args = convertArgument(new Object[]{null});
        PKI_DATA.ByReference pCert = (PKI_DATA.ByReference)args[0];
        JudgeArguments(pCert);
        int ret = getSmesInstance().SMS_UK_ExportCert(getDeviceHandle(), nTypeFlag, pCert);
        JudgeRet(ret);

        // The buffer length is whatever size the first call left in the structure.
        pCert.value = new Memory(pCert.size);

        try {
            ret = getSmesInstance().SMS_UK_ExportCert(getDeviceHandle(), nTypeFlag, pCert);
            JudgeRet(ret);
            JudgeArguments(pCert);
            Cert rst = SystemHelper.PKIDATA2BrinezaCert(pCert);
            return rst;
        } finally {
            free(pCert);
        }
    }

    /**
     * Reads ulSize bytes of the named file starting at ulOffset. The buffer length is ulSize
     * narrowed to int, while the native call receives the full value as a NativeLong; ulSize 4096,
     * for example, allocates a 4096-byte buffer.
     */
    @Override
    public byte[] UK_ReadFile(String szFileName, int ulOffset, long ulSize) throws JseException {
        JudgeArguments(szFileName);

        Object[] args = convertArgument(new Object[]{null});
        PKI_DATA.ByReference pPki_data = (PKI_DATA.ByReference)args[0];
        JudgeArguments(pPki_data);
        pPki_data.size = (int)ulSize;
        pPki_data.value = new Memory(pPki_data.size);
        try {
            int ret = getSmesInstance().SMS_UK_ReadFile(getDeviceHandle(), szFileName, ulOffset, new NativeLong(ulSize), pPki_data);
            JudgeRet(ret);
            JudgeArguments(pPki_data);
            byte[] result = SystemHelper.PKIDATA2ByteArray(pPki_data);
            return result;
        } finally {
            free(pPki_data);
        }
    }

    /**
     * Writes pPkiData into the named file at ulOffset. Unlike JudgeRet, only a negative status
     * counts as an error here, and a zero or positive status is returned to the caller unchanged.
     */
    @Override
    public int UK_WriteFile(String szFileName, int ulOffset, byte[] pPkiData) throws JseException {
        JudgeArguments(szFileName, pPkiData);
        Object[] args = convertArgument(new Object[]{pPkiData});
        PKI_DATA.ByValue pki_data = (PKI_DATA.ByValue)args[0];
        JudgeArguments(pki_data);
        try {
            int ret = getSmesInstance().SMS_UK_WriteFile(getDeviceHandle(), szFileName, ulOffset, pki_data);
            if(ret < 0) {
                throw new JseException(JseErrorStrings.format(getErrorDesc(ret), ret));
            }
            return ret;
        } finally {
            free(pki_data);
        }
    }

    /**
     * Reads the key identifier into a 2046-byte buffer and decodes the returned bytes as GBK text.
     */
    @Override
    public String UK_getKeyId() throws JseException {
        Object[] args = convertArgument(new Object[]{null});
        PKI_DATA.ByReference pPki_keyId = (PKI_DATA.ByReference)args[0];
        pPki_keyId.size = 2046;
        pPki_keyId.value = new Memory(pPki_keyId.size);
        JudgeArguments(pPki_keyId);
        try {
            int ret = getSmesInstance().SMS_UK_getKeyId(getDeviceHandle(), pPki_keyId);
            JudgeRet(ret);
            JudgeArguments(pPki_keyId);
            // The lowercase name selects the same charset as CODE_GBK, since Java charset names
            // are case-insensitive.
            String s =  new String(SystemHelper.PKIDATA2ByteArray(pPki_keyId), "gbk");
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new JseException("string convert error");
        }finally {
            free(pPki_keyId);
        }
    }

    /**
     * Returns the retry count the middleware writes into the out parameter; the value is read only
     * after JudgeRet has accepted the status.
     */
    @Override
    public int UK_getRetryCount() throws JseException {
        IntByReference pLeftTime = new IntByReference();
        pLeftTime.setValue(0);
        int ret = getSmesInstance().SMS_UK_getRetryCount(getDeviceHandle(), pLeftTime);
        JudgeRet(ret);
        return pLeftTime.getValue();
    }

    /**
     * Calls xAsymDec with no key type, which selects SMS_AsymDecrypt.
     */
    @Override
    public byte[] asymDecrypt(byte[] indata) throws JseException {
        return xAsymDec(indata);
    }

    /**
     * Passes nTypeFlag as the single key type, so xAsymDec uses SMS_AsymDecrypt_withKeyType for
     * both of its passes.
     */
    @Override
    public byte[] asymDecrypt_withKeyType(int nTypeFlag, byte[] indata) throws JseException {
        return xAsymDec(indata, nTypeFlag);
    }

    /**
     * Encrypts indata under pk in two passes. The first SMS_AsymEncrypt call runs with an empty
     * output structure to learn the size, then a buffer of that size is attached and the same call
     * is repeated to produce the ciphertext.
     */
    @Override
    public byte[] asymEncrypt(PublicKey pk, byte[] indata) throws JseException {
        JudgeArguments(pk, indata);
        Object[] args = convertArgument(pk, indata, null);
        PKI_DATA.ByValue pkPki = (PKI_DATA.ByValue)args[0];
        PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue)args[1];
        PKI_DATA.ByReference outdataPki = (PKI_DATA.ByReference)args[2];
        try {
            JudgeArguments(pkPki, indataPki, outdataPki);
            int ret = getSmesInstance().SMS_AsymEncrypt(getDeviceHandle(), pkPki , indataPki, outdataPki);
            JudgeRet(ret);

            // Sized from the length the first call left in the structure.
            outdataPki.value = new Memory(outdataPki.size);

            ret = getSmesInstance().SMS_AsymEncrypt(getDeviceHandle(), pkPki , indataPki, outdataPki);
            JudgeRet(ret);

            JudgeArguments(outdataPki);

            return SystemHelper.PKIDATA2ByteArray(outdataPki);
        } finally {
            free(pkPki, indataPki, outdataPki);
        }
    }

    /**
     * Decodes Base64 in one native call, with the output buffer as long as the input; 8 input
     * characters, for example, get an 8-byte buffer for at most 6 decoded bytes.
     */
    @Override
    public byte[] base64Decode(byte[] indata) throws JseException {
        JudgeArguments(indata);
        Object[] args = convertArgument(indata, null);
        PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue)args[0];
        PKI_DATA.ByReference outdataPki = (PKI_DATA.ByReference)args[1];
        outdataPki.size = indata.length;//decoded data is never longer than the input
        outdataPki.value = new Memory(outdataPki.size);
        try {
            JudgeArguments(indataPki, outdataPki);
            int ret = getSmesInstance().SMS_Base64Decode(indataPki, outdataPki);
            JudgeRet(ret);
            return SystemHelper.PKIDATA2ByteArray(outdataPki);
        } finally {
            free(args);
        }
    }

    /**
     * Encodes in one native call. The output capacity is twice the input plus four, so 30 input
     * bytes get a 64-byte buffer while their Base64 form needs 40 characters.
     */
    @Override
    public byte[] base64Encode(byte[] indata) throws JseException {
        JudgeArguments(indata);
        Object[] args = convertArgument(indata, null);
        PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue)args[0];
        PKI_DATA.ByReference outdataPki = (PKI_DATA.ByReference)args[1];
        outdataPki.size = indata.length * 2 + 4;//设置多的size以免越界
        outdataPki.value = new Memory(outdataPki.size);
        try {
            JudgeArguments(indataPki, outdataPki);
            int ret = getSmesInstance().SMS_Base64Encode(indataPki, outdataPki);
            JudgeRet(ret);

            return SystemHelper.PKIDATA2ByteArray(outdataPki);
        } finally {
            free(args);
        }
    }

    /**
     * Closes the open device, or does nothing when none is open. The handle is cleared only after
     * SMS_CloseDevice succeeds, so after a failure it stays set and the close can be tried again.
     */
    @Override
    protected void _closeDevice() throws JseException {
        if(deviceHandle == null) {
            return;
        }
        int ret = getSmesInstance().SMS_CloseDevice(getDeviceHandle());
        JudgeRet(ret);

        deviceHandle = null;
    }

    /**
     * Passes transMode, the converted key and both file paths to SMS_ConvertFileProtect. The key
     * structure is the only native structure created here, so it is the only one freed.
     */
    @Override
    public void convertFileProtect(int transMode, SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
        JudgeArguments(symkey, pInFileName, pOutFileName);
        ByValue symkeyPkidata = SystemHelper.brinezaObject2PKIDATA(symkey);
        try {
            JudgeArguments(symkeyPkidata);
            int ret  = getSmesInstance().SMS_ConvertFileProtect(getDeviceHandle(), transMode, symkeyPkidata, pInFileName, pOutFileName);
            JudgeRet(ret);
        } finally {
            free(symkeyPkidata);
        }
    }



    /**
     * One-shot digest through xDigest; no key or public key is involved.
     */
    @Override
    public byte[] digest(byte[] indata) throws JseException {
        return xDigest(DigestType.Digest, indata, null, null);
    }

    /**
     * Completes a digest started with digestInit; the last chunk is hashed and the result is read
     * from a 1024-byte buffer in xDigestFinal.
     */
    @Override
    public byte[] digestFinal(Context pContext, byte[] indata) throws JseException {
        return xDigestFinal(pContext, indata ,DigestType.Digest);
    }

    /**
     * Starts a streaming digest; the returned Context must be passed to digestUpdate and
     * digestFinal.
     */
    @Override
    public Context digestInit() throws JseException {
        return xDigestInit();
    }

    /**
     * Feeds another chunk into the digest context; nothing comes back until digestFinal.
     */
    @Override
    public void digestUpdate(Context pContext, byte[] indata) throws JseException {
        xDigestUpdate(pContext, indata, DigestType.Digest);
    }

    /**
     * Unlike UK_ExportCert, this uses a single call with a fixed 5012-byte buffer instead of a
     * size-probing first call.
     */
    @Override
    public Cert exportCert(int nTypeFlag) throws JseException {
        Object[] args = convertArgument(new Object[]{null});
        PKI_DATA.ByReference pCert = (PKI_DATA.ByReference)args[0];
        pCert.size = 5012;
        pCert.value = new Memory(pCert.size);
        try {
            JudgeArguments(pCert);
            int ret = getSmesInstance().SMS_ExportCert(getDeviceHandle(), nTypeFlag, pCert);
            JudgeRet(ret);
            JudgeArguments(pCert);
            return SystemHelper.PKIDATA2BrinezaCert(pCert);
        } finally {
            free(pCert);
        }
    }

    /**
     * Exports the public key selected by nTypeFlag into a fixed 512-byte buffer and wraps it as a
     * PublicKey; KAA_GenTmpKeyPair also reaches this method through getExchangeKeyData.
     */
    @Override
    public PublicKey exportPubkey(int nTypeFlag) throws JseException {
        Object[] args = convertArgument(new Object[]{null});
        PKI_DATA.ByReference pubkey = (PKI_DATA.ByReference)args[0];
        pubkey.value  = new Memory(512);
        pubkey.size = 512;
        try {
            JudgeArguments(pubkey);
            int ret = getSmesInstance().SMS_ExportPubkey(getDeviceHandle(), nTypeFlag, pubkey);
            JudgeRet(ret);
            JudgeArguments(pubkey);
            return SystemHelper.PKIDATA2BrinezaPubkey(pubkey);
        } finally {
            free(pubkey);
        }
    }

    /**
     * Always throws JseException, as do fileDecrypt, fileEnc, fileHash, the two mail methods and
     * mountPin.
     */
    @Override
    public void fileDec(int encDevid, SymKey pkiSymkey, Cert pkiSenderSignCert, String inFile, String outFile) throws JseException {
        throw new JseException("this api is not supported");
    }

    @Override
    public void fileDecrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
        throw new JseException("this api is not supported");
    }

    @Override
    public void fileEnc(int encDevid, int signDevid, byte[] signDevPin, SymKey key, String inFile, String outFile) throws JseException {
        throw new JseException("this api is not supported");
    }

    /**
     * Unlike most methods, this neither runs JudgeArguments nor goes through getDeviceHandle; it
     * wraps symkey.getData() directly and passes the raw handle to SMS_FileEncrypt.
     */
    @Override
    public void fileEncrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
        ByValue sk = SystemHelper.byteArray2PKIByValue(symkey.getData());
        try {
            int ret =  getSmesInstance().SMS_FileEncrypt(getDevHandle(), sk, pInFileName, pOutFileName);
            JudgeRet(ret);
        } finally {
            free(sk);
        }
    }

    @Override
    public byte[] fileHash(String pInFileName) throws JseException {
        throw new JseException("this api is not supported");
    }

    /**
     * Shuts the middleware down, the counterpart of _initialize; a nonzero status goes through
     * JudgeRet.
     */
    @Override
    protected void _finalize() throws JseException {
        int ret = getSmesInstance().SMS_Finalize();
        JudgeRet(ret);
    }

    /**
     * Releases a key handle on the device. The handle's peer bytes are copied into a PKI_DATA
     * reference structure, and bPersistent is forwarded unchanged.
     */
    @Override
    public void freeKeyHandle(int bPersistent, com.brineza.jseapi.base.data.ptr.Pointer hKey) throws JseException {
        JudgeArguments(hKey);
        ByReference pPki_hKey = SystemHelper.byteArray2PKIByRefer(hKey.getPeerBytes());
        try {
            int ret = getSmesInstance().SMS_FreeKeyHandle(getDeviceHandle(), bPersistent, pPki_hKey);
            JudgeRet(ret);
        } finally {
            free(pPki_hKey);
        }
    }



    /**
     * Generates an asymmetric key pair protected by pkiProt under nProAlgType. The public and
     * private parts are written into two 2048-byte output structures and copied out as a PublicKey
     * and a PrivateKey by getKeyPair.
     */
    @Override
    public KeyPair genAsymKey(int nKeyType, int nProAlgType, Key pkiProt) throws JseException {
        JudgeArguments(pkiProt);
        Object[] args = convertArgument(pkiProt, null, null);
        ByValue pPki_prot = (ByValue)args[0];
        ByReference pPki_pub = (ByReference)args[1];
        pPki_pub.size = 2048;
        pPki_pub.value = new Memory(pPki_pub.size);
        ByReference pPki_priv = (ByReference)args[2];
        pPki_priv.size = 2048;
        pPki_priv.value = new Memory(pPki_pub.size);

        try {
            int ret = getSmesInstance().SMS_GenAsymKey(getDeviceHandle(), nKeyType, nProAlgType, pPki_prot, pPki_pub, pPki_priv);
            JudgeRet(ret);
            JudgeArguments(pPki_pub, pPki_priv);
            KeyPair keyPair = getKeyPair(pPki_pub, pPki_priv);
            return keyPair;
        } finally {
            free(pPki_prot, pPki_pub, pPki_priv);
        }
    }

    /**
     * Generates a symmetric key in two passes. The first SMS_GenKey call reports the size and the
     * second fills a buffer of that size; the bytes are returned as a SymKey.
     */
    @Override
    public Key genKey() throws JseException {
        Object[] args  = convertArgument(new Object[]{null});
        PKI_DATA.ByReference pKey = (PKI_DATA.ByReference)args[0];
        try {
            JudgeArguments(pKey);
            int ret = getSmesInstance().SMS_GenKey(getDeviceHandle(), pKey);
            JudgeRet(ret);
            pKey.value = new Memory(pKey.size);
            ret = getSmesInstance().SMS_GenKey(getDeviceHandle(), pKey);
            JudgeRet(ret);
            JudgeArguments(pKey);
            return _getKey(pKey);
        } finally {
            free(pKey);
        }
    }

    /**
     * Generates a key of genKeyType protected by pkiProt into a fixed 2048-byte buffer. The
     * declared return type is Key, but _getKey builds a SymKey.
     */
    @Override
    public Key genKey_withType(int genKeyType, Key pkiProt) throws JseException {
        JudgeArguments(pkiProt);
        Object[] args = convertArgument(pkiProt, null);
        ByValue pkiProtData = (ByValue)args[0];
        ByReference pKey = (ByReference)args[1];
        pKey.size = 2048;
        pKey.value = new Memory(pKey.size);
        try {
            int ret = getSmesInstance().SMS_GenKey_withType(getDeviceHandle(), genKeyType, pkiProtData, pKey);
            JudgeRet(ret);
            JudgeArguments(pKey);
            return _getKey(pKey);
        } finally {
            free(pkiProtData, pKey);
        }
    }

    /**
     * Asks the device for len random bytes; the buffer and its declared size both equal len, so 32
     * yields a 32-byte buffer.
     */
    @Override
    public byte[] genRandom(int len) throws JseException {
        Object[] args = convertArgument(new Object[]{null});
        PKI_DATA.ByReference random = (PKI_DATA.ByReference)args[0];
        random.value = new Memory(len);
        random.size = len;

        try {
            JudgeArguments(random);
            int ret  = getSmesInstance().SMS_GenRandom(getDeviceHandle(), len,  random);
            JudgeRet(ret);
            JudgeArguments(random);
            return SystemHelper.PKIDATA2ByteArray(random);
        } finally {
            free(random);
        }
    }

    /**
     * Extracts the DN into a 2048-byte buffer and decodes it as GBK. It calls SMS_GetDnFromCert
     * directly rather than through getXFromCert, so only one output buffer is allocated.
     */
    @Override
    public String getDnFromCert(Cert cert) throws JseException {
        Object[] args = convertArgument(cert, null);
        PKI_DATA.ByValue certPki = (PKI_DATA.ByValue) args[0];
        PKI_DATA.ByReference dn = (ByReference)args[1];
        dn.size = 2048;
        dn.value = new Memory(dn.size);
        try {
            JudgeArguments(certPki, dn);

            int ret = getSmesInstance().SMS_GetDnFromCert(certPki, dn);
            JudgeRet(ret);
            JudgeArguments(dn);
            try {
                return new String( SystemHelper.PKIDATA2ByteArray(dn), CODE_GBK);
            } catch (UnsupportedEncodingException e) {
                throw new JseException("string convert error");
            }
        } finally {
            free(certPki, dn);
        }
    }

    /**
     * Turns a middleware status code into text. It reads the deviceHandle field directly rather
     * than through getDeviceHandle, so it also runs while no device is open, as on the _openDevice
     * failure path. Its own failure is reported with the hex status instead of through JudgeRet,
     * which would call back into this method.
     */
    @Override
    public String getErrorDesc(int nErr) throws JseException {
        byte[]  pszErrBuf = new byte[1024];
        int ret = getSmesInstance().SMS_GetErrorDesc(deviceHandle, nErr, pszErrBuf, 1024);
        if(ret != 0 ) {
            throw new JseException(String.format("MiddleWare Error:0x%x", ret));
        }

        try {
            // The buffer holds zero-terminated text, and indexOfZero cuts at the first zero byte;
            // seven text bytes followed by zeros give a seven-character string.
            return new String(pszErrBuf,0, indexOfZero(pszErrBuf),CODE_GBK);
        } catch (UnsupportedEncodingException e) {
            throw new JseException("string convert error");
        }
    }

    /**
     * Fetches the handle of the key chosen by nKeyFlag into a 16-byte buffer and wraps the bytes
     * as a KeyHandle; importHMACKey uses the same 16-byte size.
     */
    @Override
    public KeyHandle getKeyHandle(int nKeyFlag) throws JseException {
        Object[] args = convertArgument(new Object[]{null});
        ByReference pPki_hKey = (ByReference)args[0];
        pPki_hKey.size = 16;
        pPki_hKey.value = new Memory(pPki_hKey.size);

        try {
            JudgeArguments(pPki_hKey);
            int ret = getSmesInstance().SMS_GetKeyHandle(getDeviceHandle(), nKeyFlag, pPki_hKey);
            JudgeRet(ret);
            JudgeArguments(pPki_hKey);
            return new KeyHandle(SystemHelper.PKIDATA2ByteArray(pPki_hKey));
        } finally {
            free(pPki_hKey);
        }
    }

    /**
     * Passes the certificate bytes as a plain array with their length and receives the public key
     * in a 1 MiB scratch buffer. pubLen starts at that capacity and comes back as the key length,
     * which bounds the copied bytes.
     */
    @Override
    public PublicKey getPubkeyFromBase64Cert(Cert pCert) throws JseException {
        JudgeArguments(pCert);

        byte[] cert = pCert.getData();
        Pointer pPubkey = getMaxMemory();
        try {
            IntByReference pubLen = new IntByReference(1048576);
            JudgeArguments(cert);
            int ret = getSmesInstance().SMS_GetPubkeyFromBase64Cert(cert, cert.length, pPubkey, pubLen);
            JudgeRet(ret);
            return new PublicKey(pPubkey.getByteArray(0, pubLen.getValue()));
        } finally {
            free(pPubkey);
        }

    }

    /**
     * Uses getXFromCert with CERT_PUBLICKEY, converts the first returned structure into a
     * PublicKey, and frees every returned structure even when the conversion throws.
     */
    @Override
    public PublicKey getPubkeyFromCert(Cert cert) throws JseException {
        ByReference[] rets = getXFromCert(cert, CertInfoType.CERT_PUBLICKEY);
        try {
            return getPubkey(rets[0]);
        } finally {
           for( ByReference pki : rets) {
                free(pki);
           }
        }
    }

    /**
     * Same flow as getPubkeyFromCert but for the serial number, decoded as GBK text.
     */
    @Override
    public String getSnFromCert(Cert cert) throws JseException {
        ByReference[] rets = getXFromCert(cert, CertInfoType.CERT_SN);
        try {
            try {
                return new String(SystemHelper.PKIDATA2ByteArray(rets[0]), CODE_GBK);
            } catch (UnsupportedEncodingException e) {
                throw new JseException("string convert error");
            }
        } finally {
            for( ByReference pki : rets) {
                free(pki);
            }
        }
    }

    /**
     * Gets the start and end validity strings through getXFromCert with CERT_VALIDDATE, which
     * returns two structures in that order. Because convertArgument copies each structure into a
     * byte array, the structures can be freed before the dates are parsed, and a DateRegion parse
     * failure becomes a JseException.
     */
    @Override
    public DateRegion getValidDateFromCert(Cert cert) throws JseException {
        ByReference[] rets = getXFromCert(cert, CertInfoType.CERT_VALIDDATE);
        // PKI_DATA entries map to byte arrays in convertArgument, so args holds copies of the
        // start and end bytes.
        Object[] args = convertArgument(rets[0], rets[1]);
        String start = null;
        String end = null;
        try {
            start = new String((byte[])args[0], CODE_GBK);
            end  = new String((byte[])args[1], CODE_GBK);
        } catch (UnsupportedEncodingException e) {
            throw new JseException("string convert error");
        }finally {
            free(rets);
        }

        try {
            return new DateRegion(start, end);
        } catch (ParseException e) {
            throw new JseException("date convert error");
        }
    }

    /**
     * Always throws JseException.
     */
    @Override
    public byte[] handleMailReceiverData(int encDevid, byte[] pSeed, Cert pReceiverCert, String pInFile, String pOutFile) throws JseException {
        throw new JseException("this api is not supported");
    }

    @Override
    public void handleMailSenderData(int encDevid, byte[] pSeed, String pInFile, String pOutFile) throws JseException {
        throw new JseException("this api is not supported");
    }

    /**
     * One-shot HMAC through xDigest; the HmacKey is converted to PKI_DATA inside xDigest.
     */
    @Override
    public byte[] hmac(HmacKey key, byte[] indata) throws JseException {
        return xDigest(DigestType.Hmac, indata, key, null);
    }

    /**
     * Completes an HMAC started with hmacInit, using the same final path as digestFinal but
     * calling SMS_HMACFinal.
     */
    @Override
    public byte[] hmacFinal(Context pContext, byte[] indata) throws JseException {
        return xDigestFinal(pContext, indata, DigestType.Hmac);
    }

    /**
     * Passing a key makes xDigestInit call SMS_HMACInit instead of SMS_DigestInit.
     */
    @Override
    public Context hmacInit(HmacKey key) throws JseException {
        return xDigestInit(key);
    }

    @Override
    public void hmacUpdate(Context pContext, byte[] indata) throws JseException {
        xDigestUpdate(pContext, indata, DigestType.Hmac);
    }

    /**
     * Supplying keyType switches xDigest to SMS_HMAC_withKeyType.
     */
    @Override
    public byte[] hmacWithKeyType(int keyType, HmacKey key, byte[] indata) throws JseException {
        return  xDigest(DigestType.Hmac, indata, key, null, keyType);
    }

    /**
     * Imports a certificate as nCertType; the converted certificate is freed through the args
     * array.
     */
    @Override
    public void importCert(int nCertType, Cert cert) throws JseException {
        JudgeArguments(cert);
        Object[] args = convertArgument(cert);
        ByValue pki_cert = (ByValue)args[0];
        try {
            JudgeArguments(pki_cert);
            int ret = getSmesInstance().SMS_ImportCert(getDeviceHandle(), nCertType, pki_cert);
            JudgeRet(ret);
        } finally {
            free(args);
        }
    }

    /**
     * Imports an HMAC key as nKeyType and returns the 16-byte handle the middleware writes.
     */
    @Override
    public KeyHandle importHMACKey(int nKeyType, HmacKey key) throws JseException {
        JudgeArguments(key);
        Object[] args = convertArgument(key, null);
        ByValue wrappedKey = (ByValue)args[0];
        ByReference pPki_hKey = (ByReference)args[1];

        pPki_hKey.size = 16;
        pPki_hKey.value = new Memory(pPki_hKey.size);

        try {
            JudgeArguments(wrappedKey, pPki_hKey);
            int ret = getSmesInstance().SMS_ImportHMACKey(getDeviceHandle(), nKeyType, wrappedKey, pPki_hKey);
            JudgeRet(ret);
            JudgeArguments(pPki_hKey);
            return new KeyHandle(SystemHelper.PKIDATA2ByteArray(pPki_hKey));
        } finally {
            free(args);
        }
    }

    /**
     * Delegates to xImportPrivkey, which calls SMS_TranPrivKey with an empty new protection key.
     */
    @Override
    public KeyHandle importPrivkey(PrivateKey pkiPriv, int nKeyType, int nProtAlgType, Key pkiProt) throws JseException {
        return xImportPrivkey(pkiPriv, nKeyType, nProtAlgType, pkiProt);
    }

    /**
     * Imports pk as nKeyType; the output structure is passed as created by convertArgument,
     * without a buffer attached beforehand.
     */
    @Override
    public KeyHandle importPubkey(int nKeyType, PublicKey pk) throws JseException {
        JudgeArguments(pk);
        Object[] args = convertArgument(pk, null);
        ByValue pkPki = (ByValue)args[0];
        ByReference keyHandlePki = (ByReference)args[1];
        try {
            JudgeArguments(pkPki, keyHandlePki);
            int ret = getSmesInstance().SMS_ImportPubkey(getDeviceHandle(), nKeyType,
                    pkPki, keyHandlePki);
            JudgeRet(ret);
            JudgeArguments(keyHandlePki);
            return new KeyHandle(SystemHelper.PKIDATA2ByteArray(keyHandlePki));
        } finally {
            free(args);
        }
    }

    /**
     * Initializes the middleware; a nonzero status is reported only by its number, without asking
     * getErrorDesc for a description.
     */
    @Override
    protected void _initialize() throws JseException {
        int ret = getSmesInstance().SMS_Initlize();
        if(ret != 0) {
            throw new JseException("intialize exception: "+ ret);
        }
    }

    /**
     * Reports whether device devId is present: status 0 means present and any other status means
     * absent, so native errors never raise an exception here.
     */
    @Override
    public boolean isDevIn(int devId) throws JseException {
        int ret = getSmesInstance().SMS_IsDevIn(devId);
        if(ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * Logs into the open device with the PIN wrapped as a PKI_DATA value.
     */
    @Override
    protected void _loginDevice(byte[] pinData) throws JseException {
        JudgeArguments(pinData);
        Object[] args = convertArgument(pinData);
        ByValue pinPkiData = (ByValue)args[0];
        try {
            JudgeArguments(pinPkiData);
            int ret = getSmesInstance().SMS_LoginDevice(getDeviceHandle(), pinPkiData);
            JudgeRet(ret);
        } finally {
            free(args);
        }
    }

    /**
     * Logs into the open device for a named application; both the name and the PIN are converted
     * to PKI_DATA values and freed afterwards.
     */
    @Override
    protected void _loginDevice_withApp(byte[] pkiAppName, byte[] pkiPin) throws JseException {
        JudgeArguments(pkiAppName, pkiPin);
        Object[] args = convertArgument(pkiAppName, pkiPin);
        PKI_DATA.ByValue AppNamePkiData = (ByValue)args[0];
        PKI_DATA.ByValue pinPkiData = (ByValue)args[1];
        try {
            JudgeArguments(AppNamePkiData, pinPkiData);
            int ret = getSmesInstance().SMS_LoginDevice_withApp(getDeviceHandle(),AppNamePkiData, pinPkiData);
            JudgeRet(ret);
        } finally {
            free(args);
        }

    }

    /**
     * Logs into a USB key container. Both values go as raw arrays with explicit lengths, and the
     * container name is encoded with the platform default charset by String.getBytes().
     */
    @Override
    protected void _loginUsbKey(String container, byte[] pin) throws JseException {
        JudgeArguments(container, pin);
        byte[] containerData = container.getBytes();
        int ret = getSmesInstance().SMS_LoginUsbKey(getDeviceHandle(), containerData, containerData.length, pin,pin.length);
        JudgeRet(ret);
    }

    /**
     * Changes the PIN from oldPin to newPin; both are converted to PKI_DATA values and freed
     * afterwards.
     */
    @Override
    public void modifyPin(byte[] oldPin, byte[] newPin) throws JseException {
        JudgeArguments(oldPin, newPin);
        Object[] args = convertArgument(oldPin, newPin);
        ByValue oldpinData = (ByValue)args[0];
        ByValue newpinData = (ByValue)args[1];
        try {
            int ret = getSmesInstance().SMS_ModifyPin(getDeviceHandle(), oldpinData, newpinData);
            JudgeRet(ret);
        } finally {
            free(args);
        }
    }

    @Override
    public void mountPin(byte[] pin) throws JseException {
        throw new JseException("this api is not supported");
    }

    /**
     * Opens device devId and stores the returned handle. While a handle is held the call does
     * nothing, even for a different devId, so switching devices needs _closeDevice first.
     */
    @Override
    protected void _openDevice(int devId) throws JseException {
        if(deviceHandle == null) {
            PointerByReference ppDevice = new PointerByReference();
            int ret = getSmesInstance().SMS_OpenDevice(devId, ppDevice);
            if(ret != 0 ) {
                // getErrorDesc can run here because it reads the still-null field directly instead
                // of calling getDeviceHandle.
                throw new JseException(getErrorDesc(ret)+ ":" + ret);
            }
            // The native call writes the new handle into ppDevice's slot, and getValue reads it
            // back for all later calls.
            this.deviceHandle = ppDevice.getValue();
        }
    }

    /**
     * Sets the algorithm for setalgType from the OID bytes in pkiOid.
     */
    @Override
    public void setAlg(int setalgType, byte[] pkiOid) throws JseException {
        JudgeArguments(pkiOid);
        Object[] args = convertArgument(pkiOid);
        ByValue pki_oid = (ByValue)args[0];
        try {
            JudgeArguments(pki_oid);
            int ret = getSmesInstance().SMS_SetAlg(getDeviceHandle(), setalgType, pki_oid);
            JudgeRet(ret);
        } finally {
            free(pki_oid);
        }

    }

    /**
     * Signs inData with SMS_Signture through xDigest; no key is passed from Java.
     */
    @Override
    public byte[] signature(byte[] inData) throws JseException {
        return xDigest(DigestType.Signature, inData, null, null);
    }

    /**
     * Supplying a key type makes xDigest call SMS_Signture_withKeyType.
     */
    @Override
    public byte[] signature_withKeyType(int nTypeFlage, byte[] inData) throws JseException {
        return  xDigest(DigestType.Signature, inData, null,null, nTypeFlage);
    }

    /**
     * Signs with a public key and key type through SMS_SigntureForCA; this is the one xDigest case
     * that must have keyTypes, and this method always supplies it.
     */
    @Override
    public byte[] signtureForCA(int nKeyType, PublicKey pk, byte[] inData) throws JseException {
        return xDigest(DigestType.SignatureForCA, inData , null, pk, nKeyType);
    }

    /**
     * Signs inData with a private key given in data form, optionally protected by pkiProt under
     * nProtAlgType. A null pkiProt reaches the native call as a null structure, and free skips it.
     * The signature is read from a 2048-byte output buffer.
     */
    @Override
    public byte[] signture_withPriv(PrivateKey pkiPriv, int nProtAlgType, Key pkiProt, byte[] inData) throws JseException {

        JudgeArguments(pkiPriv, inData);
        ByValue inD = SystemHelper.byteArray2PKIByValue(inData);
        ByValue priv = SystemHelper.byteArray2PKIByValue(pkiPriv.getData());
        ByValue prot = null;
        if(pkiProt != null) {
            prot = SystemHelper.byteArray2PKIByValue(pkiProt.getData());
        }

        ByReference pOutData = new ByReference();
        pOutData.size = 2048;
        pOutData.value = new Memory(pOutData.size);
        try {
            int ret = getSmesInstance().SMS_Signture_withPriv(getDeviceHandle(), priv, nProtAlgType,
                    prot, inD, pOutData);
            JudgeRet(ret);
            return SystemHelper.PKIByRefer2ByteArray(pOutData);
        } finally {
            free(inD, priv, prot, pOutData);
        }

    }

    @Override
    public byte[] symDecrypt(SymKey symKey, byte[] indata) throws JseException {
        // One-shot decryption through xSymEncDec, which sizes the output with a probing first
        // call.
        return xSymEncDec(EncDecType.Dec, symKey, indata);
    }

    /**
     * Final decryption step; symInfo must come from symDecyrptInit.
     */
    @Override
    public byte[] symDecryptFinal(SymContext symInfo, byte[] indata) throws JseException {
        return xEncDecUpateFinal(EncDecType.DecFinal, symInfo, indata);
    }

    /**
     * Decrypts one chunk using the handle and context held in symInfo.
     */
    @Override
    public byte[] symDecryptUpate(SymContext symInfo, byte[] indata) throws JseException {
        return xEncDecUpateFinal(EncDecType.DecUpdate, symInfo, indata);
    }

    /**
     * Starts streaming decryption; the returned SymContext bundles the key handle and the context
     * that the update and final calls need.
     */
    @Override
    public SymContext symDecyrptInit(SymKey symkey) throws JseException {
        return xEncDecInit(EncDecType.Dec, symkey);
    }

    /**
     * One-shot encryption through xSymEncDec.
     */
    @Override
    public byte[] symEncrypt(SymKey symKey, byte[] indata) throws JseException {
        return xSymEncDec(EncDecType.Enc, symKey, indata);
    }

    /**
     * Final encryption step; symInfo must come from symEncryptInit.
     */
    @Override
    public byte[] symEncryptFinal(SymContext symInfo, byte[] indata) throws JseException {
        return  xEncDecUpateFinal(EncDecType.EncFinal, symInfo, indata);
    }

    /**
     * Starts streaming encryption and returns the key handle and context as a SymContext.
     */
    @Override
    public SymContext symEncryptInit(SymKey symkey) throws JseException {
        return xEncDecInit(EncDecType.Enc, symkey);
    }

    /**
     * Encrypts one chunk using the handle and context held in symInfo.
     */
    @Override
    public byte[] symEncryptUpate(SymContext symInfo, byte[] indata) throws JseException {
        return xEncDecUpateFinal(EncDecType.EncUpdate, symInfo, indata);
    }

    /**
     * Calls xTranKey without a key code, so SMS_TranKey is used rather than
     * SMS_TranKey_withKeyCode.
     */
    @Override
    public SymKey tranKey(Key transferingKey, SymKey key) throws JseException {
        return xTranKey(transferingKey, key);
    }

    /**
     * Re-protects a private key: key, protected by oldProtKey, is handed to SMS_TranPrivKey with
     * newProtKey, and the returned handle is wrapped. Index 3 of the converted arguments is the
     * output structure.
     */
    @Override
    public KeyHandle tranPrivKey(Key oldProtKey, PrivateKey key, Key newProtKey) throws JseException {
        JudgeArguments(oldProtKey, key, newProtKey);
        Object[] args = convertArgument(oldProtKey, key, newProtKey, null);
        ByValue oldProtKeyPki = (ByValue)args[0];
        ByValue keyPki = (ByValue)args[1];
        ByValue newProtKeyPki = (ByValue)args[2];
        ByReference keyHandlPki = (ByReference)args[3];
        try {
            JudgeArguments(oldProtKeyPki, keyPki, newProtKeyPki, keyHandlPki);
            int ret = getSmesInstance().SMS_TranPrivKey(getDeviceHandle(), oldProtKeyPki, keyPki, newProtKeyPki, keyHandlPki);
            JudgeRet(ret);
            JudgeArguments(keyHandlPki);
            return new KeyHandle(SystemHelper.PKIDATA2ByteArray(keyHandlPki));
        } finally {
            free(args);
        }
    }

    /**
     * Verifies sign over srcData with pubKey. It returns true only when the status is 0; any other
     * status throws through JudgeRet, so false is never returned.
     */
    @Override
    public boolean verify(PublicKey pubKey, byte[] srcData, byte[] sign) throws JseException {
        JudgeArguments(pubKey, srcData, sign);
        Object[] args  = convertArgument(pubKey, srcData, sign);
        ByValue pubKeyPki = (ByValue)args[0];
        ByValue srcDataPki = (ByValue)args[1];
        ByValue signPki = (ByValue)args[2];
        try {
            JudgeArguments(pubKeyPki, srcDataPki, signPki);
            int ret = getSmesInstance().SMS_Verify(getDeviceHandle(), pubKeyPki, srcDataPki, signPki);
            JudgeRet(ret);
        } finally {
            free(args);
        }
        return true;
    }

    /**
     * Verifies a root certificate; as with verify, a failure throws and the method returns only
     * true.
     */
    @Override
    public boolean verifyCARootCert(Cert cert) throws JseException {
        JudgeArguments(cert);
        Object[] args = convertArgument(cert);
        ByValue certPki = (ByValue)args[0];
        try {
            JudgeArguments(certPki);
            int ret = getSmesInstance().SMS_VerifyCARootCert(getDeviceHandle(), certPki);
            JudgeRet(ret);
        } finally {
            free(args);
        }
        return true;
    }

    /**
     * Verifies cert against chain and crl; a failure throws and the method returns only true.
     */
    @Override
    public boolean verifyCert(Cert cert, Chain chain, CRL crl) throws JseException {
        JudgeArguments(cert, chain, crl);
        Object[] args = convertArgument(cert, chain, crl);
        ByValue certPki = (ByValue)args[0];
        ByValue chainPki = (ByValue)args[1];
        ByValue crlPki = (ByValue)args[2];
        try {
            JudgeArguments(certPki, chainPki, crlPki);
            int ret = getSmesInstance().SMS_VerifyCert(getDeviceHandle(), certPki, chainPki, crlPki);
            JudgeRet(ret);
        } finally {
            free(args);
        }
        return true;
    }

    /**
     * Null-checked accessor used by most native calls; it throws NullPointerException with a hint
     * to open the device when no handle is stored.
     */
    private Pointer getDeviceHandle() {
        if(deviceHandle == null){
            throw new NullPointerException("DeviceHandle is null, please call OpenDevice method");
        }
        return deviceHandle;
    }

    /**
     * Allocates a 1 MiB (1048576-byte) scratch buffer; the ECC conversions and
     * getPubkeyFromBase64Cert pair it with a length value of the same number.
     */
    private Pointer getMaxMemory( ) {
        return new Memory(1048576L);
    }



    /**
     * Copies the three outputs of SMS_KAA_GenTmpKeyPair into Java objects. The two handles become
     * data-layer Pointers, the raw public key becomes a PublicKey, and exportPubkey(keyUsage)
     * supplies the fourth field; all three structures are checked with JudgePkiDatas before
     * copying.
     */
    private ExchKeyParam getExchangeKeyData(PKI_DATA.ByReference pPki_hTmpPub, PKI_DATA.ByReference pPki_hTmpPriv, PKI_DATA.ByReference pPki_tmpPub, int keyUsage ) throws JseException {
        ArgumentsUtil.JudgePkiDatas(pPki_hTmpPub, pPki_hTmpPriv, pPki_tmpPub);
        com.brineza.jseapi.base.data.ptr.Pointer hTmpPub = new com.brineza.jseapi.base.data.ptr.Pointer( SystemHelper.PKIDATA2ByteArray(pPki_hTmpPub));
        com.brineza.jseapi.base.data.ptr.Pointer hTmpPriv = new com.brineza.jseapi.base.data.ptr.Pointer(SystemHelper.PKIDATA2ByteArray(pPki_hTmpPriv));
        PublicKey tmpPub  = new PublicKey( SystemHelper.PKIDATA2ByteArray(pPki_tmpPub));
        ExchKeyParam exchangeKeyData = new ExchKeyParam(hTmpPub, hTmpPriv,   tmpPub, exportPubkey(keyUsage));
        return exchangeKeyData;
    }

    /**
     * Status 0 means success; any other status becomes a JseException combining the description
     * from getErrorDesc with the code, formatted by JseErrorStrings.
     */
    private void JudgeRet(int ret) throws JseException {
        if(ret != 0) {
            throw new JseException(JseErrorStrings.format(getErrorDesc(ret), ret));
        }
    }

    /**
     * Maps each argument to its native or Java form by type and keeps positions, so callers can
     * cast by index. byte[] becomes a PKI_DATA value and null becomes an empty ByReference output
     * slot. Context or KeyHandle becomes a JNA pointer, other Data or data-layer Pointer objects
     * become PKI_DATA, a JNA pointer becomes a data-layer Pointer, and a PKI_DATA becomes a copied
     * byte array. Any other type leaves null at that index.
     */
    private Object[] convertArgument(Object... args) {
        Object[] rets = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if(arg instanceof byte[]) {
                rets[i] = SystemHelper.byteArray2PKIByValue((byte[]) arg);
            }else if(arg == null) {
                // An empty reference structure; callers either set size and value themselves or
                // let a probing native call report the size.
                rets[i] = new ByReference();

            }else if(arg instanceof Context || arg instanceof KeyHandle) {
                // Context and KeyHandle are tested before the general data-layer Pointer branch,
                // so they become raw JNA pointers for the streaming calls rather than PKI_DATA
                // structures.
                rets[i] = SystemHelper.BrinezaPointer2JnaPointer((com.brineza.jseapi.base.data.ptr.Pointer)arg);
            }else if(arg instanceof Data || arg instanceof com.brineza.jseapi.base.data.ptr.Pointer) {

                rets[i] = SystemHelper.brinezaObject2PKIDATA(arg);
            }else if(arg instanceof com.sun.jna.Pointer) {
                rets[i] = SystemHelper.JnaPointer2BrinezaPointer((com.sun.jna.Pointer)arg);
            }else if (arg instanceof PKI_DATA) {
                rets[i] = SystemHelper.PKIDATA2ByteArray((PKI_DATA)arg);
            }
        }
        return rets;
    }

    /**
     * ByValue structures get the content check of ArgumentsUtil.JudgePkiDatas; everything else,
     * including ByReference structures and JNA pointers, gets only JudgeArgumentsIsNull.
     */
    private void JudgeArguments(Object... args) {
        for (int i = 0; i < args.length; i++ ) {
            if(args[i] instanceof ByValue) {
                ArgumentsUtil.JudgePkiDatas((PKI_DATA) args[i]);
            }else {
                ArgumentsUtil.JudgeArgumentsIsNull(args[i]);
            }
        }
    }

    /**
     * Copies the public and private output structures into a KeyPair.
     */
    private KeyPair getKeyPair(ByReference pub, ByReference priv) {
        PublicKey publicKey = getPubkey(pub);
        PrivateKey privateKey = getPrivkey(priv);
        return new KeyPair(publicKey, privateKey);
    }
    /**
     * Copies a key structure's bytes into a new SymKey.
     */
    private SymKey _getKey(ByReference keyPki) {
        byte[] keyBytes = pKIDATARef2Bytes(keyPki);
        SymKey key = new SymKey(keyBytes);
        return key;
    }

    /**
     * Copies a key structure's bytes into a new PublicKey.
     */
    private PublicKey getPubkey(ByReference keyPki) {
        byte[] keyBytes = pKIDATARef2Bytes(keyPki);
        PublicKey key = new PublicKey(keyBytes);
        return key;
    }

    /**
     * Copies a key structure's bytes into a new PrivateKey.
     */
    private PrivateKey getPrivkey(ByReference keyPki) {
        byte[] keyBytes = pKIDATARef2Bytes(keyPki);
        PrivateKey key = new PrivateKey(keyBytes);
        return key;
    }

    /**
     * Relies on convertArgument mapping a PKI_DATA to its byte array, then null-checks that array.
     */
    private byte[] pKIDATARef2Bytes(ByReference keyPki) {
        Object[] args = convertArgument(keyPki);
        byte[] keyBytes = (byte[])args[0];
        JudgeArguments(keyBytes);
        return keyBytes;
    }

    /**
     * Returns the shared JNA binding instance through which every native call in this class goes.
     */
    private SmesInterface getSmesInstance() {
        return SmesInterface.INSTANCE;
    }

    /**
     * Runs one certificate query chosen by type and returns its output structures. CERT_DN,
     * CERT_SN and CERT_PUBLICKEY return one, while CERT_VALIDDATE returns two in start, end order.
     * Both 2048-byte buffers are allocated up front whatever the type. The caller frees the
     * returned structures.
     */
    private ByReference[] getXFromCert(Cert cert, CertInfoType type) throws JseException {
        JudgeArguments(cert);
        Object[] args = convertArgument(cert, null, null);
        ByValue pCert = (ByValue)args[0];
        ByReference pki1 = (ByReference)args[1];
        pki1.size = 2048;
        pki1.value = new Memory(pki1.size);
        ByReference pki2 = (ByReference)args[2];
        pki2.size = 2048;
        pki2.value = new Memory(pki2.size);


        JudgeArguments(pCert, pki1, pki2);
        // Each case returns, so execution reaches the throw below only for a type that has no
        // case.
        int ret = -1;

        switch(type) {
            case CERT_DN:
                ByReference[] pkis = new ByReference[1];
                ret = getSmesInstance().SMS_GetDnFromCert(pCert, pki1);
                JudgeRet(ret);
                pkis[0] = pki1;
                return  pkis;
            case CERT_SN:
                ByReference[] pkis1 = new ByReference[1];
                ret = getSmesInstance().SMS_GetSnFromCert(pCert, pki1);
                JudgeRet(ret);
                pkis1[0] = pki1;
                return  pkis1;
            case CERT_PUBLICKEY:
                ByReference[] pkis2 = new ByReference[1];
                ret = getSmesInstance().SMS_GetPubkeyFromCert(pCert, pki1);
                JudgeRet(ret);
                pkis2[0] = pki1;
                return  pkis2;
            case CERT_VALIDDATE:
                ByReference[] pkis3 = new ByReference[2];
                ret = getSmesInstance().SMS_GetValidDateFromCert(pCert, pki1, pki2);
                JudgeRet(ret);
                pkis3[0] = pki1;
                pkis3[1] = pki2;
                return  pkis3;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Shared final step for digest and HMAC. It feeds indata and reads the result from a 1024-byte
     * buffer, and the context arrives as a JNA pointer because convertArgument maps Context that
     * way.
     */
    private byte[] xDigestFinal(Context pContext, byte[] indata, DigestType type) throws JseException {
        JudgeArguments(pContext, indata);
        Object[] args = convertArgument(pContext, indata, null);
        Pointer contextPointer = (Pointer)args[0];
        ByValue indataPki = (ByValue)args[1];
        ByReference outDataPki = (ByReference)args[2];
        outDataPki.size = 1024;
        outDataPki.value = new Memory(outDataPki.size);

        try {
            JudgeArguments(contextPointer, indataPki, outDataPki);
            int ret = -1;
            switch(type) {
                case Digest:ret = getSmesInstance().SMS_DigestFinal(getDeviceHandle(),
                        contextPointer, indataPki, outDataPki);break;
                case Hmac:ret = getSmesInstance().SMS_HMACFinal(getDeviceHandle(),
                        contextPointer, indataPki, outDataPki);break;
                // Only Digest and Hmac have streaming forms; the signature types are rejected
                // here.
                default: throw new IllegalArgumentException();
            }
            JudgeRet(ret);
            return SystemHelper.PKIDATA2ByteArray(outDataPki);
        } finally {
           free(args);
        }

    }

    /**
     * With no key this starts a plain digest; with a key it starts an HMAC, and any keys after the
     * first are ignored. The native call writes the context pointer into ppContext, and its
     * numeric value is read back from that slot to build the Context.
     */
    private Context xDigestInit(HmacKey... hmackeys) throws JseException {
        PointerByReference ppContext = new PointerByReference();
        int ret = -1;
        if(hmackeys.length == 0) {
            ret = getSmesInstance().SMS_DigestInit(getDeviceHandle(), ppContext);
        }else {
            HmacKey hmacKey = hmackeys[0];
            JudgeArguments(hmacKey);
            Object[] args = convertArgument(hmacKey);
            PKI_DATA.ByValue key = (PKI_DATA.ByValue)args[0];
            try {
                JudgeArguments(key);
                ret = getSmesInstance().SMS_HMACInit(getDeviceHandle(), key, ppContext);
            } finally {
                free(args);
            }
        }
        JudgeRet(ret);

        // getPointer() is the address of the slot itself, so getNativeLong(0) reads the stored
        // pointer value; a context at address 0x7f00, for example, becomes Context(0x7f00).
        return new Context(ppContext.getPointer().getNativeLong(0).longValue());
    }

    /**
     * Shared update step for digest and HMAC. The Context becomes a JNA pointer through
     * convertArgument, and no output is produced.
     */
    private void xDigestUpdate(Context context, byte[] indata, DigestType type) throws JseException {
        JudgeArguments(context, indata);
        Object[] args = convertArgument(context, indata, null);
        Pointer contextPointer = (Pointer)args[0];
        ByValue indataPki = (ByValue)args[1];
        try {
            JudgeArguments(contextPointer, indataPki);
            int ret = -1;
            switch(type) {
                case Digest: ret = getSmesInstance().SMS_DigestUpdate(getDeviceHandle(), contextPointer, indataPki);break;
                case Hmac: ret = getSmesInstance().SMS_HMACUpdate(getDeviceHandle(), contextPointer, indataPki);break;
                default: throw new IllegalArgumentException();
            }
            JudgeRet(ret);
        } finally {
            free(args);
        }
    }

    /**
     * One-shot digest, HMAC or signature over indata into a 512-byte output buffer. An optional
     * key type picks the key-type variant for Hmac and Signature, while SignatureForCA always
     * reads keyTypes[0], so its caller must pass one. key is used only for Hmac and pk only for
     * SignatureForCA.
     */
    private byte[] xDigest(DigestType type, byte[] indata, HmacKey key, PublicKey pk, int... keyTypes) throws JseException {
        JudgeArguments(indata);

        Object[] args = convertArgument(indata, null);
        ByValue indataPki = (ByValue)args[0];
        ByReference outdata = (ByReference)args[1];
        outdata.value = new Memory(512);
        outdata.size = 512;
        try {
            JudgeArguments(indataPki, outdata);
            int ret = -1;
            switch(type) {
                case Digest:ret = getSmesInstance().SMS_Digest(getDeviceHandle(), indataPki ,outdata);break;
                case Hmac: {
                    JudgeArguments(key);
                    Object[] args2 = convertArgument(key);
                    ByValue hmacKey = (ByValue) args2[0];
                    JudgeArguments(hmacKey);
                    // An empty varargs array selects the variant without a key type.
                    if(keyTypes.length == 0){
                        ret = getSmesInstance().SMS_HMAC(getDeviceHandle(), hmacKey, indataPki, outdata); break;
                    }else {
                        int keyType = keyTypes[0];
                        ret = getSmesInstance().SMS_HMAC_withKeyType(getDeviceHandle(),keyType, hmacKey, indataPki, outdata); break;
                    }
                }
                case Signature:
                    if(keyTypes.length == 0) {
                        ret = getSmesInstance().SMS_Signture(getDeviceHandle(), indataPki, outdata);break;
                    }else {
                        int keyType = keyTypes[0];
                        ret = getSmesInstance().SMS_Signture_withKeyType(getDeviceHandle(), keyType, indataPki, outdata);break;
                    }
                case SignatureForCA: {
                    JudgeArguments(pk);
                    Object[] args2 = convertArgument(pk);
                    ByValue pubkey = (ByValue)args2[0];
                    JudgeArguments(pubkey);
                    int keyType = keyTypes[0];
                    ret = getSmesInstance().SMS_SigntureForCA(getDeviceHandle(),keyType, pubkey, indataPki, outdata);
                    break;
                }
                default:
                    throw new IllegalArgumentException();
            }
            JudgeRet(ret);
            return SystemHelper.PKIDATA2ByteArray(outdata);
        } finally {
            free(args);
        }
    }

    /**
     * Selects the native function family in xDigest; Digest and Hmac also select the streaming
     * calls in xDigestUpdate and xDigestFinal.
     */
    private enum DigestType{
        Digest,
        Hmac,
        Signature,
        SignatureForCA
    }

    /**
     * Imports a private key by reusing SMS_TranPrivKey. prot must be a data-layer Pointer or a
     * Key; null or any other type throws IllegalArgumentException before any native structure is
     * created.
     */
    private KeyHandle xImportPrivkey(PrivateKey pkiPriv, int nKeyType, int nProtAlgType, Object prot) throws JseException {
        if( !(prot instanceof com.brineza.jseapi.base.data.ptr.Pointer) && !(prot instanceof Key)) {
            throw new IllegalArgumentException();
        }
        Object[] args = convertArgument(prot, pkiPriv, null);
        ByValue protPki = (ByValue)args[0];
        ByValue privPki = (ByValue)args[1];
        ByReference keyHandlPki = (ByReference)args[2];
        try {
            JudgeArguments(protPki, privPki, keyHandlPki);
            // no new protection key: the private key stays on the device under the returned handle
            int ret = getSmesInstance().SMS_TranPrivKey(getDeviceHandle(), protPki, privPki, new ByValue(), keyHandlPki);
            JudgeRet(ret);
            JudgeArguments(keyHandlPki);
            return new KeyHandle(SystemHelper.PKIDATA2ByteArray(keyHandlPki));
        } finally {
            free(args);
        }
    }

    /**
     * One-shot symmetric encryption or decryption in two passes. The first call with an empty
     * output reports the size, a buffer of that size is attached, and the call repeats; only Enc
     * and Dec are accepted.
     */
    private byte[] xSymEncDec(EncDecType type, SymKey symKey, byte[] indata) throws JseException {
        JudgeArguments(symKey, indata);
        Object[] args = convertArgument(symKey, indata, null);
        ByValue symKeyPki = (ByValue)args[0];
        ByValue indataPki = (ByValue)args[1];
        ByReference outdata = (ByReference)args[2];

        try {
            JudgeArguments(symKeyPki, indataPki, outdata);
            int ret = -1;
            switch(type) {
                case Enc:ret = getSmesInstance().SMS_SymEncrypt(getDeviceHandle(), symKeyPki, indataPki, outdata);
                    JudgeRet(ret);
                    outdata.value = new Memory(outdata.size);
                    ret = getSmesInstance().SMS_SymEncrypt(getDeviceHandle(), symKeyPki, indataPki, outdata);
                    break;
                case Dec: ret = getSmesInstance().SMS_SymDecrypt(getDeviceHandle(),
                        symKeyPki, indataPki, outdata);
                    JudgeRet(ret);
                    outdata.value = new Memory(outdata.size);
                    ret = getSmesInstance().SMS_SymDecrypt(getDeviceHandle(),
                            symKeyPki, indataPki, outdata);
                    break;
                default:throw new IllegalArgumentException();
            }
            JudgeRet(ret);
            JudgeArguments(outdata);
            return SystemHelper.PKIDATA2ByteArray(outdata);
        } finally {
            free(args);
        }
    }

    /**
     * Enc and Dec select the one-shot and init paths, while the Update and Final values select the
     * streaming calls in xEncDecUpateFinal.
     */
    private enum EncDecType {
        Enc,
        EncUpdate,
        EncFinal,
        Dec,
        DecUpdate,
        DecFinal
    }

    /**
     * Starts streaming encryption or decryption. The native call writes a key handle and a context
     * into two pointer slots, whose values are read back as native longs and bundled into a
     * SymContext for the later update and final calls.
     */
    private SymContext xEncDecInit(EncDecType type, SymKey key) throws JseException {
        JudgeArguments(key);
        Object[] args = convertArgument(key, null);
        ByValue keyPki = (ByValue)args[0];
        ByReference outdata = (ByReference)args[1];

        try {
            JudgeArguments(keyPki, outdata);
            PointerByReference pphSymkey = new PointerByReference();
            PointerByReference ppContext = new PointerByReference();
            int ret = -1;
            switch(type) {
                case Enc: ret = getSmesInstance().SMS_SymEncryptInit(getDeviceHandle(), keyPki, pphSymkey,  ppContext);break;
                case Dec: ret = getSmesInstance().SMS_SymDecyrptInit(getDeviceHandle(), keyPki, pphSymkey,  ppContext);break;
                default:throw new IllegalArgumentException();
            }
            JudgeRet(ret);

            KeyHandle keyHandle = new KeyHandle(pphSymkey.getPointer().getNativeLong(0).longValue());
            Context context = new Context(ppContext.getPointer().getNativeLong(0).longValue());

            return new SymContext(keyHandle, context);
        } finally {
            free(args);
        }
    }

    /**
     * Runs one update or final step with the key handle and context from a SymContext; symInfo,
     * its context, its handle and indata are all null-checked before any conversion.
     */
    private byte[] xEncDecUpateFinal(EncDecType type, SymContext symInfo, byte[] indata) throws JseException {
        JudgeArguments(symInfo, symInfo.getContext(), symInfo.getSymKeyHandle(), indata);

        Context context = symInfo.getContext();
        KeyHandle keyHandle = symInfo.getSymKeyHandle();
        Object[] args = convertArgument(context, keyHandle, indata, null);
        Pointer contextPointer = (Pointer)args[0];
        Pointer keyHandlePointer = (Pointer)args[1];
        ByValue indataPki = (ByValue)args[2];
        ByReference outdataPki = (ByReference)args[3];
        // The output has room for the input plus 32 bytes, so 100 input bytes get a 132-byte
        // buffer.
        outdataPki.size = indata.length + 32;
        outdataPki.value = new Memory(outdataPki.size);
        try {
            JudgeArguments(contextPointer, keyHandlePointer, indataPki, outdataPki);
            int ret = -1;
            switch(type) {
                case EncUpdate:ret = getSmesInstance().SMS_SymEncryptUpate(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);break;
                case EncFinal:ret = getSmesInstance().SMS_SymEncryptFinal(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);break;
                case DecUpdate:ret = getSmesInstance().SMS_SymDecryptUpate(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);break;
                case DecFinal:ret = getSmesInstance().SMS_SymDecryptFinal(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);break;
                default:throw new IllegalArgumentException();
            }
            JudgeRet(ret);
            JudgeArguments(outdataPki);
            return SystemHelper.PKIDATA2ByteArray(outdataPki);
        } finally {
            free(args);
        }
    }

    /**
     * Wraps key under transferingKey into a 1024-byte buffer and returns it as a SymKey. A key
     * code, when given, selects SMS_TranKey_withKeyCode; tranKey passes none.
     */
    private SymKey xTranKey(Key transferingKey, SymKey key, int... keyCodes) throws JseException {
        JudgeArguments(transferingKey, key);
        Object[] args  = convertArgument(transferingKey, key, null);
        ByValue transferingKeyPki = (ByValue)args[0];
        ByValue keyPki = (ByValue)args[1];
        ByReference wrappedKeyPki = (ByReference)args[2];
        wrappedKeyPki.size = 1024;
        wrappedKeyPki.value = new Memory(wrappedKeyPki.size);

        try {
            JudgeArguments(transferingKeyPki, keyPki, wrappedKeyPki);
            int ret  = -1;
            if(keyCodes.length == 0){
                ret = getSmesInstance().SMS_TranKey(getDeviceHandle(), transferingKeyPki, keyPki, wrappedKeyPki);
            }else {
                int key_code = keyCodes[0];
                ret = getSmesInstance().SMS_TranKey_withKeyCode(getDeviceHandle(),transferingKeyPki,keyPki,key_code, wrappedKeyPki);
            }
            JudgeRet(ret);
            JudgeArguments(wrappedKeyPki);
            return new SymKey(SystemHelper.PKIDATA2ByteArray(wrappedKeyPki));
        } finally {
            free(args);
        }
    }

    /**
     * Asymmetric decryption in two passes, sizing the output from the first call; a key type, when
     * given, selects SMS_AsymDecrypt_withKeyType for both passes.
     */
    private byte[] xAsymDec(byte[] indata, int... keyTypes) throws JseException {
        JudgeArguments(indata);
        Object[] args = convertArgument(indata, null);
        ByValue indataPki = (ByValue)args[0];
        ByReference outdataPki = (ByReference)args[1];

        try {
            JudgeArguments(indataPki, outdataPki);
            int ret  = -1;
            if(keyTypes.length == 0){
                ret = getSmesInstance().SMS_AsymDecrypt(getDeviceHandle(), indataPki, outdataPki);
                JudgeRet(ret);

                outdataPki.value = new Memory(outdataPki.size);

                ret = getSmesInstance().SMS_AsymDecrypt(getDeviceHandle(), indataPki, outdataPki);

            }else {
                int keyType = keyTypes[0];
                ret = getSmesInstance().SMS_AsymDecrypt_withKeyType(getDeviceHandle(), keyType, indataPki, outdataPki);
                JudgeRet(ret);

                outdataPki.value = new Memory(outdataPki.size);

                ret = getSmesInstance().SMS_AsymDecrypt_withKeyType(getDeviceHandle(), keyType, indataPki, outdataPki);

            }
            JudgeRet(ret);
            JudgeArguments(outdataPki);
            return SystemHelper.PKIDATA2ByteArray(outdataPki);
        } finally {
            free(args);
        }
    }

    /**
     * Builds a certificate request from the name fields and public key. x509ToCertReq fills the
     * request structure, and the middleware writes the encoded result into a 2048-byte buffer.
     * nPubformat, bModuleLE and type are forwarded as given.
     */
    @Override
    public byte[] genP10(X509Name name, PublicKey pk, int nPubformat, int bModuleLE, int type) throws JseException {
        JudgeArguments(name, pk);

        st_cert_req.ByReference crByValue = x509ToCertReq(name);
        PKI_DATA.ByReference p10ByReference = new PKI_DATA.ByReference();
        p10ByReference.size = 2048;
        p10ByReference.value = new Memory(p10ByReference.size);
        try {
            int rst = getSmesInstance().SMS_GenP10(getDeviceHandle(), type, crByValue,
                    SystemHelper.byteArray2PKIByValue(pk.getData()), nPubformat, bModuleLE, p10ByReference);
            JudgeRet(rst);

            return SystemHelper.PKIByRefer2ByteArray(p10ByReference);
        } finally {
            free(p10ByReference);
        }
    }

    /**
     * Returns the code format the middleware writes into the out parameter; this call needs no
     * open device.
     */
    @Override
    public int getCodeFormat() throws JseException {
        IntByReference format = new IntByReference();
        int ret = getSmesInstance().SMS_GetCodeFormat(format);
        JudgeRet(ret);

        return format.getValue();
    }

    /**
     * Verifies a certificate against chain and CRL at a given time, passed as whole seconds since
     * the epoch in an int. Success returns true, and failure throws through JudgeRet.
     */
    @Override
    public boolean verifyCertEx(Cert cert, Chain chain, CRL crl, Date date) throws JseException {
        PKI_DATA.ByValue pkiCert = SystemHelper.byteArray2PKIByValue(cert.getData());
        PKI_DATA.ByValue pkiChain = SystemHelper.byteArray2PKIByValue(chain.getData());
        PKI_DATA.ByValue pkiCrl = SystemHelper.byteArray2PKIByValue(crl.getData());
        try {
            // Seconds above Integer.MAX_VALUE (2147483647) do not fit the int argument:
            // 1700000000000 ms becomes 1700000000 s and passes, while 3000000000000 ms becomes
            // 3000000000 s and is rejected.
            if(date.getTime()/1000 > Integer.MAX_VALUE) {
                throw new JseException("输入的检验日期超过了可支持的最长日期");
            }
            int rst = getSmesInstance().SMS_VerifyCertEx(getDeviceHandle(), pkiCert, pkiChain, pkiCrl, (int)(date.getTime()/1000));
            JudgeRet(rst);

            return rst == 0;
        } finally {
            free(pkiCert, pkiChain, pkiCrl);
        }
    }

    /**
     * Converts data from one symmetric key to another in a single call, with transMode forwarded.
     * The output has room for the input plus 16 bytes, so 48 input bytes get a 64-byte buffer.
     */
    @Override
    public byte[] symTransform(int transMode, SymKey oldSymkey, SymKey newSymkey, byte[] indata) throws JseException {
        JudgeArguments(oldSymkey, newSymkey, indata);
        PKI_DATA.ByValue pki_oldSymkey = SystemHelper.byteArray2PKIByValue(oldSymkey.getData());
        PKI_DATA.ByValue pki_newSymkey = SystemHelper.byteArray2PKIByValue(newSymkey.getData());
        PKI_DATA.ByValue pki_indata = SystemHelper.byteArray2PKIByValue(indata);

        PKI_DATA.ByReference pOutData =  new PKI_DATA.ByReference();
        pOutData.size = indata.length + 16;
        pOutData.value = new Memory(pOutData.size);
        try {
            int rst = getSmesInstance().SMS_SymTransform(getDevHandle(), transMode, pki_oldSymkey, pki_newSymkey, pki_indata, pOutData);

            JudgeRet(rst);

            return SystemHelper.PKIByRefer2ByteArray(pOutData);
        } finally {
            free(pki_oldSymkey, pki_indata, pki_newSymkey, pOutData);
        }
    }

    /**
     * Starts a streaming transform and returns two SymContexts. Index 0 holds the old key's handle
     * and context and index 1 holds the new key's, each read from its pointer slot as a native
     * long. symTransformUpdate and symTransformFinal read them in that order.
     */
    @Override
    public SymContext[] symTransformInit(int transMode, SymKey oldSymkey, SymKey newSymkey) throws JseException {
        JudgeArguments(oldSymkey, newSymkey);
        PKI_DATA.ByValue pki_oldSymkey = SystemHelper.byteArray2PKIByValue(oldSymkey.getData());
        PKI_DATA.ByValue pki_newSymkey = SystemHelper.byteArray2PKIByValue(newSymkey.getData());

        try {
            SymContext[] contexts = new SymContext[2];
            PointerByReference pphOldSymKey = new PointerByReference();
            PointerByReference ppOldContext = new PointerByReference();
            PointerByReference pphNewSymKey = new PointerByReference();
            PointerByReference ppNewContext = new PointerByReference();

            int rst = getSmesInstance().SMS_SymTransformInit(getDevHandle(), transMode, pki_oldSymkey, pki_newSymkey,
                    pphOldSymKey, ppOldContext, pphNewSymKey, ppNewContext);

            JudgeRet(rst);

            KeyHandle oldSymKeyHandle = new KeyHandle(pphOldSymKey.getPointer().getNativeLong(0).longValue());
            KeyHandle newSymKeyHandle = new KeyHandle(pphNewSymKey.getPointer().getNativeLong(0).longValue());
            Context oldContext = new Context(ppOldContext.getPointer().getNativeLong(0).longValue());
            Context newContext = new Context(ppNewContext.getPointer().getNativeLong(0).longValue());

            contexts[0] = new SymContext(oldSymKeyHandle, oldContext);
            contexts[1] = new SymContext(newSymKeyHandle, newContext);

            return contexts;
        } finally {
            free(pki_oldSymkey, pki_newSymkey);
        }
    }

    /**
     * Sends one chunk through the transform started by symTransformInit. The output is sized to
     * the input plus 32 bytes, and the context objects are only read, not freed.
     */
    @Override
    public byte[] symTransformUpdate(SymContext[] contexts, byte[] indata) throws JseException {
        JudgeArguments(contexts, indata);

        // Each data-layer handle is turned back into a JNA pointer; contexts[0] must be the
        // old-key pair and contexts[1] the new-key pair.
        com.sun.jna.Pointer phOldSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getSymKeyHandle());
        com.sun.jna.Pointer pOldContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getContext());
        com.sun.jna.Pointer phNewSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getSymKeyHandle());
        com.sun.jna.Pointer pNewContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getContext());

        PKI_DATA.ByValue pInData = SystemHelper.byteArray2PKIByValue(indata);
        PKI_DATA.ByReference pOutData = new PKI_DATA.ByReference();

        try {
            pOutData.size = indata.length + 32;
            pOutData.value = new Memory(pOutData.size);

            int rst = getSmesInstance().SMS_SymTransformUpdate(getDevHandle(), phOldSymKey, pOldContext, phNewSymKey, pNewContext, pInData, pOutData);

            JudgeRet(rst);
            JudgeArguments(pOutData);

            return SystemHelper.PKIByRefer2ByteArray(pOutData);

        } finally {
            free(pInData, pOutData);
        }
    }

    /**
     * Last step of the transform, with the same handle order and the same input-plus-32 output
     * sizing as symTransformUpdate.
     */
    @Override
    public byte[] symTransformFinal(SymContext[] contexts, byte[] inFinalData) throws JseException {
        JudgeArguments(contexts, inFinalData);

        com.sun.jna.Pointer phOldSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getSymKeyHandle());
        com.sun.jna.Pointer pOldContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getContext());
        com.sun.jna.Pointer phNewSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getSymKeyHandle());
        com.sun.jna.Pointer pNewContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getContext());

        PKI_DATA.ByValue pInData = SystemHelper.byteArray2PKIByValue(inFinalData);
        PKI_DATA.ByReference pOutData = new PKI_DATA.ByReference();

        try {
            pOutData.size = inFinalData.length + 32;
            pOutData.value = new Memory(pOutData.size);

            int rst = getSmesInstance().SMS_SymTransformFinal(getDevHandle(), phOldSymKey, pOldContext, phNewSymKey, pNewContext, pInData, pOutData);

            JudgeRet(rst);
            JudgeArguments(pOutData);
            return SystemHelper.PKIByRefer2ByteArray(pOutData);
        } finally {
            free(pInData, pOutData);
        }
    }

    /**
     * Copies each non-null name field, encoded as GBK, into the matching fixed-size byte array of
     * a fresh request structure; null fields keep the contents the structure was created with. A
     * field longer than its array makes System.arraycopy throw, and that error or an encoding
     * error is rethrown as a JseException with the original message.
     */
    private st_cert_req.ByReference x509ToCertReq(X509Name name) throws JseException {
        st_cert_req.ByReference req = new st_cert_req.ByReference();
        String code = "GBK";
        // items 1..18: C, ST, L, O, OU, CN, MAIL, PMAIL, T, D, G, I, NAME, S, QUAL, STN, PW, ADD
        for(int i = 1; i<= 18; i++) {

            try {
                byte[] data = null;
                // The loop index selects one field per pass, so the default case is not reached
                // for 1 to 18.
                switch (i) {
                    case 1:
                        if (name._C != null) {
                            data = name._C.getBytes(code);
                            System.arraycopy(data, 0, req.C, 0, data.length);
                        }
                        break;
                    case 2:
                        if (name._ST != null) {
                            data = name._ST.getBytes(code);
                            System.arraycopy(data, 0, req.ST, 0, data.length);
                        }
                        break;
                    case 3:
                        if (name._L != null) {
                            data = name._L.getBytes(code);
                            System.arraycopy(data, 0, req.L, 0, data.length);
                        }
                        break;
                    case 4:
                        if (name._O != null) {
                            data = name._O.getBytes(code);
                            System.arraycopy(data, 0, req.O, 0, data.length);
                        }
                        break;
                    case 5:
                        if (name._OU != null) {
                            data = name._OU.getBytes(code);
                            System.arraycopy(data, 0, req.OU, 0, data.length);
                        }
                        break;
                    case 6:
                        if (name._CN != null) {
                            data = name._CN.getBytes(code);
                            System.arraycopy(data, 0, req.CN, 0, data.length);
                        }
                        break;
                    case 7:
                        if (name._MAIL != null) {
                            data = name._MAIL.getBytes(code);
                            System.arraycopy(data, 0, req.MAIL, 0, data.length);
                        }
                        break;
                    case 8:
                        if (name._PMAIL != null) {
                            data = name._PMAIL.getBytes(code);
                            System.arraycopy(data, 0, req.PMAIL, 0, data.length);
                        }
                        break;
                    case 9:
                        if (name._T != null) {
                            data = name._T.getBytes(code);
                            System.arraycopy(data, 0, req.T, 0, data.length);
                        }
                        break;
                    case 10:
                        if (name._D != null) {
                            data = name._D.getBytes(code);
                            System.arraycopy(data, 0, req.D, 0, data.length);
                        }
                        break;
                    case 11:
                        if (name._G != null) {
                            data = name._G.getBytes(code);
                            System.arraycopy(data, 0, req.G, 0, data.length);
                        }
                        break;
                    case 12:
                        if (name._I != null) {
                            data = name._I.getBytes(code);
                            System.arraycopy(data, 0, req.I, 0, data.length);
                        }
                        break;
                    case 13:
                        if (name._NAME != null) {
                            data = name._NAME.getBytes(code);
                            System.arraycopy(data, 0, req.NAME, 0, data.length);
                        }
                        break;
                    case 14:
                        if (name._S != null) {
                            data = name._S.getBytes(code);
                            System.arraycopy(data, 0, req.S, 0, data.length);
                        }
                        break;
                    case 15:
                        if (name._QUAL != null) {
                            data = name._QUAL.getBytes(code);
                            System.arraycopy(data, 0, req.QUAL, 0, data.length);
                        }
                        break;
                    case 16:
                        if (name._STN != null) {
                            data = name._STN.getBytes(code);
                            System.arraycopy(data, 0, req.STN, 0, data.length);
                        }
                        break;
                    case 17:
                        if (name._PW != null) {
                            data = name._PW.getBytes(code);
                            System.arraycopy(data, 0, req.PW, 0, data.length);
                        }
                        break;
                    case 18:
                        if (name._ADD != null) {
                            data = name._ADD.getBytes(code);
                            System.arraycopy(data, 0, req.ADD, 0, data.length);
                        }
                        break;
                    default:
                        throw new JseException("not supportt this type");
                }
            }catch (Exception e) {
                throw new JseException(e.getMessage());
            }
        }

        return req;
    }


    /**
     * Releases every PKI_DATA among objs. Nulls and other objects, such as the byte arrays or JNA
     * pointers that convertArgument can produce, are skipped, so callers can pass a whole
     * converted args array.
     */
    private void free(Object... objs) {
        if(objs != null) {
            for( Object obj : objs) {
                if(obj != null && obj instanceof PKI_DATA) {
                    ((PKI_DATA)obj).free();
                }
            }
        }
    }

    /**
     * Returns the length of zero-terminated text: the index of the first zero byte, the full
     * length when there is none, and 0 for null. For {0x41, 0x42, 0, 0x43} it returns 2.
     */
    private int indexOfZero(byte[] d) {
        if( d == null) {
            return 0;
        }
        for(int i=0; i < d.length; i++) {
            if(d[i] == 0) {
                return i;
            }
        }
        return d.length ;
    }

    /**
     * Creates a Slotinfo and fills it from the native slot structure.
     */
    Slotinfo convertMW_SLOTINFO2Slotinfo(MW_SLOTINFO info) throws JseException {
        Slotinfo slot = new Slotinfo();
        setMW_SLOTINFO2Slotinfo(info, slot);
        return slot;
    }

    /**
     * Copies a native slot record into slot, cutting each byte field at its first zero byte.
     * SignCertDn is decoded as GBK, while Name, SerialNumber and SignCertSN use the platform
     * default charset. waitDeviceEvent relies on this to update the caller's Slotinfo in place.
     */
    void setMW_SLOTINFO2Slotinfo(MW_SLOTINFO info, Slotinfo slot) throws JseException {
        try {
            slot.setName(new String(info.Name,0, indexOfZero(info.Name)));
            slot.setSerialName(new String(info.SerialNumber, 0, indexOfZero(info.SerialNumber)));
            slot.setSigncertDn(new String(info.SignCertDn, 0, indexOfZero(info.SignCertDn), "GBK"));
            slot.setSigncertSn(new String(info.SignCertSN, 0, indexOfZero(info.SignCertSN)));
            slot.setSlotId(info.SoltId);
            slot.setReserve(info.Reserved);
        } catch (UnsupportedEncodingException e) {
            throw new JseException("string convert error");
        }
    }

    /**
     * Lists up to 16 slots. toArray(16) lays out 16 structures in one contiguous native block, and
     * passing the first one hands the middleware the whole array. pSlotsize carries the capacity
     * in and the number of filled entries out, and only that many are converted; a count of 2
     * returns two Slotinfo objects.
     */
    @Override
    public Slotinfo[] enumDevice() throws JseException {
        IntByReference pSlotsize = new IntByReference();
        SmesInterface.MW_SLOTINFO.ByReference[] mwslots = (MW_SLOTINFO.ByReference[])new MW_SLOTINFO.ByReference()
                .toArray(16);
        pSlotsize.setValue(mwslots.length);
        int rst = getSmesInstance().SMS_EnumDevice(getDevHandle(), mwslots[0],  pSlotsize);
        JudgeRet(rst);

        Slotinfo[] slots = new Slotinfo[pSlotsize.getValue()];
        for( int i=0; i<slots.length;i++) {
            slots[i]  = convertMW_SLOTINFO2Slotinfo(mwslots[i]);
        }
        return slots;
    }

    /**
     * Logs into the slot identified by slotId.getSlotId(); only the id field of a fresh native
     * slot structure is filled before the call.
     */
    @Override
    public void loginDevice(Slotinfo slotId, byte[] pin) throws JseException {
        JudgeArguments(pin);
        MW_SLOTINFO.ByReference slot = new MW_SLOTINFO.ByReference();
        ByValue pki_pin = SystemHelper.byteArray2PKIByValue(pin);
        slot.SoltId = slotId.getSlotId();
        try {
            int rst = getSmesInstance().SMS_LoginDeviceWithInfo(getDevHandle(), slot, pki_pin);
            JudgeRet(rst);
        } finally {
            free(pki_pin);
        }
    }

    /**
     * Passes a slot event to SMS_DeviceEvent. ON_LINE is sent as 0 and OFF_LINE as 1, and any
     * other EventType throws before the native call. After an ON_LINE event, the slot data written
     * back by the middleware is copied into the caller's slotId object.
     */
    @Override
    public void waitDeviceEvent(Slotinfo slotId, EventType event) throws JseException {
        int eventNum = 0;
        MW_SLOTINFO.ByReference slot = new MW_SLOTINFO.ByReference();
        slot.SoltId = slotId.getSlotId();

        switch (event) {
            case ON_LINE: eventNum = 0;break;
            case OFF_LINE:eventNum = 1;break;
            default:throw new JseException("不支持的事件类型");
        }
        int rst = getSmesInstance().SMS_DeviceEvent(getDevHandle(), slot, eventNum);
        JudgeRet(rst);

        if(event == EventType.ON_LINE) {
            setMW_SLOTINFO2Slotinfo(slot, slotId);
        }
    }

    /**
     * Returns the PIN retry count for one slot, identified by its id in a fresh native slot
     * structure.
     */
    @Override
    public int getRetryCount(Slotinfo slotId) throws JseException {
        MW_SLOTINFO.ByReference slot = new MW_SLOTINFO.ByReference();
        slot.SoltId = slotId.getSlotId();
        IntByReference retryNum = new IntByReference();
        retryNum.setValue(0);
        int rst = getSmesInstance().SMS_GetRetryCount(getDevHandle(), slot, retryNum);
        JudgeRet(rst);
        return retryNum.getValue();
    }

    /**
     * Resets the user PIN of a slot with the admin PIN and returns the retry count the middleware
     * writes; the count is read only after a successful status.
     */
    @Override
    public int unlockPIN(Slotinfo slotId, byte[] adminPin, byte[] newUserPin) throws JseException {
        JudgeArguments(adminPin, newUserPin);
        MW_SLOTINFO.ByReference slot = new MW_SLOTINFO.ByReference();
        IntByReference retryNum = new IntByReference();
        slot.SoltId = slotId.getSlotId();
        retryNum.setValue(0);
        ByValue pki_adminPin = SystemHelper.byteArray2PKIByValue(adminPin);
        ByValue pki_newUserPin = SystemHelper.byteArray2PKIByValue(newUserPin);
        try {
            int rst = getSmesInstance().SMS_UnlockPIN(getDevHandle(), slot, pki_adminPin, pki_newUserPin, retryNum);
            JudgeRet(rst);
            return retryNum.getValue();
        } finally {
            free(pki_adminPin, pki_newUserPin);
        }
    }

    /**
     * Changes the user PIN of a slot from oldUserPin to newUserPin; both PIN structures are freed
     * afterwards.
     */
    @Override
    public void setPIN(Slotinfo slotId, byte[] oldUserPin, byte[] newUserPin) throws JseException {
        JudgeArguments(oldUserPin, newUserPin);
        MW_SLOTINFO.ByReference slot = new MW_SLOTINFO.ByReference();
        slot.SoltId = slotId.getSlotId();
        ByValue pki_oldUserPin = SystemHelper.byteArray2PKIByValue(oldUserPin);
        ByValue pki_newUserPin = SystemHelper.byteArray2PKIByValue(newUserPin);
        try {
            int rst = getSmesInstance().SMS_SetPin(getDevHandle(), slot, pki_oldUserPin, pki_newUserPin);
            JudgeRet(rst);
        } finally {
            free(pki_oldUserPin, pki_newUserPin);
        }
    }

    /**
     * Selects which query getXFromCert makes; only CERT_VALIDDATE yields two structures.
     */
    private enum CertInfoType {
        CERT_DN,
        CERT_SN,
        CERT_PUBLICKEY,
        CERT_VALIDDATE,
    }


}

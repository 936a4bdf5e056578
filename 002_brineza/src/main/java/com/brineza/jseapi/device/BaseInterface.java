/*
 * Contract for a cryptographic device, covering session lifecycle, PIN handling, signing, hashing,
 * HMAC, symmetric and asymmetric ciphers, key generation and import, certificates, file
 * protection, encoding helpers and slot-based device management. BaseImpl supplies the lifecycle
 * and login members, whose bookkeeping implies the order initialize, openDevice, a login, the
 * operations, closeDevice, then finaliz. Streaming operations are split into Init, Update and
 * Final calls that share the context object the Init call returns. InterProvider hands out
 * implementations chosen by processor architecture.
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

import java.util.Date;

public interface BaseInterface {

    /**
     * Interface fields are implicitly public, static and final, so these int codes are constants
     * that every implementation can use unqualified.
     */
    final static int HDE_CSPKEY = 2;
    final static int KM_SERVER = 3;
    final static int USB_SERVER = 4;

    /*session_key alg_mode*/
    final static int AUTH30_KEY = 11;

    /******************************************************************
     * 设备登入与登出
     *******************************************************************/
    //设备初始化函数
    void initialize() throws JseException;

    //关闭设备函数
    void finaliz() throws JseException;

    /**
     * In BaseImpl an instance holds one device id at a time: a second open with another id throws
     * JseException, and the same id only registers the calling thread.
     */
    void openDevice(int devid) throws JseException;

    /**
     * BaseImpl closes the device only when every thread that opened it has called this; calls from
     * other threads do nothing.
     */
    void closeDevice() throws JseException;

    //openDevice()之后登录密码设备
    void loginDevice(byte[] pin) throws JseException;

    boolean isDevIn(int devid) throws JseException;

    /*****************************************************************
     * PIN 管理
     ******************************************************************/
    /**
     *修改PIN码
     * @param old
     * @param new_pin
     * @throws JseException
     */
    void modifyPin(byte[] old, byte[] new_pin) throws JseException;

    /**
     * Like modifyPin, this takes the PIN as raw bytes, whereas the Slotinfo-based setPIN and
     * unlockPIN at the end address a specific slot.
     */
    void mountPin(byte[] pin) throws JseException;


    /*****************************************************************
     * 签名与验签
     *******************************************************************/
    byte[] signature(byte[] hash)throws JseException;
    /**
     * This variant of signature names the key type as an int; the plain form takes only the hash,
     * so the choice of signing key is left to the implementation.
     */
    byte[] signature_withKeyType(int keyType, byte[] pucHadhValue)throws JseException;

    //检验签名
    boolean verify(PublicKey key,
                   byte[] pSrcData,
                   byte[] p1Signature)throws JseException;


    /*****************************************************************
     * DIGEST
     ******************************************************************/
    byte[] digest(byte[] pSrcData)throws JseException;
    /**
     * This is the streaming counterpart of digest: the Context returned here must be passed to
     * every digestUpdate call and then to digestFinal, which returns the result.
     */
    Context digestInit()throws JseException;
    void digestUpdate(Context ctx, byte[] pBlock)throws JseException;
    byte[] digestFinal(Context ctx, byte[] pHash)throws JseException;


    /************************************************************************
     * HMAC
     ************************************************************************/
    byte[] hmac(HmacKey key, byte[] pSrcData) throws JseException;

    /**
     * These calls have the same Init, Update, Final shape as the digest calls, with the HMAC key
     * fixed at Init, so the Update and Final calls take only the Context.
     */
    Context hmacInit(HmacKey hmacKey)throws JseException;

    void hmacUpdate(Context ctx, byte[] pSrcData)throws JseException;

    byte[] hmacFinal(Context ctx, byte[] hmac_value)throws JseException;

    /**
     * Works like hmac, but with an int key type chosen by the caller.
     */
    byte[] hmacWithKeyType(int keyType, HmacKey key, byte[] pSrcData)throws JseException;


    /************************************************************************
     *  对称加密与解密
     ************************************************************************/

    /**
     * @param key
     * @param SrcData
     * @return
     * @throws JseException
     */
    byte[] symEncrypt(SymKey key, byte[] SrcData)throws JseException;

    byte[] symDecrypt(SymKey key, byte[] SrcData)throws JseException;

    /**
     * Streaming encryption starts here: symEncryptUpate and symEncryptFinal take only the returned
     * SymContext and data, so no key is passed after this call.
     */
    SymContext symEncryptInit(SymKey key)throws JseException;

    /**
     * Each call returns bytes, so callers must collect the output of every Update as well as that
     * of Final.
     */
    byte[] symEncryptUpate(SymContext sym_ctx, byte[] SrcData)throws JseException;

    byte[] symEncryptFinal(SymContext sym_ctx, byte[] desc)throws JseException;

    /**
     * This is the decryption mirror of symEncryptInit, and its SymContext feeds symDecryptUpate
     * and symDecryptFinal.
     */
    SymContext symDecyrptInit(SymKey key)throws JseException;

    byte[] symDecryptUpate(SymContext sym_ctx, byte[] SrcData)throws JseException;

    byte[] symDecryptFinal(SymContext sym_ctx, byte[] desc)throws JseException;


    /**************************************************************************
     * 非对称加密与解密
     ***************************************************************************/
    byte[] asymEncrypt(PublicKey pubkey_info, byte[] SrcData)throws JseException;

    /**
     * There is no key parameter, so the decrypting key is chosen by the implementation;
     * asymDecrypt_withKeyType names it by an int, while asymEncrypt takes the public key
     * explicitly.
     */
    byte[] asymDecrypt(byte[] SrcData)throws JseException;
    byte[] asymDecrypt_withKeyType(int keyType, byte[] SrcData)throws JseException;


    /***************************************************************************
     * 获取密码机中的随机数和对称密钥
     ****************************************************************************/
    byte[] genRandom(int length)throws JseException;

    //产生对称密钥
    Key genKey()throws JseException;

    SymKey tranKey(Key oldKey, SymKey algModSymKey)throws JseException;


    /****************************************************************************
     * （密钥类型 + 证书管理 ）相关函数
     ****************************************************************************/

    //获取公钥句柄
    PublicKey exportPubkey(int keyIndex)throws JseException;

    //获取证书句柄
    Cert exportCert(int type)throws JseException;

    /****************************************************************************
     *  密钥协商
     ****************************************************************************/
    ExchKeyParam KAA_GenTmpKeyPair(int HASHAlgID)throws JseException;

    /**
     * Second step of key agreement: localParm takes an ExchKeyParam of the kind KAA_GenTmpKeyPair
     * returns, remoteParm the peer's, each paired with its own ID bytes, and the result comes back
     * as a Pointer.
     */
    Pointer KAAExchangeKey(int HASHAlgID,
                           int AlgID,
                           int KeyLen,
                           ExchKeyParam localParm,
                           byte[] pLocalID,
                           ExchKeyParam remoteParm,
                           byte[] pRemoteID)throws JseException;


    /***********************************************************************
     * 文件加解密保护
     ***********************************************************************/
    void fileEncrypt(SymKey skey, String infile, String outfile)throws JseException;

    /**
     * Forms a path-based pair with fileEncrypt; both take the SymKey and file names, leaving the
     * opening and closing of the files to the implementation.
     */
    void fileDecrypt(SymKey skey, String infile, String outfile)throws JseException;

    /**************************************************************************
     *文件迁移、信封类型相互转换
     **************************************************************************/
    void convertFileProtect(int opt, SymKey skey, String infile, String outfile)throws JseException;

    /**************************************************************************
     *杂凑
     **************************************************************************/
    byte[] fileHash(String infile)throws JseException; //return hash_value


    /*************************************************************************
     * 验证证书
     *************************************************************************/
    boolean verifyCert(Cert cert_sender, Chain capubkey, CRL crl)throws JseException;

    /**
     * 扩展验证证书函数,能够扩展验证时间
     * @param cert
     * @param capubkey
     * @param crl
     * @param dt
     * @return
     * @throws JseException
     */
    boolean verifyCertEx(Cert cert, Chain capubkey, CRL crl, Date dt)throws JseException;

    /*************************************************************************
     * 错误描述
     *************************************************************************/
    String getErrorDesc(int errid)throws JseException;

    /*
     *@param label To be used as a label in the token.
     *@param pin PIN to use for login into token.
     *@throws JseException
     */
    void loginUsbKey(String label, byte[] pin)throws JseException;

    /**
     * 动态口令登录
     * @param pki_appName
     * @param pki_pin
     * @throws JseException
     */
    void loginDevice_withApp(byte[] pki_appName, byte[] pki_pin) throws JseException;

    /*******************************************************************************
     * 密钥生成
     *******************************************************************************/
    /**
     * 根据keyalgmode生成密钥
     * @param uiKeyAlgMode
     * @param uiKeyLen
     * @throws JseException
     */
    Key genKey_withType(int uiKeyAlgMode, Key uiKeyLen) throws JseException;

    KeyPair genAsymKey(int pucKeyName,int pucKeyIndex,Key uiNodeNo)throws JseException;

    byte[] signtureForCA(int hashAlg,PublicKey pI,byte[] signMode)throws JseException;

    void importCert(int uiKeyIndex,Cert pCert)throws JseException;

    /*************************************************************************
     * 用户有效
     *************************************************************************/
    KeyHandle importPubkey(int uiKeyUsage,PublicKey pkInfo)throws  JseException;


    KeyHandle importHMACKey(int uiKeyUsage,HmacKey keyInfo)throws  JseException;

    KeyHandle importPrivkey(PrivateKey keyInfo,int uiAlgMode,int KeyEnum,Key prikey)throws JseException;


    KeyHandle tranPrivKey(Key newPrikey,PrivateKey  keyInfo,Key node_BMK)throws JseException;


    /**
     * Returns a KeyHandle picked by an int flag rather than created by importing key material.
     */
    KeyHandle getKeyHandle(int keyflag)throws JseException;


    /**
     * Takes a handle as a Pointer together with an int, unlike the import calls, which return a
     * KeyHandle.
     */
    void freeKeyHandle(int keyhandle_t,Pointer phandle)throws JseException;

    void setAlg(int iAlgorithmID,byte[] pAlgorithmParam)throws JseException;

    /**
     * Reads by name with an explicit int size and long offset, while UK_WriteFile takes no offset
     * and returns an int.
     */
    byte[] UK_ReadFile(String name,int size,long offset)throws JseException;

    int UK_WriteFile(String name,int size,byte[] buf)throws JseException;

    String UK_getKeyId()throws JseException;

    int UK_getRetryCount()throws JseException;

    Cert UK_ExportCert(int nType)throws JseException;

    boolean verifyCARootCert(Cert cert)throws JseException;

    /**
     * Signs a hash with a PrivateKey passed in, unlike signature, which takes no key.
     */
    byte[] signture_withPriv(PrivateKey key,int sign_alg_mode, Key key_uiNodeNo, byte[] hash)throws JseException;

    /**
     * The Cert accessors from here on return Strings, a DateRegion or a PublicKey read from the
     * certificate passed in.
     */
    String getSnFromCert(Cert cert_sender)throws JseException;
    String getDnFromCert(Cert cert)throws JseException;

    DateRegion getValidDateFromCert(Cert cert)throws JseException;

    PublicKey getPubkeyFromCert(Cert cert)throws JseException;

    PublicKey getPubkeyFromBase64Cert(Cert cert)throws JseException;

    /**
     * Both encode and decode work on byte arrays, so any conversion to text is left to the caller.
     */
    byte[] base64Encode(byte[] value)throws JseException; //return base64_value

    byte[] base64Decode(byte[] base64_value)throws JseException;

    /**
     * Forms a conversion pair with ECCPub_der2ref; both take and return raw bytes.
     */
    byte[] ECCPub_ref2der(byte[] ref_pubkey)throws JseException;

    byte[] ECCPub_der2ref(byte[] ref_pubkey)throws JseException;

    /**
     * This is a separate method from ECCPub_ref2der, differing only in letter case, and it also
     * takes a bit length.
     */
    byte[] ECCPub_ref2Der(int nbits, byte[] ref_pubkey)throws JseException;

    byte[] ECCPub_der2Ref(int nbits,byte[] der_value)throws JseException;

    /**
     * A lower-level relative of fileEncrypt: the caller also supplies an output mode and a
     * sign-cert flag as ints, plus cert bytes.
     */
    void fileEnc(int outfile_mode, int sgd_sign_cert_flag, byte[] sgd_cert_value, SymKey skey, String infile, String outfile)throws JseException;

    void fileDec(int pwd_size, SymKey skey, Cert cert, String infile, String outfile)throws JseException;

    void handleMailSenderData(int mode, byte[] sgd_cert_value, String infile, String outfile)throws JseException;

    byte[] handleMailReceiverData(int mode,byte[] rootdn,Cert enccert,String instr,String outstr)throws JseException;

    int getCodeFormat()throws JseException;

    byte[] genP10(X509Name pI,PublicKey pk,int algMode,int uiKEYULen,int pagent)throws JseException;

    /**
     * The single-shot transform takes both a decrypting and an encrypting SymKey.
     */
    byte[] symTransform(int uiType,SymKey pkDec,SymKey pkEnc,byte[] pSrcData)throws JseException;

    /**
     * Unlike the plain sym calls, the streaming transform keeps its state in a SymContext array,
     * which symTransformUpdate and symTransformFinal take whole.
     */
    SymContext[] symTransformInit(int uiType,SymKey pkDec,SymKey pkEnc)throws JseException;

    byte[] symTransformUpdate(SymContext[] ppCtxs,byte[] pSrcData)throws JseException;

    byte[] symTransformFinal(SymContext[] ppCtxs,byte[] temp)throws JseException;

    /**
     * Lists the Slotinfo values that the slot-based overloads below take; the
     * loginDevice(Slotinfo, byte[]) overload is separate from loginDevice(byte[]), so BaseImpl's
     * once-only login flag does not cover it.
     */
    Slotinfo[] enumDevice()throws JseException;

    void loginDevice(Slotinfo slotinfo,byte[] pin)throws JseException;

    void waitDeviceEvent(Slotinfo slotinfo,EventType eventType)throws JseException;

    int getRetryCount(Slotinfo slotinfo)throws JseException;

    int unlockPIN(Slotinfo slotinfo,byte[] puk,byte[] new_pin)throws JseException;

    void setPIN(Slotinfo slotinfo,byte[] old_pin,byte[] new_pin)throws JseException;

}

/*
 * Binds a native cipher library through JNA: INSTANCE loads it by the name SystemHelper supplies,
 * and every declared function returns an int status code. Most functions take a device handle
 * Pointer, which SMS_OpenDevice returns through a PointerByReference. Byte data crosses the
 * boundary as PKI_DATA pairs of size and pointer. ByValue copies the struct into the call, while
 * ByReference passes its address so JNA reads back what the native side writes. Multi-part digest,
 * HMAC and cipher functions return context pointers from an Init function, and the matching Update
 * and Final functions take them back as plain Pointers. The nested structures fix the native
 * memory layout through their field order and array sizes.
 */
package com.brineza.jseapi.device.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.brineza.jseapi.device.jna.common.util.SystemHelper;

import java.util.Arrays;
import java.util.List;

public interface SmesInterface extends Library {
	/**
	 * Loaded when the interface is initialized, for example on first access of INSTANCE; the
	 * library name is read from SystemHelper only at that moment, and if loading fails the
	 * initialization error makes every later access to INSTANCE fail as well, not just the first.
	 */
	public static final SmesInterface INSTANCE = (SmesInterface) Native
			.loadLibrary(SystemHelper.getSmesCipherDllName(),
					SmesInterface.class);

	/**
	 * 对称运算链模式描述
	 */
	final static public int HSM_SYM_LINK_ECB = 1; // ECB 模式
	/**
	 * Chain mode codes are 1 and 2; neither is 0, so a zero value matches no mode.
	 */
	final static public int HSM_SYM_LINK_CBC = 2; // CBC 模式

	/**
	 * RSA 算法数据填充方式
	 */
	final static public int HSM_RSA_PAD = 1; // 带填充
	/**
	 * Padding is 1 and no padding is 0, so a nonzero test on this value means padding is on.
	 */
	final static public int HSM_RSA_NOPAD = 0; // 不带填充

	/**
	 * 设备类型
	 */
	final static public int HSM_KMSERVER_DVCTYPE = 3; // KMServer 设备
	/**
	 * The device codes do not form a sequence (3, 13, 4), so compare for equality with the named
	 * constants instead of testing ranges.
	 */
	final static public int HSM_3xKMSERVER_DVCTYPE = 13; // KMServer3.X设备
	final static public int HSM_USB_PCI_DVCTYPE = 4; // PCI加密卡和USB加密锁设备

	/**
	 * 密钥类型
	 */
	final static public int PEK = 1; // 口令加密密钥
	/**
	 * PEK, KEK and DEK take the consecutive codes 1 to 3, apart from the creation codes that start
	 * at 11.
	 */
	final static public int KEK = 2; // 密钥加密密钥
	final static public int DEK = 3; // 数据加密密钥

	/**
	 * 创建密钥类型
	 */
	final static public int SIGN_RSA_PUBLIC = 11; // 签名 RSA 公钥
	/**
	 * Codes 11 to 18 alternate public and private for each algorithm and purpose, so odd values in
	 * that range are public keys and even values private keys; the two certificate codes follow at
	 * 19 and 20.
	 */
	final static public int SIGN_RSA_PRIVATE = 12; // 签名 RSA 私钥
	final static public int WRAP_RSA_PUBLIC = 13; // 加密 RSA 公钥
	final static public int WRAP_RSA_PRIVATE = 14; // 加密 RSA 私钥
	final static public int SIGN_ECC_PUBLIC = 15; // 签名 ECC 公钥
	final static public int SIGN_ECC_PRIVATE = 16; // 签名 ECC 私钥
	final static public int WRAP_ECC_PUBLIC = 17; // 加密 ECC 公钥
	final static public int WRAP_ECC_PRIVATE = 18; // 加密 ECC 私钥
	final static public int SIGN_ECC_CERT = 19; // 签名证书
	final static public int WRAP_ECC_CERT = 20; // 加密证书

	/**
	 * Token codes start a separate range at 51, so they cannot collide with the 11 to 20 creation
	 * codes.
	 */
	final static public int TOKEN_ECC_PUBLIC = 51; // token ECC 公钥
	final static public int TOKEN_ECC_PRIVATE = 52; // token ECC 私钥

	/**
	 * 创建密钥用途
	 */
	final static public int SIGN_KEY_USAGE = 1; // 签名密钥用途
	/**
	 * Signing usage is 1 and encryption usage is 0; SMS_ImportPrivkey and SMS_GenP10 each declare
	 * an int parameter named key_usage.
	 */
	final static public int ENC_KEY_USAGE = 0; // 加密密钥用途

	// 系统初始化
	public int SMS_Initlize();

	// 系统反初始化
	public int SMS_Finalize();

	// 用户打开 SKF 设备
	public int SMS_OpenDevice(int iDeviceType, PointerByReference DeviceHandle);

	// 用户关闭 SKF 设备
	public int SMS_CloseDevice(Pointer DeviceHandle);

	// 设备登录
	public int SMS_LoginDevice(Pointer DeviceHandle, PKI_DATA.ByValue Pin);

	// 设备登录
	public int SMS_LoginUsbKey(Pointer DeviceHandle, byte[] UsbSN,
			int uiSNLength, byte[] Pin, int uiPINLength);
	
	// 获取设备信息
	public int SMS_GetDevInfo(Pointer DeviceHandle, MW_DEVINFO.ByReference info);
	
	// 设备登录
	public int SMS_LoginDevice_withApp(Pointer DeviceHandle, PKI_DATA.ByValue AppName, PKI_DATA.ByValue Pin);
	
	// 设备是否插入
	public int SMS_IsDevIn(int Type);
	
	// 修改 PIN
	public int SMS_ModifyPin(Pointer DeviceHandle, PKI_DATA.ByValue PinOld,
			PKI_DATA.ByValue PinNew);

	// 签名数据
	public int SMS_Signture(Pointer DeviceHandle, PKI_DATA.ByValue sign_Data,
			PKI_DATA.ByReference stSignatureData);

	// 存储加密内置密钥 签名数据
	public int SMS_Signture_withKeyType(Pointer DeviceHandle, int nKeyType,
			PKI_DATA.ByValue sign_Data, PKI_DATA.ByReference stSignatureData);

	// 签名证书申请数据
	public int SMS_SigntureForCA(Pointer DeviceHandle, int nKeyType,
			PKI_DATA.ByValue Label, PKI_DATA.ByValue sign_Data,
			PKI_DATA.ByReference stSignatureData);

	// 验证签名数据
	public int SMS_Verify(Pointer DeviceHandle, PKI_DATA.ByValue PublicKey,
			PKI_DATA.ByValue verify_Data, PKI_DATA.ByValue stSignatureData);

	// 摘要计算
	public int SMS_Digest(Pointer DeviceHandle, PKI_DATA.ByValue data,
			PKI_DATA.ByReference digest);

	// 摘要计算初始化
	public int SMS_DigestInit(Pointer DeviceHandle,
			PointerByReference DigestCtx);

	// 摘要计算数据更新
	public int SMS_DigestUpdate(Pointer DeviceHandle, Pointer DigestCtx,
			PKI_DATA.ByValue DigestUpdate);

	// 摘要计算结束
	public int SMS_DigestFinal(Pointer DeviceHandle, Pointer DigestCtx,
			PKI_DATA.ByValue DigestUpdate, PKI_DATA.ByReference digest);

	// HMAC 计算
	public int SMS_HMAC(Pointer DeviceHandle, PKI_DATA.ByValue HmacKey,
			PKI_DATA.ByValue Data, PKI_DATA.ByReference HashMac);

	// HMAC 初始化
	public int SMS_HMACInit(Pointer DeviceHandle, PKI_DATA.ByValue HmacKey,
			PointerByReference HmacCtx);

	// HMAC 更新计算数据
	public int SMS_HMACUpdate(Pointer DeviceHandle, Pointer HmacCtx,
			PKI_DATA.ByValue Data);

	// HMAC 计算结束
	public int SMS_HMACFinal(Pointer DeviceHandle, Pointer HmacCtx,
			PKI_DATA.ByValue Data, PKI_DATA.ByReference HashMac);

	// HMAC 计算(密钥标识为存储加密密钥 sym_keytype)
	public int SMS_HMAC_withKeyType(Pointer DeviceHandle, int sym_keytype,
			PKI_DATA.ByValue Data, PKI_DATA.ByValue HmacKey,
			PKI_DATA.ByReference HashMac);

	// 数据加密
	public int SMS_SymEncrypt(Pointer DeviceHandle, PKI_DATA.ByValue symkeyptr,
			PKI_DATA.ByValue PlainData, PKI_DATA.ByReference EncryptData);

	// 数据解密
	public int SMS_SymDecrypt(Pointer DeviceHandle, PKI_DATA.ByValue symkeyptr,
			PKI_DATA.ByValue EncryptData, PKI_DATA.ByReference PlainData);

	// 多段数据加密初始化
	public int SMS_SymEncryptInit(Pointer DeviceHandle,
			PKI_DATA.ByValue symkeyptr, PointerByReference pEncryptCtx,
			PointerByReference EncryptState);

	// 多段数据加密更新
	public int SMS_SymEncryptUpate(Pointer DeviceHandle, Pointer pEncryptCtx,
			Pointer EncryptState, PKI_DATA.ByValue PlainData,
			PKI_DATA.ByReference pEncryptData);

	// 多段数据加密结束
	public int SMS_SymEncryptFinal(Pointer DeviceHandle, Pointer pEncryptCtx,
			Pointer EncryptState, PKI_DATA.ByValue EncryptData,
			PKI_DATA.ByReference pPlainData);

	// 多段数据解密初始化
	public int SMS_SymDecyrptInit(Pointer DeviceHandle,
			PKI_DATA.ByValue symkeyptr, PointerByReference pEncryptCtx,
			PointerByReference DecryptState);

	// 多段数据解密更新
	public int SMS_SymDecryptUpate(Pointer DeviceHandle, Pointer pDecryptCtx,
			Pointer DecryptState, PKI_DATA.ByValue EncryptData,
			PKI_DATA.ByReference pPlainData);

	// 多段数据解密结束
	public int SMS_SymDecryptFinal(Pointer DeviceHandle, Pointer pDecryptCtx,
			Pointer DecryptState, PKI_DATA.ByValue EncryptData,
			PKI_DATA.ByReference pPlainData);

	// 生成非对称密钥对
	public int SMS_GenAsymKey(Pointer hDeviceHandle, int algorithm,
			int nHandleLen, PKI_DATA.ByValue pUserIdentify,
			PKI_DATA.ByReference PublicKey,
			PKI_DATA.ByReference PrivateKey);

	// 导入非对称密钥对
	public int SMS_ImportPrivkey(Pointer hDeviceHandle,
			PKI_DATA.ByValue PrivateKey, int alg_id, int key_usage,
			PKI_DATA.ByValue pUserIdentify, PKI_DATA.ByReference uidLen);

	// 导入公钥
	public int SMS_ImportPubkey(Pointer hDeviceHandle, int algorithm,
			PKI_DATA.ByValue Key, PKI_DATA.ByReference phKeyHandle);

	// 导入对称密钥
	public int SMS_ImportKey(Pointer hDeviceHandle, PKI_DATA.ByValue Key,
			PKI_DATA.ByValue Identify, int algorithm,
			PKI_DATA.ByReference phKeyHandle);

	// 生成 HDRSG 密钥
	public int SMS_GenHDRSG(Pointer hDeviceHandle, PKI_DATA.ByValue pUniqueData,
			PKI_DATA.ByValue Identify, int algorithm,
			PKI_DATA.ByReference phKeyHandle);

	// 导入证书
	public int SMS_ImportCert(Pointer hDeviceHandle, int bSignFlag,
			PKI_DATA.ByValue pCert);

	// 导入 HMAC 密钥
	public int SMS_ImportHMACKey(Pointer hDeviceHandle, int algorithm,
			PKI_DATA.ByValue Key, PKI_DATA.ByReference phKeyHandle);

	// 通过容器获取密钥句柄
	public int SMS_GetKeyHandle(Pointer hDeviceHandle,
			int bSignKey, PKI_DATA.ByReference phKeyHandle);

	// 通过密钥句柄释放密钥句柄
	public int SMS_FreeKeyHandle(Pointer hDeviceHandle, int bSignKey,
			PKI_DATA.ByReference phKeyHandle);
	
	// 通过密钥句柄释放密钥句柄
	public int SMS_FreeKeyHandle(Pointer hDeviceHandle, int bSignKey,
			PKI_DATA.ByValue phKeyHandle);

	// 生成临时密钥对
	public int SMS_KAA_GenTmpKeyPair(Pointer hDeviceHandle,
			PKI_DATA.ByReference phPublicKey, PKI_DATA.ByReference phPrivateKey,
			PKI_DATA.ByReference pId);

	// 密钥协商
	public int SMS_KAAExchangeKey(Pointer hDeviceHandle, int bIsActive,
			int exchange_length, int alg_key, PKI_DATA.ByValue pLocalId,
			PKI_DATA.ByValue pRemoteId, PKI_DATA.ByValue pLocalPublicKey,
			PKI_DATA.ByValue pLocalTmpPublicKey,
			PKI_DATA.ByValue pRemotePublicKey,
			PKI_DATA.ByValue pRemoteTmpPublicKey,
			PKI_DATA.ByReference phAgreementHandle);

	// RSA 加密
	public int SMS_AsymEncrypt(Pointer hDeviceHandle,
			PKI_DATA.ByValue phPublicHandle, PKI_DATA.ByValue PlainData,
			PKI_DATA.ByReference Encrypt_data);

	// RSA 解密
	public int SMS_AsymDecrypt(Pointer hDeviceHandle,
			PKI_DATA.ByValue Encrypt_data, PKI_DATA.ByReference PlainData);

	// RSA 解密(密钥标识为存储加密密钥 nKeyType)
	public int SMS_AsymDecrypt_withKeyType(Pointer hDeviceHandle, int nKeyType,
			PKI_DATA.ByValue Encrypt_data, PKI_DATA.ByReference PlainData);

	// 生成会话密钥
	public int SMS_GenKey(Pointer hDeviceHandle, PKI_DATA.ByReference phKeyHandle);

	// 产生对称密钥
	public int SMS_GenKeyHandle(Pointer hDeviceHandle, int nKeyAlg,
			PKI_DATA.ByReference phKeyHandle);

	// 外部公钥转加密密钥
	public int SMS_TranKey_withKeyCode(Pointer hDeviceHandle,
			PKI_DATA.ByValue pInputkey, PKI_DATA.ByValue pKeyCode, int encAlg,
			PKI_DATA.ByReference EncryptKeyData);

	// 生成非对称密钥对到存储容器
	public int SMS_GenKey_withType(Pointer hDeviceHandle, int KeyLength,
			PKI_DATA.ByValue pUserIdentify,
			PKI_DATA.ByReference PublicKeyData);

	// 取设备中的随机数
	public int SMS_GenRandom(Pointer hDeviceHandle, int RandomLength,
			PKI_DATA.ByReference Random_data);

	// 会话密钥封装
	public int SMS_TranKey(Pointer hDeviceHandle, PKI_DATA.ByValue phPublicHandle,
			PKI_DATA.ByValue psessionHandle,
			PKI_DATA.ByReference EncryptSessionKey);

	// 私钥转换为会话密钥
	public int SMS_TranPrivKey(Pointer hDeviceHandle, PKI_DATA.ByValue Encrypt_data,
			PKI_DATA.ByValue phPublicHandle,
			PKI_DATA.ByValue pUserIdentify, PKI_DATA.ByReference EncryptSessionKey);

	// 导出对称密钥
	public int SMS_ExportKey(Pointer hDeviceHandle, PKI_DATA.ByValue phKeyHande,
			PKI_DATA.ByValue destPubKey, PKI_DATA.ByReference CipherData);

	// 读取公钥
	public int SMS_ExportPubkey(Pointer hDeviceHandle, int bSignFlag,
			PKI_DATA.ByReference lppPubKeyBlob);

	// 读取证书
	public int SMS_ExportCert(Pointer hDeviceHandle, int bSignFlag,
			PKI_DATA.ByReference lppCertBlob);

	// 转换错误码为字符串描述
	public int SMS_GetErrorDesc(Pointer hDeviceHandle, int dwErrcode,
			byte[] pbPinIn, int uiDesLen);

	// 16 进制格式 ECC 公钥转 DER 格式
	public int SMS_ECCPub_ref2Der(int algID, byte[] inData, int inLen, byte[] outData,
			IntByReference outLen);

	// 16 进制格式 ECC 公钥转 DER 格式
	public int SMS_ECCPub_ref2Der(int algID, byte[] inData, int inLen, Pointer outData,
			IntByReference outLen);

	// DER 格式 ECC 公钥转 16 进制格式
	public int SMS_ECCPub_der2Ref(int algID, byte[] inData, int inLen, byte[] outData,
			IntByReference outLen);

	// DER 格式 ECC 公钥转 16 进制格式
	public int SMS_ECCPub_der2Ref(int algID, byte[] inData, int inLen, Pointer outData,
			IntByReference outLen);

	// ECB 模式文件加密
	public int SMS_FileEnc(int nKeyAlg, int bIs_New, PKI_DATA.ByValue pFileIdentify,
			PKI_DATA.ByValue psessionHandle, String pszInPutFileName,
			String pszOutPutFileName,
			PKI_DATA.ByReference pbStoreData);

	// ECB 模式文件解密
	public int SMS_FileDec(int nKeyAlg, PKI_DATA.ByValue pszStoreData,
			PKI_DATA.ByValue psessionHandle, String pszInPutFileName,
			String pszOutPutFileName);

	// CBC 模式文件加密
	public int SMS_FileEncrypt(Pointer hDeviceHandle,
			PKI_DATA.ByValue StoreData, String pszInPutFileName,
			String pszOutPutFileName);

	// CBC 模式文件解密
	public int SMS_FileDecrypt(Pointer hDeviceHandle,
			PKI_DATA.ByValue StoreData, String pszInPutFileName,
			String pszOutPutFileName);

	// 加密文件密钥转换
	public int SMS_ConvertFileProtect(Pointer hDeviceHandle, int keyType,
			PKI_DATA.ByValue pu, String pszInPutFileName,
			String pszOutPutFileName);

	// 文件摘要计算
	public int SMS_FileHash(Pointer hDeviceHandle, String pszFileName,
			byte[] pbFileHashValue, IntByReference pbFileHashValueLen);

	// 验证证书
	public int SMS_VerifyCert(Pointer hDeviceHandle, PKI_DATA.ByValue pbCert,
			PKI_DATA.ByValue rootcert, PKI_DATA.ByValue crl);

	// 设置参数
	public int SMS_SetAlg(Pointer hDeviceHandle, int nKeyAlg,
			PKI_DATA.ByValue religion);

	// 读取 USBKEY 上文件
	public int SMS_UK_ReadFile(Pointer hDeviceHandle, String szFileName,
			int uiOffset, NativeLong uiSize, PKI_DATA.ByReference lppFile);

	// 写入 USBKEY 上文件
	public int SMS_UK_WriteFile(Pointer hDeviceHandle, String szFileName,
			int uiOffset, PKI_DATA.ByValue lppFile);

	// 获取 usbkey 的 id
	public int SMS_UK_getKeyId(Pointer hDeviceHandle, PKI_DATA.ByReference pName);

	// 获取最大和剩余重试计数
	public int SMS_UK_getRetryCount(Pointer hDeviceHandle,
			IntByReference pulData);

	// 从 UKey 中读取证书
	public int SMS_UK_ExportCert(Pointer hDeviceHandle, int bSignFlag,
			PKI_DATA.ByReference lppCertBlob);

	// 验证 CA 根证书
	public int SMS_VerifyCARootCert(Pointer hDeviceHandle, PKI_DATA.ByValue pbCert);

	// 从公钥证书中读取证书序列号
	public int SMS_GetSnFromCert(PKI_DATA.ByValue in_pbCert,
			PKI_DATA.ByReference sn);

	// 从公钥证书中读取证书主题
	public int SMS_GetDnFromCert(PKI_DATA.ByValue in_pbCert,
			PKI_DATA.ByReference subject);

	// 得到证书有效时间
	public int SMS_GetValidDateFromCert(PKI_DATA.ByValue in_pbCert,
			PKI_DATA.ByReference validst, PKI_DATA.ByReference valided);

	// 从证书提取的公钥证书中提取公钥
	public int SMS_GetPubkeyFromCert(PKI_DATA.ByValue in_pbCert,
			PKI_DATA.ByReference public_data);

	// 从 base64 格式的证书获取证书公钥
	public int SMS_GetPubkeyFromBase64Cert(byte[] base64Cert,
			int dwBase64Len, byte[] RawPubKey,
			IntByReference dwPubKeyLen);

	// 从 base64 格式的证书获取证书公钥
	public int SMS_GetPubkeyFromBase64Cert(byte[] base64Cert,
			int dwBase64Len, Pointer RawPubKey,
			IntByReference dwPubKeyLen);

	// base64 编码接口的作用为将 data 经过 base64 编码为 strdata
	public int SMS_Base64Encode(PKI_DATA.ByValue data,
			PKI_DATA.ByReference strdata);

	// base64 解码接口的作用为将 strdata 经过 base64 解码为 data
	public int SMS_Base64Decode(PKI_DATA.ByValue strdata,
			PKI_DATA.ByReference data);

	// 电子邮件发送者处理函数
	public int SMS_HandleMailSenderData(int nMailMode, byte[] pszMailBuf,
			int iMailBufLen, String pbMail, String mails);

	// 电子邮件接收者处理函数
	public int SMS_HandleMailReceiverData(int nMailMode, byte[] pszMailBuf,
			int iMailBufLen, byte[] szSenderCert, int bSendFormat,
			String mails, String appName,
			byte[] receiverCert, IntByReference nRcCertLen);

	// 文件加密
	public int SMS_FileEnc_WJB(Pointer hDeviceHandle,
			PKI_DATA.ByValue StoreData, String pszInPutFileName,
			String pszOutPutFileName, int alg);

	// 文件解密
	public int SMS_FileDec_WJB(Pointer hDeviceHandle,
			PKI_DATA.ByValue StoreData, String pszInPutFileName,
			String pszOutPutFileName, int alg);

	// 加密文件密钥转换
	public int SMS_ConvertFileProtect_WJB(Pointer hDeviceHandle, int keyType,
			PKI_DATA.ByValue data, String pszInPutFileName,
			String pszOutPutFileName, int alg);

	// 文件加密
	public int SMS_FileEnc_noInKey_WJB(Pointer hDeviceHandle,
			String pszInPutFileName, String pszOutPutFileName, int alg);

	// 文件解密
	public int SMS_FileDec_noInKey_WJB(Pointer hDeviceHandle,
			String pszInPutFileName, String pszOutPutFileName, int alg);

	// 加密文件密钥转换
	public int SMS_ConvertFileProtect_noInKey_WJB(Pointer hDeviceHandle,
			int keyType, String pszInPutFileName, String pszOutPutFileName,
			int alg);
	
	//指纹密码 特殊导出会话接口
	public int SMS_ConvertFileProtectForWD(Pointer hDeviceHandle, int keyType,
			PKI_DATA.ByValue data, String pszInPutFileName,
			String pszOutPutFileName);

	//指纹密码 特殊引擎销毁会话接口
	public int SMS_DestroyKeyForWD(Pointer hDeviceHandle,
			PKI_DATA.ByReference data);

	// CBCACE 模式文件加密
	public int SMS_FileEnc_ZB(Pointer hDeviceHandle,
			PKI_DATA.ByValue pKey, PKI_DATA.ByValue pAuthKey,
			String pszInPutFileName, String pszOutPutFileName);

	// CBCACE 模式文件解密
	public int SMS_FileDec_ZB(Pointer hDeviceHandle,
			String pszInPutFileName, String pszOutPutFileName);

	// 客户端认证 请求
	public int SMS_ClientAuthReq_ZB(Pointer hDeviceHandle,
			byte[] pbData, IntByReference pbDataLen, byte[] puAuthRequestData,
			IntByReference uiAuthRequestDataLen);

	// 服务器端认证 请求
	public int SMS_ServerAuthReq_ZB(Pointer hDeviceHandle,
			byte[] puAuthRequestData, int uiAuthRequestDataLen,
			byte[] puAuthResponseData, IntByReference uiAuthResponseDataLen,
			byte[] puPUBData, IntByReference uiPUBDataLen,
			byte[] puPUBEData, IntByReference uiPUBEDataLen);

	// 客户端认证 响应
	public int SMS_ClientAuthResp_ZB(Pointer hDeviceHandle,
			byte[] puAuthResponseData, int uiAuthResponseDataLen,
			byte[] puPUBEData, int uiPUBEDataLen, byte[] puAuthReplyData,
			IntByReference uiAuthReplyDataLen);

	// 服务器端认证 响应
	public int SMS_ServerAuthResp_ZB(Pointer hDeviceHandle,
			byte[] puAuthRequestData, int uiAuthRequestDataLen,
			byte[] puAuthReplyData, int uiAuthReplyDataLen,
			byte[] puPUBData, int uiPUBDataLen, byte[] PUBEData,
			IntByReference uiPUBEDataLen);

	// 客户端认证 证实
	public int SMS_ClientAuthConfirm_ZB(Pointer hDeviceHandle,
			byte[] puAuthResponseData, int uiAuthResponseDataLen,
			byte[] puPUBData, int uiPUBDataLen);

	// 私钥签名
	public int SMS_Signture_withPriv(Pointer hDeviceHandle,
			PKI_DATA.ByValue lpData, int bSignFlag, PKI_DATA.ByValue pdata,
			PKI_DATA.ByValue lpPriKey,
			PKI_DATA.ByReference SignValue);
	
	//外带吊销列表验证 
	public int SMS_VerifyCertEx(Pointer hDeviceHandle, PKI_DATA.ByValue pbCert,
			PKI_DATA.ByValue rootcert, PKI_DATA.ByValue crl,
			int bSignFlag);

	//获取代码页
	public int SMS_GetCodeFormat(IntByReference code_format);
	
	//生成扩展P10
	public int SMS_GenP10(Pointer hDeviceHandle,
			int key_type, st_cert_req.ByReference p_req_inf, PKI_DATA.ByValue p_pin,
			int key_usage, int key_length, PKI_DATA.ByReference req_data);
	
	//对称加密
	public int SMS_SymTransform(Pointer hDeviceHandle,
						int sym_alg, PKI_DATA.ByValue sym_key, PKI_DATA.ByValue iv, PKI_DATA.ByValue in_data, PKI_DATA.ByReference out_data); 
	
	//多段对称加解密
	public int SMS_SymTransformInit(Pointer hDeviceHandle,
				int sym_alg, PKI_DATA.ByValue sym_key, PKI_DATA.ByValue iv, PointerByReference k_handle, PointerByReference p_in, PointerByReference p_in_len, PointerByReference bufnow);
				
	/**
	 * SMS_SymTransformInit returns four PointerByReference outputs, and this call takes four plain
	 * Pointers; pass the getValue() results of those outputs, not the reference objects
	 * themselves. in_data carries this call's data and out_data is filled by the native side.
	 */
	public int SMS_SymTransformUpdate(Pointer hDeviceHandle,
				Pointer sym_ctx,
			    Pointer p_in, Pointer snum, Pointer bufnow, PKI_DATA.ByValue in_data, PKI_DATA.ByReference out_data);
			
	/**
	 * Same argument shape as SMS_SymTransformUpdate, so the same four pointers from Init are
	 * passed again; in_data carries the data for this call and out_data receives the output.
	 */
	public int SMS_SymTransformFinal(Pointer hDeviceHandle,
				Pointer sym_ctx,
			    Pointer p_in, Pointer snum, Pointer bufnow, PKI_DATA.ByValue in_data, PKI_DATA.ByReference out_data);
	
	//enum device
	public int SMS_EnumDevice(Pointer hDeviceHandle, MW_SLOTINFO.ByReference sltInfo, IntByReference sltCount);
	
	//login device with slot
	public int SMS_LoginDeviceWithInfo(Pointer hDeviceHandle, MW_SLOTINFO.ByReference slotInfo, PKI_DATA.ByValue pinInfo);
	
	//test device
	public int SMS_DeviceEvent(Pointer hDeviceHandle, MW_SLOTINFO.ByReference slotInfo, int nWaitMSec);
	
	//get retry count
	public int SMS_GetRetryCount(Pointer hDeviceHandle, MW_SLOTINFO.ByReference slotInfo, IntByReference pRetryNum);
	
	
	/**
	 * retryNum is an IntByReference, so the native side can report a count through it; read it
	 * with getValue() after the call returns.
	 */
	public int SMS_UnlockPIN(Pointer hDeviceHandle, MW_SLOTINFO.ByReference slotInfo, PKI_DATA.ByValue pinuser, PKI_DATA.ByValue pinnew, IntByReference retryNum);
	
	/**
	 * Same slot and PIN arguments as SMS_UnlockPIN, but with no retry count output; both PIN
	 * values are PKI_DATA passed ByValue, so only their size and pointer are copied into the call.
	 */
	public int SMS_SetPin(Pointer hDeviceHandle, MW_SLOTINFO.ByReference slotInfo, PKI_DATA.ByValue pinuser, PKI_DATA.ByValue pinnew);
	
	/**
	 * 自定义类型结构体
	 * 
	 */
	static public class st_cert_req extends Structure {
		/**
		 * ByValue and ByReference are empty marker subclasses. JNA copies a ByValue struct into
		 * the call itself, but it passes a ByReference struct by address and reads its fields back
		 * once the call returns. SMS_GenP10 takes the ByReference form for p_req_inf.
		 */
		public static class ByValue extends st_cert_req implements
				Structure.ByValue {
		}

		public static class ByReference extends st_cert_req implements
		Structure.ByReference {
		}
		
		/**
		 * Each field is a fixed inline byte array, so the native struct holds the bytes directly;
		 * an array's length is that field's exact size in the layout, and longer content cannot be
		 * stored in it.
		 */
		public byte[] C = new byte[64];
		public byte[] ST = new byte[64];
		public byte[] L = new byte[64];
		public byte[] O = new byte[64];
		public byte[] OU = new byte[64];
		public byte[] CN = new byte[64];
		public byte[] MAIL = new byte[64];
		public byte[] PMAIL = new byte[64];
		public byte[] T = new byte[64];
		public byte[] D = new byte[64];
		public byte[] G = new byte[46];
		public byte[] I = new byte[64];
		public byte[] NAME = new byte[64];
		public byte[] S = new byte[64];
		public byte[] QUAL = new byte[64];
		public byte[] STN = new byte[64];
		public byte[] PW = new byte[64];
		public byte[] ADD = new byte[64];
		
		/**
		 * JNA lays out fields in the order this list gives and checks the names against the public
		 * fields; a missing, extra or misspelled name makes construction throw.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(new String[] { "C", "ST", "L", "O", "OU", "CN", "MAIL",
					"PMAIL", "T", "D", "G", "I", "NAME", "S", "QUAL", "STN", "PW", "ADD"});
		}
	}
	
	/**
	 * Two single-byte fields, so the struct is exactly 2 bytes with no padding, which keeps the
	 * offsets in MW_DEVINFO predictable.
	 */
	static public class MW_VERSION extends Structure {
		public static class ByValue extends MW_VERSION implements Structure.ByValue {}
		public static class ByReference extends MW_VERSION implements Structure.ByReference {}
		public byte major;
		public byte minor;
		
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(new String[]{"major", "minor"});
		}
	}
	
	static public class MW_DEVINFO extends Structure {
		/**
		 * Being a ByValue structure, the version is embedded inline as 2 bytes rather than stored
		 * as a pointer; JNA creates the nested instance itself because the field starts out null.
		 */
		public MW_VERSION.ByValue Version;
		/**
		 * Label through Issuer are inline byte arrays at offsets 2–17, 18–37, 38–101 and 102–165,
		 * following the 2-byte Version.
		 */
		public byte[] Label = new byte[16];
		public byte[] FactureNum = new byte[20];
		public byte[] Manufacturer = new byte[64];
		public byte[] Issuer = new byte[64];
		/**
		 * HWVersion and FirmwareVersion follow at offsets 166 and 168, so the byte-aligned part
		 * ends at 170.
		 */
		public MW_VERSION.ByValue HWVersion;
		public MW_VERSION.ByValue FirmwareVersion;
		/**
		 * The first int needs 4-byte alignment, so JNA inserts 2 padding bytes and TotalSpace
		 * starts at 172; the six ints end at 196 and Reserved fills 196 to 259, for 260 bytes in
		 * all.
		 */
		public int TotalSpace;
		public int FreeCryptoSpace;
		public int FreeStoreSpace;
		public int MaxAsyBufferSize;
		public int MaxBufferSize;
		public int DeviceType;
		public byte[] Reserved = new byte[64];
		
		public static class ByValue extends MW_DEVINFO implements Structure.ByValue {}
		/**
		 * SMS_GetDevInfo takes this ByReference form, so JNA writes the struct to native memory
		 * before the call and reads every field back into this object after it returns.
		 */
		public static class ByReference extends MW_DEVINFO implements Structure.ByReference {}
		
		@Override
		protected List<String> getFieldOrder() {
			// The names must stay in native order; moving one shifts every later offset, and the
			// 260-byte layout above depends on this exact sequence.
			return Arrays.asList(new String[]{"Version", "Label", "FactureNum", "Manufacturer", "Issuer", "HWVersion",
					"FirmwareVersion", "TotalSpace", "FreeCryptoSpace", "FreeStoreSpace", "MaxAsyBufferSize", "MaxBufferSize",
					"DeviceType", "Reserved"});
		}
	}
	
	/**
	 * In field order, Name takes 0–31, SerialNumber 32–63, SoltId 64–67 (already 4-byte aligned,
	 * so no padding), SignCertDn 68–323, SignCertSN 324–355 and Reserved 356–419, for 420 bytes in
	 * all.
	 */
	static public class MW_SLOTINFO extends Structure {
		public byte[] Name = new byte[32];
		public byte[] SerialNumber = new byte[32];
		/**
		 * The field is spelled SoltId and must match the string in getFieldOrder exactly, or JNA
		 * rejects the structure.
		 */
		public int SoltId;
		public byte[] SignCertDn = new byte[256];
		public byte[] SignCertSN = new byte[32];
		public byte[] Reserved = new byte[64];
		
		public static class ByValue extends MW_SLOTINFO implements Structure.ByValue {}
		/**
		 * SMS_EnumDevice, SMS_LoginDeviceWithInfo, SMS_DeviceEvent, SMS_GetRetryCount,
		 * SMS_UnlockPIN and SMS_SetPin all take this ByReference form, so any field the native
		 * side writes is read back after each call.
		 */
		public static class ByReference extends MW_SLOTINFO implements Structure.ByReference {}
		
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(new String[]{"Name", "SerialNumber", "SoltId", "SignCertDn", "SignCertSN", "Reserved"});
		}
	}
	
	/**
	 * 自定义类型结构体
	 * 
	 */
	static public class PKI_DATA extends Structure {
		/**
		 * Passing ByValue copies size and value into the call; passing ByReference lets the native
		 * side replace both, and JNA reads them back afterwards.
		 */
		public static class ByValue extends PKI_DATA implements Structure.ByValue {}
		public static class ByReference extends PKI_DATA implements Structure.ByReference {}
		
		/**
		 * With the defaults of 0 and null, a new instance describes an empty buffer until size and
		 * value are set.
		 */
		public int size = 0;
		/**
		 * Holds either a buffer allocated on the Java side, such as this package's Memory, or any
		 * other Pointer, such as one read back after a ByReference call; only the first kind is
		 * released by free.
		 */
		public Pointer value = null;

		// 释放内存
		public void free() {
			// The unqualified Memory here is this package's subclass, so free closes only buffers
			// created as that type; a plain com.sun.jna.Memory or any other Pointer is left
			// untouched, and size and value keep their old contents afterwards.
			if (this.value != null && this.value instanceof Memory) {
				((Memory) this.value).free();
			}
		}

		@Override
		protected List<String> getFieldOrder() {
			// The order is size then value, an int followed by a pointer; on a 64-bit platform JNA
			// pads 4 bytes after size so value starts at offset 8, giving 16 bytes, and on 32-bit
			// the struct is 8 bytes with no padding.
			return Arrays.asList(new String[] { "size", "value" });
		}
	}
}

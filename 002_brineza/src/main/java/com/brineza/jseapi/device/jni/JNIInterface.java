package com.brineza.jseapi.device.jni;

/**
 * Declarations only: every call goes to the native library loaded below. Each method returns an
 * int status: 0 is success, and the docs here give negative values as error codes. Java cannot
 * pass arguments by reference, so outputs come back through one-element arrays. A long[] receives
 * a handle, and an int[] carries a length in both directions. As the test callers show, the caller
 * puts the output buffer's capacity in element 0 before the call, and the native side replaces it
 * with the number of bytes written. Only the first that-many bytes of the output buffer are
 * meaningful afterwards. The methods are instance methods, so an object is needed to call them.
 * Device and key handles are plain longs, and the test passes them from one instance to another.
 */
public class JNIInterface {

	static {
		// Runs once, on first use of this class. The JVM maps the name to the platform file, for
		// example libjniseapi.so or jniseapi.dll. If the library is not on java.library.path, an
		// UnsatisfiedLinkError aborts class initialisation, and every later use of the class fails
		// with NoClassDefFoundError.
		System.loadLibrary("jniseapi");
	}

	// -----------------------------------------------------------------------------声明
	// Invoke Native Interface Method
	// 初始化并加载安全应用
	public native int jinitialize();

	// 结束并卸载安全应用
	public native int jfinalize();

	// 连接和断开设备
	/**
	 * 功能：打开设备
	 *
	 * @param[out] pDeviceHandle 返回设备句柄
	 * @param[in] slotId 设备槽号
	 * @return 0 OK
	 */
	public native int jopenDevice(int slotId, long pDeviceHandle[]);

	/**
	 * 功能：关闭设备
	 *
	 * @param[in] hDeviceHandle 对象所在槽的句柄
	 * @return 0 OK
	 */
	public native int jcloseDevice(long hDeviceHandle);

	// PIN操作

	/**
	 * 功能：校验用户密码
	 *
	 * @parma[in] hDevHandle 对象所在槽的句柄
	 * @param[in] pin 用户密码
	 * @return 0 OK
	 * @return <0 错误码: 密码错误
	 */
	public native int jloginDevice(long hDevHandle, byte[] pin);

	/*
	 * 线上操作
	 */
	public native int jisDevIn(int slot /* in */);

	/**
	 * 功能：修改用户密码
	 *
	 * @parma[in] hDevHandle 对象所在槽的句柄
	 * @param[in] oldPin 旧口令
	 * @param[in] newPin 新口令
	 * @return 0 OK
	 * @return 错误码 <0 口令验证错误
	 */
	public native int jmodifyPin(long hDevHandle, byte[] oldPin, byte[] newPin);

	/**
	 * 功能：加载pin
	 */
	public native int jmountPin(long hDeviceHandle, byte[] pin);

	// 签名过程
	/**
	 * 功能：签名过程
	 *
	 * @param[in] hDevHandle 设备句柄
	 * @param[in] inData 待签名的数据
	 * @param[out] signature 签名值
	 * @param[out] signatureLen 签名值长度
	 * @return 错误码 <0 操作失败
	 */
	public native int jSignature(long hDevHandle, byte[] inData, byte[] signature, int[] signatureLen);

	/**
	 * 功能：证书私钥签名过程
	 *
	 * @param[in] hDevHandle 设备句柄
	 * @param[in] dwKeyIndex 密钥索引
	 * @param[in] inData 待签名的数据
	 * @param[out] signature 签名值
	 * @param[out] signatureLen 签名值长度
	 * @return 错误码 <0 操作失败
	 */
	public native int jSignature_withKeyType(long hDevHandle, int dwKeyIndex, byte[] inData, byte[] signature, int[] signatureLen);

	/**
	 * 功能：验签
	 *
	 * @param[in] hDevHandle 设备句柄
	 * @param[in] pubKey 用于验签的非对称密钥
	 * @param[in] inData 待验签的签名数据
	 * @param[in] signature 签名值
	 * @return 错误码 <0 操作失败
	 */
	public native int jverify(long hDevHandle, byte[] pubKey, byte[] inData, byte[] signature);

	/**
	 * 功能：对称密钥单包数字摘要（SM3,sha1,sha256）
	 */
	public native int jdigest(long hDeviceHandle, byte[] pbSrcData, byte[] pbHashData, int[] pdwHashDataLen);

	/**
	 * 功能：对称密钥多包摘要开始
	 */
	public native int jdigestInit(long hDeviceHandle, long[] phHashHandle);

	/**
	 * 功能：对称密钥多包摘要更新
	 */
	public native int jdigestUpdate(long hDeviceHandle, long hHandle, byte[] pbSrcData);

	/**
	 * 功能：对称密钥多包摘要结束
	 */
	public native int jdigestFinal(long hDeviceHandle, long hHandle, byte[] pbSrcData, byte[] pbHashData,
								   int[] pdwHashDataLen);

	/**
	 * 对称密钥hmac
	 */
	public native int jhmac(long hDeviceHandle, byte[] pbKeyData, byte[] pbSrcData, byte[] pbMacData,
				   int[] pulMacDataLen);

	/**
	 * 对称密钥hmac初始化
	 */
	public native int jhmacInit(long hDeviceHandle, byte[] pbKeyData, long[] phMacHandle);

	/**
	 * 对称密钥hmac更新
	 */
	public native int jhmacUpdate(long hDeviceHandle, long hHandle, byte[] pbSrcData);

	/**
	 * 对称密钥hmac结束
	 */
	public native int jhmacFinal(long hDeviceHandle, long hHandle, byte[] pbSrcData, byte[] pbMacData,
					int[] pulMacDataLen);

	/**
	 * 使用证书私钥对称密钥hmac
	 */
	public native int jhmacWithKeyType(long hDeviceHandle, int dwKeyIndex, byte[] pbSrcData, byte[] pbKeyData,
				   byte[] pbMacData, int[] pulMacDataLen);

	/**
	 * 功能：对称密钥加解密
	 */
	public native int jsymEncrypt(long hDeviceHandle, byte[] pbKeyInfo, byte[] pbSrcData, byte[] pbDecData,
					 int[] pulDecDataLen);

	/**
	 * Same parameter layout as jsymEncrypt. pbDecData receives the output, and pulDecDataLen[0] is
	 * its in/out length.
	 */
	public native int jsymDecrypt(long hDeviceHandle, byte[] pbKeyInfo, byte[] pbSrcData, byte[] pbDecData,
					 int[] pulDecDataLen);

	/**
	 * symmetric encrption init
	 */
	public native int jsymEncryptInit(long hDeviceHandle, byte[] pbKeyData, long[] phSymEHandle,
									  long[] phCryptCtrlHandle);

	/**
	 * Continues a stream begun by jsymEncryptInit, taking both handles it returned by value. Call
	 * it zero or more times, then call jsymEncryptFinal once with the same handle pair. Each call
	 * writes output to pbDecData and sets pulDecDataLen[0] to that output's length.
	 */
	public native int jsymEncryptUpate(long hDeviceHandle, long phSymEHandle, long phCryptCtrlHandle, byte[] pbSrcData,
								byte[] pbDecData, int[] pulDecDataLen);

	/**
	 * Ends the stream opened by jsymEncryptInit. pbSrcData carries the last piece of input. The
	 * handle pair should not be passed to Update or Final again after this call.
	 */
	public native int jsymEncryptFinal(long hDeviceHandle, long phSymEHandle, long phCryptCtrlHandle, byte[] pbSrcData,
					   byte[] pbDecData, int[] pulDecDataLen);

	/**
	 * symmetric decrption init
	 */
	public native int jSymDecryptInit(long hDeviceHandle, byte[] pbKeyData, long[] phSymDHandle,
					  long[] phCryptCtrlHandle);

	/**
	 * Decrypting counterpart of jsymEncryptUpate. It uses the two handles returned by
	 * jSymDecryptInit, not the encryption ones, and has the same in/out length rule.
	 */
	public native int jSymDecryptUpate(long hDeviceHandle, long hSymDHandle, long hCryptCtrlHandle,
									   byte[] pbSrcData, byte[] pbDecData, int[] pulDecDataLen);

	/**
	 * Ends the decryption stream opened by jSymDecryptInit, with pbSrcData as the final input
	 * piece.
	 */
	public native int jSymDecryptFinal(long hDeviceHandle, long hSymDHandle, long hCryptCtrlHandle,
					 byte[] pbSrcData, byte[] pbDecData, int[] pulDecDataLen);

	// 公钥加密
	/**
	 * 功能：公钥加密
	 *
	 * @param[in] pbPubKey 使用的公钥数据
	 */
	public native int jAsymEncrypt(long hDeviceHandle, byte[] pbPubKey, byte[] pbSrcData, byte[] pbEncData,
								   int[] pulEncDataLen);

	// 私钥解密
	/**
	 * 功能：私钥解密
	 */
	public native int jAsymDecrypt(long hDeviceHandle, byte[] pbSrcData, byte[] pbDecData, int[] pulDecDataLen);

	/**
	 * 功能：证书私钥解密
	 *
	 * @param[in] dwKeyIndex 密钥索引
	 */
	public native int jAsymDecrypt_withKeyType(long hDeviceHandle,
											   int dwKeyIndex,
											   byte[] pbSrcData,
											   byte[] pbDecData,
											   int[] pulDecDataLen);

	// 产生随机数
	public native int jGenRandom(long hDevHandle, int randLen, byte[] rand, int[] randOutLen);

	// 产生密钥
	/**
	 * 功能：产生会话密钥
	 *
	 * @return 错误码 <0 操作失败
	 */
	public native int jGenKey(long hDeviceHandle, byte[] pbKeyInfo, int[] pulKeyInfoLen);

	/**
	 * 保护密钥(在设备上生成密钥)
	 */
	public native int jGenKey_withType(long hDeviceHandle, int dwAlgId, byte[] pbKeyData, byte[] pbProtKeyInfo,
									   int[] pulKeyDataLen);

	/**
	 * 功能：生成非对称密钥对
	 *
	 * @param[in] endBits 密钥的比特位数，如SM2算法时为256
	 * @return 错误码 <0 操作失败
	 */
	public native int jGenAsymKey(long hDeviceHandle, int endBits, int keyUsage, byte[] pbKeyData, byte[] pbKeyInfo,
						 int[] pulKeyDataLen, byte[] pbKeyTypeInfo, int[] pulKeyTypeInfoLen);

	// 导出公钥
	/**
	 * 功能：导出公钥
	 *
	 * @param[in] keyUsage 密钥用法 <0 操作失败
	 */
	public native int jExportPubkey(long hDeviceHandle, int keyUsage, byte[] pubkey, int[] pubkeyLen);

	/**
	 * 功能：导出签名证书或加密证书
	 *
	 * @param[in] dwAlgId 算法标识
	 */
	public native int jExportCert(long hDevHandle, int dwAlgId, byte[] pbCertData, int[] pulCertDataLen);

	// 密钥协商
	/**
	 * 功能：密钥协商取数据
	 *
	 * @param[in] pbId 用户数据
	 */
	public native int jKAA_GenTmpKeyPair(long hDevHandle, byte[] pbPublicA, int[] pulPublicALen, byte[] pbPublicB,
						 int[] pulPublicBLen, byte[] pbId, int[] pulIdLen);

	/**
	 * 功能：密钥协商接口（本类接口后续操作请设置算法）
	 *
	 * @param[in] pbID,pbPublic 用户数据
	 */
	public native int jKAAExchangeKey(long hDevHandle, int dwAlgId, int keyPairTypekeyPairType, int keyUsage,
					  byte[] pbPublicRemote, byte[] pbIDRemote, byte[] pbPublic, byte[] pbID, byte[] pbPublicOut,
					  byte[] pbIDOut, byte[] pbHandle, int[] ulHandleLen);

	// 文件处理
	/**
	 * 功能：文件加密
	 *
	 * @param[in] pwszSrcFileName,pwszDstFileName 输入/输出文件名称
	 */
	public native int jFileEncrypt(long hDevHandle, byte[] pbKey, String pwszSrcFileName, String pwszDstFileName);

	/**
	 * Counterpart of jFileEncrypt. It takes key bytes and source and destination paths given as
	 * Java Strings.
	 */
	public native int jFileDecrypt(long hDevHandle, byte[] pbKey, String pwszSrcFileName, String pwszDstFileName);

	/**
	 * The file is rewritten from srcFile to dstFile according to dwFlag and protectData. The _WJB
	 * variant adds dwIntegrityFlag.
	 */
	public native int jConvertFileProtect(long hDevHandle, int dwFlag, byte[] protectData, String srcFile,
							 String dstFile);

	/**
	 * The hash is written to pbHash, and pulHashLen[0] goes in as capacity and comes out as the
	 * hash length.
	 */
	public native int jFileHash(long hDevHandle, String pwszFileName, byte[] pbHash, int[] pulHashLen);

	// 证书认证
	/**
	 * 功能：验证证书
	 *
	 * @param[in] pbOriCert 待验证证书
	 * @param[in] pbCaCert 颁发者的证书
	 */
	public native int jVerifyCert(long hDevHandle, byte[] pbOriCert, byte[] pbCaCert, byte[] sn);

	// 获取错误码描述字符串
	/**
	 * 功能：获取错误码描述
	 *
	 * @param[in] dwErrCode 错误码
	 * @param[out] pbDesc 错误码描述
	 * @param[in] ulBufLen 错误码描述缓冲区长度
	 */
	public native int jGetErrorDesc(long hDevHandle, int dwErrCode, byte[] pbDesc, int ulBufLen);

	/**
	 * Takes a device credential and a PIN as byte arrays on an open device handle.
	 */
	public native int jLoginUsbKey(long hDevHandle, byte[] pbDeviceFlag, byte[] pbPin);

	/**
	 * 功能：完整认证流程
	 *
	 * @param[in] pbDeviceFlag 设备登录应用凭证
	 * @param[in] pbAppInfo 应用信息
	 */
	public native int jLoginDevice_withApp(long hDeviceHandle, byte[] pbDeviceFlag, byte[] pbAppInfo);

	/**
	 * 功能：导入证书
	 *
	 * @param[in] dwKeyUsage 密钥用途索引
	 * @param[in] pbCertData 证书内容
	 */
	public native int jImportCert(long hDeviceHandle, int dwKeyUsage, byte[] pbCertData);

	/**
	 * 功能：获取证书的Sn
	 *
	 * @param[in] pbCert 证书内容
	 * @return pbEncodedName sn
	 */
	public native int jGetSnFromCert(byte[] pbCert, byte[] pbEncodedName, int[] pulEncodedNameLen);

	/**
	 * 功能：获取证书中的dn
	 *
	 * @param[in] pbCert 证书内容
	 * @return pbBase64Dn dn
	 */
	public native int jGetDnFromCert(byte[] pbCert, byte[] pbBase64Dn, int[] pulBase64DnLen);

	/**
	 * 功能：获取证书有效期
	 *
	 * @param[in] pbCert 证书内容
	 * @return pbStartTime 开始时间
	 * @return pbEndTime 结束时间
	 */
	public native int jGetValidDateFromCert(byte[] pbCert, byte[] pbStartTime, int[] pulStartTimeLen,
					   byte[] pbEndTime, int[] pulEndTimeLen);

	/**
	 * 功能：获取证书中的公钥
	 *
	 * @param[in] pbCert 证书内容
	 * @return pbPublicOut 输出公钥
	 */
	public native int jGetPubkeyFromCert(byte[] pbCert, byte[] pbPublicOut, int[] pulPublicOutLen);

	/**
	 * 功能：获取Base64编码的证书中的公钥
	 *
	 * @param[in] pbBase64Cert 证书内容
	 * @return pbPublicOut 输出公钥
	 */
	public native int jGetPubkeyFromBase64Cert(byte[] pbBase64Cert, byte[] pbPublicOut, int[] pulPublicOutLen);

	/**
	 * 功能：base64编码
	 *
	 * @param[in] pbInData 输入数据
	 * @return pbOutData base64编码数据
	 */
	public native int jBase64Encode(byte[] pbInData, byte[] pbOutData, int[] pulOutDataLen);

	/**
	 * 功能：base64解码
	 *
	 * @param[in] pbInData base64编码数据
	 * @return pbOutData 数据
	 */
	public native int jBase64Decode(byte[] pbInData, byte[] pbOutData, int[] pulOutDataLen);

	/**
	 * 功能：doubleECC公钥转化（公钥8维转8维）
	 *
	 * @param[in] doubleECCIn 输入的8维公钥
	 * @return doubleECCOut 输出的8维公钥
	 */
	public native int jECCPub_ref2der(byte[] doubleECCIn, byte[] doubleECCOut, int[] doubleECCOutLen);

	/**
	 * 功能：doubleECC公钥转化（公钥8维转8维）
	 *
	 * @param[in] doubleECCIn 输入的8维公钥
	 * @return doubleECCOut 输出的8维公钥
	 */
	public native int jECCPub_der2ref(byte[] doubleECCIn, byte[] doubleECCOut, int[] doubleECCOutLen);

	// 转换全局公钥格式
	/**
	 * 功能：全局公钥转换（公钥72维压缩到8维）
	 *
	 * @param[in] dwAlgId 算法标识
	 * @param[in] pbKeyIn 输入的72维公钥
	 * @return pbKeyOut 输出的8维公钥
	 */
	public native int jECCPub_ref2Der(int dwAlgId, byte[] pbKeyIn, byte[] pbKeyOut, int[] pulKeyOutLen);

	/**
	 * 功能：全局公钥转换（公钥8维扩展到72维）
	 *
	 * @param[in] dwAlgId 算法标识
	 * @param[in] pbKeyIn 输入的8维公钥
	 * @return pbKeyOut 输出的72维公钥
	 */
	public native int jECCPub_der2Ref(int dwAlgId, byte[] pbKeyIn, byte[] pbKeyOut, int[] pulKeyOutLen);

	// APP文件处理
	/**
	 * 功能：APP文件加密
	 *
	 * @param[in] red_flag 应用信息
	 * @param[in] dwKeyIndex 密钥索引
	 * @param[in] kek 存有密钥密文信息,含keyid、operationFlag()、keyalg、keylen；
	 * @param[in] in_path 输入文件路径
	 * @param[in] out_path 输出文件路径
	 */
	public native int jFileEnc(int red_flag, int dwKeyIndex,
				  byte kek[/* 40 */], byte[] pbEnKey, String in_path, String out_path);

	/**
	 * 功能：APP文件解密
	 *
	 * @param[in] red_flag 应用信息
	 * @param[in] kek 存有密钥密文信息,含keyid、operationFlag()、keyalg、keylen；
	 * @param[in] in_path 输入文件路径
	 * @param[in] out_path 输出文件路径
	 */
	public native int jFileDec(int red_flag,
				byte kek[/* 40 */],
				byte[] pbDeKey,
				String in_path,
				String out_path);

	/**
	 * 功能：APP邮件加密处理（发信方）
	 *
	 * @param[in] red_flag 应用信息
	 * @param[in] kek 存有密钥密文信息,含keyid、operationFlag()、keyalg、keylen；
	 * @param[in] in_path 输入文件路径
	 * @param[in] out_path 输出文件路径
	 */
	public native int jHandleMailSenderData(int red_flag,
					   byte kek[/* 120 */],
					   String in_path,
					   String out_path);

	/**
	 * 功能：APP邮件解密处理（收信方）
	 *
	 * @param[in] red_flag 应用信息
	 * @param[in] kek 存有密钥密文信息,含keyid、operationFlag()、keyalg、keylen；
	 * @param[in] in_path 输入文件路径
	 * @param[in] out_path 输出文件路径
	 */
	public native int jHandleMailReceiverData(int red_flag,
						 byte kek[/* 120 */],
						 byte pSign[],
						 String in_path,
						 String out_path,
						 byte[] nullbuff,
						 int[] buffLen);

	/**
	 * 功能：文件加密,支持完整性
	 */
	public native int jFileEnc_WJB(long hDeviceHandle, byte pbKeyInfo[/* 40 */], String pbInFile, String pbOutFile,
								   int dwIntegrityFlag);

	/**
	 * 功能：文件解密,支持完整性
	 */
	public native int jFileDec_WJB(long hDeviceHandle,
					byte pbKeyInfo[/* 40 */],
					String pbInFile,
					String pbOutFile,
					int dwIntegrityFlag);

	/**
	 * 功能：文件转换加密方式,支持完整性
	 */
	public native int jConvertFileProtect_WJB(long hDevHandle,
						 int dwFlag,
						 byte[] protectData,
						 String srcFile,
						 String dstFile,
					 int dwIntegrityFlag);

	/**
	 * 功能：分离式安控文件加密
	 */
	public native int jFileEnc_noInKey_WJB(long hDeviceHandle,
						  String pbInFile,
						  String pbOutFile,
						  int dwIntegrityFlag);

	/**
	 * 功能：分离式安控文件解密
	 */
	public native int jFileDec_noInKey_WJB(long hDeviceHandle,
						  String pbInFile,
						  String pbOutFile,
						  int dwIntegrityFlag);

	/**
	 * 功能：文件转换加密方式
	 */
	public native int jConvertFileProtect_noInKey_WJB(long hDevHandle,
						 int dwFlag,
						 String srcFile,
						 String dstFile,
					 int dwIntegrityFlag);

	/**
	 * 功能：文件转换加密方式
	 */
	public native int jConvertFileProtectForWD(long hDevHandle,
						  int dwFlag,
						  byte[] protectData,
						  String srcFile,
						  String dstFile);

	/**
	 * 功能：销毁保护密钥
	 */
	public native int jDestroyKeyForWD(long hDevHandle, byte[] pbProtKeyInfo, int[] pulProtKeyInfoLen);

	/**
	 * 功能：文件加密
	 */
	public native int jFileEnc_ZB(long hDeviceHandle,
				byte pbKeyInfo[/* 40 */],
				byte[] pbEncryptData,
				String pbInFile,
				String pbOutFile);

	/**
	 * 功能：文件解密
	 */
	public native int jFileDec_ZB(long hDeviceHandle, String pbInFile, String pbOutFile);

	/**
	 * First of five calls whose names pair up across client and server. Each output array here is
	 * followed by an int[] holding its capacity on entry and its written length on return. Buffers
	 * passed without a length are inputs.
	 */
	public native int jClientAuthReq_ZB(long hDeviceHandle, byte[] pbAuthReq, int[] pulAuthReqLen, byte[] pbAuthInfo,
						int[] pulAuthInfoLen);

	/**
	 * Server-side step. Besides the request and info outputs, it returns pbConfirmReq, which is
	 * the input of the same name in jClientAuthResp_ZB.
	 */
	public native int jServerAuthReq_ZB(long hDeviceHandle, byte[] pbAuthResp, byte[] pbConfirmReq,
					   int[] pulConfirmReqLen, byte[] pbAuthReq, int[] pulAuthReqLen, byte[] pbAuthInfo,
					   int[] pulAuthInfoLen);

	/**
	 * Client-side step. It consumes pbConfirmReq and produces pbAuthResp, which jServerAuthResp_ZB
	 * takes as input.
	 */
	public native int jClientAuthResp_ZB(long hDeviceHandle, byte[] pbAuthInfo, byte[] pbConfirmReq,
						byte[] pbAuthResp, int[] pulAuthRespLen);

	/**
	 * Server-side step. It takes the client's pbAuthResp and fills pbConfirmResp, which
	 * jClientAuthConfirm_ZB reads. pbRandom is an output with its length in pulRandomLen.
	 */
	public native int jServerAuthResp_ZB(long hDeviceHandle, byte[] pbAuthInfo, byte[] pbAuthResp, byte[] pbConfirmResp,
						byte[] pbRandom, int[] pulRandomLen);

	/**
	 * Last client step. It has only inputs, so the returned status is the whole result.
	 */
	public native int jClientAuthConfirm_ZB(long hDeviceHandle, byte[] pbAuthInfo, byte[] pbConfirmResp);

	/**
	 * Needs no device handle. The format value comes back in piFormat[0].
	 */
	public native int jGetCodeFormat(int[] piFormat);

	// -------------------------------------------------------------------------增值功能
	/**
	 * 功能：导入签名私钥,永久密钥，安全
	 *
	 * @param[in] pbKeyData 密钥数据
	 * @param[in] dwKeyIndex 密钥用途索引
	 * @param[in] pbKeyInfo 密钥信息,存有密钥密文信息,
	 * @param[out] pulKeyInfoLen 密钥信息长度（min=40）
	 */
	public native int jImportPrivkey(long hDeviceHandle, /* in */
					 byte pbKeyData[], /* in */
					 int dwKeyIndex, /* in */
					 int keyUsage, /* in */
					 byte[] pbPubKey, /* in */
					 byte[] pbKeyInfo, /* out */
					 int[] pulKeyInfoLen /* in,out */
	);

	/**
	 * 功能 : 导入公钥
	 *
	 * @param dwKeyIndex
	 *            密钥用途索引
	 * @param pbImportKey
	 *            导入密钥
	 * @param pbKeyInfo
	 *            密钥信息,存有密钥密文信息,
	 * @param pulKeyInfoLen
	 *            密钥信息长度（min=40）
	 * @return 错误码
	 */
	public native int jImportPubkey(long hDeviceHandle,
				   int dwKeyIndex,
				   byte[] pbImportKey,
				   byte[] pbKeyInfo,
				   int[] pulKeyInfoLen);

	/**
	 * 功能：导入HMAC模式密钥
	 */
	public native int jImportHMACKey(long hDeviceHandle,
						int dwKeyIndex,
						byte[] pbImportKey,
						byte[] pbKeyInfo,
						int[] pulKeyInfoLen);

	/**
	 * 功能 : 获取密钥句柄
	 */
	public native int jGetKeyHandle(long hDeviceHandle, int dwKeyIndex, byte[] pbKeyInfo, int[] pulKeyInfoLen);

	/**
	 * 功能 : 释放密钥句柄
	 */
	public native int jFreeKeyHandle(long hDeviceHandle, int dwKeyIndex, byte[] pbKeyInfo, int[] pulKeyInfoLen);

	/**
	 * 功能：设置算法
	 *
	 * @param[in] alg 算法标识
	 * @param[in] param 算法参数
	 */
	public native int jSetAlg(long hDevHandle, int alg, byte[] param);

	/**
	 * 功能：密钥转换
	 */
	public native int jTranKey(long hDeviceHandle,
				byte[] encryptKey,
				byte[] accessKey,
				byte[] pbKeyInfo,
				int[] pulKeyInfoLen);

	/**
	 * 功能：私钥转换
	 */
	public native int jTranPrivKey(long hDeviceHandle,
					byte[] pbSrcData,
					byte[] pbDesData,
					byte[] encryptKey,
					byte[] accessKey,
					int[] signKeyLen);

	/**
	 * 功 能：密钥转加密
	 */
	public native int jUnwrapKey(long hDeviceHandle, byte[] pbSrcKeyData, byte[] access,
					 byte[] info, int[] ulInfoLen);

	/**
	 * 功 能：密钥转加密
	 */
	public native int jWrapKey(long hDeviceHandle, byte[] encrypkey, byte[] access, byte[] pbInfo,
				   int[] infoLen);

	/**
	 * 功能：读文件
	 *
	 * @param[in] pwszFileName 文件名
	 * @param[in] dwOffset 读取起始偏移
	 * @param[in] dwLen 读取长度
	 * @param[out] pszOutData 返回内容
	 * @param[out] pdwOutDataLen 返回内容长度
	 */
	public native int jUK_ReadFile(long hDevHandle,
					  String pwszFileName,
					  int dwOffset,
					  long dwLen,
					  byte[] pszOutData,
					  int[] pdwOutDataLen);

	/**
	 * 功能：写文件
	 *
	 * @param[in] pwszFileName 文件名
	 * @param[in] dwOffset 写入起始偏移
	 * @param[in] pszInData 写内容
	 * @param[in] pdwInDataLen 写内容长度
	 */
	public native int jUK_WriteFile(long hDevHandle,
					   String pwszFileName,
					   int dwOffset,
					   byte[] pszInData,
					   int[] pdwInDataLen);

	/**
	 * 功能：取Ukey的keyid
	 *
	 * @param[out] pbOut 设备keyid
	 * @param[out] plOutLen 设备keyid长度
	 */
	public native int jUK_getKeyId(long hDevHandle, byte[] pbOut, int[] plOutLen);

	/**
	 * 功能：取Ukey的retryCount
	 *
	 * @param[out] pdRetryCount 设备retryCount
	 */
	public native int jUK_getRetryCount(long hDevHandle, int[] pdRetryCount);

	/**
	 * 功能：设备导出证书
	 *
	 * @param[in] pbInData 输入数据
	 * @param[in] pdwDataLen 输入数据长度
	 * @param[in] dwType 算法标识
	 */
	public native int jUK_ExportCert(long hDevHandle, int dwType, byte[] pbInData, int[] pdwDataLen);

	/**
	 * 功能 : 初始化自定义模式对称加解密
	 */
	public native int jSymTransformInit(long hDevHandle,
					   int dwAlgFlag,
					   byte[] pbKeyData,
					   byte[] pbIv,
					   long[] phDHandle,
					   long[] phAccessHandle,
					   long[] phKeyHandle,
					   long[] phAlgHandle);

	/**
	 * 功能 : 更新自定义模式对称加解密
	 */
	public native int jSymTransformUpdate(long hDevHandle,
					      long phDHandle,
					      long phAccessHandle,
					      long phKeyHandle,
					      long phAlgHandle,
					      byte[] pbSrcData,
					      byte[] pbDecData,
					      int[] pbDecDataLen);

	/**
	 * 功能 : 结束自定义模式对称加解密
	 */
	public native int jSymTransformFinal(long hDevHandle,
					  long phDHandle,
					  long phAccessHandle,
					  long phKeyHandle,
					  long phAlgHandle,
					  byte[] pbSrcData,
					  byte[] pbDecData,
					  int[] pbDecDataLen);

	/**
	 * 功能：自定义模式对称加解密
	 *
	 * @param[in] dwAlgId 算法标识
	 * @param[in] pbKeyData 密钥数据或密码
	 * @param[in] pbIv 初始向量
	 * @param[in] pbSrcData 加密是数据明文, 解密时数据密文
	 * @param[out] pbDecData 加密是数据密文, 解密时数据明文
	 */
	public native int jSymTransform(long hDevHandle, int dwAlgId, byte[] pbKeyData, byte[] pbIv, byte[] pbSrcData,
					byte[] pbDecData, int[] pulDecDataLen);

	/**
	 * 功能：生成P10
	 *
	 * @param[in] dwKeyIndex 密钥用途索引
	 * @param[out] p10ptr PKCS10数据内容
	 * @param[out] plen PKCS10数据内容长度
	 *
	 */
	public native int jGenP10(long hDeviceHandle,
				 byte pbKeyInfo[],
				 byte[] pbSubjectDN,
				 int dwKeyIndex,
				 int dwHashAlgoFlag,
				 int dwKeyIndexFlag,
				 byte[] p10ptr,
				 int[] plen);

	/*
	 * //自定义接口===================================
	 */
	/**
	 * 功能：检查证书链
	 *
	 * @param[in] userCert 用户证书
	 * @param[in] signCACert 签名链证书
	 *
	 */
	public native int jVerifyCertEx(long hDeviceHandle, byte[] userCert, byte[] signCACert, byte[] rsaKey,
					   int doubleCert);

	/**
	 * Checks a single CA certificate. No output is produced apart from the status.
	 */
	public native int jVerifyCARootCert(long hDeviceHandle, byte[] pbCACert);

	/**
	 * Signs pbSrcData with the key selected by dwKeyIndex. The signature goes to pbSign, with
	 * plSignLen[0] as in/out length. pbCert is passed alongside.
	 */
	public native int jSigntureForCA(long hDeviceHandle, int dwKeyIndex, byte[] pbSrcData, byte[] pbSign,
					byte[] pbCert, int[] plSignLen);

	/**
	 * The private key comes in as raw bytes in pbPriv, and iPrivLen gives its length explicitly
	 * instead of taking it from the array length. The signature goes to pbSign, with plSignLen[0]
	 * as its in/out length.
	 */
	public native int jSignture_withPriv(long hDeviceHandle, byte[] pbPriv, int iPrivLen, byte[] pbSrcData,
						byte[] pbSign, byte[] pbKeyInfo, int[] plSignLen);

}

/*
 * Defines an abstract cryptographic device. setAlg maps a named algorithm suite to signature,
 * asymmetric, symmetric and hash OIDs, and subclasses supply the raw primitives: signing,
 * verification, hashing, asymmetric and symmetric encryption, and key and certificate import and
 * export. The public wrappers add a layer of encoding: signatures pass through signEncoding and
 * asymmetric ciphertext through encEncoding, so the producer and the consumer must be set to the
 * same Encoding. ToEnvelopedData and FromEnvelopedData combine generateSymKey, symEnc,
 * transportKey and symDec with these OIDs to build and open a CMS-style enveloped structure. Key
 * slots are chosen by an int keyType, with 0 used as the default.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Set;
import com.brineza.bouncycastle.asn1.DEROctetString;
import com.brineza.bouncycastle.asn1.DERSet;
import com.brineza.bouncycastle.asn1.cms.EncryptedContentInfo;
import com.brineza.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.brineza.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import com.brineza.bouncycastle.asn1.cms.RecipientIdentifier;
import com.brineza.bouncycastle.asn1.cms.RecipientInfo;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PrivateKey;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.encodings.Encoding;
import com.brineza.security.cryptography.gm.EnvelopedData;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.io.IOException;

public abstract class Device {
	/**
	 * 设备名
	 */
	protected String deviceName;
	/**
	 * 算法名称
	 */
	protected String algName;

	/**
	 * Raw initialization string, kept as given; the constructor hands it to intialize unchanged.
	 */
	protected String parameters;

	/**
	 * 签名算法oid
	 */
	protected String signAlgId;
	/**
	 * 非对称算法oid
	 */
	protected String asymAlgId;
	/**
	 * 对称算法oid
	 */
	protected String symAlgId;
	/**
	 * hash算法oid
	 */
	protected String hashAlgId;

	/**
	 * 签名数据编码
	 */
	protected Encoding signEncoding = Encoding.DefaultEncoding;

	/**
	 * 加密数据编码
	 */
	protected Encoding encEncoding = Encoding.DefaultEncoding;

	/**
	 * 对称加密算法块长
	 */
	protected int symEncBlockLength;

	/**
	 * Symmetric key length set by setAlg: 16 for both 国密 suites and 32 for 商密; every other suite
	 * leaves it at its previous value.
	 */
	protected int symKeyLen;

	/**
	 * 构造方法
	 */
	public Device() {
	}

	/**
	 * Order matters here: setAlg runs first, so the OIDs and lengths are already filled in when
	 * the subclass's intialize sees the parameters, and an unknown algName throws before intialize
	 * is reached.
	 */
	public Device(String algName, String parameters) throws BrinezaCryptographyException {
		this.algName = algName;
		this.parameters = parameters;
		setAlg(algName);
		this.intialize(parameters);
	}

	/**
	 * Matches algName exactly with equals, so a null name throws NullPointerException and any
	 * unlisted spelling throws BrinezaCryptographyException. Each branch assigns only the fields
	 * it names, and the rest keep earlier values: calling setAlg("商密") then setAlg("WjbTOO_0")
	 * leaves symAlgId from 商密 and symKeyLen at 32.
	 */
	public void setAlg(String algName) throws BrinezaCryptographyException {
		this.algName = algName;
		if (algName.equals("国密(金融)")) // 国密
		{
			// signAlgId SM2_with_SM3的OID
			this.signAlgId = "1.2.156.10197.1.501";
			// asymAlgId SM2的OID
			this.asymAlgId = "1.2.156.10197.1.301";
			// symAlgId SM1的OID
			this.symAlgId = "1.2.156.10197.1.104";
			// hashAlgId SM3的OID
			this.hashAlgId = "1.2.156.10197.1.401";
			this.symKeyLen = 16;
			this.symEncBlockLength = 16;
		} else if (algName.equals("商密")) // 商密
		{
			this.signAlgId = "1.2.840.113549.1.1.5";
			this.asymAlgId = "1.2.840.113549.1.1.1";
			this.symAlgId = "2.16.840.1.101.3.4.1.1";
			this.hashAlgId = "1.3.14.3.2.26";
			this.symKeyLen = 32;
			this.symEncBlockLength = 16;
		} else if (algName.equals("国密(普通)")) {
			// signAlgId SM2_with_SM3的OID
			this.signAlgId = "1.2.156.10197.1.501";
			// asymAlgId SM2的OID
			this.asymAlgId = "1.2.156.10197.1.301";
			// symAlgId SSF33的OID
			this.symAlgId = "1.2.156.10197.1.102";
			// hashAlgId SM3的OID
			this.hashAlgId = "1.2.156.10197.1.401";
			this.symKeyLen = 16;
		} else if (algName.equals("WjbEcc")) {
			// The two Wjb ECC and RSA suites share one symmetric OID and set neither a key length
			// nor a block length.
			this.signAlgId = "1.2.156.197.1.1000.11";
			this.asymAlgId = "1.2.156.197.1.1000.8";
			this.symAlgId = "1.2.156.197.1.1000.3";
			this.hashAlgId = "1.2.156.197.1.1000.7";
		} else if (algName.equals("WjbRsa")) {
			this.signAlgId = "1.2.840.113549.1.1.5";
			this.asymAlgId = "1.2.840.113549.1.1.1";
			this.symAlgId = "1.2.156.197.1.1000.3";
			this.hashAlgId = "1.3.14.3.2.26";
		} else if (algName.equals("WjbTOO_0")) {
			// The WjbTOO_n suites take their OIDs from the Util constants and set no symmetric
			// OID, so symAlgId keeps its prior value, which ToEnvelopedData then writes into the
			// envelope.
			this.signAlgId = Util.tooXX_S0_inlatformSign.getId();
			this.asymAlgId = Util.tooXX_E0_inlatform.getId();
			this.hashAlgId = Util.tooXX_H0_inlatformHash.getId();
		} else if (algName.equals("WjbTOO_1")) {
			this.signAlgId = Util.tooXX_S1_publicPlatformSign.getId();
			this.asymAlgId = Util.tooXX_E1_publicPlatform.getId();
			this.hashAlgId = Util.tooXX_H1_publicPlatformHash.getId();
		} else if (algName.equals("WjbTOO_2")) {
			this.signAlgId = Util.tooXX_S2_outPlatformSign.getId();
			this.asymAlgId = Util.tooXX_E2_outPlatform.getId();
			this.hashAlgId = Util.tooXX_H2_outPlatformHash.getId();
		} else if (algName.equals("WjbTOO_3")) {
			this.signAlgId = Util.tooXX_S3_inMGSign.getId();
			this.asymAlgId = Util.tooXX_E3_inMG.getId();
			this.hashAlgId = Util.tooXX_H3_inMGHash.getId();
		} else if (algName.equals("WjbTOO_4")) {
			this.signAlgId = Util.tooXX_S4_inZBSign.getId();
			this.asymAlgId = Util.tooXX_E4_inRZ.getId();
			this.hashAlgId = Util.tooXX_H4_inRZHash.getId();
		} else if (algName.equals("WjbTOO_5")) {
			this.signAlgId = Util.tooXX_S5_publicMGSign.getId();
			this.asymAlgId = Util.tooXX_E5_publicMG.getId();
			this.hashAlgId = Util.tooXX_H5_publicMGHash.getId();
		} else if (algName.equals("WjbTOO_6")) {
			this.signAlgId = Util.tooXX_S6_publicRZSign.getId();
			this.asymAlgId = Util.tooXX_E6_publicRZ.getId();
			this.hashAlgId = Util.tooXX_H6_publicRZHash.getId();
		} else if (algName.equals("WjbTOO_7")) {
			this.signAlgId = Util.tooXX_S7_outMGSign.getId();
			this.asymAlgId = Util.tooXX_E7_outMG.getId();
			this.hashAlgId = Util.tooXX_H7_outMGHash.getId();
		} else if (algName.equals("WjbTOO_8")) {
			this.signAlgId = Util.tooXX_S8_outRZSign.getId();
			this.asymAlgId = Util.tooXX_E8_outRZ.getId();
			this.hashAlgId = Util.tooXX_H8_outRZHash.getId();
		} else {
			// The name is put into the message; fields set by an earlier successful call stay as
			// they were.
			throw new BrinezaCryptographyException(String.format("不存在的算法类型: %s", algName));
		}
	}

	/**
	 * @desc 设置签名数据编码类
	 */
	public void setSignEncoding(Encoding encoding) {
		// Used by both generateSignature and verifySignature, so the signing side and the
		// verifying side must be set to the same encoding.
		this.signEncoding = encoding;
	}

	/**
	 * @desc 设置加密数据编码
	 */
	public void setEncEncoding(Encoding encoding) {
		this.encEncoding = encoding;
	}


	public String getDeviceName() {
		return this.deviceName;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public Device setDeviceName(String name) {
		this.deviceName = name;
		return this;
	}

	/**
	 * 执行设置参数
	 */
	abstract public Device intialize(String parameters) throws BrinezaCryptographyException;

	/**
	 * @desc 销毁创建的资源
	 * @return 没有返回值
	 */
	abstract public void free() throws BrinezaCryptographyException;

	/**
	 * @desc 导出公钥
	 * @return
	 */
	public PublicKey getPublicKey() throws BrinezaCryptographyException {
		// Reads key slot 0 through the subclass's exportPublicKey.
		return exportPublicKey(0);
	}

	/**
	 * @desc 导出签名算法
	 * @return
	 */
	public String getSignAlgId() {
		return this.signAlgId;
	}

	/**
	 * @desc 导出非对称加密算法
	 * @return
	 */
	public String getEncAlgId() {
		return this.asymAlgId;
	}

	/**
	 * @desc 导出对称算法
	 * @return
	 */
	public String getSymAlgId() {
		return this.symAlgId;
	}

	/**
	 * @desc 导出摘要算法
	 * @return
	 */
	public String getHashAlgId() {
		return this.hashAlgId;
	}

	/**
	 * @desc 生成签名 默认使用默认签名密钥对进行签名
	 * @param data
	 * @return
	 */
	public byte[] generateSignature(byte[] data) throws BrinezaCryptographyException {
		// keyType 0 selects the default key slot.
		return generateSignature(data, 0);
	}

	/**
	 * @desc 生成签名
	 * @param data
	 * @param keyType
	 * @return
	 */
	public byte[] generateSignature(byte[] data, int keyType) throws BrinezaCryptographyException {
		// genSgin yields the raw signature, and signEncoding turns it into the returned form;
		// verifySignature reverses this before calling verifySign.
		return this.signEncoding.encodeData(genSgin(data, keyType));
	}

	/**
	 * @desc 转换为数字信封
	 * @param plainText
	 * @param cert
	 * @return
	 * @throws BrinezaCryptographyException
	 * @throws IOException
	 */
	public EnvelopedData ToEnvelopedData(byte[] plainText, X509Certificate cert)
			throws BrinezaCryptographyException, IOException {
		// 生成对称密钥
		byte[] symKey = this.generateSymKey();
		// 使用对称密钥 对称加密
		byte[] cipherText = this.symEnc(plainText, symKey);
		// 使用证书中的公钥加密对称密钥
		byte[] encryptedKey = this.transportKey(symKey, cert.getPublicKey());

		// The recipient is identified by the certificate's issuer name and serial number.
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert.getIssuer().getX500Name(), cert.getSerialNumber());
		// Builds a single key-transport entry carrying the wrapped key, labelled with this
		// device's asymAlgId rather than an algorithm read from the certificate.
		RecipientInfo recipientInfo = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(isn),
				AlgorithmIdentifier.getInstance(this.asymAlgId), new DEROctetString(encryptedKey)));

		// The content type is a fixed OID, and the algorithm label comes from symAlgId as set by
		// setAlg. The ciphertext is symEnc's output as is, with no encEncoding applied.
		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
				new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4"), AlgorithmIdentifier.getInstance(this.symAlgId),
				new DEROctetString(cipherText));

		// The set holds exactly one recipient.
		return new EnvelopedData(new DERSet(recipientInfo), encryptedContentInfo);
	}

	/**
	 * @desc 数字信封转为加密前数据
	 * @param envelopedData
	 * @return 返回解码的数字封套数据
	 */
	public byte[] FromEnvelopedData(EnvelopedData envelopedData) throws BrinezaCryptographyException {
		if (envelopedData == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}

		ASN1Set recipientInfos = envelopedData.getRecipientInfos();
		if (recipientInfos.size() < 1) {
			throw new BrinezaCryptographyException("输入的参数个数不正确");
		}
		// Only the first recipient entry is read and any others are ignored, so this device has to
		// be the first recipient.
		RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(0));
		byte[] encryptedKey = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo()).getEncryptedKey().getOctets();
		byte[] cipherText = envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();

		// symDec receives the still-wrapped key taken from the envelope, not a plain symmetric
		// key, so handling that wrapped form is left to the subclass's symDec.
		byte[] plainText = this.symDec(cipherText, encryptedKey);
		return plainText;
	}

	/**
	 * @desc 生成签名
	 * @param data
	 * @param keyType
	 * @return
	 */
	abstract protected byte[] genSgin(byte[] data, int keyType) throws BrinezaCryptographyException;

	/**
	 * @desc 验证签名
	 * @param data
	 * @param signature
	 * @param publicKey
	 * @return
	 */
	public boolean verifySignature(byte[] data, byte[] signature, PublicKey publicKey)
			throws BrinezaCryptographyException {
		// Undoes the encoding that generateSignature applied; both sides must use the same
		// signEncoding.
		byte[] s = this.signEncoding.decodeData(signature);
		return verifySign(data, s, publicKey);
	}

	/**
	 * @desc 验证签名
	 * @param data
	 * @param signature
	 * @param publicKey
	 * @return
	 */
	abstract public boolean verifySign(byte[] data, byte[] signature, PublicKey publicKey)
			throws BrinezaCryptographyException;

	/**
	 * @desc 创建Hash
	 * @param data
	 * @return
	 */
	abstract public byte[] hash(byte[] data) throws BrinezaCryptographyException;

	/**
	 * @desc 非对称加密
	 * @param data
	 * @param publicKey
	 * @return 返回加密后的密文
	 */
	public byte[] asymEnc(byte[] data, PublicKey publicKey) throws BrinezaCryptographyException {
		// The raw ciphertext from asymmetricEnc is encoded with encEncoding, and asymDec and
		// asymDecBySignPrivateKey decode it with that same field.
		return this.encEncoding.encodeData(asymmetricEnc(data, publicKey));
	}

	/**
	 * @desc 非对称加密
	 * @param data
	 * @param publicKey
	 * @return
	 */
	abstract protected byte[] asymmetricEnc(byte[] data, PublicKey publicKey) throws BrinezaCryptographyException;

	/**
	 * @desc 非对称解密
	 * @param encData
	 * @return
	 */
	public byte[] asymDec(byte[] encData) throws BrinezaCryptographyException {
		byte[] eData = this.encEncoding.decodeData(encData);
		return asymmetricDec(eData);
	}

	/**
	 * Decodes the same way as asymDec, then decrypts through the subclass's sign-key path instead
	 * of the encryption-key path.
	 */
	public byte[] asymDecBySignPrivateKey(byte[] encData) throws BrinezaCryptographyException {
		byte[] eData = this.encEncoding.decodeData(encData);
		return asymmetricDecBySignPrivateKey(eData);
	}

	abstract protected byte[] asymmetricDec(byte[] data) throws BrinezaCryptographyException;

	abstract protected byte[] asymmetricDecBySignPrivateKey(byte[] data) throws BrinezaCryptographyException;

	abstract public byte[] symEnc(byte[] data, byte[] key) throws BrinezaCryptographyException;

	abstract public byte[] symDec(byte[] encData, byte[] key) throws BrinezaCryptographyException;

	/**
	 * @desc 生成密钥对
	 * @param moduleLength 密钥模长. 1024、2048
	 * @return
	 */
	abstract public KeyPair genKeyPair(int moduleLength) throws BrinezaCryptographyException;

	/**
	 * @desc 导入证书
	 * @param cert
	 * @param keyType 0为签名 1为加密
	 */
	abstract public void importCert(X509Certificate cert, int keyType) throws BrinezaCryptographyException;

	/**
	 * @desc 导出证书
	 * @param keyType 0为签名 1为加密
	 * @return
	 */
	abstract public X509Certificate exportCert(int keyType) throws BrinezaCryptographyException;

	/**
	 * @desc 导入公钥
	 * @param publicKey
	 * @param keyType 0为签名 1为加密
	 */
	abstract public void importPublicKey(PublicKey publicKey, int keyType) throws BrinezaCryptographyException;

	/**
	 * @desc 导出公钥
	 * @param keyType
	 * @return
	 */
	abstract public PublicKey exportPublicKey(int keyType) throws BrinezaCryptographyException;

	/**
	 * @desc 导入私钥
	 * @param privateKey
	 * @param keyType 0为签名 1为加密
	 */
	abstract public void importPrivateKey(PrivateKey privateKey, int keyType) throws BrinezaCryptographyException;

	/**
	 * Create
	 * 
	 * @param algId     算法ID
	 * @param initParam 算法的初始化参数信息
	 * @return
	 */
	abstract public Device create(String algId, String initParam) throws BrinezaCryptographyException;

	/**
	 * @desc 生成对称密钥
	 * @return
	 */
	abstract public byte[] generateSymKey() throws BrinezaCryptographyException;

	/**
	 * @desc 传输密钥原理是 产生一个对称密钥，使用一个密钥保护该密钥
	 * @param publicKey
	 * @return
	 */
	abstract public byte[] transportKey(byte[] symKey, PublicKey publicKey) throws BrinezaCryptographyException;

	/**
	 * @desc 生成hmac
	 * @param key  key
	 * @param data data
	 * @param flag true: key明文 false:key密文
	 * @return
	 */
	public byte[] hMac(byte[] key, byte[] data, boolean flag) throws BrinezaCryptographyException {
		// Default for devices without HMAC support; a subclass must override it to provide HMAC.
		throw new BrinezaCryptographyException("此设备没有实现hMac方法");
	}

	/**
	 * Default that always throws unless a subclass overrides it.
	 */
	public byte[] genHMacKey(PublicKey publicKey) throws BrinezaCryptographyException {
		throw new BrinezaCryptographyException("此设备没有实现genHMacKey方法");
	}
}

/*
 * Software key device that keeps a signing key pair and an encryption (exchange) key pair as DER
 * files in a directory, and uses them for asymmetric, symmetric, signing and hashing operations.
 * intialize must run first. It fixes the directory, maps algName to SM2 or RSA, and loads or
 * creates both key pairs, filling the fields that every other method reads. Each operation
 * branches on algName, sending "商密" to the RSA/AES/SHA-1 routines in Base and "国密(金融)" to the
 * SM2/SM3/SM4 routines, and throws for any other name. Symmetric keys travel wrapped under the
 * signing public key and are unwrapped with the signing private key before use; usage arguments
 * treat 1 as the encryption key and 0 as the signing key.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PrivateKey;
import com.brineza.security.cryptography.PrivateKeyFactory;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.PublicKeyFactory;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public class SoftDevice extends Device
{

	/**
	 * The key fields stay null until intialize loads or generates them.
	 */
	private PublicKey signPublicKey;
	private PrivateKey signPrivateKey;
	private PublicKey encPublicKey;
	private PrivateKey encPrivateKey;
	/**
	 * Key size in bits: fixed at 256 for SM2, parsed from the second parameter for RSA. genKeyPair
	 * reads this field rather than its own argument.
	 */
	private int moduleLength;
	/**
	 * Holds "SM2" or "RSA" and forms the prefix of every key file name.
	 */
	private String keyTypeName;
	/**
	 * Directory that always ends with a separator, so file names can be appended directly.
	 */
	private String path;
	public SoftDevice(String algName,String parameters) throws BrinezaCryptographyException
	{
		super(algName,parameters);
	}
	public SoftDevice()
	{
		super();
	}

	@Override
	public Device intialize(String parameters) throws BrinezaCryptographyException {
		
		//参数：目录，密钥模长
		String[] params = Util.seperatePrameter(parameters);
		
		// At least two parameters are required even for SM2, which otherwise ignores the second
		// one.
		if(params.length < 2)
		{
			throw new BrinezaCryptographyException("初始化时，参数的个数不正确");
		}
		// Example: "/keys" becomes "/keys/" where '/' is the separator, while "/keys/" is kept
		// unchanged.
		String path = params[0].endsWith(File.separator) ? params[0] : params[0]+File.separator;
		this.path = path;
		
		File dir = new File(path);
		// The directory must exist before key files are written below; mkdirs also creates any
		// missing parent directories.
		if(!dir.exists())//目录不存在，创建目录
		{
	        if(!dir.mkdirs()) 
	        {//创建目录
	        	throw new BrinezaCryptographyException(String.format("创建软设备失败,路径为：%s ", path));
	        }
		}
		if(algName.equals("国密(金融)"))
		{
			this.keyTypeName = "SM2";
			this.moduleLength = 256;
		}else if(algName.equals("商密"))
		{
			this.keyTypeName = "RSA";
			// Example: a second parameter of "2048" gives a 2048-bit RSA key, while a non-numeric
			// value makes parseInt throw NumberFormatException.
			this.moduleLength = Integer.parseInt(params[1]);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型: %s", algName));
		}
    	// Each file name is path + key type + usage marker + private/public suffix. The key type
    	// prefix keeps SM2 and RSA key files apart in one directory.
    	String signPriFnName = path +this.keyTypeName +Base.sign + Base.privateKeyFileName;
    	String signPubFnName = path + this.keyTypeName +Base.sign + Base.publicKeyFileName;
		String encPriFnName = path + this.keyTypeName +Base.exch + Base.privateKeyFileName;
		String encPubFnName = path + this.keyTypeName +Base.exch + Base.publicKeyFileName;
		
		File signPriFn = new File(signPriFnName);
		File signPubFn = new File(signPubFnName);
		
        File encPriFn = new File(encPriFnName);
        File encPubFn = new File(encPubFnName);
        
        //判断签名密钥对
		if(signPriFn.exists() && signPubFn.exists())//密钥对存在
		{
    		byte[] pri = Util.fileRead(signPriFnName);
    		byte[] pub = Util.fileRead(signPubFnName);
    		this.signPrivateKey = PrivateKeyFactory.CreatePrivateKey(pri);
    		this.signPublicKey = PublicKeyFactory.CreatePublicKey(pub);
		}
		else//密钥对不存在
		{
			KeyPair kp = this.genKeyPair(this.moduleLength);
			this.signPrivateKey = kp.getPrivateKey();
			this.signPublicKey = kp.getPublicKey();
			// The next intialize reads these files back through the branch above, so the same keys
			// persist across runs.
			Util.fileWrite(kp.getPublicKey().toDer(), signPubFnName);
			Util.fileWrite(kp.getPrivateKey().toDer(), signPriFnName);
		}
		
		//判断加密密钥对
        if(encPriFn.exists() && encPubFn.exists())//密钥对存在
        {
    		byte[] pri = Util.fileRead(encPriFnName);
    		byte[] pub = Util.fileRead(encPubFnName);
    		this.encPrivateKey = PrivateKeyFactory.CreatePrivateKey(pri);
    		this.encPublicKey = PublicKeyFactory.CreatePublicKey(pub);
        }else{
			KeyPair kp = this.genKeyPair(this.moduleLength);
			this.encPrivateKey = kp.getPrivateKey();
			this.encPublicKey = kp.getPublicKey();
			Util.fileWrite(kp.getPublicKey().toDer(), encPubFnName);
			Util.fileWrite(kp.getPrivateKey().toDer(), encPriFnName);
        }
		return this;
	}

	/**
	 * The device holds nothing beyond its key fields, so there is nothing to release.
	 */
	@Override
	public void free() {

	}

	/**
	 * key is a wrapped session key, as produced by generateSymKey. It is unwrapped with the
	 * signing private key and then used for AES under "商密" or SM4 under "国密(金融)".
	 */
	@Override
	public byte[] symDec(byte[] data, byte[] key) throws BrinezaCryptographyException {

		byte[] sessionKey = this.asymDecBySignPrivateKey(key);
		if(this.algName.equals("商密"))
		{
			return Base.aesDec(data, sessionKey);
		}
		else if(this.algName.equals("国密(金融)"))
		{
			return Base.sm4Dec(data, sessionKey , true);
		}
		else 
		{
			throw new BrinezaCryptographyException();
		}
	}

	@Override
	public byte[] symEnc(byte[] data, byte[] key) throws BrinezaCryptographyException 
	{

		// The key is unwrapped the same way as in symDec, so it must have been wrapped under this
		// device's signing public key.
		byte[] sessionKey = this.asymDecBySignPrivateKey(key);
		if(this.algName.equals("商密"))
		{
			return Base.aesEnc(data, sessionKey);
		}
		else if(this.algName.equals("国密(金融)"))
		{
			return Base.sm4Enc(data, sessionKey , true);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型： %s",this.algName ));
		}
	}
	
	/**
	 * modelLength is not read. The RSA size comes from the moduleLength field, so intialize must
	 * have set it first; SM2 takes no size argument.
	 */
	@Override
	public KeyPair genKeyPair(int modelLength) throws BrinezaCryptographyException {
		
		if(this.algName.equals("商密"))
		{
			return Base.genRsaKeyPair(this.moduleLength);
		}
		else if(this.algName.equals("国密(金融)"))
		{
			return Base.generateSM2KeyPair();
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型：%s",this.algName));
		}
	}
	/**
	 * Returns the signing public key only; the encryption public key is obtained through
	 * exportPublicKey(1).
	 */
	@Override
	public PublicKey getPublicKey()
	{
		return this.signPublicKey;
	}

	@Override
	public byte[] asymmetricDec(byte[] encData) throws BrinezaCryptographyException {
		
		return this.asymDec(encData, 1);
	}
	@Override
	protected byte[] asymmetricDecBySignPrivateKey(byte[] encData)
			throws BrinezaCryptographyException {
		
		return this.asymDec(encData, 0);
	}
	// keyUsage 1: 加密密钥，其他: 签名密钥
	private byte[] asymDec(byte[] encData, int keyUsage) throws BrinezaCryptographyException
	{
		PrivateKey privateKey = (keyUsage == 1) ? this.encPrivateKey : this.signPrivateKey;
		if(this.algName.equals("商密"))
		{
			return Base.rsaDecrypt(encData, privateKey);
		}
		else if(this.algName.equals("国密(金融)"))
		{
			return Base.sm2Dec(encData, privateKey);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型： %s",this.algName ));
		}
	}

	/**
	 * Encrypts under the caller's public key, not under either of this device's own keys.
	 */
	@Override
	public byte[] asymmetricEnc(byte[] data, PublicKey publicKey) throws BrinezaCryptographyException {

		if(this.algName.equals("商密"))
		{
			return Base.rsaEncrypt(data,publicKey);
		}
		else if(this.algName.equals("国密(金融)"))
		{
			return Base.sm2Enc(data, publicKey);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型：%s",this.algName ));
		}
	}

	@Override
	protected byte[] genSgin(byte[] data,int keyType) throws BrinezaCryptographyException {
		
		PrivateKey sk = null;
		PublicKey pk = null;
		// keyType 1 signs with the encryption pair; any other value uses the signing pair.
		if(keyType == 1)
		{
			sk = encPrivateKey;
			pk = encPublicKey;
		}
		else 
		{
			sk = signPrivateKey;
			pk = signPublicKey;
		}
		
		if(this.algName.equals("商密"))
		{
			return Base.rsaSha1Sign(data, sk);
		}
		else if(this.algName.equals("国密(金融)"))
		{
			// SM2 signing also takes the public key, whereas RSA with SHA-1 needs only the private
			// key.
			return Base.sm2Sign(data, pk, sk);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型: %s", this.algName));
		}
	}

	/**
	 * Checks the signature against the caller's public key. The false flag is passed to
	 * Base.sm2Verify unchanged.
	 */
	@Override
	public boolean verifySign(byte[] data, byte[] signature, PublicKey publicKey) throws BrinezaCryptographyException {
		
		if(this.algName.equals("国密(金融)"))
		{
			return Base.sm2Verify(data, signature, publicKey,false);
		}
		else if(this.algName.equals("商密"))
		{
			return  Base.rsaVerify(data, signature, publicKey);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型: %s", this.algName));
		}
	}
	
	@Override
	public byte[] hash(byte[] data) throws BrinezaCryptographyException {
		
		if(this.algName.equals("国密(金融)"))
		{
			// SM3 is given the signing public key, so the result depends on which key pair this
			// device holds. SHA-1 uses no key.
			return Base.sm3(data, this.signPublicKey);
		}
		else if(this.algName.equals("商密"))
		{
			return Base.sha1Digest(data);
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持的算法类型: %s",this.algName ));
		}
	}
	@Override
	public void importCert(X509Certificate cert, int certType) throws BrinezaCryptographyException 
	{
		if(cert == null)
		{
			throw new BrinezaCryptographyException();
		}
		// Certificate file names carry no key type prefix, unlike the key file names.
		String certPath = this.path + Base.exch + Base.certSuffix;
		// certType 1 stores the encryption certificate and 0 the signing certificate; any other
		// value throws before a file is written.
		if(certType == 1)
		{
			certPath = this.path + Base.exch + Base.certSuffix;
		}else if(certType == 0)
		{
			certPath = this.path + Base.sign + Base.certSuffix;
		}
		else 
		{
			throw new BrinezaCryptographyException(String.format("不支持证书使用类型"));
		}
		Util.fileWrite(cert.getDer(), certPath);
	}

	@Override
	public void importPublicKey(PublicKey publicKey, int keyUsage) throws BrinezaCryptographyException {
		
		if(publicKey == null)
		{
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		
		String pubKeyPath = "";
		if(keyUsage == 1)
		{
			pubKeyPath = this.path + this.keyTypeName + Base.exch + Base.publicKeyFileName;
		}else if(keyUsage == 0)
		{
			pubKeyPath = this.path + this.keyTypeName +Base.sign + Base.publicKeyFileName;
		}
		else
		{
			throw new BrinezaCryptographyException("不支持的密钥使用类型");
		}
		// Only the file is written. The in-memory key fields keep their old values until intialize
		// reads the files again.
		Util.fileWrite(publicKey.toDer(), pubKeyPath);
	}

	@Override
	public void importPrivateKey(PrivateKey privateKey, int keyUsage) throws BrinezaCryptographyException 
	{
		if(privateKey == null)
		{
			throw new BrinezaCryptographyException();
		}
		String priKeyPath = "";
		if(keyUsage == 1)
		{
			priKeyPath = this.path + this.keyTypeName + Base.exch + Base.privateKeyFileName;
		}else if(keyUsage == 0)
		{
			priKeyPath = this.path + this.keyTypeName + Base.sign + Base.privateKeyFileName;
		}else 
		{
			throw new BrinezaCryptographyException("不支持的密钥使用类型");
		}
		// As with importPublicKey, the private key fields in memory stay unchanged until the next
		// intialize.
		Util.fileWrite(privateKey.toDer(), priKeyPath);
	}

	@Override
	public X509Certificate exportCert( int certUsage) throws BrinezaCryptographyException {

		String certPath = this.path + Base.exch + Base.certSuffix;
		if(certUsage == 1)
		{
			certPath = this.path + Base.exch + Base.certSuffix;
		}else if(certUsage == 0)
		{
			certPath = this.path + Base. sign + Base.certSuffix;
		}
		else 
		{
			throw new BrinezaCryptographyException("不支持的证书使用类型");
		}
		// Reads the file that importCert wrote for the same usage value.
		byte[] cert =  Util.fileRead(certPath);
		return new X509Certificate(cert);
	}

	@Override
	public PublicKey exportPublicKey(int keyUsage) throws BrinezaCryptographyException {
		
		// Returns the keys held in memory, which can differ from files that importPublicKey
		// changed since the last intialize.
		if(keyUsage == 1)
		{
			return  this.encPublicKey;
		}else if(keyUsage == 0)
		{
			return this.signPublicKey;
		}
		else 
		{
			throw new BrinezaCryptographyException("不支持的密钥使用类型");
		}
	}
	/**
	 * Factory method that returns a fresh device built from the given algName and parameters.
	 */
	@Override
	public Device create(String algName, String parameters) throws BrinezaCryptographyException {
		return new SoftDevice(algName,parameters);
	}

	@Override
	public byte[] generateSymKey() throws BrinezaCryptographyException {
		
		// symKeyLen is inherited from Device. The random bytes are wrapped under the signing
		// public key, so only the matching signing private key can recover them, as symEnc, symDec
		// and transportKey do.
		Random rand = new SecureRandom();
		byte[] bytes = new byte[symKeyLen];
		rand.nextBytes(bytes);
		bytes = this.asymEnc(bytes, this.signPublicKey);
		return bytes;
	}

	@Override
	public byte[] transportKey(byte[] wrappedKey, PublicKey pk) throws BrinezaCryptographyException
	{
		// Re-wraps a session key: it is unwrapped with this device's signing private key, then the
		// clear key is encrypted under pk for another holder.
		byte[] key = this.asymDecBySignPrivateKey(wrappedKey);
		byte[] transKey = this.asymEnc(key, pk);
		return transKey;
	}
}

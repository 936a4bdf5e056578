package com.brineza.pboc.util;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.DEROutputStream;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.RSARefPrivateKey;
import com.brineza.pboc.hsm.entity.RSARefPublicKey;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;
import com.brineza.pboc.hsm.entity.SubjectEcPrivateKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * 公钥转换类<br/>
 * 提供RSA  SM2 公私钥相互转换功能<br/>
 *
 */
public class DataConverUtil {
	private static final Logger logger = LoggerFactory.getLogger(DataConverUtil.class);
	/**
	 * ecCurveID is the algorithm parameter when a public key is encoded and the curve identifier
	 * when a private key is encoded; ecEncryption is the algorithm OID for public key encoding.
	 */
	private static final ASN1ObjectIdentifier ecCurveID = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
	private static final ASN1ObjectIdentifier ecEncryption = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
    /**
     * int 转换为字节
     * @param num 待转换int数字
     * @return 转换后字节数组
     */
	public static byte[] int2bytes(int num) {
        byte[] b = new byte[4];
        for(int i = 0 ; i < 4 ; ++i){
            // Writes the int least-significant byte first, because - binds tighter than >>> and
            // the shift is 24-i*8. For example, 0x01020304 yields {0x04,0x03,0x02,0x01}.
            b[3-i] = (byte) (num>>>24-i*8);
        }   
        return b;
    }
	/**
	 * 改变数组的字节顺序
	 * @param data 待变幻顺序数组
	 * @return 变幻后的数据
	 */
	public static byte[] changeEndian(byte [] data){
		// Reverses into a new array and leaves the input untouched; {1,2,3} becomes {3,2,1}, and
		// an empty array gives an empty one.
		int len = data.length;
		byte [] nb = new byte[len];
		for (int i = 0; i < len; i++) {
			nb[len - i - 1] = data[i];
		}
		return nb;
	}
	
	 /**
     * 硬件RSA公钥转JAVAREF公钥
     *
     * @param rsaPubKey 硬件密钥
     * @return
     */
    public static PublicKey RSARef2PublicKey(RSARefPublicKey rsaPubKey) {
        // The wrapper keeps the reference itself, so RSAPublicKey2Ref can return that same
        // instance without re-encoding it.
        return new RsaPublicKey(rsaPubKey);
    }
    
    /*
     * RSA公钥转RSAREF公钥
     */
    public static RSARefPublicKey RSAPublicKey2Ref(PublicKey rsaPubKey){  
    	RSARefPublicKey ref = null;
    	// Wrapper keys return their held reference and other RSAPublicKey implementations are
    	// split into fields; any other key type yields null.
    	if(rsaPubKey instanceof RsaPublicKey){
    		RsaPublicKey pk = (RsaPublicKey)rsaPubKey;
    		ref = pk.getRef();
    	}else if(rsaPubKey instanceof RSAPublicKey){
    		ref = RSAPublicKey2Refrel(rsaPubKey);
    	}
    	
    	return ref;
    }
    
    /**
     * 硬件RSA密钥转JAVA私钥
     *
     * @param rsaPriKey 硬件密钥
     * @return 对象 PrivateKey
     */
    public static PrivateKey RSARef2PrivateKey(RSARefPrivateKey rsaPriKey) {
        return new RsaPrivateKey(rsaPriKey);
    }
    
    /**
     * JAVA RSA密钥转硬件密钥
     *
     * @param rsaPriKey JAVA RSA密钥
     * @return 硬件密码包装对象
     */
    public static RSARefPrivateKey RSAPrivateKey2Ref(PrivateKey rsaPriKey) {
    	RSARefPrivateKey ref = null;
    	// Same dispatch as for public keys: wrapper returns its reference, a standard
    	// RSAPrivateKey is converted, and anything else gives null.
    	if(rsaPriKey instanceof RsaPrivateKey){
    		RsaPrivateKey pk = (RsaPrivateKey)rsaPriKey;
    		ref = pk.getRef();
    	}else if(rsaPriKey instanceof RSAPrivateKey){
    		ref = RSAPrivateKey2Refrel(rsaPriKey);
    	}
    	
    	return ref;
    }
    
    
    /**
     * 内部公钥转换为java公钥
     * @param rsaPubKey 硬件公钥
     * @return	返回对象 PublicKey
     */
    public static  PublicKey RSARef2PublicKeyrel(RSARefPublicKey rsaPubKey) {
    	
        RSAPublicKey pubKey = null;
        try {
        	int M_LEN = 128;
    		int M_OFF = 0;
    		int E_LEN = 3;

    		// Only 1024 and 2048 bits select a layout; any other size keeps the 128/0/3 defaults.
    		if (rsaPubKey.bits == 1024) {
    			M_LEN = 128;
    			M_OFF = 127;
    			E_LEN = 3;
    		} else if (rsaPubKey.bits == 2048) {
    			M_LEN = 256;
    			M_OFF = 0;
    			E_LEN = 3;
    		}

    		byte[] mm = rsaPubKey.getM();
    		byte[] pm = new byte[M_LEN + 1];
    		byte[] pe = new byte[E_LEN + 1];
    		// Throws if M is shorter than M_OFF + M_LEN; like every failure in this block, the
    		// exception is logged and the method returns null.
    		System.arraycopy(mm, M_OFF, pm, 0, M_LEN);
    		pm = changeEndian(pm);

    		byte[] ee = rsaPubKey.getE();
    		ee = changeEndian(ee);

    		System.arraycopy(ee, 0, pe, 1, E_LEN);

    		// Modulus and exponent are read as unsigned big-endian from the raw reference arrays,
    		// so leading zero padding does not change either value.
    		BigInteger modulus = new BigInteger(1, mm);
    		BigInteger exponent = new BigInteger(1, rsaPubKey.getE());
    		
    		KeyFactory kf = KeyFactory.getInstance("RSA");
    		pubKey = (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(modulus,
                    exponent));
            
		} catch (Exception e) {
			logger.error("RSARef2PublicKeyrel error",e);
		}
        return pubKey;
    }

    public static RSARefPublicKey RSAPublicKey2Refrel(final PublicKey rsaPubKey) {
        if (rsaPubKey instanceof RSAPublicKey) {
        	RSAPublicKey key = (RSAPublicKey) rsaPubKey;
        	int bitLength = key.getModulus().bitLength();
        	
        	byte[] m = bigIntegerToBytes(key.getModulus());
        	byte[] e = bigIntegerToBytes(key.getPublicExponent());
        	
        	// The buffer is twice the reference's M length, with the modulus right-aligned in the
        	// first half and the exponent right-aligned in the second, both left-padded with
        	// zeros. If M is 256 bytes, a 3-byte 65537 exponent lands in the last three of 512
        	// bytes.
        	byte[] pkBuf = new byte[2 * new RSARefPublicKey(bitLength).getM().length];
        	System.arraycopy(m, 0, pkBuf, pkBuf.length / 2 - m.length, m.length);
        	System.arraycopy(e, 0, pkBuf, pkBuf.length - e.length, e.length);
        	
        	RSARefPublicKey refPubKey = new RSARefPublicKey(bitLength);
        	refPubKey.SetValue(bitLength, pkBuf);

        	return refPubKey;
		}
		else {
			return null;
		}
    }

    public static PrivateKey RSARef2PrivateKeyrel(RSARefPrivateKey rsaPriKey) {
        byte[] keyBytes;
		try {
			// The reference supplies its own PKCS#8 encoding; an IOException here is logged and
			// returns null.
			keyBytes = rsaPriKey.ref2Pkcs8();
		} catch (IOException e) {
			logger.error("RSARef2PrivateKeyrel fail",e);
			return null;
		}
		PKCS8EncodedKeySpec pkcs8KeySpec =  new PKCS8EncodedKeySpec( keyBytes );
		KeyFactory keyFactory;
		try {
			// Any KeyFactory or spec failure prints the stack trace and returns null.
			keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(pkcs8KeySpec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
    }

    /**
     * Drops the sign byte that toByteArray adds when the top bit is set. A 2048-bit modulus gives
     * bitLength()/8 = 256 and a 257-byte array starting with 0, so 256 bytes come back. The 17-bit
     * value 65537 gives 3 bytes starting with 0x01 and is returned unchanged.
     */
    private static byte[] bigIntegerToBytes(BigInteger bigInteger) {
    	int bitLength  = bigInteger.bitLength() / 8;
        byte[] bytes =  bigInteger.toByteArray();
        if (bytes.length == bitLength + 1 && bytes[0] == 0) {
            byte[] temp = new byte[bytes.length - 1];
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.position(1);
            buffer.get(temp);
            return temp;
        }
        else {
        	return bytes;
		}
    }

    public static RSARefPrivateKey RSAPrivateKey2Refrel(final PrivateKey rsaPriKey) {
    	if (rsaPriKey instanceof RSAPrivateKey) {
    		// A CRT key is required: an RSAPrivateKey without CRT fields passes the instanceof
    		// test but fails this cast with ClassCastException.
    		RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) rsaPriKey;
        	int bitLength = rsaKey.getModulus().bitLength();
        	
        	byte[] m = bigIntegerToBytes(rsaKey.getModulus());
        	byte[] e = bigIntegerToBytes(rsaKey.getPublicExponent());
        	byte[] d = bigIntegerToBytes(rsaKey.getPrivateExponent());
        	byte[] p1 = bigIntegerToBytes(rsaKey.getPrimeP());
        	byte[] p2 = bigIntegerToBytes(rsaKey.getPrimeExponentP());
        	byte[] q1 = bigIntegerToBytes(rsaKey.getPrimeQ());
        	byte[] q2 = bigIntegerToBytes(rsaKey.getPrimeExponentQ());
        	byte[] coef = bigIntegerToBytes(rsaKey.getCrtCoefficient());
        	
        	RSARefPrivateKey refPriKey = new RSARefPrivateKey(bitLength);
        	refPriKey.setBits(bitLength);
        	refPriKey.setM(m);
        	refPriKey.setE(e);
        	refPriKey.setD(d);
        	// P and its exponent go to setPrime/setPexp, and Q and its exponent go to
        	// setPrime2/setPexp2. Each field is stripped of its sign byte but is not padded to a
        	// fixed width.
        	refPriKey.setPrime(p1);
        	refPriKey.setPrime2(q1);
        	refPriKey.setPexp(p2);
        	refPriKey.setPexp2(q2);
        	refPriKey.setCoef(coef);

        	return refPriKey;
		}
    	else {
			return null;
		}
    }


    /**
     * SM2设备密钥转JAVA公钥
     *
     * @param eccPubKey SM2公钥
     * @return
     */
    public static PublicKey Ref2PublicKey(SM2RefPublicKey eccPubKey) {
        // The wrapper keeps the device reference so that PublicKey2Ref can return it unchanged.
        return new ECCPublicKeyImpl(eccPubKey);
    }

    /**
     * JAVA SM2公钥转设备密钥
     *
     * @param eccPubKey JAVA SM2公钥
     * @return
     */
    public static SM2RefPublicKey PublicKey2Ref(PublicKey eccPubKey) {
    	if (eccPubKey instanceof ECCPublicKeyImpl) {
    		ECCPublicKeyImpl ec = (ECCPublicKeyImpl) eccPubKey;
    		return ec.getRef();
		}
    	else {
    		byte[] encodePk = eccPubKey.getEncoded();	
    		byte[] x = new byte[32];
    		byte[] y = new byte[32];
    		
    		// Copies x from bytes 27–58 and y from bytes 59–90 of the encoding. That is where
    		// ECCPublicKeyImpl.getEncoded places the coordinates, after the DER headers, the two
    		// OIDs and the 0x04 prefix. A shorter encoding throws ArrayIndexOutOfBoundsException.
    		System.arraycopy(encodePk, 27, x, 0, 32);
    		System.arraycopy(encodePk, 59, y, 0, 32);
    		
    		SM2RefPublicKey pk = new SM2RefPublicKey();
    		// Coordinates are widened with SM2Key256to512 and stored with a bit size of 256.
    		pk.SetValue(256, CommonUtil.SM2Key256to512(x),
    				CommonUtil.SM2Key256to512(y));
    		return pk;
		}
    }

    public static byte[] SM2PublicKey2Bytes(PublicKey publicKey) {
        SM2RefPublicKey pubKey = DataConverUtil.PublicKey2Ref(publicKey);
        // Narrows back to 256-bit coordinates before serializing; a null result is reported as
        // HSMException.
        pubKey = CommonUtil.SM2Key512to256(pubKey);
        if (null == pubKey) {
            throw new HSMException("format PublicKey object error");
        }
        byte[] keyBytes = pubKey.getBytes();
        return keyBytes;
    }

    /**
     * SM2设备私钥转JAVA私钥
     *
     * @param eccPriKey SM2设备私钥
     * @return
     */
    public static PrivateKey Ref2PrivateKey(SM2RefPrivateKey eccPriKey) {
        try {
        	// A construction failure is logged and returns null instead of propagating.
        	return new ECCPrivateKeyImpl(eccPriKey);
        } catch (Exception e) {
            logger.error("convert to Ref2PrivateKey fail",e);
        }
        return null;
    }

    /**
     * JAVA SM2私钥转设备密钥
     *
     * @param eccPriKey JAVA SM2私钥
     * @return
     */
    public static SM2RefPrivateKey PrivateKey2Ref(PrivateKey eccPriKey) {
    	// Only keys built by Ref2PrivateKey carry a device reference; any other PrivateKey yields
    	// null.
    	if (eccPriKey instanceof ECCPrivateKeyImpl) {
    		ECCPrivateKeyImpl ec = (ECCPrivateKeyImpl) eccPriKey;
			return ec.getRef();
		}
    	else {
			return null;
		}      
    }
    
    /**
     * 根据SM2 的der解码公钥
     * @param pkEncode der格式公钥
     * @return
     * @throws Exception
     */
    public static byte[] decodePublicKeyDer(byte[] pkEncode) throws Exception{     
        try {
        	// Expects a SEQUENCE whose second element is a BIT STRING. Any other element type
        	// throws ClassCastException, which the IOException handler below does not catch.
        	ASN1Sequence seq = (ASN1Sequence) DERSequence.fromByteArray(pkEncode);
            DERBitString pk = (DERBitString) seq.getObjectAt(1);
            byte[] context = pk.getBytes();
            // Skips the first content byte, the point prefix, and splits the rest in half: with 65
            // bytes, x is bytes 1–32 and y is bytes 33–64.
            byte[] x = ByteArrayUtil.copyOfRange(context, 1, context.length/2 + 1);
            byte[] y = ByteArrayUtil.copyOfRange(context,  context.length/2 + 1, context.length);
            int moduleLen = 512;
            byte [] bits = ByteArrayUtil.LittleEndian.toByteArray(moduleLen,4);
            // moduleLen/4+4 = 132 bytes: a 4-byte little-endian 512, then x, then y, the same
            // layout byte2PublicKey reads. flip does not trim, so array() returns the whole
            // backing array.
            ByteBuffer bf = ByteBuffer.allocate(moduleLen/4+4);     
            bf.put(bits);
            bf.put(CommonUtil.SM2Key256to512(x));        
            bf.put(CommonUtil.SM2Key256to512(y));     
            bf.flip();
            byte[] result = bf.array();
            return result;
        } catch (IOException e) {
        	e.printStackTrace();
        	throw new Exception("pkEncode error");     
        } 
    } 
    /**
     * 设备的reference的格式为byte数组, [0]-[3]为moduleLen, [4]-[67]为x, [68]-[131]为y
     * 
     * @param publicKeyBytes
     * @return
     */
    public static PublicKey byte2PublicKey(byte[] publicKeyBytes) {
        // Input must hold at least 132 bytes; fixed 64-byte x and y are copied from offsets 4 and
        // 68.
        byte[] x = new byte[64];
        byte[] y = new byte[64];
        SM2RefPublicKey eccPubKey = new SM2RefPublicKey();
        // 按小端序组装moduleLen, 使用&避免字节的符号扩展
        int moduleLen = ((int) publicKeyBytes [0] & 0x000000ff) |((int)( publicKeyBytes [1] << 8) & 0x0000ff00) |  ((publicKeyBytes [2] << 24) >>> 8) | (publicKeyBytes [3] << 24);
        System.arraycopy(publicKeyBytes, 4, x, 0, 64);
        System.arraycopy(publicKeyBytes, 68, y, 0, 64);
        // With leading bytes 00 02 00 00, SetValue receives 0x200 = 512.
        eccPubKey.SetValue(moduleLen, x, y);
        System.out.println(ByteArrayUtil.toHexString(eccPubKey.getBytes()));
		return DataConverUtil.Ref2PublicKey(eccPubKey);
    }
	/**
	 * SM2签名的标准格式和原始格式转换
	 * @param srcData 要转的数据
	 * @return
	 */
	public static byte[] DerDecode(byte[] srcData){
		// A leading 0x30 marks DER; anything else is treated as already raw and the same array is
		// returned.
		if(srcData[0] == 0x30){     //标准格式转原始
			ByteBuffer outBuff = ByteBuffer.allocate(64);
			// r、s为DER整数，长度可能小于32字节（前补零）或为33字节（去掉符号位0x00）
			int rLen = ByteArrayUtil.BigEndian.toInt(srcData[3]);
			int sLen = ByteArrayUtil.BigEndian.toInt(srcData[5 + rLen]);
			// Each integer is normalized to exactly 32 bytes, so the output is always 64 bytes of
			// r followed by s.
			outBuff.put(CommonUtil.asUnsigned32ByteArray(new BigInteger(1, ByteArrayUtil.copyOfRange(srcData, 4, 4 + rLen))));
			outBuff.put(CommonUtil.asUnsigned32ByteArray(new BigInteger(1, ByteArrayUtil.copyOfRange(srcData, 6 + rLen, 6 + rLen + sLen))));
			outBuff.flip();
	        byte[] data = new byte[outBuff.limit()];
	        outBuff.get(data);
	        outBuff.clear(); 
	        return data;
		}else{
			return srcData;
		}
		
	}

    /**
     * Presents a device reference as an RSAPrivateKey without conversion. getEncoded returns the
     * reference bytes rather than PKCS#8, which getFormat signals as REF.
     */
    public static class RsaPrivateKey implements RSAPrivateKey {
        RSARefPrivateKey refRsa;
        public RsaPrivateKey(RSARefPrivateKey rsaPriKey){
            refRsa = rsaPriKey;
        }
        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return "REF";
        }

        @Override
        public byte[] getEncoded() {
            return refRsa.getBytes();
        }

        @Override
        public BigInteger getModulus() {
            // Modulus and private exponent are recomputed from the reference on every call, read
            // as unsigned.
            return new BigInteger(1, refRsa.getM());
        }

        @Override
        public BigInteger getPrivateExponent() {
            return new BigInteger(1, refRsa.getD());
        }
        
        public RSARefPrivateKey getRef(){
        	return refRsa;
        }
    }

    /**
     *  RSAPublicKey接口实现
     */
    public static class RsaPublicKey implements RSAPublicKey {
        /**
         * Same scheme as RsaPrivateKey: the held reference backs every accessor, and getEncoded
         * returns its raw bytes.
         */
        RSARefPublicKey refRsa;
        public RsaPublicKey(RSARefPublicKey rsaPriKey){
            refRsa = rsaPriKey;
        }
        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return "REF";
        }

        @Override
        public byte[] getEncoded() {
            return refRsa.getBytes();
        }

        @Override
        public BigInteger getModulus() {
            return new BigInteger(1, refRsa.getM());
        }
        public RSARefPublicKey getRef(){
        	return refRsa;
        }

		@Override
		public BigInteger getPublicExponent() {
			
			return new BigInteger(1, refRsa.getE());
		}
    }

    /**
     * Adapts an SM2RefPublicKey to ECPublicKey. Every instance builds identical fixed curve
     * parameters, and getEncoded emits the DER layout that PublicKey2Ref's fixed offsets expect.
     */
    public static class ECCPublicKeyImpl implements ECPublicKey {
    	ECParameterSpec ecParameterSpec;
    	ECPoint g;
        private SM2RefPublicKey refec;
        // 构造固定的曲线参数
		public ECCPublicKeyImpl(SM2RefPublicKey ref) {
			// p, a and b define the curve over the prime field; x1/x2, n and h supply the
			// generator coordinates, order and cofactor.
			BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",16);
            BigInteger x1 = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",16);

            BigInteger x2 = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",16);

            int h=1;
            BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",16);
    		BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",16);
    		BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",16);
    		
    		g = new ECPoint(x1, x2);
    		java.security.spec.ECFieldFp ecField = new java.security.spec.ECFieldFp(p);
    		
    		EllipticCurve ellipticCurve = new EllipticCurve(ecField, a, b);
    		// g = (x,y) n = order h = cofactor 
    		ecParameterSpec = new ECParameterSpec(ellipticCurve, g, n, h);
    		
            refec = ref;
		}

		@Override
        public String getAlgorithm() {
            return "ECC";
        }

        @Override
        public String getFormat() {
            return "REF";
        }

        @Override
        public byte[] getEncoded() {
        	// Takes the last 32 bytes of each coordinate (offset 64-len) behind a 0x04 prefix,
        	// giving a 65-byte point. Each reference coordinate must therefore be at least 64
        	// bytes.
        	int len = 32;
        	byte[] pointData = new byte[2*len + 1];
        	ByteBuffer buffer = ByteBuffer.allocate(pointData.length);
        	buffer.put((byte)0x04);
        	buffer.put(refec.getX(),64-len,len);
        	buffer.put(refec.getY(),64-len,len);
        	buffer.flip();
        	buffer.get(pointData);
        	
        	ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);
            // The algorithm identifier pairs ecEncryption with ecCurveID as its parameter; a write
            // failure becomes an unchecked RuntimeException.
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(ecEncryption,ecCurveID),pointData);
            try {
            	dOut.writeObject(info);
                dOut.close();
            } catch (IOException e) {
                throw new RuntimeException("Error encoding ECC public key");
            }
            return bOut.toByteArray();

        }

		@Override
		public ECParameterSpec getParams() {
			return ecParameterSpec;
		}

		@Override
		public ECPoint getW() {
			// Reads the full coordinate arrays as unsigned, so left padding does not change the
			// point.
			return new ECPoint(new BigInteger(1, refec.getX()), new BigInteger(1, refec.getY()));
		}
		
		public SM2RefPublicKey getRef(){
			return refec;
		}
		
    }
    
    /**
     * Private-key counterpart of ECCPublicKeyImpl, with the same fixed parameters; its encoding
     * carries both the scalar and the public point from one reference.
     */
    public static class ECCPrivateKeyImpl implements ECPrivateKey {
    	ECParameterSpec ecParameterSpec;
    	ECPoint g;
        private SM2RefPrivateKey refec;
        
        public ECCPrivateKeyImpl(SM2RefPrivateKey ref) {
            BigInteger x1 = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",16);
            BigInteger x2 = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",16);
            BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",16);
            
            int h=1;
            BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",16);
    		BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",16);
    		BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",16);
    		
    		g = new ECPoint(x1, x2);
    		java.security.spec.ECFieldFp ecField = new java.security.spec.ECFieldFp(p);
    		
    		EllipticCurve ellipticCurve = new EllipticCurve(ecField, a, b);
    		// g = (x,y) n = order h = cofactor 
    		ecParameterSpec = new ECParameterSpec(ellipticCurve, g, n, h);
    		
            refec = ref;
		}

		@Override
        public String getAlgorithm() {
            return "ECC";
        }

        @Override
        public String getFormat() {
            return "REF";
        }

        @Override
        public byte[] getEncoded() {
        	int len = 32;
        	byte[] bGxI = refec.getX();
        	byte[] bGyI = refec.getY();
        	byte[] bD = refec.getD();        	
        	byte[] pointData = new byte[2*len + 1];
        	byte[] bdData = new byte[len];
        	pointData[0] = 0x04;
        	System.arraycopy(bGxI, 64-len, pointData, 1, len);
        	System.arraycopy(bGyI, 64-len, pointData, len+1, len);
        	// D is cut to its last 32 bytes and packed with the public point taken from the same
        	// reference.
        	System.arraycopy(bD, 64-len, bdData, 0, len);
        	
        	ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);
            SubjectEcPrivateKeyInfo info = new SubjectEcPrivateKeyInfo(ecCurveID, bdData, pointData);
            try {
            	dOut.writeObject(info.toASN1Object());
                dOut.close();
            } catch (IOException e) {
                throw new RuntimeException("Error encoding ECC private key");
            }
            return bOut.toByteArray();
        }

		@Override
		public ECParameterSpec getParams() {
			return ecParameterSpec;
		}
		
		public SM2RefPrivateKey getRef(){
			return refec;
		}

		@Override
		public BigInteger getS() {
			// The private scalar is read as unsigned from the whole D array.
			return new BigInteger(1, refec.getD());
		}
    }
    /**
     * 转换对称算法ID
     * @param algId 算法ID
     * @return 转换后的ID
     */
	public static int convertSymAlgId2Hsm(int algId) {
		// Each accepted pair of codes collapses to its first member, e.g. 0x0101 becomes 0x10 and
		// 0x2002 becomes 0x21. 0x22, 0x24, 0x0401 and 0x0402 pass through unchanged, and any other
		// value throws IllegalArgumentException naming it.
		switch (algId) {
		case 0x10:
		case 0x0101:
			algId = 0x10;
			break;
		case 0x11:
		case 0x0102:
			algId = 0x11;
			break;
		case 0x20:
		case 0x2001:
			algId = 0x20;
			break;
		case 0x21:
		case 0x2002:
			algId = 0x21;
			break;
		case 0x22:
			algId = 0x22;
			break;
		case 0x23:
		case 0x0801:
			algId = 0x23;
			break;
		case 0x24:
			algId = 0x24;
			break;
		case 0x25:
		case 0x0802:
			algId = 0x25;
			break;
		case 0x0401:
			algId = 0x0401;
			break;
		case 0x0402:
			algId = 0x0402;
			break;
		default:
			throw new IllegalArgumentException("Invalid param:[" + algId + "]");
		}
		return algId;
	}
}

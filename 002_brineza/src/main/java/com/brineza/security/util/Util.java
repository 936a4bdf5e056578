/*
 * Holds shared constants for the crypto code: string names, dotted OID strings, and block and key
 * lengths. It also has stateless static helpers that work on plain strings and arrays. They cover
 * '&'-separated parameters, length-valued padding and its checked removal, SM2 public key
 * conversion to and from a 64-byte X-then-Y layout, content-or-reference equality, and whole-file
 * reads and writes. They also cover four-byte int conversion in either byte order and a bounded
 * right-aligned array copy. sm2Ref2PublicKey takes the same 64-byte layout that sm2PublicKeyToRef
 * returns.
 */
package com.brineza.security.util;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.brineza.bouncycastle.util.Arrays;
import com.brineza.security.cryptography.EccPublicKey;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 此类包含，椭圆曲线、哈希计算过程中会使用到的一些常量定义、
 * 参数分隔与拼接、数据填充、文件读写方法、整数与字节数组转换和数组复制方法
 */
public class Util {

	/* 加密算法法则 */

	/** 椭圆曲线、哈希等相关常量定义 */
	public static final String 国密普通 = "国密(普通)";
	public static final String 国密金融 = "国密(金融)";
	public static final String 商密 = "商密";

	public static final String WjbEcc = "WjbEcc";
	public static final String WjbTOO_0 = "WjbTOO_0";
	public static final String WjbTOO_1 = "WjbTOO_1";
	public static final String WjbTOO_2 = "WjbTOO_2";
	public static final String WjbTOO_3 = "WjbTOO_3";
	public static final String WjbTOO_4 = "WjbTOO_4";
	public static final String WjbTOO_5 = "WjbTOO_5";
	public static final String WjbTOO_6 = "WjbTOO_6";
	public static final String WjbTOO_7 = "WjbTOO_7";
	public static final String WjbTOO_8 = "WjbTOO_8";
	public static final String WjbRsa = "WjbRsa";

	public static final String SM2Name = "SM2";
	public static final String ECC384Name = "ECC384";
	public static final String RsaName = "RSA";
	public static final String SM3WithSM2Name = "SM3WithSM2";
	public static final String SHA1WithRSAName = "SHA1WithRSA";
	public static final String ECCHashWithECC384Name = "ECCHashWithECC384";
	public static final String TooHashWithTooECCName_0 = "TooHashWithTooECC_0";
	public static final String TooHashWithTooECCName_1 = "TooHashWithTooECC_1";
	public static final String TooHashWithTooECCName_2 = "TooHashWithTooECC_2";
	public static final String TooHashWithTooECCName_3 = "TooHashWithTooECC_3";
	public static final String TooHashWithTooECCName_4 = "TooHashWithTooECC_4";
	public static final String TooHashWithTooECCName_5 = "TooHashWithTooECC_5";
	public static final String TooHashWithTooECCName_6 = "TooHashWithTooECC_6";
	public static final String TooHashWithTooECCName_7 = "TooHashWithTooECC_7";
	public static final String TooHashWithTooECCName_8 = "TooHashWithTooECC_8";

	public static final String SM2Key = "1.2.840.10045.2.1";
	/**
	 * Both key constants hold the same OID string, so comparing values cannot tell an SM2 key type
	 * from an ECC one.
	 */
	public static final String ECCKey = "1.2.840.10045.2.1";

	/**不同椭圆曲线加密结果长度:SM2 和ECC384有所差异，一般密文的块大小为明文加上密文的结构矢量的长度*/
	public static final int SM2EncBlockLen = 32;
	public static final int ECC384EncBlockLen = 64;
	public static final int TooEccEncBlockLen = 64;

	/** SM2加密块大小*/
	public static final int SM2DecBlockLen = 196;

	/** SM2加密块大小，旧长度*/
	public static final int SM2OldDecBlockLen = 128;

	/** ECC加密块大小*/
	public static final int ECC384DecBlockLen = 224;

	/** ECC加密块大小*/
	public static final int TooEccDecBlockLen = 224;

	/**算法标识符:椭圆曲线参数在不同的协议中标识的oid是不同的，是机构或者组织私有定义的，下面的对应关系适合大多数的兼容协议或机构*/
	public static final String SM2 = "1.2.156.10197.1.301";
	public static final String RSA = "1.2.840.113549.1.1.1"; // 未确定
	public static final String ECC384 = "1.2.156.197.1.1000.8";
	/**
	 * This value equals tooXX_S4_inZBSign below, which is TOOXX with arc 564 appended.
	 */
	public static final String TooECC = "1.2.156.10197.1.564";

	public static final String SM3WithSM2 = "1.2.156.10197.1.501";
	public static final String SHA1WithRSA = "1.2.840.113549.1.1.5"; // 未确定
	public static final String ECCHashWithECC384 = "1.2.156.197.1.1000.11";

	/*对称加密算法定义 */
	/** 功能描述:SM1算法的标识符*/
	public static final String SM1 = "1.2.156.10197.1.102";
	/** 功能描述:SM4算法的标识符*/
	public static final String SM4 = "1.2.156.10197.1.104";

	/** 功能描述:SM4Cbc和Ecb的块大小*/
	public static final int SM4BlockLen = 16;
	/** 功能描述:SM1的密钥长度*/
	public static final int SM1KeyLen = 16;
	/** 功能描述:SM4的密钥长度*/
	public static final int SM4KeyLen = 16;

	/** 功能描述:AesCbc和Ecb的块大小*/
	public static final int AESBlockLen = 16;
	/** 功能描述:AES的密钥长度*/
	public static final int AESKeyLen = 32;

	public static final String AES = "2.16.840.1.101.3.4.1.1";
	public static final String Ecc384Sym3 = "1.2.156.197.1.1000.3";
	public static final String Ecc384Sym6 = "1.2.156.197.1.1000.6";

	/* 密钥的使用类型 */
	public static final int keyUsageForEnc = 0x01;
	public static final int keyUsageForSign = 0x00;

	/* 证书的使用类型 */
	public static final int CertUsageForEnc = 0x01;
	/**
	 * Certificate usage codes reuse the key usage values: 0x00 for signing, 0x01 for encryption.
	 */
	public static final int CertUsageForSign = 0x00;

	/*哈希算法标识符*/
	public static final String MD5 = "1.2.840.113549.2.5";
	public static final String SHA1 = "1.3.14.3.2.26";
	public static final String SM3 = "1.2.156.10197.1.401";
	public static final String Ecc384Hash = "1.2.156.197.1.1000.7";

	/*扩展OID*/
	/**一级目录，扩展OID的标识符，接口扩展使用的类型有加/解密、哈希、签名等*/
	public static final ASN1ObjectIdentifier TOOXX = new ASN1ObjectIdentifier("1.2.156.10197.1");

	/*二级目录，对应不同的模块来定义算法标识符 */
	/**二级目录，对应不同的模块来定义算法标识符。*/
	public static final ASN1ObjectIdentifier tooXX_E0_inlatform = TOOXX.branch("460");
	/**
	 * Each constant in this group appends one arc to TOOXX, so this one is 1.2.156.10197.1.461;
	 * this group runs from 460 to 468, the next from 360 to 368 and the last from 560 to 568.
	 */
	public static final ASN1ObjectIdentifier tooXX_E1_publicPlatform = TOOXX.branch("461");
	public static final ASN1ObjectIdentifier tooXX_E2_outPlatform = TOOXX.branch("462");
	public static final ASN1ObjectIdentifier tooXX_E3_inMG = TOOXX.branch("463");
	public static final ASN1ObjectIdentifier tooXX_E4_inRZ = TOOXX.branch("464");
	public static final ASN1ObjectIdentifier tooXX_E5_publicMG = TOOXX.branch("465");
	public static final ASN1ObjectIdentifier tooXX_E6_publicRZ = TOOXX.branch("466");
	public static final ASN1ObjectIdentifier tooXX_E7_outMG = TOOXX.branch("467");
	public static final ASN1ObjectIdentifier tooXX_E8_outRZ = TOOXX.branch("468");

	public static final ASN1ObjectIdentifier tooXX_H0_inlatformHash = TOOXX.branch("360");
	public static final ASN1ObjectIdentifier tooXX_H1_publicPlatformHash = TOOXX.branch("361");
	public static final ASN1ObjectIdentifier tooXX_H2_outPlatformHash = TOOXX.branch("362");
	public static final ASN1ObjectIdentifier tooXX_H3_inMGHash = TOOXX.branch("363");
	public static final ASN1ObjectIdentifier tooXX_H4_inRZHash = TOOXX.branch("364");
	public static final ASN1ObjectIdentifier tooXX_H5_publicMGHash = TOOXX.branch("365");
	public static final ASN1ObjectIdentifier tooXX_H6_publicRZHash = TOOXX.branch("366");
	public static final ASN1ObjectIdentifier tooXX_H7_outMGHash = TOOXX.branch("367");
	public static final ASN1ObjectIdentifier tooXX_H8_outRZHash = TOOXX.branch("368");

	public static final ASN1ObjectIdentifier tooXX_S0_inlatformSign = TOOXX.branch("560");
	public static final ASN1ObjectIdentifier tooXX_S1_publicPlatformSign = TOOXX.branch("561");
	public static final ASN1ObjectIdentifier tooXX_S2_outPlatformSign = TOOXX.branch("562");
	public static final ASN1ObjectIdentifier tooXX_S3_inMGSign = TOOXX.branch("563");
	public static final ASN1ObjectIdentifier tooXX_S4_inZBSign = TOOXX.branch("564");
	public static final ASN1ObjectIdentifier tooXX_S5_publicMGSign = TOOXX.branch("565");
	public static final ASN1ObjectIdentifier tooXX_S6_publicRZSign = TOOXX.branch("566");
	public static final ASN1ObjectIdentifier tooXX_S7_outMGSign = TOOXX.branch("567");
	public static final ASN1ObjectIdentifier tooXX_S8_outRZSign = TOOXX.branch("568");

	/**分隔填写的参数*/
	public static final String seperateStr = "&";


	/** 静态函数，按照字符指定分割符进行分割字符串 */
	public static String[] seperatePrameter(String str) {
		// split takes a regular expression, but '&' has no special meaning in one, so it splits
		// literally; trailing empty pieces are dropped, so "a&b&&" gives [a, b] while "&a" gives
		// ["", a].
		if (str == null)
			return null;
		return str.split(seperateStr);
	}

	/** 将字符串数组通过分隔符连起来 */
	public static String joinPrameters(String[] strs) {
		if (strs == null) {
			return null;
		}

		// Every element is preceded by '&' and the first character is cut off afterwards: [a, b]
		// builds "&a&b" and returns "a&b"; a null element is appended as the text null.
		StringBuilder build = new StringBuilder();
		for (String s : strs) {
			build.append(seperateStr);
			build.append(s);
		}
		// 空数组时没有前导分隔符可去掉
		return build.length() > 0 ? build.substring(1) : "";
	}

	/** 数据填充: 按着指定块大小对数据进行填充 */
	public static byte[] paddingArray(byte[] data, int size) {
		// 输入的数据为空
		if (data == null) {
			throw new IllegalArgumentException("");
		}
		// 输入的块大小为小于0
		if (size < 0) {
			throw new IllegalArgumentException("");
		}

		// Always adds between 1 and size bytes, each holding the pad count: 5 bytes with size 8
		// become 8 ending in three 3s, and 8 bytes become 16 ending in eight 8s. A size of 0
		// passes the check above, and this division then throws ArithmeticException. Pad counts
		// above 127 are stored as negative bytes, which DepaddingArray rejects.
		int newLen = (data.length / size + 1) * size;
		byte[] r = new byte[newLen];
		System.arraycopy(data, 0, r, 0, data.length);
		for (int i = r.length - 1; i > data.length - 1; i--) {
			r[i] = (byte)(r.length - data.length);
		}
		return r;	
	}

	/** 数据取消填充:取出数组末尾填充的数据信息 */
	public static byte[] DepaddingArray(byte[] data) throws BrinezaCryptographyException {
		// 输入的数据为空
		if (data == null) {
			throw new IllegalArgumentException("");
		}

		byte[] r = null;
		// The last byte, read as a signed value, is the pad count and must lie between 0 and the
		// array length; an empty array throws ArrayIndexOutOfBoundsException on this read.
		int paddingLen = data[data.length - 1];
		if (paddingLen > data.length || paddingLen < 0) {
			throw new BrinezaCryptographyException("");
		}

		// Each pad byte is compared with the one before it, so all paddingLen trailing bytes must
		// be equal. For a count of 3, positions len-1 and len-2 are checked, then len-2 and len-3.
		// A count of 0 skips the loop and returns a full copy.
		for (int i = data.length - 1; i > data.length - paddingLen; i--) {
			if (data[i] != data[i - 1]) {
				throw new BrinezaCryptographyException("");
			}
		}
		r = new byte[data.length - paddingLen];
		System.arraycopy(data, 0, r, 0, r.length);
		return r;
	}

	/** SM2公钥转换为REF格式：提取点的X/Y分量，R的规约如下，第一部分规约为32Bytes，若X的字节不满足32Bytes，则左侧进行补充*/
	public static byte[] sm2PublicKeyToRef(PublicKey publicKey) throws BrinezaCryptographyException {
		if (publicKey == null) {
			throw new BrinezaCryptographyException("SM2公钥转换为Ref格式时，输入的公钥数据为空");
		}
		// BC 1.51 不认识 SM2 曲线，用 bcprov-jdk18on 解码
		ECPublicKeyParameters pkParam;
		try {
			pkParam = (ECPublicKeyParameters)org.bouncycastle.crypto.util.PublicKeyFactory.createKey(publicKey.toDer());
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		if (pkParam == null) {
			throw new BrinezaCryptographyException("转化SM2公钥时，获取的公钥参数为空");
		}
		// BigInteger.toByteArray gives the minimal two's-complement form, so a coordinate can come
		// back as 33 bytes with a leading 0x00 sign byte, or as fewer than 32 bytes when its top
		// bytes are zero.
		byte[] xTemp = pkParam.getQ().getXCoord().toBigInteger().toByteArray();
		byte[] yTemp = pkParam.getQ().getYCoord().toBigInteger().toByteArray();
		byte[] xy = new byte[64];
		// A longer array keeps its last 32 bytes, dropping the sign byte; a shorter one is
		// right-aligned and left-padded with zeros, e.g. a 31-byte X lands in xy[1..31]. X fills
		// xy[0..31] and Y fills xy[32..63].
		if (xTemp.length > 32) {
			System.arraycopy(xTemp, xTemp.length - 32, xy, 0, 32);
		}
		else {
			System.arraycopy(xTemp, 0, xy, 32 - xTemp.length, xTemp.length);
		}

		if (yTemp.length > 32) {
			System.arraycopy(yTemp, yTemp.length - 32, xy, 32, 32);
		}
		else {
			System.arraycopy(yTemp, 0, xy, 64 - yTemp.length, yTemp.length);
		}
		return xy;
	}

	/** 将REF格式的公钥进行转化：具体参考ECCREFPUBLICKEY，密钥值的结构为(32*8bit，32*8bit)*/
	public static PublicKey sm2Ref2PublicKey(byte[] ref) throws BrinezaCryptographyException {
		if (ref == null) {
			throw new BrinezaCryptographyException("将REF格式的公钥进行转化时，输入的公钥字节数据为空");
		}
		// 非压缩格式，compressMode:0x04
		byte[] d = new byte[ref.length + 1];
		d[0] = 0x04;
		System.arraycopy(ref, 0, d, 1, ref.length);
		return new EccPublicKey(Util.SM2, d);
	}

	/** 元素比较函数:byte数组逐个对比内容是否相同，其他对象比较是否为同一引用*/
	public static boolean areEqual(Object object1, Object object2) {
		// Byte arrays are compared by content and anything else only by reference, so two distinct
		// but equal Strings give false and two nulls give true.
		if (object1 instanceof byte[] && object2 instanceof byte[]) {
			return Arrays.areEqual((byte[])object1, (byte[])object2);
		}
		// 直接进行比较
		else if (object1 == object2) {
			return true;
		}
		else {
			return false;
		}
	}

	/** 文件读入：读入文件并转化为byte型数据*/
	public static byte[] fileRead(String fileName) throws BrinezaCryptographyException {
		if (fileName == null) {
			throw new BrinezaCryptographyException("");
		}
		byte[] rst = null;
		try {
			FileInputStream f = new FileInputStream(fileName);
			// available() supplies the byte count to allocate. The loop keeps reading because one
			// read call may return fewer bytes than asked, each time filling from offset
			// rst.length - l. An empty file gives a zero-length array.
			int l = f.available();
			rst = new byte[l];
			while (l > 0) {
				int i = f.read(rst, rst.length - l, l);
				l -= i;
			}
			f.close();
		}
		catch (FileNotFoundException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return rst;
	}

	/** 文件写入：将字节型数据写入指定文件中 */
	public static void fileWrite(byte[] data, String fileName) throws BrinezaCryptographyException {
		if (data == null) {
			throw new BrinezaCryptographyException("输入的待写入数据为空");
		}
		if (fileName == null) {
			throw new BrinezaCryptographyException("写文件时，输入的文件名为空");
		}
		try {
			// FileOutputStream truncates an existing file, so its old contents are replaced rather
			// than appended to.
			FileOutputStream f = new FileOutputStream(fileName);
			f.write(data);
			f.close();
		}
		catch (FileNotFoundException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	/**
	 * 功能描述 : 将四个字节转换为一个整型数
	 *
	 * @param[in] data 四个字节的数据输入
	 * @param[in] index 输入的开始索引位置
	 * @param[in] isBigEndian 字节组装时，是否按照大端组装
	 *
	 * @return 将输入的四个字节按顺序转化为一个整型
	 */
	public static int byteArray2Int(byte[] data, int index, boolean isBigEndian) {
		int rst = 0;
		int startIndex = index;
		int step = 1;
		// Big-endian reads data[index] to data[index+3] forward, while little-endian starts at
		// index+3 and steps back. Each byte is masked and shifted in, so {01,02,03,04} gives
		// 0x01020304 big-endian and 0x04030201 little-endian. index+3 must be inside the array.
		if (!isBigEndian) {
			startIndex += 3;
			step = -1;
		}
		for (int i = 0; i < 4; i++) {
			rst <<= 8;
			rst |= (data[startIndex]&0xff);
			startIndex += step;
		}
		return rst;
	}

	/**
	 * 功能描述 : 把一个整形转化为相应的字节数组
	 *
	 * @param[in] data 输入的整数
	 * @param[in] isBigEndian 是以大端存储还是小端存储
	 *
	 * @return 把data转化为按大端或者小端存储的字节数组，数组大小为4字节
	 */
	public static byte[] int2ByteArray(int data, boolean isBigEndian) {
		byte[] rst = new byte[4];
		int startIndex = 0;
		int step = 1;

		// The low byte is taken first, so big-endian writes it to rst[3] and moves backwards:
		// 0x01020304 becomes {01,02,03,04} big-endian and {04,03,02,01} little-endian.
		if (isBigEndian) {
			startIndex = 3;
			step = -1;
		}

		int temp = 0;
		for (int i = 0; i < 4; i++) {
			temp = data &0xff;
			// For every value from 0 to 255 this gives the same byte the cast alone would, e.g.
			// 200 becomes -56.
			temp = (temp > 128 ? (temp - 256) : temp);
			rst[startIndex] = (byte)temp;
			// The arithmetic shift copies in sign bits, but each round uses only the low 8 bits,
			// so -1 still yields four 0xFF bytes.
			data >>= 8;
			startIndex += step;
		}
		return rst;
	}

	/**
	 * 功能描述 : 实现一个数组的一部分按照固定的方式copy到另一个数组
	 *
	 * @param[in] src 待copy的数据
	 * @param[in] srcOffIndex src的偏移(从那个位置开始进行copy)
	 * @param[in] srcRegionLen 待Copy数据的里面共有多长的可用数据区
	 * @param[in] des 目的数组
	 * @param[in] desOffIndex des的偏移量(从那个地方开始预留空间进行copy)
	 * @param[in] desRegionLen des的预留可供copy的数据空间
	 * @param[in] length 可以copy的最大数据量
	 *
	 */
	public static void arrayCopy(byte[] src, int srcOffIndex, int srcRegionLen, byte[] des, int desOffIndex, int desRegionLen, int length) throws BrinezaCryptographyException {
		if (src == null || des == null) {
			throw new BrinezaCryptographyException("待拷贝数组或者目标数组为空");
		}

		if ((desOffIndex < 0) || (desRegionLen < 0) || ((desOffIndex + desRegionLen) > des.length)) {
			throw new BrinezaCryptographyException("目标数组索引或者拷贝长度错误");
		}

		if ((srcOffIndex < 0) || (srcRegionLen < 0) || ((srcOffIndex + srcRegionLen) > src.length)) {
			throw new BrinezaCryptographyException("目标数组索引或者拷贝长度错误");
		}

		if (length < 0) {
			throw new BrinezaCryptographyException("拷贝数组的长度不能为负数");
		}
		// Copies at most length bytes, taken from the end of the source region and placed at the
		// end of the destination region, leaving earlier destination bytes as they were. Example:
		// a source region of 0..4, a destination region of 2..9 and a length of 3 give copyLen 3
		// and copy src[2..4] into des[7..9].
		int copyLen = (srcRegionLen > length ? length : srcRegionLen);
		if (desRegionLen < copyLen) {
			throw new BrinezaCryptographyException("目标数组预留的拷贝空间不足");
		}

		System.arraycopy(src, srcOffIndex + srcRegionLen - copyLen, des, desOffIndex + desRegionLen - copyLen, copyLen);
	}
}

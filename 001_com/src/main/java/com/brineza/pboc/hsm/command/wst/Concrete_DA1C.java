/*
 * Builds the command that imports keys under a protecting KEK, with optional MAC, symmetric and
 * asymmetric output sections. Each absent section is sent as a single zero two-byte identifier.
 * checkParam requires the data that each present section writes, and getCommand allocates an
 * upper-bound size and returns only what was written.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 导入密钥密文
 *
 * 导入密钥密文
 *
 */
public class Concrete_DA1C extends HSMCommandIC {
	/**
	 * 导入密钥的个数
	 */
	private int keyNum;
	/**
	 * 输入密钥长度需大于0且小于等于64字节
	 */
	private int keyLen;
	/**
	 * 输入保护密钥
	 */
	private byte[] protectKek;
	/**
	 * 保护公钥索引
	 */
	private int publicKeyIndex;
	/**
	 * 输出MAC算法（0x0：不产生mac，0x001：pboc ,0x002：x9.19 mac,0x003：mac testsmf,0x004：实体对内部MAC,0x005：send散列前的mac，0x006：send散列后的mac，0x007：X98-mac，0x008：XOR0x009：ANSI x9.23）
	 */
	private Integer macAlg;
	/**
	 * 初始化向量
	 */
	private byte[] macIv;
	/**
	 * 输出对称算法标识（0x0：不加密，0x4101：DES,0x4103：3DES,0x4402：SSF33方式一,0x4403：SM4 方式一,0x4404：AES方式一,0x4104：DES方式二,0x4203：3DES方式二,0x4302：SSF33方式二,0x4303：SM4 方式二,0x4304：AES方式二,）
	 */
	private Integer protectSymAlg;
	/**
	 * 分散因子
	 */
	private byte[] protectKdk;
	/**
	 * 非对称算法标识(0x5100：rsa,0x5200：ecc)
	 */
	private Integer protectAsymAlg;
	/**
	 * 密钥公钥
	 */
	private byte[] protectPublicKey;

	/**
	 * 构造函数
	 * @param keyNum 导入密钥的个数
	 * @param keyLen 输入密钥长度需大于0且小于等于64字节
	 * @param protectKek 输入保护密钥
	 * @param publicKeyIndex 保护公钥索引
	 * @param macAlg 输出MAC算法（0x0：不产生mac，0x001：pboc ,0x002：x9.19 mac,0x003：mac testsmf,0x004：实体对内部MAC,0x005：send散列前的mac，0x006：send散列后的mac，0x007：X98-mac，0x008：XOR0x009：ANSI x9.23）
	 * @param macIv 初始化向量
	 * @param protectSymAlg 输出对称算法标识（0x0：不加密，0x4101：DES,0x4103：3DES,0x4402：SSF33方式一,0x4403：SM4 方式一,0x4404：AES方式一,0x4104：DES方式二,0x4203：3DES方式二,0x4302：SSF33方式二,0x4303：SM4 方式二,0x4304：AES方式二,）
	 * @param protectKdk 分散因子
	 * @param protectAsymAlg 非对称算法标识(0x5100：rsa,0x5200：ecc)
	 * @param protectPublicKey 密钥公钥
	 */
	public Concrete_DA1C(int keyNum, int keyLen, byte[] protectKek, int publicKeyIndex, Integer macAlg, byte[] macIv, Integer protectSymAlg, byte[] protectKdk, Integer protectAsymAlg, byte[] protectPublicKey) {
		this.keyNum = keyNum;
		this.keyLen = keyLen;
		this.protectKek = protectKek;
		this.publicKeyIndex = publicKeyIndex;
		this.macAlg = macAlg;
		this.macIv = macIv;
		this.protectSymAlg = protectSymAlg;
		this.protectKdk = protectKdk;
		this.protectAsymAlg = protectAsymAlg;
		this.protectPublicKey = protectPublicKey;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(protectKek, "protectKek");
		// keyNum is checked against 0 and 128, and keyLen against 0 and 64, by
		// ParameterChecker.checkNum.
		ParameterChecker.checkNum(keyNum, "keyNum", 0, 128);
		ParameterChecker.checkNum(keyLen, "keyLen", 0, 64);
		// A symmetric identifier makes getCommand write protectKdk, so the identifier requires
		// that data.
		if(null != protectSymAlg) {
			ParameterChecker.checkObjectNotNull(protectKdk, "protectKdk");
		}

		// Likewise, an asymmetric identifier makes getCommand write protectPublicKey.
		if(null != protectAsymAlg) {
			ParameterChecker.checkObjectNotNull(protectPublicKey, "protectPublicKey");
		}
		return true;
	}

	@Override
	public byte[] getCommand() {
		int protectKekLen = getLen(protectKek);
		int protectKdkLen = getLen(protectKdk);
		int protectPkLen = getLen(protectPublicKey);
		// The fixed two-byte fields take at most 20 of the 42 bytes, and the remaining room is
		// used by macIv. Example: a 16-byte KEK, an 8-byte kdk, no MAC and no asymmetric part.
		// Then 66 bytes are allocated and 2+2+2+2+16+2+2+(2+2+8)+2 = 42 bytes are returned.
		int commandLen = 42 + protectKekLen + protectKdkLen + protectPkLen;
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(commandLen);
		// 命令类型
		buffer.put(ByteArrayUtil.hexString2Bytes("DA1C"));
		// 导入密钥的个数
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyNum, 2));
		// 输入密钥长度需大于0且小于等于64字节
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyLen, 2));
		// 输入保护密钥长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectKekLen, 2));
		// 输入保护密钥
		buffer.put(protectKek);
		// 保护公钥索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(publicKeyIndex, 2));
		// 输出MAC算法
		if(null != macAlg && 0 != macAlg) {
			// Only a non-null, non-zero macAlg sends the algorithm followed by macIv. Null and 0
			// both send a single zero with no IV.
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(macAlg, 2));
			// 初始化向量
			buffer.put(macIv);
		} else {
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		// 输出对称算法标识
		if(null != protectSymAlg) {
			// When present, the identifier is followed by the two-byte kdk length and the kdk.
			// When null, only a zero identifier is sent, with no length field.
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectSymAlg, 2));
			// 分散因子长度
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectKdkLen, 2));
			// 分散因子
			buffer.put(protectKdk);
		} else {
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		// 输出非对称算法标识
		if(null != protectAsymAlg) {
			// The same layout applies to the asymmetric section, with the public key and its
			// length.
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectAsymAlg, 2));
			// 密钥公钥长度
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectPkLen, 2));
			// 密钥公钥
			buffer.put(protectPublicKey);
		} else {
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		// 取结果
		buffer.flip();
		// flip trims the result to the written bytes, which can be fewer than commandLen.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

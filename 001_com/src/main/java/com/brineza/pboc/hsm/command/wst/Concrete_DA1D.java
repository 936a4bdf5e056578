/*
 * Builds the command that imports a list of encrypted keys with their lengths and MACs, protected
 * by a KEK. It adds optional symmetric and asymmetric output sections. Each list is preceded by
 * its total byte count, so getCommand sums the list sizes before writing. Fields go into a
 * 65536-byte buffer, and the written prefix is returned.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 导入明文密钥数据
 *
 * 导入明文密钥数据
 *
 */
public class Concrete_DA1D extends HSMCommandIC {
	/**
	 * 导入密钥的密文
	 */
	private List<byte[]> keyCipherList;
	/**
	 * 导入密钥的mac
	 */
	private List<byte[]> keyMacList;
	/**
	 * 导入密钥的长度
	 */
	private List<byte[]> keyLenList;
	/**
	 * 输入保护密钥
	 */
	private byte[] proKekKey;
	/**
	 * 解密KEK算法（01：DES,02：3DES）
	 */
	private int decKekAlg;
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
	 * 对称算法标识（0x0：不加密，0x4101：DES,0x4103：3DES,0x4402：SSF33方式一,0x4403：SM4 方式一,0x4404：AES方式一,0x4104：DES方式二,0x4203：3DES方式二,0x4302：SSF33方式二,0x4303：SM4 方式二,0x4304：AES方式二,）
	 */
	private Integer protectSymAlg;
	/**
	 * 分散因子
	 */
	private byte[] protectKdk;
	/**
	 * 非对称算法标识（0x5100：rsa,0x5200：ecc_1024,0x5202：ECC_512,0x5204：ECC_256）
	 */
	private Integer protectAsymAlg;
	/**
	 * 密钥公钥
	 */
	private byte[] protectPublicKey;

	/**
	 * 构造函数
	 * @param keyCipherList 导入密钥的密文
	 * @param keyMacList 导入密钥的mac
	 * @param keyLenList 导入密钥的长度
	 * @param proKekKey 输入保护密钥
	 * @param decKekAlg 解密KEK算法（01：DES,02：3DES）
	 * @param publicKeyIndex 保护公钥索引
	 * @param macAlg 输出MAC算法（0x0：不产生mac，0x001：pboc ,0x002：x9.19 mac,0x003：mac testsmf,0x004：实体对内部MAC,0x005：send散列前的mac，0x006：send散列后的mac，0x007：X98-mac，0x008：XOR0x009：ANSI x9.23）
	 * @param macIv 初始化向量
	 * @param protectSymAlg 对称算法标识（0x0：不加密，0x4101：DES,0x4103：3DES,0x4402：SSF33方式一,0x4403：SM4 方式一,0x4404：AES方式一,0x4104：DES方式二,0x4203：3DES方式二,0x4302：SSF33方式二,0x4303：SM4 方式二,0x4304：AES方式二,）
	 * @param protectKdk 分散因子
	 * @param protectAsymAlg 非对称算法标识（0x5100：rsa,0x5200：ecc_1024,0x5202：ECC_512,0x5204：ECC_256）
	 * @param protectPublicKey 密钥公钥
	 */
	public Concrete_DA1D(List<byte[]> keyCipherList, List<byte[]> keyMacList, List<byte[]> keyLenList, byte[] proKekKey, int decKekAlg, int publicKeyIndex, Integer macAlg, byte[] macIv, Integer protectSymAlg, byte[] protectKdk, Integer protectAsymAlg, byte[] protectPublicKey) {
		this.keyCipherList = keyCipherList;
		this.keyMacList = keyMacList;
		this.keyLenList = keyLenList;
		this.proKekKey = proKekKey;
		this.decKekAlg = decKekAlg;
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
		// getCommand also iterates keyMacList and keyLenList, so callers must pass both non-null,
		// empty when unused.
		ParameterChecker.checkObjectNotNull(keyCipherList, "keyCipherList");
		// At least one of protectSymAlg and protectAsymAlg must be non-null and non-zero. This
		// throws IllegalArgumentException directly instead of going through ParameterChecker.
		if(null == protectSymAlg || 0 == protectSymAlg) {
			if(null == protectAsymAlg || 0 == protectAsymAlg) {
				throw new IllegalArgumentException("protectSymAlg and protectAsymAlg can not be null");
			}
		}
		// A zero protectSymAlg is still non-null, so it requires protectKdk here. getCommand then
		// writes it with its length and kdk.
		if(null != protectSymAlg) {
			ParameterChecker.checkObjectNotNull(protectKdk,"protectKdk");
		}
		if(null != protectAsymAlg) {
			ParameterChecker.checkObjectNotNull(protectPublicKey,"protectPublicKey");
		}
		return true;
	}

	@Override
	public byte[] getCommand() {
		// 计算密钥密文列表和mac列表的长度
		int keyCipherListLen = 0;
		// The count fields hold bytes, not elements. Two 16-byte ciphers and two 4-byte MACs give
		// 32 and 8.
		int keyMacListLen = 0;
		for (byte[] keyMac : keyMacList) {
			keyMacListLen += keyMac.length;
		}
		for (byte[] keyCipher : keyCipherList) {
			keyCipherListLen += keyCipher.length;
		}
		// 计算保护密钥、分散因子、保护公钥的长度
		int proKekKeyLen = getLen(proKekKey);
		int protectKdkLen = getLen(protectKdk);
		int protectPkLen = getLen(protectPublicKey);
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(0x10000);
		// 命令类型
		buffer.put(ByteArrayUtil.hexString2Bytes("DA1D"));
		// 导入密钥的密文列表长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyCipherListLen, 2));
		// 导入密钥的密文
		for (byte[] keyCipher : keyCipherList) {
			// The ciphers are concatenated with no per-key separator; the length list is what lets
			// a reader split them.
			buffer.put(keyCipher);
		}
		// 导入密钥的密钥长度列表长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(2 * keyCipherList.size(), 2));
		// 导入密钥的密钥长度
		for (byte[] keyLen : keyLenList) {
			// The count written before this list is 2 * keyCipherList.size(), so keyLenList must
			// hold one two-byte entry per cipher for the count to match. Two keys give a count of
			// 4.
			buffer.put(keyLen);
		}
		// 导入密钥的mac列表长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyMacListLen, 2));
		// 导入密钥的mac
		for (byte[] keyMac : keyMacList) {
			buffer.put(keyMac);
		}
		// 输入保护密钥长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(proKekKeyLen, 2));
		// 输入保护密钥
		buffer.put(proKekKey);
		// 解密KEK算法
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(decKekAlg, 2));
		// 保护公钥索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(publicKeyIndex, 2));
		// 输出MAC算法
		if(0 != keyMacListLen) {
			// The MAC algorithm and IV are written only when the MAC list has bytes. macAlg is
			// unboxed here, so it must then be non-null. With no MACs the field is left out
			// entirely rather than sent as zero.
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(macAlg, 2));
			// 初始化向量
			buffer.put(macIv);
		}
		// 输出对称算法标识
		if(null != protectSymAlg) {
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectSymAlg, 2))
					.put(ByteArrayUtil.BigEndian.toByteArray(protectKdkLen, 2))
					.put(protectKdk);
		} else {
			// A null symmetric identifier sends a single zero with no length or kdk.
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		// 输出非对称算法标识
		if(null != protectAsymAlg) {
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectAsymAlg, 2))
					.put(ByteArrayUtil.BigEndian.toByteArray(protectPkLen, 2))
					.put(protectPublicKey);
		} else {
			// The asymmetric section follows the same rule with the public key.
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		// 取结果
		buffer.flip();
		// Only the written prefix of the 65536-byte buffer is returned.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

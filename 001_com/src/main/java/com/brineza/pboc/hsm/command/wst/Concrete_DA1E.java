package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 密钥派生密钥
 *
 * 密钥派生密钥
 *
 */
public class Concrete_DA1E extends HSMCommandIC {
	/**
	 * 密钥派生方式 00：分散方式01：随机数方式02：GP方式
	 */
	private int kdfType;
	/**
	 * 对称算法标识 密钥产生时算法：4101：DES4103：3DES4402：SSF33方式一 SM1算法加密方式二4403：SM4 方式一 SM4算法加密
方式二6203：AES6202：AES_PASS_KEY
	 */
	private int algId;
	/**
	 * 密钥索引
	 */
	private byte[] keyHandle;
	/**
	 * 加密密钥索引
	 */
	private byte[] proKeyHandle;
	/**
	 * 对称算法标识 密钥产生时算法：4101：DES4103：3DES4402：SSF33方式一 SM1算法加密方式二4403：SM4 方式一 SM4算法加密
方式二6203：AES6202：AES_PASS_KEY
	 */
	private int proAlgId;
	/**
	 * 密钥算法模式（0x4000：ECB0x4001：CBC0x4005：CFB0x8001
：OFB0x8002：PCBC0x8003：CFB0x8004：CTR）
	 */
	private int proPaddingId;
	/**
	 * 密钥密文
	 */
	private byte[] secKey;
	/**
	 * 密钥分散因子
	 */
	private byte[] data;
	/**
	 * 加密密钥SM2公钥密钥（keyS）
	 */
	private byte[] sm2Pk;

	/**
	 * 构造函数
	 * @param kdfType 密钥派生方式 00：分散方式01：随机数方式02：GP方式
	 * @param algId 对称算法标识 密钥产生时算法：4101：DES4103：3DES4402：SSF33方式一 SM1算法加密方式二4403：SM4 方式一 SM4算法加密
方式二6203：AES6202：AES_PASS_KEY
	 * @param keyHandle 密钥索引
	 * @param proKeyHandle 加密密钥索引
	 * @param proAlgId 对称算法标识 密钥产生时算法：4101：DES4103：3DES4402：SSF33方式一 SM1算法加密方式二4403：SM4 方式一 SM4算法加密
方式二6203：AES6202：AES_PASS_KEY
	 * @param proPaddingId 密钥算法模式（0x4000：ECB0x4001：CBC0x4005：CFB0x8001
：OFB0x8002：PCBC0x8003：CFB0x8004：CTR）
	 * @param secKey 密钥密文
	 * @param data 密钥分散因子
	 * @param sm2Pk 加密密钥SM2公钥密钥（keyS）
	 */
	public Concrete_DA1E(int kdfType, int algId, byte[] keyHandle, byte[] proKeyHandle, int proAlgId, int proPaddingId, byte[] secKey, byte[] data, byte[] sm2Pk) {
		this.kdfType = kdfType;
		this.algId = algId;
		this.keyHandle = keyHandle;
		this.proKeyHandle = proKeyHandle;
		this.proAlgId = proAlgId;
		this.proPaddingId = proPaddingId;
		this.secKey = secKey;
		this.data = data;
		this.sm2Pk = sm2Pk;
	}

	@Override
	public boolean checkParam() throws HSMException {
		// Only data is checked. keyHandle and proKeyHandle are also written raw and must be
		// non-null; no length is sent for them, so their sizes fix the offsets of every later
		// field.
		ParameterChecker.checkObjectNotNull(data,"data");
		return true;
	}

	@Override
	public byte[] getCommand() {
		int secKeyLen = getLen(secKey);
		int dataLen = data.length;
		// All three lengths precede the payloads, which follow as secKey, data, sm2Pk in that
		// order.
		int sm2PkLen = getLen(sm2Pk);
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(0x10000);
		// 命令类型
		buffer.put(ByteArrayUtil.hexString2Bytes("DA1E"));
		// 密钥派生方式
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kdfType, 2));
		// 对称算法标识
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(algId, 2));
		// 密钥索引
		buffer.put(keyHandle);
		// 密钥密文长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(secKeyLen, 2));
		// 密钥分散因子长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		// 加密密钥索引
		buffer.put(proKeyHandle);
		// 对称算法标识
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(proAlgId, 2));
		// 密钥算法模式
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(proPaddingId, 2));
		// 加密密钥SM2公钥长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(sm2PkLen, 2));
		// 密钥密文
		if(secKeyLen > 0) {
			// When getLen reports zero, only the zero length field is sent and the payload is
			// skipped.
			buffer.put(secKey);
		}
		// 密钥分散因子
		buffer.put(data);
		// 加密密钥SM2公钥
		if(sm2PkLen > 0) {
			// The same rule applies for the SM2 public key: a zero length sends no key bytes.
			buffer.put(sm2Pk);
		}
		// 取结果
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

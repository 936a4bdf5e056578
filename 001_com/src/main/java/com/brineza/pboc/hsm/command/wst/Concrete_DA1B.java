/*
 * Builds the command that imports an SM2 key envelope together with its symmetric-key ciphertext.
 * The header holds the format, a two-byte key handle, and the algorithm and mode IDs. Both
 * two-byte lengths are written before either blob, so a reader can split the tail: the securityKey
 * bytes first, then the sm2EnvelopedKey bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * SM2密钥信封密钥台账导入
 *
 * SM2密钥信封密钥台账导入
 *
 */
public class Concrete_DA1B extends HSMCommandIC {
	/**
	 * sm2信封密钥格式 00：信封密钥（国密规定格式）
	 */
	private int sm2EnvelopedKeyFormat;
	/**
	 * 密钥索引（输入SM2:输入密钥Bitmap索引00:1024008:2048）
	 */
	private byte[] keyHandle;
	/**
	 * 对称算法标识 密钥产生时算法：4101：DES4103：3DES4402：SSF33方式一 SM1算法加密方式二4403：SM4 方式一 SM4算法加密
方式二6203：AES6202：AES_PASS_KEY
	 */
	private int symAlgID;
	/**
	 * 密钥算法模式（0x4000：ECB0x4001：CBC0x4005：CFB0x8001
：OFB0x8002：PCBC0x8003：CFB0x8004：CTR）
	 */
	private int symPaddingID;
	/**
	 * 对称密钥密文
	 */
	private byte[] securityKey;
	/**
	 * 非对称密钥密文
	 */
	private byte[] sm2EnvelopedKey;

	/**
	 * 构造函数
	 * @param sm2EnvelopedKeyFormat sm2信封密钥格式 00：信封密钥（国密规定格式）
	 * @param keyHandle 密钥索引（输入SM2:输入密钥Bitmap索引00:1024008:2048）
	 * @param symAlgID 对称算法标识 密钥产生时算法：4101：DES4103：3DES4402：SSF33方式一 SM1算法加密方式二4403：SM4 方式一 SM4算法加密
方式二6203：AES6202：AES_PASS_KEY
	 * @param symPaddingID 密钥算法模式（0x4000：ECB0x4001：CBC0x4005：CFB0x8001
：OFB0x8002：PCBC0x8003：CFB0x8004：CTR）
	 * @param securityKey 对称密钥密文
	 * @param sm2EnvelopedKey 非对称密钥密文
	 */
	public Concrete_DA1B(int sm2EnvelopedKeyFormat, byte[] keyHandle, int symAlgID, int symPaddingID, byte[] securityKey, byte[] sm2EnvelopedKey) {
		this.sm2EnvelopedKeyFormat = sm2EnvelopedKeyFormat;
		this.keyHandle = keyHandle;
		this.symAlgID = symAlgID;
		this.symPaddingID = symPaddingID;
		this.securityKey = securityKey;
		this.sm2EnvelopedKey = sm2EnvelopedKey;
	}

	@Override
	public boolean checkParam() throws HSMException {
		// The format, algorithm and mode IDs are not range-checked here and are sent as given, two
		// bytes each.
		ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
		// keyHandle is copied in raw, and the size sum in getCommand counts it as 2 bytes, so this
		// check keeps that count exact.
		ParameterChecker.checkArgument(keyHandle.length == 2,"keyHandle len must be 2");
		ParameterChecker.checkObjectNotNull(securityKey, "securityKey");
		ParameterChecker.checkObjectNotNull(sm2EnvelopedKey, "sm2EnvelopedKey");
		return true;
	}

	@Override
	public byte[] getCommand() {
		int securityKeyLen = securityKey.length;
		int sm2EnvelopedKeyLen = sm2EnvelopedKey.length;
		// Seven 2-byte slots (code, format, handle, algorithm, mode, two lengths) give 14. For
		// example, a 16-byte securityKey and a 113-byte envelope give 14 + 16 + 113 = 143.
		int commandLen = 2 + 2 + 2 + 2 + 2 + 2 + 2 + securityKeyLen + sm2EnvelopedKeyLen;
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(commandLen);
		// 命令类型
		buffer.put(ByteArrayUtil.hexString2Bytes("DA1B"));
		// sm2信封密钥格式
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(sm2EnvelopedKeyFormat, 2));
		// 密钥索引
		buffer.put(keyHandle);
		// 对称算法标识
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(symAlgID, 2));
		// 密钥算法模式
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(symPaddingID, 2));
		// 对称密钥密文长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(securityKeyLen, 2));
		// 非对称密钥密文长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(sm2EnvelopedKeyLen, 2));
		// 对称密钥密文
		buffer.put(securityKey);
		// 非对称密钥密文
		buffer.put(sm2EnvelopedKey);
		// 取结果
		buffer.flip();
		// The buffer is full at this point, so the copy is the complete command.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

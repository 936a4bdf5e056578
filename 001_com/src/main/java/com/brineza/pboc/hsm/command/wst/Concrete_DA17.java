/*
 * Builds the command that imports a key blob into a chip key slot under the key held at a second
 * slot. checkParam validates the fields, and getCommand packs them into a buffer of exact size.
 * The order is: command code, operation password, target index, protecting index, protecting
 * password, two-byte blob length, blob.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 平台密钥密文导入
 */
public class Concrete_DA17 extends HSMCommandIC {
	/**
	 * 操作密码（8个ASCII码编码字符）
	 */
	private String password;
	/**
	 * 密钥保存到芯片的密钥索引（01-63）
	 */
	private int keyIndex;
	/**
	 * 需保护密钥所在索引（01-63）
	 */
	private int protectedIndex;
	/**
	 * 需保护密钥密码（8个ASCII码编码字符）
	 */
	private String protectedKeyPass;
	/**
	 * 需导入的密文数据
	 */
	private byte[] blobData;

	/**
	 * 构造函数
	 * @param password 操作密码（8个ASCII码编码字符）
	 * @param keyIndex 密钥保存到芯片的密钥索引（01-63）
	 * @param protectedIndex 需保护密钥所在索引（01-63）
	 * @param protectedKeyPass 需保护密钥索引密码（8个ASCII码编码字符）
	 * @param blobData 需导入的密文数据
	 */
	public Concrete_DA17(String password, int keyIndex, int protectedIndex, String protectedKeyPass, byte[] blobData) {
		this.password = password;
		this.keyIndex = keyIndex;
		this.protectedIndex = protectedIndex;
		this.protectedKeyPass = protectedKeyPass;
		this.blobData = blobData;
	}

	@Override
	public boolean checkParam() throws HSMException {
		// Both indexes accept 1 through 63 inclusive, so 0 and 64 are rejected.
		ParameterChecker.checkHsmPassword(password);
		ParameterChecker.checkArgument(keyIndex >= 1 && keyIndex <= 63, "keyIndex must be [1-63]");
		ParameterChecker.checkArgument(protectedIndex >= 1 && protectedIndex <= 63, "protectedIndex must be [1-63]");
		ParameterChecker.checkHsmPassword(protectedKeyPass, "protectedKeyPass");
		// getCommand reads blobData.length without a guard, so this presence check is what it
		// relies on.
		ParameterChecker.checkObjectNotNull(blobData, "blobData");
		return true;
	}

	@Override
	public byte[] getCommand() {
		// String.getBytes uses the platform default charset, so an 8-character ASCII password
		// becomes 8 bytes.
		byte[] pwdBytes = password.getBytes();
		int pwdLen = pwdBytes.length;
		byte[] protectedKeyPassBytes = protectedKeyPass.getBytes();
		int protectedKeyPassLen = protectedKeyPassBytes.length;
		int blobLen = blobData.length;
		// The sum is the 2-byte code, three 2-byte numeric fields and the three variable parts.
		// With 8-byte passwords and a 100-byte blob it is 8 + 8 + 8 + 100 = 124, so the last put
		// fills the buffer exactly.
		int totalSize = 2 + 2 + 2 + protectedKeyPassLen + 2 + pwdLen + blobLen; // 总长度
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		// 指令
		buffer.put(ByteArrayUtil.hexString2Bytes("DA17"));
		// 操作密码
		buffer.put(pwdBytes);
		// 密钥保存到芯片的密钥索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		// 需保护密钥所在索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectedIndex, 2));
		// 需保护密钥密码
		buffer.put(protectedKeyPassBytes);
		// 需导入的密文数据长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(blobLen, 2));
		// 需导入的密文数据
		buffer.put(blobData);
		// 取结果
		buffer.flip();
		// flip set the limit to the bytes written, so this copy holds the whole command.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();

		return command;
	}
}

/*
 * Builds the session key import command. It has the same layout as the platform blob import plus a
 * two-byte ciphertext format field, placed between the protecting index and the protecting
 * password. checkParam limits the indexes and the format, and getCommand sizes the buffer exactly
 * from the password and blob lengths.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 会话密钥密文导入
 */
public class Concrete_DA19 extends HSMCommandIC {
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
	 * 密钥密文格式（00：4157密钥结构、01：Cksign转加密密钥格式、02：Cksign转签名密钥格式）
	 */
	private int protectedBlobFormat;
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
	 * @param protectedBlobFormat 密钥密文格式（00：4157密钥结构、01：Cksign转加密密钥格式、02：Cksign转签名密钥格式）
	 * @param protectedKeyPass 需保护密钥密码（8个ASCII码编码字符）
	 * @param blobData 需导入的密文数据
	 */
	public Concrete_DA19(String password, int keyIndex, int protectedIndex, int protectedBlobFormat, String protectedKeyPass, byte[] blobData) {
		this.password = password;
		this.keyIndex = keyIndex;
		this.protectedIndex = protectedIndex;
		this.protectedBlobFormat = protectedBlobFormat;
		this.protectedKeyPass = protectedKeyPass;
		this.blobData = blobData;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkHsmPassword(password);
		ParameterChecker.checkArgument(keyIndex >= 1 && keyIndex <= 63, "keyIndex must be [1-63]");
		// The protecting index follows the same 1 to 63 inclusive rule as the target index.
		ParameterChecker.checkArgument(protectedIndex >= 1 && protectedIndex <= 63, "protectedIndex must be [1-63]");
		// Only formats 0, 1 and 2 pass. The accepted value is then sent as a two-byte field, for
		// example 2 becomes 00 02 if big-endian ordering holds.
		ParameterChecker.checkArgument(protectedBlobFormat == 0 || protectedBlobFormat == 1 || protectedBlobFormat == 2, "Illegal argument with protectedBlobFormat");
		ParameterChecker.checkHsmPassword(protectedKeyPass, "protectedKeyPass");
		// getCommand reads blobData.length first thing, so the blob must be present.
		ParameterChecker.checkObjectNotNull(blobData, "blobData");
		return true;
	}

	@Override
	public byte[] getCommand() {
		int blobLen = blobData.length;
		byte[] pwdBytes = password.getBytes();
		int pwdLen = pwdBytes.length;
		byte[] protectedKeyPassBytes = protectedKeyPass.getBytes();
		int protectedKeyPassBytesLen = protectedKeyPassBytes.length;
		// Ten fixed bytes (the code plus four two-byte fields) plus the variable parts. With
		// 8-byte passwords and a 64-byte blob that is 10 + 8 + 64 + 8 = 90, and every put together
		// fills the buffer exactly.
		int totalSize = 2 + 2 + 2 + 2 + protectedKeyPassBytesLen + 2 + blobLen + pwdLen; // 总长度
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		// 指令
		buffer.put(ByteArrayUtil.hexString2Bytes("DA19"));
		// 操作密码
		buffer.put(pwdBytes);
		// 密钥保存到芯片的密钥索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		// 需保护密钥所在索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectedIndex, 2));
		// 密钥密文格式
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectedBlobFormat, 2));
		// 需保护密钥密码
		buffer.put(protectedKeyPassBytes);
		// 需导入的密文数据长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(blobLen, 2));
		// 需导入的密文数据
		buffer.put(blobData);
		// 取结果
		buffer.flip();
		// flip leaves the limit at the written length, which here equals totalSize.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

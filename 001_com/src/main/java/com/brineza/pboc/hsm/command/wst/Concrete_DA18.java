/*
 * Builds the platform key import command, in which both the protecting key and the protected
 * private key are optional. Fields go into a fixed 65536-byte buffer, and only the written prefix
 * is returned. The protecting password comes before the protecting index here, the reverse of the
 * DA17 blob import layout.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 平台密钥导入
 */
public class Concrete_DA18 extends HSMCommandIC {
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
	private Integer protectedIndex;
	/**
	 * 需保护密钥密码（8个ASCII码编码字符）
	 */
	private String protectedKeyPass;
	/**
	 * 保护后的私钥
	 */
	private byte[] protectedPk;

	/**
	 * 构造函数
	 * @param password 操作密码（8个ASCII码编码字符）
	 * @param keyIndex 密钥保存到芯片的密钥索引（01-63）
	 * @param protectedIndex 需保护密钥所在索引（01-63）
	 * @param protectedKeyPass 需保护密钥密码（8个ASCII码编码字符）
	 * @param protectedPk 保护后的私钥
	 */
	public Concrete_DA18(String password, int keyIndex, Integer protectedIndex, String protectedKeyPass, byte[] protectedPk) {
		this.password = password;
		this.keyIndex = keyIndex;
		this.protectedIndex = protectedIndex;
		this.protectedKeyPass = protectedKeyPass;
		this.protectedPk = protectedPk;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkHsmPassword(password);
		ParameterChecker.checkArgument(keyIndex >= 1 && keyIndex <= 63, "keyIndex must be [1-63]");
		// The protecting index and its password are validated only when an index is given, and the
		// password must then be exactly 8 characters.
		if(null!= protectedIndex) {
			ParameterChecker.checkArgument(protectedIndex >= 1 && protectedIndex <= 63, "protectedIndex must be [1-63]");
			ParameterChecker.checkHsmPassword(protectedKeyPass, "protectedKeyPass");
			ParameterChecker.checkArgument(protectedKeyPass.length() == 8, "protectedKeyPass len must be 8");
		}
		return true;
	}

	@Override
	public byte[] getCommand() {
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(0x10000);
		// 指令
		buffer.put(ByteArrayUtil.hexString2Bytes("DA18"));
		// 操作密码
		buffer.put(password.getBytes());
		// 密钥保存到芯片的密钥索引
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		// With no protecting index, a fixed eight-character password and index 0 are sent, so the
		// fields that follow start at the same offset either way.
		if(null != protectedIndex) {
			// 需保护密钥密码
			buffer.put(protectedKeyPass.getBytes());
			// 需保护密钥所在索引
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(protectedIndex, 2));
		} else{
			// 需保护密钥密码
			buffer.put("11111111".getBytes());
			// 需保护密钥所在索引
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		// A null protectedPk leaves out both its two-byte length and its data, so the command ends
		// after the protecting index. With a key, 8-byte passwords and a 32-byte key give 2 + 8 +
		// 2 + 8 + 2 + 2 + 32 = 56 bytes.
		if(null != protectedPk) {
			// 私钥长度
			int pkLen = protectedPk.length;
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
			// 私钥数据
			buffer.put(protectedPk);
		}
		// 取结果
		buffer.flip();
		// Only the bytes written before flip are copied, not the whole 65536-byte allocation.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

/*
 * Builds the request with command byte 95, which carries signature data. It writes an optional
 * length-prefixed KGC public key and two 2-byte indexes. Next come three lengths, for the user id,
 * the data and the signature, and then those three bodies. A null kgcPublicKey or userId is
 * encoded as a zero length with no bytes and no padding. checkParam requires only data, while
 * getCommand reads signature.length directly.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_95 extends HSMCommandIC {
	private byte[] kgcPublicKey; //认证中心公钥
	private int kgcIndex; //认证中心存储坐标
	private int userIndex; //用户索引
	private byte[] userId; //用户id
	private byte[] data; //数据
	private byte[] signature; //签名数据
	
	
	/**
	 * 初始化Concrete_95对象
	 * @param kgcPublicKey 认证中心公钥
	 * @param kgcIndex 认证中心存储坐标
	 * @param userIndex 用户索引
	 * @param userId 用户id
	 * @param data 数据
	 * @param signature 签名数据
	 */
	public Concrete_95(byte[] kgcPublicKey, int kgcIndex, int userIndex, byte[] userId, byte[] data,
			byte[] signature) {
		super();
		this.kgcPublicKey = kgcPublicKey;
		this.kgcIndex = kgcIndex;
		this.userIndex = userIndex;
		this.userId = userId;
		this.data = data;
		this.signature = signature;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(data, "data");
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int pkLen = (null == kgcPublicKey)? 0: kgcPublicKey.length;
		int dataLen = data.length;
		int signatureLen = signature.length;
		int userIdLen = (null == userId)? 0: userId.length;
		// flip trims the unused part of the allocation. For example, take no key, no user id, 32
		// bytes of data and a 64-byte signature. The allocation is 141 + 32 + 64 = 237, but only 1
		// + 2 + 10 + 32 + 64 = 109 bytes are written and returned.
		int totalSize = 141 + dataLen + signatureLen + pkLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("95"));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
		if(null != kgcPublicKey){
			buffer.put(kgcPublicKey);
		}
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIndex, 2));
		// All three lengths are grouped before any body. The bodies then follow in the same order:
		// user id, data, signature.
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(signatureLen, 2));
		if(userIdLen != 0){
			buffer.put(userId);
		}
			
		buffer.put(data);
		buffer.put(signature);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}

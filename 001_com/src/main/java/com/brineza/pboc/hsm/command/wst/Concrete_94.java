/*
 * Builds the request with command byte 94. It carries a length-prefixed KGC public key, or a
 * 128-byte zero block when no key is given. Then come a key index, a storage index and
 * length-prefixed data. checkParam requires only data; kgcPublicKey may be null, and getCommand
 * branches on that.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_94 extends HSMCommandIC{
	private byte[] kgcPublicKey; //认证中心公钥
	private int kgcPublicKeyIndex; //认证中心公钥索引
	private int userIndex; //存储索引
	private byte[] data; //数据
	
	
	
	/**
	 * 初始化Concrete_94对象
	 * @param kgcPublicKey 认证中心公钥
	 * @param kgcPublicKeyIndex 认证中心公钥索引
	 * @param userIndex 存储索引
	 * @param data 数据
	 */
	public Concrete_94(byte[] kgcPublicKey, int kgcPublicKeyIndex, int userIndex, byte[] data) {
		super();
		this.kgcPublicKey = kgcPublicKey;
		this.kgcPublicKeyIndex = kgcPublicKeyIndex;
		this.userIndex = userIndex;
		this.data = data;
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
		
		//认证中心公钥
		int kgcPublicKeyLen = (null == kgcPublicKey)? 0: kgcPublicKey.length;
		int dataLen = data.length;
		// The allocation can be larger than what is written, and the flip below trims the result.
		// With no key and 16 bytes of data, 153 bytes are allocated and 153 are written. With a
		// 64-byte key, 217 are allocated but only 1 + 2 + 64 + 6 + 16 = 89 are written and
		// returned.
		int totalSize = 1 + 8 + 128 + kgcPublicKeyLen + dataLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("94"));
		// With no key the length field is 0, but 128 zero bytes still follow. The index field
		// therefore starts at byte 131 (1 + 2 + 128).
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcPublicKeyLen, 2));
		
		//无公钥时填128字节0
		if(null == kgcPublicKey){
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 128));
		}else{
			buffer.put(kgcPublicKey);
		}
		
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcPublicKeyIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		buffer.put(data);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}

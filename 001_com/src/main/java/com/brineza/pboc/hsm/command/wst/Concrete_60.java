/*
 * Builds a symmetric request with command byte 60. It writes the command byte, the key handle,
 * algID unchanged, the data length, the optional IV and the optional data. The data length is
 * cached in dataLen by checkParam. If getCommand runs before checkParam, it encodes a zero length
 * and leaves the data out.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * 对称加密/解密请求
 *
 */
public class Concrete_60 extends HSMCommandIC {
	private byte[] keyHandle;  //密钥句柄数据
	private int algID; //算法标识
	private byte[] IV; //初始化向量
	private byte[] data; //参与运算的数据
	/**
	 * This stays 0 until checkParam runs. It is also 0 when data is null, which checkParam
	 * accepts.
	 */
	private int dataLen = 0; //参与运算的数据长度

	/**
	 * 初始化Concrete_60对象
	 * @param keyHandle 密钥句柄
	 * @param algID 密钥算法因子
	 * @param IV 初始化向量
	 * @param data 参与运算的数据
	 */
	public Concrete_60(byte[] keyHandle, int algID, byte[] IV, byte[] data) {
		super();
		this.keyHandle = keyHandle;
		this.algID = algID;
		this.IV = IV;
		this.data = data;
	}

	/**
	 * 检查参数，并记录数据长度
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		if(null != data){
			dataLen = data.length;

		}

		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int ivLen = (null == IV)? 0: IV.length;
		int totalSize = 7 + ivLen + dataLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("60"));
		buffer.put(keyHandle);
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(algID, 2));
		// The length comes from the cached dataLen, not from data.length. It is written ahead of
		// the IV, so the IV is not counted in it.
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		if(ivLen > 0){
			buffer.put(IV);
		}
		if(dataLen > 0){
			buffer.put(data);
		}
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}

/*
 * Builds the binary request for a symmetric cipher operation. The constructor stores a key handle,
 * an algorithm id, an optional IV and the input data. checkParam rejects a null input and passes
 * the algorithm id and data to the shared checker. getCommand then writes, in order: a command
 * byte, the key handle, the device-side algorithm code, a zero field, the data length, the IV if
 * present, and the data. getCommand reads encData.length directly, so checkParam has to pass
 * before it is called.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;

/**
 * 对称加密/解密请求
 *
 */
public class Concrete_43 extends HSMCommandIC{

	private byte[] keyHandle;  //密钥句柄数据
	private int uiAlgID; //算法标识
	/**
	 * Null and empty are handled the same way: getCommand counts the IV as 0 bytes and writes
	 * nothing for it.
	 */
	private byte[] iv;  //初始化向量，可为空
	private byte[] encData; //待解密数据
	
	/**
	 * 初始化Concrete_43对象
	 * @param keyHandle 密钥句柄
	 * @param uiAlgID 密钥算法因子
	 * @param iv 初始化向量
	 * @param encData 待解密数据
	 */
	public Concrete_43(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] encData) {
		super();
		this.keyHandle = keyHandle;
		this.uiAlgID = uiAlgID;
		this.iv = iv;
		this.encData = encData;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(encData, "encData");
		ParameterChecker.checkSymEncDecData(uiAlgID, encData);
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int encDataLen = encData.length;
		int ivLen = (null == iv)? 0: iv.length;
		
		int totalSize = 9 + ivLen + encDataLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("43"));
		buffer.put(keyHandle);
		// The caller's algorithm id goes through DataConverUtil before it is written, so the value
		// sent can differ from uiAlgID.
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(DataConverUtil.convertSymAlgId2Hsm(uiAlgID), 2));

		//固定填0
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		//待解密数据长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(encDataLen, 2));
		//初始化向量
		if(ivLen > 0){
			buffer.put(iv);
		}
		buffer.put(encData);
		
		// flip sets the limit to the number of bytes actually put, so the returned array holds
		// only what was written, not the whole allocation.
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}

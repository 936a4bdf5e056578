/*
 * Builds command 0x23 for cipher data, using either a key held by index or a private key carried
 * in the request. checkParam converts a PrivateKey, copies encData into cipherData and picks the
 * encryption mode. getCommand depends on checkParam having run first, because cipherData is null
 * until then.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PrivateKey;

/**
 * 外部私钥解密数据
 */
public class Concrete_23 extends HSMCommandIC {
	private int uiISKIndex;
	private PrivateKey priKey;
	private byte[] encData;
	private SM2RefPrivateKey refPrivate;
	private byte[] cipherData;
	private int encMod;
	private  byte[] privateKey = null;
	
	public Concrete_23(int uiISKIndex, PrivateKey priKey, byte[] encData) {
		super();
		this.uiISKIndex = uiISKIndex;
		this.priKey = priKey;
		this.encData = encData;
	}

	public Concrete_23(byte[] encData,byte[] privateKey) {
		super(); 
		this.encData = encData;
		this.privateKey = privateKey;
	}

	public Concrete_23(int keyIndex,byte[] encData) {
		super(); 
		this.encData = encData;
		this.uiISKIndex = keyIndex;
	}

	@Override
	public boolean checkParam() throws HSMException { 

		if(null!=priKey){
			refPrivate = DataConverUtil.PrivateKey2Ref(priKey);
			refPrivate = CommonUtil.SM2Key512to256(refPrivate);
		}
		cipherData = encData;
		// Mode 6 is used unless the converted key reports 192 bits, so keys given as raw bytes or
		// by index always use 6.
		encMod = 6;//sm2加密格式
		if(null!=refPrivate){
			if(refPrivate.getBits()==192) encMod = 5; //ec加密格式
		}
		return true;
	}

	@Override
	public byte[] getCommand() {
		int priKLen = 0;
		if (null != refPrivate) {
			// For example, a getLength() of 260 gives (260-4)/2+4 = 132. Otherwise a non-empty raw
			// key supplies the length, and index-only use leaves it at 0.
			priKLen = (refPrivate.getLength() - 4) / 2 + 4;
		}else{
			if(privateKey!=null&&privateKey.length>0){
				priKLen = privateKey.length;
			}
		}
		int refPrivateKeyLen = null==refPrivate?0:refPrivate.getBytes().length;
		// The 11 bytes cover the 9-byte header with room to spare, and the capacity also counts
		// the converted key twice; flip trims the command to what was written.
		int totalSize = 11+refPrivateKeyLen+priKLen+cipherData.length;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("23"));//command
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(uiISKIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(encMod, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(priKLen, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(cipherData.length, 2));
		// Only one key source is written, and the converted key takes precedence over raw bytes.
		if (null != refPrivate) {
			buffer.put(refPrivate.getBytes());
		}else{
			if(null!=privateKey){
				buffer.put(privateKey);
			}
		}
		buffer.put(cipherData);  
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();   
		return command;
	}

}

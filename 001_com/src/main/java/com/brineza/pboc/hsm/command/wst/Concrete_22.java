/*
 * Builds command 0x22 for pucData, using either a key index or a public key carried in the
 * request. A PublicKey is converted in checkParam, so getCommand must run after it, while raw key
 * bytes in pk are sent as given. The header is the code byte, then keyIndex, curveId, key length
 * and data length as 16-bit values, followed by the key and the data.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PublicKey;

/**
 * 外部公钥验签
 */
public class Concrete_22 extends HSMCommandIC{
	private int keyIndex;
	private PublicKey pubKey;
	private byte[] pucData;
	private SM2RefPublicKey refPublic;  
	private int curveId;
	private byte[] pk = null;
	
	public Concrete_22(PublicKey pubKey, byte[] pucData) {
		super();
		this.pubKey = pubKey;
		this.pucData = pucData; 
		// The constructors that carry a key leave keyIndex at 0. Every constructor except the one
		// taking curveId uses curve 6.
		this.curveId = 6;
	}
	
	public Concrete_22(byte[] pucData,byte [] pk) {
		super(); 
		this.pucData = pucData; 
		this.curveId = 6;
		this.pk = pk;
	}

	public Concrete_22(int curveId, byte[] pucData, byte[] pk) {
		this(pucData, pk);
		this.curveId = curveId;
	}
	
	public Concrete_22(int keyIndex,byte[] pucData) {
		super();
		this.keyIndex = keyIndex; 
		this.curveId = 6;
		this.pucData = pucData;
	}

	@Override
	public boolean checkParam() {
		if(null!=pubKey) { 
			// Converts the key to the reference form and passes it through SM2Key512to256;
			// refPublic stays null when no PublicKey was given.
			refPublic =  DataConverUtil.PublicKey2Ref(pubKey);
 			refPublic = CommonUtil.SM2Key512to256(refPublic);
		}
		return true;
	}
	
	
	@Override
	public byte[] getCommand(){
		int dataLen = pucData.length;
		int pubKLen = 0;
		if(refPublic!=null){
			// For example, a getLength() of 516 gives (516-4)/2+4 = 260. A non-empty pk replaces
			// this value on the next line.
			pubKLen = (refPublic.getLength()-4)/2+4;
		}
		if(null!=pk&&pk.length>0) pubKLen = pk.length;
		int refPublicKeyLen = null==refPublic?0:refPublic.getBytes().length;
		// The capacity counts both refPublicKeyLen and pubKLen, but only one key is written, and
		// flip then trims the command to the bytes actually put.
		int totalSzie = 1+2+2+2+2+refPublicKeyLen+pubKLen+dataLen;
		ByteBuffer buffer  = ByteBuffer.allocate(totalSzie);
		buffer.put(ByteArrayUtil.hexString2Bytes("22")); 
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(curveId, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKLen, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		if(refPublic!=null) {
			buffer.put(refPublic.getBytes());
		}
		if(null!=pk&&pk.length>0) {
			buffer.put(pk);
		}
		buffer.put(pucData);
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();   
		return command;
	}
}

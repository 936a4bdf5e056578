/*
 * Builds command 0x24 over data, using a key index, a converted PrivateKey or raw private key
 * bytes. Unlike the other commands, the PrivateKey is converted in the constructor. checkParam
 * therefore does nothing, and getCommand relies only on fields fixed at construction.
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
 * 私钥签名
 */
public class Concrete_24 extends HSMCommandIC {
	private int keyIndex;
	private int priKeyLen;
	private byte[] data;
	private SM2RefPrivateKey refPrivate;
	private int curveId;
	private byte[] privateKeyBytes = null;

	public Concrete_24(int keyIndex, int curveId, PrivateKey priKey,
			byte[] data) {
		super();
		this.keyIndex = keyIndex;
		this.curveId = curveId;
		this.data = data;
		if (priKey != null) {
			refPrivate = DataConverUtil.PrivateKey2Ref(priKey);
			refPrivate = CommonUtil.SM2Key512to256(refPrivate);
			// A failed conversion aborts construction with IllegalArgumentException, so priKeyLen
			// is never derived from a null key.
			if (null == refPrivate) {
				throw new IllegalArgumentException("SM2Key512to256 error");
			}
			// For example, a length of 260 gives (260-4)/2+4 = 132.
			priKeyLen = (refPrivate.length - 4) / 2 + 4;
		} else {
			priKeyLen = 0;
		}
	}

	public Concrete_24(byte[] data, byte[] privateKeyBytes) {
		super();
		this.data = data;
		// A null privateKeyBytes throws NullPointerException here. An empty array gives priKeyLen
		// 0, so getCommand writes no key bytes.
		this.priKeyLen = privateKeyBytes.length;
		this.privateKeyBytes = privateKeyBytes;
		this.curveId = 6;
	}

	public Concrete_24(int curveId, byte[] data, byte[] privateKeyBytes) {
		this(data, privateKeyBytes);
		this.curveId = curveId;
	}

	public Concrete_24(int keyIndex, byte[] data) {
		super();
		this.keyIndex = keyIndex;
		this.data = data;
		this.priKeyLen = 0;
		this.curveId = 6;
	}

	@Override
	public boolean checkParam() throws HSMException {
		return true;
	} 

	@Override
	public byte[] getCommand() {
		int dataLen = data.length;
		// Nine header bytes plus the key and the data; for example, a 32-byte raw key and 32 bytes
		// of data give 73.
		int totalSize = 1+2+2+2+2+priKeyLen + dataLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("24"));//指令
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));//keyIndex
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(curveId, 2));//curveId
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(priKeyLen, 2));//pucPrivatekeylen
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));//pucDataLen
		// A priKeyLen of 0 means index-only use, so no key bytes follow the header. Raw bytes take
		// precedence over the converted key.
		if (priKeyLen > 0) {
			buffer.put(null != privateKeyBytes ? privateKeyBytes : refPrivate
					.getBytes());
		}
		buffer.put(data);
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}

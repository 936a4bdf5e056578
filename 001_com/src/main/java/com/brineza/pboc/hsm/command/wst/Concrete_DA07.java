/*
 * Builds the byte command for opcode DA07 from a curve id, key index, password, key handle,
 * symmetric algorithm id and padding id. checkParam rejects a null handle or password. getCommand
 * then packs the fields big-endian into a ByteBuffer and copies out exactly the bytes written.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA07</p>
 * 说明：按曲线标识将密钥对写入密码机密钥索引中
 */
public class Concrete_DA07 extends HSMCommandIC {

	private int curveId;
	
	private int keyIndex;
	private String password;
	private byte[] keyHandle;
	
	private int symAlgId;
	private int symPaddingId;
	
	public Concrete_DA07(int curveId,int keyIndex,String password,byte[] keyHandle,int symAlgId,int symPaddingId){
		super();
		this.curveId = curveId;
		this.keyIndex = keyIndex;
		this.password = password;
		this.keyHandle = keyHandle;
		this.symAlgId = symAlgId;
		this.symPaddingId = symPaddingId;
	}
	
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
		ParameterChecker.checkObjectNotNull(password, "password");
		return true;
	}

	@Override
	public byte[] getCommand() {
		byte[] pwdBytes = password.getBytes();
		int pwdLen = pwdBytes.length;
		// A fixed two-byte field holding 256 big-endian (bytes 0x01 0x00), sent right after the
		// curve id.
		final byte[] reserve = ByteArrayUtil.BigEndian.toByteArray(256, 2);
		// The opcode and six two-byte fields take 14 bytes, so 16 leaves exactly 2 bytes for
		// keyHandle; a longer handle makes put throw BufferOverflowException.
		final int commandLen = 16 + pwdLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(commandLen);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA07"));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(curveId, 2));
		byteBuffer.put(reserve);
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		// This counts the encoded password bytes, but the bytes themselves are written last, after
		// the algorithm and padding ids.
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(pwdLen, 2));
		byteBuffer.put(keyHandle);
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(symAlgId, 2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(symPaddingId, 2));
		byteBuffer.put(pwdBytes);
		
		// flip sets the limit to the number of bytes written, so command holds exactly the packed
		// fields.
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}

}

/*
 * Builds the DA11 command that exports one key under the protection of another, using a chosen
 * symmetric algorithm. checkParam requires both handles and an algId known to SymAlgIDEnum.
 * getCommand writes the opcode and algId, then the export handle and the protect handle with no
 * length fields between them.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA11</p>
 * 说明：密钥转加密/导出命令
 */
public class Concrete_DA11 extends HSMCommandIC {

	private byte[] keyHandleExport;
	private byte[] keyHandleProtect;
	private int algId;
	
	/**
	 * 
	 * @param keyHandleExport
	 *            导出密钥句柄
	 * @param keyHandleProtect
	 *            保护密钥句柄
	 * @param algId
	 *            导出时使用的对称算法的标识
	 */
	public Concrete_DA11(byte[] keyHandleExport,byte[] keyHandleProtect,int algId){
		super();
		this.keyHandleExport = keyHandleExport;
		this.keyHandleProtect = keyHandleProtect;
		this.algId = algId;
	}
	
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandleExport, "keyHandleExport");
		ParameterChecker.checkObjectNotNull(keyHandleProtect, "keyHandleProtect");
		ParameterChecker.checkArgument(SymAlgIDEnum.isContains(algId),
				"Illegal argument with algId");
		return true;
	}

	@Override
	public byte[] getCommand() {
		int keyHandleProtectLen = keyHandleProtect.length;
		int keyHandleExportLen = keyHandleExport.length;
		// 4 is the opcode plus algId, and the handles add their own lengths; two 2-byte handles
		// give an 8-byte command.
		final int commandLen = 4 + keyHandleExportLen + keyHandleProtectLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(commandLen);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA11"));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(algId,2));
		// No length prefix separates the two handles, so the order of these two puts is the only
		// thing that tells them apart.
		byteBuffer.put(keyHandleExport);
		byteBuffer.put(keyHandleProtect);
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}
	
}

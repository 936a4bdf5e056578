/*
 * Builds the 720-byte header that FileHeader parses, from eight fields set through setters; all
 * fields start empty or zero. toBytes packs them in order into fixed slots and leaves unused slot
 * bytes zero.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;

public class FileHeaderProvider {

	private Object[]	objects			= new Object[8];
	
	/**
	 * Equals FileHeader.getHeaderLength(): 16+4+16+132+16+516+16+4.
	 */
	private final int fileHeadLen = 720 ;

	public FileHeaderProvider() {
		intializeObjs();
	}

	public void setFileHeaderFlag(String flag) {
		objects[0] = flag;
	}

	public void setHmacFlag(int hmacFlag) {
		objects[1] = new Integer(hmacFlag);
	}

	public void setHash(String hashAlg, byte[] hashData) {
		objects[2] = hashAlg;
		objects[3] = hashData;
	}

	public void setSign(String signAlg, byte[] sign) {
		objects[4] = signAlg;
		objects[5] = sign;

	}

	public void setEnc(String encAlg, int encLen) {
		objects[6] = encAlg;
		objects[7] = new Integer(encLen);
	}

	public byte[] toBytes() throws JseException {
		byte[] rst = new byte[fileHeadLen];
		int loc = 0;
		byte[] sBytes = null;
		int offSet = 0;
		for (int i = 0; i < objects.length; i++) {
			// The value's type decides the slot size. Strings take 16 bytes and integers take 4.
			// Byte arrays take 132 for the hash at index 3 and 516 for the signature, and
			// over-long values throw JseException.
			if (objects[i] instanceof String) {
				sBytes = ((String) objects[i]).getBytes();
				if (sBytes.length > 16) {
					throw new JseException("字符串的长度超出了最大限制");
				}
				offSet = 16;
			} else if (objects[i] instanceof Integer) {
				sBytes = int2bytes(((Integer) objects[i]).intValue());
				offSet = 4;
			} else if (objects[i] instanceof byte[]) {
				byte[] temp = (byte[]) objects[i];
				if (i == 3) {
					if (temp.length > 128) {
						throw new JseException("摘要值的长度超出了最大限制");
					}
					offSet = 128 + 4;
				} else {
					if (temp.length > 512) {
						throw new JseException("签名的长度超出了最大限制");
					}
					offSet = 512 + 4;
				}
				// For example, a 32-byte hash becomes 00 00 00 20 followed by the 32 bytes, and
				// the slot's remaining 96 bytes stay zero.
				sBytes = new byte[temp.length + 4];
				System.arraycopy(int2bytes(temp.length), 0, sBytes, 0, 4);
				System.arraycopy(temp, 0, sBytes, 4, temp.length);
			}
			if (sBytes != null) {
				System.arraycopy(sBytes, 0, rst, loc, sBytes.length);
				loc += offSet;
			}
		}
		return rst;
	}


	/**
	 * Writes the int big-endian, so 0x01020304 gives bytes 01 02 03 04.
	 */
	private byte[] int2bytes(int i) {
		byte[] rst = new byte[4];
		for (int j = 0; j < 4; j++) {
			rst[3 - j] = (byte) ((i >> (8 * j)) & 0xff);
		}
		return rst;
	}

	private void intializeObjs() {
		objects[0] = "";
		objects[1] = new Integer(0);
		objects[2] = "";
		objects[3] = new byte[0];
		objects[4] = "";
		objects[5] = new byte[0];
		objects[6] = "";
		objects[7] = new Integer(0);
	}

}

/*
 * Parses a fixed 720-byte file header into eight fields: a header flag, an HMAC flag, the hash
 * algorithm and hash, the sign algorithm and signature, and the encryption algorithm and length.
 * The slot sizes match the layout FileHeaderProvider writes, so a header it produces parses here.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class FileHeader {

	/**
	 * Slot width decides the type: 4 is a big-endian int and 16 is a string. Any other width is a
	 * 4-byte length followed by that many bytes, so 132 holds up to 128 bytes and 516 up to 512.
	 */
	private final int	objectsLength[]	= { 16, 4, 16, 128 + 4, 16, 512 + 4,
			16, 4					};

	private Object		objects[]		= new Object[8];

	private byte[]		head			= null;

	private static final int FILE_HEAD_LEN = 16+ 4 + 16 + 128 + 4 
				+ 16 + 512 + 4 + 16 + 4;
	public FileHeader(byte[] fileHeaderData) throws JseException {
		this.head = fileHeaderData;
		parse();
	}

	public String getFileHeader() {
		return (String) objects[0];
	}

	public int getHmacFlag() {
		return ((Integer) objects[1]).intValue();
	}

	public String getHashAlg() {
		return (String) objects[2];
	}

	public byte[] getHash() {
		return (byte[]) objects[3];
	}

	public String getSignAlg() {
		return (String) objects[4];
	}

	public byte[] getSign() {
		return (byte[]) objects[5];
	}

	public String encAlg() {
		return (String) objects[6];
	}

	public int encLen() {
		return ((Integer) objects[7]).intValue();
	}

	public static int getHeaderLength() {
		return FILE_HEAD_LEN;
	}

	private void parse() throws JseException {
		int loc = 0;
		if ((head != null) && head.length < FILE_HEAD_LEN) {
			throw new JseException("解析的文件头长度不符合文件头长度");
		}
		for (int i = 0; i < objectsLength.length; i++) {
			if (objectsLength[i] == 4) {
				objects[i] = new Integer(parseInt(head, loc, objectsLength[i]));
			} else if (objectsLength[i] == 16) {
				objects[i] = parseString(head, loc, objectsLength[i]);
			} else {
				objects[i] = parseBytes(head, loc, objectsLength[i]);
			}
			loc += objectsLength[i];
		}
	}

	/**
	 * Decodes the whole 16-byte slot, so zero padding stays in the string as NUL characters.
	 */
	private String parseString(byte[] src, int offset, int length)
			throws JseException {
		checkBounds(src, offset, length);
		try {
			return new String(src, offset, length, "utf8");
		} catch (UnsupportedEncodingException e) {
			throw new JseException(e.getMessage());
		}
	}

	private byte[] parseBytes(byte[] src, int offset, int length)
			throws JseException {
		checkBounds(src, offset, length);
		// For example, a slot starting 00 00 00 20 yields the next 32 bytes, and a length that
		// runs past the array end throws JseException.
		int len = parseInt(src, offset, 4);
		checkBounds(src, offset + 4, len);
		byte[] rst = new byte[len];
		System.arraycopy(src, offset + 4, rst, 0, rst.length);
		return rst;
	}

	private int parseInt(byte[] src, int offset, int length) throws JseException {
		checkBounds(src, offset, length);
		byte[] bytes = new byte[length];
		System.arraycopy(src, offset, bytes, 0, length);
		// BigInteger reads the bytes as a signed big-endian number, matching the byte order
		// FileHeaderProvider.int2bytes writes.
		return new BigInteger(bytes).intValue();
	}

	private void checkBounds(byte[] src, int offset, int length)
			throws JseException {
		if (offset < 0) {
			throw new JseException("数组偏移为负值 ");
		}
		if (length < 0) {
			throw new JseException("解析的数组输入长度负值 ");
		}
		if (offset + length > src.length) {
			throw new JseException("解析的数组输入超过了数组边界");
		}
	}
}

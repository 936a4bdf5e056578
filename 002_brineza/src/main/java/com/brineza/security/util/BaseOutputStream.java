/*
 * Buffers written bytes in memory, growing the array whenever a write would overflow it; getData
 * copies out only the bytes written, and reset starts over with a fresh 1024-byte array.
 */
package com.brineza.security.util;

import java.io.IOException;
import java.io.OutputStream;

public class BaseOutputStream extends OutputStream {

	private byte[] data = new byte[1024];

	private int length = 0;

	private final int block = 1024;

	@Override
	public void write(int b) throws IOException {
		rePadSize(1);
		this.data[this.length] = (byte) b;
		length++;
	}

	@Override
	public void write(byte[] data) {
		if (data == null) {
			return;
		}
		rePadSize(data.length);
		System.arraycopy(data, 0, this.data, length, data.length);
		length += data.length;
	}

	public byte[] getData() {
		byte[] rst = new byte[length];
		System.arraycopy(this.data, 0, rst, 0, this.length);
		return rst;
	}

	public void reset() {
		this.data = new byte[1024];
		this.length = 0;
	}

	/**
	 * Growth is the current size plus the smallest multiple of block greater than size, which
	 * always covers length + size because length never exceeds the current size: 1000 bytes held
	 * in 1024 plus a 100-byte write gives 1024 + 1024 = 2048.
	 */
	private void rePadSize(int size) {
		if (this.length + size > this.data.length) {
			int currentLen = this.data.length;
			byte[] temp = new byte[currentLen + ((size / block) + 1) * block];
			System.arraycopy(data, 0, temp, 0, this.data.length);
			this.data = temp;
		}
	}
}

/*
 * Pads or unpads one RSA block in PKCS#1 v1.5 form, in a single direction and key type fixed at
 * construction. processBlock sends each call to encodeBlock or decodeBlock. Neither step keeps
 * state between calls.
 */
package com.brineza.pboc.util;

import com.brineza.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * PKCS#1 v1.5 块填充/去填充（不含RSA运算）。块格式：00 | BT | PS | 00 | D，块长为模长。
 * 加密填充时公钥用BT=02（随机非零PS），私钥用BT=01（PS为FF）；去填充时私钥期望BT=02，公钥期望BT=01。
 */
public class PKCS1EncodingUtil {

	/**
	 * Header bytes are 00, BT and the 00 separator, plus at least 8 padding bytes.
	 */
	private static final int HEADER_LENGTH = 11;

	private final int blockLength;
	private final boolean forEncryption;
	private final boolean forPrivateKey;

	/**
	 * @param blockLength 块长（模长字节数）
	 * @param forEncryption true填充，false去填充
	 * @param forPrivateKey 是否私钥运算
	 */
	public PKCS1EncodingUtil(int blockLength, boolean forEncryption, boolean forPrivateKey) {
		this.blockLength = blockLength;
		this.forEncryption = forEncryption;
		this.forPrivateKey = forPrivateKey;
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
		return forEncryption ? encodeBlock(in, inOff, inLen) : decodeBlock(in, inOff, inLen);
	}

	private byte[] encodeBlock(byte[] in, int inOff, int inLen) {
		// For example, with a 128-byte block at most 117 data bytes fit.
		if (inLen > blockLength - HEADER_LENGTH) {
			throw new IllegalArgumentException("input data too large");
		}
		byte[] block = new byte[blockLength];
		// Index of the 00 separator. With 128 and 117 it is 10, so padding fills indices 2 to 9.
		// Indices 0 and the separator stay zero from the new array.
		int separator = blockLength - inLen - 1;
		if (forPrivateKey) {
			block[1] = 0x01;
			for (int i = 2; i < separator; i++) {
				block[i] = (byte) 0xFF;
			}
		} else {
			block[1] = 0x02;
			SecureRandom random = new SecureRandom();
			for (int i = 2; i < separator; i++) {
				// Draws again until the byte is nonzero, so no padding byte can be taken for the
				// separator.
				while (block[i] == 0) {
					block[i] = (byte) random.nextInt();
				}
			}
		}
		System.arraycopy(in, inOff, block, separator + 1, inLen);
		return block;
	}

	private byte[] decodeBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
		if (inLen != blockLength) {
			throw new InvalidCipherTextException("block incorrect size");
		}
		byte expectedType = forPrivateKey ? (byte) 0x02 : (byte) 0x01;
		if (in[inOff] != 0 || in[inOff + 1] != expectedType) {
			throw new InvalidCipherTextException("unknown block type");
		}
		int separator = -1;
		// Finds the first zero after the type byte. For type 01, every byte before it must be FF.
		for (int i = 2; i < inLen; i++) {
			byte b = in[inOff + i];
			if (b == 0) {
				separator = i;
				break;
			}
			if (expectedType == 0x01 && b != (byte) 0xFF) {
				throw new InvalidCipherTextException("block padding incorrect");
			}
		}
		// Rejects the block when no zero was found (separator is -1). It also rejects a zero at
		// index 2 to 9, which means fewer than 8 padding bytes.
		if (separator < HEADER_LENGTH - 1) {
			throw new InvalidCipherTextException("no data in block");
		}
		byte[] result = new byte[inLen - separator - 1];
		System.arraycopy(in, inOff + separator + 1, result, 0, result.length);
		return result;
	}
}

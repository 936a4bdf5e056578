/*
 * Carries the streams, keys, direction, mode and block size for one FileCipher run. When built
 * from file paths it opens and owns both streams and closes them in clear. When built from
 * existing streams, the caller keeps ownership.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.business.CipherParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileCipherParams implements CipherParams {

	private boolean				needFreeSource	= false;

	private InputStream			input			= null;

	/**
	 * A RandomAccessFile, because FileCipher seeks back to 0 to rewrite the header after
	 * encrypting.
	 */
	protected RandomAccessFile	output			= null;

	protected Key				key				= null;

	protected Key				newTransKey		= null;

	protected PublicKey			verifyPk		= null;

	protected PrivateKey		signPrivateKey	= null;

	protected Key				hmacKey			= null;

	/**
	 * The number of bytes read per bolckUpdate call, 1024 by default.
	 */
	protected int				blockLength		= 1024;

	protected boolean			isEncryption	= true;

	protected FileCipherMode	fileMode		= null;


	public FileCipherParams(String inputFilepath, String outputFilepath)
			throws IOException {
		needFreeSource = true;

		if (inputFilepath != null) {
			this.input = new FileInputStream(inputFilepath);
		}
		if (outputFilepath != null) {
			// Truncates any existing output file, so the result holds only what this run writes.
			this.output = new RandomAccessFile(outputFilepath, "rw");
			this.output.setLength(0);
		}
	}

	protected FileCipherParams(FileInputStream input, RandomAccessFile output) {
		needFreeSource = false;
		this.input = input;
		this.output = output;
	}

	protected InputStream getInput() {
		return input;
	}

	protected RandomAccessFile getOutput() {
		return output;
	}

	protected Key getSymKey() {
		return key;
	}

	protected Key getTransKey() {
		return newTransKey;
	}

	protected Key getHmacKey() {
		return hmacKey;
	}

	protected PublicKey getVerifyPublicKey() {
		return verifyPk;
	}

	protected PrivateKey getSignPrivateKeyIndex() {
		return signPrivateKey;
	}

	protected FileCipherMode getFileMode() {
		return fileMode;
	}

	protected FileCipherParams setFileMode(FileCipherMode fileMode) {
		this.fileMode = fileMode;
		return this;
	}

	protected void setBlockSize(int blockSize) {
		this.blockLength = blockSize;
	}

	protected int getBlockSize() {
		return blockLength;
	}

	protected void setEncryption(boolean isEncryption) {
		this.isEncryption = isEncryption;
	}

	@Override
	protected void finalize() throws Throwable {
		clear();
	}

	/**
	 * Closes only the streams this object opened. The flag is cleared in finally, so a second
	 * call, including the one from finalize, does nothing even if a close threw.
	 */
	public void clear() throws IOException {
		if (needFreeSource) {
			try {
				if (getInput() != null)
					getInput().close();
				if (getOutput() != null)
					getOutput().close();
			} finally {
				needFreeSource = false;
			}
		}
	}

}

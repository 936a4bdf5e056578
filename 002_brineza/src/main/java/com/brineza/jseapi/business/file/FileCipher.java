/*
 * Encrypts, decrypts or transforms a stream block by block through device calls, keeping a
 * 720-byte header with the digest and signature at the start of the output. init takes the
 * parameters and the mode and opens the cipher and digest contexts. It then either writes a
 * placeholder header or reads and parses the existing one; in transport mode it copies the header
 * unchanged. bolckUpdate is then called until it returns false. Its last block finishes the
 * contexts and either rewrites the header or checks the stored digest and signature.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.business.BlockCipher;
import com.brineza.jseapi.business.CipherParams;
import com.brineza.jseapi.common.Util;
import com.brineza.jseapi.device.BaseInterface;

import java.io.IOException;

public class FileCipher implements BlockCipher {

	private BaseInterface		inter			= null;

	private BaseInterface		signInter		= null;

	private boolean				forEncryption	= true;

	private FileCipherParams	param			= null;

	private SymContext			context			= null;


	/**
	 * Set at the end of init except in transport mode, so bolckUpdate checks it together with
	 * tranContext to detect that init was never called.
	 */
	private Context				hashContext		= null;

	private SymContext[]		tranContext		= null;

	private FileHeaderProvider	provider		= null;

	private FileHeader			fileHeader		= null;

	private FileCipherMode		cipherMode;

	/**
	 * Counts input bytes consumed, while outputLength counts every byte written, header included.
	 */
	private int					calcedLength	= 0;


	private int					outputLength	= 0;


	public FileCipher(BaseInterface inter) {
		this(inter, inter);
	}

	public FileCipher(BaseInterface inter, BaseInterface signInter) {
		this.inter = inter;
		this.signInter = signInter;
	}

	/**
	 * Used only when the parameters carry no mode; init needs one of the two, because it calls
	 * isCalcSym on the mode.
	 */
	public void setDefaultCipherMode(FileCipherMode mode) {
		this.cipherMode = mode;
	}


	public void init(CipherParams param) throws JseException {
		if (inter == null || signInter == null) {
			throw new JseException("没有指定设备");
		}

		if (param == null) {
			throw new JseException("输入的参数为空");
		}
		if (!(param instanceof FileCipherParams)) {
			throw new JseException("初始化参数不正确，应为 类型："
					+ FileCipherParams.class.getName());
		}
		this.param = (FileCipherParams) param;
		forEncryption = this.param.isEncryption;
		if (this.param.getFileMode() != null) {
			cipherMode = this.param.getFileMode();
		}
		SymKey symKey = this.param.getSymKey() == null ? null : new SymKey(this.param.getSymKey().getData());
		if (this.param.getTransKey() != null) {
			// transport: the header stays, the data goes from the current key to the new one (0: memory to memory)
			tranContext = inter.symTransformInit(0, symKey, new SymKey(this.param.getTransKey().getData()));
			// Transport reads the existing header, so it takes the decrypt branch below.
			forEncryption = false;
		}
		if (forEncryption) {
			if (cipherMode.isCalcSym())
				context = inter.symEncryptInit(symKey);
			// The header is written now with empty fields to reserve its 720 bytes; the final
			// block seeks back and overwrites it.
			provider = new FileHeaderProvider();
			try {
				byte[] headers = provider.toBytes();
				this.param.getOutput().write(headers);
				outputLength += headers.length;
			} catch (IOException e) {
				throw new JseException("写入文件头失败： " + e.getMessage());
			}

		} else {
			if (cipherMode.isCalcSym())
				context = inter.symDecyrptInit(symKey);
			int headerLen = FileHeader.getHeaderLength();
			byte[] headData = new byte[headerLen];
			try {
				int readLen = this.param.getInput().read(headData);
				if (readLen < headData.length) {
					throw new JseException("解密文件时，读取文件头长度失败");
				}
				if (tranContext != null) {
					this.param.getOutput().write(headData);
					return;
				}
			} catch (IOException e) {
				throw new JseException("解密文件时，读取文件头失败");
			}
			fileHeader = new FileHeader(headData);


		}

		hashContext = inter.digestInit();
	}

	public boolean bolckUpdate() throws JseException {
		if (hashContext == null && tranContext == null) {
			throw new JseException("没有调用初始化运算");
		}
		byte[] blockData = new byte[getBlockSize()];
		int readLen = 0;
		try {
			readLen = this.param.getInput().read(blockData);
		} catch (IOException e) {
			throw new JseException("密码运算时，读取数据失败");
		}
		// A negative read means end of stream and is finished as an empty final block, while a
		// zero-byte read returns false without finishing.
		if (readLen < 0) {
			readLen = 0;
		} else if (readLen == 0) {
			return false;
		}
		boolean isFinal = false;

		try {
			// With 1024-byte blocks, a 2500-byte file is read as 1024, 1024 and 452 bytes, and
			// only the third read finds available() at 0 and is final.
			isFinal = this.param.getInput().available() == 0;
		} catch (IOException e) {
			throw new JseException("获取文件待处理信息长度失败");
		}
		byte[] temp = new byte[readLen];
		System.arraycopy(blockData, 0, temp, 0, temp.length);
		byte[] cipherData = new byte[0];
		byte[] hashData = null;
		if (tranContext != null) {
			cipherData = isFinal ? inter.symTransformFinal(tranContext, temp) : inter.symTransformUpdate(tranContext, temp);
		} else if (!isFinal) {
			// The digest covers plaintext in both directions: the input when encrypting and the
			// decrypted output when decrypting. Without a symmetric context the data is copied
			// unchanged.
			if (forEncryption) {
				cipherData = context == null ? temp : inter.symEncryptUpate(context, temp);
				inter.digestUpdate(hashContext, temp);
			} else {
				cipherData = context == null ? temp : inter.symDecryptUpate(context, temp);
				inter.digestUpdate(hashContext, cipherData);
			}
		} else {
			if (forEncryption) {
				cipherData = context == null ? temp : inter.symEncryptFinal(context, temp);
				hashData = inter.digestFinal(hashContext, temp);
			} else {
				cipherData = context == null ? temp : inter.symDecryptFinal(context, temp);
				hashData = inter.digestFinal(hashContext, cipherData);
			}
		}
		try {
			if (this.param.getOutput() != null)
				this.param.getOutput().write(cipherData);
		} catch (IOException e) {
			throw new JseException("密码运算数据写入文件失败");
		}
		calcedLength += readLen;
		outputLength += cipherData.length;
		if (isFinal && tranContext == null) {
			if (forEncryption) {
				// The stored length excludes the header: it is outputLength minus 720.
				provider.setEnc("xzms6", outputLength
						- FileHeader.getHeaderLength());
				provider.setHash("xzms7", hashData);
				if (cipherMode.isCalcSign()) {
					// The signature is made over the digest, not over the file data.
					provider.setSign("xzms8", signInter.signature(hashData));
				}

				// rewrite the header at the start of the file now that length and hash are known
				byte[] data = provider.toBytes();
				try {
					this.param.getOutput().seek(0);
					this.param.getOutput().write(data);
				} catch (Exception e) {
					throw new JseException("加密文件完成后设置文件头信息时，写入文件失败： "
							+ e.getMessage());
				}
			} else {
				// Throws JseException if the recomputed digest differs from the stored one, or if
				// the mode needs a signature and that signature fails to verify.
				byte[] hash = fileHeader.getHash();
				if (!Util.equals(hash, hashData)) {
					throw new JseException("解密文件完成后，计算摘要值不匹配 ");
				}
				if (cipherMode.isCalcSign()
						&& !signInter.verify(this.param.getVerifyPublicKey(), hash, fileHeader.getSign())) {
					throw new JseException("解密文件完成后，验证签名失败 ");
				}

			}
		}
		// True means more blocks remain.
		return !isFinal;
	}

	@Override
	public int getClacedSize() {
		return calcedLength;
	}

	@Override
	public String getAlgorithm() {
		return this.cipherMode.getAlg();
	}

	@Override
	public int getLeftSize() {
		return 0;
	}

	@Override
	public int getBlockSize() {
		return this.param.getBlockSize();
	}

	public byte[] getHashData() {
		return null;
	}

	public byte[] getSignData() {
		return null;
	}

}

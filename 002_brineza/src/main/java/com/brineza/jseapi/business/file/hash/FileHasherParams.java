/*
 * Parameters for hashing a file, and the base of the signing and verifying parameter classes: each
 * constructor hands input and output to FileCipherParams, then calls init, which subclasses
 * override to pick their own file mode and encryption flag.
 */
package com.brineza.jseapi.business.file.hash;

import com.brineza.jseapi.base.data.algMode.HashAlgMode;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.business.CipherParams;
import com.brineza.jseapi.business.file.FileCipherMode;
import com.brineza.jseapi.business.file.FileCipherParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 杂凑文件参数类  继承于 {@link FileCipherParams}
 *
 */
public class FileHasherParams extends FileCipherParams {

    public FileHasherParams(FileInputStream inputStream, RandomAccessFile outputStream) {

        super(inputStream, outputStream);

        // This virtual call runs the most-derived init before that subclass's constructor body, so
        // an override must not read fields the subclass sets afterwards.
        this.init();
    }

    public FileHasherParams(String inputPath, String outputPath) throws IOException {

        super(inputPath, outputPath);

        this.init();
    }

    /**
     * 设置杂凑算法模式
     * @param hashAlgMode：杂凑算法模式
     */
    public void setAlgMode(HashAlgMode hashAlgMode) {

        super.getFileMode().setHashAlgMode(hashAlgMode);
    }

    @Override
    public void setBlockSize(int blockLength) {
        this.blockLength = blockLength;
    }

    public CipherParams setHmacKey(Key hmacKey) {
        this.hmacKey = hmacKey;

        // The object is returned typed as CipherParams, so chained calls see only that type's
        // members.
        return this;
    }

    //初始化参数
    protected void init() {

        super.setFileMode(FileCipherMode.HASH_XZMS7.copy());
        super.setEncryption(true);
    }

}

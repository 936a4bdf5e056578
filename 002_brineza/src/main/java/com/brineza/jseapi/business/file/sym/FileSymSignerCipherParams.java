/*
 * Parameters for hashing, signing and symmetrically encrypting a file. FileHasherParams'
 * constructor calls the init override here, selecting
 * HASH_SIGN_SYM_XZMS7_XZMS7xms8_XZMS6ebcPADDING with encryption on; FileSignerParams then stores
 * the signing private key, and this class's constructor stores the symmetric key last.
 */
package com.brineza.jseapi.business.file.sym;

import com.brineza.jseapi.base.data.algMode.SymAlgMode;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.business.file.FileCipherMode;
import com.brineza.jseapi.business.file.sign.FileSignerParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件对称签名加密参数类 继承于 {@link FileSignerParams}
 *
 */
public class FileSymSignerCipherParams extends FileSignerParams {

    public FileSymSignerCipherParams(FileInputStream inputFileStream,
                                     RandomAccessFile outFileStream,
                                     Key key,
                                     PrivateKey signPriKey) throws IOException {

        super(inputFileStream, outFileStream, signPriKey);

        // The setter is private, so the symmetric key is fixed at construction and this class
        // offers no public way to replace it.
        this.setSymKey(key);
    }

    public FileSymSignerCipherParams(String inputFilePath,
                                     String outputFilePath,
                                     Key key,
                                     PrivateKey signPriKey) throws IOException {

        super(inputFilePath, outputFilePath, signPriKey);

        this.setSymKey(key);
    }

    /**
     * 设置文件对称算法模式
     * @param mode：文件对称算法模式
     */
    public void setSymMode(SymAlgMode mode){
        // Only the symmetric part of the mode changes; the hash and sign algorithms stay as set
        // through the inherited setAlgMode overloads.
        super.getFileMode().setSymAlgMode(mode);
    }

    /**
     * 设置密钥对象key
     * @param key 密钥对象key
     */
    private void setSymKey(Key key) {
        this.key = key;
    }

    /**
     * 初始化方法
     */
    @Override
    protected void init() {
        super.setFileMode(FileCipherMode.HASH_SIGN_SYM_XZMS7_XZMS7xms8_XZMS6ebcPADDING.copy());

        super.setEncryption(true);
    }

}

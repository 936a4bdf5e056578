/*
 * Parameters for hashing and signing a file: the inherited constructor's init call lands on the
 * override here, selecting HASH_SIGN_XZMS7_XZMS7xzms8 with encryption on, and the signing private
 * key is stored afterwards.
 */
package com.brineza.jseapi.business.file.sign;

import com.brineza.jseapi.base.data.algMode.SignAlgMode;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.business.file.FileCipherMode;
import com.brineza.jseapi.business.file.hash.FileHasherParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件签名参数类  继承于 {@link FileHasherParams}
 *
 */
public class FileSignerParams extends FileHasherParams{

    public FileSignerParams(String inputPath, String outputPath, PrivateKey signPrivKey) throws IOException {

        super(inputPath, outputPath);
        // The key is stored after super returns, so the init call made during super cannot see it.
        this.signPrivateKey = signPrivKey;
    }


    public FileSignerParams(FileInputStream inputStream, RandomAccessFile outputStream, PrivateKey signPrivKey) throws IOException {

        super(inputStream, outputStream);
        this.signPrivateKey = signPrivKey;
    }

    /**
     * 设置文件签名模式
     * @param signMode 文件签名模式
     */
    public void setAlgMode(SignAlgMode signMode){

        // This overloads rather than overrides the inherited setAlgMode(HashAlgMode), so both the
        // hash and the sign algorithm can be set on the same mode object.
        super.getFileMode().setSignAlgMode(signMode);
    }

    @Override
    protected void init() {

        super.setFileMode(FileCipherMode.HASH_SIGN_XZMS7_XZMS7xzms8.copy());
        super.setEncryption(true);
    }
}

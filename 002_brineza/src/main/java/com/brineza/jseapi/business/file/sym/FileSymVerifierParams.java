/*
 * Parameters for reversing FileSymSignerCipherParams: init sets the same mode with encryption off.
 * The inherited constructors store the verifying public key but pass no output, so this class
 * stores the symmetric key and supplies the output target itself.
 */
package com.brineza.jseapi.business.file.sym;

import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.business.file.FileCipherMode;
import com.brineza.jseapi.business.file.sign.FileVerifierParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件对称验签参数类 继承于 {@link FileVerifierParams}
 *
 */
public class FileSymVerifierParams extends FileVerifierParams{


    public FileSymVerifierParams(FileInputStream inputFileStream,
                                 RandomAccessFile outFileStream,
                                 Key key,
                                 PublicKey verifyPubKey) {

        super(inputFileStream, verifyPubKey);
        this.key = key;
        // The caller's file is used as given, without truncation.
        this.output = outFileStream;

    }

    public FileSymVerifierParams(String inputFilePath,
                                 String outputFilePath,
                                 Key key,
                                 PublicKey verifyPubKey) throws IOException {

        super(inputFilePath, verifyPubKey);
        this.key = key;
        this.output = new RandomAccessFile(outputFilePath, "rw");
        // An existing file is truncated so that no bytes of longer earlier content trail the new
        // output; mode "rw" creates the file if it is absent.
        this.output.setLength(0);

    }

    //初始化
    @Override
    protected void init() {
        super.setFileMode(FileCipherMode.HASH_SIGN_SYM_XZMS7_XZMS7xms8_XZMS6ebcPADDING.copy());
        super.setEncryption(false);
    }
}

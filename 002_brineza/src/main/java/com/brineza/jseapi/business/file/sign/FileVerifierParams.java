/*
 * Parameters for verifying a file's hash and signature: init selects HASH_SIGN_XZMS7_XZMS7xzms8
 * with encryption off, and each constructor stores the verifying public key once the inherited
 * setup is done.
 */
package com.brineza.jseapi.business.file.sign;

import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.business.CipherParams;
import com.brineza.jseapi.business.file.FileCipherMode;
import com.brineza.jseapi.business.file.hash.FileHashVerifierParams;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件验签参数  继承于 {@link FileHashVerifierParams}
 *
 */
public class FileVerifierParams extends FileHashVerifierParams{

    public FileVerifierParams(FileInputStream inputStream,  PublicKey publicKey) {

        super(inputStream);

        this.setVerifyPublicKey(publicKey);
    }

    public FileVerifierParams(String inputPath, PublicKey publicKey) throws IOException {

        super(inputPath);

        this.setVerifyPublicKey(publicKey);

    }

    /**
     * Because this setter is private, the public key can only be supplied through a constructor.
     */
    private CipherParams setVerifyPublicKey(PublicKey publicKey) {
        this.verifyPk = publicKey;

        return this;
    }

    @Override
    protected void init() {

        super.setFileMode(FileCipherMode.HASH_SIGN_XZMS7_XZMS7xzms8.copy());
        // Encryption off is the only difference from FileSignerParams.init.
        super.setEncryption(false);
    }
}

/*
 * Parameters for checking a file's hash: no output target is passed on, and init picks the
 * HASH_XZMS7 mode with encryption off, unlike FileHasherParams, which sets the same mode with
 * encryption on.
 */
package com.brineza.jseapi.business.file.hash;

import com.brineza.jseapi.business.file.FileCipherMode;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 验证杂凑文件参数类 继承于 {@link FileHasherParams}
 *
 */
public class FileHashVerifierParams extends FileHasherParams{

    /**
     * @param fileInputPath：待验证文件路径
     */
    public FileHashVerifierParams(String fileInputPath) throws IOException {
        // The output is null, and FileHasherParams' constructor then calls init, which dispatches
        // to the most-derived override.
        super(fileInputPath, null);
    }

    /**
     * 构造函数
     * @param inputStream：待验证文件流
     */
    public FileHashVerifierParams(FileInputStream inputStream) {
        super(inputStream, null);
    }

    //初始化参数
    @Override
    protected void init() {
        super.setFileMode(FileCipherMode.HASH_XZMS7.copy());
        super.setEncryption(false);
    }

}

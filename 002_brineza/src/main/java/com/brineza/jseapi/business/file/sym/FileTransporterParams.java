/*
 * Parameters for re-keying a file. The class extends FileCipherParams directly and has no init
 * override, so each constructor stores the current and new keys and then installs the
 * TRANSPORT_MEM2TRANS mode itself.
 */
package com.brineza.jseapi.business.file.sym;

import com.brineza.jseapi.base.data.algMode.TransAlgMode;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.business.file.FileCipherMode;
import com.brineza.jseapi.business.file.FileCipherParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件迁移类 继承于 {@link FileCipherParams}
 *
 */
public class FileTransporterParams extends FileCipherParams {

    public FileTransporterParams(FileInputStream inputFileStream,
                                 RandomAccessFile outputFileStream,
                                 Key currentKey,
                                 Key newKey
    ) {
        super(inputFileStream, outputFileStream);

        this.setKeys(currentKey, newKey);
        // The mode is set in the constructor body, so setAlgMode, called after construction, finds
        // this mode object to change.
        this.setFileMode(FileCipherMode.TRANSPORT_MEM2TRANS.copy());
    }

    public FileTransporterParams(String inputFilePath,
                                 String outputFilePath,
                                 Key currentKey,
                                 Key newKey
    ) throws IOException {

        super(inputFilePath, outputFilePath);

        this.setKeys(currentKey, newKey);
        this.setFileMode(FileCipherMode.TRANSPORT_MEM2TRANS.copy());
    }

    public void setAlgMode(TransAlgMode transAlgMode) {
        this.getFileMode().setTransAlgMode(transAlgMode);
    }

    private void setKeys(Key currentKey, Key newKey) {

        // key holds the current key, as in the other parameter classes, while the new key goes to
        // the separate newTransKey field.
        this.key = currentKey;
        this.newTransKey = newKey;
    }

}

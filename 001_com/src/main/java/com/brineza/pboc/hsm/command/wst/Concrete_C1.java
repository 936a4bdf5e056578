/*
 * Builds the C1 command from a file name and a file size. The name goes through
 * CommonUtil.fileNamePadding and is followed by the raw name's length and the file size, each as
 * two bytes. checkParam requires a name and a positive size.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_C1 extends HSMCommandIC {
    private byte[] fileName;
    private int fileSize;

    public Concrete_C1(byte[] fileName, int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(this.fileName, "fileName");
        ParameterChecker.checkArgument(this.fileSize > 0, "Illegal argument with fileSize");
        return true;
    }

    @Override
    public byte[] getCommand() {
        byte[] paddingResult = CommonUtil.fileNamePadding(this.fileName);
        int paddingResultLen = paddingResult.length;
        int fileNameLen = this.fileName.length;

        // Capacity counts fileNameLen extra bytes that are never written. flip trims the frame to
        // what was put: opcode, padded name and two fields. A 32-byte padded name gives 37 bytes.
        int totalSize = 5 + paddingResultLen + fileNameLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("C1"));
        buffer.put(paddingResult);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(fileNameLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.fileSize, 2));

        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

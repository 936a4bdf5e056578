/*
 * Builds the C2 command that carries file contents. The frame is the opcode, the padded file name,
 * the raw name length, a zero field, the data length and then the data itself. checkParam requires
 * the name and the data, since getCommand reads both lengths.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_C2 extends HSMCommandIC {
    private byte[] fileName;
    private byte[] fileData;

    public Concrete_C2(byte[] fileName, byte[] fileData) {
        this.fileName = fileName;
        this.fileData = fileData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(this.fileName, "fileName");
        ParameterChecker.checkObjectNotNull(this.fileData, "fileData");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int fileSize = this.fileData.length;
        int fileNameLen = this.fileName.length;
        byte[] paddingResult = CommonUtil.fileNamePadding(this.fileName);
        int paddingResultLen = paddingResult.length;

        // 7 is the opcode byte plus three two-byte fields. A 32-byte padded name and 100 bytes of
        // data fill 139 bytes exactly.
        int totalSize = 7 + paddingResultLen + fileSize;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("C2"));
        buffer.put(paddingResult);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(fileNameLen, 2));
        // A fixed zero occupies this two-byte slot between the name length and the data length.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(fileSize, 2));
        buffer.put(this.fileData);

        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

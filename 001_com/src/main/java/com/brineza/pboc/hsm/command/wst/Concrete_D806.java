/*
 * Builds the D806 command from a cipher format, a private key index, a password and SM2 cipher
 * data. checkParam must run before getCommand. checkParam converts encData with
 * CommonUtil.SM2CipherGBtoWST and stores the result in cipherData, the field getCommand
 * serialises. Calling getCommand first leaves cipherData null.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_D806 extends HSMCommandIC {
    private int cipherFormat;
    private int priKeyIndex;
    private String priPassword;
    private byte[] encData;

    /**
     * Filled only by checkParam from encData, not by the constructor.
     */
    private byte[] cipherData;

    public Concrete_D806(int cipherFormat, int priKeyIndex, String priPassword, byte[] encData) {
        this.cipherFormat = cipherFormat;
        this.priKeyIndex = priKeyIndex;
        this.priPassword = priPassword;
        this.encData = encData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(this.priPassword, "priPassword");
        ParameterChecker.checkObjectNotNull(this.encData, "encData");

        // Repeated checkParam calls redo the conversion from the unchanged encData.
        this.cipherData = CommonUtil.SM2CipherGBtoWST(encData);

        return true;
    }

    @Override
    public byte[] getCommand() {
        byte[] password = this.priPassword.getBytes();
        int passwordLen = password.length;
        int dataLen = this.cipherData.length;

        // 8 covers the two-byte opcode, format, key index and data length. The password bytes sit
        // between the key index and the data length with no length prefix of their own.
        int totalSize = 8 + passwordLen + dataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("D806"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.cipherFormat, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.priKeyIndex, 2));
        buffer.put(password);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
        buffer.put(this.cipherData);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

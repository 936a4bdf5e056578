/*
 * Builds the D838 frame. It writes the opcode and the key handle bytes with no length prefix. Then
 * come the symmetric algorithm id, private key index, password length and mode as two-byte fields,
 * and finally the password bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * @Description 加密用户公钥
 */
public class Concrete_D838 extends HSMCommandIC {


    private byte[] keyHandle;//句柄

    private int symAlgId;//加密算法id

    private int eccKeyIndex;//加密私钥索引

    private int mode;//模式 0或1

    private String password;//加密私钥保护密码

    public Concrete_D838(byte[] keyHandle, int symAlgId, int eccKeyIndex, int mode, String password) {
        this.keyHandle = keyHandle;
        this.symAlgId = symAlgId;
        this.eccKeyIndex = eccKeyIndex;
        this.mode = mode;
        this.password = password;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(keyHandle,"keyHandle");
        ParameterChecker.checkArgument(SymAlgIDEnum.isContains(symAlgId),"Illegal Argument with symAlgId");
        ParameterChecker.checkArgument(mode == 1 || mode == 0,"Illegal Argument with mode");
        ParameterChecker.checkHsmPassword(password);
        return true;
    }

    @Override
    public byte[] getCommand() {
        int passwordLen = this.password.length();
        // Four plus six is the two opcode bytes and four two-byte fields. A 16-byte handle with an
        // 8-character password gives 34 bytes. The size counts password characters, so getBytes
        // must yield the same number of bytes.
        int commandLen = 4 + keyHandle.length + 6 + passwordLen;
        ByteBuffer buffer = ByteBuffer.allocate(commandLen);

        // The password length field comes before mode, while the password bytes themselves are
        // written last, after mode.
        buffer.put(ByteArrayUtil.hexString2Bytes("D838"))
                .put(keyHandle)
                .put(ByteArrayUtil.BigEndian.toByteArray(this.symAlgId,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.eccKeyIndex,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(passwordLen,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.mode,2))
                .put(this.password.getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

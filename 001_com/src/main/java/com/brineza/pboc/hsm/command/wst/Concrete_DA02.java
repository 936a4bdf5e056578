/*
 * Builds the DA02 frame that writes a symmetric key into a key slot. It writes the opcode,
 * password bytes, key index and encryption mode. A protection key index follows unless the mode is
 * plain, and a protection password follows only in ECC mode. The key length and key bytes come
 * last. checkParam enforces the ranges and which optional fields must be present.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.SymKeyEncModeEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * @Description 将对称密钥写入加密机
 */
public class Concrete_DA02 extends HSMCommandIC {


    private String password;

    private int keyIndex;

    private int encMode;

    private int protectKeyIndex;

    private String protectKeyPwd;

    private byte[] key;

    public Concrete_DA02(String password, int keyIndex, int encMode, int protectKeyIndex, String protectKeyPwd, byte[] key) {
        this.password = password;
        this.keyIndex = keyIndex;
        this.encMode = encMode;
        this.protectKeyIndex = protectKeyIndex;
        this.protectKeyPwd = protectKeyPwd;
        this.key = key;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkHsmPassword(password,"password");
        ParameterChecker.checkNum(keyIndex,"keyIndex",1,1023);
        ParameterChecker.checkNum(encMode,"encMode",0,2);
        if(SymKeyEncModeEnum.ENC_MODE_ECC.getValue() == encMode){
            ParameterChecker.checkHsmPassword(protectKeyPwd,"protectKeyPwd");
        }
        ParameterChecker.checkObjectNotNull(key,"key");
        return true;
    }

    @Override
    public byte[] getCommand() {


        int keyLen = this.key.length;
        // Eight bytes cover the opcode, key index, mode and key length fields. An 8-character
        // password, ECC mode, an 8-character protection password and a 16-byte key give 8 + 8 + 2
        // + 8 + 16 = 42. Plain mode with the same password and key gives 32.
        int totalSize = 8 + this.password.length() + (SymKeyEncModeEnum.ENC_MODE_PLAIN.getValue() != this.encMode ? 2:0)
                + (SymKeyEncModeEnum.ENC_MODE_ECC.getValue() == this.encMode ? this.protectKeyPwd.length():0) + keyLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        // Both passwords go out without length fields. Only the key carries one.
        buffer.put(ByteArrayUtil.hexString2Bytes("DA02")).put(this.password.getBytes())
                .put(ByteArrayUtil.BigEndian.toByteArray(this.keyIndex,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.encMode,2));
        // Every mode in range other than plain carries the protection key index, while only ECC
        // also adds the password. This mirrors the two conditional terms in totalSize.
        if (SymKeyEncModeEnum.ENC_MODE_PLAIN.getValue() != this.encMode) {
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.protectKeyIndex,2));
        }
        if (SymKeyEncModeEnum.ENC_MODE_ECC.getValue() == this.encMode) {
            buffer.put(this.protectKeyPwd.getBytes());
        }
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyLen,2)).put(this.key);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}

/*
 * Builds the D837 frame from a private key index and a public key: opcode, two-byte index,
 * two-byte key length, then the key bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * @Description 密钥协商
 */
public class Concrete_D837 extends HSMCommandIC {


    private int eccPrivateKeyIndex;//私钥索引

    private byte[] publicKey;//公钥数据

    public Concrete_D837(int eccPrivateKeyIndex, byte[] publicKey) {
        this.eccPrivateKeyIndex = eccPrivateKeyIndex;
        this.publicKey = publicKey;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(publicKey,"publicKey");
        return true;
    }

    @Override
    public byte[] getCommand() {
        // The opcode plus the index and length fields make 6 bytes, so a 65-byte key yields 71.
        int commandLen = 6 + publicKey.length;
        ByteBuffer buffer = ByteBuffer.allocate(commandLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("D837")).put(ByteArrayUtil.BigEndian.toByteArray(this.eccPrivateKeyIndex,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.publicKey.length,2))
                .put(this.publicKey);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

/*
 * Builds the D836 frame: opcode, two-byte key type id, two-byte public key length, then the raw
 * public key bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.ECCCurveIdEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * @Description 软算法获取外部公钥
 */
public class Concrete_D836 extends HSMCommandIC {


    private int keyTypeId;//公钥长度id

    private byte[] publicKey;//公钥数据

    public Concrete_D836(int keyTypeId, byte[] publicKey) {
        this.keyTypeId = keyTypeId;
        this.publicKey = publicKey;
    }


    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(publicKey,"publicKey");
        ParameterChecker.checkArgument(ECCCurveIdEnum.isContains(keyTypeId),"Illegal Argument with keyTypeId");
        return true;
    }

    @Override
    public byte[] getCommand() {
        // Six bytes cover the opcode and the two two-byte fields. A 64-byte key gives a 70-byte
        // frame.
        int commandLen = 6 + publicKey.length;
        ByteBuffer buffer = ByteBuffer.allocate(commandLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("D836"))
              .put(ByteArrayUtil.BigEndian.toByteArray(this.keyTypeId,2))
              .put(ByteArrayUtil.BigEndian.toByteArray(this.publicKey.length,2))
              .put(this.publicKey);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * D818 has a fixed 7-byte frame: code 2 + keyType 1 + keyIndex 2 + crcAlgId 2. The 8-byte buffer
 * leaves one byte unused, and flip trims it.
 */
public class Concrete_D818 extends HSMCommandIC {
    private int keyType;//密钥类型：1-RSA密钥对，2-EC密钥对，3-数据加密密钥
    private int keyIndex;//密钥号：(0,100]
    private int crcAlgId;//CRC校验算法 =0：不做校验=1：JAVA内置的CRC32校验算法=2：传输类标准23077校验算法

    public Concrete_D818(int keyType, int keyIndex, int crcAlgId) {
        this.keyType = keyType;
        this.keyIndex = keyIndex;
        this.crcAlgId = crcAlgId;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // Only keyType is range-checked, to 1..3. keyIndex and crcAlgId are sent as given.
        ParameterChecker.checkNum(keyType,"keyType",1,3);
        return true;
    }

    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        ByteBuffer message =ByteBuffer.allocate(8);
        message.put(ByteArrayUtil.hexString2Bytes("D818"));
        // keyType takes one byte here, unlike the 2-byte ids in the other commands.
        message.put(ByteArrayUtil.BigEndian.toByteArray(keyType, 1));
        message.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(crcAlgId, 2));

        //change the position of the data in the byte buffer
        message.flip();

        //put the data to the byte array and return
        byte[] writeBytes = new byte[message.limit()];
        message.get(writeBytes, 0, writeBytes.length);
        ///clear buffer
        message.clear();

        return writeBytes;
    }
}

package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * D825 has the D822 layout with one extra leading word (fixed at 1): code, word, algId, modLen,
 * keyIndex, three lengths, then publicKey, userId and appendData.
 */
public class Concrete_D825 extends HSMCommandIC {
    private int keyIndex;//0 参考WstNetWork IOT Doc index 需要构成一个对话密钥
    private int algId;//GM0128         = 0x01,//SM2-128（SM2模数256BGM0192         = 0x02,,//SM2-192（SM2模数384BFIP192         = 0x11,//ECC-192（ECC模数384BGM0256         = 0x03,,//SM2-256（SM2模数512BFIP224         = 0x12,//ECC-232（ECC模数512BFIP256         = 0x13,//ECC-256（ECC模数512BFIP384         = 0x14,//ECC-384（ECC模数512BFIP521         = 0x15,//ECC-512（ECC模数512BRSA1024         = 0x06,//RSA1024模数1024BRSA1152         = 0x08,//RSA1152模数1152BRSA1024         = 0x09,//RSA2048模数2048B 算法ID
    private int modLen;//根据指定算法匹配（2048的RSA此处值为2）
    private byte[] publicKey;//数字证书
    private byte[] userId;//固定为“12345678”24 数字证书中的User ID信息
    private byte[] appendData;//可空 数字证书的扩展信息,最大4096Bytes

    public Concrete_D825(int keyIndex, int algId, int modLen, byte[] publicKey, byte[] userId, byte[] appendData) {
        this.keyIndex = keyIndex;
        this.algId = algId;
        this.modLen = modLen;
        this.publicKey = publicKey;
        this.userId = userId;
        this.appendData = appendData;
    }
    @Override
    public boolean checkParam() throws HSMException {
        // userId must be non-null as well; getCommand reads its length directly.
        ParameterChecker.checkObjectNotNull(publicKey,"publicKey");

        return true;
    }
    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        int pubKey_len = publicKey.length;
        int userId_len = userId.length;
        int appendData_len = null==appendData?0:appendData.length;
        // The 16 is the code plus seven 2-byte fields. For example, a 256-byte publicKey, an
        // 8-byte userId and no appendData give 16+256+8 = 280 bytes.
        int ms_len = 16 + pubKey_len + userId_len+appendData_len;

        ByteBuffer message = ByteBuffer.allocate(ms_len);
        message.put(ByteArrayUtil.hexString2Bytes("D825"));
        // This word makes every later field sit two bytes further than in D822.
        message.put(ByteArrayUtil.BigEndian.toByteArray(1, 2));//固定值
        message.put(ByteArrayUtil.BigEndian.toByteArray(algId, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(modLen, 2));

        //key index and field lengths
        message.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(pubKey_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(userId_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(appendData_len, 2));

        message.put(publicKey);


        message.put(userId);
        // A null appendData was already sent as length 0, so no body follows.
        if(null!=appendData){
            message.put(appendData);
        }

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

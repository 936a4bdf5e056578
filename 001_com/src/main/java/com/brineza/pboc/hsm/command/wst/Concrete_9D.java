/*
 * Builds the 9D command frame from key indexes, a user ID, a public key, a user private key, a
 * password and cipher data. Callers validate the inputs with checkParam and then serialise them
 * with getCommand. The frame is a one-byte opcode, then ten two-byte header fields, then five
 * variable-length blocks. getCommand reads the length of every array and of the password, so each
 * must be non-null by then.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9D extends HSMCommandIC {
    private int encType;
    private int keyType;
    private int userKeyIndex;
    private int importKeyIndex;
    private int algId;
    private byte[] userId;
    private String password;
    private byte[] publicKey;
    private byte[] userPrivateKey;
    private byte[] cipherData;

    public Concrete_9D(int encType, int keyType, int userKeyIndex, int importKeyIndex, int algId, byte[] userId, String password, byte[] publicKey, byte[] userPrivateKey, byte[] cipherData) {
        this.encType = encType;
        this.keyType = keyType;
        this.userKeyIndex = userKeyIndex;
        this.importKeyIndex = importKeyIndex;
        this.algId = algId;
        this.userId = userId;
        this.password = password;
        this.publicKey = publicKey;
        this.userPrivateKey = userPrivateKey;
        this.cipherData = cipherData;
    }

    /**
     * Only encType and userKeyIndex get range bounds. keyType, importKeyIndex and algId go
     * straight to their two-byte slots unchecked. Returns true once every checker call returns
     * normally.
     */
    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkNum(encType, "encType", 0, 1);
        ParameterChecker.checkNum(userKeyIndex, "userKeyIndex", 0, 499);
        ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
        ParameterChecker.checkObjectNotNull(userId, "userId");
        ParameterChecker.checkObjectNotNull(userPrivateKey, "userPrivateKey");
        ParameterChecker.checkObjectNotNull(cipherData, "cipherData");
        ParameterChecker.checkHsmPassword(password);
        return true;
    }

    @Override
    public byte[] getCommand() {
        int userIdLen = this.userId.length;
        int pkLen = this.publicKey.length;
        int privateKeyLen = this.userPrivateKey.length;
        int cipherDataLen = this.cipherData.length;
        // 21 is the fixed header: one opcode byte plus ten two-byte fields. For example, a 64-byte
        // key, 16-byte ID, 32-byte private key, 8-byte password and 96-byte cipher give 237. Both
        // getBytes calls use the platform default charset, so they agree on the length.
        int totalSize = 21 + pkLen + userIdLen + privateKeyLen + this.password.getBytes().length + cipherDataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        buffer.put(ByteArrayUtil.hexString2Bytes("9D"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.encType, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.keyType, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.userKeyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.importKeyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.algId, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(privateKeyLen, 2));
        // This length slot always carries the constant 8, not the password byte count used in
        // totalSize.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(8, 2));
        // The length fields run userId, privateKey, password, cipher, publicKey, while the blocks
        // below start with publicKey.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(cipherDataLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));

        buffer.put(this.publicKey);
        buffer.put(this.userId);
        buffer.put(this.userPrivateKey);
        buffer.put(this.password.getBytes());
        buffer.put(cipherData);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

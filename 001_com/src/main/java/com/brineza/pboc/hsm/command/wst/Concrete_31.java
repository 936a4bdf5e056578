/*
 * Builds command 0x31 from an agreement handle, a response ID and two public keys. The layout is a
 * code byte, the handle bytes with no length prefix, then three two-byte big-endian lengths in the
 * order publicKey, tmpPublicKey, responseID. The bodies follow in a different order: responseID,
 * publicKey, tmpPublicKey. checkParam accepts any input.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_31 extends HSMCommandIC {

    private byte[] agreementHandle;
    private byte[] responseID;
    private byte[] publicKey;
    private byte[] tmpPublicKey;

    public Concrete_31(byte[] agreementHandle, byte[] responseID, byte[] publicKey, byte[] tmpPublicKey) {
        this.agreementHandle = agreementHandle;
        this.responseID = responseID;
        this.publicKey = publicKey;
        this.tmpPublicKey = tmpPublicKey;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int pubKeyLen = publicKey.length;
        int tmpPubKeyLen = tmpPublicKey.length;
        int responseIDLen = responseID.length;
        // The fixed 9 covers the code byte, the three two-byte length fields and two more bytes.
        // That leaves room for an agreementHandle of at most two bytes.
        int totalSize = 9 + pubKeyLen + tmpPubKeyLen + responseIDLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("31"))
                .put(agreementHandle)
                .put(ByteArrayUtil.BigEndian.toByteArray(pubKeyLen, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(tmpPubKeyLen, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(responseIDLen, 2))
                .put(responseID)
                .put(publicKey)
                .put(tmpPublicKey);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

/*
 * Serialises command 0x26 from a key index, a key size and four byte arrays. The layout is a code
 * byte, six two-byte big-endian fields, then the four arrays. The fields hold keyIndex, keyBits
 * and the four array lengths. The constructor takes sponsorID before responseID, but both the
 * length fields and the bodies put responseID first. checkParam accepts any input, so a null array
 * surfaces as a NullPointerException in getCommand. Both public key arrays are printed as hex to
 * standard output while the command is built.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_26 extends HSMCommandIC {

    private int keyIndex;
    private int keyBits;
    private byte[] responseID;
    private byte[] sponsorID;
    private byte[] pubKeyData;
    private byte[] tmpPubKeyData;

    public Concrete_26(int keyIndex, int keyBits, byte[] sponsorID,
                       byte[] responseID, byte[] pubKeyData, byte[] tmpPubKeyData) {
        this.keyIndex = keyIndex;
        this.keyBits = keyBits;
        this.sponsorID = sponsorID;
        this.responseID = responseID;
        this.pubKeyData = pubKeyData;
        this.tmpPubKeyData = tmpPubKeyData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int responseIDLen = responseID.length;
        int sponsorIDLen = sponsorID.length;
        int pubKeyDataLen = pubKeyData.length;
        int tmpPubKeyDataLen = tmpPubKeyData.length;

        // The header actually written is 13 bytes (one code byte and six two-byte fields), two
        // fewer than the fixed 15. flip below trims the result to what was put, so the spare
        // capacity never appears in the output.
        int totalSize = 15 + responseIDLen + sponsorIDLen + pubKeyDataLen + tmpPubKeyDataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("26"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits, 2));
        // The four length fields follow the body order: responseID, sponsorID, pubKeyData,
        // tmpPubKeyData.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(responseIDLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(sponsorIDLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyDataLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(tmpPubKeyDataLen, 2));
        buffer.put(responseID);
        buffer.put(sponsorID);
        System.out.println("pubKeyData=[" + ByteArrayUtil.toHexString(pubKeyData) + "]");
        buffer.put(pubKeyData);
        System.out.println("tmpPubKeyData=[" + ByteArrayUtil.toHexString(tmpPubKeyData) + "]");
        buffer.put(tmpPubKeyData);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}

/*
 * Builds command E8 from an algorithm selector, a mode, a key index, an SM2 public key and a
 * signer ID; the key is given either as a PublicKey or as raw bytes. checkParam converts a
 * PublicKey into its reference form and cuts it down with SM2Key512to256. getCommand writes a tag
 * byte and the two-byte selector. Only when the selector is 2 does it add the mode, index, key
 * length, ID length, key and ID. For any other selector the frame is just those three bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PublicKey;

public class Concrete_E8 extends HSMCommandIC {

    private int nArithmetic, alogMode, keyIndex;
    private PublicKey publicKey;
    private byte[] byteDeviceID;
    private SM2RefPublicKey refPublic;
    /**
     * Set only by the byte-array constructor; when non-null it takes precedence over refPublic in
     * the payload.
     */
    private byte[] publicBytes = null;

    public Concrete_E8(int nArithmetic, int alogMode, int keyIndex, PublicKey publicKey, byte[] byteDeviceID) {
        this.nArithmetic = nArithmetic;
        this.alogMode = alogMode;
        this.keyIndex = keyIndex;
        this.publicKey = publicKey;
        this.byteDeviceID = byteDeviceID;
    }

    public Concrete_E8(int nArithmetic, int alogMode, int keyIndex, byte[] publicKeyBytes, byte[] byteDeviceID) {
        this.nArithmetic = nArithmetic;
        this.alogMode = alogMode;
        this.keyIndex = keyIndex;
        this.byteDeviceID = byteDeviceID;
        this.publicBytes = publicKeyBytes;
    }

    @Override
    public boolean checkParam() throws HSMException {

        if (null != publicKey) {
            refPublic = DataConverUtil.PublicKey2Ref(publicKey);
            //公钥截取
            refPublic = CommonUtil.SM2Key512to256(refPublic);
        }

        return true;
    }

    @Override
    public byte[] getCommand() {
        // A null signer ID is allowed and simply gives a zero length with no ID bytes.
        int devidLen = (byteDeviceID == null) ? 0 : byteDeviceID.length;

        int publicKeyLen = 0;

        if (null != refPublic) {
            // The length is derived from the reference length rather than from the serialized
            // bytes: a length of 132 gives (132 - 4) / 2 + 4 = 68.
            publicKeyLen = (refPublic.getLength() - 4) / 2 + 4;
        } else if (null != this.publicBytes) {
            publicKeyLen = this.publicBytes.length;
        }

        // Fixed 64 KiB scratch buffer; flip later trims the output to what was written, and a
        // frame larger than this makes put throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(4096 * 16); //64k
        buffer.put(ByteArrayUtil.hexString2Bytes("E8"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(nArithmetic, 2));
        if (nArithmetic == 2) {
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(alogMode, 2));
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(publicKeyLen, 2));
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(devidLen, 2));

            if (publicKeyLen > 0) {
                // When both sources exist the raw bytes are written. The header length was taken
                // from refPublic first, so the two agree only when just one source is set.
                buffer.put(null != this.publicBytes ? publicBytes : refPublic.getBytes());
            }
            //Signer ID
            if (devidLen > 0) {
                buffer.put(byteDeviceID);
            }
        }

        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}

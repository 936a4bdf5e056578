/*
 * Checks byte layouts by building the expected output by hand with bytes and concat and comparing
 * it to what each converter returns. SM2 ciphers go between the WST layout x|y|C2|C3 and the GB
 * layout, signatures between r|s and a zero-widened form, and public keys from DER or 64 bytes to
 * a 68-byte structure. SM9 ciphers gain a type byte and a length, and PaddingUtil is checked for
 * types 5, 3, 0 and 1.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brineza.pboc.hsm.constants.sm2.Sm2CipherFormatEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2PublicKeyFormatEnum;
import com.brineza.pboc.hsm.entity.request.Sm2PublicKeyRequestEntity;
import com.brineza.pboc.support.Sm2Helper;
import com.brineza.pboc.support.Sm9Helper;

import java.security.PublicKey;
import java.util.Arrays;

import org.junit.Test;

/** The SM2 and SM9 cipher, signature and public key formats (CommonUtil, Sm2Helper, Sm9Helper) and PaddingUtil. */
public class DataFormatsTest {

    /**
     * Gives consecutive byte values starting at from, wrapping past 127; for example, bytes(1, 3)
     * is {1, 2, 3}.
     */
    private static byte[] bytes(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            all = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, all, all.length - p.length, p.length);
        }
        return all;
    }

    @Test
    public void sm2CipherSignatureAndPublicKeyFormats() {
        byte[] x = bytes(1, 32), y = bytes(40, 32), c2 = bytes(100, 5), c3 = bytes(150, 32);
        byte[] wst = concat(x, y, c2, c3);
        // In the GB form each coordinate sits behind 32 zero bytes, followed by C3, then the C2
        // length 5 in four bytes low byte first, then C2; that makes 64 + 64 + 32 + 4 + 5 = 169
        // bytes against 101 for WST.
        byte[] gb = concat(new byte[32], x, new byte[32], y, c3, new byte[] {5, 0, 0, 0}, c2);
        assertArrayEquals(gb, CommonUtil.SM2CipherWSTtoGB(wst));
        assertArrayEquals(gb, Sm2Helper.convertSm2Cipher(wst, Sm2CipherFormatEnum.FORMAT_XYMLC_512));
        assertNull(Sm2Helper.convertSm2Cipher(wst, Sm2CipherFormatEnum.FORMAT_XYCM));
        assertArrayEquals(wst, CommonUtil.SM2CipherGBtoWST(gb));
        try {
            // This input is 101 + 68 = 169 bytes, the same length as the GB form, so the rejection
            // cannot rest on length alone.
            CommonUtil.SM2CipherGBtoWST(concat(wst, new byte[68]));
            fail("took a WST cipher for a GB one");
        } catch (IllegalArgumentException expected) {
        }

        byte[] gbSignature = CommonUtil.SM2SignWst2GB(concat(x, y));
        // A signature widens the same way, with 32 zero bytes before each of r and s, 128 bytes in
        // all.
        assertArrayEquals(concat(new byte[32], x, new byte[32], y), gbSignature);
        assertArrayEquals(concat(x, y), CommonUtil.SM2SignGB2Wst(gbSignature));

        byte[] point = CertificationUtilTest.point(CertificationUtilTest.sm2KeyPair());
        PublicKey key = SM2PKUtil.buildPublicKey(point);
        // The expected 68-byte structure is the header {0, 1, 0, 0} followed by x and y; both the
        // DER request and the 64-byte request must give it.
        byte[] ref = concat(new byte[] {0, 1, 0, 0}, Arrays.copyOfRange(point, 1, 65));
        assertArrayEquals(ref, Sm2Helper.convertSm2PublicKeyRequestEntity(
                new Sm2PublicKeyRequestEntity(key.getEncoded(), Sm2PublicKeyFormatEnum.FORMAT_DER)));
        assertArrayEquals(ref, Sm2Helper.convertSm2PublicKeyRequestEntity(
                new Sm2PublicKeyRequestEntity(Arrays.copyOfRange(point, 1, 65), Sm2PublicKeyFormatEnum.FORMAT_64)));
    }

    @Test
    public void sm9CipherFormat() {
        byte[] hsmCipher = bytes(0, 100);
        // The SM9 form puts the type passed (2) first, then the first 96 cipher bytes, then {0, 4}
        // ahead of the 4 remaining bytes, giving 103 bytes for 100.
        byte[] sm9Cipher = concat(new byte[] {2}, Arrays.copyOf(hsmCipher, 96), new byte[] {0, 4}, Arrays.copyOfRange(hsmCipher, 96, 100));
        assertArrayEquals(sm9Cipher, Sm9Helper.convert2Sm9Cipher(2, hsmCipher));
        assertArrayEquals(hsmCipher, Sm9Helper.convert2HsmCipher(sm9Cipher));
    }

    @Test
    public void paddings() {
        byte[] block = bytes(1, 16), shortBlock = bytes(1, 15);
        byte[] pkcs7 = new byte[16];
        Arrays.fill(pkcs7, (byte) 16);
        byte[] union80 = new byte[16];
        union80[0] = (byte) 0x80;
        // Type 5 adds 16 bytes of 16 to a full block and a single 1 to 15 bytes; type 3 adds 0x80
        // and zeros even to a full block; types 0 and 1 leave a full block as it is, and type 0
        // ends 15 bytes with 0x80.
        assertArrayEquals(concat(block, pkcs7), PaddingUtil.padding(block, 16, 5));
        assertArrayEquals(concat(shortBlock, new byte[] {1}), PaddingUtil.padding(shortBlock, 16, 5));
        assertArrayEquals(concat(block, union80), PaddingUtil.padding(block, 16, 3));
        assertArrayEquals(block, PaddingUtil.padding(block, 16, 0));
        assertArrayEquals(concat(shortBlock, new byte[] {(byte) 0x80}), PaddingUtil.padding(shortBlock, 16, 0));
        assertArrayEquals(block, PaddingUtil.padding(block, 16, 1));
        for (int type : new int[] {5, 3, 0}) {
            assertArrayEquals(shortBlock, PaddingUtil.unPadding(PaddingUtil.padding(shortBlock, 16, type), type));
        }
    }
}

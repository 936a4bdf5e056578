/*
 * Runs the SM2 operations of SerHsmApiServiceImpl on HSM key indexes 2, 3 and 4 through the client
 * inherited from HsmStandIn. Results are checked independently with the sm2Verify, sm4 and
 * publicKeyOf helpers of HSMWSTApiServiceSm2Test. The first test connects the SM3 hash over public
 * key, user ID and data to signatures in raw and DER form. The second covers encryption in two
 * cipher formats, private-key access rights and a freshly generated key pair. The third translates
 * a key pair wrapped in the GM/T 0018 layout.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.pboc.hsm.constants.ProtectedBlobFormatEnum;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2CipherFormatEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2PublicKeyFormatEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2SignatureFormatEnum;
import com.brineza.pboc.hsm.entity.Sm2KeyPairs;
import com.brineza.pboc.hsm.entity.request.Sm2PublicKeyRequestEntity;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.util.DataConverUtil;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;

/** The SM2 jobs of SerHsmApiServiceImpl against the HSM stand-in. */
public class SerHsmApiServiceSm2Test extends HsmStandIn {

    /**
     * The 16-byte user ID goes into the hash together with the public key, so a different ID gives
     * a different hash.
     */
    private static final byte[] USER_ID = "1234567812345678".getBytes();
    private static final byte[] DATA = "message to the HSM".getBytes();

    private final SerHsmApiServiceImpl service = new SerHsmApiServiceImpl();

    @Test
    public void sm3HashWithPublicKeyAndUserIdIsSigned() {
        byte[] pk64 = service.hsmExportPublicKey(Sm2PublicKeyFormatEnum.FORMAT_64, 2, client);
        // The hash from the exported 64-byte public key must equal the hash taken by key index,
        // which shows both paths use the same key and the same input.
        byte[] hash = service.hsmSM2PkWithSm3Hash(new Sm2PublicKeyRequestEntity(pk64, Sm2PublicKeyFormatEnum.FORMAT_64),
                USER_ID, DATA, client);
        assertArrayEquals(hash, service.hsmSM2PkIndexWithSm3Hash(2, USER_ID, DATA, client));
        assertFalse(Arrays.equals(hash, service.hsmSM2PkIndexWithSm3Hash(2, "another id".getBytes(), DATA, client)));

        // FORMAT_RS gives r and s as raw bytes. sm2Verify checks the signature over DATA with
        // USER_ID, so signing this hash must match SM3withSM2 over the message itself.
        byte[] signature = service.sm2InternalSkIndexSign(2, "11111111", hash, Sm2SignatureFormatEnum.FORMAT_RS, client);
        assertTrue(HSMWSTApiServiceSm2Test.sm2Verify(pk64, USER_ID, DATA, signature));
        byte[] der = service.sm2InternalSkIndexSign(2, "11111111", hash, Sm2SignatureFormatEnum.FORMAT_DER, client);
        // The DER form is a SEQUENCE of exactly two INTEGERs; DerDecode turns it back into raw r
        // and s for sm2Verify.
        assertEquals(2, ASN1Sequence.getInstance(der).size());
        assertTrue(HSMWSTApiServiceSm2Test.sm2Verify(pk64, USER_ID, DATA, DataConverUtil.DerDecode(der)));
        // The same raw signature must pass both by key index and with the exported 68-byte public
        // key.
        assertTrue(service.sm2InternalPkIndexVerify(2, signature, hash, client));
        assertTrue(service.hsmSM2ExternalVerify(new Sm2PublicKeyRequestEntity(
                service.hsmExportPublicKey(Sm2PublicKeyFormatEnum.FORMAT_68, 2, client), Sm2PublicKeyFormatEnum.FORMAT_68),
                signature, hash, client));
        // Changing one bit of r must make the check by index fail.
        signature[0] ^= 1;
        assertFalse(service.sm2InternalPkIndexVerify(2, signature, hash, client));
    }

    @Test
    public void encryptDecryptAndSignWithKeyPairs() {
        byte[] cipher = service.sm2InternalPkIndexEnc(3, DATA, Sm2CipherFormatEnum.FORMAT_XYMLC_512, client);
        // The right PIN returns true and a wrong one false; decryption with the private key of
        // index 3 follows the granted right.
        assertTrue(service.getPrivateKeyAccessRight(3, "11111111", client));
        assertFalse(service.getPrivateKeyAccessRight(3, "22222222", client));
        assertArrayEquals(DATA, service.sm2InternalSkIndexDec(3, cipher, Sm2CipherFormatEnum.FORMAT_XYMLC_512, client));
        // The 256 cipher format also round-trips with the same key pair.
        byte[] deviceCipher = service.sm2InternalPkIndexEnc(3, DATA, Sm2CipherFormatEnum.FORMAT_XYMLC_256, client);
        assertArrayEquals(DATA, service.sm2InternalSkIndexDec(3, deviceCipher, Sm2CipherFormatEnum.FORMAT_XYMLC_256, client));
        assertTrue(service.releasePrivateKeyAccessRight(3, client));

        // The pair comes from the HSM with its public key in the 68-byte format; its private part
        // is used only in the form getPrivateKeyByLmk returns.
        Sm2KeyPairs pair = service.hsmSM2GenerateKeyPair(Sm2PublicKeyFormatEnum.FORMAT_68, client);
        Sm2PublicKeyRequestEntity pk = new Sm2PublicKeyRequestEntity(pair.getPublicKey(), Sm2PublicKeyFormatEnum.FORMAT_68);
        cipher = service.sm2ExternalPublicKeyEnc(pk, DATA, Sm2CipherFormatEnum.FORMAT_XYMLC_512, client);
        assertArrayEquals(DATA, service.sm2ExternalPrivateKeyDec(pair.getPrivateKeyByLmk(), cipher, Sm2CipherFormatEnum.FORMAT_XYMLC_512, client));

        // 32 zero bytes stand for the value being signed; setting its last byte to 1 must make
        // verification fail.
        byte[] e = new byte[32];
        byte[] signature = service.hsmSm2SignByPrivateKey(e, pair.getPrivateKeyByLmk(), client);
        assertTrue(service.hsmSM2ExternalVerify(pk, signature, e, client));
        e[31] = 1;
        assertFalse(service.hsmSM2ExternalVerify(pk, signature, e, client));
    }

    @Test
    public void keyPairEnvelopeIsTranslated() throws Exception {
        byte[] key = new byte[16], d = new byte[32];
        Arrays.fill(key, (byte) 0x33);
        Arrays.fill(d, (byte) 0x44);
        // GM/T 0018: the symmetric key under the public key of index 4, d (64 bytes, zeros first) under that key
        byte[] keyCipher = service.sm2InternalPkIndexEnc(4, key, Sm2CipherFormatEnum.FORMAT_XYMLC_512, client);
        // 64 bytes is four SM4 blocks, so ECB with NoPadding takes d without padding.
        byte[] d512 = new byte[64];
        System.arraycopy(d, 0, d512, 32, 32);
        byte[] dCipher = HSMWSTApiServiceSm2Test.sm4(Cipher.ENCRYPT_MODE, key, d512, "NoPadding");

        // The index goes as two bytes, {0, 4}. The result must hold d's public key first and then
        // d itself, encrypted under the same symmetric key.
        List<byte[]> pair = service.hsmTranslateSM2KeyPairs(ProtectedBlobFormatEnum.GMT0018_SM2_512, new byte[] {0, 4},
                SymAlgIDEnum.SGD_SM4_ECB, SymPaddingTypeEnum.NOT_PADDING, keyCipher, dCipher, client);
        assertArrayEquals(HSMWSTApiServiceSm2Test.publicKeyOf(d, 256), pair.get(0));
        assertArrayEquals(d, HSMWSTApiServiceSm2Test.sm4(Cipher.DECRYPT_MODE, key, pair.get(1), "NoPadding"));
        // Exactly two elements come back: the public key and the encrypted private key.
        assertEquals(2, pair.size());
    }
}

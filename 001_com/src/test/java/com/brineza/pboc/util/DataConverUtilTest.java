/*
 * Checks DataConverUtil's conversions between SM2 keys and signatures in Java or ASN.1 form and
 * their fixed-length forms. Key material comes from the sm2KeyPair and point helpers of
 * CertificationUtilTest, so each test uses a fresh key pair. No state is shared between tests.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1OctetString;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.sec.ECPrivateKey;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.hsm.entity.SubjectEcPrivateKeyInfo;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.junit.Test;

/** DataConverUtil's SM2 key and signature formats. */
public class DataConverUtilTest {

    @Test
    public void publicKeyDerToDeviceReferenceAndBack() throws Exception {
        PublicKey key = SM2PKUtil.buildPublicKey(CertificationUtilTest.point(CertificationUtilTest.sm2KeyPair()));
        // The reference form is 132 bytes; the first four are {0, 2, 0, 0} and the next 32 are
        // zero.
        byte[] ref = DataConverUtil.decodePublicKeyDer(key.getEncoded());
        assertEquals(132, ref.length);
        assertArrayEquals(new byte[] {0, 2, 0, 0}, Arrays.copyOf(ref, 4));
        assertArrayEquals(new byte[32], Arrays.copyOfRange(ref, 4, 36));
        // Converting back must give exactly the original DER key, so the two methods are inverses.
        assertArrayEquals(key.getEncoded(), DataConverUtil.byte2PublicKey(ref).getEncoded());
    }

    @Test
    public void derSignatureToRawRAndSWhateverTheirLength() throws Exception {
        // Every byte of r is 0x81, so its top bit is set and its DER INTEGER gains a leading 0x00
        // byte (33 content bytes). s begins with two zero bytes and then 0x7F, so its INTEGER has
        // only 30 content bytes. DerDecode must remove the sign byte and restore the zeros, giving
        // 32 bytes for each.
        byte[] r = new byte[32];
        Arrays.fill(r, (byte) 0x81);
        byte[] s = new byte[32];
        s[2] = 0x7F;
        s[31] = 1;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, r)));
        v.add(new ASN1Integer(new BigInteger(1, s)));
        byte[] raw = DataConverUtil.DerDecode(new DERSequence(v).getEncoded());
        assertArrayEquals(r, Arrays.copyOf(raw, 32));
        assertArrayEquals(s, Arrays.copyOfRange(raw, 32, 64));
        // Input that is already raw comes back as the very same array, with no copy made.
        assertSame(raw, DataConverUtil.DerDecode(raw));
    }

    @Test
    public void privateKeyEncodingHoldsD() {
        byte[] d = new byte[32];
        // d[0] stays zero, so BigInteger(1, d) drops that byte while the encoding must keep it;
        // both forms are compared below.
        Arrays.fill(d, 1, 32, (byte) 0xA5);
        // The point's first byte is dropped, leaving X followed by Y, 32 bytes each.
        byte[] xy = Arrays.copyOfRange(CertificationUtilTest.point(CertificationUtilTest.sm2KeyPair()), 1, 65);
        SM2RefPrivateKey ref = new SM2RefPrivateKey();
        ref.SetValue(256, CommonUtil.SM2Key256to512(d), CommonUtil.SM2Key256to512(Arrays.copyOf(xy, 32)),
                CommonUtil.SM2Key256to512(Arrays.copyOfRange(xy, 32, 64)));
        // The encoding is parsed as an RFC 5915 ECPrivateKey, where element 0 is the version and
        // element 1 the private key.
        ASN1Sequence encoded = ASN1Sequence.getInstance(DataConverUtil.Ref2PrivateKey(ref).getEncoded());
        // RFC 5915: the private key is an OCTET STRING of the curve's length, leading zeros kept
        assertArrayEquals(d, ((ASN1OctetString) encoded.getObjectAt(1)).getOctets());
        assertEquals(new BigInteger(1, d), ECPrivateKey.getInstance(encoded).getKey());

        // SubjectEcPrivateKeyInfo built straight from an OID, d and X||Y must also give an
        // ECPrivateKey holding d.
        SubjectEcPrivateKeyInfo info = new SubjectEcPrivateKeyInfo(new ASN1ObjectIdentifier("1.2.156.10197.1.301"), d, xy);
        assertEquals(new BigInteger(1, d), ECPrivateKey.getInstance(info.toASN1Object()).getKey());
    }

    @Test
    public void keysReportTheSm2Curve() {
        ECParameterSpec sm2 = EC5Util.convertToSpec(GMNamedCurves.getByName("sm2p256v1"));
        byte[] point = CertificationUtilTest.point(CertificationUtilTest.sm2KeyPair());
        SM2RefPrivateKey ref = new SM2RefPrivateKey();
        // The private value is all zeros here; only the curve parameters of the resulting key are
        // checked.
        ref.SetValue(256, new byte[64], CommonUtil.SM2Key256to512(Arrays.copyOfRange(point, 1, 33)),
                CommonUtil.SM2Key256to512(Arrays.copyOfRange(point, 33, 65)));
        // Both the public key built from the point and the private key built from the reference
        // form must report sm2p256v1's curve, generator, order and cofactor.
        for (ECParameterSpec params : new ECParameterSpec[] {((ECPublicKey) SM2PKUtil.buildPublicKey(point)).getParams(),
                ((java.security.interfaces.ECPrivateKey) DataConverUtil.Ref2PrivateKey(ref)).getParams()}) {
            assertEquals(sm2.getCurve(), params.getCurve());
            assertEquals(sm2.getGenerator(), params.getGenerator());
            assertEquals(sm2.getOrder(), params.getOrder());
            assertEquals(sm2.getCofactor(), params.getCofactor());
        }
    }
}

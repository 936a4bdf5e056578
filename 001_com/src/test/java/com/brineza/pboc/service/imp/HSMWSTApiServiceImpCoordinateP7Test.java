package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.hsm.entity.XYPointEntity;
import com.brineza.pboc.hsm.entity.XYPointResEntity;
import com.brineza.pboc.hsm.entity.XYZPointEntity;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class HSMWSTApiServiceImpCoordinateP7Test extends HsmStandIn {

	private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

	/**
	 * Absolute tolerance for the doubles, since a change followed by its inverse need not give
	 * back the exact bits.
	 */
	private static final double EPS = 1e-9;
	/**
	 * One provider instance, used where the JDK's own providers lack the SM2 curve or SM3withSM2.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	@Test
	public void onePointChangedAndInverted() {
		// Changing must move X; the inverse must give back 116.397 and 39.908 to within 1e-9.
		XYPointResEntity changed = imp.hsmXYChange2(116.397, 39.908, client);
		assertFalse(changed.getX() == 116.397);
		assertPoint(imp.hsmXYInverse2(changed.getX(), changed.getY(), client), 116.397, 39.908);
		XYPointResEntity changed3 = imp.hsmXYChange3(116.397, 39.908, client);
		assertPoint(imp.hsmXYInverse3(changed3.getX(), changed3.getY(), client), 116.397, 39.908);

		XYZPointEntity xyz = imp.hsmXYZChange(116.397, 39.908, 43.5, client);
		assertFalse(xyz.getZ() == 43.5);
		// This inverse takes Z first, then X and Y, and must also restore Z = 43.5.
		XYZPointEntity back = imp.hsmXYZInverse(xyz.getZ(), xyz.getX(), xyz.getY(), client);
		assertPoint(back, 116.397, 39.908);
		assertEquals(43.5, back.getZ(), EPS);
	}

	@Test
	public void pointListsChangedAndInverted() {
		List<XYPointEntity> xy = new ArrayList<XYPointEntity>();
		List<XYZPointEntity> xyz = new ArrayList<XYZPointEntity>();
		// Three points: (100,30,0), (101,29,1), (102,28,2), so order is checked as well as values.
		for (int i = 0; i < 3; i++) {
			XYPointEntity p = new XYPointEntity();
			p.setX(100 + i);
			p.setY(30 - i);
			xy.add(p);
			XYZPointEntity q = new XYZPointEntity();
			q.setX(100 + i);
			q.setY(30 - i);
			q.setZ(i);
			xyz.add(q);
		}
		// The inverted lists must keep size and order, as the index-by-index checks below need.
		List<XYPointEntity> xyBack = imp.hsmXYInverseList(imp.hsmXYChangeList(xy, client), client);
		List<XYZPointEntity> xyzBack = imp.hsmXYZInverseList(imp.hsmXYZChangeList(xyz, client), client);
		assertEquals(3, xyBack.size());
		assertEquals(3, xyzBack.size());
		for (int i = 0; i < 3; i++) {
			assertPoint(xyBack.get(i), 100 + i, 30 - i);
			assertPoint(xyzBack.get(i), 100 + i, 30 - i);
			assertEquals(i, xyzBack.get(i).getZ(), EPS);
		}
	}

	@Test
	public void pointsOutsideTheLocationBoundaryAreRefused() {
		XYPointResEntity boundary = imp.hsmGetLocationBoundary(client);
		// The boundary point itself must change without error; only a point 1 beyond it in X must
		// raise HSMException.
		imp.hsmXYChange2(boundary.getX(), boundary.getY(), client);
		try {
			imp.hsmXYChange2(boundary.getX() + 1, boundary.getY(), client);
			fail("a point outside the boundary was changed");
		} catch (HSMException e) {
			// expected
		}
	}

	@Test
	public void wkbEncryptedAndDecrypted() {
		byte[] point = wkbPoint(116.397, 39.908);
		byte[] cipher = imp.hsmEncryptGeometryByWKB(point, client);
		assertFalse(Arrays.equals(point, cipher));
		assertArrayEquals(point, imp.hsmDecryptGeometryByWKB(cipher, client));

		// A list of two points must come back as two points, in the same order.
		List<byte[]> points = Arrays.asList(point, wkbPoint(121.47, 31.23));
		List<byte[]> back = imp.hsmDecryptGeometryByWKB(imp.hsmEncryptGeometryByWKB(points, client), client);
		assertEquals(2, back.size());
		assertArrayEquals(points.get(0), back.get(0));
		assertArrayEquals(points.get(1), back.get(1));
	}

	@Test
	public void p7DetachedSignatureVerifiedAgainstItsTrustAnchor() throws Exception {
		// The signer's self-signed certificate is used both to sign and as the trust anchor for
		// verifying.
		KeyPair signer = sm2KeyPair();
		byte[] cert = selfSignedCert(signer, "CN=signer");
		// getBytes() uses the platform charset, which is harmless here because the same array is
		// signed and verified.
		byte[] data = "P7 分离式签名的原文".getBytes();

		byte[] p7 = imp.hsmSignP7SM2Detach(0, toDeviceKey(signer), data, cert, client);
		// On success the verify returns the signer certificate, which must equal the one given.
		assertArrayEquals(cert, imp.hsmVerSignP7SM2Detach(cert, data, p7, client));

		byte[] changed = data.clone();
		changed[0] ^= 1;
		byte[] otherAnchor = selfSignedCert(sm2KeyPair(), "CN=other");
		// Each pair is an anchor and a message: the right anchor with a changed message, then
		// another anchor with the right message.
		for (byte[][] wrong : new byte[][][] { { cert, changed }, { otherAnchor, data } }) {
			try {
				imp.hsmVerSignP7SM2Detach(wrong[0], wrong[1], p7, client);
				fail("a changed message or another trust anchor verified");
			} catch (HSMException e) {
				// expected
			}
		}
	}

	@Test
	public void p7DetachedSignatureWithUserIdVerifiedByTheDeviceKey() {
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		byte[] data = "P7 不做哈希的原文".getBytes();
		// Signs with the device key at index 3, with the user id bound into the signature.
		byte[] p7 = imp.hsmSignP7SM2DetachNoHash(3, null, id, data, client);
		// Verify returns the signer's public key, which must equal the one exported for index 3.
		assertArrayEquals(imp.hsmSm2GetPublicKeyRef(3, client), imp.hsmVerSignP7SM2DetachNoHash(id, data, p7, client));
		try {
			imp.hsmVerSignP7SM2DetachNoHash("1234567812345678".getBytes(), data, p7, client);
			fail("verified with another user id");
		} catch (HSMException e) {
			// expected
		}
	}

	private static void assertPoint(XYPointEntity p, double x, double y) {
		assertEquals(x, p.getX(), EPS);
		assertEquals(y, p.getY(), EPS);
	}

	/** WKB POINT, little-endian. */
	private static byte[] wkbPoint(double x, double y) {
		// 21 bytes in WKB form: byte-order flag 1 (little-endian), geometry type 1 (Point) as a
		// 4-byte int, then X and Y as 8-byte doubles.
		return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(1).putDouble(x).putDouble(y).array();
	}

	private static KeyPair sm2KeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		return generator.generateKeyPair();
	}

	private static byte[] selfSignedCert(KeyPair pair, String dn) throws Exception {
		Date now = new Date();
		// Serial 1, valid from now for 86400000 ms (one day), signed SM3withSM2 with its own
		// private key.
		return new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.ONE, now, new Date(now.getTime() + 86400000L),
				new X500Name(dn), pair.getPublic())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(pair.getPrivate())).getEncoded();
	}

	/** The SDK's SM2 private key (DataConverUtil.ECCPrivateKeyImpl) of a BouncyCastle key pair. */
	private static PrivateKey toDeviceKey(KeyPair pair) {
		ECPublicKey pk = (ECPublicKey) pair.getPublic();
		SM2RefPrivateKey ref = new SM2RefPrivateKey();
		// d, X and Y each go in as 32 unsigned big-endian bytes, widened by
		// CommonUtil.SM2Key256to512, with a bit length of 256.
		ref.SetValue(256, CommonUtil.SM2Key256to512(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) pair.getPrivate()).getD())),
				CommonUtil.SM2Key256to512(BigIntegers.asUnsignedByteArray(32, pk.getQ().getAffineXCoord().toBigInteger())),
				CommonUtil.SM2Key256to512(BigIntegers.asUnsignedByteArray(32, pk.getQ().getAffineYCoord().toBigInteger())));
		// DataConverUtil turns the reference form into the PrivateKey that hsmSignP7SM2Detach
		// takes.
		return DataConverUtil.Ref2PrivateKey(ref);
	}
}

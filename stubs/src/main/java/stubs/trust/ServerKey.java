/*
 * Stand-in for the key and certificate of a trust-service server (authorization, identity, time-stamp, resource
 * registry): an SM2 key pair made at start and a self-signed certificate for it. The real servers sign with SM2/SM3.
 */
package stubs.trust;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class ServerKey {

	/** SM3withSM2 */
	public static final String SIGN_ALG_OID = "1.2.156.10197.1.501";

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private final PrivateKey privateKey;
	private final X509CertificateHolder certificate;

	public ServerKey(String commonName) {
		this(commonName, false);
	}

	/** timeStamping: the certificate is a time-stamp authority's (critical extended key usage timeStamping) */
	public ServerKey(String commonName, boolean timeStamping) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
			kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
			KeyPair kp = kpg.generateKeyPair();
			privateKey = kp.getPrivate();
			X500Name name = new X500Name("CN=" + commonName + ",O=stubs,C=CN");
			long now = System.currentTimeMillis();
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
					new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, kp.getPublic());
			if (timeStamping) {
				b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			}
			certificate = b.build(signer());
		} catch (Exception e) {
			throw new IllegalStateException("cannot make the key of " + commonName, e);
		}
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(privateKey);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509CertificateHolder getCertificateHolder() {
		return certificate;
	}

	/** DER of the certificate */
	public byte[] getCertificate() {
		try {
			return certificate.getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** raw SM3withSM2 signature (DER of r and s) */
	public byte[] sign(byte[] data) {
		try {
			Signature s = Signature.getInstance("SM3withSM2", "BC");
			s.initSign(privateKey);
			s.update(data);
			return s.sign();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** detached CMS SignedData over data: no certificates, no signed attributes, signer by issuer and serial */
	public byte[] signPkcs7(byte[] data) {
		try {
			JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
			b.setDirectSignature(true);
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(b.build(signer(), certificate));
			return g.generate(new CMSProcessableByteArray(data), false).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

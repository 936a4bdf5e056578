/*
 * Stand-in for the key and certificate of a trust-service server (authorization, identity, time-stamp, resource
 * registry): an SM2 key pair made at start and a self-signed certificate for it. The real servers sign with SM2/SM3;
 * in PKCS#7 they name them by the OIDs of the clients' device (WjbEcc: 1.2.156.197.1.1000.11 and .7), and check the
 * clients' PKCS#7 the same way.
 */
package stubs.trust;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class ServerKey {

	/** SM3withSM2 */
	public static final String SIGN_ALG_OID = "1.2.156.10197.1.501";
	/** SM3withSM2 and SM3 as the clients' WJB device (WjbEcc) names them in PKCS#7 */
	static final AlgorithmIdentifier DEVICE_SIGN_ALG = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.197.1.1000.11"));
	static final AlgorithmIdentifier DEVICE_DIGEST_ALG = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.197.1.1000.7"));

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

	/**
	 * detached CMS SignedData over data: no certificates, no signed attributes, signer by issuer and serial;
	 * SM3withSM2 under the device's OIDs
	 */
	public byte[] signPkcs7(byte[] data) {
		try {
			final ContentSigner sm2 = signer();
			ContentSigner named = new ContentSigner() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return DEVICE_SIGN_ALG;
				}

				public OutputStream getOutputStream() {
					return sm2.getOutputStream();
				}

				public byte[] getSignature() {
					return sm2.getSignature();
				}
			};
			final DigestCalculator sm3 = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()
					.get(new AlgorithmIdentifier(GMObjectIdentifiers.sm3));
			DigestCalculatorProvider digests = alg -> new DigestCalculator() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return DEVICE_DIGEST_ALG;
				}

				public OutputStream getOutputStream() {
					return sm3.getOutputStream();
				}

				public byte[] getDigest() {
					return sm3.getDigest();
				}
			};
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests).setDirectSignature(true)
					.setContentDigest(DEVICE_DIGEST_ALG).build(named, certificate));
			return g.generate(new CMSProcessableByteArray(data), false).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * checks a detached CMS SignedData over data without signed attributes, as the clients make it (CryptoUtil.signPKCS7):
	 * each signer must be the holder of cert, by issuer and serial, and its SM3withSM2 signature good
	 */
	public static boolean verifyPkcs7(byte[] data, byte[] pkcs7, byte[] cert) {
		try {
			X509CertificateHolder holder = new X509CertificateHolder(cert);
			Collection<SignerInformation> signers = new CMSSignedData(new CMSProcessableByteArray(data), pkcs7)
					.getSignerInfos().getSigners();
			for (SignerInformation si : signers) {
				Signature s = Signature.getInstance("SM3withSM2", "BC");
				s.initVerify(new JcaPEMKeyConverter().setProvider("BC").getPublicKey(holder.getSubjectPublicKeyInfo()));
				s.update(data);
				if (!si.getSID().match(holder) || si.getSignedAttributes() != null || !s.verify(si.getSignature())) {
					return false;
				}
			}
			return !signers.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}

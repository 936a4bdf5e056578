/*
 * Acts as a BouncyCastle ContentSigner whose signatures come from a Device: bytes written to its
 * output stream are buffered, and getSignature signs the whole buffer with the configured key
 * usage. On top of that it builds PKCS#7 signed data in two ways, through BouncyCastle's
 * CMSSignedDataGenerator or by assembling SignedData and SignerInfo structures by hand. It
 * verifies such data either with a BouncyCastle SignerInformationVerifier or by checking each
 * SignerInfo's raw signature with a BaseVerifier. It can also produce a PKCS#10 request signed by
 * this instance. Both PKCS#7 generators sign through the object returned by copy(), with the key
 * usage set on that object; subclasses supply initial and copy.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.asn1.ASN1Encodable;
import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1OctetString;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.ASN1Set;
import com.brineza.bouncycastle.asn1.DEROctetString;
import com.brineza.bouncycastle.asn1.DERSet;
import com.brineza.bouncycastle.asn1.pkcs.ContentInfo;
import com.brineza.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.brineza.bouncycastle.asn1.pkcs.SignedData;
import com.brineza.bouncycastle.asn1.pkcs.SignerInfo;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.cert.X509CRLHolder;
import com.brineza.bouncycastle.cert.X509CertificateHolder;
import com.brineza.bouncycastle.cert.jcajce.JcaCRLStore;
import com.brineza.bouncycastle.cert.jcajce.JcaCertStore;
import com.brineza.bouncycastle.cms.CMSException;
import com.brineza.bouncycastle.cms.CMSProcessableByteArray;
import com.brineza.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import com.brineza.bouncycastle.cms.CMSSignedData;
import com.brineza.bouncycastle.cms.CMSSignedDataGenerator;
import com.brineza.bouncycastle.cms.CMSTypedData;
import com.brineza.bouncycastle.cms.SignerInformation;
import com.brineza.bouncycastle.cms.SignerInformationStore;
import com.brineza.bouncycastle.cms.SignerInformationVerifier;
import com.brineza.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import com.brineza.bouncycastle.operator.ContentSigner;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.brineza.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import com.brineza.bouncycastle.util.CollectionStore;
import com.brineza.bouncycastle.util.Store;
import com.brineza.bouncycastle.x509.NoSuchStoreException;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.PublicKeyFactory;
import com.brineza.security.cryptography.encodings.Encoding;
import com.brineza.security.cryptography.encodings.SignEncoding;
import com.brineza.security.cryptography.x509.Crl;
import com.brineza.security.cryptography.x509.BrinezaBCStyle;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.SignerException;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.BaseOutputStream;
import com.brineza.security.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class Signer implements ContentSigner {

	/**
	 * Backs every algorithm lookup, signature, export and free call; with the String or
	 * no-argument constructor it stays null unless a subclass assigns it, and the methods that
	 * read it then fail.
	 */
	protected Device device;
	
	/**
	 * Passed unchanged to device.generateSignature and device.exportPublicKey; stays 0 until
	 * setSigningKeyUsage is called.
	 */
	private int keyUsageOfSigning=0;

	protected String parameters;

	protected String algId;

	public Signer() {
	}
	
	public Signer(Device device) {
		this.device=device;
	}
	
	public Signer(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * Returns this so calls can be chained, as in copy().setSigningKeyUsage(u) in the PKCS#7
	 * generators.
	 */
	public Signer setSigningKeyUsage(int keyUsage) {
		keyUsageOfSigning = keyUsage;
		return this;
	}

	public Signer setAlgId(String algId) {
		this.algId = algId;
		return this;
	}

	public abstract Signer initial(Object obj)
			throws BrinezaCryptographyException, SignerException;

	public abstract Signer copy() throws BrinezaCryptographyException;

	/**
	 * Releases the device only when one was set, so a signer without a device can be freed without
	 * error.
	 */
	public void free() throws BrinezaCryptographyException{
		if(device!=null){
			device.free();
		}
	}

	public String getAlgrithmOid() {
		return device.getSignAlgId();
	}

	public String getHashAlgrithmOid() {
		return device.getHashAlgId();
	}

	/**
	 * Buffer that BouncyCastle's builders and setData write into; getSignature signs its whole
	 * contents, and the shown code never clears it, so every byte written to this instance ends up
	 * in the next signature.
	 */
	private OutputStream stream = new BaseOutputStream();

	public OutputStream getOutputStream() {
		return stream;
	}

	/**
	 * Part of the ContentSigner contract; the identifier is built from the device's signature
	 * algorithm OID.
	 */
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return AlgorithmIdentifier.getInstance(getAlgrithmOid());
	}

	/**
	 * ContentSigner.getSignature cannot throw checked exceptions, so any device failure is
	 * rethrown as an IllegalStateException with the original as its cause.
	 */
	@Override
	public byte[] getSignature() {
		try {
			return device.generateSignature(this.getData(), keyUsageOfSigning);
		} catch (Exception e) {
			throw new IllegalStateException("failed to generate signature: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds CMS signed data with BouncyCastle; enscaped decides whether the content is embedded
	 * in the output, and hasCert decides whether the certificate is added to the certificate set.
	 */
	public byte[] genPKCS7Signature(byte[] data, byte[] cert, byte[] crl,
			boolean enscaped, boolean hasCert, int SigningKeyUsage)
			throws BrinezaCryptographyException, IOException,
			CertificateEncodingException, CRLException,
			OperatorCreationException, CMSException, NoSuchStoreException {

		// add cert
		List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
		X509CertificateHolder c = null;
		// The certificate is parsed even when hasCert is false, because the signer-info generator
		// below takes its issuer and serial number from it.
		c = new X509Certificate(cert).getX509CertificateHolder();

		if (hasCert) {
			certList.add(c);
		}
		Store certStore = new JcaCertStore(certList);

		List<X509CRLHolder> crlList = new ArrayList<X509CRLHolder>();
		// A null crl yields an empty CRL store rather than an error.
		if (crl != null) {
			X509CRLHolder crlHolder = new X509CRLHolder(crl);
			crlList.add(crlHolder);
		}
		Store crlStore = new JcaCRLStore(crlList);

		CMSTypedData msg = new CMSProcessableByteArray(data);

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

		// The generator writes the content into this signer's stream and then asks for the
		// signature, so it works on the copy, leaving this instance's own buffer untouched.
		ContentSigner signer = this.copy().setSigningKeyUsage(SigningKeyUsage);

		// Direct signature means no signed attributes are added, so the signature is computed over
		// the content itself; digests come from a provider backed by the same device.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new BaseDigestProvider(device)).setDirectSignature(true).build(
				signer, c));
		gen.addCertificates(certStore);
		gen.addCRLs(crlStore);

		CMSSignedData sigData = gen.generate(msg, enscaped);

		// The result is the DER encoding of the outer ContentInfo that wraps the SignedData.
		return sigData.toASN1Structure().getEncoded("DER");

	}

	/**
	 * Hand-built counterpart of genPKCS7Signature: one certificate, an optional CRL and one copied
	 * signer are passed to toPkcs7SignedData, which requires equal counts of certificates and
	 * signers.
	 */
	public byte[] genMyPKCS7Signature(byte[] data, byte[] cert, byte[] crl,
			boolean enscaped, boolean hasCert, int SigningKeyUsage)
			throws BrinezaCryptographyException, IOException {
		if (cert == null) {
			throw new BrinezaCryptographyException(
					"cert is null when generateing PKCS7 signature");
		}
		// The key usage is set on the copy; this instance keeps its own value.
		Signer signer = this.copy().setSigningKeyUsage(SigningKeyUsage);
		X509Certificate c = new X509Certificate(cert);
		Crl cl = null;
		if (crl != null) {
			cl = new Crl(crl);
		}
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		certs.add(c);
		List<Crl> cls = new ArrayList<Crl>();
		if (cl != null) {
			cls.add(cl);
		}
		List<Signer> signers = new ArrayList<Signer>();
		signers.add(signer);
		return toPkcs7SignedData(data, certs, cls, signers, hasCert, enscaped);
	}

	/**
	 * Returns true only if every SignerInfo verifies; it returns false at the first failure, and
	 * an empty signer set loops zero times and returns true.
	 */
	public boolean VerifyPKCS7Signature(byte[] data, byte[] signedData,
			List<X509Certificate> certs) throws BrinezaCryptographyException {
		if (signedData == null) {
			throw new BrinezaCryptographyException("PKCS7待签名数据");
		}
		CMSSignedData cmsSignedData = null;
		// A null data means the content must be embedded in signedData; otherwise data is supplied
		// as detached content.
		if (data == null) {
			try {
				cmsSignedData = new CMSSignedData(signedData);
			} catch (CMSException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}
		} else {
			try {
				cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(
						data), signedData);
			} catch (CMSException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}
		}

		Store certStore = null;
		// Caller-supplied certificates replace the ones embedded in the signed data; with null,
		// the embedded set is searched.
		if (certs != null) {
			List<X509CertificateHolder> xCertHolders = new ArrayList<X509CertificateHolder>();
			for (X509Certificate x509Cert : certs) {
				xCertHolders.add(x509Cert.getX509CertificateHolder());
			}
			certStore = new CollectionStore(xCertHolders);
		} else {
			certStore = cmsSignedData.getCertificates();
		}

		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Collection<SignerInformation> c = signers.getSigners();
		Iterator it = c.iterator();
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			PublicKey pk = null;
			// Certificates are matched against the signer identifier; a signer with no matching
			// certificate is an error, not a false result.
			Collection certCollection = certStore.getMatches(signer.getSID());
			if (certCollection.isEmpty()) {
				throw new BrinezaCryptographyException(
						"not contain the verified cert");
			}

			Iterator certIt = certCollection.iterator();
			// Only the first matching certificate is used for the public key.
			X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
			try {
				pk = PublicKeyFactory.CreatePublicKey(cert
						.getSubjectPublicKeyInfo().getEncoded());
			} catch (IOException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}

			// The name generator and the finder work as a pair: the first turns the digest and
			// encryption algorithm of a SignerInfo into a name, and the second turns that name
			// back into the signature algorithm identifier used for verification.
			SignerInformationVerifier signerInfVerifier = new SignerInformationVerifier(
					new CMSSignatureAlgorithmNameGenerator() {

						@Override
						public String getSignatureName(AlgorithmIdentifier digestAlg,
								AlgorithmIdentifier encryptionAlg) {
							// Each branch requires one digest OID and accepts either of two
							// encryption OIDs; for example digest 1.2.156.10197.1.401 with
							// encryption 1.2.156.10197.1.301 gives "SM3WithSM2", which find maps
							// to 1.2.156.10197.1.501.
							if (digestAlg.getAlgorithm().getId()
									.equals("1.2.156.10197.1.401")
									&& (encryptionAlg.getAlgorithm().getId()
											.equals("1.2.156.10197.1.301") || encryptionAlg
											.getAlgorithm().getId()
											.equals("1.2.156.10197.1.501"))) {
								return "SM3WithSM2";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals("1.3.14.3.2.26")
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(PKCSObjectIdentifiers.rsaEncryption
													.getId()) || encryptionAlg
											.getAlgorithm().getId()
											.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption
													.getId()))) {
								return "SHA1WithRSA";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals("1.2.156.197.1.1000.7")
									&& (encryptionAlg.getAlgorithm().getId()
											.equals("1.2.156.197.1.1000.8") || encryptionAlg
											.getAlgorithm().getId()
											.equals("1.2.156.197.1.1000.11"))) {
								return "ECCHashWithECC384";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H0_inlatformHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E0_inlatform
													.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S0_inlatformSign
													.getId()))) {
								return "TooHashWithTooECC_0";
							}
							if (digestAlg
									.getAlgorithm()
									.getId()
									.equals(Util.tooXX_H1_publicPlatformHash
											.getId())
									&& (encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_E1_publicPlatform
													.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S1_publicPlatformSign
													.getId()))) {
								return "TooHashWithTooECC_1";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H2_outPlatformHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E2_outPlatform
													.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S2_outPlatformSign
													.getId()))) {
								return "TooHashWithTooECC_2";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H3_inMGHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E3_inMG.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S3_inMGSign.getId()))) {
								return "TooHashWithTooECC_3";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H4_inRZHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E4_inRZ.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S4_inZBSign.getId()))) {
								return "TooHashWithTooECC_4";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H5_publicMGHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E5_publicMG.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S5_publicMGSign
													.getId()))) {
								return "TooHashWithTooECC_5";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H6_publicRZHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E6_publicRZ.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S6_publicRZSign
													.getId()))) {
								return "TooHashWithTooECC_6";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H7_outMGHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E7_outMG.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S7_outMGSign.getId()))) {
								return "TooHashWithTooECC_7";
							}
							if (digestAlg.getAlgorithm().getId()
									.equals(Util.tooXX_H8_outRZHash.getId())
									&& (encryptionAlg.getAlgorithm().getId()
											.equals(Util.tooXX_E8_outRZ.getId()) || encryptionAlg
											.getAlgorithm()
											.getId()
											.equals(Util.tooXX_S8_outRZSign.getId()))) {
								return "TooHashWithTooECC_8";
							}

							// Any pair not listed above yields null.
							return null;
						}
					}, new SignatureAlgorithmIdentifierFinder() {
						@Override
						public AlgorithmIdentifier find(String sigAlgName) {
							// Each name produced by getSignatureName has an entry here; names not
							// produced above fall through to null.
							if (sigAlgName.equals("SM3WithSM2")) {
								return AlgorithmIdentifier
										.getInstance("1.2.156.10197.1.501");
							}
							if (sigAlgName.equals("SHA1WithRSA")) {
								return AlgorithmIdentifier
										.getInstance("1.2.840.113549.1.1.5");
							}
							if (sigAlgName.equals("ECCHashWithECC384")) {
								return AlgorithmIdentifier
										.getInstance("1.2.156.197.1.1000.11");
							}
							if (sigAlgName.equals("TooHashWithTooECC_0")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S0_inlatformSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_1")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S1_publicPlatformSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_2")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S2_outPlatformSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_3")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S3_inMGSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_4")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S4_inZBSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_5")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S5_publicMGSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_6")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S6_publicRZSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_7")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S7_outMGSign);
							}
							if (sigAlgName.equals("TooHashWithTooECC_8")) {
								return AlgorithmIdentifier
										.getInstance(Util.tooXX_S8_outRZSign);

							}
							return null;
						}
					},
					new BaseVerifierProvider(device).setPublicKey(pk),
					new BaseDigestProvider(device));

			// Verification uses the public key from the matched certificate through a verifier
			// provider built on this signer's device.
			try {
				if (!signer.verify(signerInfVerifier)) {
					return false;
				}
			} catch (CMSException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Verifies the hand-built form from toPkcs7SignedData: only the raw signature and the issuer
	 * and serial number of each SignerInfo are read, and the data is checked with this signer's
	 * device. certs must be non-null here, because it is iterated without a check.
	 */
	public boolean VerifyMyPKCS7Signature(byte[] data, byte[] signedData,
			List<X509Certificate> certs) throws BrinezaCryptographyException,
			IOException {
		SignedData sd = parsePkcs7SignedData(signedData);
		byte[] d = data;
		// Without detached data, the embedded content octets are taken as the signed data.
		if (d == null) {
			d = ((ASN1OctetString) sd.getContentInfo().getContent())
					.getOctets();
		}

		if (d == null) {
			throw new BrinezaCryptographyException("data is null");
		}

		// SignerInfo
		for (ASN1Encodable encodable : sd.getSignerInfos().toArray()) {
			// Each element of the SignerInfo set is read as a sequence and converted to a
			// SignerInfo.
			SignerInfo temp = SignerInfo.getInstance(ASN1Sequence
					.getInstance(encodable));

			byte[] signature = temp.getEncryptedDigest().getOctets();

			IssuerAndSerialNumber iAndSerialNumber = temp
					.getIssuerAndSerialNumber();

			// The certificate is chosen by exact issuer and serial number equality; no match is an
			// error rather than a false result.
			X509Certificate cert = matchCertificates(certs, iAndSerialNumber);
			if (cert == null) {
				throw new BrinezaCryptographyException(
						"connot find the matched certificate");
			}
			// The raw data, not a digest, is handed to the verifier together with the
			// certificate's public key.
			if (!new BaseVerifier(device).setOrginalData(d)
					.update(cert.getPublicKey()).verify(signature)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Produces a DER-encoded PKCS#10 request whose subject is parsed from dn with BrinezaBCStyle
	 * and whose key is exported from the device for the current key usage.
	 */
	public byte[] genP10(String dn) throws BrinezaCryptographyException,
			IOException {
		X500Name subject = new X500Name(new BrinezaBCStyle(), dn);
		PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
				subject, device.exportPublicKey(keyUsageOfSigning));
		// The builder writes the request info into this signer's stream and then calls
		// getSignature, so the buffer must hold nothing else beforehand.
		PKCS10CertificationRequest req1 = requestBuilder.build(this);
		return req1.getEncoded();
	}

	/**
	 * Only SignEncoding instances reach the device; any other encoding throws.
	 */
	public void setEncoding(Encoding encoding) throws Exception {
		if (encoding instanceof SignEncoding) {
			device.setSignEncoding(encoding);
		} else {
			throw new BrinezaCryptographyException("不是签名编码的格式");
		}
	}

	/**
	 * Appends to the buffer rather than replacing it, so repeated calls sign the concatenation.
	 */
	public Signer setData(byte[] data) throws BrinezaCryptographyException,
			IOException {
		this.getOutputStream().write(data);
		return this;
	}

	public byte[] getData() {
		OutputStream stream = this.getOutputStream();
		if (stream != null) {
			// The stream field is always a BaseOutputStream, so this cast holds unless
			// getOutputStream is overridden to return something else.
			BaseOutputStream os = (BaseOutputStream) stream;
			return os.getData();
		}
		return null;
	}

	/**
	 * Assembles PKCS#7 SignedData by hand; certificate i pairs with signer i, hasContent decides
	 * whether the data is embedded, and the result is wrapped in a ContentInfo tagged as signed
	 * data.
	 */
	private byte[] toPkcs7SignedData(byte[] data, List<X509Certificate> certs,
			List<Crl> crls, List<Signer> signers, boolean hasCert,
			boolean hasContent) throws BrinezaCryptographyException, IOException {
		if (certs.size() != signers.size()) {
			throw new BrinezaCryptographyException(
					"the certs's size not equal singers's when generating signedData");
		}

		if (data == null) {
			throw new BrinezaCryptographyException("the orginal data is null");
		}

		// SignedData version 1, matching the issuer-and-serial signer identifiers built in
		// setSignerInfos.
		ASN1Integer version = new ASN1Integer(1);

		ASN1OctetString d = null;
		// With hasContent false the content is null, which gives detached signed data that needs
		// the data supplied again at verification.
		if (data != null && hasContent) {
			d = new DEROctetString(data);
		}

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, d);

		ASN1Set digestAlgorithms = setDigestAlgs(signers);

		// With hasCert false an empty set is encoded instead of the certificates.
		ASN1Set certificates = new DERSet();
		if (hasCert) {
			certificates = setCertificates(certs);
		}

		ASN1Set cls = setCrls(crls);

		ASN1Set signerInfos = setSignerInfos(data, certs, signers);

		SignedData signedData = new SignedData(version, digestAlgorithms,
				contentInfo, certificates, cls, signerInfos);
		return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded();
	}

	/**
	 * Collects each distinct hash OID once, in the order first seen; two signers with the same
	 * hash OID add one entry, one with a different OID adds a second.
	 */
	private ASN1Set setDigestAlgs(List<Signer> signers) {
		ASN1EncodableVector algs = new ASN1EncodableVector();
		List<String> temp = new ArrayList<String>();
		for (Signer signer : signers) {
			String oid = signer.getHashAlgrithmOid();

			if (!temp.contains(oid)) {
				algs.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid)));
				temp.add(oid);
			}
		}
		DERSet digestAlgorithms = new DERSet(algs);
		return digestAlgorithms;
	}

	private ASN1Set setCertificates(List<X509Certificate> certs) {
		ASN1EncodableVector cs = new ASN1EncodableVector();
		for (X509Certificate cert : certs) {
			cs.add(cert.getX509CertificateHolder().toASN1Structure());
		}
		return new DERSet(cs);
	}

	private ASN1Set setCrls(List<Crl> crls) {
		ASN1EncodableVector cls = new ASN1EncodableVector();
		for (Crl cl : crls) {
			cls.add(cl.getCrlHolder().toASN1Structure());
		}
		return new DERSet(cls);
	}

	/**
	 * Builds one SignerInfo per certificate and signer pair; signedAttrs stays null, so each
	 * signature covers the raw data, and unsigned attributes are an empty set.
	 */
	private ASN1Set setSignerInfos(byte[] data, List<X509Certificate> certs,
			List<Signer> signers) throws BrinezaCryptographyException,
			IOException {
		if (certs.size() != signers.size()) {
			throw new BrinezaCryptographyException(
					"the certs's size not equal singers's when generating signedData");
		}

		int size = certs.size();
		ASN1EncodableVector singerInfosVector = new ASN1EncodableVector();
		for (int i = 0; i < size; ++i) {
			ASN1Integer signerVersion = new ASN1Integer(1);
			IssuerAndSerialNumber iAndSerial = new IssuerAndSerialNumber(certs
					.get(i).getIssuer().getX500Name(), certs.get(i)
					.getSerialNumber());
			AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
					signers.get(i).getHashAlgrithmOid());
			ASN1Set signedAttrs = null;
			AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(
					signers.get(i).getAlgrithmOid());
			// Each signature is made by a fresh copy fed the full data, so signers never share a
			// buffer with this instance or with each other.
			ASN1OctetString sign = new DEROctetString(signers.get(i).copy()
					.setData(data).getSignature());
			ASN1Set unsignedAttrs = new DERSet();
			SignerInfo signerInfo = new SignerInfo(signerVersion, iAndSerial,
					digestAlgorithm, signedAttrs, signatureAlgorithm, sign,
					unsignedAttrs);
			singerInfosVector.add(signerInfo);
		}

		ASN1Set signerInfos = new DERSet(singerInfosVector);

		return signerInfos;
	}

	/**
	 * Expects the outer ContentInfo encoding and returns the SignedData found in its content.
	 */
	private SignedData parsePkcs7SignedData(byte[] pkcs7SignedData) {

		ASN1Sequence.getInstance(pkcs7SignedData);
		return SignedData.getInstance(ContentInfo.getInstance(pkcs7SignedData)
				.getContent());
	}

	/**
	 * Rebuilds the issuer and serial number of each certificate and returns the first equal one,
	 * or null when none match.
	 */
	private X509Certificate matchCertificates(List<X509Certificate> certs,
			IssuerAndSerialNumber iAndSerial)
			throws BrinezaCryptographyException {
		for (X509Certificate cert : certs) {
			IssuerAndSerialNumber iAndSerialNumber = new IssuerAndSerialNumber(
					cert.getIssuer().getX500Name(), cert.getSerialNumber());
			if (iAndSerialNumber.equals(iAndSerial)) {
				return cert;
			}
		}

		return null;
	}
}

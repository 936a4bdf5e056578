/*
 * Stand-in for the HSM: the PKCS#7 commands of the device version that 001_com's Concrete_P7_9B
 * and Concrete_P7_9C speak. 9B signs data with an SM2 private key (given, or that of a key index)
 * into a detached SignedData (SM3withSM2, bcpkix) that carries the given signer certificate;
 * 9C verifies a detached SignedData over data and checks its signer certificate against the given
 * trust anchor. With useId 1 (HSMWSTApiServiceImp's ...NoHash jobs) the certificate slot of both
 * carries the SM2 user id of the signature's Z value instead: 9B names the signer by the subject
 * key identifier (SHA-1 of 04|X|Y) and adds no certificate; 9C takes the signer's public key from
 * a certificate of the SignedData, else from the device's SM2 key of that identifier, and checks
 * no trust anchor.
 *
 * In the other version 9B and 9C are SM9 commands (Concrete_9B/9C, {@link Sm9Commands}); the stand-in
 * serves both and tells them apart by layout: a PKCS#7 request has 00 01 after useId and length
 * fields that add up to the request's length.
 */
package stubs.hsm;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcContentSignerBuilder;
import org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class P7Commands {

    /** 输入数据出错, 校验失败 (HSMResponseData). */
    static final int BAD_INPUT = 0x0F, VERIFY_FAILED = 0x2D;

    private static final Provider BC = new BouncyCastleProvider();
    private static final AlgorithmIdentifier SM3_WITH_SM2 = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);

    static void register(HsmStub hsm) {
        hsm.on("9B", versions(Sm9Commands::generateSessionKey, P7Commands::sign, 13, 7, 9, 11));
        hsm.on("9C", versions(Sm9Commands::importSessionKey, P7Commands::verify, 17, 5, 7, 13, 15));
    }

    /** The PKCS#7 command when the request has its layout: 00 01 at 3, and header plus the u16 lengths at these offsets is the request's length; else the SM9 one. */
    private static Command versions(Command sm9, Command p7, int header, int... lengthsAt) {
        return req -> {
            byte[] body = req.rest();
            byte[] command = new byte[1 + body.length];
            command[0] = (byte) Integer.parseInt(req.opcode(), 16);
            System.arraycopy(body, 0, command, 1, body.length);
            boolean isP7 = false;
            if (command.length >= header) {
                ByteBuffer b = ByteBuffer.wrap(command);
                int total = header;
                for (int at : lengthsAt) {
                    total += b.getShort(at) & 0xFFFF;
                }
                isP7 = b.getShort(3) == 1 && total == command.length;
            }
            return (isP7 ? p7 : sm9).handle(new Request(req.opcode(), command, req.keys(), req.rights()));
        };
    }

    /** 9B useId(2) 1(2) keyIndex(2) skLen(2) certLen(2) dataLen(2) [sk: bits(4) d] cert data: 0x54, len(2), the detached SignedData. */
    static byte[] sign(Request req) {
        int useId = req.u16();
        req.u16();
        int keyIndex = req.u16();
        int skLen = req.u16();
        int certLen = req.u16();
        int dataLen = req.u16();
        byte[] sk = req.bytes(skLen);
        byte[] cert = req.bytes(certLen);
        byte[] data = req.bytes(dataLen);
        BigInteger d = skLen > 0 ? new BigInteger(1, Arrays.copyOfRange(sk, skLen - 32, skLen))
                : ((ECPrivateKeyParameters) Sm2Commands.keyPair(req.keys(), keyIndex).getPrivate()).getD();
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
            if (useId == 1) {
                ContentSigner signer = new BcContentSignerBuilder(SM3_WITH_SM2, new AlgorithmIdentifier(GMObjectIdentifiers.sm3)) {
                    @Override
                    protected Signer createSigner(AlgorithmIdentifier sigAlg, AlgorithmIdentifier digAlg) {
                        return sm2Signer(cert);
                    }
                }.build(new ECPrivateKeyParameters(d, KeyCommands.SM2));
                generator.addSignerInfoGenerator(builder.build(signer, keyId(new ECPublicKeyParameters(KeyCommands.SM2.getG().multiply(d), KeyCommands.SM2))));
            } else {
                PrivateKey key = KeyFactory.getInstance("EC", BC)
                        .generatePrivate(new ECPrivateKeySpec(d, ECNamedCurveTable.getParameterSpec("sm2p256v1")));
                X509CertificateHolder signer = new X509CertificateHolder(cert);
                generator.addSignerInfoGenerator(builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key), signer));
                generator.addCertificate(signer);
            }
            return Reply.ok().lv(generator.generate(new CMSProcessableByteArray(data), false).getEncoded()).toBytes();
        } catch (Exception e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    /**
     * 9C useId(2) 1(2) anchorLen(2) crlLen(2) 0(2) 0(2) p7Len(2) dataLen(2) anchor data p7: 0x54, len(2), the signer
     * certificate when the SignedData signs the data and the anchor issued its signer's certificate.
     */
    static byte[] verify(Request req) {
        int useId = req.u16();
        req.u16();
        int anchorLen = req.u16();
        req.u16();
        req.u16();
        req.u16();
        int p7Len = req.u16();
        int dataLen = req.u16();
        byte[] anchor = req.bytes(anchorLen);
        byte[] data = req.bytes(dataLen);
        byte[] p7 = req.bytes(p7Len);
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), p7);
            if (useId == 1) {
                return verifyWithId(req, signed, anchor);
            }
            X509CertificateHolder issuer = new X509CertificateHolder(anchor);
            for (SignerInformation signerInfo : signed.getSignerInfos().getSigners()) {
                X509CertificateHolder signer = (X509CertificateHolder) signed.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
                if (signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer))
                        && signer.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer))) {
                    return Reply.ok().lv(signer.getEncoded()).toBytes();
                }
            }
        } catch (Exception e) {
            // not a SignedData over the data, or no signer certificate in it
        }
        throw Reply.fail(VERIFY_FAILED);
    }

    /** An SM2 signer whose Z value takes this user id. */
    private static Signer sm2Signer(byte[] id) {
        return new SM2Signer() {
            @Override
            public void init(boolean forSigning, CipherParameters param) {
                super.init(forSigning, new ParametersWithID(param, id));
            }
        };
    }

    /** The subject key identifier of an SM2 public key: SHA-1 of 04|X|Y. */
    private static byte[] keyId(ECPublicKeyParameters pk) {
        byte[] q = pk.getQ().getEncoded(false);
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(q, 0, q.length);
        byte[] out = new byte[20];
        sha1.doFinal(out, 0);
        return out;
    }

    /** 9C with useId 1: 0x54, len(2) and the signer's certificate, or its public key (bits(4) x y, as 21 gives it) when it is the device's. */
    private static byte[] verifyWithId(Request req, CMSSignedData signed, byte[] id) throws Exception {
        BcContentVerifierProviderBuilder verifiers = new BcContentVerifierProviderBuilder() {
            @Override
            protected AsymmetricKeyParameter extractKeyParameters(SubjectPublicKeyInfo info) throws IOException {
                return PublicKeyFactory.createKey(info);
            }

            @Override
            protected Signer createSigner(AlgorithmIdentifier sigAlg) {
                return sm2Signer(id);
            }
        };
        for (SignerInformation signerInfo : signed.getSignerInfos().getSigners()) {
            Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(signerInfo.getSID());
            byte[] signer = null;
            ContentVerifierProvider verifier = null;
            if (!certs.isEmpty()) {
                X509CertificateHolder cert = certs.iterator().next();
                signer = cert.getEncoded();
                verifier = verifiers.build(cert);
            }
            for (int i = 1; verifier == null && i <= KeyCommands.SLOTS; i++) {
                AsymmetricCipherKeyPair pair = req.keys().get("SM2", i);
                ECPublicKeyParameters pk = pair == null ? null : (ECPublicKeyParameters) pair.getPublic();
                if (pk != null && Arrays.equals(keyId(pk), signerInfo.getSID().getSubjectKeyIdentifier())) {
                    signer = Sm2Commands.publicKeyRef(pair);
                    verifier = verifiers.build(pk);
                }
            }
            if (verifier != null && signerInfo.verify(new SignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
                    new DefaultSignatureAlgorithmIdentifierFinder(), verifier, new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()))) {
                return Reply.ok().lv(signer).toBytes();
            }
        }
        throw Reply.fail(VERIFY_FAILED);
    }
}

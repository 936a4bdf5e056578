/*
 * Builds and opens PKCS#7-style digital envelopes using SM2 for the content key and SM4 for the
 * data, with the key operations sent to a hardware security module through a shared service
 * object. The build path runs p7EnvelopSignEnc (hash, sign, wrap as attached signed data,
 * encrypt), then buildP7EnvelopedData. The open path runs p7EnvelopDecVerify
 * (parseASN1EncryptData, unwrap the key, decrypt), then parseASN1SignedData and signature
 * verification. Both parsers read fields by fixed element position, so they depend on the exact
 * layout the builders here produce.
 */
package com.brineza.pboc.util;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.ASN1Encodable;
import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.ASN1Set;
import com.brineza.bouncycastle.asn1.DERNull;
import com.brineza.bouncycastle.asn1.DEROctetString;
import com.brineza.bouncycastle.asn1.DERPrintableString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.DERSet;
import com.brineza.bouncycastle.asn1.DERTaggedObject;
import com.brineza.bouncycastle.asn1.DERUTF8String;
import com.brineza.bouncycastle.asn1.DLSequence;
import com.brineza.bouncycastle.asn1.x509.Certificate;
import com.brineza.bouncycastle.jce.provider.WstBouncyCastleProvider;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.imp.HSMWSTApiServiceImp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public final class P7EnvelopedDataUtils {
    // OID定义
    /**
     * p7包络oid
     */
    private static final String ENVELOPED_DATA_OID = "1.2.156.10197.6.1.4.2.3";
    /**
     * ecc公钥算法oid
     */
    private static final String PUBLIC_KEY_ALGORITHM_ECC_OID = "1.2.840.10045.2.1";
    /**
     * 符合GMT 0015的引用公钥算法oid
     */
    private static final String SM2_PUBLIC_KEY_OID = "1.2.156.10197.1.301.3";
    /**
     * p7里面的数据类型oid
     */
    private static final String DATA_TYPE_OID = "1.2.156.10197.6.1.4.2.1";
    /**
     * SM4算法oid
     */
    private static final String SM4_ALGORITHM_OID = "1.2.156.10197.1.104";

    /**
     * One service instance is shared by every static method and every caller. The HSM connection
     * itself is the Client passed into each call.
     */
    private static HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

    /**
     * 构造方法
     */
    private P7EnvelopedDataUtils() {
    }

    /**
     * 解析加密数据
     *
     * @param path 数字信封文件路径
     * @return 证书序列号、密钥密文、数据密文
     */
    public static Map<String, String> parseASN1EncryptData(String path) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            byte[] data = FileUtil.readFile(path);
            // The input is expected to be an outer sequence of content-type OID followed by an
            // explicit [0] tag, which is the shape buildP7EnvelopedData writes.
            DLSequence sequence = (DLSequence) DLSequence.fromByteArray(data);
            DERTaggedObject derTaggedObject = (DERTaggedObject) sequence.getObjectAt(1);
            ASN1Encodable asn1Encodable = derTaggedObject.getObject();
            // Wrapping the tagged content in a new one-element sequence and reading element 0
            // returns that content unchanged: the sequence of version, recipient set and encrypted
            // content info.
            DERSequence derSequence = new DERSequence(asn1Encodable);
            DERSequence derSequence1 = (DERSequence) derSequence.getObjectAt(0);
            DERSet derSet = (DERSet) derSequence1.getObjectAt(1);
            DERSequence derSequence2 = (DERSequence) derSet.getObjectAt(0);
            DERSequence derSequence3 = (DERSequence) derSequence2.getObjectAt(1);
            // Path to the serial: first recipient info, then its issuerAndSerialNumber (element
            // 1), then element 1 of that.
            ASN1Integer certSn = (ASN1Integer) derSequence3.getObjectAt(1);
            // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gets a
            // leading zero byte: serial 0x80 becomes "0080", not "80".
            result.put("certSn", ByteArrayUtil.toHexString(certSn.getValue().toByteArray()));
            // 密钥密文
            String keyCipher = derSequence2.getObjectAt(3).toString().replace("#", "");
            result.put("keyCipher", keyCipher);

            DERSequence derSequence4 = (DERSequence) derSequence1.getObjectAt(2);
            // Element 2 of the encrypted content info is the implicit [0] holding the ciphertext,
            // as written by buildEncryptedContentInfo.
            DERTaggedObject derTaggedObject1 = (DERTaggedObject) derSequence4.getObjectAt(2);
            String cipherData = derTaggedObject1.getObject().toString().replace("#", "");
            result.put("dataCipher", cipherData);
        } catch (IOException e) {
            // Only IOException from reading or decoding is converted. A ClassCastException or
            // index error from an unexpected structure propagates unchanged.
            throw new HSMException("parse P7 enveloped error " + e.getMessage());
        }

        return result;
    }

    /**
     * 对解密后的数据进行解析
     *
     * @param data 解密后的签名数据
     * @return 证书/公钥/明文/签名值/证书序列号
     */
    public static Map<String, String> parseASN1SignedData(byte[] data) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            // The decrypted plaintext is read as signed data: version, digest algorithms, content
            // info, [0] certificates, signer-info set.
            DLSequence sequence = (DLSequence) DLSequence.fromByteArray(data);
            DERTaggedObject derTaggedObject = (DERTaggedObject) sequence.getObjectAt(1);
            ASN1Encodable asn1Encodable = derTaggedObject.getObject();
            DERSequence derSequence = new DERSequence(asn1Encodable);
            DERSequence derSequence1 = (DERSequence) derSequence.getObjectAt(0);
            // 明文数据
            DERSequence derSequence2 = (DERSequence) derSequence1.getObjectAt(2);
            // The content is an explicit [0] around an octet string, so its text starts with
            // "[0]#". Removing that prefix leaves the plaintext as hex.
            String initData = derSequence2.getObjectAt(1).toString().replace("[0]#", "");
            result.put("initData", initData);

            // 签名者信息集合
            DERSet derSet = (DERSet) derSequence1.getObjectAt(4);
            // 签名者信息
            DERSequence derSequence3 = (DERSequence) derSet.getObjectAt(0);
            DERSequence derSequence4 = (DERSequence) derSequence3.getObjectAt(1);
            // 证书序列号
            ASN1Integer cerSn = (ASN1Integer) derSequence4.getObjectAt(1);
            result.put("certSn", ByteArrayUtil.toHexString(cerSn.getValue().toByteArray()));
            // Element 4 of the signer info is the signature octet string, matching the order in
            // buildSignValue (version, issuer and serial, two algorithm identifiers, signature).
            String signValue = derSequence3.getObjectAt(4).toString().replace("#", "");
            result.put("signValue", signValue);
            // 证书
            DERTaggedObject dertaggedObject = (DERTaggedObject) derSequence1.getObjectAt(3);
            ASN1Encodable asn1Encodable1 = dertaggedObject.getObject();
            // As above, the one-element wrapper returns the tagged content itself at index 0,
            // which is then treated as the first certificate.
            DERSequence derSequence5 = new DERSequence(asn1Encodable1);
            // 数字证书
            DERSequence cert = (DERSequence) derSequence5.getObjectAt(0);
            result.put("cert", ByteArrayUtil.toHexString(cert.getEncoded()));
            //find pk in cert
            DERSequence tbsCertificate = (DERSequence) cert.getObjectAt(0);
            // Index 6 is subjectPublicKeyInfo only when the certificate carries the explicit [0]
            // version field before serial, signature algorithm, issuer, validity and subject.
            DERSequence subjectPublicKeyInfo = (DERSequence) tbsCertificate.getObjectAt(6);
            // The bit string's text is "#" plus hex of its full encoding. Dropping six hex digits
            // removes tag, length and unused-bits bytes, e.g. 03 42 00 for a 65-byte uncompressed
            // point, leaving 04 followed by X and Y.
            String pk = subjectPublicKeyInfo.getObjectAt(1).toString().replace("#", "").substring(6);
            result.put("publicKey", pk);

        } catch (IOException e) {
            throw new HSMException("parse P7 enveloped error " + e.getMessage());
        }

        return result;
    }

    /**
     * Opens an envelope file and returns the signed plaintext only if its SM2 signature verifies
     * against the public key taken from the embedded certificate.
     */
    public static byte[] p7EnvelopDecVerify(String path, int privateKeyIndex, Client client) {
        try {
            Map<String, String> parseP7Result = P7EnvelopedDataUtils.parseASN1EncryptData(path);
            byte[] keyCipher = ByteArrayUtil.hexString2Bytes(parseP7Result.get("keyCipher"));
            byte[] dataCipher = ByteArrayUtil.hexString2Bytes(parseP7Result.get("dataCipher"));
            // The private key at privateKeyIndex must be unlocked with the configured password
            // before the internal decrypt below. Access is released immediately after.
            imp.hsmGetPrivateKeyAccessRight(privateKeyIndex, PropertyUtils.getValue("PRIVATEKEYPASSWORD"), client);
            byte[] kek = imp.hsmSM2InternalPrivateKeyDec(privateKeyIndex, "wst", keyCipher, client);
            imp.hsmReleasePrivateKeyAccessRight(privateKeyIndex, client);
            // The recovered content key is imported into the HSM, and the returned handle is what
            // hsmDecrypt uses. The handle is destroyed once the data is decrypted.
            byte[] keyHandle = imp.hsmImportKey(kek, client);
            byte[] plain = imp.hsmDecrypt(keyHandle, 1025, null, dataCipher, SymPaddingTypeEnum.PKCS7_PADDING.getValue(), client);
            imp.hsmDestoryKey(keyHandle, client);

            Map<String, String> parseResult = P7EnvelopedDataUtils.parseASN1SignedData(plain);
            byte[] pk = ByteArrayUtil.hexString2Bytes(parseResult.get("publicKey"));
            byte[] initData = ByteArrayUtil.hexString2Bytes(parseResult.get("initData"));
            byte[] signValue = ByteArrayUtil.hexString2Bytes(parseResult.get("signValue"));
            PublicKey publicKey = SM2PKUtil.buildPublicKey(pk);
            // This user ID enters the SM2 hash on both the signing and verifying sides. A
            // signature made with a different ID will not verify.
            byte[] userId = "1234567812345678".getBytes();
            byte[] hashData = imp.hsmHash(3, 0, publicKey, userId, initData, client);
            boolean verifyResult = imp.hsmSM2ExternalVerify("wst", publicKey, signValue, hashData, client);
            if (!verifyResult) {
                // Thrown inside the try, so the caller receives it rewrapped with the
                // "p7EnvelopDecVerify error" prefix.
                throw new RuntimeException("verify sign fail!!!");
            }

            return initData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("p7EnvelopDecVerify error " + e.getMessage());
        }

    }

    /**
     * Signs data with the HSM key at keyIndex, wraps it with signCert as attached signed data,
     * then envelopes the result for the holder of encCert.
     */
    public static byte[] p7EnvelopSignEnc(byte[] encCert, byte[] signCert, int keyIndex, byte[] data, Client client) {
        try {
            byte[] userId = "1234567812345678".getBytes();
            Certificate certificate = Certificate.getInstance(signCert);
            // The signer's public key is fetched from the HSM rather than taken from signCert, and
            // it feeds the SM2 hash, so the two must belong to the same key pair for receivers to
            // verify.
            PublicKey publicKey = imp.hsmSM2GetPublicKey(keyIndex, client);
            byte[] hashValue = imp.hsmHash(3, 0, publicKey, userId, data, client);
            byte[] signMessage = imp.hsmSM2InternalSign("wst", keyIndex, hashValue, PropertyUtils.getValue("PRIVATEKEYPASSWORD"), client);
            byte[] attachData = P7SignDataUtils.buildP7AttachData(certificate, data, signMessage);

            // A fresh 16-byte random content key is drawn for each call. It is used only for this
            // message's SM4 encryption.
            byte[] kek = imp.hsmGenerateRandom(16, client);

            // If a provider of the same name is already installed, Security.addProvider returns -1
            // and leaves the list unchanged, so repeated calls do not stack providers.
            Security.addProvider(new WstBouncyCastleProvider());
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "WST");
            // 获取证书对象
            X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encCert));
            PublicKey encPk = c.getPublicKey();

            // The content key is encrypted under the recipient's public key from encCert. Only
            // that certificate's issuer and serial are recorded in the recipient info so the
            // receiver can identify its key.
            byte[] keyCipher = imp.hsmSM2ExternalPublicKeyEnc("wst", encPk, kek, client);
            Certificate encCertificate = Certificate.getInstance(encCert);
            byte[] keyHandle = imp.hsmImportKey(kek, client);
            byte[] dataCipher = imp.hsmEncrypt(keyHandle, 1025, null, attachData, SymPaddingTypeEnum.PKCS7_PADDING.getValue(), client);
            imp.hsmDestoryKey(keyHandle, client);
            // The encrypted data here is the whole attached signed structure, which is why
            // parseASN1SignedData is run on the decrypted bytes when opening.
            return buildP7EnvelopedData(encCertificate, keyCipher, dataCipher);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("packageP7EnvelopedData error " + e.getMessage());
        }

    }


    /**
     * 构建P7加密数据
     *
     * @param cert             传入的证书信息，用来获取颁发者和证书序列号
     * @param encryptedKey     密钥密文，实际上是一个公钥加密后的数据
     * @param encryptedContent 数据密文
     * @return P7加密数据
     */
    public static byte[] buildP7EnvelopedData(Certificate cert, byte[] encryptedKey, byte[] encryptedContent) {
        // oid
        ASN1ObjectIdentifier version = new ASN1ObjectIdentifier(ENVELOPED_DATA_OID);
        // RecipientInfoQueue
        ASN1Set recipientInfos = buildRecipientInfos(cert, encryptedKey);
        // encryptedContentInfo
        ASN1Sequence encryptedContentInfo = buildEncryptedContentInfo(encryptedContent);
        // build context
        DERTaggedObject context = buildContext(new ASN1Integer(1), recipientInfos, encryptedContentInfo);

        // Top level is the envelope OID followed by the tagged body. The parseASN1EncryptData
        // indexes rely on this order.
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(version);
        vector.add(context);
        DERSequence sequence = new DERSequence(vector);

        try {
            // getEncoded produces DER, so the same inputs always give identical bytes.
            return sequence.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException("Build enveloped data failed: " + e.getMessage());
        }
    }

    /**
     * 构造P7信封消息
     *
     * @param version              版本号
     * @param recipientInfos       RecipientInfoQueue
     * @param encryptedContentInfo encryptedContentInfo
     * @return 信封消息
     */
    private static DERTaggedObject buildContext(ASN1Integer version, ASN1Set recipientInfos, ASN1Sequence encryptedContentInfo) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(version);
        vector.add(recipientInfos);
        vector.add(encryptedContentInfo);
        // The two-argument DERTaggedObject constructor tags explicitly, keeping the inner SEQUENCE
        // tag under [0].
        return new DERTaggedObject(0, new DERSequence(vector));
    }

    /**
     * 根据密钥密文以及收件方证书创建一个RecipientInfoQueue
     *
     * @param cert               收件方证书
     * @param encryptedKeyBytes 密钥密文转换后的字节流
     * @return RecipientInfoQueue ASN1Set
     */
    private static ASN1Set buildRecipientInfos(Certificate cert, byte[] encryptedKeyBytes) {
        // Version
        ASN1Integer version = new ASN1Integer(1);
        // issuerAndSerialNumber
        ASN1EncodableVector issuerAndSerialNumberVector = new ASN1EncodableVector();
        // The issuer Name and serial come straight from the recipient certificate. A receiver
        // matches them against its own certificate to choose the private key.
        issuerAndSerialNumberVector.add(cert.getIssuer());
        issuerAndSerialNumberVector.add(cert.getSerialNumber());
        DERSequence issuerAndSerialNumber = new DERSequence(issuerAndSerialNumberVector);
        // keyEncryptionAlgorithm 使用符合GM／T 0015的引用公钥算法集合 sm2Encrypt的oid
        ASN1ObjectIdentifier parameter = new ASN1ObjectIdentifier(SM2_PUBLIC_KEY_OID);
        ASN1EncodableVector keyEncryptionAlgorithmVector = new ASN1EncodableVector();
        keyEncryptionAlgorithmVector.add(parameter);
        // The algorithm identifier holds only the OID, with no parameters field.
        DERSequence keyEncryptionAlgorithm = new DERSequence(keyEncryptionAlgorithmVector);
        // encryptedKeyBytes
        DEROctetString encryptedKey = new DEROctetString(encryptedKeyBytes);
        // recipientInfo
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(version);
        vector.add(issuerAndSerialNumber);
        vector.add(keyEncryptionAlgorithm);
        vector.add(encryptedKey);
        DERSequence recipientInfo = new DERSequence(vector);

        // 组成一个队列集
        return new DERSet(recipientInfo);
    }

    /**
     * 构造EncryptedContentInfo
     *
     * @param encryptedContent 数据密文
     * @return DERSequence EncryptedContentInfo
     */
    private static ASN1Sequence buildEncryptedContentInfo(byte[] encryptedContent) {
        // contentType
        ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier(DATA_TYPE_OID);
        // contentEncryptionAlgorithm(SM4算法)，里面包含OID（固定的）,参数可以为空
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1ObjectIdentifier(SM4_ALGORITHM_OID));
        DERSequence contentEncryptionAlgorithm = new DERSequence(vector);
        // 数据密文
        System.out.println("encryptedContent is " + ByteArrayUtil.toHexString(encryptedContent));
        DEROctetString content = new DEROctetString(encryptedContent);
        // Implicit tagging (false) replaces the octet string tag with context tag [0], leaving the
        // ciphertext bytes as the content.
        DERTaggedObject context = new DERTaggedObject(false, 0, content);
        // vector data
        ASN1EncodableVector encryptedContentInfoVector = new ASN1EncodableVector();
        encryptedContentInfoVector.add(contentType);
        encryptedContentInfoVector.add(contentEncryptionAlgorithm);
        encryptedContentInfoVector.add(context);

        return new DERSequence(encryptedContentInfoVector);
    }

    /**
     * 构建签名者信息
     *
     * @param signValue 签名
     * @param certSn    证书序列号
     * @return 签名者信息集合
     */
    public static DERSet buildSignValue(byte[] signValue, String certSn) {
        // 5个元素，VERSION  certSn
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // 1，signValue
        DEROctetString signValueDer = new DEROctetString(signValue);
        // 2，  sm3oid
        DERSequence derSequence1 = buildIdentifier("1.2.156.10197.1.401");
        // 3 sm2oid
        DERSequence derSequence = buildIdentifier("1.2.156.10197.1.301.1");

        // 4，颁发者和证书序列号
        ASN1EncodableVector vector2 = new ASN1EncodableVector();
        ASN1EncodableVector nameVector = new ASN1EncodableVector();
        nameVector.add(buildDERSetDN("2.5.4.6", "CN", "DERPrintableString"));
        nameVector.add(buildDERSetDN("2.5.4.10", "China Financial Certification Authority", "DERUTF8String"));
        nameVector.add(buildDERSetDN("2.5.4.3", "CFCA ACS TEST SM2 OCA31", "DERUTF8String"));
        vector2.add(new DERSequence(nameVector));
        // new BigInteger(String) parses decimal, so certSn must be a decimal string. The hex form
        // returned by the parsers would be misread or rejected with NumberFormatException.
        vector2.add(new ASN1Integer(new BigInteger(certSn)));

        DERSequence derSequence2 = new DERSequence(vector2);

        // 5，版本号
        ASN1Integer asn1Integer = new ASN1Integer(1);
        // Order is version, issuerAndSerialNumber, the identifier labelled sm2oid, the one
        // labelled sm3oid, then the signature. parseASN1SignedData depends on the serial at [1][1]
        // and the signature at [4].
        vector.add(asn1Integer);
        vector.add(derSequence2);
        vector.add(derSequence);
        vector.add(derSequence1);
        vector.add(signValueDer);
        return new DERSet(new DERSequence(vector));
    }

    /**
     * 将算法标识转成对象
     *
     * @param oid oid值
     * @return oid值的ASN对象
     */
    public static DERSequence buildIdentifier(String oid) {
        ASN1ObjectIdentifier oidObject = new ASN1ObjectIdentifier(oid);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(oidObject);
        // Produces an algorithm identifier whose parameters field is absent. This encodes
        // differently from buildIdentifierDERNull, where parameters is an explicit NULL.
        return new DERSequence(vector);
    }

    /**
     * 带NULL参数的oid定义
     */
    public static DERSequence buildIdentifierDERNull(String oid) {
        ASN1ObjectIdentifier oidObject = new ASN1ObjectIdentifier(oid);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(oidObject);
        vector.add(DERNull.INSTANCE);
        return new DERSequence(vector);
    }

    /**
     * Builds one relative distinguished name: a SET holding a single SEQUENCE of attribute OID and
     * value.
     */
    public static DERSet buildDERSetDN(String oid, String dn, String type) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        ASN1ObjectIdentifier oidObject = new ASN1ObjectIdentifier(oid);

        vector.add(oidObject);
        // The type check ignores case. Any value other than "DERUTF8String" falls through to
        // PrintableString, and a null type throws NullPointerException.
        if (type.equalsIgnoreCase("DERUTF8String")) {
            DERUTF8String derSequence = new DERUTF8String(dn);
            vector.add(derSequence);
        } else {
            DERPrintableString derSequence = new DERPrintableString(dn);
            vector.add(derSequence);
        }

        return new DERSet(new DERSequence(vector));
    }


}

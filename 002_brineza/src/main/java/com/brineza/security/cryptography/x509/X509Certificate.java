/*
 * Wraps a parsed X.509 certificate holder and exposes its fields, its public key and its DER or
 * PEM encodings, and checks it against an issuer certificate, a certificate path or a revocation
 * list. Parse fills the single holder field that every getter and check reads, so an instance
 * built with the no-argument constructor needs Parse first. The verifyCert overloads funnel into
 * the one taking a VerifierProvider, which checks dates, compares issuer and subject names and
 * then the signature. The chain and CRL methods parse input bytes and either reuse those checks or
 * delegate to the path and Crl objects.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.Extensions;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.cert.CertException;
import com.brineza.bouncycastle.cert.X509CertificateHolder;
import com.brineza.bouncycastle.openssl.MiscPEMGenerator;
import com.brineza.bouncycastle.util.io.pem.PemObject;
import com.brineza.bouncycastle.util.io.pem.PemReader;
import com.brineza.bouncycastle.util.io.pem.PemWriter;
import com.brineza.security.cryptography.EccPublicKey;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.PublicKeyFactory;
import com.brineza.security.cryptography.RsaPublicKey;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.List;

/*
 * 证书类可以
 * 解析数字证书，获取里面的公钥、各项属性等信息
 * 带验证功能，用于验证当前证书是否合法
 */
public class X509Certificate {

    private X509CertificateHolder bcCertificate;
    /**
     * Date-check switch read only by the byte-array verifyCert and by verifyCertChain; overloads
     * that take an isCheckDate argument use that argument instead and ignore this field.
     */
    private boolean isCheckDate = true;

    public X509Certificate(byte[] cer) throws BrinezaCryptographyException {
        Parse(cer);
    }

    public X509Certificate() {
    }

    /**
     * 解析X509证书，可以是二进制DER格式也可以是BASE64编码的PEM格式
     *
     * @param cer
     * @return
     * @throws BrinezaCryptographyException
     */
    public X509Certificate Parse(byte[] cer) throws BrinezaCryptographyException {

        try {
            // DER is tried first, and any failure here falls through to PEM handling.
            bcCertificate = new X509CertificateHolder(cer);
        } catch (Exception e) {
            Reader reader;
            PemReader pemReader;
            PemObject pem = null;
            reader = new InputStreamReader(new ByteArrayInputStream(
                    cer, 0, cer.length));
            pemReader = new PemReader(reader);
            try {
                // The bytes are read as PEM text; if no PEM block is found, pem is null and the
                // original DER error message is reported.
                pem = pemReader.readPemObject();
                pemReader.close();
                if (pem == null) {
                    throw new BrinezaCryptographyException(e.getMessage());
                }
                // The base64-decoded block is parsed recursively, so a PEM file whose content is
                // DER succeeds on the first nested call; the result is this same object.
                return Parse(pem.getContent());
            } catch (IOException e1) {
                // Reports the DER parse message, not the message of the PEM reading failure.
                throw new BrinezaCryptographyException(e.getMessage());
            }
        }

        return this;
    }


    /**
     * 获取bcx509证书对象
     *
     * @return
     */
    public X509CertificateHolder getX509CertificateHolder() {
        return bcCertificate;
    }

    /**
     * 获取公钥信息体
     *
     * @return
     */
    public SubjectPublicKeyInfo getPublicKeyInfo() {
        return bcCertificate.getSubjectPublicKeyInfo();
    }

    /**
     * 获取公钥对象
     *
     * @return
     * @throws IOException
     * @throws BrinezaCryptographyException
     */
    public com.brineza.security.cryptography.PublicKey getPublicKey() throws BrinezaCryptographyException, IOException {

        SubjectPublicKeyInfo bcPubinfo = getPublicKeyInfo();
        try {
            // Any failure of the factory falls back to treating the encoded key info as an RSA
            // key.
            return PublicKeyFactory.CreatePublicKey(bcPubinfo.getEncoded());
        } catch (Exception e) {
            return new RsaPublicKey(bcPubinfo.getEncoded());
        }
    }

    /**
     * 设置验证证书时是否需要验证日期，默认为true
     *
     * @param isCheckDate
     */
    public void setVerifyDate(boolean isCheckDate) {
        this.isCheckDate = isCheckDate;
    }

    /**
     * 获取签名值
     *
     * @return
     */
    public byte[] getSignature() {
        return bcCertificate.getSignature();
    }

    /**
     * 获取证书原始签名数据，即除去signature之前的数据
     *
     * @throws IOException
     * @throws CertificateEncodingException
     */
    public byte[] getOringalSignedData() throws CertificateEncodingException, IOException {
        return bcCertificate.toASN1Structure().getTBSCertificate()
                .getEncoded();
    }

    /**
     * 获取签名算法
     *
     * @return
     */
    public AlgorithmIdentifier getSignaureAlgorithm() {
        return bcCertificate.getSignatureAlgorithm();
    }

    /**
     * 获取证书版本：值在1-3之间
     *
     * @return
     */
    public int getVersion() {
        return bcCertificate.getVersionNumber();
    }

    /**
     * 获取日期-起
     *
     * @return
     */
    public Date getNotBeforDate() {
        return bcCertificate.getNotBefore();
    }

    /**
     * 获取日期-止
     *
     * @return
     */
    public Date getNotAfterDate() {
        return bcCertificate.getNotAfter();
    }

    /**
     * 获取发行者
     *
     * @return
     * @throws BrinezaCryptographyException
     */
    public DN getIssuer() throws BrinezaCryptographyException {
        return new DN(bcCertificate.getIssuer());
    }

    /**
     * 获取使用者
     *
     * @return
     * @throws BrinezaCryptographyException
     */
    public DN getSuject() throws BrinezaCryptographyException {
        return new DN(bcCertificate.getSubject());
    }

    /**
     * 获取证书序列号，java的BigInteger类型
     *
     * @return
     */
    public BigInteger getSerialNumber() {
        return bcCertificate.getSerialNumber();
    }

    /**
     * 获取证书序列号，字符串格式
     *
     * @return
     */
    public String getSerialNumberString() {
        // Hex form padded to an even number of digits, e.g. serial 4095 gives "fff" and becomes
        // "0fff", while 255 stays "ff".
        String sn = getSerialNumber().toString(16);
        if (sn.length() % 2 == 1) {
            sn = "0" + sn;
        }
        return sn;
    }

    /**
     * 获取证书扩展属性
     *
     * @return
     */
    public Extensions getExtensions() {
        return bcCertificate.getExtensions();
    }

    public String getStringOfExtensions() {
        Extensions exts = getExtensions();
        if (exts == null) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
            // Each entry is prefixed with a separator, e.g. two extensions build ";A:x;B:y", and
            // the leading ';' is then dropped to give "A:x;B:y".
            str.append(";").append(oid).append(":").append(exts.getExtensionParsedValue(oid).toString());
        }
        return str.length() > 0 ? str.substring(1) : "";
    }

    /**
     * 判断证书是否在合法日期之内
     *
     * @param CurTime
     * @return
     * @throws BrinezaCryptographyException
     */
    public boolean CheckDate(Date CurTime) throws BrinezaCryptographyException {
        // True when the given time lies within the certificate's notBefore to notAfter range, as
        // judged by the holder.
        return bcCertificate.isValidOn(CurTime);
    }

    /**
     * 验证证书合法性
     *
     * @param upCert     上级证书
     * @param isCheckDate 是否验证证书的有效期
     * @param verifier
     * @return
     * @throws BrinezaCryptographyException
     */
    public boolean verifyCert(X509Certificate upCert, boolean isCheckDate, VerifierProvider verifier) throws BrinezaCryptographyException, IOException {
        // Checks run in a fixed order and each failing check throws rather than returning false:
        // null issuer, the issuer's dates, this certificate's dates, then the name match; only the
        // signature result comes back as a boolean.
        if (null == upCert) {
            throw new BrinezaCryptographyException("输入的上级证书为空");
        }
        if (isCheckDate) {
            if (!upCert.CheckDate(new Date())) {
                throw new BrinezaCryptographyException("上级证书使用日期不在有效期内");
            }
            if (!this.CheckDate(new Date())) {
                throw new BrinezaCryptographyException("证书使用日期不在有效期内");
            }
        }

        // Issuer and subject names are compared through their DN string forms.
        if (!this.getIssuer().toString().equals(upCert.getSuject().toString())) {
            throw new BrinezaCryptographyException("证书的颁发者与上级不匹配");
        }

        PublicKey pubKey = upCert.getPublicKey();
        try {
            // The issuer's public key is handed to the verifier, and what update returns is used
            // by the holder to check the signature; a CertException is rethrown as a library
            // exception, while an invalid signature yields false.
            return this.bcCertificate.isSignatureValid(verifier.update(pubKey));
        } catch (CertException e) {
            throw new BrinezaCryptographyException("验证证书签名出现异常，具体错误：" + e.getMessage());
        }
    }

    /**
     * 使用指定名称的验证器验证证书
     *
     * @param upCert
     * @param isCheckDate
     * @param verifierName
     * @return
     * @throws BrinezaCryptographyException
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     * @throws CertException
     * @throws ProviderException
     */
    public boolean verifyCert(X509Certificate upCert, boolean isCheckDate, String verifierName) throws BrinezaCryptographyException, CertificateExpiredException, CertificateNotYetValidException, CertException, ProviderException, IOException {
        String alg = verifierName;
        // The provider registered under the given name is looked up, and the instance returned by
        // clone is used for this one check.
        return verifyCert(upCert, isCheckDate, VerifierProvider.getInstanse(alg).clone());
    }

    /**
     * 验证证书合法性
     *
     * @param cert
     * @param upCert
     * @return
     * @throws ProviderException
     * @throws BrinezaCryptographyException
     */
    public boolean verifyCert(byte[] cert, byte[] upCert) throws BrinezaCryptographyException, ProviderException, IOException {
        try {
            X509Certificate x = new X509Certificate(cert);
            X509Certificate ux = new X509Certificate(upCert);
            // The verifier name is the child certificate's signature algorithm OID in dotted form,
            // and the date flag comes from this instance's field, not from the two parsed
            // certificates.
            return x.verifyCert(ux, isCheckDate, x.getSignaureAlgorithm().getAlgorithm().getId());
        } catch (CertificateExpiredException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (CertificateNotYetValidException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (CertException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }

    /**
     * 验证证书链
     *
     * @param pkixCertPath
     * @return
     * @throws BrinezaCryptographyException
     */
    public boolean verifyCertChain(PKIXCertPathHolder pkixCertPath, VerifierProvider verifier) throws BrinezaCryptographyException {

        try {
            //检查证书链的合法性
            pkixCertPath.CheckValid(verifier);
            List<X509Certificate> certlist = pkixCertPath.getCertificats();
            // An empty path passes once CheckValid has returned; otherwise this certificate is
            // verified against the first certificate in the path as its issuer.
            if (certlist.size() > 0) {
                //判断颁发者相同 验证证书签名
                return this.verifyCert(certlist.get(0), isCheckDate, verifier);
            }
            return true;
        } catch (CertificateExpiredException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (CertificateNotYetValidException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (CertificateEncodingException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (CertException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (IOException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }

    public boolean verifyCertChain(PKIXCertPathHolder pkixCertPath, String verifierName) throws ProviderException, BrinezaCryptographyException {
        return verifyCertChain(pkixCertPath, VerifierProvider.getInstanse(verifierName).clone());
    }

    public boolean verifyCertChain(byte[] cert, byte[] cp7) throws ProviderException, BrinezaCryptographyException {
        try {
            PKIXCertPathHolder certPath = new PKIXCertPathHolder(cp7);
            X509Certificate certificate = new X509Certificate(cert);
            // The newly parsed certificate keeps the default date check of true, whatever
            // setVerifyDate was called with on this instance, and is checked with the fixed
            // verifier name "SHJ0901B".
            return certificate.verifyCertChain(certPath, "SHJ0901B");
        } catch (CertificateException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }

    /**
     * 验证证书吊销列表中指定的证书是否被吊销
     *
     * @param cert
     * @param crl
     * @return
     * @throws BrinezaCryptographyException
     */
    public boolean verifyCrl(byte[] cert, byte[] crl) throws BrinezaCryptographyException {
        try {
            // The certificate and CRL are parsed from bytes, and the revocation check is delegated
            // to verifyCRL on the parsed certificate.
            return new X509Certificate(cert).verifyCRL(new Crl(crl));
        } catch (IOException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }


    /**
     * 验证证书是否被吊销
     *
     * @param crl
     * @return
     * @throws BrinezaCryptographyException
     */
    public boolean verifyCRL(Crl crl) throws BrinezaCryptographyException {
        if (crl == null) {
            throw new BrinezaCryptographyException("输入的证书吊销列表数据为空");
        }
        // The Crl object decides the result given this certificate.
        return crl.verifyCertValid(this);
    }

    /**
     * 获取der编码证书
     *
     * @return
     * @throws BrinezaCryptographyException
     */
    public byte[] getDer() throws BrinezaCryptographyException {
        try {
            return bcCertificate.getEncoded();
        } catch (IOException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }

    /**
     * 获取pem编码格式证书
     *
     * @return
     * @throws BrinezaCryptographyException
     */
    public String getPemCert() throws BrinezaCryptographyException {
        StringWriter sw = new StringWriter();
        PemWriter pWrt = new PemWriter(sw);
        try {
            pWrt.writeObject(new MiscPEMGenerator(bcCertificate));
            // Closing the writer flushes its buffered PEM text into sw; reading sw before this
            // could miss part of the output.
            pWrt.close();
            sw.close();
            return sw.toString();
        } catch (IOException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }
}

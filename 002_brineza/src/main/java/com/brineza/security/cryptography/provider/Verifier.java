/*
 * Base verifier that buffers the signed content in a BaseOutputStream and checks a signature
 * against it through a Device. Callers set the public key with update and feed data either by
 * writing to getOutputStream or by calling setOrginalData. They then call verify, which decodes
 * the signature with the decoding field and passes data, signature and key to the device.
 * Subclasses supply initializePrameter, which builds the device from a string parameter, and copy.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.operator.ContentVerifier;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.encodings.Encoding;
import com.brineza.security.cryptography.encodings.SignEncoding;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.BaseOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 验证器
 */
public abstract class Verifier implements ContentVerifier {
    /**
     * 签名数据编码
     */
    protected Encoding decoding;

    /**
     * 算法参数
     */
    protected String parameters;

    /**
     * 输出流
     */
    private OutputStream stream;

    /**
     * 公钥
     */
    protected PublicKey pubKey;

    /**
     * 功能设备
     */
    protected Device device;

    /**
     * 验证者使用的验证算法
     */
    protected String algId;

    /**
     * Every other constructor calls this one first, so the buffer and the default decoding exist
     * before a subclass initializes.
     */
    public Verifier() {
        decoding = Encoding.DefaultEncoding;
        stream = new BaseOutputStream();
    }

    /**
     * 构造验签器
     * @param parameter 参数
     * @exception BrinezaCryptographyException
     */
    public Verifier(String parameter) throws BrinezaCryptographyException {
        this();
        this.parameters = parameter;
        // Calls the subclass's initializePrameter; in RsaVerifier and Sm2Verifier this creates the
        // SoftDevice from the string.
        this.initializePrameter(parameters);
    }

    /**
     * 构造函数
     * @param device  验签设备
     */
    public Verifier(Device device) {
        this();
        this.device = device;
    }

    /**
     * 设置算法
     * @param algId 算法ID
     */
    public Verifier setAlgId(String algId) {
        this.algId = algId;
        return this;
    }

    /**
     * 设置验证公钥
     *
     * @param publicKey 公钥
     */
    public Verifier update(PublicKey publicKey) {
        this.pubKey = publicKey;
        return this;
    }

    /**
     * 设置数据解码格式
     * @param decoding  格式类
     */
    public void setEncoding(Encoding decoding) throws BrinezaCryptographyException {
        // Only SignEncoding values are accepted, and they are stored on the device rather than in
        // this verifier's decoding field; any other type throws.
        if(decoding instanceof SignEncoding) {
            this.device.setSignEncoding(decoding);
            return;
        }
        throw new BrinezaCryptographyException("设置的不是签名的编码格式");
    }

    /**
     * 复制验证器
     * @return 验证器
     * @exception BrinezaCryptographyException
     */
    public abstract Verifier copy() throws BrinezaCryptographyException;

    /**
     * 获取公钥
     * @return
     */
    public PublicKey getPublicKey() {
        return this.pubKey;
    }

    /**
     * 参数初始化
     * @param parameters
     * @return
     * @throws BrinezaCryptographyException
     */
    public abstract Verifier initializePrameter(Object parameters) throws BrinezaCryptographyException;

    /**
     * 获取算法ID
     * @return
     */
    public String getAlgrithmOid() {
        // Reads the OID from the device, so a device must be set; Sm2Verifier overrides this with
        // a fixed OID.
        return this.device.signAlgId;
    }

    /**
     * 设置验证数据
     * @param originalData 验证数据
     * @return 验证器
     * @exception BrinezaCryptographyException
     */
    public Verifier setOrginalData(byte[] originalData) throws BrinezaCryptographyException {
        BaseOutputStream bos = (BaseOutputStream) this.getOutputStream();
        // Resetting first means the new bytes replace anything written earlier instead of being
        // appended to it.
        bos.reset();
        bos.write(originalData);
        return this;
    }

    /**
     * 获取验证数据
     * @return 数据
     * @exception IOException
     */
    public byte[] getData() throws IOException {
        BaseOutputStream bos = (BaseOutputStream) this.getOutputStream();
        return bos.getData();
    }

    @Override
    public OutputStream getOutputStream() {
        // This is the same buffer that setOrginalData fills; bytes written here are what verify
        // checks.
        return this.stream;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(this.getAlgrithmOid());
    }

    /**
     * 验签
     * @param signatureData 签名数据
     * @return 成功true；失败 false
     */
    @Override
    public boolean verify(byte[] signatureData) {
        if(device  == null) {
            return false;
        }
        // Any failure while decoding, reading the buffer or verifying becomes false, so the caller
        // sees a malformed signature and a wrong one the same way.
        try {
            byte[] signData = this.decoding.decodeData(signatureData);
            byte[] originData = this.getData();
            return this.device.verifySignature(originData, signData, this.pubKey);
        } catch (Exception e) {
            return false;
        }
    }
}

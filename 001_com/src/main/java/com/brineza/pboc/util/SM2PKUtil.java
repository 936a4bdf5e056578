/*
 * Converts SM2 public keys between raw bytes, DER encoding, X.509 certificates and
 * java.security.PublicKey objects. A raw 64-byte key is split into 32-byte x and y coordinates,
 * which CommonUtil widens into an SM2RefPublicKey and DataConverUtil turns into a PublicKey;
 * SM2PublicKey2Bytes runs the same two helpers in the opposite direction. Certificate parsing
 * registers the imported Bouncy Castle-based provider before asking for the X.509
 * CertificateFactory under the provider name WST, because getInstance needs that provider to be
 * installed.
 */
package com.brineza.pboc.util;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.DLSequence;
import com.brineza.bouncycastle.jce.provider.WstBouncyCastleProvider;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**SM2 工具类，主要用于转换公钥
 * @Filename   SM2PKUtil.java
 *
 */
public class SM2PKUtil {

    /**
     * Expects at least 64 bytes: the first 32 are x, the next 32 are y, and the key is declared as
     * 256 bits. Any failure, a short array included, comes out as an HSMException with the cause
     * attached.
     */
    private static PublicKey build64PublicKey(byte[] pk) {
        try {
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(pk, 0, x, 0, 32);
            System.arraycopy(pk, 32, y, 0, 32);
            SM2RefPublicKey sm2RefPublicKey = new SM2RefPublicKey();
            sm2RefPublicKey.SetValue(256, CommonUtil.SM2Key256to512(x),
                    CommonUtil.SM2Key256to512(y));

            return DataConverUtil.Ref2PublicKey(sm2RefPublicKey);
        } catch (Exception e) {
            throw new HSMException("build publicKey fail", e);
        }
    }

    /**
     * 根据64byte的公钥获取PublicKey对象
     *
     * @param pk 代表 64byte的公钥(也可为65byte或68byte,跳过前缀字节).开发者可以从密码机中获取公钥
     * @return SM2公钥 @ if IllegalArgumentException 提供的参数长度不是64、65或68byte
     */
    public static PublicKey buildPublicKey(byte[] pk) {
        // For example, a 65-byte key drops byte 0 and keeps bytes 1 to 64, and a 68-byte key drops
        // its first four bytes. A null array fails with a NullPointerException at pk.length.
        byte[] bs = new byte[64];
        if (pk.length == 64) {
            System.arraycopy(pk, 0, bs, 0, 64);
        } else if (pk.length == 65) {
            System.arraycopy(pk, 1, bs, 0, 64);
        } else if (pk.length == 68) {
            System.arraycopy(pk, 4, bs, 0, 64);
        } else {
            throw new IllegalArgumentException("Illegal param with publicKey");
        }

        return build64PublicKey(bs);
    }

    /**
     * Returns null when the file does not exist, or when reading or parsing fails; in either case
     * the problem is only printed.
     */
    public static PublicKey getPublicKeyForCer(String path) {
        PublicKey publicKey = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                // 读取公钥证书
                FileInputStream in = new FileInputStream(file);

                // Security.addProvider does nothing when a provider with the same name is already
                // installed, so repeated calls do not pile up providers.
                Security.addProvider(new WstBouncyCastleProvider());
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "WST");
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(in);

                publicKey = certificate.getPublicKey();
            } else {
                System.out.println("file is not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * 解析cer证书数据
     *
     * @param cert 证书数据
     * @return 证书中的公钥
     */
    public static PublicKey getPublicKeyForCer(byte[] cert) {
        // Unlike the path variant, a parse failure is thrown as an IllegalArgumentException with
        // the cause instead of being returned as null.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(cert);

            Security.addProvider(new WstBouncyCastleProvider());
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "WST");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(in);
            PublicKey publicKey = certificate.getPublicKey();
            return publicKey;
        } catch (Exception e) {
            throw new IllegalArgumentException("can not parse the publicKey with the cert", e);
        }
    }

    /**
     * 用于将公钥转换成二进制数据
     */
    public static byte[] SM2PublicKey2Bytes(PublicKey publicKey) {
        SM2RefPublicKey pubKey = DataConverUtil.PublicKey2Ref(publicKey);
        pubKey = CommonUtil.SM2Key512to256(pubKey);
        // A null result from the narrowing step is reported as an HSMException.
        if (null == pubKey) {
            throw new HSMException("format PublicKey object error");
        }

        return pubKey.getBytes();
    }

    /**
     * DER格式解码公钥
     */
    public static byte[] decodePublicKeyDer(byte[] pkEncode) {
        DLSequence seq;
        try {
            // The cast assumes the top-level element is a DL sequence, and any other type fails
            // with a ClassCastException. Only an IOException is wrapped, into an HSMException that
            // carries the input as hex.
            seq = (DLSequence) DERSequence.fromByteArray(pkEncode);
        } catch (IOException e) {
            throw new HSMException("decode pk fail,pk:[" + ByteArrayUtil.toHexString(pkEncode) + "]");
        }
        // Element 1 is taken as the bit string that holds the key point; element 0 is not
        // inspected.
        DERBitString pk = (DERBitString) seq.getObjectAt(1);
        byte[] context = pk.getBytes();
        // Skips the leading content byte and splits the rest at the midpoint. For 65 content
        // bytes, 65 / 2 + 1 = 33, so the ranges are [1, 33) and [33, 65), giving 32 bytes each.
        byte[] x = ByteArrayUtil.copyOfRange(context, 1, context.length / 2 + 1);
        byte[] y = ByteArrayUtil.copyOfRange(context, context.length / 2 + 1, context.length);
        int moduleLen = 256;
        // 256 / 4 = 64 bytes, room for two 32-byte coordinates. Longer input makes put throw a
        // BufferOverflowException, and shorter input leaves trailing zeros.
        ByteBuffer bf = ByteBuffer.allocate(moduleLen / 4);
        bf.put(x);
        bf.put(y);
        bf.flip();
        // array() returns the whole backing array whatever flip did, so the result always has 64
        // bytes.
        byte[] result = bf.array();
        return result;
    }

}

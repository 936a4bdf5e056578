/*
 * Converts SM2 and 384-bit ECC signatures between a DER SEQUENCE of two INTEGERs (r, s) and a flat
 * r||s byte array. Both constants share the same logic. They differ only in the fixed half width
 * used when decoding: 32 bytes for Sm2Asn1SignEncoding and 48 for Ecc384Asn1SignEncoding.
 * encodeData splits its input in half, while decodeData places each integer in a fixed-width slot
 * of the result.
 */
package com.brineza.security.cryptography.encodings;

import com.brineza.bouncycastle.asn1.ASN1Encodable;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * <strong>描述：</strong>签名数据的结构编码
 * <p>
 * <strong>功能：</strong>用于处理签名接口中对签名数据结构的封装、解封装
 * <p>
 */

public interface SignEncoding extends Encoding{
    public static final SignEncoding Sm2Asn1SignEncoding = new SignEncoding() {
        private final String encodingName = "Sm2SignAsn1Encoding";
        private final int originDataLen = 64;

        @Override
        public byte[] decodeData(byte[] data) throws BrinezaCryptographyException {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            // getValue().toByteArray() yields the minimal signed form, so its length can differ
            // from 32, for example 33 bytes when a leading zero byte is added for a set top bit;
            // the copy calls pass both that source length and the 32-byte slot width.
            byte[] r = ((ASN1Integer)seq.getObjectAt(0)).getValue().toByteArray();
            byte[] s = ((ASN1Integer)seq.getObjectAt(1)).getValue().toByteArray();

            // The result is always 64 bytes, with r in bytes 0 to 31 and s in bytes 32 to 63.
            byte[] rst = new byte[32 * 2];
            Util.arrayCopy(r, 0, r.length, rst, 0, 32, 32);
            Util.arrayCopy(s, 0, s.length, rst, 32, 32, 32);

            return rst;
        }

        @Override
        public byte[] encodeData(byte[] data) throws BrinezaCryptographyException {
            // Only evenness is checked, not the 64-byte width decodeData produces. A 10-byte input
            // encodes as two 5-byte integers, and an empty array passes and encodes as SEQUENCE
            // {0, 0}.
            if(data == null || (data.length%2 != 0))
                throw new BrinezaCryptographyException("待编码数据的格式");

            byte[] x = new byte[data.length/2];
            System.arraycopy(data, 0, x, 0, data.length/2);
            byte[] y = new byte[data.length/2];
            System.arraycopy(data, data.length/2, y, 0, data.length/2);

            // Signum 1 reads each half as unsigned, so a half starting with a byte of 0x80 or
            // above stays positive in the DER INTEGER.
            BigInteger bx = new BigInteger(1, x);
            BigInteger by = new BigInteger(1, y);

            try {
                return new DERSequence(new ASN1Encodable[]{new ASN1Integer(bx), new ASN1Integer(by)}).getEncoded();
            }catch (IOException e) {
                throw new BrinezaCryptographyException(e.getMessage());
            }
        }

        @Override
        public String getEncodeName() {
            return encodingName;
        }
    };

    public static final SignEncoding Ecc384Asn1SignEncoding = new SignEncoding() {
        private final String encodingName = "Ecc384SignAsn1Encoding";
        private final int originDataLen = 96;

        @Override
        public byte[] decodeData(byte[] data) throws BrinezaCryptographyException {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            // Same decoding as the SM2 constant but with 48-byte slots, giving a 96-byte r||s
            // result.
            byte[] r = ((ASN1Integer)seq.getObjectAt(0)).getValue().toByteArray();
            byte[] s = ((ASN1Integer)seq.getObjectAt(1)).getValue().toByteArray();

            byte[] rst = new byte[48 * 2];
            Util.arrayCopy(r, 0, r.length, rst, 0, 48, 48);
            Util.arrayCopy(s, 0, s.length, rst, 48, 48, 48);

            return rst;
        }

        @Override
        public byte[] encodeData(byte[] data) throws BrinezaCryptographyException {
            if(data == null || (data.length%2 != 0))
                throw new BrinezaCryptographyException("待编码数据的格式");

            byte[] x = new byte[data.length/2];
            System.arraycopy(data, 0, x, 0, data.length/2);
            byte[] y = new byte[data.length/2];
            System.arraycopy(data, data.length/2, y, 0, data.length/2);

            BigInteger bx = new BigInteger(1, x);
            BigInteger by = new BigInteger(1, y);

            try {
                return new DERSequence(new ASN1Encodable[]{new ASN1Integer(bx), new ASN1Integer(by)}).getEncoded();
            }catch (IOException e) {
                throw new BrinezaCryptographyException(e.getMessage());
            }
        }

        @Override
        public String getEncodeName() {
            return encodingName;
        }
    };
}

/*
 * Converts SM2 encrypted data between two forms. One is a DER SEQUENCE of two INTEGER coordinates
 * and two OCTET STRINGs, holding the hash and the ciphertext. The other is the flat layout
 * described below. decodeData goes from DER to the flat bytes, and encodeData goes back, each
 * reading the offsets the other writes.
 */
package com.brineza.security.cryptography.encodings;

import com.brineza.bouncycastle.asn1.ASN1Encodable;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.DEROctetString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.io.IOException;

/**
 * <strong>描述：</strong>密文数据的结构编码
 * <p>
 * <strong>功能：</strong>用于处理私钥加解密接口中对密文数据结构的封装、解封装
 * <p>
 */

public interface EncEncoding extends Encoding {
	public static final EncEncoding Sm2Asn1Encoding =
			new EncEncoding() {
				private final String EncodingName = "Sm2EncAsn1Encoding";
	
				@Override
				public byte[] decodeData(byte[] data) throws BrinezaCryptographyException {
					// Element order is fixed. Input that is not a sequence, or has missing or
					// differently typed elements, fails here or at the casts below with an
					// unchecked exception rather than BrinezaCryptographyException.
					ASN1Sequence s = ASN1Sequence.getInstance(data);
	
					byte[] x = ((ASN1Integer) s.getObjectAt(0)).getValue().toByteArray();
					byte[] y = ((ASN1Integer) s.getObjectAt(1)).getValue().toByteArray();
					byte[] hash = ((DEROctetString) s.getObjectAt(2)).getOctets();
					byte[] cipher = ((DEROctetString) s.getObjectAt(3)).getOctets();
					byte[] cipherLen = Util.int2ByteArray(cipher.length, false);

					// 布局：x(64) | y(64) | hash(32) | 密文长度(4) | 密文
					byte[] rst = new byte[64 + 64 + 32 + cipher.length + 4];
					Util.arrayCopy(x, 0, x.length, rst, 0, 64, 64);
					Util.arrayCopy(y, 0, y.length, rst, 64, 64, 64);
					Util.arrayCopy(hash, 0, hash.length, rst, 64 * 2, 32, 32);
					Util.arrayCopy(cipherLen, 0, cipherLen.length, rst, 64 * 2 + 32, 4, 4);
					// The ciphertext fills the tail from rst.length - cipher.length, which is
					// offset 164; a 16-byte ciphertext gives a 180-byte result whose ciphertext
					// runs from index 164 to 179.
					Util.arrayCopy(cipher, 0, cipher.length, rst, rst.length - cipher.length, cipher.length, cipher.length);

					return rst;
				}
	
				@Override
				public byte[] encodeData(byte[] data) throws BrinezaCryptographyException {
					byte[] x = new byte[64];
					byte[] y = new byte[64];
					byte[] hash = new byte[32];
					System.arraycopy(data, 0, x, 0, 64);
					System.arraycopy(data, 64, y, 0, 64);
					System.arraycopy(data, 64 * 2, hash, 0, 32);
					// The length read at offset 160 sizes the ciphertext copied from offset 164,
					// so input shorter than 164 plus that length makes System.arraycopy throw.
					int cipherLen = Util.byteArray2Int(data, 64 * 2 + 32 , false);
					byte[] cipherData = new byte[cipherLen];
					System.arraycopy(data, 64 * 2 + 32 + 4, cipherData, 0, cipherLen);

					DERSequence s = new DERSequence(new ASN1Encodable[]{
							new ASN1Integer(x),
							new ASN1Integer(y),
							new DEROctetString(hash),
							new DEROctetString(cipherData)
					});

					try {
						return s.getEncoded();
					}catch (IOException e) {
						throw new BrinezaCryptographyException(e.getMessage());
					}
				}
	
				@Override
				public String getEncodeName() {
					return EncodingName;
				}
			};
}

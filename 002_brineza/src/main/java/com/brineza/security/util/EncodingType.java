package com.brineza.security.util;

/**
 * <b>功能描述： 数据编码类型</b><br>
 * <b>使用场景： 主要用于指定数据的ASN1编码，在生成数字签名时指定数字签名编码格式。签名输入输出形式，签名支持有两种(R,S)结构和ASN1结构，
 * (R,S)结构没有进行ASN1编码，而ASN1结构则是通过ASN1编码</b>
 */

public class EncodingType {
	/**功能描述： ASN1结构没有进行ASN1编码，即直接返回(R,S)结构*/
	public static final String NoEncoding = "NoEncoding";
	/**功能描述： 返回的结果为Seq[R,S]的编码结果*/
	public static final String Sm2SignAsn1Encoding = "Sm2SignAsn1Encoding";
	/**功能描述：密文的编码结果为Sq[x,y,c3,M]*/
	public static final String Sm2EncAsn1Encoding = "Sm2EncAsn1Encoding";
	/**功能描述： ECC签名Asn1结构数据*/
	public static final String Ecc384SignAsn1Encoding = "Ecc384SignAsn1Encoding";
}

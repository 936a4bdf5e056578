/*
 * Maps a KeyTypeEnum to the ciphertext-type code of command 27: KEK gives 1 and ECC gives 2. Any
 * other type throws HSMException with the ILLEGAL_ARGS code, and a null type throws
 * NullPointerException from the switch.
 */
package com.brineza.pboc.convertor;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.ErrorMsgEnum;
import com.brineza.pboc.hsm.constants.KeyTypeEnum;

/**
 * 密钥类型转换
 */
public class KeyTypeConvert {

	/**
	 * 保护会话密钥的密钥类型 转为 生成会话密钥指令(27)的密钥密文类型：1 KEK加密，2 SM2公钥加密
	 * @param keyType 密钥类型
	 * @return 密钥密文类型
	 */
	public static int convert2GenerateKeyType(KeyTypeEnum keyType) {
		switch (keyType) {
		case HSM_KEY_TYPE_KEK:
			return 1;
		case HSM_KEY_TYPE_ECC:
			return 2;
		default:
			throw new HSMException(ErrorMsgEnum.ILLEGAL_ARGS.getCode(),
					ErrorMsgEnum.ILLEGAL_ARGS.getErrorMsg() + ": unsupported key type " + keyType);
		}
	}
}

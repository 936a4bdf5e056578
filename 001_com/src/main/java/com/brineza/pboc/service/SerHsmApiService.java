package com.brineza.pboc.service;

import com.brineza.pboc.hsm.constants.KeyTypeEnum;
import com.brineza.pboc.hsm.constants.ProtectedBlobFormatEnum;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2CipherFormatEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2PublicKeyFormatEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2SignatureFormatEnum;
import com.brineza.pboc.hsm.entity.Sm2KeyPairs;
import com.brineza.pboc.hsm.entity.request.Sm2PublicKeyRequestEntity;
import com.brineza.pboc.hsm.entity.response.KeyCapacityEntity;
import com.brineza.pboc.hsm.entity.response.SymKeyEntity;
import com.brineza.pboc.mina.client.Client;

import java.util.List;

/**
 * hsm service
 */
public interface SerHsmApiService {

    /**
     * 1. 用户提供公钥，对指定数据进行加密
     * @param publicKey 外部加密公钥
     * @param data 待加密数据
     * @param cipherFormat 加密数据结构
     * @param client 密码机通道
     * @return cipherFormat 结构的SM2加密数据
     */
    byte[] sm2ExternalPublicKeyEnc(Sm2PublicKeyRequestEntity publicKey,
                                   byte[] data, Sm2CipherFormatEnum cipherFormat, Client client);

    /**
     * 2. 使用指定索引的内部公钥，对指定数据进行加密
     * @param keyIndex
     * @param data
     * @param cipherFormat
     * @param client
     * @return
     */
    byte[] sm2InternalPkIndexEnc(int keyIndex, byte[] data,
                                 Sm2CipherFormatEnum cipherFormat, Client client);

    /**
     * 3. 通过索引指定密钥对中的私钥，对数据进行解密
     * @param keyIndex
     * @param cipher
     * @param cipherFormat
     * @param client
     * @return
     */
    byte[] sm2InternalSkIndexDec(int keyIndex, byte[] cipher,
                                 Sm2CipherFormatEnum cipherFormat, Client client);

    /**
     * 4. 用户提供私钥，对加密数据进行解密
     * @param privateKey
     * @param cipher
     * @param cipherFormat
     * @param client
     * @return
     */
    byte[] sm2ExternalPrivateKeyDec(byte[] privateKey, byte[] cipher,
                                    Sm2CipherFormatEnum cipherFormat, Client client);

    /**
     * 5. 通过密钥对中私钥的索引号，对数据进行数字签名
     * @param keyIndex
     * @param password
     * @param data
     * @param signatureFormat
     * @param client
     * @return
     */
    byte[] sm2InternalSkIndexSign(int keyIndex, String password, byte[] data,
                                  Sm2SignatureFormatEnum signatureFormat, Client client);

    /**
     * 6. 通过密钥对中公钥的索引号，对签名数据进行验签
     * @param keyIndex
     * @param signature
     * @param data
     * @param client
     * @return
     */
    boolean sm2InternalPkIndexVerify(int keyIndex, byte[] signature, byte[] data, Client client);

    /**
     * 7. 生成sm2公私密钥对
     * @param publicKeyFormat 公钥结构，当前未使用
     * @param client
     * @return 返回Sm2KeyPairs实体，包含公钥，私钥
     */
    Sm2KeyPairs hsmSM2GenerateKeyPair(Sm2PublicKeyFormatEnum publicKeyFormat, Client client);

    /**
     * 8. 使用指定的SM2私钥对指定消息进行签名
     * @param data 待签名消息
     * @param privateKey 私钥，该私钥必须是属于SM2非对称算法
     * @param client
     * @return 签名结果
     */
    byte[] hsmSm2SignByPrivateKey(byte[] data, byte[] privateKey, Client client);

    /**
     * 9. 使用指定的SM2公钥验证签名
     * @param publicKey 公钥
     * @param signature 待验证签名
     * @param data 被签名的数据
     * @param client
     * @return 验签结果
     */
    boolean hsmSM2ExternalVerify(Sm2PublicKeyRequestEntity publicKey,
                                 byte[] signature, byte[] data, Client client);

    /**
     * 10. 使用合成国密sm3杂凑方式
     *     外部公钥对（PK，userId，Msg）进行杂凑。相关计算公式如下：
     *     Z=SM3(ENTLA∥userId∥a∥b∥xG∥yG∥xA∥yA)
     *     M=Z∥Msg
     *     e=SM3（M），其中Msg为任意长度的消息，在不同的应用中可能有不确定格式。
     * @param userId
     * @param publicKey
     * @param data
     * @param client
     * @return
     */
    byte[] hsmSM2PkWithSm3Hash(Sm2PublicKeyRequestEntity publicKey,
                               byte[] userId, byte[] data, Client client);
    /**
     * 11. 使用合成国密sm3杂凑方式
     *     内部公钥对（PK，userId，Msg）进行计算杂凑。相关计算公式如下：
     *     Z=SM3(ENTLA∥userId∥a∥b∥xG∥yG∥xA∥yA)
     *     M=Z∥Msg
     *     e=SM3（M），其中Msg为任意长度的消息，在不同的应用中可能有不确定格式。
     * @param publicKeyIndex sm2内部公钥索引
     * @param userId
     * @param data
     * @param client
     * @return
     */
    byte[] hsmSM2PkIndexWithSm3Hash(int publicKeyIndex, byte[] userId, byte[] data,
                                    Client client);

    /**
     * 12. 授予私钥访问权
     *     目前authKey以明文输入
     * @param keyIndex
     * @param authKey
     * @param client
     * @return
     */
    boolean getPrivateKeyAccessRight(int keyIndex, String authKey, Client client);

    /**
     * 13. 释放私钥访问权
     * @param keyIndex sm2内部密钥对索引
     * @param client
     * @return
     */
    boolean releasePrivateKeyAccessRight(int keyIndex, Client client);

    /**
     * 14. 初始化一个杂凑运算
     *
     * @param nArithmetic 国密算法
     * @param aloMode 模式
     * @param keyIndex 内部sm2公钥索引，为0表示使用外部公钥进行运算
     * @param publicKey 外部公钥
     * @param userID userID
     * @param client
     * @return 杂凑运算上下文
     */
    byte[] hashInit(int nArithmetic, int aloMode, int keyIndex, byte[] publicKey,
                           byte[] userID, Client client);

    /**
     * 15. 向一个杂凑运算输入待运算的数据段
     * @param deviceId 杂凑运算上下文
     * @param singleData 数据块
     * @param client
     * @return true | false
     */
    boolean hashUpdate(byte[] deviceId, byte[] singleData, Client client);

    /**
     * 16. 完成一个杂凑运算
     *
     * @param deviceId 杂凑运算上下文
     * @param client
     * @return 杂凑结果
     */
    byte[] hashFinal(byte[] deviceId, Client client);

    /**
     * 24. 产生指定长度的随机数
     *
     * @param length 随机数长度
     * @param client
     * @return 随机数据
     */
    byte[] generateRandom(int length, Client client);


    /**
     * 25. 初始化一个跨会话的杂凑运算。
     * 以pucSecKey为key，杂凑算法为algId，pucIV可以为空。
     *
     * @param pucSecKey 密钥
     * @param client
     * @return context hash sessionId
     */
    byte[] hashCrossSessionInit(int algId, byte[] kek, Sm2PublicKeyRequestEntity publicKey,
                              String userId, byte[] pucSecKey, byte[] pucIV, Client client);

    /**
     * 39. 对数据进行指定杂凑算法运算的数据块更新。
     *
     * @param context hash sessionId
     * @param data 数据块
     * @param client
     * @return
     */
    byte[] hashCrossSessionUpdate(byte[] context, byte[] data, Client client);

    /**
     * 40. 完成对数据进行指定杂凑算法运算。
     * 输出最终杂凑结果。
     *
     * @param context hash sessionId
     * @param client
     * @return 杂凑输出
     */
    byte[] hashCrossSessionFinal(byte[] context, Client client);

    /**
     * 使用SM3进行HMAC杂凑
     *
     * @param data 待运算的数据
     * @param kek 密钥句柄
     * @param authKey 密钥
     * @param client
     * @return
     */
    byte[] hmacSM3Hash(byte[] data, byte[] kek, byte[] authKey, Client client);

    /**
     * 27. 对称加密运算
     *     单次运算，不需要初始化，传入key，iv与 data，算法 即可
     * @param key
     * @param algId
     * @param iv 初始向量
     * @param plain 待加密数据
     * @param client
     * @return 加密数据
     */
    byte[] hsmSingleSymEnc(byte[] key, int algId, byte[] iv, byte[] plain, Client client);

    /**
     * 28. 对称解密运算
     *     单次运算，不需要初始化，传入key，iv与 data，算法 即可
     * @param key
     * @param algId
     * @param iv 初始向量
     * @param cipher 待解密数据
     * @param client
     * @return 解密数据
     */
    byte[] hsmSingleSymDec(byte[] key, int algId, byte[] iv, byte[] cipher, Client client);

    /**
     * 对称加密运算
     *
     * @param key
     * @param algid
     * @param iv
     * @param plain
     * @param client
     * @return
     */
    byte[] hsmSymEnc(byte[] key, int algid, byte[] iv, byte[] plain, Client client);

    /**
     * 对称解密运算
     *
     * @param key
     * @param algid
     * @param iv
     * @param cipher
     * @param client
     * @return
     */
    byte[] hsmSymDec(byte[] key, int algid, byte[] iv, byte[] cipher, Client client);


    /**
     * 10. 转换数字信封中的sm2密钥对到使用对称密钥加密的格式
     *
     * @param sm2EnvelopedKeyFormat 数字信封格式
     * @param cipher_sm2_struct 密钥句柄
     * @param algId
     * @param padId
     * @param pumIV
     * @param pumData
     * @param client
     * @return List<byte[]>
     */

    List<byte[]> hsmTranslateSM2KeyPairs(ProtectedBlobFormatEnum sm2EnvelopedKeyFormat,
                                         byte[] cipher_sm2_struct, SymAlgIDEnum algId, SymPaddingTypeEnum padId,
                                         byte[] pumIV, byte[] pumData, Client client);


    /**
     * 11. 生成指定长度的对称会话密钥，返回密钥句柄与密钥密文
     * 
     * @param bits
     * @param type
     * @param index
     * @param client
     * @return SymKeyEntity {keyHandle| keyCipher}
     */
    SymKeyEntity hsmGenerateKey(int bits, KeyTypeEnum type, int index, Client client);

    /**
     * 12. 导入明文会话密钥并加密存储, 密钥为swk
     *
     * @param key 需导入的密钥
     * @param client
     * @return swk
     */
    byte[] hsmImportPlainKey(byte[] key, Client client);

    /**
     * 13. 导入会话密钥并加密存储
     * 
     * @param keyIndex kek的索引
     * @param key 已加密的会话密钥密钥。明文为Swk
     * @param client
     * @return 会话密钥句柄
     */
    byte[] hsmImportKeyByKek(byte[] key, int keyIndex, Client client);

    /**
     * 14. 导入SM2加密的会话密钥并加密存储
     * 
     * @param keyIndex 密钥的索引
     * @param key 已加密的会话密钥密钥。明文为Swk
     * @param client
     * @return 会话密钥句柄
     */
    byte[] hsmImportKeyBySm2(byte[] key, int keyIndex, Client client);

    /**
     * 15. 销毁密钥句柄
     * 
     * @param keyHandle 待销毁密钥句柄
     * @param client
     * @return true 销毁成功 | false
     */
    boolean hsmDestroyKeyHandle(byte[] keyHandle, Client client);

    /**
     * 16. 导出sm2公钥
     * 
     * @param keyFormat sm2公钥格式
     * @param index 公钥索引
     * @param client
     * @return
     */
    byte[] hsmExportPublicKey(Sm2PublicKeyFormatEnum keyFormat, int index, Client client);

    /**
     * 17. 数据杂凑运算
     * 
     * @param nArithmetic 杂凑算法
     * @param pvKEKIndex sm2公钥索引，为0表示使用外部公钥
     * @param pvSm2PK sm2外部公钥
     * @param pvUserID 用户ID
     * @param bData 数据
     */
    byte[] hsmHash(int nArithmetic, int pvKEKIndex, byte[] pvSm2PK, byte[] pvUserID, byte[] bData, Client client);

    /**
     * 18. 查询设备可存储密钥容量
     * 
     * @param client
     * @return
     */
    KeyCapacityEntity hsmGetKeyCapacity(Client client);

    /**
     * 查询密钥状态
     *
     * @param keyType 密码机密钥类型
     * @param keyIndex keyIndex
     * @param client
     * @return
     */
    byte[] hsmQueryKeyStatus(KeyTypeEnum keyType, int keyIndex, Client client);

}

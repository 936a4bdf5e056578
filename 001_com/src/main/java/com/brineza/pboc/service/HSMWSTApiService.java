package com.brineza.pboc.service;

import com.brineza.bouncycastle.asn1.pkcs.CertificationRequest;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.pboc.hsm.entity.KeyPairs;
import com.brineza.pboc.hsm.entity.Rsa4096KeyPairs;
import com.brineza.pboc.hsm.entity.RsaKeyPairs;
import com.brineza.pboc.hsm.entity.Sm2KeyPairs;
import com.brineza.pboc.hsm.entity.XYPointEntity;
import com.brineza.pboc.hsm.entity.XYPointResEntity;
import com.brineza.pboc.hsm.entity.XYZPointEntity;
import com.brineza.pboc.hsm.entity.response.DispersionKeyEntity;
import com.brineza.pboc.hsm.entity.response.KeyCapacityEntity;
import com.brineza.pboc.hsm.entity.response.SymKeyCipherEntity;
import com.brineza.pboc.hsm.entity.sm9.SM9RefEnvelopedUserKeyPairEntity;
import com.brineza.pboc.mina.client.Client;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Operations on the device take the Client session object as their last argument. hsmOpenSession
 * returns that Client and hsmCloseSession takes it back. Only hsmOpenDevice, hsmCloseDevice,
 * hsmOpenSession and the three public-key conversion methods take no Client. Many methods here are
 * overloads that differ only in parameter types, or in the case of "RSA"/"Rsa" in the name. When
 * adding a method, check that the call a caller writes still resolves to the intended one.
 */
public interface HSMWSTApiService {
    /**
     * 打开加密机设备
     * @return
     */
    boolean hsmOpenDevice();

    /**
     * 打开加密机会话
     * @return
     */
    Client hsmOpenSession();

    /**
     * 关闭加密机设备
     * @return
     */
    boolean hsmCloseDevice();

    /**
     * 关闭加密机会话
     * @param client
     * @return
     */
    boolean hsmCloseSession(Client client);

    /**
     * 检测加密机状态
     * @param client
     * @return
     */
    boolean testHsmStatus(Client client);

    /**
     * 产生随机数
     * @param length
     * @return
     */
    byte[] hsmGenerateRandom(int length, Client client);

    /**
     * 申请内部私钥使用权
     * @param keyIndex
     * @param password
     * @return
     */
    boolean hsmGetPrivateKeyAccessRight(int keyIndex, String password, Client client);

    /**
     * 释放内部私钥使用权
     * @param keyIndex
     * @return
     */
    boolean hsmReleasePrivateKeyAccessRight(int keyIndex, Client client);

    /**
     * 生成RSA密钥对
     * @param keyLen
     * @return KeyPairs
     */
    KeyPairs hsmRSAGenerateKeyPair(int keyLen, Client client);

    /**
     * 生成RSA密钥对
     * @param keyLen
     * @return KeyPairs
     */
    RsaKeyPairs hsmRsaGenerateKeyPair(int keyLen, Client client);

    /**
     * 外部RSA公钥加密
     * @param publicKey RSA公钥
     * @param data 待加密数据
     * @return 密文
     */
    byte[] hsmRSAExternalPublicKeyEnc(PublicKey publicKey, byte[] data, Client client);

    /**
     * 内部RSA公钥加密
     * @param rsaIndex RSA密钥
     * @param data 待加密数据
     * @return 密钥
     */
    byte[] hsmRSAInternalPublicKeyEnc(int rsaIndex, byte[] data, Client client);

    /**
     * 外部RSA私钥解密
     * @param privateKey RSA私钥
     * @param data 待解密数据
     * @return 明文
     */
    byte[] hsmRSAExternalPrivateKeyDec(PrivateKey privateKey, byte[] data, Client client);

    /**
     * 内部RSA私钥解密
     * @param rsaIndex 私钥索引
     * @param data 待解密数据
     * @param password 密码
     * @return 明文
     */
    byte[] hsmRSAInternalPrivateKeyDec(int rsaIndex, byte[] data, String password, Client client);

    /**
     * 生成SM2/ECC密钥对并返回公钥
     * @param keyType 密钥对类型
     * @param keyIndex 待生成密钥的索引
     * @return 密钥对
     */
    KeyPairs hsmSM2GenerateKeyPair(int keyType, int keyIndex, Client client);

    /**
     * 产生SM2密钥对存入加密机并返回公钥备
     * @param keyIndex 生成密钥的存储索引
     * @param password
     * @return 密钥对
     */
    boolean hsmSM2GenerateKeyPair(int keyIndex, String password, Client client);

    /**
     * ECC密钥生成（产生ecc密钥对存入加密机并返回公钥备份）
     * @param keyIndex
     * @param keyType
     * @param password
     * @return
     */
    boolean hsmECCGenerateKeyPair(int keyIndex, int keyType, String password, Client client);

    /**
     * 产生ECC密钥对存入加密机并返回公钥备份
     * @param keyIndex ECC密钥索引
     * @param keyType 算法类型
     * @param password 保护私钥使用的保护密码
     * @param keyLen ECC密钥长度
     * @return 成功返回的密钥具体数据包括公钥密文、公钥、ECC 加密私钥密文，公钥哈希
     */
    List<byte[]> hsmECCGenerateKeyPair(int keyIndex, int keyType, String password, byte[] data, int keyLen, int curveType, Client client);

    /**
     * 产生SM2密钥对存入加密机并返回公钥备份
     * @param keyIndex SM2密钥索引
     * @param password 保护私钥使用的保护密码
     * @param keyLen 密钥长度
     * @param keyType 算法类型
     * @return 成功返回的密钥具体数据包括公钥密文、公钥、加密私钥密文，公钥哈希
     */
    List<byte[]> hsmSM2GenerateKeyPair(int keyIndex, String password, byte[] data, int keyLen, int keyType, Client client);

    /**
     * 获取加密机内存储的SM2/ECC公钥
     * @param index SM2/ECC密钥索引
     * @return 公钥
     */
    PublicKey hsmSM2GetPublicKey(int index, Client client);

    /**
     * 获取SM2/ECC密钥对（引用）
     * @param keyIndex        密钥索引
     * @return
     */
    byte[] hsmSm2GetPublicKeyRef(int keyIndex, Client client);

    /**
     * 获取加密机内存储的RSA公钥
     * @param index RSA密钥索引
     * @return 公钥
     */
    PublicKey hsmRSAGetPublicKey(int index, Client client);

    /**
     * 获取RSA密钥对（引用）
     * @param keyIndex       密钥索引
     * @return
     */
    byte[] hsmRSAGetPublicKeyRef(int keyIndex, Client client);

    /**
     * 使用加密机内部密钥产生RSA数字签名
     * @param index RSA密钥索引
     * @param hashAlg 哈希算法
     * @param data 待签名原文
     * @return 签名值
     */
    byte[] hsmP7RSASign(int index, int hashAlg, byte[] data, Client client);

    /**
     * 产生RSA数字签名
     * @param hashAlgId 哈希算法
     * @param privateKey RSA私钥
     * @param data 数据原文
     * @return 签名值
     */
    byte[] hsmRSAExternalSign(int hashAlgId, PrivateKey privateKey, byte[] data, Client client);
    /**
     * Byte-array overload of external RSA signing; its key is raw bytes rather than a
     * java.security.PrivateKey. Its name differs from hsmRSAExternalSign above only by letter
     * case, just as hsmRsaGenerateKeyPair differs from hsmRSAGenerateKeyPair. The compiler treats
     * these as separate methods, so check the spelling at each call site.
     */
    byte[] hsmRsaExternalSign(int hashAlgId, byte[] privateKey, byte[] data, Client client);

    /**
     * 验证RSA数字签名
     * @param hashAlgId 哈希算法
     * @param publicKey RSA公钥
     * @param data 数据原文
     * @param signature 签名值
     * @return 验证结果
     */
    boolean hsmRSAExternalVerify(int hashAlgId, PublicKey publicKey, byte[] data, byte[] signature, Client client);
    /**
     * Byte-array counterpart of hsmRSAExternalVerify, again told apart only by letter case. Both
     * take data before signature. Both are byte[], so swapping them compiles without complaint.
     */
    boolean hsmRsaExternalVerify(int hashAlgId, byte[] publicKey, byte[] data, byte[] signature, Client client);

    /**
     * 使用加密机内部密钥产生RSA数字签名
     * @param index RSA密钥索引
     * @param hashAlgId 哈希算法
     * @param data 数据原文
     * @param password 密钥密码
     * @return 签名值
     */
    byte[] hsmRSAInternalSign(int index, int hashAlgId, byte[] data, String password, Client client);

    /**
     * 验证加密机内部RSA密钥产生信息的签名
     * @param index RSA密钥索引
     * @param hashAlgId 哈希算法
     * @param data 数据原文
     * @param signature 待验证签名
     * @return 验证结果
     */
    boolean hsmRSAInternalVerify(int index, int hashAlgId, byte[] data, byte[] signature, Client client);

    /**
     * 外部SM2公钥加密
     * @param userId 用户ID
     * @param publicKey 公钥
     * @param data 明文
     * @return 密文
     */
    byte[] hsmSM2ExternalPublicKeyEnc(String userId, PublicKey publicKey, byte[] data, Client client);
    /**
     * Byte-array overload of SM2 external decryption. Unlike the String/PrivateKey overload, it
     * takes no user ID. Its first parameter is named publicKey as it stands.
     */
    byte[] hsmSM2ExternalPrivateKeyDec(byte[] publicKey, byte[] data, Client client);
    /**
     * Byte-array overload of SM2 external encryption. Unlike the overload with a PublicKey, it
     * takes no user ID.
     */
    byte[] hsmSM2ExternalPublicKeyEnc(byte[] publicKey, byte[] data, Client client);
    /**
     * PrivateKey overload of SM2 external decryption; it takes the user ID first, like the
     * encryption overload that takes a PublicKey.
     */
    byte[] hsmSM2ExternalPrivateKeyDec(String userId, PrivateKey privateKey, byte[] data, Client client);

    /**
     * SM2数字签名（SM2外部密钥算签名）
     * @param userId 密钥标记
     * @param privateKey SM2私钥
     * @param data 数据原文
     * @return 签名值
     */
    byte[] hsmSM2ExternalSign(String userId, PrivateKey privateKey, byte[] data, Client client);
    /**
     * Byte-array overload of SM2 external signing with no user ID. Its key parameter is named
     * publicKey as it stands.
     */
    byte[] hsmSM2ExternalSign(byte[] publicKey, byte[] data, Client client);
    /**
     * Argument order here is signature then data. The byte-array overload below takes data then
     * signature. Both arguments are byte[], so passing them in the wrong order still compiles.
     */
    boolean hsmSM2ExternalVerify(String userId, PublicKey publicKey, byte[] signature, byte[] data, Client client);
    /**
     * Byte-array overload of SM2 verification; it takes data before signature, the reverse of the
     * overload above.
     */
    boolean hsmSM2ExternalVerify(byte[] publicKey, byte[] data, byte[] signature, Client client);

    /**
     * 产生SM2密钥对并返回公钥和私钥
     * @return SM2密钥对
     */
    Sm2KeyPairs hsmSM2GenerateKeyPair(Client client);

    /**
     * SM2数字签名（SM2内部密钥算签名）
     * @param userId 用户id
     * @param index 密钥索引
     * @param data 数据原文
     * @param password  内部私钥口令保护码（即保护码）
     * @return 签名值
     */
    byte[] hsmSM2InternalSign(String userId, int index, byte[] data, String password, Client client);

    /**
     * 验证SM2数字签名（SM2内部密钥算签名）
     * @param userId 用户id
     * @param index 密钥索引
     * @param data 待验证数据原文
     * @param signature 待验证签名
     * @return 验证结果
     */
    boolean hsmSM2InternalVerify(String userId, int index, byte[] data, byte[] signature, Client client);

    /**
     * 对称算法数据加密，使用指定密钥(明文密钥)加密数据
     * @param key 加密密钥
     * @param alg 算法类型
     * @param iv 初始化向量
     * @param data 原始数据
     * @return 密文
     */
    byte[] hsmEncrypt(byte[] key,int alg,byte[] iv,byte[] data, Client client);
    /**
     * Same arguments as the hsmEncrypt overload above plus an int flag. The two are told apart
     * only by argument count.
     */
    byte[] hsmEncrypt(byte[] key,int alg,byte[] iv,byte[] data, int flag, Client client);

    /**
     * 对称算法数据解密，使用指定密钥(明文密钥)解密数据
     * @param key 解密密钥
     * @param alg 算法类型
     * @param iv 初始化向量
     * @param data 密文
     * @return 明文
     */
    byte[] hsmDecrypt(byte[] key, int alg,byte[] iv,byte[] data, Client client);

    /**
     * Same arguments as the hsmDecrypt overload above plus an int flag. The two are told apart
     * only by argument count.
     */
    byte[] hsmDecrypt(byte[] key, int alg,byte[] iv,byte[] data, int flag, Client client);

    /**
     * 数字摘要运算
     * @param algID 哈希算法
     * @param keyLen 公钥长度
     * @param publicKey SM2公钥
     * @param userId 用户ID
     * @param data 待摘要数据
     * @return 摘要值
     */
    byte[] hsmHash(int algID, int keyLen, PublicKey publicKey, byte[] userId, byte[] data, Client client);

    /**
     * 产生 RSA密钥并使用IPK加密返回（产生的密钥由用户内部非对称密钥加密保护返回，保护密钥为IPK）
     * @param index IPK索引
     * @param rsaLen 待生成RSA密钥长度
     * @return 成功,私钥密文|失败
     */
    List<Object> hsmRSAGenerateKeyWithIPK(int index, int rsaLen, Client client);

    /**
     * 产生 RSA密钥并使用外部RSA加密返回
     * @param index 待生成RSA密钥的索引
     * @param rsaPublickey RSA公钥
     * @return 成功,公钥|失败
     */
    List<Object> hsmRSAGenerateKeyWithEPK(int index, PublicKey rsaPublickey, Client client);

    /**
     * 使用KEK加密保护输出对称密钥
     * @param alg 对称算法
     * @param kek KEK密钥索引
     * @return
     */
    List<Object> hsmGenerateKeyWithKEK(int alg, int kek, Client client);

    /**
     * 使用KEK加密保护输出对称密钥
     * @param alg 对称算法
     * @param ipkIndex RSA密钥索引
     * @param kek 保护密钥索引
     * @return
     */
    List<Object> hsmGenerateKeyWithKEK(int alg, int ipkIndex, int kek ,Client client);

    /**
     * 导入对称密钥
     * @param keyCipher 对称密钥密文
     * @return 密钥索引
     */
    byte[] hsmImportKey(byte[] keyCipher, Client client);

    /**
     * 使用加密机内部的RSA私钥解密对称密钥
     * @param keyIndex 私钥索引
     * @param keyCipher 对称密钥密文
     * @return 密钥索引
     **/
    byte[] hsmRSAImportKeyWithISK(int keyIndex, byte[] keyCipher, Client client);

    /**
     * 使用加密机内部的SM2私钥解密对称密钥
     * @param keyIndex 私钥索引
     * @param keyCipher 对称密钥密文
     * @return 密钥索引
     */
    byte[] hsmSM2ImportKeyWithISK(int keyIndex, byte[] keyCipher, Client client);

    /**
     * 使用密钥加密密钥导入对称密钥
     * @param keyIndex KEK密钥索引
     * @param keyCipher 对称密钥密文
     * @return 密钥索引
     */
    byte[] hsmImportKeyWithKEK(int keyIndex, byte[] keyCipher, Client client);

    /**
     * Overload of hsmImportKeyWithKEK with an extra containerIndex before the Client. Callers pick
     * between the two by argument count.
     */
    byte[] hsmImportKeyWithKEK(int keyIndex, byte[] keyCipher, int containerIndex, Client client);

    /**
     * 使用RSA公钥加密返回对称密钥(仅用于对称密钥)
     * @param rsaIndex RSA密钥索引
     * @param publicKey RSA公钥
     * @param data 待加密对称密钥
     * @return 对称密钥密文
     */
    byte[] hsmRSAExchangeDigitEnvelope(int rsaIndex, PublicKey publicKey, byte[] data, Client client);

    /**
     * 产生 SM2密钥 并用位置为IPK加密的私钥返回（用于会话密钥及内部保存的密钥）产生的密钥由用户内部非对称密钥加密保护返回
     * @param keyIndex 生成密钥索引
     * @param keyLen 密钥数量
     * @return null失败  成功:密钥信息
     */
    List<Object> hsmSM2GenerateKeyWithIPK(int keyIndex, int keyLen, Client client);

    /**
     * 产生SM2密钥并用指定位置的公钥加密返回（用于会话密钥等）产生的密钥由用户非对称密钥加密保护返回
     * @param keyIndex 生成密钥索引
     * @param keyLen 密钥数量
     * @param publicKey SM2公钥
     * @return 密钥信息
     */
    List<Object> hsmSM2GenerateKeyWithEPK(int keyIndex, int keyLen, PublicKey publicKey, Client client);

    /**
     * 产生 SM2国密非对称密钥的密钥协商参数并返回到外部
     * @param keyLen        生成的密钥长度
     * @param keyIndex     协商密钥句柄
     * @param userID    用户id
     * @return 协商信息
     */
    List<Object> hsmSM2GenerateAgreementData(int keyLen, int keyIndex, byte[] userID, Client client);

    /**
     * 使用外部公私钥产生 SM2的密钥
     * @param keyLen 需要产生的密钥
     * @param userID 计算方用户编码
     * @param userID2 对称方用户编码
     * @param publicKeyA 计算方公钥
     * @param publicKeyB 对称方公钥
     * @return
     */
    byte[] hsmSM2GenerateKey(int keyLen, byte[] userID,byte[] userID2, PublicKey publicKeyA, PublicKey publicKeyB, Client client);


    /**
     * 产生 SM2点密钥协商参数并计算出密钥值
     * @param keyIndex 生成密钥的协商句柄
     * @param keyLen 协商密钥对象密钥的长度
     * @param userIDa 计算密钥对象A的密钥标识
     * @param userID 计算密钥对象B的密钥标识
     * @param publicKeyB 计算密钥对象B的公钥
     * @return 密钥协商参数和协商密钥
     */
    List<Object> hsmSM2GenerateAgreementDataAndKey(int keyIndex, int keyLen, byte[] userIDa, byte[] userID, PublicKey publicKeyB, PublicKey privateKeyB, Client client);

    /**
     * SM2点密钥算法-产生数字信封
     * @param keyIndex 密钥索引
     * @param hashAlg 哈希算法
     * @param publicKey 外部SM2公钥
     * @param M0 待加密的用户数据明文
     * @return 密文
     */
    byte[] hsmSM2ExchangeDigitEnvelope(int keyIndex, int hashAlg, PublicKey publicKey, byte[] M0, Client client);

    /**
     * 对称算法数据MAC运算，使用指定密钥(明文密钥)MAC运算
     * @param key 加密密钥
     * @param alg 算法类型
     * @param iv 初始化向量
     * @param data 原始数据
     * @return MAC值
     */
    byte[] hsmCalculateMAC(byte[] key,int alg,byte[] iv,byte[] data, Client client);

    /**
     * 销毁密钥句柄
     * @param keyIndex
     * @return
     */
    boolean hsmDestoryKey(byte[] keyIndex, Client client);
    /**
     * SM2密钥解密-使用加密机内部密钥对 使用指定索引的SM2密钥对内密文解密
     * @param index 密钥索引
     * @param hashAlg 哈希算法
     * @param C10 1密文
     * @param C2 2密文
     * @return 明文
     */
    byte[] hsmSM2InternalPrivateKeyDec(int index, int hashAlg, String C10, byte[] C2, Client client);

    /**
     * 使用加密机内部对称算法产生密钥密文
     * @param keynum 存储索引
     * @param AlgID 对称算法类型
     * @param keyLen 密钥长度
     * @param index 待传入密钥索引
     * @param pwd 密钥
     * @param key 密钥密文
     * @return
     */
    boolean hsmGenerateKey(int keynum, int AlgID, int keyLen, int index, String pwd, int key, String userId, int flag, int type, Client client);

    /**
     * 数字摘要运算初始化：如是SM2算法，会生成KEY待哈希使用
     * @param AlgID 哈希算法
     * @param PubKeyLen  公钥长度
     * @param UIDLen 用户ID长度
     * @param key sm2公钥
     * @param UID 用户ID用于SM2算法，如果非SM2算法，可以为NULL
     * @return
     */
    byte[] hsmHashInit(int AlgID, int PubKeyLen, int UIDLen, PublicKey key, byte[] UID, Client client);

    /**
     * 数字摘要运算(补充hash结果)
     * @param key 往的key
     * @param data 补充的数据
     * @return
     */
    int hsmHashUpdate(byte[] key, byte[] data, Client client);

    /**
     * 生成hash结果
     * @param key
     * @return
     */
    byte[] hsmHashFinal(byte[] key, Client client);


    /**
     * 删除内部密钥
     * @param keynum 算法类型
     * @param keyIndex 密钥索引
     * @param password  密钥密码
     */
    boolean hsmDeleteInternalKey(int keynum, int keyIndex, String password, Client client);

    /**
     * 产生 使用用户指定的密钥交换参数导出加密机生成的单包密钥信封
     * @param keyCipher 主机密钥密文
     * @return
     */
    byte[] hsmSM2ExportSessionKeyByHandle(byte[] keyCipher, PublicKey sM2ExchengeParam, Client client);

    /**
     * 交叉密钥运算交叉初始化（软交互）
     * @param AlgID 算法类型
     * @param pubKeyLen 公钥长度
     * @param key 公钥
     * @param UIDLen userId长度
     * @param UID userId
     * @param ucKeyIndexA 密钥标识号
     * @return
     */
    byte[] hsmHashCrossSessionInit(int AlgID, byte[] pubKeyLen, PublicKey key, String UIDLen, byte[] UID, byte[] ucKeyIndexA, Client client);

    /**
     * 交叉密钥运交叉更新（补充数据生成hash）
     * @param sessionHandle
     * @param data
     * @return
     */
    byte[] hsmHashCrossSessionUpdate(byte[] sessionHandle, byte[] data, Client client);

    /**
     * 交叉密钥运算交叉最终生成结果
     * @param sessionHandle
     * @return
     */
    byte[] hsmHashCrossSessionFinal(byte[] sessionHandle, Client client);

    /**
     * 交叉密钥运交叉最终生成结果(使用加密机内部密钥加密数据)
     * @param sessionHandle
     * @param index 索引
     * @param algID 算法id
     * @return
     */
    byte[] hsmHashCrossSessionFinalWithIPKECC(byte[] sessionHandle, int index, int algID, Client client);

    /**
     * 使用SM2私钥对数据产生分离式P7签名
     * @param algID hash算法id
     * @param privateKey SM2私钥
     * @param data 签名数据
     * @param hashInput hash输入内容
     * @return
     */
    byte[] hsmSignP7SM2Detach(int algID, PrivateKey privateKey, byte[] data, byte[] hashInput, Client client);

    /**
     * 验证分离式P7签名
     * @param keyIndex 公钥句柄
     * @param data 待验证数据
     * @param signature 签名数据
     * @return 验证结果
     */
    byte[] hsmVerSignP7SM2Detach(byte[] keyIndex, byte[] data, byte[] signature, Client client);

    /**
     * 使用SM2私钥对数据产生分离式P7签名（不做哈希）
     * @param algID hash算法id
     * @param privateKey SM2私钥
     * @param id SM2签名的ID
     * @param data 签名数据
     * @return 签名
     */
    byte[] hsmSignP7SM2DetachNoHash(int algID, PrivateKey privateKey, byte[] id, byte[] data, Client client);

    /**
     * 验证分离式P7签名（不做哈希）
     * @param id SM2验签的ID
     * @param data 验签数据
     * @param signature 签名
     * @return
     */
    byte[] hsmVerSignP7SM2DetachNoHash(byte[] id, byte[] data, byte[] signature, Client client);

    /**
     * SM2密钥解密-使用加密机内部密钥对 使用指定索引的SM2密钥对内密文解密
     * @param sm2Index 密钥对索引
     * @param C10 1密文
     * @param C2 2密文
     * @return 明文
     */
    byte[] hsmSM2InternalPrivateKeyDec(int sm2Index, String C10, byte[] C2, Client client);

    /**
     * SM2密钥加密-使用加密机内部密钥对
     * @param id SM2密钥对算法ID
     * @param sm2Index 密钥索引
     * @param plainByte 数据明文
     * @return
     */
    byte[] hsmSM2InternalPublicKeyEnc(String id, int sm2Index, int bitLen, byte[] plainByte, Client client);

    /**
     * SM2密钥加密-使用加密机内部密钥对
     * @param sm2Index 密钥索引
     * @param plainByte 数据明文
     * @return 密文
     */
    byte[] hsmSM2InternalPublicKeyEnc(int sm2Index, byte[] plainByte, Client client);

    /**
     * 转换证书或公钥信息中的公钥为ASN1公钥
     * @param binCert 公钥
     * @param algID 算法标识
     * @return
     */
    SubjectPublicKeyInfo getSubjectPublicKeyFromPKByteArray(byte[] binCert, int algID);

    /**
     * 生成公钥
     * @param subjectPublicKeyInfo 公钥结构
     * @param algID 算法标识
     * @return
     */
    PublicKey getPublicKeyFromSPK(SubjectPublicKeyInfo subjectPublicKeyInfo, int algID);


    /**
     * 生成公钥
     * @param binCert 公钥
     * @param algID 算法标识
     * @return
     */
    PublicKey getPublicKeyFromPKByteArray(byte[] binCert, int algID);

    /**
     * 产生密钥并使用随机数生成密钥对数字摘要计算
     * @param algID
     * @param keyIndex
     * @param pubKey
     * @param userID
     * @return
     */
    byte[] hsmHashSP(int algID, Integer keyIndex, byte[] pubKey, String userID, byte[] rand, byte[] cipherKeyPairEntity, byte[] extraData, Client client);

    /**
     * 基于外部IBK的SM9产生密钥信封
     * @param alg
     * @param pubK
     * @param keyIndex
     * @param randID
     * @param priAuthID
     * @param ibk
     * @return
     */
    List<byte[]> hsmGenerateKeyPairIBK(int alg, int pubK, int keyIndex, byte[] randID, byte[] priAuthID, byte[] ibk, Client client);

    /**
     * 基于内部IBK的SM9产生密钥信封并存储
     * @param ibkIndex
     * @param pubK
     * @param keyIndex
     * @param randID
     * @param priAuthID
     * @param password
     * @return
     */
    byte[] hsmGenerateKeyPairEnvelopIBK(int ibkIndex, int pubK, int keyIndex, byte[] randID, byte[] priAuthID, byte[] password, Client client);

    /**
     * 基于内部IBK的SM9数字签名
     * @param ibkIndex
     * @param keyIndex
     * @param data
     * @param certID
     * @return
     */
    byte[] hsmSM2InternalSignIBK(int ibkIndex, int keyIndex, byte[] data, byte[] certID, Client client);

    /**
     * 基于内部IBK的验证SM9数字签名
     * @param ibkIndex
     * @param keyIndex
     * @param certID
     * @param message
     * @param signature
     * @return
     */
    boolean hsmSM2InternalVerifyIBK(int ibkIndex, int keyIndex, byte[] certID, byte[] message, byte[] signature, Client client);

    /**
     * 基于外部IBK的SM9数字签名
     * @param ibkIndex
     * @param pubIBK
     * @param prienv
     * @param certID
     * @return
     */
    byte[] hsmSM2ExternalSignIBK(int ibkIndex, byte[] pubIBK, byte[] prienv, byte[] certID, Client client);

    /**
     * 基于外部IBK的验证SM9数字签名
     * @param ibkIndex
     * @param pubIBK
     * @param certID
     * @param signature
     * @param verifyData
     * @return
     */
    boolean hsmSM2ExternalVerifyIBK(int ibkIndex, byte[] pubIBK, byte[] certID, byte[] signature, byte[] verifyData, Client client);

    /**
     * 创建文件
     * @param filename
     * @param filesize
     * @return
     */
    boolean hsmCreateFile(byte[] filename, int filesize, Client client);

    /**
     * 写文件
     * @param filename
     * @param data
     * @return
     */
    boolean hsmWriteFile(byte[] filename, byte[] data, Client client);

    /**
     * 读文件
     * @param filename
     * @return
     */
    byte[] hsmReadFile(byte[] filename, int fileOffset, int fileSize, Client client);

    /**
     * 删除文件
     * @param filename
     * @return
     */
    boolean hsmDeleteFile(byte[] filename, Client client);

    /**
     * SM2密钥导入 - 加密机按照GMT1618-2019导入SM2密钥
     * @param id
     * @param keyIndex
     * @param bits
     * @param pwLen
     * @param pw
     * @param data
     * @return
     */
    boolean hsmImportSM2WithGMT1618(String id, int keyIndex, int bits, int pwLen, String pw, byte[] data, Client client);

    /**
     * SM2密钥导出 - 加密机按照GMT1618-2019导出或备份SM2密钥
     * @param id
     * @param index
     * @param keyLen
     * @param type
     * @param oldPwd
     * @return
     */
    byte[] hsmExportSM2WithGMT1618Internal(String id, int index, int keyLen, int type, String oldPwd, Client client);

    /**
     * SM2密钥对导出 - 加密机按照GMT1618-2019导出或备份SM2密钥
     * @param userID
     * @param index
     * @param bits
     * @param certData
     * @return
     */
    byte[] hsmExportSM2WithGMT1618External(String userID, int index, int bits, byte[] certData, Client client);

    /**
     * 导入SM2密钥对
     * @param id
     * @param index
     * @param bits
     * @param oldPwd
     * @param data
     * @return
     */
    boolean hsmImportSM2WithGMT0009(String id, int index, int bits, String oldPwd, byte[] data, Client client);

    /**
     * 导出SM2密钥
     * @param id
     * @param index
     * @param bits
     * @param randData
     * @return
     */
    byte[] hsmExportSM2WithGMT0009Internal(String id, int index, int bits, String randData, Client client);

    /**
     * 导出SM2密钥对 #加密机按照GMT0009-2012导出加密机内部SM2密钥和用外部SM2公钥做保护
     * @param id
     * @param index
     * @param pubKey
     * @param client
     * @return
     */
    byte[] hsmExportSM2WithGMT0009External(String id, int index, byte[] pubKey, Client client);

    /**
     * SM2内部签名（使用加密机内部密钥产生SM2签名数据）
     * @param data1
     * @param client
     * @return
     */
    byte[] hsmSM2InternalSignEx(byte[] data1, Client client);

    /**
     * SM2外部验签（使用外部公钥验证SM2签名数据）
     * @param message
     * @param signature
     * @param pubKey
     * @param client
     * @return
     */
    boolean hsmSM2ExternalVerifyEx(byte[] message, byte[] signature, PublicKey pubKey, Client client);

    /**
     * 使用密钥句柄导入对称密钥
     * @param inPut
     * @param hv
     * @param pad
     * @param client
     * @return
     */
    byte[] hsmImportKeyByKeyHandle(byte[] inPut, int hv, byte[] pad, Client client);

    /**
     * 使用密钥句柄生成对称密钥 - 为已存在的keyIndex密钥产生经过密钥句柄加密保护的对称密钥，不存储密钥，直接返回
     * @param keyIndex
     * @param pri
     * @param keyLen
     * @param client
     * @return
     */
    byte[] hsmGenerateKeyByKeyHandle(int keyIndex, byte[] pri, int keyLen, Client client);

    /**
     * 单包数据密钥转加密
     * @param data
     * @param outKeyIndex
     * @param key
     * @param iv
     * @param algID
     * @param fillType
     * @param aad
     * @return
     */
    byte[] hsmTranslateOnePacketDataCipher(byte[] data, int outKeyIndex, byte[] key, byte[] iv, int algID, byte[] fillType, byte[] aad, Client client);

    /**
     * 多包数据密钥转加密
     * @param data
     * @param outKeyIndex
     * @param key
     * @param iv
     * @param algID
     * @param fillType
     * @param aad
     * @return
     */
    byte[] hsmTranslateDataCipher(byte[] data, int outKeyIndex, byte[] key, byte[] iv, int algID, byte[] fillType, byte[] aad, Client client);

    /**
     * 获取指定密钥类型索引的私钥使用权
     * @param type
     * @param keyIndex
     * @param pw
     * @return
     */
    boolean hsmGetPrivateKeyAccessRight(int type, int keyIndex, String pw, Client client);

    /**
     * 释放指定密钥类型索引的私钥使用权
     * @param type
     * @param keyIndex
     * @return
     */
    boolean hsmReleasePrivateKeyAccessRight(int type, int keyIndex, Client client);

    /**
     * 产生 RSA密钥对（引用）
     * @param alg
     * @param keyIndex
     * @param bit
     * @param akey
     * @param digestID
     * @param hashIndex
     * @param pw
     * @param pwlen
     * @return
     */
    Rsa4096KeyPairs hsm4096GenerateRsaKeyPairs(int alg, int keyIndex, int bit, byte[] akey, int digestID, int hashIndex, String pw, int pwlen, Client client);

    /**
     * 产生4096 RSA密钥对存入加密机并返回公钥备份
     * @param keyIndex
     * @return
     */
    KeyPairs hsm4096GenerateRsaKeyPairs(int keyIndex, Client client);

    /**
     * 使用RSA公钥交换对称密钥
     * @param key
     * @param publicKey
     * @return
     */
    byte[] hsmExportKeyHandleWithRsaKey(byte[] key, byte[] publicKey, Client client);

    /**
     * 获取加密机内存储的4096位RSA公钥
     * @param length
     * @return
     */
    PublicKey hsmRSAGet4096PublicKey(int length, Client client);

    /**
     * RSA私钥密文签名
     * @param data
     * @param userC
     * @param keyIndex
     * @param algID
     * @param digstID
     * @param digstLen
     * @param digst
     * @param iv
     * @param client
     * @return
     */
    byte[] hsmRsaSkCipherSign(byte[] data, boolean userC, int keyIndex, int algID, int digstID, int digstLen, byte[] digst, byte[] iv, Client client);

    /**
     * RSA私钥密文解密
     * @param data
     * @param userC
     * @param keyIndex
     * @param algID
     * @param digst
     * @param iv
     * @param client
     * @return
     */
    byte[] hsmRsaSkCipherDec(byte[] data, int userC, int keyIndex, int algID, byte[] digst, byte[] iv, Client client);

    /**
     * 使用外部公钥对数据加密
     * @param curveType
     * @param pubKey
     * @param data
     * @param client
     * @return
     */
    byte[] hsmECCExternalPublicKeyEnc(int curveType, byte[] pubKey, byte[] data, Client client);

    /**
     * 使用外部私钥对数据解密
     * @param cueveType
     * @param prikey
     * @param data
     * @param client
     * @return
     */
    byte[] hsmECCExternalPrivateKeyDec(int cueveType, byte[] prikey, byte[] data, Client client);

    /**
     * 使用内部公钥对数据加密
     * @param keyIndex
     * @param type
     * @param data
     * @param client
     * @return
     */
    byte[] hsmECCInternalPublicKeyEnc(int keyIndex, int type, byte[] data, Client client);

    /**
     * 使用内部私钥对数据解密
     * @param keyIndex
     * @param type
     * @param data
     * @param client
     * @return
     */
    byte[] hsmECCInternalPrivateKeyDec(int keyIndex, int type, byte[] data, Client client);

    /**
     * 用外部私钥签名
     * @param type
     * @param prikey
     * @param data
     * @param client
     * @return
     */
    byte[] hsmECCExternalSign(int type, byte[] prikey, byte[] data, Client client);

    /**
     * 验证外部私钥签名
     * @param type
     * @param pubKey
     * @param signD
     * @param signP
     * @param client
     * @return
     */
    boolean hsmECCExternalVerify(int type, byte[] pubKey, byte[] signD, byte[] signP, Client client);

    /**
     * 用内部私钥签名
     * @param keyIndex
     * @param type
     * @param data
     * @param client
     * @return
     */
    byte[] hsmECCInternalSign(int keyIndex, int type, byte[] data, Client client);

    /**
     * 验证内部私钥签名
     * @param keyIndex
     * @param type
     * @param signD
     * @param signP
     * @param client
     * @return
     */
    boolean hsmECCInternalVerify(int keyIndex, int type, byte[] signD, byte[] signP, Client client);

    /**
     * 使用外部证书公钥对数据加密
     * @param pubkeyCert
     * @param pyMsg
     * @return
     */
    byte[] hsmSM2ExternalEncByCert(byte[] pubkeyCert, byte[] pyMsg, Client client);

    /**
     * 使用外部证书公钥验证数据
     * @param pubkeyCert
     * @param signMsg
     * @param signature
     * @return
     */
    boolean hsmSM2ExternalVerifyByCert(byte[] pubkeyCert, byte[] signMsg, byte[] signature, Client client);

    /**
     * Both coordinates are doubles, so passing y before x compiles. Results come back as an
     * XYPointResEntity, the same type hsmXYInverse2 and hsmGetLocationBoundary return.
     */
    XYPointResEntity hsmXYChange2(double x, double y, Client client);

    /**
     * Inverse counterpart of hsmXYChange2, taking x then y.
     */
    XYPointResEntity hsmXYInverse2(double xNew, double yNew, Client client);

    /**
     * Takes only the Client and returns the same XYPointResEntity type as the conversion pair
     * above.
     */
    XYPointResEntity hsmGetLocationBoundary(Client client);

    /**
     * 加密WKB数据
     * @param sourceArray
     * @return
     */
    byte[] hsmEncryptGeometryByWKB(byte[] sourceArray, Client client);

    /**
     * 解密WKB数据
     * @param cipherArray
     * @return
     */
    byte[] hsmDecryptGeometryByWKB(byte[] cipherArray, Client client);

    /**
     * List overload of hsmEncryptGeometryByWKB. A bare null first argument matches both this and
     * the byte[] overload, so the call does not compile until the null is cast to one of the two
     * types.
     */
    List<byte[]> hsmEncryptGeometryByWKB(List<byte[]> sourceList, Client client);

    /**
     * List overload of hsmDecryptGeometryByWKB. As with the encryption pair, a bare null first
     * argument makes the call ambiguous between the two overloads.
     */
    List<byte[]> hsmDecryptGeometryByWKB(List<byte[]> cipherList, Client client);

    /**
     * 数字信封转内部存储
     * @param ktd
     * @param index
     * @param pwlen
     * @param length
     * @param keyHandle
     * @param StartKey
     * @return
     */
    List<byte[]> hsmTranslateSM2KeyPairs(int ktd, byte[] index, int pwlen, int length, byte[] keyHandle, byte[] StartKey, Client client);

    /**
     * 使用指定密钥句柄签名
     * @param keyindex
     * @param swFlag
     * @param length
     * @param keyHandle
     * @param ioData
     * @param client
     * @return
     */
    byte[] hsmSm2SignByExternalPriCipher(byte[] keyindex, int swFlag, int length, byte[] keyHandle, byte[] ioData, Client client);

    /**
     * 使用指定密钥句柄解密
     * @param keyindex
     * @param swFlag
     * @param length
     * @param keyHandle
     * @param ioData
     * @param client
     * @return
     */
    byte[] hsmSm2DecryptByExternalPriCipher(byte[] keyindex, int swFlag, int length, byte[] keyHandle, byte[] ioData, Client client);

    /**
     * 使用指定密钥句柄导出对称密钥
     * @param pucKeyHandle
     * @param keyHandle
     * @param swFlag
     * @param client
     * @return
     */
    byte[] hsmExportKeyWithSessionKey(byte[] pucKeyHandle, byte[] keyHandle, int swFlag, Client client);

    /**
     * 使用密钥句柄转换加密数据
     * @param data
     * @param keyIndex
     * @param outKeyIndex
     * @param ktd
     * @param key
     * @param iv
     * @param inData
     * @return
     */
    byte[] hsmTransEncryptData(byte[] data, int keyIndex, int outKeyIndex, int ktd, byte[] key, byte[] iv, byte[] inData, Client client);

    /**
     * 使用ECC密钥对数据加密协商
     * @param param_is
     * @param param
     * @param client
     * @return
     */
    List<byte[]> hsmAgreementECDHEnc(int param_is, byte[] param, Client client);

    /**
     * 使用ECC密钥对数据解密协商
     * @param keyType
     * @param param
     * @param client
     * @return
     */
    byte[] hsmAgreementECDHDec(int keyType, byte[] param, Client client);

    /**
     * 使用指定密钥句柄导出ECC公钥密文
     * @param popKeyIndex
     * @param swFlag
     * @param bufLen
     * @param tempFile
     * @param client
     * @return
     */
    byte[] hsmExportEccPublicKey(byte[] popKeyIndex, int swFlag, int bufLen, String tempFile, Client client);

    /**
     * 使用指定密钥句柄导出ECC公钥密钥对
     * @param popKeyIndex
     * @param swFlag
     * @param bufLen
     * @param tempFile
     * @param client
     * @return
     */
    List<byte[]> hsmExportEccKeyPair(byte[] popKeyIndex, int swFlag, int bufLen, String tempFile, Client client);

    /**
     * generate cert request
     * @param keyIndex
     * @param swFlag
     * @param client
     * @return
     */
    CertificationRequest generateSm2CertRequest(int keyIndex, String swFlag, Client client);

    /**
     * generate cert request
     * @param keyIndex
     * @param swFlag
     * @param certInfo
     * @param client
     * @return
     */
    CertificationRequest generateSm2CertRequest(int keyIndex, String swFlag, String certInfo, Client client);

    /**
     * generate root cert
     * @param keyIndex
     * @param swFlag
     * @param notBefore
     * @param notAfter
     * @param certInfo
     * @param client
     * @return
     */
    X509Certificate generateSm2RootCert(int keyIndex, String swFlag, Date notBefore, Date notAfter, String certInfo, String certInfo1, Client client);

    /**
     * generate root cert
     * @param keyIndex
     * @param swFlag
     * @param certInfo
     * @param notBefore
     * @param notAfter
     * @param serial
     * @param certInfo1
     * @param client
     * @return
     */
    X509Certificate generateSm2RootCert(int keyIndex, String swFlag, String certInfo, Date notBefore, Date notAfter, String serial, String certInfo1, Client client);

    /**
     * generate cert
     * @param keyIndex
     * @param cert509
     * @param request
     * @param notBefore
     * @param notAfter
     * @param client
     * @return
     */
    X509Certificate generateSm2Cert(int keyIndex, X509Certificate cert509, CertificationRequest request, Date notBefore, Date notAfter, Client client);

    /**
     * generate cert
     * @param keyIndex
     * @param cert509
     * @param keyIndex1
     * @param request
     * @param notBefore
     * @param notAfter
     * @param client
     * @return
     */
    X509Certificate generateSm2Cert(int keyIndex, X509Certificate cert509, String keyIndex1, CertificationRequest request, Date notBefore, Date notAfter, Client client);

    /**
     * 验证证书合法性
     * @param cert
     * @param cert509
     * @param client
     * @return
     */
    boolean verifyCert(X509Certificate cert, X509Certificate cert509, Client client);

    /**
     * Takes x then y. The parameters are named xNew/yNew here and xInit/yInit in hsmXYInverse3, as
     * they stand.
     */
    XYPointResEntity hsmXYChange3(double xNew, double yNew, Client client);

    /**
     * Inverse counterpart of hsmXYChange3, also taking x then y.
     */
    XYPointResEntity hsmXYInverse3(double xInit, double yInit, Client client);

    /**
     * Three-coordinate conversion; its arguments are in x, y, z order.
     */
    XYZPointEntity hsmXYZChange(double xNew, double yNew, double zNew, Client client);

    /**
     * Arguments are in z, x, y order, unlike hsmXYZChange, which takes x, y, z. All three are
     * doubles, so copying the argument order from the forward call compiles but shifts every
     * coordinate.
     */
    XYZPointEntity hsmXYZInverse(double zInit, double xInit, double yInit, Client client);

    /**
     * List form of the two-coordinate conversion; it takes and returns lists of XYPointEntity.
     */
    List<XYPointEntity> hsmXYChangeList(List<XYPointEntity> params, Client client);

    /**
     * List form of the two-coordinate inverse, with the same element type in and out.
     */
    List<XYPointEntity> hsmXYInverseList(List<XYPointEntity> params, Client client);

    /**
     * List form of the three-coordinate conversion; it takes and returns lists of XYZPointEntity.
     */
    List<XYZPointEntity> hsmXYZChangeList(List<XYZPointEntity> params, Client client);

    /**
     * List form of the three-coordinate inverse, with the same element type in and out.
     */
    List<XYZPointEntity> hsmXYZInverseList(List<XYZPointEntity> params, Client client);


    /**
     * Parameters run id, index, bits, oldPwd, then key data, in the same order as
     * hsmImportSM2WithGMT0009.
     */
    boolean hsmSM2ImportKekWithISK(String id, int index, int bits, String oldPwd, byte[] gKeybyISK, Client client);

    /**
     * The index here is a byte[], not the int index most other methods take.
     */
    byte[] hsmGenerateUseSignKey(int type, byte[] index, Client client);

    /**
     * Like hsmGenerateUseSignKey, this takes the index as a byte[].
     */
    byte[] hsmGenerateUseEncKey(int type, byte[] index, Client client);

    /**
     * Takes only a type and the Client.
     */
    byte[] hsmExportSM9SignMastPublicKey(int type, Client client);

    /**
     * Same shape as hsmExportSM9SignMastPublicKey.
     */
    byte[] hsmExportSM9EncMastPublicKey(int type, Client client);

    /**
     * The caller passes an outKey buffer, and the method also returns a byte[].
     */
    byte[] hsmGenSM9UsrSignKey(int index, byte[] lK, int keyType, byte[] outKey, Client client);

    /**
     * Same shape as hsmGenSM9UsrSignKey, with lK2 in place of lK.
     */
    byte[] hsmGenSM9UsrEncKey(int index, byte[] lK2, int keyType, byte[] outKey, Client client);

    /**
     * The peer ID bID_A comes last, after the data.
     */
    byte[] hsmGenSessionKeyWithSM9(int index, int nLen, byte[] data, byte[] bID_A,Client client);

    /**
     * Four int parameters come first (index, keyAlg, kekIndex, keyLen) and then a fifth (type).
     * Passing them in the wrong order still compiles. keyType is a byte[] here, not an int.
     */
    byte[] hsmImportSessionKeyWithSM9(int index, int keyAlg, int kekIndex, int keyLen, int type, byte[] sessionKey, byte[] keyType, Client client);

    /**
     * oldPwd is an int while newPwd is a String, so the two cannot be swapped by accident. The
     * three int parameters between them (type, index, usage) can be swapped and still compile.
     */
    boolean hsmImportSM9UsrKeyPair(int oldPwd, int type, int index, int usage, String newPwd, SM9RefEnvelopedUserKeyPairEntity item, Client client);

    /**
     * The index is an int and keyIndex is a byte[]. After them come three byte[] parameters in a
     * row (keyIndex, B_IDs, sessionKey), which can be swapped and still compile.
     */
    byte[] hsmSM9ExportSessionKeyByHandle(int index, byte[] keyIndex, byte[] B_IDs, byte[] sessionKey, Client client);

    /**
     * Parameters run key, data, then user ID; all three are byte[].
     */
    byte[] hsmSM9ExternalEncrypt(int index, byte[] key, byte[] sData, byte[] usrID, Client client);

    /**
     * The ciphertext C0 comes first here, before the algorithm IDs, unlike most methods, which
     * start with an index.
     */
    byte[] hsmSM9InternalDecrypt(byte[] C0,int hashAlgID, int encAlgID, int bKeyIndex, byte[] B_ID, Client client);

    /**
     * Parameters run index, then length, then the data to sign.
     */
    byte[] hsmSM9InternalSign(int index,int nLen, byte[] sData, Client client);

    /**
     * Parameters run public key, data, signature, then ID. All four are byte[], so their order is
     * checked only at runtime.
     */
    boolean hsmSM9ExternalVerify(byte[] pK2, byte[] sData, byte[] sSignature, byte[] b_ID, Client client);

    /**
     * Takes data before signature, matching hsmSM9ExternalVerify.
     */
    boolean hsmSM9InternalVerify(int index, int nLen, byte[] sData, byte[] sSignature,Client client);

    /**
     * nMod and nType lead, and the peer ID bID_A comes last.
     */
    byte[] hsmGenerateAgreementDataWithSM9(int nMod, int nType, int keyIndex, int nLen, byte[] bID_A, Client client);

    /**
     * Same leading nMod/nType pair as hsmGenerateAgreementDataWithSM9, then the peer ID bID_B and
     * sB.
     */
    byte[] hsmGenerateAgreementKeyWithSM9(int nMod, int nType, int outKeyIndex, int nLen, byte[] bID_B, byte[] sB,Client client);

    /**
     * saltLen is a byte[] rather than an int. keyLen and dataLen are ints that sit apart from the
     * arrays they describe.
     */
    byte[] hsmKDFHashHmacSm3(byte[] saltLen, byte[] salt, byte[] info, byte[] key, int keyLen, int dataLen, byte[] data, Client client);

    /**
     * 使用会话密钥导入ECC密钥对
     * @param pucSessionKey
     * @param DestKeyIndex
     * @param newPW
     * @param PriKeyLen
     * @param EncPriKey
     * @param client
     * @return
     */
    byte[] hsmImportECCKeyPairBySessionKey(byte[] pucSessionKey, int DestKeyIndex, int newPW, String PriKeyLen, byte[] EncPriKey,Client client);

    /**
     * 获取加密机内可用密钥容量
     * @return
     */
    KeyCapacityEntity hsmGetKeyCapacity(Client client);

    /**
     * 密钥状态查询
     * @param keyType
     * @param keyIndex
     * @return
     */
    byte[] hsmQueryKeyStatus(int keyType, int keyIndex, Client client);

    /**
     * 使用rsa密钥对加密
     * @param flag
     * @param lCode
     * @param inBuff
     * @param client
     * @return
     */
    byte[] hsmRsaExternalEnc(int flag, byte[] lCode, byte[] inBuff, Client client);

    /**
     * 使用rsa密钥对解密
     * @param flag
     * @param lCode
     * @param inBuff
     * @param client
     * @return
     */
    byte[] hsmRsaExternalDec(int flag, byte[] lCode, byte[] inBuff, Client client);

    /**
     * 使用内部rsa密钥对加密
     * @param flag
     * @param keyIndex
     * @param inBuff
     * @param client
     * @return
     */
    byte[] hsmRsaInternalEnc(int flag, int keyIndex, byte[] inBuff, Client client);

    /**
     * 使用内部rsa密钥对解密
     * @param flag
     * @param keyIndex
     * @param inBuff
     * @param client
     * @return
     */
    byte[] hsmRsaInternalDec(int flag, int keyIndex, byte[] inBuff, Client client);

    /**
     * 批量产生对称密钥
     * @param keyNum
     * @param keyLen
     * @param protectKek
     * @param publicKeyIndex
     * @param macAlg
     * @param macIv
     * @param protectSymAlg
     * @param protectKdk
     * @param protectAsymAlg
     * @param protectPublicKey
     * @param client
     * @return
     */
    List<SymKeyCipherEntity> hsmBatchGenerateKey(int keyNum, int keyLen, byte[] protectKek, int publicKeyIndex, Integer macAlg, byte[] macIv, Integer protectSymAlg, byte[] protectKdk, Integer protectAsymAlg, byte[] protectPublicKey, Client client);

    /**
     * 批量对称密钥转加密
     * @param keyCiphers
     * @param protectKek
     * @param decKekAlg
     * @param publicKeyIndex
     * @param macAlg
     * @param macIv
     * @param protectSymAlg
     * @param protectKdk
     * @param protectAsymAlg
     * @param protectPublicKey
     * @param client
     * @return
     */
    List<SymKeyCipherEntity> hsmBatchTransferKey(List<SymKeyCipherEntity> keyCiphers, byte[] protectKek, int decKekAlg, int publicKeyIndex, Integer macAlg, byte[] macIv, Integer protectSymAlg, byte[] protectKdk, Integer protectAsymAlg, byte[] protectPublicKey, Client client);

    /**
     * Four byte[] parameters sit next to each other (keyHandle, proKeyHandle, secKey, data). Three
     * int parameters (kdfType, algId and later proAlgId/proPaddingId) also share a type.
     * Reordering any of these still compiles, so keep call sites in the declared order.
     */
    DispersionKeyEntity kdfKeyDispersion(int kdfType, int algId, byte[] keyHandle, byte[] proKeyHandle, byte[] secKey, byte[] data, int proAlgId, int proPaddingId, byte[] sm2Pk, Client client);
}

/*
 * Implements the device API for WST machines. Each call builds one command object, sends it on a
 * caller-supplied Client and decodes the reply with inherited handlers or the private parsers at
 * the end. No instance state is kept, so one instance can serve many clients. hsmOpenDevice must
 * run before hsmOpenSession, and clients taken with hsmOpenSession are returned with
 * hsmCloseSession. Hashing chains init, per-packet update and final on one device handle, bulk
 * cipher calls carry the IV between packets, and certificates are hashed and then signed by an
 * internal SM2 key.
 */
package com.brineza.pboc.service.imp;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Encoding;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1Object;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.pkcs.CertificationRequest;
import com.brineza.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.Certificate;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.pboc.hsm.HSMConstant;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.command.HSMResponseData;
import com.brineza.pboc.hsm.command.wst.Concrete_03;
import com.brineza.pboc.hsm.command.wst.Concrete_04;
import com.brineza.pboc.hsm.command.wst.Concrete_0F03;
import com.brineza.pboc.hsm.command.wst.Concrete_0F04;
import com.brineza.pboc.hsm.command.wst.Concrete_10;
import com.brineza.pboc.hsm.command.wst.Concrete_20;
import com.brineza.pboc.hsm.command.wst.Concrete_21;
import com.brineza.pboc.hsm.command.wst.Concrete_22;
import com.brineza.pboc.hsm.command.wst.Concrete_23;
import com.brineza.pboc.hsm.command.wst.Concrete_24;
import com.brineza.pboc.hsm.command.wst.Concrete_25;
import com.brineza.pboc.hsm.command.wst.Concrete_26;
import com.brineza.pboc.hsm.command.wst.Concrete_27;
import com.brineza.pboc.hsm.command.wst.Concrete_28;
import com.brineza.pboc.hsm.command.wst.Concrete_2A;
import com.brineza.pboc.hsm.command.wst.Concrete_2E;
import com.brineza.pboc.hsm.command.wst.Concrete_2F;
import com.brineza.pboc.hsm.command.wst.Concrete_30;
import com.brineza.pboc.hsm.command.wst.Concrete_31;
import com.brineza.pboc.hsm.command.wst.Concrete_40;
import com.brineza.pboc.hsm.command.wst.Concrete_42;
import com.brineza.pboc.hsm.command.wst.Concrete_43;
import com.brineza.pboc.hsm.command.wst.Concrete_60;
import com.brineza.pboc.hsm.command.wst.Concrete_90;
import com.brineza.pboc.hsm.command.wst.Concrete_91;
import com.brineza.pboc.hsm.command.wst.Concrete_92;
import com.brineza.pboc.hsm.command.wst.Concrete_93;
import com.brineza.pboc.hsm.command.wst.Concrete_94;
import com.brineza.pboc.hsm.command.wst.Concrete_95;
import com.brineza.pboc.hsm.command.wst.Concrete_96;
import com.brineza.pboc.hsm.command.wst.Concrete_97;
import com.brineza.pboc.hsm.command.wst.Concrete_9B;
import com.brineza.pboc.hsm.command.wst.Concrete_9C;
import com.brineza.pboc.hsm.command.wst.Concrete_9D;
import com.brineza.pboc.hsm.command.wst.Concrete_9F00;
import com.brineza.pboc.hsm.command.wst.Concrete_9F01;
import com.brineza.pboc.hsm.command.wst.Concrete_9F02;
import com.brineza.pboc.hsm.command.wst.Concrete_9F03;
import com.brineza.pboc.hsm.command.wst.Concrete_9F04;
import com.brineza.pboc.hsm.command.wst.Concrete_A3;
import com.brineza.pboc.hsm.command.wst.Concrete_C1;
import com.brineza.pboc.hsm.command.wst.Concrete_C2;
import com.brineza.pboc.hsm.command.wst.Concrete_C3;
import com.brineza.pboc.hsm.command.wst.Concrete_C4;
import com.brineza.pboc.hsm.command.wst.Concrete_D806;
import com.brineza.pboc.hsm.command.wst.Concrete_D808;
import com.brineza.pboc.hsm.command.wst.Concrete_D809;
import com.brineza.pboc.hsm.command.wst.Concrete_D80A;
import com.brineza.pboc.hsm.command.wst.Concrete_D80D;
import com.brineza.pboc.hsm.command.wst.Concrete_D817;
import com.brineza.pboc.hsm.command.wst.Concrete_D818;
import com.brineza.pboc.hsm.command.wst.Concrete_D819;
import com.brineza.pboc.hsm.command.wst.Concrete_D822;
import com.brineza.pboc.hsm.command.wst.Concrete_D823;
import com.brineza.pboc.hsm.command.wst.Concrete_D824;
import com.brineza.pboc.hsm.command.wst.Concrete_D825;
import com.brineza.pboc.hsm.command.wst.Concrete_D835;
import com.brineza.pboc.hsm.command.wst.Concrete_D836;
import com.brineza.pboc.hsm.command.wst.Concrete_D837;
import com.brineza.pboc.hsm.command.wst.Concrete_D838;
import com.brineza.pboc.hsm.command.wst.Concrete_D901;
import com.brineza.pboc.hsm.command.wst.Concrete_D902;
import com.brineza.pboc.hsm.command.wst.Concrete_D903;
import com.brineza.pboc.hsm.command.wst.Concrete_D904;
import com.brineza.pboc.hsm.command.wst.Concrete_D905;
import com.brineza.pboc.hsm.command.wst.Concrete_DA02;
import com.brineza.pboc.hsm.command.wst.Concrete_DA07;
import com.brineza.pboc.hsm.command.wst.Concrete_DA08;
import com.brineza.pboc.hsm.command.wst.Concrete_DA09;
import com.brineza.pboc.hsm.command.wst.Concrete_DA0D;
import com.brineza.pboc.hsm.command.wst.Concrete_DA0E;
import com.brineza.pboc.hsm.command.wst.Concrete_DA0F;
import com.brineza.pboc.hsm.command.wst.Concrete_DA11;
import com.brineza.pboc.hsm.command.wst.Concrete_DA12;
import com.brineza.pboc.hsm.command.wst.Concrete_DA14;
import com.brineza.pboc.hsm.command.wst.Concrete_DA15;
import com.brineza.pboc.hsm.command.wst.Concrete_DA16;
import com.brineza.pboc.hsm.command.wst.Concrete_DA17;
import com.brineza.pboc.hsm.command.wst.Concrete_DA18;
import com.brineza.pboc.hsm.command.wst.Concrete_DA19;
import com.brineza.pboc.hsm.command.wst.Concrete_DA1B;
import com.brineza.pboc.hsm.command.wst.Concrete_DA1C;
import com.brineza.pboc.hsm.command.wst.Concrete_DA1D;
import com.brineza.pboc.hsm.command.wst.Concrete_DA1E;
import com.brineza.pboc.hsm.command.wst.Concrete_E3;
import com.brineza.pboc.hsm.command.wst.Concrete_E4;
import com.brineza.pboc.hsm.command.wst.Concrete_E5;
import com.brineza.pboc.hsm.command.wst.Concrete_E8;
import com.brineza.pboc.hsm.command.wst.Concrete_E9;
import com.brineza.pboc.hsm.command.wst.Concrete_EA;
import com.brineza.pboc.hsm.command.wst.Concrete_EC;
import com.brineza.pboc.hsm.command.wst.Concrete_ED;
import com.brineza.pboc.hsm.command.wst.Concrete_FC;
import com.brineza.pboc.hsm.command.wst.Concrete_FD;
import com.brineza.pboc.hsm.command.wst.Concrete_P7_9B;
import com.brineza.pboc.hsm.command.wst.Concrete_P7_9C;
import com.brineza.pboc.hsm.constants.ErrorMsgEnum;
import com.brineza.pboc.hsm.constants.ProtectedBlobFormatEnum;
import com.brineza.pboc.hsm.constants.RsaPaddingTypeEnum;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.constants.SymKeyEncModeEnum;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;
import com.brineza.pboc.hsm.entity.KeyPairs;
import com.brineza.pboc.hsm.entity.RSARefPrivateKey;
import com.brineza.pboc.hsm.entity.RSARefPublicKey;
import com.brineza.pboc.hsm.entity.Rsa4096KeyPairs;
import com.brineza.pboc.hsm.entity.RsaKeyPairs;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;
import com.brineza.pboc.hsm.entity.WSTX509V3CertificateGenerator;
import com.brineza.pboc.hsm.entity.Sm2KeyPairs;
import com.brineza.pboc.hsm.entity.XYPointEntity;
import com.brineza.pboc.hsm.entity.XYPointResEntity;
import com.brineza.pboc.hsm.entity.XYZPointEntity;
import com.brineza.pboc.hsm.entity.response.DispersionKeyEntity;
import com.brineza.pboc.hsm.entity.response.KeyCapacityEntity;
import com.brineza.pboc.hsm.entity.response.SymKeyCipherEntity;
import com.brineza.pboc.hsm.entity.sm9.SM9RefEnvelopedUserKeyPairEntity;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.mina.client.ClientThreadPool;
import com.brineza.pboc.service.BaseHsmApiService;
import com.brineza.pboc.service.HSMWSTApiService;
import com.brineza.pboc.support.Sm9Helper;
import com.brineza.pboc.util.CertificationUtil;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;
import com.brineza.pboc.util.PaddingUtil;
import com.brineza.pboc.util.SM2PKUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HSMWSTApiServiceImp extends BaseHsmApiService implements HSMWSTApiService {

    /**
     * 坐标正变换/逆变换模式
     */
    private static final int MODE_CHANGE = 0;
    /**
     * MODE_CHANGE and MODE_INVERSE go in the first argument of the D901, D903, D904 and D905
     * commands; each forward/inverse method pair differs only in this value.
     */
    private static final int MODE_INVERSE = 1;

    /**
     * SM2曲线标识、默认用户ID
     */
    private static final int SM2_CURVE_ID = 6;
    /**
     * Sixteen ASCII digits used as the SM2 signer ID in sm2InternalSignDer and verifyCert, so
     * signing and verification hash with the same ID. In any ASCII-compatible default charset,
     * getBytes maps each digit to one byte.
     */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /**
     * Nothing to initialise here; the device connection is managed by the shared pool, not by this
     * object.
     */
    public HSMWSTApiServiceImp() {
    }

    /**
     * Initialises the shared client pool, so call it before hsmOpenSession. The result is always
     * true, and failure shows only as an exception from initClient.
     */
    @Override
    public boolean hsmOpenDevice() {
        ClientThreadPool.getInstance().initClient();
        return true;
    }

    /**
     * Borrows a Client from the pool; every device method below needs one, and it goes back
     * through hsmCloseSession.
     */
    @Override
    public Client hsmOpenSession() {
        return ClientThreadPool.getInstance().getClient();
    }

    /**
     * Destroys the pool and wraps any exception in HSMException, so callers get either true or an
     * exception.
     */
    @Override
    public boolean hsmCloseDevice() {
        try {
            ClientThreadPool.getInstance().destory();
        } catch (Exception e) {
            throw new HSMException("close device fail", e);
        }
        return true;
    }

    /**
     * Returns the client to the pool; the caller should not use it again afterwards.
     */
    @Override
    public boolean hsmCloseSession(Client client) {
        ClientThreadPool.getInstance().release(client);
        return true;
    }

    /**
     * The 8 random bytes are thrown away; only the success of the exchange is reported.
     */
    @Override
    public boolean testHsmStatus(Client client) {
        // 心跳指令02的应答会被keepAlive过滤器吞掉，这里用取随机数探测密码机
        HSMCommandIC command = new Concrete_10(8);
        return baseBooleanHandler(command, client);
    }

    /**
     * length is both the number of random bytes requested and the reply length given to
     * baseByteHandler. generateSm2RootCert and generateSm2Cert use 16 to make certificate serials.
     */
    @Override
    public byte[] hsmGenerateRandom(int length, Client client) {
        HSMCommandIC command = new Concrete_10(length);
        return baseByteHandler(command, length, client);
    }

    /**
     * Commands 03 and 04 take the same key index; the result is whatever baseBooleanHandler makes
     * of the reply.
     */
    @Override
    public boolean hsmGetPrivateKeyAccessRight(int keyIndex, String password, Client client) {
        HSMCommandIC command = new Concrete_03(keyIndex, password);
        return baseBooleanHandler(command, client);
    }

    @Override
    public boolean hsmReleasePrivateKeyAccessRight(int keyIndex, Client client) {
        HSMCommandIC command = new Concrete_04(keyIndex);
        return baseBooleanHandler(command, client);
    }

    /**
     * Generates through hsmRsaGenerateKeyPair (command E3) and loads the two reply items into
     * RSARef structures whose size comes from keyLen. DataConverUtil then converts them to JCA
     * keys.
     */
    @Override
    public KeyPairs hsmRSAGenerateKeyPair(int keyLen, Client client) {
        RsaKeyPairs rsaKeyPairs = hsmRsaGenerateKeyPair(keyLen, client);
        RSARefPublicKey refPublic = new RSARefPublicKey(keyLen);
        refPublic.SetValue(rsaKeyPairs.getPublicKey());
        RSARefPrivateKey refPrivate = new RSARefPrivateKey(keyLen);
        refPrivate.SetValue(rsaKeyPairs.getPrivateKeyByLmk());
        return new KeyPairs(DataConverUtil.RSARef2PublicKey(refPublic), DataConverUtil.RSARef2PrivateKey(refPrivate));
    }

    /**
     * baseKeyPairsHandle splits the E3 reply. Item 0 is stored as the public key and item 1 as the
     * private key, and a reply with fewer than two items throws IndexOutOfBoundsException.
     */
    @Override
    public RsaKeyPairs hsmRsaGenerateKeyPair(int keyLen, Client client) {
        HSMCommandIC command = new Concrete_E3(keyLen);
        List<byte[]> list = baseKeyPairsHandle(command, client);
        return new RsaKeyPairs(list.get(0), list.get(1));
    }

    /**
     * Index 0 with a key object selects the external form of E4; hsmRSAInternalPublicKeyEnc sends
     * the device index with a null key instead.
     */
    @Override
    public byte[] hsmRSAExternalPublicKeyEnc(PublicKey publicKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_E4(0, publicKey, data);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmRSAInternalPublicKeyEnc(int rsaIndex, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_E4(rsaIndex, null, data);
        return baseByteHandler(command, client);
    }

    /**
     * Same pattern for E5: index 0 with the external key here, and the device index with a null
     * key in hsmRSAInternalPrivateKeyDec.
     */
    @Override
    public byte[] hsmRSAExternalPrivateKeyDec(PrivateKey privateKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_E5(0, privateKey, data);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmRSAInternalPrivateKeyDec(int rsaIndex, byte[] data, String password, Client client) {
        HSMCommandIC command = new Concrete_E5(rsaIndex, null, data);
        return baseByteHandler(command, client);
    }

    /**
     * Gets raw public and private bytes from command 20 through sm2GenerateKeyPair. It turns the
     * public bytes into a ref structure with buildSm2RefPublicKey and builds the ref private key
     * from the scalar plus the public x and y. Both are then converted to JCA keys.
     */
    @Override
    public KeyPairs hsmSM2GenerateKeyPair(int keyType, int keyIndex, Client client) {
        Sm2KeyPairs sm2KeyPairs = sm2GenerateKeyPair(keyType, keyIndex, client);
        byte[] pk = sm2KeyPairs.getPublicKey();
        byte[] sk = sm2KeyPairs.getPrivateKeyByLmk();
        SM2RefPublicKey refPublic = buildSm2RefPublicKey(pk);
        SM2RefPrivateKey refPrivate = new SM2RefPrivateKey();
        // Only the trailing 32 bytes of sk are used, so any header in front of the scalar is
        // skipped. SM2Key256to512 then widens them for the ref structure.
        refPrivate.SetValue(refPublic.bits, CommonUtil.SM2Key256to512(ByteArrayUtil.copyOfRange(sk, sk.length - 32, sk.length)),
                refPublic.getX(), refPublic.getY());
        return new KeyPairs(DataConverUtil.Ref2PublicKey(refPublic), DataConverUtil.Ref2PrivateKey(refPrivate));
    }

    /**
     * D819 with the fixed arguments 2 and 256 plus the password; only the boolean comes back.
     */
    @Override
    public boolean hsmSM2GenerateKeyPair(int keyIndex, String password, Client client) {
        HSMCommandIC command = new Concrete_D819(2, keyIndex, 0, 0, null, 256, password, 0, 0);
        return baseBooleanHandler(command, client);
    }

    /**
     * Same D819 call as the method above, with keyType in place of 256.
     */
    @Override
    public boolean hsmECCGenerateKeyPair(int keyIndex, int keyType, String password, Client client) {
        HSMCommandIC command = new Concrete_D819(2, keyIndex, 0, 0, null, keyType, password, 0, 0);
        return baseBooleanHandler(command, client);
    }

    /**
     * Returns the DA07 reply items in reply order, as lengthValueListHandle parses them.
     */
    @Override
    public List<byte[]> hsmECCGenerateKeyPair(int keyIndex, int keyType, String password, byte[] data, int keyLen, int curveType, Client client) {
        HSMCommandIC command = new Concrete_DA07(curveType, keyIndex, password, data, keyLen, keyType);
        return lengthValueListHandle(command, client);
    }

    /**
     * DA07 with the curve fixed to SM2_CURVE_ID; otherwise the same as the ECC overload above.
     */
    @Override
    public List<byte[]> hsmSM2GenerateKeyPair(int keyIndex, String password, byte[] data, int keyLen, int keyType, Client client) {
        HSMCommandIC command = new Concrete_DA07(SM2_CURVE_ID, keyIndex, password, data, keyLen, keyType);
        return lengthValueListHandle(command, client);
    }

    /**
     * successReply returns the full reply, status byte included. The inherited
     * buildSM2RefPublicKey (capital M, not the private buildSm2RefPublicKey) turns it into a ref
     * structure. generateSm2CertRequest and both root-certificate methods take their public key
     * from here.
     */
    @Override
    public PublicKey hsmSM2GetPublicKey(int index, Client client) {
        HSMCommandIC command = new Concrete_21(index);
        byte[] byteRcv = successReply(command, null, DEFAULT_DATA_LEN, client);
        return DataConverUtil.Ref2PublicKey(buildSM2RefPublicKey(byteRcv));
    }

    /**
     * Same command 21, but returns the reply data without conversion.
     */
    @Override
    public byte[] hsmSm2GetPublicKeyRef(int keyIndex, Client client) {
        HSMCommandIC command = new Concrete_21(keyIndex);
        return baseByteHandler(command, client);
    }

    /**
     * The bit length comes from the ref bytes as (length - 4) / 2 * 8, so 516 bytes give 2048 and
     * 1028 bytes give 4096. This is how hsmRSAGet4096PublicKey can reuse this method.
     */
    @Override
    public PublicKey hsmRSAGetPublicKey(int index, Client client) {
        byte[] pk = hsmRSAGetPublicKeyRef(index, client);
        RSARefPublicKey refPublic = new RSARefPublicKey((pk.length - 4) / 2 * 8);
        refPublic.SetValue(pk);
        return DataConverUtil.RSARef2PublicKey(refPublic);
    }

    /**
     * Raw A3 reply; hsmRSAGetPublicKey parses it.
     */
    @Override
    public byte[] hsmRSAGetPublicKeyRef(int keyIndex, Client client) {
        HSMCommandIC command = new Concrete_A3(keyIndex);
        return baseByteHandler(command, client);
    }

    /**
     * Builds the same EC command as hsmRSAInternalSign: hash algorithm, device index, no key
     * object, then data.
     */
    @Override
    public byte[] hsmP7RSASign(int index, int hashAlg, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_EC(hashAlg, index, null, data);
        return baseByteHandler(command, client);
    }

    /**
     * Index 0 with a JCA private key selects the external form of EC.
     */
    @Override
    public byte[] hsmRSAExternalSign(int hashAlgId, PrivateKey privateKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_EC(hashAlgId, 0, privateKey, data);
        return baseByteHandler(command, client);
    }

    /**
     * Raw-key form of EC: hash algorithm, data, then the private key bytes.
     */
    @Override
    public byte[] hsmRsaExternalSign(int hashAlgId, byte[] privateKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_EC(hashAlgId, data, privateKey);
        return baseByteHandler(command, client);
    }

    /**
     * External verify with ED at index 0; the signature comes before the data in the arguments.
     */
    @Override
    public boolean hsmRSAExternalVerify(int hashAlgId, PublicKey publicKey, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_ED(hashAlgId, 0, publicKey, signature, data);
        return baseBooleanHandler(command, client);
    }

    /**
     * Raw-key ED: data, signature, then the public key bytes.
     */
    @Override
    public boolean hsmRsaExternalVerify(int hashAlgId, byte[] publicKey, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_ED(hashAlgId, data, signature, publicKey);
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmRSAInternalSign(int index, int hashAlgId, byte[] data, String password, Client client) {
        HSMCommandIC command = new Concrete_EC(hashAlgId, index, null, data);
        return baseByteHandler(command, client);
    }

    /**
     * Device-key verify: the index is set and the key object is null.
     */
    @Override
    public boolean hsmRSAInternalVerify(int index, int hashAlgId, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_ED(hashAlgId, index, null, signature, data);
        return baseBooleanHandler(command, client);
    }

    /**
     * The device returns ciphertext in WST layout. SM2CipherWSTtoGB converts it so callers get GB
     * layout, which the decrypt methods convert back with SM2CipherGBtoWST.
     */
    @Override
    public byte[] hsmSM2ExternalPublicKeyEnc(String userId, PublicKey publicKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_22(publicKey, data);
        return CommonUtil.SM2CipherWSTtoGB(baseByteHandler(command, client));
    }

    /**
     * Incoming GB ciphertext is converted to WST before sending; the plaintext reply is returned
     * unchanged.
     */
    @Override
    public byte[] hsmSM2ExternalPrivateKeyDec(byte[] publicKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_23(CommonUtil.SM2CipherGBtoWST(data), publicKey);
        return baseByteHandler(command, client);
    }

    /**
     * Raw-key form of 22 (data, then key bytes), with the same GB conversion of the reply.
     */
    @Override
    public byte[] hsmSM2ExternalPublicKeyEnc(byte[] publicKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_22(data, publicKey);
        return CommonUtil.SM2CipherWSTtoGB(baseByteHandler(command, client));
    }

    /**
     * External-key 23 with index 0; the ciphertext is converted from GB to WST first.
     */
    @Override
    public byte[] hsmSM2ExternalPrivateKeyDec(String userId, PrivateKey privateKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_23(0, privateKey, CommonUtil.SM2CipherGBtoWST(data));
        return baseByteHandler(command, client);
    }

    /**
     * External SM2 sign: index 0 marks the key as carried in the command, and the curve is fixed
     * to SM2_CURVE_ID.
     */
    @Override
    public byte[] hsmSM2ExternalSign(String userId, PrivateKey privateKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_24(0, SM2_CURVE_ID, privateKey, data);
        return baseByteHandler(command, client);
    }

    /**
     * Raw-bytes form of 24: data first, then the key bytes.
     */
    @Override
    public byte[] hsmSM2ExternalSign(byte[] publicKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_24(data, publicKey);
        return baseByteHandler(command, client);
    }

    /**
     * External verify with 25 at index 0 and SM2_CURVE_ID; the signature comes before the data in
     * the command.
     */
    @Override
    public boolean hsmSM2ExternalVerify(String userId, PublicKey publicKey, byte[] signature, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_25(0, SM2_CURVE_ID, publicKey, signature, data);
        return baseBooleanHandler(command, client);
    }

    /**
     * Raw-key 25: data, signature, then key bytes. verifyCert uses the same constructor with a
     * digest as the data.
     */
    @Override
    public boolean hsmSM2ExternalVerify(byte[] publicKey, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_25(data, signature, publicKey);
        return baseBooleanHandler(command, client);
    }

    /**
     * Uses fixed 256 bits and SM2_CURVE_ID, and returns the raw pair without the JCA conversion
     * that hsmSM2GenerateKeyPair(int, int, Client) does.
     */
    @Override
    public Sm2KeyPairs hsmSM2GenerateKeyPair(Client client) {
        return sm2GenerateKeyPair(256, SM2_CURVE_ID, client);
    }

    /**
     * Device-key sign with 24 (index, data). sm2InternalSignDer reads the reply of this call as 64
     * bytes of r followed by s.
     */
    @Override
    public byte[] hsmSM2InternalSign(String userId, int index, byte[] data, String password, Client client) {
        HSMCommandIC command = new Concrete_24(index, data);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmSM2InternalVerify(String userId, int index, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_25(index, data, signature);
        return baseBooleanHandler(command, client);
    }

    /**
     * Sends one 42 command per packet from the inherited dataPacketed and joins the replies in
     * order. A null iv turns chaining off. Otherwise each next IV is the last iv.length bytes of
     * the previous reply: a 16-byte IV with a 4096-byte reply gives bytes 4080 to 4095. Unaligned
     * data goes through the padding overload below.
     */
    @Override
    public byte[] hsmEncrypt(byte[] key, int alg, byte[] iv, byte[] data, Client client) {
        // 按包长分包加密，CBC模式下以上一包最后一组密文作为下一包的IV
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] packetIv = iv;
        for (byte[] packet : dataPacketed(data)) {
            HSMCommandIC command = new Concrete_42(key, alg, packetIv, packet);
            byte[] cipher = baseByteHandler(command, client);
            result.write(cipher, 0, cipher.length);
            // Copying the tail needs each reply to be at least as long as the IV; a shorter reply
            // makes copyOfRange throw.
            if (null != packetIv) {
                packetIv = ByteArrayUtil.copyOfRange(cipher, cipher.length - packetIv.length, cipher.length);
            }
        }
        return result.toByteArray();
    }

    /**
     * Pads to blockLength(alg), which is 8 for the DES-type device IDs and 16 otherwise, using the
     * scheme chosen by flag, then encrypts. With a scheme that fills up to the next boundary, 20
     * bytes under a 16-byte cipher become 32.
     */
    @Override
    public byte[] hsmEncrypt(byte[] key, int alg, byte[] iv, byte[] data, int flag, Client client) {
        byte[] padded = PaddingUtil.padding(data, blockLength(alg), flag);
        return hsmEncrypt(key, alg, iv, padded, client);
    }

    /**
     * Mirror of hsmEncrypt using command 43. The next IV is taken from the input ciphertext
     * packet, not from the plaintext reply, because CBC chains on the previous cipher block. This
     * keeps packet-wise output equal to decrypting everything at once.
     */
    @Override
    public byte[] hsmDecrypt(byte[] key, int alg, byte[] iv, byte[] data, Client client) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] packetIv = iv;
        for (byte[] packet : dataPacketed(data)) {
            HSMCommandIC command = new Concrete_43(key, alg, packetIv, packet);
            byte[] plain = baseByteHandler(command, client);
            result.write(plain, 0, plain.length);
            if (null != packetIv) {
                packetIv = ByteArrayUtil.copyOfRange(packet, packet.length - packetIv.length, packet.length);
            }
        }
        return result.toByteArray();
    }

    /**
     * Padding is removed once, after all packets are joined, since only the final block carries
     * it.
     */
    @Override
    public byte[] hsmDecrypt(byte[] key, int alg, byte[] iv, byte[] data, int flag, Client client) {
        return PaddingUtil.unPadding(hsmDecrypt(key, alg, iv, data, client), flag);
    }

    /**
     * Device hash in three steps on one handle. hsmHashInit returns the handle, each packet from
     * dataPacketed goes through hsmHashUpdate, and hsmHashFinal returns the digest.
     * sm2InternalSignDer and verifyCert hash through here.
     */
    @Override
    public byte[] hsmHash(int algID, int keyLen, PublicKey publicKey, byte[] userId, byte[] data, Client client) {
        byte[] deviceID = hsmHashInit(algID, SM2_CURVE_ID, keyLen, publicKey, userId, client);
        for (byte[] packet : dataPacketed(data)) {
            // A failed update throws at once, so that handle is not finalised by this method.
            if (hsmHashUpdate(deviceID, packet, client) != 0) {
                throw new HSMException("hash update fail");
            }
        }
        return hsmHashFinal(deviceID, client);
    }

    /**
     * Command 40 with the device index and key length and no external key. The reply is parsed by
     * baseByteListHandle with flag false, as for every caller here except
     * hsmSM2GenerateKeyWithEPK.
     */
    @Override
    public List<Object> hsmRSAGenerateKeyWithIPK(int index, int rsaLen, Client client) {
        HSMCommandIC command = new Concrete_40(index, rsaLen, null);
        return baseByteListHandle(command, false, client);
    }

    /**
     * Command 40 with 0 in the first slot and the external RSA key as RSARef bytes.
     */
    @Override
    public List<Object> hsmRSAGenerateKeyWithEPK(int index, PublicKey rsaPublickey, Client client) {
        HSMCommandIC command = new Concrete_40(0, index, DataConverUtil.RSAPublicKey2Ref(rsaPublickey).getBytes());
        return baseByteListHandle(command, false, client);
    }

    /**
     * Builds 27 in KEK mode with the KEK index as two big-endian bytes, so 5 gives 00 05. The slot
     * that hsmSM2GenerateKeyWithIPK fills with keyLen is fixed at 128 here.
     */
    @Override
    public List<Object> hsmGenerateKeyWithKEK(int alg, int kek, Client client) {
        HSMCommandIC command = new Concrete_27(ByteArrayUtil.BigEndian.toByteArray(kek, 2), SymKeyEncModeEnum.ENC_MODE_KEK.getValue(),
                128, alg, null);
        return baseByteListHandle(command, false, client);
    }

    /**
     * Here ipkIndex fills the two-byte index field, and kek fills the slot that holds 128 in the
     * overload above.
     */
    @Override
    public List<Object> hsmGenerateKeyWithKEK(int alg, int ipkIndex, int kek, Client client) {
        HSMCommandIC command = new Concrete_27(ByteArrayUtil.BigEndian.toByteArray(ipkIndex, 2), SymKeyEncModeEnum.ENC_MODE_KEK.getValue(),
                kek, alg, null);
        return baseByteListHandle(command, false, client);
    }

    /**
     * 28 with index 1 in two bytes and plain mode. All 28 imports, like hsmSM2GenerateKey, read
     * the reply with baseByteHandler(command, 1, 2, client).
     */
    @Override
    public byte[] hsmImportKey(byte[] keyCipher, Client client) {
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(0x1, 2), SymKeyEncModeEnum.ENC_MODE_PLAIN.getValue(), 1, keyCipher);
        return baseByteHandler(command, 1, 2, client);
    }

    /**
     * The mode is the literal 3, and SGD_SM4_ECB goes in the third slot, where the KEK import
     * passes its container index.
     */
    @Override
    public byte[] hsmRSAImportKeyWithISK(int keyIndex, byte[] keyCipher, Client client) {
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), 3, SymAlgIDEnum.SGD_SM4_ECB.getValue(), keyCipher);
        return baseByteHandler(command, 1, 2, client);
    }

    /**
     * ECC mode with 1 in the third slot, as in hsmImportKey.
     */
    @Override
    public byte[] hsmSM2ImportKeyWithISK(int keyIndex, byte[] keyCipher, Client client) {
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), SymKeyEncModeEnum.ENC_MODE_ECC.getValue(), 1, keyCipher);
        return baseByteHandler(command, 1, 2, client);
    }

    /**
     * Delegates with the SGD_SM4_ECB value as containerIndex.
     */
    @Override
    public byte[] hsmImportKeyWithKEK(int keyIndex, byte[] keyCipher, Client client) {
        return hsmImportKeyWithKEK(keyIndex, keyCipher, SymAlgIDEnum.SGD_SM4_ECB.getValue(), client);
    }

    @Override
    public byte[] hsmImportKeyWithKEK(int keyIndex, byte[] keyCipher, int containerIndex, Client client) {
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), SymKeyEncModeEnum.ENC_MODE_KEK.getValue(), containerIndex, keyCipher);
        return baseByteHandler(command, 1, 2, client);
    }

    /**
     * 2F with the device RSA index, the external key as RSARef bytes, and the data.
     */
    @Override
    public byte[] hsmRSAExchangeDigitEnvelope(int rsaIndex, PublicKey publicKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_2F(rsaIndex, DataConverUtil.RSAPublicKey2Ref(publicKey).getBytes(), data);
        return baseByteHandler(command, client);
    }

    /**
     * 27 in ECC mode under an internal key, with the key algorithm fixed to SGD_SM4_ECB and no
     * external key bytes.
     */
    @Override
    public List<Object> hsmSM2GenerateKeyWithIPK(int keyIndex, int keyLen, Client client) {
        HSMCommandIC command = new Concrete_27(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), SymKeyEncModeEnum.ENC_MODE_ECC.getValue(),
                keyLen, SymAlgIDEnum.SGD_SM4_ECB.getValue(), null);
        return baseByteListHandle(command, false, client);
    }

    /**
     * Same as the IPK form, but with the external key encoded by SM2PublicKey2Bytes. This is the
     * only caller of baseByteListHandle with flag true.
     */
    @Override
    public List<Object> hsmSM2GenerateKeyWithEPK(int keyIndex, int keyLen, PublicKey publicKey, Client client) {
        HSMCommandIC command = new Concrete_27(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), SymKeyEncModeEnum.ENC_MODE_ECC.getValue(),
                keyLen, SymAlgIDEnum.SGD_SM4_ECB.getValue(), SM2PKUtil.SM2PublicKey2Bytes(publicKey));
        return baseByteListHandle(command, true, client);
    }

    /**
     * Copies the byte[] items into a List<Object> to fit the interface's return type.
     */
    @Override
    public List<Object> hsmSM2GenerateAgreementData(int keyLen, int keyIndex, byte[] userID, Client client) {
        HSMCommandIC command = new Concrete_30(keyIndex, keyLen, userID);
        return new ArrayList<Object>(lengthValueListHandle(command, client));
    }

    /**
     * Both public keys are encoded with SM2PublicKey2Bytes before 31 is built.
     */
    @Override
    public byte[] hsmSM2GenerateKey(int keyLen, byte[] userID, byte[] userID2, PublicKey publicKeyA, PublicKey publicKeyB, Client client) {
        HSMCommandIC command = new Concrete_31(userID, userID2, SM2PKUtil.SM2PublicKey2Bytes(publicKeyA),
                SM2PKUtil.SM2PublicKey2Bytes(publicKeyB));
        return baseByteHandler(command, 1, 2, client);
    }

    /**
     * Both key arguments are encoded with SM2PublicKey2Bytes; the items are returned as a
     * List<Object>.
     */
    @Override
    public List<Object> hsmSM2GenerateAgreementDataAndKey(int keyIndex, int keyLen, byte[] userIDa, byte[] userID, PublicKey publicKeyB, PublicKey privateKeyB, Client client) {
        HSMCommandIC command = new Concrete_26(keyIndex, keyLen, userIDa, userID, SM2PKUtil.SM2PublicKey2Bytes(publicKeyB),
                SM2PKUtil.SM2PublicKey2Bytes(privateKeyB));
        return new ArrayList<Object>(lengthValueListHandle(command, client));
    }

    /**
     * M0 is converted from GB to WST before 2E, and the reply back to GB, so callers see GB layout
     * on both sides.
     */
    @Override
    public byte[] hsmSM2ExchangeDigitEnvelope(int keyIndex, int hashAlg, PublicKey publicKey, byte[] M0, Client client) {
        HSMCommandIC command = new Concrete_2E(keyIndex, hashAlg, SM2PKUtil.SM2PublicKey2Bytes(publicKey), CommonUtil.SM2CipherGBtoWST(M0));
        return CommonUtil.SM2CipherWSTtoGB(baseByteHandler(command, client));
    }

    /**
     * MAC in a single command 60; unlike hsmEncrypt, the data is not split into packets.
     */
    @Override
    public byte[] hsmCalculateMAC(byte[] key, int alg, byte[] iv, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_60(key, alg, iv, data);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmDestoryKey(byte[] keyIndex, Client client) {
        HSMCommandIC command = new Concrete_2A(keyIndex);
        return baseBooleanHandler(command, client);
    }

    /**
     * Unlike the three-argument overload, which converts C2 itself and uses command 23, this one
     * passes C10 and C2 unchanged to D806.
     */
    @Override
    public byte[] hsmSM2InternalPrivateKeyDec(int index, int hashAlg, String C10, byte[] C2, Client client) {
        // D806自行将国密格式密文转为WST格式
        HSMCommandIC command = new Concrete_D806(index, hashAlg, C10, C2);
        return baseByteHandler(command, client);
    }

    /**
     * Thin wrapper over D819 with every argument from the caller; the other D819 methods fix some
     * of them.
     */
    @Override
    public boolean hsmGenerateKey(int keynum, int AlgID, int keyLen, int index, String pwd, int key, String userId, int flag, int type, Client client) {
        HSMCommandIC command = new Concrete_D819(keynum, AlgID, keyLen, index, pwd, key, userId, flag, type);
        return baseBooleanHandler(command, client);
    }

    /**
     * Asks baseByteHandler for a 2-byte reply: the handle that hsmHashUpdate and hsmHashFinal take
     * as key.
     */
    @Override
    public byte[] hsmHashInit(int AlgID, int PubKeyLen, int UIDLen, PublicKey key, byte[] UID, Client client) {
        HSMCommandIC command = new Concrete_E8(AlgID, PubKeyLen, UIDLen, key, UID);
        return baseByteHandler(command, 2, client);
    }

    /**
     * Maps the boolean to 0 or -1, which hsmHash checks.
     */
    @Override
    public int hsmHashUpdate(byte[] key, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_E9(key, data);
        return baseBooleanHandler(command, client) ? 0 : -1;
    }

    @Override
    public byte[] hsmHashFinal(byte[] key, Client client) {
        HSMCommandIC command = new Concrete_EA(key);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmDeleteInternalKey(int keynum, int keyIndex, String password, Client client) {
        HSMCommandIC command = new Concrete_DA0F(keynum, keyIndex, password);
        return baseBooleanHandler(command, client);
    }

    /**
     * DA0E with the exchange key encoded by SM2PublicKey2Bytes; the reply is converted from WST to
     * GB.
     */
    @Override
    public byte[] hsmSM2ExportSessionKeyByHandle(byte[] keyCipher, PublicKey sM2ExchengeParam, Client client) {
        HSMCommandIC command = new Concrete_DA0E(keyCipher, SM2PKUtil.SM2PublicKey2Bytes(sM2ExchengeParam));
        return CommonUtil.SM2CipherWSTtoGB(baseByteHandler(command, client));
    }

    /**
     * A null key leaves the public key field null; otherwise the key is encoded with
     * SM2PublicKey2Bytes. The returned handle feeds hsmHashCrossSessionUpdate and
     * hsmHashCrossSessionFinal.
     */
    @Override
    public byte[] hsmHashCrossSessionInit(int AlgID, byte[] pubKeyLen, PublicKey key, String UIDLen, byte[] UID, byte[] ucKeyIndexA, Client client) {
        byte[] pk = null == key ? null : SM2PKUtil.SM2PublicKey2Bytes(key);
        HSMCommandIC command = new Concrete_D808(AlgID, pubKeyLen, pk, UIDLen, UID, ucKeyIndexA);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmHashCrossSessionUpdate(byte[] sessionHandle, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_D809(data, sessionHandle);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmHashCrossSessionFinal(byte[] sessionHandle, Client client) {
        HSMCommandIC command = new Concrete_D80A(sessionHandle);
        return baseByteHandler(command, client);
    }

    /**
     * The digest is encrypted by hsmSM2InternalPublicKeyEnc with the internal key at index, so the
     * result is SM2 ciphertext in GB layout.
     */
    @Override
    public byte[] hsmHashCrossSessionFinalWithIPKECC(byte[] sessionHandle, int index, int algID, Client client) {
        // 无对应指令：先取杂凑结果，再用内部ECC公钥加密
        byte[] hash = hsmHashCrossSessionFinal(sessionHandle, client);
        return hsmSM2InternalPublicKeyEnc(index, hash, client);
    }

    /**
     * Final flag 0 selects the variant with hashInput; the NoHash methods pass 1 and put the ID
     * where hashInput goes.
     */
    @Override
    public byte[] hsmSignP7SM2Detach(int algID, PrivateKey privateKey, byte[] data, byte[] hashInput, Client client) {
        HSMCommandIC command = new Concrete_P7_9B(algID, privateKey, data, hashInput, 0);
        return baseByteHandler(command, client);
    }

    /**
     * This verification returns the reply bytes, not a boolean; flag 0, as in hsmSignP7SM2Detach.
     */
    @Override
    public byte[] hsmVerSignP7SM2Detach(byte[] keyIndex, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_P7_9C(keyIndex, signature, data, 0);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmSignP7SM2DetachNoHash(int algID, PrivateKey privateKey, byte[] id, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_P7_9B(algID, privateKey, data, id, 1);
        return baseByteHandler(command, client);
    }

    /**
     * Flag 1 form of 9C, with the ID in the first slot.
     */
    @Override
    public byte[] hsmVerSignP7SM2DetachNoHash(byte[] id, byte[] data, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_P7_9C(id, signature, data, 1);
        return baseByteHandler(command, client);
    }

    /**
     * C2 is converted from GB to WST and sent with the device index through 23.
     */
    @Override
    public byte[] hsmSM2InternalPrivateKeyDec(int sm2Index, String C10, byte[] C2, Client client) {
        HSMCommandIC command = new Concrete_23(sm2Index, CommonUtil.SM2CipherGBtoWST(C2));
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmSM2InternalPublicKeyEnc(String id, int sm2Index, int bitLen, byte[] plainByte, Client client) {
        // 调用方传入("wst", 6, 密钥索引, 数据)：第三个参数为密钥索引
        return hsmSM2InternalPublicKeyEnc(bitLen, plainByte, client);
    }

    /**
     * 22 with the device index, with the reply converted to GB. The String-ID overload and
     * hsmHashCrossSessionFinalWithIPKECC both end here.
     */
    @Override
    public byte[] hsmSM2InternalPublicKeyEnc(int sm2Index, byte[] plainByte, Client client) {
        HSMCommandIC command = new Concrete_22(sm2Index, plainByte);
        return CommonUtil.SM2CipherWSTtoGB(baseByteHandler(command, client));
    }

    /**
     * Accepts raw SM2 key bytes, a DER SubjectPublicKeyInfo or a DER certificate, and returns the
     * SubjectPublicKeyInfo; getPublicKeyFromPKByteArray builds on it.
     */
    @Override
    public SubjectPublicKeyInfo getSubjectPublicKeyFromPKByteArray(byte[] binCert, int algID) {
        // 裸SM2公钥(64/65/68字节)、DER公钥或证书
        if (binCert.length == 64 || binCert.length == 65 || binCert.length == 68) {
            return SubjectPublicKeyInfo.getInstance(SM2PKUtil.buildPublicKey(binCert).getEncoded());
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(binCert);
        // A certificate is a SEQUENCE of three elements (TBS, signature algorithm, signature),
        // while SubjectPublicKeyInfo has two, so size 3 selects the certificate path.
        if (seq.size() == 3) {
            return Certificate.getInstance(seq).getSubjectPublicKeyInfo();
        }
        return SubjectPublicKeyInfo.getInstance(seq);
    }

    /**
     * rsaEncryption keys go through the JDK RSA KeyFactory using the DER of the whole
     * SubjectPublicKeyInfo, and a factory failure becomes HSMException. Any other algorithm is
     * read as SM2 from the raw bit string.
     */
    @Override
    public PublicKey getPublicKeyFromSPK(SubjectPublicKeyInfo subjectPublicKeyInfo, int algID) {
        if (PKCSObjectIdentifiers.rsaEncryption.equals(subjectPublicKeyInfo.getAlgorithm().getAlgorithm())) {
            try {
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded()));
            } catch (Exception e) {
                throw new HSMException("build RSA publicKey fail", e);
            }
        }
        return SM2PKUtil.buildPublicKey(subjectPublicKeyInfo.getPublicKeyData().getBytes());
    }

    /**
     * Parses any of the accepted byte forms and then builds the JCA key from the result.
     */
    @Override
    public PublicKey getPublicKeyFromPKByteArray(byte[] binCert, int algID) {
        return getPublicKeyFromSPK(getSubjectPublicKeyFromPKByteArray(binCert, algID), algID);
    }

    @Override
    public byte[] hsmHashSP(int algID, Integer keyIndex, byte[] pubKey, String userID, byte[] rand, byte[] cipherKeyPairEntity, byte[] extraData, Client client) {
        HSMCommandIC command = new Concrete_D80D(algID, keyIndex, pubKey, userID, rand, cipherKeyPairEntity, extraData);
        return baseByteHandler(command, client);
    }

    /**
     * The D822 reply is split into its items by baseKeyPairsHandle.
     */
    @Override
    public List<byte[]> hsmGenerateKeyPairIBK(int alg, int pubK, int keyIndex, byte[] randID, byte[] priAuthID, byte[] ibk, Client client) {
        HSMCommandIC command = new Concrete_D822(alg, pubK, keyIndex, randID, priAuthID, ibk);
        return baseKeyPairsHandle(command, client);
    }

    @Override
    public byte[] hsmGenerateKeyPairEnvelopIBK(int ibkIndex, int pubK, int keyIndex, byte[] randID, byte[] priAuthID, byte[] password, Client client) {
        HSMCommandIC command = new Concrete_D825(ibkIndex, pubK, keyIndex, randID, priAuthID, password);
        return baseByteHandler(command, client);
    }

    /**
     * Internal IBK sign: the key index is set and the external key is null; the external form
     * below passes 0 and the key bytes.
     */
    @Override
    public byte[] hsmSM2InternalSignIBK(int ibkIndex, int keyIndex, byte[] data, byte[] certID, Client client) {
        HSMCommandIC command = new Concrete_D823(ibkIndex, keyIndex, null, data, certID);
        return baseByteHandler(command, client);
    }

    /**
     * Same internal/external split for D824.
     */
    @Override
    public boolean hsmSM2InternalVerifyIBK(int ibkIndex, int keyIndex, byte[] certID, byte[] message, byte[] signature, Client client) {
        HSMCommandIC command = new Concrete_D824(ibkIndex, keyIndex, null, certID, message, signature);
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmSM2ExternalSignIBK(int ibkIndex, byte[] pubIBK, byte[] prienv, byte[] certID, Client client) {
        HSMCommandIC command = new Concrete_D823(ibkIndex, 0, pubIBK, prienv, certID);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmSM2ExternalVerifyIBK(int ibkIndex, byte[] pubIBK, byte[] certID, byte[] signature, byte[] verifyData, Client client) {
        HSMCommandIC command = new Concrete_D824(ibkIndex, 0, pubIBK, certID, signature, verifyData);
        return baseBooleanHandler(command, client);
    }

    /**
     * Create, write, read and delete all address the file by the same filename bytes.
     */
    @Override
    public boolean hsmCreateFile(byte[] filename, int filesize, Client client) {
        HSMCommandIC command = new Concrete_C1(filename, filesize);
        return baseBooleanHandler(command, client);
    }

    @Override
    public boolean hsmWriteFile(byte[] filename, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_C2(filename, data);
        return baseBooleanHandler(command, client);
    }

    /**
     * C3 takes start and end offsets, so end = fileOffset + fileSize: offset 100 with size 50
     * gives 100 to 150. The int sum overflows above Integer.MAX_VALUE.
     */
    @Override
    public byte[] hsmReadFile(byte[] filename, int fileOffset, int fileSize, Client client) {
        HSMCommandIC command = new Concrete_C3(filename, fileOffset, fileOffset + fileSize);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmDeleteFile(byte[] filename, Client client) {
        HSMCommandIC command = new Concrete_C4(filename);
        return baseBooleanHandler(command, client);
    }

    /**
     * DA19 with the protected-blob format fixed to GMT0016_SM2_512.
     */
    @Override
    public boolean hsmImportSM2WithGMT1618(String id, int keyIndex, int bits, int pwLen, String pw, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_DA19(id, keyIndex, bits, ProtectedBlobFormatEnum.GMT0016_SM2_512.getValue(), pw, data);
        return baseBooleanHandler(command, client);
    }

    /**
     * The two DA16 forms differ in which slots are null: the internal one leaves the last
     * (certificate) slot null, and the external one the third and fifth.
     */
    @Override
    public byte[] hsmExportSM2WithGMT1618Internal(String id, int index, int keyLen, int type, String oldPwd, Client client) {
        HSMCommandIC command = new Concrete_DA16(id, index, keyLen, type, oldPwd, null);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmExportSM2WithGMT1618External(String userID, int index, int bits, byte[] certData, Client client) {
        HSMCommandIC command = new Concrete_DA16(userID, index, null, bits, null, certData);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmImportSM2WithGMT0009(String id, int index, int bits, String oldPwd, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_DA17(id, index, bits, oldPwd, data);
        return baseBooleanHandler(command, client);
    }

    /**
     * In the DA18 internal form, bits and the random data are sent with no public key; the
     * external form sends only the public key.
     */
    @Override
    public byte[] hsmExportSM2WithGMT0009Internal(String id, int index, int bits, String randData, Client client) {
        HSMCommandIC command = new Concrete_DA18(id, index, bits, randData, null);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmExportSM2WithGMT0009External(String id, int index, byte[] pubKey, Client client) {
        HSMCommandIC command = new Concrete_DA18(id, index, null, null, pubKey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmSM2InternalSignEx(byte[] data1, Client client) {
        // 无密钥索引参数：使用1号内部SM2密钥签名
        HSMCommandIC command = new Concrete_24(1, data1);
        return baseByteHandler(command, client);
    }

    /**
     * Same command as the userId form of hsmSM2ExternalVerify: index 0, SM2_CURVE_ID, and the
     * signature before the message.
     */
    @Override
    public boolean hsmSM2ExternalVerifyEx(byte[] message, byte[] signature, PublicKey pubKey, Client client) {
        HSMCommandIC command = new Concrete_25(0, SM2_CURVE_ID, pubKey, signature, message);
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmImportKeyByKeyHandle(byte[] inPut, int hv, byte[] pad, Client client) {
        HSMCommandIC command = new Concrete_DA09(inPut, hv, pad);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmGenerateKeyByKeyHandle(int keyIndex, byte[] pri, int keyLen, Client client) {
        HSMCommandIC command = new Concrete_DA08(keyIndex, pri, keyLen);
        return baseByteHandler(command, client);
    }

    /**
     * One DA0D exchange for a single packet; hsmTranslateDataCipher calls it once per packet.
     */
    @Override
    public byte[] hsmTranslateOnePacketDataCipher(byte[] data, int outKeyIndex, byte[] key, byte[] iv, int algID, byte[] fillType, byte[] aad, Client client) {
        HSMCommandIC command = new Concrete_DA0D(data, outKeyIndex, key, iv, algID, fillType, aad);
        return baseByteHandler(command, client);
    }

    /**
     * Splits aad with dataPacketed and passes each packet to hsmTranslateOnePacketDataCipher in
     * the aad slot. The two chaining values start from key and fillType and go in those same
     * slots. After each packet, a non-null key-slot value becomes the tail of the input packet,
     * and a non-null fillType-slot value becomes the tail of the output. Each keeps its starting
     * length, for example 16 bytes.
     */
    @Override
    public byte[] hsmTranslateDataCipher(byte[] data, int outKeyIndex, byte[] key, byte[] iv, int algID, byte[] fillType, byte[] aad, Client client) {
        // 按包转加密，CBC模式下两把密钥的IV分别取上一包输入、输出的最后一组
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] ivA = key;
        byte[] ivB = fillType;
        for (byte[] packet : dataPacketed(aad)) {
            byte[] cipher = hsmTranslateOnePacketDataCipher(data, outKeyIndex, ivA, iv, algID, ivB, packet, client);
            result.write(cipher, 0, cipher.length);
            if (null != ivA) {
                ivA = ByteArrayUtil.copyOfRange(packet, packet.length - ivA.length, packet.length);
            }
            if (null != ivB) {
                ivB = ByteArrayUtil.copyOfRange(cipher, cipher.length - ivB.length, cipher.length);
            }
        }
        return result.toByteArray();
    }

    /**
     * 0F03 and 0F04 take the index before the type, the reverse of this method's parameter order.
     */
    @Override
    public boolean hsmGetPrivateKeyAccessRight(int type, int keyIndex, String pw, Client client) {
        HSMCommandIC command = new Concrete_0F03(keyIndex, type, pw);
        return baseBooleanHandler(command, client);
    }

    @Override
    public boolean hsmReleasePrivateKeyAccessRight(int type, int keyIndex, Client client) {
        HSMCommandIC command = new Concrete_0F04(keyIndex, type);
        return baseBooleanHandler(command, client);
    }

    /**
     * Items 0 and 1 of the DA15 reply become the public key and the protected private key.
     */
    @Override
    public Rsa4096KeyPairs hsm4096GenerateRsaKeyPairs(int alg, int keyIndex, int bit, byte[] akey, int digestID, int hashIndex, String pw, int pwlen, Client client) {
        HSMCommandIC command = new Concrete_DA15(alg, keyIndex, bit, akey, digestID, hashIndex, pw, pwlen);
        List<byte[]> list = lengthValueListHandle(command, client);
        return new Rsa4096KeyPairs(list.get(0), list.get(1));
    }

    /**
     * Generates with fixed D819 arguments (1, 4096, 65537 and the inherited default password) and
     * throws when the device refuses. It returns only the public key, read back from keyIndex, so
     * the private part of KeyPairs is null.
     */
    @Override
    public KeyPairs hsm4096GenerateRsaKeyPairs(int keyIndex, Client client) {
        // 在密码机内产生4096位RSA密钥对，私钥保存在密码机内
        HSMCommandIC command = new Concrete_D819(1, keyIndex, 4096, 65537, DEFAULT_HSM_PASSWORD, 0, null, 0, 0);
        if (!baseBooleanHandler(command, client)) {
            throw new HSMException("generate rsa 4096 keyPairs fail, keyIndex:" + keyIndex);
        }
        return new KeyPairs(hsmRSAGet4096PublicKey(keyIndex, client), null);
    }

    @Override
    public byte[] hsmExportKeyHandleWithRsaKey(byte[] key, byte[] publicKey, Client client) {
        HSMCommandIC command = new Concrete_DA14(key, RsaPaddingTypeEnum.RSA_PKCS1_PADDING.getValue(), publicKey);
        return baseByteHandler(command, client);
    }

    /**
     * The int goes to hsmRSAGetPublicKey as the key index. The key size is worked out from the
     * reply there, so no 4096-specific parsing is needed.
     */
    @Override
    public PublicKey hsmRSAGet4096PublicKey(int length, Client client) {
        return hsmRSAGetPublicKey(length, client);
    }

    /**
     * translateRsaPrivateKey first decrypts data with keyIndex as a two-byte key handle and
     * removes PKCS7 padding. The recovered key then goes into the raw-key EC form, with digst as
     * the data.
     */
    @Override
    public byte[] hsmRsaSkCipherSign(byte[] data, boolean userC, int keyIndex, int algID, int digstID, int digstLen, byte[] digst, byte[] iv, Client client) {
        // 无对应指令：先用会话密钥解密私钥密文，再用该私钥签名
        HSMCommandIC command = new Concrete_EC(digstID, digst, translateRsaPrivateKey(data, keyIndex, algID, iv, client));
        return baseByteHandler(command, client);
    }

    /**
     * FD with index 0, userC as the flag, and the decrypted key in the key slot.
     */
    @Override
    public byte[] hsmRsaSkCipherDec(byte[] data, int userC, int keyIndex, int algID, byte[] digst, byte[] iv, Client client) {
        // 无对应指令：先用会话密钥解密私钥密文，再用该私钥解密
        HSMCommandIC command = new Concrete_FD(0, userC, translateRsaPrivateKey(data, keyIndex, algID, iv, client), digst);
        return baseByteHandler(command, client);
    }

    /**
     * Unlike hsmSM2ExternalPublicKeyEnc, the ECC encrypt and decrypt calls pass the ciphertext
     * through without GB/WST conversion.
     */
    @Override
    public byte[] hsmECCExternalPublicKeyEnc(int curveType, byte[] pubKey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_22(curveType, data, pubKey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmECCExternalPrivateKeyDec(int cueveType, byte[] prikey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_23(data, prikey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmECCInternalPublicKeyEnc(int keyIndex, int type, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_22(keyIndex, data);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmECCInternalPrivateKeyDec(int keyIndex, int type, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_23(keyIndex, data);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmECCExternalSign(int type, byte[] prikey, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_24(type, data, prikey);
        return baseByteHandler(command, client);
    }

    /**
     * D835 with index 0 and key bytes for the external form; hsmECCInternalVerify passes the index
     * and null instead.
     */
    @Override
    public boolean hsmECCExternalVerify(int type, byte[] pubKey, byte[] signD, byte[] signP, Client client) {
        HSMCommandIC command = new Concrete_D835(0, pubKey, signD, signP, type);
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmECCInternalSign(int keyIndex, int type, byte[] data, Client client) {
        HSMCommandIC command = new Concrete_24(keyIndex, data);
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmECCInternalVerify(int keyIndex, int type, byte[] signD, byte[] signP, Client client) {
        HSMCommandIC command = new Concrete_D835(keyIndex, null, signD, signP, type);
        return baseBooleanHandler(command, client);
    }

    /**
     * Takes the key out of the certificate with getPublicKeyForCer and reuses the userId form with
     * a null ID, so the result is GB ciphertext.
     */
    @Override
    public byte[] hsmSM2ExternalEncByCert(byte[] pubkeyCert, byte[] pyMsg, Client client) {
        return hsmSM2ExternalPublicKeyEnc(null, SM2PKUtil.getPublicKeyForCer(pubkeyCert), pyMsg, client);
    }

    /**
     * Same certificate route into hsmSM2ExternalVerify, which takes the signature before the
     * message.
     */
    @Override
    public boolean hsmSM2ExternalVerifyByCert(byte[] pubkeyCert, byte[] signMsg, byte[] signature, Client client) {
        return hsmSM2ExternalVerify(null, SM2PKUtil.getPublicKeyForCer(pubkeyCert), signature, signMsg, client);
    }

    /**
     * D901 forward transform; xyPointHandle decodes the reply into two doubles.
     */
    @Override
    public XYPointResEntity hsmXYChange2(double x, double y, Client client) {
        return xyPointHandle(new Concrete_D901(MODE_CHANGE, x, y), client);
    }

    @Override
    public XYPointResEntity hsmXYInverse2(double xNew, double yNew, Client client) {
        return xyPointHandle(new Concrete_D901(MODE_INVERSE, xNew, yNew), client);
    }

    @Override
    public XYPointResEntity hsmGetLocationBoundary(Client client) {
        // D902 carries no coordinates, but its reply has the same x/y layout.
        return xyPointHandle(new Concrete_D902(), client);
    }

    /**
     * A single WKB goes through D903; geometryHandle in single mode returns one item.
     */
    @Override
    public byte[] hsmEncryptGeometryByWKB(byte[] sourceArray, Client client) {
        return geometryHandle(new Concrete_D903(MODE_CHANGE, sourceArray), false, client).get(0);
    }

    @Override
    public byte[] hsmDecryptGeometryByWKB(byte[] cipherArray, Client client) {
        return geometryHandle(new Concrete_D903(MODE_INVERSE, cipherArray), false, client).get(0);
    }

    /**
     * The list form goes through D904; its reply has a count and one length-prefixed item per
     * geometry.
     */
    @Override
    public List<byte[]> hsmEncryptGeometryByWKB(List<byte[]> sourceList, Client client) {
        return geometryHandle(new Concrete_D904(MODE_CHANGE, sourceList), true, client);
    }

    @Override
    public List<byte[]> hsmDecryptGeometryByWKB(List<byte[]> cipherList, Client client) {
        return geometryHandle(new Concrete_D904(MODE_INVERSE, cipherList), true, client);
    }

    @Override
    public List<byte[]> hsmTranslateSM2KeyPairs(int ktd, byte[] index, int pwlen, int length, byte[] keyHandle, byte[] StartKey, Client client) {
        HSMCommandIC command = new Concrete_DA1B(ktd, index, pwlen, length, keyHandle, StartKey);
        return baseKeyPairsHandle(command, client);
    }

    /**
     * The private key is recovered by hsmDecrypt with keyHandle as key, length as algorithm, a
     * null IV and keyindex as the ciphertext, with no padding removal. Command 24 then signs
     * ioData with it.
     */
    @Override
    public byte[] hsmSm2SignByExternalPriCipher(byte[] keyindex, int swFlag, int length, byte[] keyHandle, byte[] ioData, Client client) {
        // 无对应指令：先用密钥句柄解密私钥密文，再用该私钥签名
        byte[] privateKey = hsmDecrypt(keyHandle, length, null, keyindex, client);
        HSMCommandIC command = new Concrete_24(ioData, privateKey);
        return baseByteHandler(command, client);
    }

    /**
     * Same recovery as hsmSm2SignByExternalPriCipher; 23 then decrypts ioData without GB/WST
     * conversion.
     */
    @Override
    public byte[] hsmSm2DecryptByExternalPriCipher(byte[] keyindex, int swFlag, int length, byte[] keyHandle, byte[] ioData, Client client) {
        byte[] privateKey = hsmDecrypt(keyHandle, length, null, keyindex, client);
        HSMCommandIC command = new Concrete_23(ioData, privateKey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmExportKeyWithSessionKey(byte[] pucKeyHandle, byte[] keyHandle, int swFlag, Client client) {
        HSMCommandIC command = new Concrete_DA11(pucKeyHandle, keyHandle, swFlag);
        return baseByteHandler(command, client);
    }

    /**
     * Both key indexes are sent as two big-endian bytes, with the same ktd and iv for each side.
     */
    @Override
    public byte[] hsmTransEncryptData(byte[] data, int keyIndex, int outKeyIndex, int ktd, byte[] key, byte[] iv, byte[] inData, Client client) {
        HSMCommandIC command = new Concrete_DA0D(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), ktd, iv,
                ByteArrayUtil.BigEndian.toByteArray(outKeyIndex, 2), ktd, iv, data);
        return baseByteHandler(command, client);
    }

    @Override
    public List<byte[]> hsmAgreementECDHEnc(int param_is, byte[] param, Client client) {
        HSMCommandIC command = new Concrete_D836(param_is, param);
        return baseKeyPairsHandle(command, client);
    }

    @Override
    public byte[] hsmAgreementECDHDec(int keyType, byte[] param, Client client) {
        HSMCommandIC command = new Concrete_D837(keyType, param);
        return baseByteHandler(command, client);
    }

    /**
     * D838 with 0 for the public key only; hsmExportEccKeyPair sends 1 and parses a pair.
     */
    @Override
    public byte[] hsmExportEccPublicKey(byte[] popKeyIndex, int swFlag, int bufLen, String tempFile, Client client) {
        HSMCommandIC command = new Concrete_D838(popKeyIndex, swFlag, bufLen, 0, tempFile);
        return baseByteHandler(command, client);
    }

    @Override
    public List<byte[]> hsmExportEccKeyPair(byte[] popKeyIndex, int swFlag, int bufLen, String tempFile, Client client) {
        HSMCommandIC command = new Concrete_D838(popKeyIndex, swFlag, bufLen, 1, tempFile);
        return baseKeyPairsHandle(command, client);
    }

    /**
     * The default subject is CN plus swFlag, so "test" gives "CN=test".
     */
    @Override
    public CertificationRequest generateSm2CertRequest(int keyIndex, String swFlag, Client client) {
        return generateSm2CertRequest(keyIndex, swFlag, "CN=" + swFlag, client);
    }

    /**
     * Reads the public key at keyIndex and builds the request info. It signs the DER of that info
     * with the same key through sm2InternalSignDer. The request then packs the info, the SIGN_OID
     * algorithm and the DER signature as a bit string, so it is signed by the key it certifies.
     */
    @Override
    public CertificationRequest generateSm2CertRequest(int keyIndex, String swFlag, String certInfo, Client client) {
        PublicKey publicKey = hsmSM2GetPublicKey(keyIndex, client);
        CertificationRequestInfo info = CertificationUtil.buildCertificationRequestInfo(certInfo, publicKey);
        byte[] signature = sm2InternalSignDer(keyIndex, derEncode(info), client);
        return new CertificationRequest(info, new AlgorithmIdentifier(CertificationUtil.SIGN_OID), new DERBitString(signature));
    }

    /**
     * The serial is 16 random device bytes as 32 uppercase hex characters. certInfo becomes the
     * issuer and certInfo1 the subject. The key at keyIndex both signs and is certified, so the
     * certificate is self-signed.
     */
    @Override
    public X509Certificate generateSm2RootCert(int keyIndex, String swFlag, Date notBefore, Date notAfter, String certInfo, String certInfo1, Client client) {
        String serial = ByteArrayUtil.toHexString(hsmGenerateRandom(16, client));
        return buildSm2Cert(keyIndex, serial, certInfo, certInfo1, notBefore, notAfter, hsmSM2GetPublicKey(keyIndex, client), client);
    }

    /**
     * Same as above, with a serial string chosen by the caller.
     */
    @Override
    public X509Certificate generateSm2RootCert(int keyIndex, String swFlag, String certInfo, Date notBefore, Date notAfter, String serial, String certInfo1, Client client) {
        return buildSm2Cert(keyIndex, serial, certInfo, certInfo1, notBefore, notAfter, hsmSM2GetPublicKey(keyIndex, client), client);
    }

    /**
     * Makes a random 16-byte hex serial, then calls the overload that takes an explicit serial.
     */
    @Override
    public X509Certificate generateSm2Cert(int keyIndex, X509Certificate cert509, CertificationRequest request, Date notBefore, Date notAfter, Client client) {
        String serial = ByteArrayUtil.toHexString(hsmGenerateRandom(16, client));
        return generateSm2Cert(keyIndex, cert509, serial, request, notBefore, notAfter, client);
    }

    /**
     * The issuer DN is the CA certificate's subject, parsed again as an X500Name. The subject and
     * key come from the request, keyIndex1 is used as the serial string, and the key at keyIndex
     * signs.
     */
    @Override
    public X509Certificate generateSm2Cert(int keyIndex, X509Certificate cert509, String keyIndex1, CertificationRequest request, Date notBefore, Date notAfter, Client client) {
        CertificationRequestInfo info = request.getCertificationRequestInfo();
        String issuer = X500Name.getInstance(cert509.getSubjectX500Principal().getEncoded()).toString();
        return buildSm2Cert(keyIndex, keyIndex1, issuer, info.getSubject().toString(), notBefore, notAfter,
                getPublicKeyFromSPK(info.getSubjectPublicKeyInfo(), 0), client);
    }

    /**
     * Rebuilds the SM2 digest over the DER TBS part with the CA key and DEFAULT_USER_ID. It
     * decodes the DER signature to raw form with DerDecode, and the device verifies it with the
     * raw CA key through 25. The CA key is always parsed as SM2.
     */
    @Override
    public boolean verifyCert(X509Certificate cert, X509Certificate cert509, Client client) {
        try {
            Certificate certificate = Certificate.getInstance(cert.getEncoded());
            Certificate caCertificate = Certificate.getInstance(cert509.getEncoded());
            PublicKey caPublicKey = SM2PKUtil.buildPublicKey(caCertificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
            byte[] caPk = SM2PKUtil.SM2PublicKey2Bytes(caPublicKey);
            byte[] hash = hsmHash(SymAlgIDEnum.SGD_HASH_SM2SM3.getValue(), 0, caPublicKey, DEFAULT_USER_ID, derEncode(certificate.getTBSCertificate()), client);
            byte[] signature = DataConverUtil.DerDecode(certificate.getSignature().getBytes());
            HSMCommandIC command = new Concrete_25(hash, signature, caPk);
            return baseBooleanHandler(command, client);
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new HSMException("verify cert fail", e);
        }
    }

    @Override
    public XYPointResEntity hsmXYChange3(double xNew, double yNew, Client client) {
        return xyPointHandle(new Concrete_D905(MODE_CHANGE, xNew, yNew), client);
    }

    @Override
    public XYPointResEntity hsmXYInverse3(double xInit, double yInit, Client client) {
        return xyPointHandle(new Concrete_D905(MODE_INVERSE, xInit, yInit), client);
    }

    @Override
    public XYZPointEntity hsmXYZChange(double xNew, double yNew, double zNew, Client client) {
        return hsmXYZChangeOrInverse(MODE_CHANGE, xNew, yNew, zNew, client);
    }

    /**
     * Parameters arrive as (z, x, y) and are passed on as (x, y, z).
     */
    @Override
    public XYZPointEntity hsmXYZInverse(double zInit, double xInit, double yInit, Client client) {
        return hsmXYZChangeOrInverse(MODE_INVERSE, xInit, yInit, zInit, client);
    }

    /**
     * The list transforms go to inherited helpers, with the mode constant as the only difference.
     */
    @Override
    public List<XYPointEntity> hsmXYChangeList(List<XYPointEntity> params, Client client) {
        return hsmXYChangeOrInverseList(MODE_CHANGE, params, client);
    }

    @Override
    public List<XYPointEntity> hsmXYInverseList(List<XYPointEntity> params, Client client) {
        return hsmXYChangeOrInverseList(MODE_INVERSE, params, client);
    }

    @Override
    public List<XYZPointEntity> hsmXYZChangeList(List<XYZPointEntity> params, Client client) {
        return hsmXYZChangeOrInverseList(MODE_CHANGE, params, client);
    }

    @Override
    public List<XYZPointEntity> hsmXYZInverseList(List<XYZPointEntity> params, Client client) {
        return hsmXYZChangeOrInverseList(MODE_INVERSE, params, client);
    }

    @Override
    public boolean hsmSM2ImportKekWithISK(String id, int index, int bits, String oldPwd, byte[] gKeybyISK, Client client) {
        HSMCommandIC command = new Concrete_DA02(id, index, SymKeyEncModeEnum.ENC_MODE_ECC.getValue(), bits, oldPwd, gKeybyISK);
        return baseBooleanHandler(command, client);
    }

    /**
     * 90 and 91 take the same type and index arguments; only the command code differs.
     */
    @Override
    public byte[] hsmGenerateUseSignKey(int type, byte[] index, Client client) {
        HSMCommandIC command = new Concrete_90(type, index);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmGenerateUseEncKey(int type, byte[] index, Client client) {
        HSMCommandIC command = new Concrete_91(type, index);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmExportSM9SignMastPublicKey(int type, Client client) {
        HSMCommandIC command = new Concrete_96(type);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmExportSM9EncMastPublicKey(int type, Client client) {
        HSMCommandIC command = new Concrete_97(type);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmGenSM9UsrSignKey(int index, byte[] lK, int keyType, byte[] outKey, Client client) {
        HSMCommandIC command = new Concrete_9F00(index, lK, keyType, outKey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmGenSM9UsrEncKey(int index, byte[] lK2, int keyType, byte[] outKey, Client client) {
        HSMCommandIC command = new Concrete_9F01(index, lK2, keyType, outKey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmGenSessionKeyWithSM9(int index, int nLen, byte[] data, byte[] bID_A, Client client) {
        // 应答数据：密钥句柄(2)|会话密钥的SM9密文
        HSMCommandIC command = new Concrete_9B(index, nLen, data, bID_A);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmImportSessionKeyWithSM9(int index, int keyAlg, int kekIndex, int keyLen, int type, byte[] sessionKey, byte[] keyType, Client client) {
        HSMCommandIC command = new Concrete_9C(index, keyAlg, kekIndex, keyLen, type, sessionKey, keyType);
        return baseByteHandler(command, client);
    }

    /**
     * The 9D arguments are unpacked from the enveloped entity: algorithm ID, user ID, master
     * public key, user private key and key cipher.
     */
    @Override
    public boolean hsmImportSM9UsrKeyPair(int oldPwd, int type, int index, int usage, String newPwd, SM9RefEnvelopedUserKeyPairEntity item, Client client) {
        HSMCommandIC command = new Concrete_9D(oldPwd, type, index, usage, item.getSymAlgID(), item.getUserId(), newPwd,
                item.getEncMastPublicKey(), item.getUserPrivateKey(), item.getKeyCipher());
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmSM9ExportSessionKeyByHandle(int index, byte[] keyIndex, byte[] B_IDs, byte[] sessionKey, Client client) {
        HSMCommandIC command = new Concrete_9F02(index, keyIndex, B_IDs, sessionKey);
        return baseByteHandler(command, client);
    }

    /**
     * Sm9Helper converts the reply into SM9 cipher layout using index; hsmSM9InternalDecrypt
     * applies convert2HsmCipher to its last argument before sending.
     */
    @Override
    public byte[] hsmSM9ExternalEncrypt(int index, byte[] key, byte[] sData, byte[] usrID, Client client) {
        HSMCommandIC command = new Concrete_92(index, key, usrID, sData);
        return Sm9Helper.convert2Sm9Cipher(index, baseByteHandler(command, client));
    }

    @Override
    public byte[] hsmSM9InternalDecrypt(byte[] C0, int hashAlgID, int encAlgID, int bKeyIndex, byte[] B_ID, Client client) {
        HSMCommandIC command = new Concrete_93(C0, hashAlgID, encAlgID, bKeyIndex, Sm9Helper.convert2HsmCipher(B_ID));
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmSM9InternalSign(int index, int nLen, byte[] sData, Client client) {
        HSMCommandIC command = new Concrete_94(null, index, nLen, sData);
        return baseByteHandler(command, client);
    }

    /**
     * External SM9 verify sends the key bytes with index and length 0; internal verify sends a
     * null key with its index and length.
     */
    @Override
    public boolean hsmSM9ExternalVerify(byte[] pK2, byte[] sData, byte[] sSignature, byte[] b_ID, Client client) {
        HSMCommandIC command = new Concrete_95(pK2, 0, 0, b_ID, sData, sSignature);
        return baseBooleanHandler(command, client);
    }

    @Override
    public boolean hsmSM9InternalVerify(int index, int nLen, byte[] sData, byte[] sSignature, Client client) {
        HSMCommandIC command = new Concrete_95(null, index, nLen, null, sData, sSignature);
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmGenerateAgreementDataWithSM9(int nMod, int nType, int keyIndex, int nLen, byte[] bID_A, Client client) {
        HSMCommandIC command = new Concrete_9F03(nMod, nType, keyIndex, nLen, bID_A);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmGenerateAgreementKeyWithSM9(int nMod, int nType, int outKeyIndex, int nLen, byte[] bID_B, byte[] sB, Client client) {
        HSMCommandIC command = new Concrete_9F04(nMod, nType, outKeyIndex, nLen, bID_B, sB);
        return baseByteHandler(command, client);
    }

    /**
     * The calls have the form hmacSM3Hash(message, null, key). Extract step: PRK = HMAC-SM3 keyed
     * by salt over key. Expand step: T(i) = HMAC-SM3 keyed by PRK over T(i-1)|info|data|i,
     * starting at i = 1 with an empty T(0), until keyLen bytes exist; the result is then
     * truncated. With 32-byte SM3 output, keyLen 48 takes two rounds and drops the last 16 bytes,
     * and keyLen 0 gives an empty array.
     */
    @Override
    public byte[] hsmKDFHashHmacSm3(byte[] saltLen, byte[] salt, byte[] info, byte[] key, int keyLen, int dataLen, byte[] data, Client client) {
        // 无对应指令：以密码机HMAC-SM3组合HKDF（RFC 5869），info之后接附加数据
        SerHsmApiServiceImpl serHsmApiService = new SerHsmApiServiceImpl();
        byte[] prk = serHsmApiService.hmacSM3Hash(key, null, salt, client);
        ByteArrayOutputStream context = new ByteArrayOutputStream();
        context.write(info, 0, info.length);
        // info is required, and data, if present, is appended after it.
        if (null != data) {
            context.write(data, 0, data.length);
        }
        byte[] infoData = context.toByteArray();
        ByteArrayOutputStream okm = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        for (int i = 1; okm.size() < keyLen; i++) {
            byte[] input = new byte[t.length + infoData.length + 1];
            System.arraycopy(t, 0, input, 0, t.length);
            System.arraycopy(infoData, 0, input, t.length, infoData.length);
            // The counter is one byte, so it wraps after 255 rounds, which is more than 8160 bytes
            // of output with SM3.
            input[input.length - 1] = (byte) i;
            t = serHsmApiService.hmacSM3Hash(input, null, prk, client);
            okm.write(t, 0, t.length);
        }
        // Truncates to exactly keyLen, so the last block may be partly thrown away.
        return ByteArrayUtil.copyOf(okm.toByteArray(), keyLen);
    }

    @Override
    public byte[] hsmImportECCKeyPairBySessionKey(byte[] pucSessionKey, int DestKeyIndex, int newPW, String PriKeyLen, byte[] EncPriKey, Client client) {
        HSMCommandIC command = new Concrete_DA12(pucSessionKey, newPW, DestKeyIndex, PriKeyLen, EncPriKey);
        return baseByteHandler(command, client);
    }

    /**
     * Asks for 8 reply bytes and reads four big-endian 2-byte counts in the order RSA, SM2, KEK,
     * SM9, matching the D817 reply layout; for example, 00 40 gives 64.
     */
    @Override
    public KeyCapacityEntity hsmGetKeyCapacity(Client client) {
        HSMCommandIC command = new Concrete_D817();
        byte[] capacity = baseByteHandler(command, 8, client);
        KeyCapacityEntity entity = new KeyCapacityEntity();
        entity.setRsaCapacity(ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(capacity, 0, 2)));
        entity.setSm2Capacity(ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(capacity, 2, 4)));
        entity.setKekCapacity(ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(capacity, 4, 6)));
        entity.setSm9Capacity(ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(capacity, 6, 8)));
        return entity;
    }

    @Override
    public byte[] hsmQueryKeyStatus(int keyType, int keyIndex, Client client) {
        HSMCommandIC command = new Concrete_D818(keyType, keyIndex, 0);
        return baseByteHandler(command, client);
    }

    /**
     * The FC/FD external forms pass index 0 and lCode; the internal forms below pass the index and
     * null.
     */
    @Override
    public byte[] hsmRsaExternalEnc(int flag, byte[] lCode, byte[] inBuff, Client client) {
        HSMCommandIC command = new Concrete_FC(0, flag, lCode, inBuff);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmRsaExternalDec(int flag, byte[] lCode, byte[] inBuff, Client client) {
        HSMCommandIC command = new Concrete_FD(0, flag, lCode, inBuff);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmRsaInternalEnc(int flag, int keyIndex, byte[] inBuff, Client client) {
        HSMCommandIC command = new Concrete_FC(keyIndex, flag, null, inBuff);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmRsaInternalDec(int flag, int keyIndex, byte[] inBuff, Client client) {
        HSMCommandIC command = new Concrete_FD(keyIndex, flag, null, inBuff);
        return baseByteHandler(command, client);
    }

    /**
     * symKeyCipherListHandle turns the DA1C reply into one entity per six length-value items.
     */
    @Override
    public List<SymKeyCipherEntity> hsmBatchGenerateKey(int keyNum, int keyLen, byte[] protectKek, int publicKeyIndex, Integer macAlg, byte[] macIv, Integer protectSymAlg, byte[] protectKdk, Integer protectAsymAlg, byte[] protectPublicKey, Client client) {
        HSMCommandIC command = new Concrete_DA1C(keyNum, keyLen, protectKek, publicKeyIndex, macAlg, macIv, protectSymAlg, protectKdk, protectAsymAlg, protectPublicKey);
        return symKeyCipherListHandle(command, client);
    }

    /**
     * Flattens the entities into three index-aligned lists for DA1D: KEK cipher, check value, and
     * key length as two big-endian bytes (16 gives 00 10).
     */
    @Override
    public List<SymKeyCipherEntity> hsmBatchTransferKey(List<SymKeyCipherEntity> keyCiphers, byte[] protectKek, int decKekAlg, int publicKeyIndex, Integer macAlg, byte[] macIv, Integer protectSymAlg, byte[] protectKdk, Integer protectAsymAlg, byte[] protectPublicKey, Client client) {
        List<byte[]> keyCipherList = new ArrayList<byte[]>();
        List<byte[]> keyMacList = new ArrayList<byte[]>();
        List<byte[]> keyLenList = new ArrayList<byte[]>();
        for (SymKeyCipherEntity entity : keyCiphers) {
            keyCipherList.add(entity.getKeyByKek());
            keyMacList.add(entity.getCheckValue());
            keyLenList.add(ByteArrayUtil.BigEndian.toByteArray(entity.getKeyLen(), 2));
        }
        HSMCommandIC command = new Concrete_DA1D(keyCipherList, keyMacList, keyLenList, protectKek, decKekAlg, publicKeyIndex,
                macAlg, macIv, protectSymAlg, protectKdk, protectAsymAlg, protectPublicKey);
        return symKeyCipherListHandle(command, client);
    }

    /**
     * The first two length-value items become the KEK-protected and public-key-protected keys;
     * fewer items throw IndexOutOfBoundsException.
     */
    @Override
    public DispersionKeyEntity kdfKeyDispersion(int kdfType, int algId, byte[] keyHandle, byte[] proKeyHandle, byte[] secKey, byte[] data, int proAlgId, int proPaddingId, byte[] sm2Pk, Client client) {
        HSMCommandIC command = new Concrete_DA1E(kdfType, algId, keyHandle, proKeyHandle, proAlgId, proPaddingId, secKey, data, sm2Pk);
        List<byte[]> list = lengthValueListHandle(command, client);
        DispersionKeyEntity entity = new DispersionKeyEntity();
        entity.setKeyByKek(list.get(0));
        entity.setKeyByPk(list.get(1));
        return entity;
    }

    /**
     * 产生SM2密钥对，应答：0x54|pkLen|pk|skLen|sk
     */
    private Sm2KeyPairs sm2GenerateKeyPair(int keyBits, int algId, Client client) {
        HSMCommandIC command = new Concrete_20(keyBits, algId);
        // Items 0 and 1 are the public and private key bytes; fewer than two throws
        // IndexOutOfBoundsException.
        List<byte[]> list = lengthValueListHandle(command, client);
        return new Sm2KeyPairs(list.get(0), list.get(1));
    }

    /**
     * 68字节(模长4|x32|y32)或64字节公钥转为设备公钥结构
     */
    private SM2RefPublicKey buildSm2RefPublicKey(byte[] pk) {
        SM2RefPublicKey refPublic = new SM2RefPublicKey();
        // Offsets from the end let 64-byte and 68-byte input share one path. x is bytes len-64 to
        // len-32 and y is len-32 to len, so 68 bytes give x at 4 to 36 and y at 36 to 68.
        refPublic.SetValue(256, CommonUtil.SM2Key256to512(ByteArrayUtil.copyOfRange(pk, pk.length - 64, pk.length - 32)),
                CommonUtil.SM2Key256to512(ByteArrayUtil.copyOfRange(pk, pk.length - 32, pk.length)));
        return refPublic;
    }

    /**
     * 分组长度：DES/3DES(设备算法标识0x22-0x25)为8，其余为16
     */
    private static int blockLength(int alg) {
        // The caller's algorithm ID is mapped to the device ID first, so the 0x22 to 0x25 range is
        // checked on device values.
        int hsmAlg = DataConverUtil.convertSymAlgId2Hsm(alg);
        if (hsmAlg >= 0x22 && hsmAlg <= 0x25) {
            return 8;
        }
        return 16;
    }

    /**
     * 取应答数据：首字节非0x54时记录日志并抛出异常
     */
    private byte[] successReply(HSMCommandIC command, byte[] prefixBuf, int dataLen, Client client) {
        // prefixBuf and dataLen go to getResponseData: null and DEFAULT_DATA_LEN for most callers,
        // DRAW_PREFIX_BUF and 4 for WKB. The full reply is returned with its status byte, so the
        // parsers start at offset 1.
        HSMResponseData respData = command.getResponseData(client, prefixBuf, dataLen);
        byte[] byteRcv = respData.getData();
        if (byteRcv[0] != REPLY_SUCCESS) {
            printErrorLog(byteRcv, respData);
            // On failure the reply goes to printErrorLog, and the code from getErrorCode goes to
            // buildExceptionMsg for the exception text.
            throw new HSMException(buildExceptionMsg(getErrorCode(byteRcv)));
        }
        return byteRcv;
    }

    /**
     * 应答：0x54 后接若干 长度(2)|数据
     */
    private List<byte[]> lengthValueListHandle(HSMCommandIC command, Client client) {
        // Walks from offset 1 over 2-byte big-endian length prefixes, so 54 00 02 AA BB 00 01 CC
        // gives [AA BB] and [CC]. A zero length yields an empty array, and a single trailing byte
        // is left unread by the loop bound.
        byte[] byteRcv = successReply(command, null, DEFAULT_DATA_LEN, client);
        List<byte[]> result = new ArrayList<byte[]>();
        int offset = 1;
        while (offset + 2 <= byteRcv.length) {
            int len = ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, offset, offset + 2));
            // A length that runs past the end of the reply is reported as
            // RECEIVED_DATA_LENGTH_FAILED instead of being cut short.
            if (offset + 2 + len > byteRcv.length) {
                throw new HSMException(ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getCode(), ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getErrorMsg());
            }
            result.add(ByteArrayUtil.copyOfRange(byteRcv, offset + 2, offset + 2 + len));
            offset += 2 + len;
        }
        return result;
    }

    /**
     * 批量密钥应答：0x54 后每个密钥依次为 密钥长度、KEK加密值、校验值、KDK加密值、SM2公钥加密值、RSA公钥加密值(均为长度(2)|数据)
     */
    private List<SymKeyCipherEntity> symKeyCipherListHandle(HSMCommandIC command, Client client) {
        List<byte[]> items = lengthValueListHandle(command, client);
        List<SymKeyCipherEntity> result = new ArrayList<SymKeyCipherEntity>();
        // Each group of six items makes one entity; with 14 items, two entities are built and the
        // last two items are dropped.
        for (int i = 0; i + 6 <= items.size(); i += 6) {
            SymKeyCipherEntity entity = new SymKeyCipherEntity();
            // The key-length item is read as a big-endian integer, so 00 10 gives 16.
            entity.setKeyLen(ByteArrayUtil.BigEndian.toInt(items.get(i)));
            entity.setKeyByKek(items.get(i + 1));
            entity.setCheckValue(items.get(i + 2));
            entity.setKeyByKdk(items.get(i + 3));
            entity.setKeyBySm2Pk(items.get(i + 4));
            entity.setKeyByRsaPk(items.get(i + 5));
            result.add(entity);
        }
        return result;
    }

    /**
     * 坐标应答：0x54|xLen(2)|yLen(2)|x|y
     */
    private XYPointResEntity xyPointHandle(HSMCommandIC command, Client client) {
        // The lengths are at bytes 1 to 3 and 3 to 5, and the values are decoded as big-endian
        // IEEE-754 doubles. With xLen = yLen = 8, x is bytes 5 to 13 and y is 13 to 21.
        byte[] byteRcv = successReply(command, null, DEFAULT_DATA_LEN, client);
        int xLen = ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, 1, 3));
        int yLen = ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, 3, 5));
        XYPointResEntity entity = new XYPointResEntity();
        entity.setX(ByteArrayUtil.BigEndian.byte2Double(ByteArrayUtil.copyOfRange(byteRcv, 5, 5 + xLen)));
        entity.setY(ByteArrayUtil.BigEndian.byte2Double(ByteArrayUtil.copyOfRange(byteRcv, 5 + xLen, 5 + xLen + yLen)));
        return entity;
    }

    /**
     * WKB应答(同D907/D908的4字节长度帧)：D903为0x54|长度(4)|数据，D904为0x54|个数(4)|[长度(4)|数据]...
     */
    private List<byte[]> geometryHandle(HSMCommandIC command, boolean list, Client client) {
        // The reply is read with DRAW_PREFIX_BUF and a 4-byte length header. Single mode treats it
        // as one item starting at offset 1. List mode reads a 4-byte count at 1 to 5 and then
        // items from 5, so a count of 2 with lengths 3 and 5 fills 5 to 12 and 12 to 21.
        byte[] byteRcv = successReply(command, HSMConstant.DRAW_PREFIX_BUF, 4, client);
        int total = list ? ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, 1, 5)) : 1;
        List<byte[]> result = new ArrayList<byte[]>();
        int offset = list ? 5 : 1;
        for (int i = 0; i < total; i++) {
            int len = ByteArrayUtil.BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, offset, offset + 4));
            // Arrays.copyOfRange fills with zeros when a length runs past the end of the reply,
            // and throws when the offset itself does.
            result.add(ByteArrayUtil.copyOfRange(byteRcv, offset + 4, offset + 4 + len));
            offset += 4 + len;
        }
        return result;
    }

    /**
     * 用会话密钥句柄解密RSA私钥密文(PKCS7填充)，得到私钥REF结构
     */
    private byte[] translateRsaPrivateKey(byte[] keyCipher, int keyHandle, int algId, byte[] iv, Client client) {
        // The int handle becomes two big-endian bytes used as the key, and PKCS7 padding is
        // removed after decryption.
        return hsmDecrypt(ByteArrayUtil.BigEndian.toByteArray(keyHandle, 2), algId, iv, keyCipher, SymPaddingTypeEnum.PKCS7_PADDING.getValue(), client);
    }

    /**
     * 内部SM2密钥签名，返回DER编码签名值
     */
    private byte[] sm2InternalSignDer(int keyIndex, byte[] data, Client client) {
        // Hashes with SGD_HASH_SM2SM3, keyIndex and DEFAULT_USER_ID but no public key object, then
        // signs the digest with the internal key.
        byte[] hash = hsmHash(SymAlgIDEnum.SGD_HASH_SM2SM3.getValue(), keyIndex, null, DEFAULT_USER_ID, data, client);
        byte[] signature = hsmSM2InternalSign(null, keyIndex, hash, DEFAULT_HSM_PASSWORD, client);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The first 32 reply bytes are r and the next 32 are s. BigInteger with signum 1 keeps
        // them non-negative, so a leading 0x80 byte gets a 00 in DER instead of turning negative.
        // A SEQUENCE of two INTEGERs is the signature form that X.509 and PKCS#10 carry.
        v.add(new ASN1Integer(new BigInteger(1, ByteArrayUtil.copyOfRange(signature, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, ByteArrayUtil.copyOfRange(signature, 32, 64))));
        return derEncode(new DERSequence(v));
    }

    /**
     * Turns the checked IOException into HSMException, so callers need no throws clause.
     */
    private static byte[] derEncode(ASN1Object object) {
        try {
            return object.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new HSMException("der encode fail", e);
        }
    }

    /**
     * 由CertificationUtil组装证书，用内部SM2密钥签名
     */
    private X509Certificate buildSm2Cert(int keyIndex, String serial, String issuer, String subject, Date notBefore, Date notAfter,
                                         PublicKey publicKey, Client client) {
        WSTX509V3CertificateGenerator generator = CertificationUtil.buildWSTX509V3CertificateGenerator(serial, issuer, subject, notBefore, notAfter, publicKey);
        // The TBS that is signed and the TBS rebuilt inside generate come from the same generator,
        // with nothing changed in between, so the signature matches the assembled certificate.
        return generator.generate(sm2InternalSignDer(keyIndex, derEncode(generator.generateTBSCertificate()), client));
    }
}

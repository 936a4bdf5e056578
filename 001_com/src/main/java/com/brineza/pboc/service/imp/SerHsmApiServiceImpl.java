/*
 * Implements the SM2, SM3 hash, symmetric and key-management calls of SerHsmApiService against a
 * hardware security module. Most methods build one Concrete_* command from their arguments, send
 * it through a Client and read the reply with a handler inherited from BaseHsmApiService, which
 * returns bytes, a boolean, a list or key pairs. SM2 methods convert public keys, ciphertexts and
 * signatures between caller formats and the device format through Sm2Helper and CommonUtil.
 * Multi-part hashing runs in a fixed order: init returns a device context ID, update sends the
 * data in packets against that ID, and final returns the digest. Symmetric encrypt/decrypt, key
 * capacity and key status are passed on to a held HSMWSTApiServiceImp.
 */
package com.brineza.pboc.service.imp;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.convertor.KeyTypeConvert;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.command.HSMResponseData;
import com.brineza.pboc.hsm.command.wst.Concrete_03;
import com.brineza.pboc.hsm.command.wst.Concrete_04;
import com.brineza.pboc.hsm.command.wst.Concrete_10;
import com.brineza.pboc.hsm.command.wst.Concrete_20;
import com.brineza.pboc.hsm.command.wst.Concrete_21;
import com.brineza.pboc.hsm.command.wst.Concrete_22;
import com.brineza.pboc.hsm.command.wst.Concrete_23;
import com.brineza.pboc.hsm.command.wst.Concrete_24;
import com.brineza.pboc.hsm.command.wst.Concrete_25;
import com.brineza.pboc.hsm.command.wst.Concrete_27;
import com.brineza.pboc.hsm.command.wst.Concrete_28;
import com.brineza.pboc.hsm.command.wst.Concrete_2A;
import com.brineza.pboc.hsm.command.wst.Concrete_42;
import com.brineza.pboc.hsm.command.wst.Concrete_43;
import com.brineza.pboc.hsm.command.wst.Concrete_D808;
import com.brineza.pboc.hsm.command.wst.Concrete_D809;
import com.brineza.pboc.hsm.command.wst.Concrete_D80A;
import com.brineza.pboc.hsm.command.wst.Concrete_DA1B;
import com.brineza.pboc.hsm.command.wst.Concrete_E8;
import com.brineza.pboc.hsm.command.wst.Concrete_E9;
import com.brineza.pboc.hsm.command.wst.Concrete_EA;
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
import com.brineza.pboc.service.BaseHsmApiService;
import com.brineza.pboc.service.SerHsmApiService;
import com.brineza.pboc.support.Sm2Helper;
import com.brineza.pboc.util.CommonUtil;

import java.util.List;

public class SerHsmApiServiceImpl extends BaseHsmApiService implements
		SerHsmApiService {

    /**
     * Each instance creates its own delegate, shared by hsmSymEnc, hsmSymDec, hsmGetKeyCapacity
     * and hsmQueryKeyStatus.
     */
    private HSMWSTApiServiceImp hsmwstApiServiceImp = new HSMWSTApiServiceImp();

    @Override
    public byte[] sm2ExternalPublicKeyEnc(Sm2PublicKeyRequestEntity publicKey, byte[] data, Sm2CipherFormatEnum cipherFormat, Client client) {
        // 2.1.1 公钥转为WST密码机可识别的公钥
        byte[] pk = Sm2Helper.convertSm2PublicKeyRequestEntity(publicKey);
        // 2.1.2 发送请求
        HSMCommandIC command = new Concrete_22(data, pk);
        // The reply is ciphertext in the device's own layout, so the next step rewrites it into
        // the layout cipherFormat asks for.
        byte[] cipher = baseByteHandler(command, client);
        // 2.1.3 将密码机专有格式转为cipherFormat指定的格式
        return Sm2Helper.convertSm2Cipher(cipher, cipherFormat);
    }

    @Override
    public byte[] sm2InternalPkIndexEnc(int keyIndex, byte[] data, Sm2CipherFormatEnum cipherFormat, Client client) {
        // 2.2.1 发送请求
        HSMCommandIC command = new Concrete_22(keyIndex, data);

        // Same flow as the external-key case, but the public key is named by its index in the
        // device instead of being sent.
        return Sm2Helper.convertSm2Cipher(baseByteHandler(command, client), cipherFormat);
    }

    @Override
    public byte[] sm2InternalSkIndexDec(int keyIndex, byte[] cipher, Sm2CipherFormatEnum cipherFormat, Client client) {

        // 2.3.1 将国密密文转为WST机器的密文格式（其余格式按原密文发送，同加密时的转换）
        if (cipherFormat == Sm2CipherFormatEnum.FORMAT_XYMLC_512) {
            // Only FORMAT_XYMLC_512 ciphertext is rewritten into device layout; any other format
            // is sent exactly as the caller gave it.
            cipher = CommonUtil.SM2CipherGBtoWST(cipher);
        }
        // 2.3.2 发送请求
        HSMCommandIC command = new Concrete_23(keyIndex, cipher);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] sm2ExternalPrivateKeyDec(byte[] privateKey, byte[] cipher, Sm2CipherFormatEnum cipherFormat, Client client) {
        // 2.5.1 转换失败时按原密文发送
        try {
            // Conversion is tried whatever cipherFormat says, and any exception is swallowed, so
            // input that cannot be converted goes to the device unchanged.
            cipher = CommonUtil.SM2CipherGBtoWST(cipher);
        }catch (Exception e){}
        // 2.5.2 发送请求
        HSMCommandIC command = new Concrete_23(cipher, privateKey);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] sm2InternalSkIndexSign(int keyIndex, String password, byte[] data, Sm2SignatureFormatEnum signatureFormat, Client client) {
        HSMCommandIC command = new Concrete_24(keyIndex, data);
        // The device signature is rewritten into signatureFormat before it is returned.
        return Sm2Helper.convertSm2Signature(baseByteHandler(command, client), signatureFormat);
    }

    @Override
    public boolean sm2InternalPkIndexVerify(int keyIndex, byte[] signature, byte[] data, Client client) {
        // The command takes data before signature, the reverse of this method's parameter order.
        HSMCommandIC command = new Concrete_25(keyIndex, data, signature);
        return baseBooleanHandler(command, client);
    }

    @Override
    public Sm2KeyPairs hsmSM2GenerateKeyPair(Sm2PublicKeyFormatEnum publicKeyFormat, Client client) {
        // 7.1 发送请求， 256 为固定值
        HSMCommandIC command = new Concrete_20(256, 6);
        // The reply is parsed by hand below instead of through a base handler, because it packs
        // two length-prefixed keys.
        HSMResponseData respData = command.getResponseData(client, null, 2);
        // 7.2 对密钥对的结构做处理
        byte[] byteRcv = respData.getData();
        byte[] pkLenBuf = new byte[2];
        byte[] skLenBuf = new byte[2];
        // Reply layout: one leading byte skipped, a 2-byte big-endian public key length, the key,
        // a 2-byte private key length, the key. With pkLen 64, pk sits at bytes 3 to 66, skLen at
        // 67 to 68 and sk starts at 69. A length running past the reply makes System.arraycopy
        // throw IndexOutOfBoundsException.
        System.arraycopy(byteRcv, 1, pkLenBuf, 0, 2);
        int pkLen = ByteArrayUtil.BigEndian.toInt(pkLenBuf); // pk_len
        byte[] pk = new byte[pkLen];
        System.arraycopy(byteRcv, 3, pk, 0, pkLen);          // pk
        System.arraycopy(byteRcv, 3 + pkLen, skLenBuf, 0, 2);
        int skLen = ByteArrayUtil.BigEndian.toInt(skLenBuf); // sk_len
        byte[] sk = new byte[skLen];                         // sk
        System.arraycopy(byteRcv, 5 + pkLen, sk, 0, skLen);
        //7.3 返回密钥对实体
        return new Sm2KeyPairs(pk, sk);
    }

    @Override
    public byte[] hsmSm2SignByPrivateKey(byte[] data, byte[] privateKey, Client client) {
        HSMCommandIC command = new Concrete_24(data, privateKey);
        // Unlike sm2InternalSkIndexSign, the device signature is returned without any format
        // conversion.
        return baseByteHandler(command, client);
    }

    @Override
    public boolean hsmSM2ExternalVerify(Sm2PublicKeyRequestEntity publicKey,
                                        byte[] signature, byte[] data, Client client) {
        // 9.1.1 公钥转为WST密码机可识别的公钥
        byte[] pk = Sm2Helper.convertSm2PublicKeyRequestEntity(publicKey);
        // 9.1.2 发送命令
        HSMCommandIC command = new Concrete_25(data, signature, pk);
        return baseBooleanHandler(command, client);
    }


    @Override
    public byte[] hsmSM2PkWithSm3Hash(Sm2PublicKeyRequestEntity publicKey,
                               byte[] userId, byte[] data, Client client) {
        // 11.1.1
        byte[] pk = Sm2Helper.convertSm2PublicKeyRequestEntity(publicKey);
        // 11.1.2 发送命令
        byte[] byteDeviceID = this.hashInit(2, 6, 0, pk, userId, client);
        // 11.1.3 对杂凑数据包封装
        byte[][] bytePacket = ByteArrayUtil.dataPacketed(data, 60 * 1024);
        // 11.1.4 对数据包进行发送
        for (byte[] bpd : bytePacket) {
            // Data goes in packets of at most 60*1024 bytes; a false from any update stops the
            // loop with an HSMException, and final is not called.
            if (!this.hashUpdate(byteDeviceID, bpd, client)) {
                throw new HSMException("hash update fail");
            }
        }
        // The digest belongs to the context ID from hashInit, so final must come after every
        // update.
        return this.hashFinal(byteDeviceID, client);
    }


    @Override
    public byte[] hsmSM2PkIndexWithSm3Hash(int publicKeyIndex, byte[] userId, byte[] data, Client client) {

        // 12.1.1
        byte[] byteDeviceID = this.hashInit(2, 6, publicKeyIndex, null, userId, client);
        // 12.1.2
        byte[][] bytePacket = ByteArrayUtil.dataPacketed(data, 60 * 1024);
        // 12.1.3
        for (byte[] bpd : bytePacket) {
            // Same as the external-key variant, except the public key is taken from the device by
            // publicKeyIndex and null is passed for the key bytes.
            if (!this.hashUpdate(byteDeviceID, bpd, client)) {
                throw new HSMException("hash update fail");
            }
        }
        // 12.1.4
        return this.hashFinal(byteDeviceID, client);
    }
    @Override
    public boolean getPrivateKeyAccessRight(int keyIndex, String authKey, Client client) {
        // 13.1.1 发送命令
        HSMCommandIC command = new Concrete_03(keyIndex, authKey);
        // True when the device accepts authKey for that private key index;
        // releasePrivateKeyAccessRight takes the same index.
        return baseBooleanHandler(command, client);
    }

    @Override
    public boolean releasePrivateKeyAccessRight(int keyIndex, Client client) {
        // 14.1.1 发送命令
        HSMCommandIC command = new Concrete_04(keyIndex);
        return baseBooleanHandler(command, client);
    }


    @Override
    public byte[] hashInit(int nArithmetic, int aloMode, int keyIndex, byte[] publicKey, byte[] userId, Client client) {
        HSMCommandIC command = new Concrete_E8(nArithmetic, aloMode, keyIndex, publicKey, userId);
        // The returned bytes are the device context ID that hashUpdate and hashFinal need.
        return baseByteHandler(command, 2, client);
    }

    @Override
    public boolean hashUpdate(byte[] deviceId, byte[] singleData, Client client) {
        HSMCommandIC command = new Concrete_E9(deviceId, singleData);
        // The boolean reports whether the device accepted this one packet; the callers in this
        // class throw on false.
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hashFinal(byte[] deviceId, Client client) {
        HSMCommandIC command = new Concrete_EA(deviceId);
        return baseByteHandler(command, client);
    }


    @Override
    public byte[] generateRandom(int length, Client client) {
        HSMCommandIC command = new Concrete_10(length);
        // The requested length goes both into the command and to the handler that reads the reply.
        return baseByteHandler(command, length, client);
    }

    @Override
    public byte[] hashCrossSessionInit(int algId, byte[] kek, Sm2PublicKeyRequestEntity publicKey, String userId, byte[] key, byte[] iv, Client client) {
        byte[] pk = Sm2Helper.convertSm2PublicKeyRequestEntity(publicKey);
        // Unlike the hashInit family, the session state comes back to the caller as a context byte
        // array that it must pass into every later call.
        HSMCommandIC command = new Concrete_D808(algId, kek, pk, userId, key, iv);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hashCrossSessionUpdate(byte[] context, byte[] data, Client client) {
        // Note the command takes the data first and the context second.
        HSMCommandIC command = new Concrete_D809(data, context);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hashCrossSessionFinal(byte[] context, Client client) {
        HSMCommandIC command = new Concrete_D80A(context);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hmacSM3Hash(byte[] data, byte[] kek, byte[] authKey, Client client) {
        // 33.1 初始化上下文
        byte[] context = hashCrossSessionInit(6, kek, null, null, authKey, null, client);
        // 33.2 数据封装
        byte[][] packetData = ByteArrayUtil.dataPacketed(data, getPacketLength());
        // 33.3 杂凑数据发送
        for (byte[] single : packetData) {
            // Each update returns a new context that replaces the old one, so packets must go in
            // order and final must get the last context. Packet size comes from the inherited
            // getPacketLength.
            context = this.hashCrossSessionUpdate(context, single, client);
        }
        // 33.4 最终取得结果
        return this.hashCrossSessionFinal(context, client);
    }


    @Override
    public byte[] hsmSingleSymEnc(byte[] key, int algId, byte[] iv, byte[] plain, Client client) {
        HSMCommandIC command = new Concrete_42(key, algId, iv, plain);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmSingleSymDec(byte[] key, int algId, byte[] iv, byte[] cipher, Client client) {
        HSMCommandIC command = new Concrete_43(key, algId, iv, cipher);
        return baseByteHandler(command, client);
    }

    @Override
    public byte[] hsmSymEnc(byte[] key, int algid, byte[] iv, byte[] plain, Client client) {
        // Passed straight to the delegate; the single-command variants above send Concrete_42 and
        // Concrete_43 instead.
        return hsmwstApiServiceImp.hsmEncrypt(key, algid, iv, plain, client);
    }

    @Override
    public byte[] hsmSymDec(byte[] key, int algid, byte[] iv, byte[] cipher, Client client) {
        return hsmwstApiServiceImp.hsmDecrypt(key, algid, iv, cipher, client);
    }

    @Override
    public List<byte[]> hsmTranslateSM2KeyPairs(ProtectedBlobFormatEnum sm2EnvelopedKeyFormat,
                                                byte[] cipher_sm2_struct,
                                                SymAlgIDEnum algId,
                                                SymPaddingTypeEnum padId,
                                                byte[] pumIV,
                                                byte[] pumData,
                                                Client client) {


        // The three enums are sent as their numeric getValue codes.
        HSMCommandIC command = new Concrete_DA1B(sm2EnvelopedKeyFormat.getValue(),
                cipher_sm2_struct, algId.getValue(), padId.getValue(), pumIV, pumData);

        return baseKeyPairsHandle(command, client);
    }

    @Override
    public byte[] hsmImportPlainKey(byte[] key, Client client) {
        // The three import methods differ only in the 2-byte big-endian index (fixed at 1 here),
        // the mode argument (0, 1 or 2) and the algorithm value.
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(0x1, 2), 0, 1, key);
        return baseByteHandler(command, 1, 2, client);
    }

    @Override
    public byte[] hsmImportKeyByKek(byte[] key, int keyIndex, Client client) {
        // keyIndex is packed into two big-endian bytes; for example, 5 becomes 0x00 0x05. SM4 ECB
        // is the algorithm code used with this mode.
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), 1, SymAlgIDEnum.SGD_SM4_ECB.getValue(), key);
        return baseByteHandler(command, 1, 2, client);
    }

    @Override
    public byte[] hsmImportKeyBySm2(byte[] key, int keyIndex, Client client) {
        // Mode 2 uses the same index packing as the KEK import.
        HSMCommandIC command = new Concrete_28(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2), 2, 1, key);
        return baseByteHandler(command, 1, 2, client);
    }

    @Override
    public boolean hsmDestroyKeyHandle(byte[] keyHandle, Client client) {
        HSMCommandIC command = new Concrete_2A(keyHandle);
        // True when the device reports that the handle was destroyed.
        return baseBooleanHandler(command, client);
    }

    @Override
    public byte[] hsmExportPublicKey(Sm2PublicKeyFormatEnum keyFormat, int keyIndex, Client client) {
        HSMCommandIC command = new Concrete_21(keyIndex);
        byte[] publicKey = baseByteHandler(command, client);
        // FORMAT_68 replies are returned exactly as the device sent them.
        if (keyFormat == Sm2PublicKeyFormatEnum.FORMAT_68) {
            // 68byte格式，原样返回
            return publicKey;
        } else {
            // 其他格式跳过前4byte，返回publicKey[4:67]共64byte
            byte[] pk = new byte[64];
            // For a 68-byte reply, bytes 4 to 67 are kept. A reply shorter than 68 bytes makes the
            // copy throw.
            System.arraycopy(publicKey, 4, pk, 0, 64);
            return pk;
        }
    }

    @Override
    public byte[] hsmHash(int nArithmetic, int keyIndex, byte[] publicKey, byte[] userId, byte[] data, Client client) {

        // The mode is fixed at 6, as in the other SM3 hash methods, while the algorithm comes from
        // the caller.
        byte[] deviceID = this.hashInit(nArithmetic, 6, keyIndex, publicKey, userId, client);

        // Packets here are 1*1024 bytes, much smaller than the 60*1024 used by
        // hsmSM2PkWithSm3Hash.
        byte[][] packetData = ByteArrayUtil.dataPacketed(data, 1 * 1024);
        for (byte[] aPacketData : packetData) {
            if (!this.hashUpdate(deviceID, aPacketData, client)) {
                throw new HSMException("hash update fail");
            }
        }
        return this.hashFinal(deviceID, client);
    }

    @Override
    public KeyCapacityEntity hsmGetKeyCapacity(Client client) {
        return hsmwstApiServiceImp.hsmGetKeyCapacity(client);
    }

    @Override
    public byte[] hsmQueryKeyStatus(KeyTypeEnum keyType, int keyIndex, Client client) {
        // The enum goes to the delegate as its numeric value.
        return hsmwstApiServiceImp.hsmQueryKeyStatus(keyType.getValue(), keyIndex, client);
    }

    @Override
    public SymKeyEntity hsmGenerateKey(int bits, KeyTypeEnum type, int index, Client client) {
        SymKeyEntity symKeyEntity = new SymKeyEntity();
        // The enum is mapped to the device's generate-key code, and the index is sent as two
        // big-endian bytes.
        int keyType = KeyTypeConvert.convert2GenerateKeyType(type);
        HSMCommandIC command = new Concrete_27(ByteArrayUtil.BigEndian.toByteArray(index, 2), keyType, bits, SymAlgIDEnum.SGD_SM4_ECB.getValue(), null);
        // Element 0 is taken as the key handle and element 1 as the key ciphertext. Fewer than two
        // elements, or elements that are not byte[], make the lines below throw.
        List<Object> list = baseByteListHandle(command, false, client);
        symKeyEntity.setKeyHandle((byte[]) list.get(0));
        symKeyEntity.setKeyCipher((byte[])list.get(1));
        return symKeyEntity;
    }

}

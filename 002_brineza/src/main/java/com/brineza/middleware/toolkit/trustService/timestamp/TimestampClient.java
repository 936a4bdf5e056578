package com.brineza.middleware.toolkit.trustService.timestamp;

import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult;

/**
 * 时间戳客户端接口定义,必须先构造该接口实现类的实例,然后才能使用其提供的方法
 *
 */
public interface TimestampClient {
    /**
     * 申请一个时间戳
     *
     * @param hashAlgorithm 消息摘要的hash算法标识符
     * @param hashedMsg     消息摘要值
     */
    Timestamp apply(String hashAlgorithm, byte[] hashedMsg);

    /**
     * 申请一个时间戳
     *
     * @param hashAlgorithm 消息摘要的hash算法标识符
     * @param hashedMsg     消息摘要值
     * @param includeCert   是否要求时间戳中带时间戳服务器证书
     */
    Timestamp apply(String hashAlgorithm, byte[] hashedMsg, boolean includeCert);

    /**
     * 验证一个时间戳响应的有效性
     *
     * @param hashedMsg      消息摘要值(申请时间戳时的摘要)
     * @param timestampToken 时间戳响应值
     */
    TimestampVerifyResult verify(byte[] hashedMsg, byte[] timestampToken);

    /**
     * 校验时间戳
     *
     * @param data 被校验的数据的摘要值
     * @param token  时间戳。
     * @param needVerifySign  是否用certificate验证服务器对校验结果的签名
     * @param certificate 时间戳服务器的PKI证书.
     * @see com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult
     */
    TimestampVerifyResult verifyNew (byte[] data, byte[] token, boolean needVerifySign, byte[] certificate);

    /**
     *申请时间戳
     * @param digestAlgOid 消息的摘要算法oid,"1.3.14.3.2.26"
     * @param hashedMsg 需要被签名的数据的摘要值
     * @param includeCert 是否要求时间戳中带时间戳服务器证书
     */
    Timestamp applyNew (String digestAlgOid, byte[] hashedMsg, boolean includeCert);
}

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
     * @param msg           消息原文
     * @param hashMessage   是否需要计算消息摘要, 如果为true, 会根据hashAlgorithm计算消息摘要;false,直接获取当前消息为消息摘要
     */
    Timestamp apply(String hashAlgorithm, byte[] msg, boolean hashMessage);

    /**
     * 验证一个时间戳响应的有效性
     *
     * @param msg            消息原文(注意，非消息摘要)
     * @param timestampToken 时间戳响应值
     */
    TimestampVerifyResult verify(byte[] msg, byte[] timestampToken);

    /**
     * 校验时间戳
     *
     * @param data 被校验的数据
     * @param token  时间戳。
     * @param hashed  这里的含义是传入的数据是否已经被摘要过了。即第一个参数的data是否已经Hash过了。
     * @param certificate PKI证书.
     * @see com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult
     */
    TimestampVerifyResult verifyNew (byte[] data, byte[] token, boolean hashed, byte[] certificate);

    /**
     *申请时间戳
     * @param digestAlgOid 消息的摘要算法oid,"1.3.14.3.2.26"
     * @param hashedMsg 需要被签名的数据的摘要值
     * @param hashMessage hashedMsg是否已经做过hash
     */
    Timestamp applyNew (String digestAlgOid, byte[] hashedMsg, boolean hashMessage);
}

/*
 * Shows the basic use of the timestamp client. A message is hashed locally with SHA-1, a timestamp
 * is requested for that digest from the service at url, and the returned token is then verified
 * against the same digest.
 */
package com.brineza.middleware.toolkit.trustService.timestamp;

import com.brineza.bouncycastle.crypto.digests.SHA1Digest;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.timestamp.impl.TimestampClientImpl;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

/**
 * 时间戳
 */
public class Timestamp_doc {

	/**
	 * 通过TimestampClientImpl对消息摘要申请时间戳并进行验证.
	 * 
	 * TimestampClientImpl为TimestampClient的实现类,其构造参数url为时间戳服务的地址<br>
	 */
	@Test
	public void timestampRequest() throws UnsupportedEncodingException, TrustServiceException{
		
		//时间戳服务器地址
		String url = "http://10.131.75.88:9031/ts.tsp";
		// This identifier is paired with the SHA1Digest below, so the algorithm named in the
		// request matches how hashedMsg is produced.
		String hashAlgorithm = "1.3.14.3.2.26"; //SHA-1算法
		byte messge[] = new String("Example").getBytes("utf-8"); // 信息原文的编码
		SHA1Digest digest = new SHA1Digest();// 创建一个sha1的消息摘要对象
		digest.reset();// 清空消息摘要
		byte hashedMsg[] = new byte[digest.getDigestSize()];// 接收摘要的容器
		digest.update(messge, 0, messge.length);  // 消息摘要方法，messge为原文，0表示从什么地方开始消息摘要，messge.length消息摘要的长度
		// doFinal writes the 20-byte SHA-1 digest into hashedMsg, which was sized from
		// getDigestSize for this purpose.
		digest.doFinal(hashedMsg, 0);
		// 新建 一个时间戳客户端--申请时间戳服务
		TimestampClient client = new TimestampClientImpl(url);
		// 申请
		Timestamp timestamp = client.apply(hashAlgorithm, hashedMsg);
		// verify receives the digest bytes that were timestamped. Its result is discarded, so only
		// an exception would make this example fail.
		client.verify(hashedMsg, timestamp.getTimestampToken());
		
	}
}

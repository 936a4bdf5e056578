/*
 * Exercises the timestamp client against remote timestamp services. Each test builds a
 * TimestampClient implementation from a service URL and obtains a Timestamp through apply or
 * applyNew; where verification is tested, it passes the returned token to verify or verifyNew.
 * Digests are computed locally with SHA1Digest or CryptoUtil, read from a file, or left to the
 * client through the hashMessage flag. Results are printed to standard output and never asserted,
 * so a test fails only when an exception escapes it. Each test creates its own clients, so the
 * tests share no state.
 */
package com.brineza.middleware.toolkit.trustService.timestamp;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.bouncycastle.crypto.digests.SHA1Digest;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.timestamp.impl.TimestampClientImpl;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.junit.Test;

public class TiemstampTest {

    @Test
    public void testTimestampRequest() {
        String url = "http://10.0.159.212:8780/ts-inf/T-TSS";
        // The SHA-1 identifier is paired with the SHA1Digest below, so the algorithm named in the
        // request matches how hashedMsg is produced.
        String hashAlgorithm = "1.3.14.3.2.26"; //SHA-1算法
        SHA1Digest digest = new SHA1Digest();// 创建一个sha1的消息摘要对象
        digest.reset();// 清空消息摘要
        // getDigestSize returns 20 for SHA-1. hashedMsg must be allocated before hashing because
        // doFinal writes the digest into it at offset 0.
        byte hashedMsg[] = new byte[digest.getDigestSize()];// 接收摘要的容器
        TimestampClient client = new TimestampClientImpl(url);

        try {
            // getBytes with a charset name declares the checked UnsupportedEncodingException,
            // which is why the digest steps sit inside a try block.
            byte[] rawMsg = "1232323232332".getBytes("utf-8");

            digest.update(rawMsg, 0, rawMsg.length);  // 消息摘要方法，0表示从什么地方开始消息摘要，rawMsg.length消息摘要的长度
            // doFinal fills hashedMsg with the 20-byte digest and also resets the digest object,
            // so the object could hash another message afterwards.
            digest.doFinal(hashedMsg, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The two-argument apply takes a digest that has already been computed, so hashedMsg is
        // sent rather than rawMsg.
        Timestamp timestamp = client.apply(hashAlgorithm, hashedMsg);
        System.out.println("timestamp:" + timestamp);
    }

    @Test
    public void testTimestampVerify() {
        String url30 = "http://192.168.2.22:9031/ts.tsp";
        String urlbdy = "http://192.168.1.201:3018";
        String urlsjs = "http://10.0.159.212:8780/ts-inf/T-TSS";

        String hashAlgorithm = "1.3.14.3.2.26"; //摘要算法
        TimestampClient ttc = new TimestampClientImpl(urlsjs);
        String message = "12345678901234567890";
        String wrongMsg = "123";
        // With hashMessage set to true, the client hashes the raw message bytes itself using
        // hashAlgorithm, so no local digest is built in this test.
        Timestamp timestamp = ttc.apply(hashAlgorithm, message.getBytes(), true);
        System.out.println(timestamp.toString());

        //验证
        ttc = new TimestampClientImpl(url30);
        try {
            // The reassigned client points at a different service URL. Following the interface,
            // verify receives the original message text together with the token bytes taken from
            // the applied timestamp.
            TimestampVerifyResult result = ttc.verify(message.getBytes(), timestamp.getTimestampToken());
            System.out.println(result.getStatusCode());
            System.out.println(result.getErrorString());
        } catch (TrustServiceException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testTimestampRequestVerify() throws UnsupportedEncodingException {
        String timestampresult = "timestampresult";// 时间戳结果相应
        String verifyresult = "verifyresult";// 验证成功时的响应信息     
        String errorverifyresult = "verifyresult";// 验证失败时的响应信息
        
        // 时间戳服务器地址
        String url = "http://10.0.159.212:8780/ts-inf/T-TSS";

        String msg = "212324324324324";// 信息原文
        String hashAlgorithm = "1.3.14.3.2.26"; //SHA-1算法

        byte messge[] = msg.getBytes("utf-8"); // 信息原文的编码
        SHA1Digest digest = new SHA1Digest();// 创建一个sha1的消息摘要对象
        digest.reset();// 清空消息摘要
        byte hashedMsg[] = new byte[digest.getDigestSize()];// 接收摘要的容器
        digest.update(messge, 0, messge.length);  // 消息摘要方法，0表示从什么地方开始消息摘要，messge.length消息摘要的长度
        digest.doFinal(hashedMsg, 0);
        // 新建 一个时间戳客户端--申请时间戳服务
        TimestampClient client = new TimestampClientImpl(url);
        // 申请
        Timestamp timestamp = client.apply(hashAlgorithm, hashedMsg);
        System.out.println("时间戳："+timestamp.toString());       
        timestampresult = timestamp.toString();
        byte[] wrongMsg = "123".getBytes();
        TimestampVerifyResult result = null;
        try {
            // The SHA-1 digest is passed as msg here, the same bytes that were timestamped, so the
            // check covers the data that was actually applied for.
            result = client.verify(hashedMsg, timestamp.getTimestampToken());
            verifyresult = result.toString();
            
        } catch (TrustServiceException e) {
            e.printStackTrace();
        }
        // 验证失败的情况
        TimestampVerifyResult wrongResult = null;
        try {
            // The token is checked a second time against three unrelated bytes, to print the
            // status code and error string produced when the data does not match the timestamped
            // digest.
            wrongResult = client.verify(wrongMsg, timestamp.getTimestampToken());
            errorverifyresult = wrongResult.toString();
            
        } catch (TrustServiceException e) {
            e.printStackTrace();
        }
        
        // Both results are printed only after both verify calls have returned.
        System.out.println(result.getStatusCode());
        System.out.println(result.getErrorString());        
        System.out.println(wrongResult.getStatusCode());
        System.out.println(wrongResult.getErrorString()); 
    }

    @Test
    public void testTimestampRequestVerifySjs() throws UnsupportedEncodingException, FileNotFoundException {
        String timestampresult = "timestampresult";// 时间戳结果相应
        String verifyresult = "verifyresult";// 验证成功时的响应信息     
        String errorverifyresult = "verifyresult";// 验证失败时的响应信息

        // 时间戳服务器地址
        String url = "http://10.0.159.212:8780/ts-inf/T-TSS";

        // The algorithm identifier is passed to the service unchanged; no local hashing happens in
        // this test.
        String hashAlgorithm = "1.2.156.197.1.1000.7";

        // FileUtilities.read supplies precomputed digest bytes from a file path, which is why this
        // test declares FileNotFoundException.
        byte hashedMsg[] = FileUtilities.read("Z:\\hash-ok.txt");
        // 新建 一个时间戳客户端--申请时间戳服务
        TimestampClient client = new TimestampClientImpl(url);
        // 申请
        Timestamp timestamp = client.apply(hashAlgorithm, hashedMsg);
        System.out.println("时间戳："+timestamp.toString());
        // The token bytes are turned into a String with the platform default charset, purely to
        // show them on the console.
        System.out.println(new String(timestamp.getTimestampToken()));
        timestampresult = timestamp.toString();
        byte[] wrongMsg = "123".getBytes();
        TimestampVerifyResult result = null;
        try {
            // verify receives the same file bytes that were sent to apply, so this call checks the
            // matching case before the mismatch case below.
            result = client.verify(hashedMsg, timestamp.getTimestampToken());
            verifyresult = result.toString();
            System.out.println(result.getStatusCode());
            System.out.println(result.getErrorString());
            System.out.println(verifyresult);

        } catch (TrustServiceException e) {
            e.printStackTrace();
        }
        // 验证失败的情况
        TimestampVerifyResult wrongResult = null;
        try {
            wrongResult = client.verify(wrongMsg, timestamp.getTimestampToken());
            errorverifyresult = wrongResult.toString();
            System.out.println(wrongResult.getStatusCode());
            System.out.println(wrongResult.getErrorString());
            System.out.println(errorverifyresult);

        } catch (TrustServiceException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void verifyNew () throws Exception {
        String verifyTsUrl = "http://192.168.10.43:9031/ts.tsp";
        // digest and ts hold Base64 text. Both are decoded to raw bytes before they are passed to
        // verifyNew.
        String digest = "4pp/iU8UoI/WBjMNsSu/+pQvovpn2ujwoqnJMnEaScU=";
        String ts = "MIIC+QYJKoZIhvcNAQcCoIIC6jCCAuYCAQMxDjAMBggqgRzPVQGDEQUAMIHXBgsqhkiG9w0BCRABBKCBxwSBxDCBwQIBAQYBKjAwMAwGCCqBHM9VAYMRBQAEIEnTeABjYn5WYwHZcH1IrPF7Hc3gW1kVD6RrIdEdMU/TAgkAl7yo7LeieUYYDzIwMTgxMTA5MDY0MzA1WgIIbYbH/HrGjFCgYaRfMF0xCzAJBgNVBAYTAkNOMQ8wDQYDVQQIDAbnnIHku70xDzANBgNVBAcMBuWfjuW4gjEPMA0GA1UECgwG5YWs5Y+4MRswGQYDVQQDDBLlj6/kv6Hml7bpl7TmnLrmnoQxggH1MIIB8QIBATBxMF0xCzAJBgNVBAYTAkNOMQ8wDQYDVQQIDAbnnIHku70xDzANBgNVBAcMBuWfjuW4gjEPMA0GA1UECgwG5YWs5Y+4MRswGQYDVQQDDBLlj6/kv6Hml7bpl7TmnLrmnoQCECEiWQg5bBCJRMy1Mn8BcpEwDAYIKoEcz1UBgxEFAKCB2zAaBgkqhkiG9w0BCQMxDQYLKoZIhvcNAQkQAQQwHAYJKoZIhvcNAQkFMQ8XDTE4MTEwOTA2NDMwNVowKQYJKoZIhvcNAQk0MRwwGjAMBggqgRzPVQGDEQUAoQoGCCqBHM9VAYN1MC8GCSqGSIb3DQEJBDEiBCCObdiQFmkI3ps9jfIBagKpd7U8nxeAUmdMX4pvYxi7yDBDBgsqhkiG9w0BCRACLzE0MDIwMDAuMAoGCCqBHM9VAYMRBCDbYhZFS9PY1JyX61sMu9iD1CM2f/78BjffjdycwQJA1TAKBggqgRzPVQGDdQSBgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAFhyCO1BTlcxd7XsdyR7uhMVqQk5gvIbvQy+/2I/FdecAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAALLyjebzgBJIoTrttxPy+LAfLxvoaM+HE7vcICf+Bp2S";
        // The httpclient4 implementation is written fully qualified because the imported
        // TimestampClientImpl from the impl package has the same simple name.
        com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl.TimestampClientImpl api = new com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl.TimestampClientImpl(verifyTsUrl);
        byte[] data = Base64.decode(digest.getBytes(Charset.forName("utf-8")));
        byte[] token = Base64.decode(ts.getBytes(Charset.forName("utf-8")));
        // hashed is false and certificate is null. The interface defines hashed as stating whether
        // data has already been digested.
        TimestampVerifyResult result = api.verifyNew(data,token,false, null);
        System.out.println(result);
    }

    @Test
    public void queryNew () throws Exception {

        String digestAlgOid = "1.2.156.197.1.1000.7";
        String verifyTsUrl = "http://192.168.10.43:9031/ts.tsp";
        com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl.TimestampClientImpl api = new com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl.TimestampClientImpl(verifyTsUrl,60000,6000,10000,100,100);
        byte[] data = "Abcd123456".getBytes(Charset.forName("utf-8"));
        String hashAlgorithm = "1.3.14.3.2.26"; //摘要算法
        // CryptoUtil.digest produces the bytes sent as hashedMsg, and the request names
        // digestAlgOid as their algorithm identifier.
        byte hashedMsg[] = CryptoUtil.digest(data);
        Timestamp result = null;
        try {
            result = api.applyNew(digestAlgOid, hashedMsg,false);
            System.out.println(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}

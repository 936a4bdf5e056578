/*
 * Helpers for Apache HttpClient 4. One builds a pooled client whose default request settings carry
 * the three timeouts. The others wrap a string as a request body, either as a single UTF-8 form
 * field or as raw XML bytes.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpClient4Util {
    
    /**
     * 创建客户端
     * @param requestconnectiontimeout 从连接池获取连接的超时时间，单位毫秒
     * @param connectiontimeout 与远程主机建立连接的超时时间，单位毫秒
     * @param timeout 接收远程主机响应数据的超时时间，单位毫秒
     * @param maxconnectios 在连接池中可容纳的最大连接数
     * @param maxconnectiosperroute 路由数限制，此处route是指(scheme, host, port),而不是单指host，最大并发连接数
     * @return
     */
    public static HttpClient  buildHttpClient(int requestconnectiontimeout
            ,int connectiontimeout ,int timeout ,int maxconnectios,int maxconnectiosperroute){
        // All three timeouts are in milliseconds and become the default for every request. A
        // request that carries its own RequestConfig replaces them.
        RequestConfig requestConfig=RequestConfig.custom()
                .setConnectionRequestTimeout(requestconnectiontimeout)
                .setConnectTimeout(connectiontimeout)
                .setSocketTimeout(timeout)        
                .build();    
        // The pool caps both total connections and connections per route. A request waits up to
        // requestconnectiontimeout for a free connection.
        PoolingHttpClientConnectionManager connectionPoolManager=new PoolingHttpClientConnectionManager();
        connectionPoolManager.setMaxTotal(maxconnectios);
        connectionPoolManager.setDefaultMaxPerRoute(maxconnectiosperroute);
        HttpClient httpClient = HttpClientBuilder
                .create()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionPoolManager)
                .build();        
        return httpClient;     
    }
    
    
    /**
     * build post params
     * @param paramKey
     * @param paramValue
     * @return
     */
    public static UrlEncodedFormEntity buildFormParam(String paramKey,String paramValue){   
        // 在封装params之前将要请求的参数先封装成List<NameValuePair>
        List<NameValuePair> formparams = new ArrayList<NameValuePair>(1);
        // Produces a single form-urlencoded pair: key "a" with value "x y&z" becomes the body
        // "a=x+y%26z".
        BasicNameValuePair param=new BasicNameValuePair(paramKey,paramValue);
        formparams.add(param);
        try {
            UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
            return uefEntity;     
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new TrustServiceException("构建HttpClient4 Form类型参数异常:",e);
        }       
    }
    
    /**
     * 构建body为参数值本身的params
     * @param paramValue
     * @return
     * @throws UnsupportedEncodingException 
     */
    public static InputStreamEntity buildInputStreamEntityParam(String paramValue) throws UnsupportedEncodingException {
        // The entity length is the UTF-8 byte count, not the character count, so "<a>中</a>" is 8
        // characters but 10 bytes. InputStreamEntity is not repeatable, so this body can be sent
        // only once.
        byte[] byteArray = paramValue.getBytes("UTF-8");
        InputStreamEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(byteArray),byteArray.length, ContentType.APPLICATION_XML);
        return requestEntity;
    }

}

/*
 * Builds a Commons HttpClient 3 client on a multi-threaded connection manager. It sets the connect
 * and read timeouts in milliseconds, the pool limits and TCP_NODELAY on that manager's parameters,
 * so every connection it opens shares them.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class HttpClient3Util {

    /**
     * 创建客户端
     * @param requestconnectiontimeout 从连接池获取连接的超时时间，单位毫秒
     * @param connectiontimeout 与远程主机建立连接的超时时间，单位毫秒
     * @param timeout 接收远程主机响应数据的超时时间，单位毫秒
     * @param maxconnectios 在连接池中可容纳的最大连接数
     * @param maxconnectiosperroute 路由数限制，此处route是指(scheme, host, port),而不是单指host，最大并发连接数
     * @return
     */
    public static HttpClient buildHttpClient(int requestconnectiontimeout
            ,int connectiontimeout ,int timeout ,int maxconnectios,int maxconnectiosperroute){
        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
        // getParams returns the manager's own parameter object, so the setters below change the
        // manager directly.
        HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();    
        params.setConnectionTimeout(connectiontimeout);
        params.setSoTimeout(timeout);
        params.setMaxTotalConnections(maxconnectios);
        params.setDefaultMaxConnectionsPerHost(maxconnectiosperroute);
        params.setTcpNoDelay(true);
        return client;     
    }

}

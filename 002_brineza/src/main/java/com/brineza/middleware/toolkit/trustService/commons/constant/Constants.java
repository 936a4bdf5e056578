package com.brineza.middleware.toolkit.trustService.commons.constant;

/** 
 * @Desc 常量
 */
public class Constants {
	
	
	/**
	 * @desc 权益代码和名称分割符
	 */
	public static final String idauthSeparator = ",";
	
    /**
     * HTTP请求 连接建立超时时间（3秒）
     */
    public static final int HTTP_CONNECT_TIMEOUT = 3000;
    /**
     * HTTP连接 远程服务器响应超时时间（30秒）
     */ 
    public static final int HTTP_REQUST_TIMEOUT = 30000;
    /**
     * HTTP连接 数据传输超时时间（5秒）
     */
    public static final int HTTP_SOCKET_TIMEOUT = 5000;
    /**
     * 与服务器访问最大连接数(非权益)
     */
    public static final int HTTP_MAX_CONN_TOTAL_COMMON = 100;
    /**
     * 与服务器访问最大连接数——每个路由(非权益)
     */
    public static final int HTTP_MAX_CONN_PER_ROUTE_COMMON = 100;
    /**
     * 与服务器访问最大连接数(权益)
     */
    public static final int HTTP_MAX_CONN_TOTAL_AUTH = 200;
    /**
     * 与服务器访问最大连接数——每个路由(权益)
     */
    public static final int HTTP_MAX_CONN_PER_ROUTE_AUTH = 100;

    /**
     * 默认字符集
     */
    public final static String DEFAULT_CHARSET = "UTF-8";
    
    
    /**
     * 请求类型名称
     */
    public static final String REQUEST_TYPE="requestType";
    /**
     * 资源请求键值
     */
    public static final String RESOURCE_REQUEST_KEY = "request";
    
    /**
     * 请求时间格式
     */
    public static final String REQUESTTIME_PATTERN = "yyyyMMddHHmmss";
}

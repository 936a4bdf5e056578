/*
 * Setters an HTTP client can expose so callers adjust its connect, request and socket timeouts and
 * its total and per-route connection limits.
 */
package com.brineza.middleware.toolkit.trustService.commons.base.interfaces;

 /**
  * @Desc
  * 自定义HttpClient相关参数
 */
public interface HttpClientSetable {

	/**
     * 设置HTTP连接远程服务器超时时间
     */
    public void setRequestconnectiontimeout(int time);

    /**
     * 设置HTTP连接建立超时时间
     */
    public void setConnectionTimeout(int time);

    /**
     * 设置HTTP保持Socket连接读取数据超时时间
     */
    public void setTimeout(int time);

    
    public void setMaxconnectios(int maxConTotal);	 
    
    public void setMaxconnectiosperroute(int maxConPerRoute);

}

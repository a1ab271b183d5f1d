package com.bribevia.http;

/**
 * HTTP 请求配置类
 */
public class HttpConfig {

    /**
     * HTTP 请求超时时间（毫秒）
     */
    public static int timeoutMillis = 10000;

}

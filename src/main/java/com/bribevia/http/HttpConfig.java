/*
 * Mutable static settings for HTTP requests: timeout in milliseconds, default reply buffer size,
 * and the group-position and history server URLs.
 */
package com.bribevia.http;

/**
 * HTTP 请求配置类
 */
public class HttpConfig {

    /**
     * HTTP 请求超时时间（毫秒）
     */
    public static int timeoutMillis = 10000;

    /**
     * 应答缓冲区默认大小
     */
    public static int bufferSize = 1024;

    /**
     * 服务器地址：群组与位置，历史轨迹
     */
    public static String serverUrl = "http://203.0.113.10/server-test/test";
    public static String historyServerUrl = "http://203.0.113.1/server-test/test";

}

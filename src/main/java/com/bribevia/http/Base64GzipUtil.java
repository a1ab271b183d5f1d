package com.bribevia.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Base64 GZIP 组合解码工具类
 * 先进行 Base64 解码，再进行 GZIP 解压缩
 * 用于处理服务器返回的压缩数据
 */
public class Base64GzipUtil {

    /**
     * 解码 Base64 GZIP 压缩的字符串
     * 先进行 Base64 解码，再进行 GZIP 解压缩
     *
     * @param encodedString Base64 编码的 GZIP 压缩字符串
     * @return 解码后的字符串；输入为 null 或空时原样返回，解码出错时返回出错前已解压的内容
     */
    public static String decodeGzipBase64(String encodedString) {
        if (encodedString != null && encodedString.length() != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                // 步骤1: Base64 解码
                byte[] decodedBytes = Base64Codec.decode(encodedString);
                // 步骤2: GZIP 解压缩
                GZIPInputStream gzipin = new GZIPInputStream(new ByteArrayInputStream(decodedBytes));

                byte[] buffer = new byte[256];
                int bytesRead = 0;

                while ((bytesRead = gzipin.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Uses the platform default charset, unlike GzipUtil, which decodes as UTF-8.
            return new String(out.toByteArray());
        } else {
            // Null or empty input is passed through unchanged.
            return encodedString;
        }
    }

}

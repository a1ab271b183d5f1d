/*
 * Turns a string whose characters each hold one byte of GZIP data back into bytes, inflates them
 * and decodes the result as UTF-8. Null or empty input is returned unchanged, and I/O errors from
 * a malformed stream propagate to the caller.
 */
package com.bribevia.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * GZIP 工具类
 * 提供字符串的 GZIP 解压缩功能，用于处理服务器返回的压缩数据
 */
public class GzipUtil {

    /**
     * 解压缩 GZIP 压缩的字符串
     * 使用 ISO-8859-1 编码进行字节转换，UTF-8 编码输出结果
     *
     * @param input GZIP 压缩的字符串
     * @return 解压缩后的字符串
     * @throws IOException 解压缩过程中发生的 I/O 异常
     */
    public static String gunzipString(String input) throws IOException {
        if (input != null && input.length() > 0) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // ISO-8859-1 maps characters 0..255 one-to-one onto bytes, so data stored one byte per
            // character converts back exactly.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes("ISO-8859-1"));
            GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
            // The read chunk equals the input length and is never zero here because empty input is
            // skipped.
            byte[] buffer = new byte[input.length()];

            int bytesRead = 0;
            try {
                while ((bytesRead = gzipInputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                gzipInputStream.close(); // 读完或出错都释放解压器
            }

            outputStream.flush();
            outputStream.close();
            // The inflated bytes are decoded as UTF-8 text.
            input = outputStream.toString("UTF-8");
        }

        return input;
    }

}

/*
 * Checks that the ZB64 decoder turns Base64 of gzip data back into UTF-8 text and returns empty
 * text for bad input.
 */
package com.bribevia.http;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class Base64GzipUtilTest {

    // ZB64 应答主体：base64(gzip(json))，可带换行；三段 gzip 长度分别以 "=="、无、"=" 补齐
    @Test
    public void zb64ReplyDecodes() throws IOException {
        for (String json : new String[]{"{\"i\":[]}", "{\"i\":[{\"webUserIMEI\":\"860000000000001\",\"deviceType\":\"小米 9\"}]}",
                "{\"getUserHistoryZip\":[{\"phoneNumber\":\"13800000001\"}]}"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // The MIME encoder breaks lines every 76 characters, so the longer bodies also test
            // that line breaks are accepted.
            assertEquals(json, Base64GzipUtil.decodeGzipBase64(Base64.getMimeEncoder().encodeToString(bytes.toByteArray())));
        }
    }

    @Test
    public void badBase64GivesEmptyText() {
        // Input with padding before its end is not valid Base64; it gives empty text rather than
        // an exception.
        assertEquals("", Base64GzipUtil.decodeGzipBase64("H4sI=AAA"));
        assertEquals("", Base64GzipUtil.decodeGzipBase64("TWFu")); // 合法 Base64，但非 gzip
    }
}

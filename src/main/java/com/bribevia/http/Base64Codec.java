/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes using lookup
 * tables filled once in the static initializer. decode first strips spaces, tabs, CR and LF in
 * place, then requires the remaining length to be a multiple of four. It decodes every group but
 * the last without padding, and accepts '=' only in the third and fourth positions of the final
 * group. Any invalid input yields null rather than an exception.
 */
package com.bribevia.http;

/**
 * Base64 解码器
 */
public final class Base64Codec {

    /**
     * Indexed by character code below 128; -1 marks a character outside the alphabet, any other
     * entry is its 6-bit value, e.g. 'a' (97) maps to 26.
     */
    private static final byte[] decodeTable = new byte[128];
    /**
     * Reverse mapping from a 6-bit value to its alphabet character.
     */
    private static final char[] encodeTable = new char[64];

    static {
        // 初始化解码表
        int i;
        // Every entry starts invalid, so anything not set below, including '=', fails
        // isBase64Char.
        for (i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }

        // 'A'..'Z' (65..90) map to 0..25; e.g. 'Z' gives 90 - 65 = 25.
        for (i = 90; i >= 65; i--) {
            decodeTable[i] = (byte) (i - 65);
        }

        // 'a'..'z' map to 26..51; e.g. 'z' gives 122 - 97 + 26 = 51.
        for (i = 122; i >= 97; i--) {
            decodeTable[i] = (byte) (i - 97 + 26);
        }

        // '0'..'9' map to 52..61.
        for (i = 57; i >= 48; i--) {
            decodeTable[i] = (byte) (i - 48 + 52);
        }

        // '+' (43) is 62 and '/' (47) is 63.
        decodeTable[43] = 62;
        decodeTable[47] = 63;

        // 初始化编码表
        for (i = 0; i <= 25; i++) {
            encodeTable[i] = (char) (65 + i);
        }

        for (i = 26; i <= 51; i++) {
            encodeTable[i] = (char) (97 + (i - 26));
        }

        for (i = 52; i <= 61; i++) {
            encodeTable[i] = (char) (48 + (i - 52));
        }

        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }

    /**
     * 去除输入中的空白字符
     *
     * @param data 输入字符数组
     * @return 去除空白后的有效长度
     */
    protected static int stripWhitespace(char[] data) {
        // Null input counts as zero usable characters.
        if (data == null) {
            return 0;
        }

        // Compacts in place by shifting kept characters left, e.g. "QU J=" becomes "QUJ=" with
        // length 4; entries past the returned length keep stale characters, so callers read only
        // that prefix.
        int newSize = 0;
        int len = data.length;

        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i])) {
                data[newSize++] = data[i];
            }
        }

        return newSize;
    }

    /**
     * 检查字符是否为 Base64 有效字符
     *
     * @param octet 待检查字符
     * @return 如果字符为有效 Base64 字符返回 true
     */
    protected static boolean isBase64Char(char octet) {
        // The bound check keeps the table index in range for any char.
        return octet < 128 && decodeTable[octet] != -1;
    }

    /**
     * 解码 Base64 编码的字符串
     *
     * @param base64String Base64 编码的字符串
     * @return 解码后的字节数组，如果输入无效则返回 null
     */
    public static byte[] decode(String base64String) {
        if (base64String == null) {
            return null;
        }

        char[] base64Chars = base64String.toCharArray();
        // Only the first strippedChars entries are read after this.
        int strippedChars = stripWhitespace(base64Chars);

        // For example, "QUI" (3 characters) is rejected.
        if (strippedChars % 4 != 0) {
            return null;
        }

        int groupCount = strippedChars / 4;

        // Empty or all-whitespace input decodes to an empty array.
        if (groupCount == 0) {
            return new byte[0];
        }

        int base64index = 0;
        int bytesOut = 0;
        // Sized for full groups; a padded final group instead returns a shorter copy.
        byte[] outBytes = new byte[groupCount * 3];

        // 处理前面的完整组
        for (int i = 0; i < groupCount - 1; i++) {
            char octet1 = base64Chars[base64index++];

            if (!isBase64Char(octet1)) {
                return null;
            }

            char octet2 = base64Chars[base64index++];

            if (!isBase64Char(octet2)) {
                return null;
            }

            char octet3 = base64Chars[base64index++];

            if (!isBase64Char(octet3)) {
                return null;
            }

            char octet4 = base64Chars[base64index++];

            if (!isBase64Char(octet4)) {
                return null;
            }

            byte bits1 = decodeTable[octet1];
            byte bits2 = decodeTable[octet2];
            byte bits3 = decodeTable[octet3];
            byte bits4 = decodeTable[octet4];
            // Four 6-bit values pack into three bytes; "QUJD" (16, 20, 9, 3) gives 16<<2|20>>4 =
            // 65, 4<<4|9>>2 = 66, and 9<<6|3 = 579, whose byte cast keeps 67.
            outBytes[bytesOut++] = (byte) (bits1 << 2 | bits2 >> 4);
            outBytes[bytesOut++] = (byte) ((bits2 & 15) << 4 | bits3 >> 2 & 15);
            outBytes[bytesOut++] = (byte) (bits3 << 6 | bits4);
        }

        // 处理最后一组（可能有填充符）
        char finalOctet1 = base64Chars[base64index++];

        // The first two characters of the final group must be real alphabet characters; padding
        // may not appear there.
        if (!isBase64Char(finalOctet1)) {
            return null;
        }

        char finalOctet2 = base64Chars[base64index++];

        if (!isBase64Char(finalOctet2)) {
            return null;
        }

        byte octetBits1 = decodeTable[finalOctet1];
        byte octetBits2 = decodeTable[finalOctet2];
        char finalOctet3 = base64Chars[base64index++];
        char finalOctet4 = base64Chars[base64index++];

        // Reached when either of the last two characters is not an alphabet character.
        if (!isBase64Char(finalOctet3) || !isBase64Char(finalOctet4)) {
            // 处理填充符情况
            if (isPadding(finalOctet3) && isPadding(finalOctet4)) {
                // "xx==" carries 12 bits but only 8 are used, so the low 4 bits of the second
                // character must be zero; "QQ==" passes and yields 65.
                if ((octetBits2 & 15) != 0) {
                    return null;
                }

                byte[] shortOutBuffer = new byte[bytesOut + 1];
                System.arraycopy(outBytes, 0, shortOutBuffer, 0, bytesOut);
                shortOutBuffer[bytesOut] = (byte) (octetBits1 << 2 | octetBits2 >> 4);
                return shortOutBuffer;
            }

            // "xxx=" carries 18 bits for 16, so the low 2 bits of the third value must be zero;
            // "QUI=" yields 65 and 66.
            if (!isPadding(finalOctet3) && isPadding(finalOctet4)) {
                byte octetBits3 = decodeTable[finalOctet3];

                if ((octetBits3 & 3) != 0) {
                    return null;
                }

                byte[] shortOutBuffer = new byte[bytesOut + 2];
                System.arraycopy(outBytes, 0, shortOutBuffer, 0, bytesOut);
                shortOutBuffer[bytesOut] = (byte) (octetBits1 << 2 | octetBits2 >> 4);
                shortOutBuffer[bytesOut + 1] = (byte) (octetBits3 >> 2 & 15 | (octetBits2 & 15) << 4);
                return shortOutBuffer;
            }

            // Other combinations, such as "x=y=" or a foreign character, are rejected.
            return null;
        }

        // With no padding, the full three bytes are written and the whole buffer is returned.
        byte octetBits3 = decodeTable[finalOctet3];
        byte octetBits4 = decodeTable[finalOctet4];
        outBytes[bytesOut++] = (byte) (octetBits1 << 2 | octetBits2 >> 4);
        outBytes[bytesOut++] = (byte) ((octetBits2 & 15) << 4 | octetBits3 >> 2 & 15);
        outBytes[bytesOut++] = (byte) (octetBits3 << 6 | octetBits4);
        return outBytes;
    }

    /**
     * 检查字符是否为填充符
     *
     * @param octet 待检查字符
     * @return 如果是填充符返回 true
     */
    protected static boolean isPadding(char octet) {
        return octet == '=';
    }

    /**
     * 检查字符是否为空白字符
     *
     * @param octet 待检查字节
     * @return 如果是空白字符返回 true
     */
    protected static boolean isWhitespace(char octet) {
        // Only these four characters are stripped; any other character, such as a form feed, later
        // fails isBase64Char.
        return octet == ' ' || octet == '\r' || octet == '\n' || octet == '\t';
    }

}

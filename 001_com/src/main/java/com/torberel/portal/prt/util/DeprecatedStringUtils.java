package com.torberel.portal.prt.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The older string helpers, kept for the callers that still use them.
 */
public class DeprecatedStringUtils
{
    public static String escapeToHTML(String input)
    {
        return StringUtils.escapeToHTML(input);
    }

    public static String escapeToJS(String input)
    {
        return StringUtils.escapeToJS(input);
    }

    /**
     * URL-encodes in UTF-8.
     */
    public static String urlEncode(String input)
    {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * URL-encodes in UTF-8 and also encodes each of the given characters, which the encoder would
     * leave alone, as %XX. The result lives in a buffer of the default pool until it is released.
     */
    public static SharedString urlEncodeShared(String input, char[] alsoEncode)
    {
        String encoded = urlEncode(input);
        StringBufferPool pool = StringBufferPool.getInstance();
        RecyclableStringBuffer rsb = pool.get(encoded.length() + 16);
        SmartBuffer sb = rsb.getBuffer();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            boolean special = false;
            for (int j = 0; alsoEncode != null && j < alsoEncode.length; j++)
                special |= (c == alsoEncode[j]);
            if (special)
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            else
                sb.append(c);
        }
        SharedString result = rsb.getSharedString();
        pool.release(rsb);
        return result;
    }
}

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
            // Every Java platform must support UTF-8, so this branch is not expected to run.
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
        // Each extra escape turns one char into three, so the 16 spare chars cover eight escapes
        // within the requested size.
        RecyclableStringBuffer rsb = pool.get(encoded.length() + 16);
        SmartBuffer sb = rsb.getBuffer();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            boolean special = false;
            // A null alsoEncode adds no escapes.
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

    /**
     * Makes a URL safe to write into an HTML attribute or a script string: characters that a
     * URL may not hold as they are (spaces, quotes, angle brackets, non-ASCII) become %XX of
     * their UTF-8 bytes; the URL's own delimiters and existing escapes are kept.
     */
    public static String escapeToURL(String input)
    {
        if (input == null)
            return null;
        StringBuffer sb = new StringBuffer(input.length() + 16);
        byte[] bytes;
        try {
            bytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
        for (int i = 0; i < bytes.length; i++) {
            // The mask maps a signed byte to 0..255; "é" is written as "%C3%A9".
            int b = bytes[i] & 0xff;
            // Space, control characters and DEL are escaped too; '%' is kept, so "%41" stays as it
            // is.
            if (b > 32 && b < 127 && "\"'<>\\^`{|}".indexOf(b) < 0)
                sb.append((char) b);
            else
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16))).append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        }
        return sb.toString();
    }
}

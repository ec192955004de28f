package com.torberel.portal.prt.util;

import com.torberel.portal.prt.dispatcher.DefaultHttpExceptionReporter;

import java.util.ArrayList;

/**
 * String helpers for HTML and JavaScript output and for splitting lists.
 */
public class StringUtils
{
    public static String escapeToHTML(String input)
    {
        return DefaultHttpExceptionReporter.escapeToHTML(input);
    }

    /**
     * Escapes a string for use inside a JavaScript string literal in either quote style.
     */
    public static String escapeToJS(String input)
    {
        if (input == null)
            return null;
        // The extra 16 chars leave room for that many escape backslashes before the buffer has to
        // grow.
        StringBuffer sb = new StringBuffer(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets become hex escapes so the literal can never hold "</script>",
                // which would end an inline script block in HTML.
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits at the separator; each token is trimmed and empty tokens are dropped.
     */
    public static String[] tokenize(String input, char separator)
    {
        ArrayList tokens = new ArrayList();
        int start = 0;
        // The loop runs while start <= length so the text after the last separator is still read.
        // For example, "a, ,b," gives ["a", "b"], and "" gives an empty array.
        while (start <= input.length()) {
            int end = input.indexOf(separator, start);
            if (end < 0)
                end = input.length();
            String token = input.substring(start, end).trim();
            if (token.length() > 0)
                tokens.add(token);
            // When no separator remains, end is the length, so start becomes length + 1 and the
            // loop stops.
            start = end + 1;
        }
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    public static boolean isEmpty(String input)
    {
        return input == null || input.length() == 0;
    }
}

/*
 * Stand-in for the application server's XML helper (com.sap.engine), which no registry serves.
 */
package com.sap.engine.lib.xml.util;

public class StringUtils {
    /** Escapes the five XML special characters. */
    public static String escapeXML(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

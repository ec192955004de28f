package com.torberel.portal.pcd.gl.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * <b>EscapedString</b> represents a CharacterData object. It instantiates 
 * with a normal UNICODE string and provides itself escaped as an UTF-8 string. 
 * 
 */
public class EscapedString
{

    private String mm_EscapedStringContent;
    /**
     * 0x10FFFF is the highest Unicode code point. Values above it are written as a character
     * reference.
     */
    private static final int LASTUTF8CHAR = 0x10FFFF; // The last defined UTF-8 character

    /**
     * Creates a new <code>EscapedString</code> object with a normal UNICODE string.
     * 
     * @param content  The normal UNICODE string.
     */
    public EscapedString(String content)
    {
        mm_EscapedStringContent = escapeString(content);
    }

    /**
     * Returns the internal escaped string.
     * 
     * @return  The escaped string.
     */
    public String getEscapedString()
    {
        return mm_EscapedStringContent;
    }

    /**
     * Creates a new escaped string out of a string.
     * 
     * @param content  The string to be escaped.
     * @return         The escaped string.
     */
    public static String escapeString(String content)
    {
        if (content != null)
        {
            // The capacity is only a hint. Entities and references make the output longer than the
            // input.
            StringBuffer escaped = new StringBuffer(content.length());
            for (int i = 0; i < content.length(); i++)
            {
                int ch = content.charAt(i);
                // A high surrogate followed by a low surrogate is combined into one code point.
                // For example 0xD83D 0xDE00 gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600. A lone
                // surrogate falls through and is passed on unchanged.
                if (((ch & 0xFC00) == 0xD800) && (i + 1 < content.length()))
                {
                    int lowch = content.charAt(i + 1);
                    if ((lowch & 0xFC00) == 0xDC00)
                    {
                        ch = 0x10000 + ((ch - 0xD800) << 10) + lowch - 0xDC00;
                        // Skips the low surrogate that has just been used.
                        i++;
                    }
                }
                escaped.append(escapeCharacter(ch));
            }
            return (escaped.toString());
        }
        else
        {
            return null;
        }
    }

    private static String escapeCharacter(int ch)
    {
        String newChars;
        switch (ch)
        {
            case '"':
                return "&quot;";
            case '&':
                return "&amp;";
            case '<':
                return "&lt;";
            case '>':
                return "&gt;";
            case '\'':
                return "&apos;";
            default:
                // Control characters below 0x20, other than tab, LF and CR, become references such
                // as "&#x1;". 0xF7 is handled the same way.
                if ((ch < 0x20 || ch > LASTUTF8CHAR || ch == 0xF7) &&
                    (ch != 0x000A) &&
                    (ch != 0x000D) &&
                    (ch != 0x0009))
                {
                    newChars = "&#x" + Integer.toHexString(ch) + ';';
                }
                else
                {
                    if (ch < 0x10000)
                    {
                        newChars = String.valueOf((char)ch);
                    }
                    else
                    {
                        // This splits the code point back into a surrogate pair. 0xD7C0 is 0xD800
                        // - (0x10000 >> 10), so for 0x1F600 the result is 0xD7C0 + 0x7D = 0xD83D
                        // and 0xDC00 + 0x200 = 0xDE00.
                        newChars = String.valueOf((char)(0xD7C0 + (ch >> 10))) + String.valueOf((char)(0xDC00 + (ch & 0x3FF)));
                    }
                }
                return newChars;
        }
    }

    /**
     * This method is used by the <code>PcdXMLSerializerImpl</code> class 
     * to escape a String, while writing it to an output stream. 
     * 
     * @param aStringToEscape  The String which shall be written.
     * @param aOutputWriter    The writer to write the escaped String.
     * @exception IOException  If an I/O error occurs during the execution.
     */
    public static void writeEscaped(String aStringToEscape, Writer aOutputWriter) throws IOException
    {
        int len = aStringToEscape.length();
        char[] chars = new char[len];
        aStringToEscape.getChars(0, len, chars, 0);
        writeEscaped(chars, 0, len, aOutputWriter);
    }

    /**
     * This method is used by the <code>PcdXMLSerializerImpl</code> class 
     * to escape a character array, while writing it to an output stream. 
     * 
     * @param aCharArray   The String which shall be written.
     * @param aStartIndex  Start index
     * @param aLength      Length
     * @param aOutputWriter  The writer to write the escaped String.
     * @exception IOException  If an I/O error occurs during the execution.
     */
    public static void writeEscaped(char[] aCharArray, int aStartIndex, int aLength, Writer aOutputWriter)
        throws IOException
    {
        int ch = 0;
        int i = 0;
        // The loop bound is aStartIndex + aLength, so the whole range starting at aStartIndex
        // is written.
        for (i = aStartIndex; i < aStartIndex + aLength; i++)
        {
            ch = aCharArray[i];
            // Pairs surrogates in the same way as escapeString, so that a supplementary character
            // is written as one reference instead of two.
            if (((ch & 0xFC00) == 0xD800) && (i + 1 < aStartIndex + aLength))
            {
                int lowch = aCharArray[i + 1];
                if ((lowch & 0xFC00) == 0xDC00)
                {
                    ch = 0x10000 + ((ch - 0xD800) << 10) + lowch - 0xDC00;
                    i++;
                }
            }
            writeEscaped(ch, aOutputWriter);
        }
    }

    /**
     * This method is used by the <code>PcdXMLSerializerImpl</code> class 
     * within the writeEscaped-Function
     * to write the escaped character, while writing it to an output stream. 
     * 
     * @param aCharToEscape    The character which shall be written.
     * @param aOutputWriter    The writer to write the escaped String.
     * @exception IOException  If an I/O error occurs during the execution.
     */
    public static void writeEscaped(int aCharToEscape, Writer aOutputWriter) throws IOException
    {
        switch (aCharToEscape)
        {
            case '"':
                aOutputWriter.write("&quot;");
                break;
            case '&':
                aOutputWriter.write("&amp;");
                break;
            case '<':
                aOutputWriter.write("&lt;");
                break;
            case '>':
                aOutputWriter.write("&gt;");
                break;
            case '\'':
                aOutputWriter.write("&apos;");
                break;
            default:
                // characters outside the BMP are written as character references
                if ((aCharToEscape < 0x20 || aCharToEscape >= 0x10000 || aCharToEscape == 0xF7) &&
                    (aCharToEscape != 0x000A) &&
                    (aCharToEscape != 0x000D) &&
                    (aCharToEscape != 0x0009))
                {
                    aOutputWriter.write("&#x");
                    aOutputWriter.write(Integer.toHexString(aCharToEscape));
                    aOutputWriter.write(';');
                }
                else
                {
                    // Writer.write(int) writes a single char. Code points of 0x10000 and above
                    // never reach this line because they are written as references above.
                    aOutputWriter.write(aCharToEscape);
                }
                break;
        }
    }
}

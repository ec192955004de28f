/*
 * Replaces each special character of a string with a #name# token, so the text contains no
 * semicolons, quotes, backslashes or listed control characters.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

class StringParser{

    /**
     * input must not be null, since toCharArray is called on it directly.
     */
    public static synchronized String parseString(String input)
    {
        char array[] = input.toCharArray();
        int size = array.length;
        char actChar = ' ';
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < size; i++)
        {
            actChar = array[i];
            // The # character is also escaped, so every # in the output starts or ends a token;
            // e.g. a;b#c becomes a#semicolon#b#hash#c.
            if(actChar == ';')
                out.append("#semicolon#");
            else
            if(actChar == '"')
                out.append("#dblquotation#");
            else
            if(actChar == '\'')
                out.append("#quotation#");
            else
            if(actChar == '\b')
                out.append("#backspace#");
            else
            if(actChar == '\t')
                out.append("#tab#");
            else
            if(actChar == '\n')
                out.append("#newline#");
            else
            if(actChar == '\f')
                out.append("#formfeed#");
            else
            if(actChar == '\r')
                out.append("#carriagereturn#");
            else
            if(actChar == '\\')
                out.append("#backslash#");
            else
            if(actChar == '#')
                out.append("#hash#");
            else
                out.append(actChar);
        }

        return new String(out);
    }
}

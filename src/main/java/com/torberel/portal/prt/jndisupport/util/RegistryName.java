package com.torberel.portal.prt.jndisupport.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * 
 * this class implements the Interface Name for separator-delimited names
 * @see javax.naming.Name
 */
public class RegistryName implements Name {

    /**
     * The tokens of this name
     */
    private String[] mm_token;

    /**
     * The separator that was used to cut the tokens
     */
    private String mm_separator;

    /**
     * Creates an instance of RegistryName from a String name.
     * 
     * @param name
     *            the absolute or relative path name
     * @param separator
     *            the string separator that was used to seperate the tokens in
     *            name
     */
    public RegistryName(String name, String separator) {
        // A name starting with the separator is absolute; its first token becomes the separator
        // string itself, which get, toString and getStringName treat as the root marker.
        mm_separator = separator;

        boolean replaceFirstToken = false;
        if (name.startsWith(separator)) {
            // A character is prefixed so the leading separator yields an empty first token that is
            // then overwritten; for "/a/b" with "/" the tokens end as "/", "a", "b". With a
            // multi-character separator the StringTokenizer path drops that empty token, so the
            // overwrite replaces the first real token instead.
            name = '\u0026' + name;
            replaceFirstToken = true;
        }
        // A separator longer than one character goes to StringTokenizer, which splits on any of
        // its characters, not on the whole string. An empty separator fails at charAt(0).
        if (separator.length() > 1)
            mm_token = tokenize(name, separator);
        else
            mm_token = tokenize(name, separator.charAt(0));

        if (replaceFirstToken) {
            mm_token[0] = separator;
        }
    }

    /**
     * Creates an instance of RegistryName from already separated tokens.
     * 
     * @param tokens
     *            the tokens of the name
     * @param separator
     *            the separator that was used to seperate the tokens
     */

    private RegistryName(String[] tokens, String separator) {
        // The array is kept, not copied, so names built from it share tokens until one replaces
        // its array.
        mm_token = tokens;
        mm_separator = separator;
    }

 
    /**
     * Adds the components of a name to the end of this name.
     * 
     * @param n
     *            the components to add
     * @return the updated name
     * @exception InvalidNameException
     *                if adding the components of n to this name results in a
     *                syntactically invalid name
     */

    public Name addAll(Name n) throws InvalidNameException {

        // The combined name is stored in this object, but the returned Name is a fresh instance
        // rebuilt by re-parsing the joined string, so tokens containing the separator split
        // differently.
        String[] newToken = new String[mm_token.length + n.size()];

        System.arraycopy(mm_token, 0, newToken, 0, mm_token.length);

        for (int i = 0; i < n.size(); i++) {
            newToken[mm_token.length + i] = n.get(i);
        }
        mm_token = newToken;
        // For an empty result, getName(0, -1) parses an empty string and returns an empty name.
        return getName(0, newToken.length - 1);
    }

    /**
     * Determines whether this name is empty.
     * 
     * @return true if this name is empty, otherwise false
     */
    public boolean isEmpty() {
        if (mm_token.length == 0)
            return true;
        return false;
    }

    /**
     * Adds a single component at the end of this name.
     * 
     * @param comp
     *            the component to add
     * @return updated name
     * @exception InvalidNameException
     *                if the addition of comp would violate the syntax rules of
     *                this name
     */

    public Name add(String comp) throws InvalidNameException {
        // Each add allocates a new array, so clones made earlier keep the old tokens.
        String[] newToken = new String[mm_token.length + 1];

        System.arraycopy(mm_token, 0, newToken, 0, mm_token.length);

        newToken[mm_token.length] = comp;
        mm_token = newToken;
        return this;
    }

    /**
     * Adds the components of a name at a specified position. Not implemented.
     * 
     * @param posn
     *            index in this name at which to add the components
     * @param n
     *            the components to add
     * @return the updated name
     */

    public Name addAll(int posn, Name n) throws InvalidNameException {
        throw new UnsupportedOperationException();

    }

    /**
     * Retrieves the suffix of this Name starting at position posn
     * 
     * @param posn
     *            index of suffix to retrieve
     * @return name containing the suffix
     */
    public Name getSuffix(int posn) {
        // Positions 0 to size are accepted; the suffix at size is an empty name.
        if (posn > mm_token.length || posn < 0)
            throw new ArrayIndexOutOfBoundsException(posn);

        String[] newtokens = new String[mm_token.length - posn];
        System.arraycopy(mm_token, posn, newtokens, 0, mm_token.length - posn);
        return new RegistryName(newtokens, mm_separator);
    }

    /**
     * Retrieves the number of components in this name
     * 
     * @return The number of components in this name
     */
    public int size() {
        // The token array is never null after construction, so this guard only matters for the
        // constructors shown here if tokens were passed as null.
        if (mm_token == null)
            return 0;
        return mm_token.length;
    }

    /**
     * Determines whether this name ends with a specified suffix.
     * 
     * @param suffix
     *            the suffix to check for
     * @return true if suffix is a suffix of this name, false otherwise.
     */

    public boolean endsWith(Name suffix) {
        boolean endsWith = true;
        int c = 0;
        if (mm_token.length < suffix.size()) {
            return false;
        }

        // Compares from the last token backwards; c counts positions into the suffix from its end.
        // The loop does not stop at the first mismatch.
        for (int i = mm_token.length - 1; i >= mm_token.length - suffix.size(); i--) {
            if (!get(i).equals(suffix.get(suffix.size() - 1 - c++)))
                endsWith = false;
        }
        return endsWith;
    }

    /**
     * Removes a component from this name.
     * 
     * @param posn
     *            the index of the component to remove
     * @return the component removed (a String)
     * @exception InvalidNameException
     *                if deleting the component at position posn results in an
     *                invalid name.
     */

    public Object remove(int posn) throws InvalidNameException {
        // Throws ArrayIndexOutOfBoundsException rather than InvalidNameException for a bad
        // position.
        if (posn > mm_token.length - 1 || posn < 0)
            throw new ArrayIndexOutOfBoundsException(posn);
        String component = mm_token[posn];
        String[] token = new String[mm_token.length - 1];

        System.arraycopy(mm_token, 0, token, 0, posn);
        System.arraycopy(mm_token, posn + 1, token, posn, mm_token.length
                - posn - 1);
        mm_token = token;
        return component;
    }

    /**
     * Retrieves the prefix of this Name up, but not including position posn
     * 
     * @param posn
     *            index of prefix to retrieve
     * @return name containing the prefix
     */
    public Name getPrefix(int posn) {
        // Position 0 gives getName(0, -1), an empty name; position size is rejected, so the whole
        // name is never a prefix result.
        if (posn > mm_token.length - 1 || posn < 0)
            throw new ArrayIndexOutOfBoundsException(posn);
        return getName(0, posn - 1);
    }

    /**
     * Retrieves a component of this name.
     * 
     * @param posn
     *            the 0-based index of the component to retrieve
     * @return component at position posn
     */

    public String get(int posn)
    {
        if (posn > mm_token.length - 1 || posn < 0)
            throw new ArrayIndexOutOfBoundsException(posn);

        // The root marker token is reported as an empty component, while getAll still sees the
        // separator string.
        if (posn == 0 && mm_token[0].equals(mm_separator)) {
            return "";
        }
        return mm_token[posn];
    }

    /**
     * Obtains all the components of this name. return An enumeration of value
     * type String
     */

    public Enumeration getAll() {
        java.util.List myList = Arrays.asList(mm_token);
        Vector v = new Vector(myList);
        return v.elements();
    }

    /**
     * Compares this name with another name for order. Not implemented.
     * 
     * @param obj
     *            the object to be compared with
     * @throws UnsupportedOperationException
     *             always
     */
    public int compareTo(Object obj) {
        throw new UnsupportedOperationException("Method compareTo() not yet implemented.");
    }

    /** 
     * Creates a new name sharing the tokens array of this name.
     * @return cloned RegistryName
     */
    public Object clone() {
        // The copy shares the token array; mutating methods replace the array, so changes after
        // cloning do not show in the other name.
        return new RegistryName(mm_token, mm_separator);
    }

    /**
     * Determines whether this name starts with a specified prefix.
     * 
     * @param prefix
     *            the prefix to check for
     * @return true if prefix is a prefix of this name, false otherwise.
     */

    public boolean startsWith(Name prefix) {
        boolean startsWith = true;

        if (mm_token.length < prefix.size()) {
            return false;
        }

        for (int i = 0; i < prefix.size(); i++) {
            if (!get(i).equals(prefix.get(i)))
                startsWith = false;
        }
        return startsWith;
    }

    /**
     * Adds a single component to this name at position posn
     * 
     * @param posn
     *            index of the position into which comp is to be added
     * @param comp
     *            the component to add
     * @return the updated name
     * @exception InvalidNameException
     *                if the addition of comp would violate the syntax rules of
     *                this name
     */
    public Name add(int posn, String comp) throws InvalidNameException {
        // Inserting at position size, the end, is rejected; use add(String) to append.
        if (posn > mm_token.length - 1 || posn < 0)
            throw new ArrayIndexOutOfBoundsException(posn);
        String[] token = new String[mm_token.length + 1];

        System.arraycopy(mm_token, 0, token, 0, posn);
        token[posn] = comp;
        System.arraycopy(mm_token, posn, token, posn + 1,
                mm_token.length - posn);
        mm_token = token;
        return this;
    }

    /**
     * Tokenize a String and return an array of String.
     */
    private static String[] tokenize(String szInput, String szDelim) {
        String[] res;
        java.util.List l = tokenizeInList(szInput, szDelim);
        String[] array = new String[l.size()];
        res = (String[]) l.toArray(array);
        return res;
    }

    /**
     * Tokenize a String and return a List of String.
     */
    private static java.util.List tokenizeInList(String szInput, String szDelim) {
        java.util.List l = new ArrayList();
        StringTokenizer t = new StringTokenizer(szInput, szDelim);
        while (t.hasMoreTokens()) {
            l.add(t.nextToken());
        }
        return l;
    }

    /**
     * Return a string representation of a path between to positions of the
     * tokenized name, from start position to end position.
     */
    private String getStringName(int startPos, int endPos) {
        StringBuffer name = new StringBuffer(96);
        for (int i = startPos; i <= endPos; i++) {
            name.append(mm_token[i]);
            // After a root marker no separator is added, so "/", "a" prints as "/a" rather than
            // "//a".
            if ((i == 0) && mm_token[i].equals(mm_separator))
                continue;
            if (i < endPos)
                name.append(mm_separator);
        }
        return name.toString();
    }

    /**
     * Return a Name representation of a path between to positions of the
     * tokenized name, from start position to end position.
     */
    private Name getName(int startPos, int endPos) {
        return new RegistryName(getStringName(startPos, endPos), mm_separator);
    }

    /**
     * Return String representation of the path of this RegistryName.
     */
    public String toString() {
        return getStringName(0, mm_token.length - 1);
    }

    /**
     * Tokenize a String and return an array of String, with the delimiter a
     * char.
     */
    public String[] tokenize(String szInput, char delimiter) {
        String[] res;
        java.util.List l = tokenizeInList(szInput, delimiter);
        String[] array = new String[l.size()];
        res = (String[]) l.toArray(array);
        return res;
    }

    /**
     * Tokenize a String and return a List of String, with the delimiter a char.
     */
    public java.util.List tokenizeInList(String szInput, char delimiter) {
        java.util.List l = new ArrayList();
        int begin = 0;
        int end = 0;
        int length;
        // Empty entries from repeated, leading or trailing delimiters are skipped: "a//b/" gives
        // "a", "b".
        end = szInput.indexOf(delimiter, 0);
        length = szInput.length();

        if (length == 0) {
            return l;
        }

        do {
            // skip over empty entries
            if (begin != end) {
                // Reached only when the input has no delimiter at all, so the whole input is one
                // token.
                if ((end == -1) && (begin == 0)) {
                    l.add(szInput.substring(begin));

                } else {
                    l.add(szInput.substring(begin, end));
                }
            }
            if (end == -1) {
                return l;
            } else {
                begin = end + 1;
            }
            end = szInput.indexOf(delimiter, begin);
        } while (end != -1);

        // Adds the text after the last delimiter, unless the input ended with one.
        if (begin != length) {
            l.add(szInput.substring(begin));
        }

        return l;
    }
}

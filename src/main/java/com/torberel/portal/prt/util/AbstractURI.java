/*
 * Holds a URI split into scheme, user info, host, port, path, fragment and a multi-valued
 * parameter map, parsed from a string and rebuilt by toString. parse resets every part and then
 * fills them from the text; the setters let callers change single parts afterwards. Parameter
 * names and values are stored URL-decoded and are encoded again by getQuery, which toString
 * appends after the path.
 */
package com.torberel.portal.prt.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

public class AbstractURI
{
    private String mm_scheme;
    private String mm_fragment;
    private String mm_userInfo;
    private String mm_host;
    private String mm_port;
    private String mm_path;
    /**
     * Decoded parameter names mapped to their values; one name may carry several values, and a
     * null value marks a parameter written without '='.
     */
    private MultiValuedHashMap mm_parameters;
    
    private void clear() {
        this.setScheme(null);
        this.setFragment(null);
        this.setUserInfo(null);
        this.setHost(null);
        this.setPort(null);
        this.setPath(null);
        this.removeParameters();
    }
    
    public AbstractURI() {
        this.mm_scheme = null;
        this.mm_fragment = null;
        this.mm_userInfo = null;
        this.mm_host = null;
        this.mm_port = null;
        this.mm_path = null;
        this.mm_parameters = new MultiValuedHashMap(1);
    }
    
    public AbstractURI(final String uri) {
        this();
        this.setURI(uri);
    }
    
    public void setURI(final String uri) {
        this.parse(uri);
    }
    
    protected void parse(final String uri) {
        this.clear();
        if (uri != null) {
            // 58 is ':', 35 '#', 47 '/', 63 '?', 64 '@' and 61 '='; with no ':' in the text b is
            // 0.
            int b = uri.indexOf(58) + 1;
            int e = uri.lastIndexOf(35);
            if (e >= 0) {
                this.setFragment(uri.substring(e + 1));
            }
            else {
                e = uri.length();
            }
            int bp = -1;
            if (b < e - 1 && uri.charAt(b) == '/' && uri.charAt(b + 1) == '/') {
                this.setScheme(uri.substring(0, b - 1));
                b += 2;
                bp = uri.indexOf(47, b);
                final int bq = uri.indexOf(63, b);
                // The authority ends at whichever of '/' or '?' comes first, or at the fragment or
                // end of text if neither appears.
                if (bq >= 0 && (bp < 0 || bq < bp)) {
                    bp = bq;
                }
                if (bp < 0 || bp > e) {
                    bp = e;
                }
                if (bp > b && bp <= e) {
                    int eu = uri.indexOf(64, b);
                    // User info is taken only when '@' falls inside the authority, so an '@' in
                    // the path or query is left alone.
                    if (eu > b && eu < bp) {
                        this.setUserInfo(uri.substring(b, eu));
                        b = eu + 1;
                    }
                    eu = uri.indexOf(58, b);
                    if (eu > b && eu < bp) {
                        this.setHost(uri.substring(b, eu));
                        this.setPort(uri.substring(eu + 1, bp));
                    }
                    else {
                        this.setHost(uri.substring(b, bp));
                    }
                }
            }
            else {
                bp = 0;
            }
            if (bp >= 0 && bp < e) {
                // The '?' is searched from the start of the whole string, not from bp, and the
                // query runs up to the fragment.
                int ep = uri.indexOf(63);
                if (ep >= 0 && ep < e) {
                    final StringTokenizer params = new StringTokenizer(uri.substring(ep + 1, e), "&");
                    if (params != null) {
                        while (params.hasMoreTokens()) {
                            final String nameValue = params.nextToken();
                            final int eq = nameValue.indexOf(61);
                            if (eq >= 0) {
                                final String name = nameValue.substring(0, eq);
                                final String value = nameValue.substring(eq + 1);
                                // Names and values are decoded with URLDecoder, so "%20" or "+"
                                // become spaces; a token without '=' is added with a null value.
                                this.addParameter(URLDecoder.decode(name), URLDecoder.decode(value));
                            }
                            else {
                                this.addParameter(URLDecoder.decode(nameValue), null);
                            }
                        }
                    }
                }
                else {
                    ep = e;
                }
                // The path is whatever lies between the authority (or index 0) and the '?' or
                // fragment; it stays null when that span is empty.
                if (bp < ep) {
                    this.setPath(uri.substring(bp, ep));
                }
            }
        }
    }
    
    public void setScheme(final String scheme) {
        this.mm_scheme = scheme;
    }
    
    public String getScheme() {
        return this.mm_scheme;
    }
    
    /**
     * True only once a scheme is set; parse sets one only when "//" follows the first ':', so
     * "mailto:x" counts as not absolute.
     */
    public boolean isAbsolute() {
        return this.getScheme() != null;
    }
    
    public void setFragment(final String fragment) {
        this.mm_fragment = fragment;
    }
    
    public String getFragment() {
        return this.mm_fragment;
    }
    
    public void setUserInfo(final String userInfo) {
        this.mm_userInfo = userInfo;
    }
    
    public String getUserInfo() {
        return this.mm_userInfo;
    }
    
    public void setHost(final String host) {
        this.mm_host = host;
    }
    
    public String getHost() {
        return this.mm_host;
    }
    
    public void setPort(final String port) {
        this.mm_port = port;
    }
    
    public String getPort() {
        return this.mm_port;
    }
    
    public void setPath(final String path) {
        this.mm_path = path;
    }
    
    public String getPath() {
        return this.mm_path;
    }
    
    public void removeParameters() {
        this.mm_parameters.clear();
    }
    
    public void removeParameter(final String name) {
        this.mm_parameters.remove(name);
    }
    
    public void removeParameter(final String name, final String value) {
        this.mm_parameters.remove(name, value);
    }
    
    public void addParameter(final String name, final String value) {
        this.mm_parameters.put(name, value);
    }
    
    public String[] getParameterValues(final String name) {
        String[] values;
        synchronized (this.mm_parameters) {
            // The array is sized to the number of parameter names or the values found, whichever
            // is larger; slots left over stay null.
            values = new String[Math.max(this.mm_parameters.getValueCount(name), this.mm_parameters.size())];
            this.mm_parameters.getValues(name, values);
        }
        return values;
    }
    
    public String getParameterValue(final String name) {
        return (String)this.mm_parameters.getValue(name);
    }
    
    public Iterator getParameterValuesIterator(final String name) {
        return this.mm_parameters.getValuesIterator(name);
    }
    
    public Enumeration getParametersEnumeration() {
        return this.mm_parameters.getKeysEnumeration();
    }
    
    public String[] getParameters() {
        String[] keys;
        synchronized (this.mm_parameters) {
            keys = new String[this.mm_parameters.size()];
            this.mm_parameters.getKeys(keys);
        }
        return keys;
    }
    
    /**
     * Returns null when there are no parameters; otherwise joins name=value pairs with '&',
     * encoding both, and drops null values, so a parameter added without a value does not appear.
     */
    public String getQuery() {
        String name;
        String value;
        synchronized (this) {
            final Enumeration names = this.getParametersEnumeration();
            if (names == null || !names.hasMoreElements()) {
                return null;
            }
            final StringBuffer result = new StringBuffer();
            boolean first = true;
            while (names.hasMoreElements()) {
                final String rawName = (String)names.nextElement();
                name = URLEncoder.encode(rawName);
                // values are stored under the decoded name
                final Iterator vi = this.getParameterValuesIterator(rawName);
                while (vi.hasNext()) {
                    value = (String)vi.next();
                    if (value != null) {
                        if (!first) {
                            result.append("&");
                        }
                        first = false;
                        result.append(name + "=" + URLEncoder.encode(value));
                    }
                }
            }
            return result.toString();
        }
    }
    
    /**
     * Scheme, user info, host and port are written only when a scheme is set; a URI with no parts
     * at all yields null, not an empty string.
     */
    public String toString() {
        final StringBuffer result = new StringBuffer();
        final String scheme = this.getScheme();
        if (scheme != null) {
            result.append(scheme + "://");
            final String ui = this.getUserInfo();
            if (ui != null) {
                result.append(ui + "@");
            }
            final String host = this.getHost();
            if (host != null) {
                result.append(host);
            }
            final String port = this.getPort();
            if (port != null) {
                result.append(":" + port);
            }
        }
        final String path = this.getPath();
        if (path != null) {
            result.append(path);
        }
        final String query = this.getQuery();
        if (query != null) {
            result.append("?" + query);
        }
        final String fragment = this.getFragment();
        if (fragment != null) {
            result.append("#" + fragment);
        }
        if (result.length() > 0) {
            return result.toString();
        }
        return null;
    }
}

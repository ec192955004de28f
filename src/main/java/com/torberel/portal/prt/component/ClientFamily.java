/*
 * Derives coarse JavaScript and HTML capability codes from a ClientType's browser type and major
 * version; each code is major*10+minor, so JAVASCRIPT_12 is 12 and HTML_4 is 40.
 */
package com.torberel.portal.prt.component;

public class ClientFamily {
  public static final int UNKNOWN = 0;
  
  public static final int JAVASCRIPT_11 = 1*10+1;
  public static final int JAVASCRIPT_12 = 1*10+2;  
  public static final int JAVASCRIPT_13 = 1*10+3;

  public static final int HTML_32 = 3*10+2;  
  public static final int HTML_4 = 4*10+0;  


  public static int getJavaScriptVersion(ClientType client) {
    int type = client.getBrowserType();
    int mjver = client.getMajorVersion();
    
    // Any browser at major version 5 or above counts as JavaScript 1.3, whatever its type; MSIE 4
    // gives 12, Netscape 4 gives 11, everything else UNKNOWN.
    if (mjver >=5)
      return JAVASCRIPT_13;

    if (type == ClientType.MSIE && mjver == 4)
      return JAVASCRIPT_12;
    
    if (type == ClientType.NETSCAPE && mjver == 4)
      return JAVASCRIPT_11;
    
    return UNKNOWN;
  }

  public static int getHtmlVersion(ClientType client) {
    int type = client.getBrowserType();
    int mjver = client.getMajorVersion();
 
    if ((type == ClientType.MSIE && mjver >= 4) ||
      (type == ClientType.NETSCAPE && mjver >= 5) ||
        (type == ClientType.OPERA && mjver >= 5) )
      return HTML_4;
    
    return HTML_32;
  }
}

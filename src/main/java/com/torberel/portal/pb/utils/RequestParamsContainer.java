package com.torberel.portal.pb.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request parameters that an iView is called with, each name with its values. They go on the
 * iView's URL or, when the iView is called with a form, into the form's hidden fields.
 */
public class RequestParamsContainer {
  /**
   * LinkedHashMap keeps the order of the map given to the constructor, so the URL query and the
   * hidden form fields list parameters in the same order.
   */
  private final Map mm_params = new LinkedHashMap();

  /**
   * @param params parameter name to value: a String or a String[]
   */
  public RequestParamsContainer(Map params) {
    for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      Object v = e.getValue();
      // A value that is not a String[] is stored as a one-element array of its String.valueOf. A
      // null value therefore becomes the text "null".
      mm_params.put(e.getKey(), v instanceof String[] ? (String[]) v : new String[] {String.valueOf(v)});
    }
  }

  /**
   * @return an iterator of Map.Entry, each a parameter name (String) with its values (String[])
   */
  public Iterator getParamCollectionIT() {
    return mm_params.entrySet().iterator();
  }

  /**
   * @return the parameters as a URL query, name=value pairs joined by "&", UTF-8 encoded
   */
  public String getURLParams() {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = getParamCollectionIT(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String[] values = (String[]) e.getValue();
      for (int i = 0; i < values.length; i++) {
        // '&' goes only between pairs. Name n with values {"a","b"} gives "n=a&n=b", and an empty
        // container gives an empty query.
        if (sb.length() > 0) sb.append('&');
        sb.append(encode((String) e.getKey())).append('=').append(encode(values[i]));
      }
    }
    return sb.toString();
  }

  private static String encode(String s) {
    try {
      // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
}

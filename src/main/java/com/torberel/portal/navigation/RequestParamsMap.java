package com.torberel.portal.navigation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps request parameter strings to numeric string keys.
 */
public class RequestParamsMap extends HashMap
{
  /**
   * put a request params string to the next available key and return the key;
   * if the string is already mapped, its existing key is returned.
   * 
   * @param requestParams - The request params string to map
   * @return String
   * @throws NullPointerException
   */
  public String putRequestParams(String requestParams) throws NullPointerException
  {
    // Reuse path: an already stored string returns its existing key, so duplicates never get a
    // second key.
    if (containsValue(requestParams)){
      Set entrySet = entrySet();
      Iterator it = entrySet.iterator();
      Map.Entry entry;
      String paramVal = null;
      while (it.hasNext())
      {
        entry = (Map.Entry)it.next();
        paramVal = (String)entry.getValue();
        if (paramVal.equals(requestParams))
          return (String)entry.getKey();
      }
      return null;
    }
    String newKey = null;
    // Keys are size()+1, e.g. "1", "2", "3"; they stay unique only while nothing is removed, since
    // a removal would make the next key collide with an existing one.
    synchronized(this){
      newKey = Integer.toString(size()+1);
      put(newKey,requestParams);
    }
    return newKey;
  }

  /**
   * get a request params string based on key
   * 
   * @param key - The key that points to the request params string.
   * @return String
   * @throws NullPointerException
   */
  public String getRequestParams(String key) throws NullPointerException
  {
    // A missing key returns null rather than throwing.
    if (containsKey(key))
      return (String)get(key);
    else return null;
  }

}

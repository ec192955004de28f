/*
 * Same packed "count;type" counter as Counter, but package-private with a final map and without a
 * key view.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

class CounterChain {
  private final Map<String,String> content;
  CounterChain()                         { content=new HashMap<>(); }
  boolean checkKey(String aKey)          { return content.containsKey(aKey); }
  void addDataSet(String aKey,int aCounterValue,int aXfsType) {
    // The left operand is a String, so ';' is appended as a character rather than added
    // numerically, which gives for example "5;3".
    if (!checkKey(aKey)) content.put(aKey,String.valueOf(aCounterValue)+';'+String.valueOf(aXfsType));
  }
  /**
   * An unknown key starts at "1;0"; otherwise the stored count is raised by one and the type is
   * kept.
   */
  void increaseCounter(String aKey) {
    if (content.containsKey(aKey)) {
      String val=content.get(aKey);
      StringTokenizer tok=new StringTokenizer(val,";",false);
      int cnt=-1;
      int type=-1;
      while(tok.hasMoreElements()) {
        String value=tok.nextToken();
        if (cnt<0) cnt=Integer.parseInt(value);
        else type=Integer.parseInt(value);
      }
      cnt++;
      content.put(aKey,String.valueOf(cnt)+';'+String.valueOf(type));
    } else addDataSet(aKey,1,0);
  }
  /**
   * Returns the first token as the count, or -1 for a missing key.
   */
  int getCounter(String aKey) {
    if (content.containsKey(aKey)) {
      String val=content.get(aKey);
      StringTokenizer tok=new StringTokenizer(val,";",false);
      int cnt=-1;
      while(tok.hasMoreElements()) {
        String value=tok.nextToken();
        if (cnt<0) cnt=Integer.parseInt(value);
      }
      return(cnt);
    } else return(-1);
  }
  /**
   * Returns the second token, or -1 when the key is absent.
   */
  int getXfsType(String aKey) {
    if (content.containsKey(aKey)) {
      String val=content.get(aKey);
      StringTokenizer tok=new StringTokenizer(val,";",false);
      int cnt=-1;
      int type=-1;
      while(tok.hasMoreElements()) {
        String value=tok.nextToken();
        if (cnt<0) cnt=Integer.parseInt(value);
        else type=Integer.parseInt(value);
      }
      return(type);
    } else return(-1);
  }
  int size()                             { return(content.size()); }
}

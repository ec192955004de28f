/*
 * Splits a string at a maximum length into a short part and a remainder. With a limit of 5, "abc
 * defg" gives the short part "abc" and the remainder "defg".
 */
package com.torberel.portal.pcd.pl.migration.utils;

public class StringSplitter
{
  private String shortStr = null;
  private String addStr = null;
   
  public StringSplitter (int maxLengthShortStr, String completeStr) {
    // A null input leaves both parts null, and an input within the limit is kept whole, trailing
    // spaces included, with no remainder.
    if (completeStr != null) {
      if (completeStr.length() <= maxLengthShortStr) {
        shortStr = completeStr;
        addStr = null;
      }
      else {
        shortStr = this.removeTrailingSpaces(completeStr.substring(0, maxLengthShortStr));      
        addStr = completeStr.substring(maxLengthShortStr, completeStr.length());
      }
    }
  }
 
  public String getAddStr() {
    return addStr;
  }
  
  public String getShortStr() {
    return shortStr;
  }
  
  
  private String removeTrailingSpaces(String str) {    
    int length = str.length();
    if (length > 0 && str.charAt(length-1) == ' ') {
      return removeTrailingSpaces(str.substring(0, length - 1));
    }
    return str;
  }
}

package com.torberel.portal.pcd.gl.admin;

import com.sap.tc.logging.Category;
import com.torberel.portal.pcd.gl.xml.EscapedString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Wraps one regex entry. An entry that fails to compile matches every string instead of throwing.
 */
public class StringPatternMatcher{
  private Pattern pattern;
  private String entry;
  public StringPatternMatcher(String entry){
    this.entry = entry;
    try{
      //Compile the pattern.
      pattern = Pattern.compile(entry);
    }catch(PatternSyntaxException pse){
      //Unable to compile.
      //reset to match all.
      pattern = Pattern.compile(".*");
      //write a message to trace if the admin traceability category is available
      Category c = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityCategory();
      // The failure is logged only when the admin traceability category exists. The fallback
      // pattern applies either way.
      if(c!=null){
    	   Pcd.getInstance().getTrace().logMessage(1,null,Pcd.getInstance().getAdminLocation(),"Unable to compile entry: \"" + EscapedString.escapeString(entry) + "\" , using \"*\" instead!!!");
      }
    }
  }

  public boolean isMatching(String matchPatternWith){
    Matcher m = pattern.matcher(matchPatternWith);
    // matches() requires the whole input to match the pattern, not just a substring.
    return m.matches();
  }

  public String getEntry(){
    return entry;
  }
}

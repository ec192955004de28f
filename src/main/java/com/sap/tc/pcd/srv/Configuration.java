package com.sap.tc.pcd.srv;

import com.torberel.portal.pcd.config.IConfiguration;

import java.util.Properties;

public class Configuration implements IConfiguration {

  private Properties properties;
  private String message;
  
  private Configuration() {  
  }

  public Configuration(final Properties props, final String msg) {
    properties = props;
    message = msg;
  }

  /**
   * The copy gets its own Properties instance but no message, so getMessage on a clone returns
   * null.
   */
  public Object clone() {
    Configuration newConf = new Configuration();
    newConf.properties = (Properties) this.properties.clone();
    return newConf;
  }

  /**
   * Retrieves a property from the configuration store.
   * Undefined properties resolve to null.
   * References of the form ${propName} are replaced with the referenced property value;
   * references that cannot be resolved are removed.
   * @param key
   *          Name of the configuration property
   * @return value of configuration property
   */

  public String getProperty(final String key) {
    String temp = properties.getProperty(key);
    return replaceProperties(temp, true, properties);
  }

  public String getProperty(final String key, final String defValue) {
    String temp = properties.getProperty(key, defValue);
    return replaceProperties(temp, true, properties);
  }

  public long getLongProperty(final String key, final long dflt) {
    String sProp = getProperty(key);
    if (sProp != null && sProp.length() > 0) {
      // Non-numeric text throws NumberFormatException; only null or empty values fall back to
      // dflt.
      return Long.parseLong(sProp);
    } else {
      return dflt;
    }
  }

  public int getIntProperty(final String key, final int dflt) {
    String sProp = getProperty(key);
    if (sProp != null && sProp.length() > 0) {
      return Integer.parseInt(sProp);
    } else {
      return dflt;
    }
  }

  public boolean getBooleanProperty(final String key, boolean dflt) {
    String sProp = getProperty(key);
    if (sProp != null && sProp.length() > 0) {
      // Any text other than "true" (ignoring case) yields false, not dflt.
      return Boolean.parseBoolean(sProp);
    } else {
      return dflt;
    }
  }

  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  public String removeProperty(String key) {
    return (String)properties.remove(key);
  }

  public Properties getProperties() {
    return (Properties)properties.clone();
  }

  public String getMessage() {
    return message;
  }
  
   
  /**
   * Expands ${name} references against props; with replEmpty true unresolved references are
   * dropped, otherwise kept verbatim. Inputs shorter than 4 characters cannot hold a non-empty
   * reference and are returned unchanged.
   */
  private String replaceProperties(final String input, boolean replEmpty, Properties props) {
  	if (input == null || input.length() < 4 || props == null) {
  		return input;
  	}
  	String str = input;
  	// replace properties in the whole long PCD settings string
  	// --> do replacing up to 10 times in case there are more nested levels
  	for (int rec = 10; str.indexOf("${")>=0 && --rec>=0; ) {
  		StringBuffer sb = new StringBuffer(str.length() + 100);
  		int start=0, pos=-1;
  		// pos starts at -1 and is pre-incremented, so each search begins just past the previous
  		// closing brace.
  		while ((start=str.indexOf("${", ++pos)) >= 0) {
  			sb.append(str.substring(pos, start));
  			pos = str.indexOf('}', start+2);
  			// An unterminated reference runs to the end of the string, e.g. "a${b" is read as
  			// "a${b}".
  			if (pos < 0) { // '}' missing --> append it 
  				pos = str.length();
  				str = str + "}";
  			}
  			String key = str.substring(start+2, pos);
  			String value = props.getProperty(key);
  			if (value != null) {
  				sb.append(value);
  			}
  			else if (!replEmpty) { // not found --> keep property name
  				sb.append("${").append(key).append('}');
  			}
  		}

  		// pos is the last closing brace, so this appends the tail after the final reference.
  		sb.append(str.substring(pos));
  		str = sb.toString();
  	}

  	return str;
  }

}

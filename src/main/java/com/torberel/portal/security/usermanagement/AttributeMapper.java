/*
 * Loads a space-separated mapping file into a table from source:attribute keys to sets of
 * destinations, and answers lookups by key. initConfig must run first, since getAdapterAttributes
 * reads the table that initConfig creates.
 */
package com.torberel.portal.security.usermanagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Move attribute values from one adapter <code>src_adapter</code> to another
 * <code>dest_adapter</code>.
 */
public class AttributeMapper implements IMapping
{
	/**
	 * Logger to write log and trace messages to.
	 */
  private static final Logger logger = new Logger(Logger.MSG_WARN, "AttributeMapper");

	/**
	 * Keys are "token1:token2" strings; values are HashSets of Destination.
	 */
	private Hashtable map = null;

  public AttributeMapper()
  {
  }


  /** Public methods **/
  public void initConfig(String fileName)
  {
    // A fresh table is made on each call, so reloading drops earlier entries; if the file cannot
    // be opened, the table stays empty and the error is logged.
    map = new Hashtable();
    File myFile = new File(fileName);
    if( !(myFile.exists() && myFile.canRead()) ) {
          logger.log("Cannot find AttributeMapper file " + myFile.getAbsolutePath(), Logger.MSG_ERR);
    }

    try
    {
      Vector vec = new Vector();
      BufferedReader bufReader = new BufferedReader(new FileReader(fileName));
      String s;

      while( (s= bufReader.readLine()) != null ) {
        // Any line containing # anywhere is skipped, not only lines that start with it.
        if( s.indexOf("#") != -1 )
          continue;
        StringTokenizer tok = new StringTokenizer(s, " ");
        while( tok.hasMoreTokens() )
          vec.addElement(tok.nextToken());
        // Lines with fewer than six tokens are dropped, and tokens past the sixth are ignored.
        // Example: "a b c d e f" gives key "b:c" and Destination(a, d, e, f).
        if( vec.size() < 6 ) {
          vec.clear();
          continue;
        }

        String mapKey = new StringBuffer((String)vec.elementAt(1)).append(":").append((String)vec.elementAt(2)).toString();
        Destination myDestination = new Destination((String)vec.elementAt(0), (String)vec.elementAt(3), (String)vec.elementAt(4), (String)vec.elementAt(5));
        HashSet myHashSet;
        if(map.containsKey(mapKey)) {
          myHashSet = (HashSet) map.get(mapKey);
        } else {
          myHashSet = new HashSet();
        }

        // add returns false when an equal Destination is already in the set, so a duplicate is
        // logged and the set stays unchanged.
        if( !myHashSet.add(myDestination) ) {
          logger.log("Cannot add value: " + myDestination.toString() + " to Set: " + myHashSet.toString(), Logger.MSG_ERR);
        }

        map.put(mapKey, myHashSet);

        vec.clear();
      }
      bufReader.close();
      logger.log("Content of attributemappingfile " + toString(), Logger.MSG_DEBUG);
    } catch (IOException e) {
      logger.log("Caught IOException for AttributeMapper file " + fileName + e.getMessage(), Logger.MSG_ERR);
    }
  }


  /**
   * Returns the destinations mapped to the given key.
   *
   * @param key String: The key in the form <code>source:attribute</code>.
   * @return Collection: The mapped destinations, or <code>null</code> if none.
   */
  public Collection getAdapterAttributes(String key) {
    if(key != null && map.containsKey(key)) {
      // Returns the stored set itself, so a caller that changes it changes the mapping.
      return (Collection) map.get(key);
    }
    return null;
  }

  public String toString() {
    if(map != null) {
      return map.toString();
    } else {
      return "AttributeMapper is empty";
    }
  }


}//class

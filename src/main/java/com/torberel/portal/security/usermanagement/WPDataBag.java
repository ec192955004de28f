package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 *
 *  This class is an in memory representation of the data for a user or group.
 *  It contains a hierarchical list of the attribute name, value pairs. Each entry is
 *  mapped to a specific property mapper (group). This allows group based searching
 *  of specific attributes.
 */
public class WPDataBag {

   /**
    * The bag maps group name to a HashMap of element name to String[]. Readers cast each group's
    * map to HashMap, so a map of another type stored through addElement(String, Map) fails in them
    * with ClassCastException.
    */
   private static final Logger logger = new Logger(Logger.MSG_WARN, "WPDataBag");
   private HashMap _groupMap = null;
   private static final String USER_PASSWORD = "userpassword";
   
   /**
    * Constructor. 
    */
   public WPDataBag(){
      _groupMap = new HashMap();
   }
   
   /**
    * Method to add an elements to the data bag. 
    * @param groupName , name of the group this element belongs to
    * @param elementName, name of the element (property) to be added to the group
    * @param values, an array of values to be stored with the property added to the group.
    */
   public void addElement(String groupName, String elementName, String[] values)
   {
      // A null group name is ignored without notice.
      if (groupName != null)
      {
         HashMap elementMap = (HashMap) _groupMap.get(groupName);
         if (elementMap != null)
         {
            // Replaces any earlier values for the element. The array is stored as given, not
            // copied.
            elementMap.put(elementName, values);
         } else {
            if(elementName != null){
               elementMap = new HashMap();
               elementMap.put(elementName, values);
            }
            // For a new group with a null element name, the group is registered with a null map.
            // getElementNames then returns null for it.
            _groupMap.put(groupName, elementMap);
         }     
      }
   } 
   
   /**
    * Method to add an elements to the data bag by assigning a predefined HashMap 
    * @param groupName , name of the group this element belongs to
    * @param elementMap, HashMap of the element to be added to the group
    */
   public void addElement(String groupName, Map elementMap)
   {
      // Stores the map as given, null included, and replaces any existing group of that name.
      _groupMap.put(groupName, elementMap);
   } 

   /**
	 * Method to remove a group from Databag.
	 * @param groupName - name of group that need to be removed
	 */
   public void removeElement(String groupName)
   {
      HashMap elementMap = (HashMap) _groupMap.get(groupName);
      elementMap = null;
      _groupMap.remove(groupName);
   } 

   /**
	 * Method to remove a attribute of a group from Databag.
	 * @param groupName - name of group to which the attribute belong to
	 */
   public void removeElement(String groupName, String attributeName)
   {
      HashMap elementMap = (HashMap) _groupMap.get(groupName);
      if(elementMap != null){
	      elementMap.remove(attributeName);
      }
   } 
   /**
     * Method that returns names of all the groups. 
    * @return, names of all the groups in the DataBag
    */
   public String[] getGroupNames()
   {
      // The order follows HashMap iteration, not insertion.
      return (String[]) _groupMap.keySet().toArray(new String[_groupMap.keySet().size()]);
   }
   /**
    * Method to return if the databag contains a specific key.
    * @return, returns boolean value to the check if the databag contains the above key
    */
   public boolean containsKey(String key)
   {
      return _groupMap.containsKey(key);
   }
   /**
     * Method to return the names of attributes in a given group
     * @param groupName - name of the group whose attributes are needed
    */
   public String[] getElementNames(String groupName)
   {
      HashMap elementMap = (HashMap) _groupMap.get(groupName);
      if (elementMap != null)
      {
        return (String[]) elementMap.keySet().toArray(new String[elementMap.keySet().size()]);
      } else { 
         // Null both for an unknown group and for one registered with a null map.
         return null;
      }
   }
   
   /**
     * Method to return the attribute map of a given group
     * @param groupName - name of the group whose attributes are needed
    */
   public Map getElementMap(String groupName)
   {
      if (groupName != null){
         return (HashMap) _groupMap.get(groupName);
      }else{
        return null;
      }
   }

   /**
      * Method to return the values of a given attribute and group
     * @param groupName - name of the group which contains the attribute
    * @param elementName - name of the attribute whose values are needed
    *
   */
   public String[] getElement(String groupName, String elementName)
   {
      // Stays null when the group, the element or its stored value is missing.
      String[] attributeValue = null;
      HashMap elementMap = (HashMap) _groupMap.get(groupName);
      if (elementMap != null)
      {
         attributeValue =  (String[]) elementMap.get(elementName);
      }
         return attributeValue;
      
   } 

   /**
    * Method clears off all the data stored in the DataBag.
    */
   public void clear()
   {
      _groupMap.clear();
   }

   /**
    * Method used for debugging the contents of the databag
    * @return, a string representation of the contents
    */
   public String toString()
   {
      Iterator keyIter = _groupMap.keySet().iterator();
      StringBuffer buf = new StringBuffer();
      
      while (keyIter.hasNext())
      {
         String keyString = (String) keyIter.next();
         buf.append("\t").append(keyString).append("\n");
         HashMap attributeMap = (HashMap) _groupMap.get(keyString);
           
         if (attributeMap != null)
         {
            Iterator attributeIter = attributeMap.keySet().iterator();
           
            while (attributeIter.hasNext())
            {
               String attributeString = (String)attributeIter.next();
               // The password attribute's name is left out as well, compared without case. A null
               // attribute name is not printed, but its values are.
               if (attributeString != null && !(attributeString.equalsIgnoreCase(USER_PASSWORD)))
               {
                  buf.append("\t\t").append(attributeString).append("\n");
               }
               String[] values = (String[])attributeMap.get(attributeString);
               // password values are never written out
               if (values != null && !USER_PASSWORD.equalsIgnoreCase(attributeString))
               {   
                  for (int i = 0; i < values.length; i++)
                  {
                     buf.append("\t\t\t").append(values[i]).append("\n");
                  }
               }
            } 
         }
      }
   // An empty bag gives "".
   return (buf.length()!=0) ? buf.toString() : ""; 
   }

   /* 
    * fill the current databag object with the information sent in orgDataBag
    * 
    */
   public void fill(WPDataBag orgDataBag)
   {
     // Adds to the current contents without clearing them. Groups and elements with the same names
     // are overwritten, and value arrays are shared with orgDataBag.
     String[] groups = orgDataBag.getGroupNames();
      
     for ( int g = 0; g< groups.length; g++)
     {
      String [] attributes = orgDataBag.getElementNames(groups[g]);
      // A group with a null or empty element map is copied as a group with a null map.
      if(attributes != null && attributes.length > 0){
	     for (int e = 0; e < attributes.length; e++)
	     {
	      String[] values  = orgDataBag.getElement(groups[g],attributes[e]);
	      this.addElement(groups[g], attributes[e],values); 
	     }
      }else{
	     this.addElement(groups[g], null); 
      }
     }
   }
   
	/**
	 * Method removes items from a collection
	 * @param removeItems	a  collection of items to be romoved from the databag 
	 */
	public void remove(Collection removeItems) {
		Iterator iter = removeItems.iterator();
		while(iter.hasNext()){
			// Every item must be a String group name; any other type throws ClassCastException.
			String keyName = (String)iter.next();
			removeElement(keyName);
		}
   	}
	/**
	 * @return Map associated with the databag
	 */
	public Map getMap() {
		// Returns the live map, so changes made through it alter the bag.
		return _groupMap;
	}
}

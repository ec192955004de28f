package com.torberel.portal.security.usermanagement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class UserPersistenceJNDI implements IUserPersistence {
  private static final Logger logger = new Logger(1, "UserPersistenceJNDI");

  /**
   * Stores the name of this IUserPersistence object.
   */
  protected String name = null;

  /**
   * Stores the parser for the JNDI name objects.
   */
  protected NameParser parser = null;

  /**
   * The ns_default attribute
   */
  protected String ns_default = null;

  /**
   * The JNDI based IDataSource
   */
  protected IDataSource dataSource = null;

  protected IGroupHierarchy groupRoleHierarchy = null;

  /**
   * The index into the values of a multi-valued primary key. 0 selects the first value.
   */
  private int uidCardinality = 0;

  /**
   * Reads the search results from the cursor, collects the found ids and copies the
   * returned attributes into the WPDataBag.
   */
  @SuppressWarnings("unchecked")
  private HashSet setAttributeSearchResult(ISearchUMPrincipalEx searchPrincipal,
                                           NamingEnumeration answer,
                                           WPDataBag resultBag,
                                           String[] returningAttributes,
                                           String[] physicalReturningAttributes,
                                           int type) throws NamingException {
    // A set, so the same id reached through several results is counted once.
    HashSet matchedUsers = new HashSet();
    try {


      while (answer.hasMore()) {
        SearchResult sr = (SearchResult) answer.next();
        Vector foundUser = new Vector();


        switch (type) {
          case 0: {
            Attribute oneAttribute = sr.getAttributes().get(dataSource.getPrimaryKey(type));
            String[] uids = getAttributeValues(oneAttribute);
            if (uids != null && uids.length > 0) {
              // The primary key can hold several values. uidCardinality picks which one becomes
              // the id, and the first value is used when the entry has fewer values than that
              // index, so an id is never lost.
              if (uidCardinality < uids.length) {
                foundUser.add(uids[uidCardinality]);
              } else {
                foundUser.add(uids[0]);
              }
            }
            break;
          }
          case 1: {

            String resultDN = sr.getName();

            // An empty name stands for the search base itself. It skips removeSC, which would fail
            // on an empty string.
            if (resultDN.length() > 0) {
              resultDN = removeSC(resultDN);
              // The MS-ADS branch removes backslash doubling twice. Each pass turns every "\\"
              // into "\", so four backslashes end as one, and the slash escape is removed after
              // that.
              if ((this.dataSource.getServerType(0) == "MS-ADS") && resultDN != null) {

                resultDN = unescBackSlash(resultDN);
                resultDN = unescBackSlash(resultDN);
                resultDN = unescSlash(resultDN);

              } else {
                resultDN = unescSlash(resultDN);

              }

            }


            if (!resultDN.equals("")) {
              //we add only no empty DN to the vector result
              //the empty DN is treated below
              String _root = dataSource.getRoot(type);
              // A non-empty root is joined with a comma. For example "cn=a" with root "o=x" gives
              // "cn=a,o=x", while an empty root leaves "cn=a".
              if (!_root.equalsIgnoreCase("")) {
                _root = "," + _root;
              }
              foundUser.add(resultDN + _root);
            } else {
              // The base entry is reported as the bare root, and only for this hierarchy type.
              // Otherwise an empty name yields no result.
              if (groupRoleHierarchy instanceof GroupRoleHierarchy) {
                foundUser.add(dataSource.getRoot(type));
              }
            }
            break;
          }
          case 2: {
            Name resultDN = parser.parse(sr.getName());
            if (resultDN.size() > 0) {
              /*
               * get the name from the last RDN ie. cn=HR Manager
               */
              String dummy = resultDN.get(resultDN.size() - 1);

              // The text after the first '=' is kept, so "cn=HR Manager" gives "HR Manager". If
              // there is no '=', indexOf gives -1 and the whole component is kept.
              foundUser.add(dummy.substring(dummy.indexOf("=") + 1));
            }
            break;
          }

        }
        // foundUser holds at most one id here. That id becomes the key under which the entry's
        // attributes are stored.
        if (foundUser != null && !foundUser.isEmpty()) {
          matchedUsers.add((String) foundUser.firstElement());
          setReturningAttributes(
            sr,
            resultBag,
            returningAttributes,
            physicalReturningAttributes,
            foundUser,
            type);

        }

      }
    } catch (TimeLimitExceededException e) {
      String logMessage = "ADAPTER: "
        + name
        + " Search took too long.  System Msg: "
        + e;

      logger.log(logMessage, 0, "searchAttributeContext");

      if (searchPrincipal != null) {
        searchPrincipal.setSearchResult(1);
      }
    } catch (SizeLimitExceededException e) {
      String logMessage = "ADAPTER: "
        + name
        + " Too many search results.  System Msg: "
        + e;

      logger.log(logMessage, 0, "searchAttributeContext");


      if (searchPrincipal != null) {
        searchPrincipal.setSearchResult(1);
      }
    } catch (PartialResultException prEx) {
      String logMessage = "ADAPTER: "
        + name
        + " Some unrecognized referrals .  System Msg: "
        + prEx;

      logger.log(logMessage, 2, "searchAttributeContext");
    } finally {
      // The enumeration is closed on every path, including after a caught limit exception.
      if (answer != null)
        try {
          answer.close();
        } catch (NamingException ne) {
          logger.log(ne.toString(), 0, "");
        }

    }
    return matchedUsers;
  }

  /**
   * Adds the searched display id to the bag under an id key and maps that key
   * to the primary key.
   */
  private void transformSearchDisplayId(WPDataBag nsBag, int type) {
    String[] searchDisplayIDs = nsBag.getElement(ns_default, "displayid");
    if (searchDisplayIDs != null) {
      String searchDisplayID = searchDisplayIDs[0];
      if (type != 1) {
        // Without a displayid mapping, the searched display id is copied under another key, and
        // that key is mapped to the primary key so the search runs on the primary key. This writes
        // into the data source's shared attribute map.
        if (!dataSource.getAttributeMap(type).containsKey("displayid")) {

          nsBag.addElement(ns_default, "id", searchDisplayIDs);
          // here is not displaIdMap so we use this map
          dataSource.getAttributeMap(type).put("id", dataSource.getPrimaryKey(type));
        }
      } else {
        // similarly here is not displaIdMap so we use this map
        if (!dataSource.getAttributeMap(type).containsKey("displayid")) {

          nsBag.addElement(
            ns_default,
            "thedisplayid",
            searchDisplayIDs);
          dataSource.getAttributeMap(type).put("thedisplayid", dataSource.getPrimaryKey(type));
        }
      }
    }
  }

  /**
   * Adds the returning attributes of a search result to the result bag.
   */
  private void setReturningAttributes(SearchResult sr,
                                      WPDataBag resultBag,
                                      String[] returningAttributes,
                                      String[] physicalReturningAttributes,
                                      Vector foundUser,
                                      int type) throws NamingException {
    Attributes attrs = sr.getAttributes();
    if ((dataSource.getAttributeMap(type) != null) && (physicalReturningAttributes != null)) {
      // physicalReturningAttributes is read at the same index as returningAttributes, so it must
      // be at least as long. A null entry means the attribute is not mapped and is skipped.
      for (int i = 0; i < returningAttributes.length; i++) {
        if (physicalReturningAttributes[i] != null) {

          Attribute oneAttribute = attrs.get(physicalReturningAttributes[i]);

          String[] valueArray = null;

          if (oneAttribute != null) {
            valueArray = getAttributeValues(oneAttribute);
            if (resultBag != null) {
              // Applies the same uidCardinality choice as the id selection, so the stored primary
              // key value matches the id. This happens only when the index is non-zero and within
              // range; otherwise all values are stored.
              if (
                (type == 0)
                  && (uidCardinality != 0)
                  && (physicalReturningAttributes[i]
                  .equalsIgnoreCase(dataSource.getPrimaryKey(type)))
                  && (uidCardinality < valueArray.length)) {
                String[] uidValueArray = { valueArray[uidCardinality]};

                for (int j = 0; j < foundUser.size(); j++) {
                  resultBag.addElement(((String) foundUser.elementAt(j)), returningAttributes[i], uidValueArray);
                }

              } else {
                for (int j = 0; j < foundUser.size(); j++) {
                  resultBag.addElement(((String) foundUser.elementAt(j)), returningAttributes[i], valueArray);
                }
              }
            }
          }
        }
      }
    }
  }

  // interface getter
  /**
   * Returns the dataSource for this IUserPersistence
   *
   */
  public IDataSource getDataSource() {
    return dataSource;
  }

  protected static String escForSearchFilter(String aLiteral) {
    if (aLiteral == null)
      return "";
    StringBuffer buffer = new StringBuffer(aLiteral);
    int bufferIdx = 0;
    char c;
    for (int i = 0; i < aLiteral.length(); i++) {
      c = aLiteral.charAt(i);
      // bufferIdx tracks the position in the growing buffer. After an insert it moves past both
      // the backslash and the escaped character, so "a(b" becomes "a\(b". A null input gives "".
      if ((c == '\\') || (c == '(') || (c == ')') || (c == ',')) {
        buffer.insert(bufferIdx, '\\');
        bufferIdx++;
        bufferIdx++;
      } else {
        bufferIdx++;
      }
    }
    return buffer.toString();
  }

  protected void dumpSchemaDefinition(InitialDirContext dirContext, int type, String objectClass, int loglevel) {
    try {
      StringBuffer sb = new StringBuffer(500);
      sb.append("Required attributes for objectclass ").append(objectClass).append(": ");

      // Every failure, including a missing class definition, is caught and logged, so this method
      // never throws.
      DirContext schema = dirContext.getSchema("");
      if (schema != null) {
        DirContext ocContext = (DirContext) schema.lookup("ClassDefinition/" + objectClass);
        if (ocContext != null) {
          Attributes schemaAttributes = ocContext.getAttributes("", new String[] { "MUST" });
          Attribute requiredAttrs = schemaAttributes.get("MUST");
          if (requiredAttrs != null) {
            NamingEnumeration ne = requiredAttrs.getAll();
            while (ne.hasMore()) {
              sb.append((String) ne.next());
              if (ne.hasMore()) {
                sb.append(", ");
              }
            }
          } else {
            sb.append("<NONE>");
          }
          sb.append(System.getProperty("line.separator"));
          sb.append("Optional attributes for objectclass ").append(objectClass).append(": ");
          schemaAttributes = ocContext.getAttributes("", new String[] { "MAY" });
          Attribute allowedAttrs = schemaAttributes.get("MAY");
          if (allowedAttrs != null) {
            NamingEnumeration ne = allowedAttrs.getAll();
            while (ne.hasMore()) {
              sb.append((String) ne.next());
              if (ne.hasMore()) {
                sb.append(", ");
              }
            }
          } else {
            sb.append("<NONE>");
          }

        } else {
          sb.append("<SCHEMA DEFINITION NOT AVAILABLE>");
        }
      } else {
        sb.append("<SCHEMA DEFINITION NOT AVAILABLE>");
      }
      logger.log(sb.toString(), loglevel, "dumpSchemaDefinition");

    } catch (Exception ex) {
      logger.log("Catched exception while trying to dump schema definition: " + ex, 0, "dumpSchemaDefinition");
    }
  }

  /**
   * get the searchable attributes
   * @return
   * A set of searchable attributes
   */
  public Set getSearchableAttributes(int type) {
    Set searchableAttributes = null;
    Map attributeMap = dataSource.getAttributeMap(type);
    if (attributeMap != null) {
      // The key set is a view backed by the map, not a copy. The result is null when no map exists
      // for the type.
      searchableAttributes = attributeMap.keySet();
    }
    return searchableAttributes;
  }

  /**
   * deleteTree deletes entry and all entries under dn
   * @param dirContext
   * @param relDN
   * @return
   * true if the entry was deleted
   */
  @SuppressWarnings("unchecked")
  protected boolean deleteTree(InitialDirContext dirContext, String relDN, String filter, int type) throws CommunicationException, NoInitialContextException, UserManagementException {
    boolean result = false;
    try {
      SearchControls searchControls = new SearchControls();
      searchControls.setTimeLimit(getSearchTimeLimit());
      searchControls.setCountLimit(getSearchSizeLimit());
      // An empty attribute list returns only entry names, which is all the recursion needs.
      searchControls.setReturningAttributes(new String[] {});
      NamingEnumeration answer = dirContext.search(relDN, filter, searchControls);

      while (answer.hasMore()) {
        SearchResult sr = (SearchResult) answer.next();
        // The name is made relative to relDN and is then suffixed with it. For example "cn=a"
        // under "ou=x" becomes "cn=a,ou=x".
        sr.setRelative(true);
        String dnToDelete = sr.getName();
        dnToDelete = dnToDelete + "," + relDN;
        // Deletion is depth first. Each child found one level below relDN is removed before relDN
        // itself, because a directory refuses to delete an entry that still has children.
        result = deleteTree(dirContext, dnToDelete, filter, type);
      }

      // This is reached only after every child call returned, and any failure throws instead, so a
      // normal return is always true.
      dirContext.destroySubcontext(relDN);
      result = true;
    } catch (CommunicationException e) {
      String logMessage =
        "ADAPTER: "
          + name
          + " JNDI Communication Exception when deleting Entry. System Msg: "
          + e;

      logger.log(logMessage, 0, "deleteEntry");
      throw e;
    } catch (NoInitialContextException e) {
      String logMessage =
        "ADAPTER: "
          + name
          + " JNDI NoInitialContextException when deleting Entry. System Msg: "
          + e;

      logger.log(logMessage, 0, "deleteEntry");
      throw e;
    } catch (Exception e) {
      logger.log(
        "ADAPTER: "
          + name
          + " JNDI Exception deleting LDAP entry, DN "
          + relDN
          + " System Msg: "
          + e, 0, "deleteEntry");

      throw new UserManagementException("error deleting LDAP entry. dn: " + relDN + "root cause: " + e);
    }

    return result;
  }

  /**
   * Get all members of the list <code>attributeArray</code> which are present in the map
   * <code>attributeMap</code> as key.
   * @param attributeArray
   * A list of Strings representing some attributes.
   * @param attributeMap
   * A map where the attributes from <code>attributeArray</code> are looked up.
   * @return
   * All attributes from <code>attributeArray</code> which have an entry in the map <code>attributeMap</code>
   */
  private String[] getMappedAttributes(String[] attributeArray, Map attributeMap) {
    int sumMappedAttributes = 0;
    ArrayList mappedAttributesList = null;
    String[] mappedAttributes = null;
    if (attributeArray != null) {
      mappedAttributesList = new ArrayList();
      for (int i = 0; i < attributeArray.length; i++) {
        String key = attributeArray[i];
        String physicalKey = null;
        if (attributeMap != null) {
          physicalKey = (String) attributeMap.get(key);
        }
        if (physicalKey != null) {
          mappedAttributesList.add(key);
        }
      }
      // Returns the logical keys, not their physical names. A null array gives null, and a null
      // map gives an empty array.
      mappedAttributes = (String[]) mappedAttributesList.toArray(new String[0]);

    }
    return mappedAttributes;
  }

  /**
   * Get the first key from the map <code>map</code> for a value <code>value</code>
   * The algorithm ignore case for <code>value</code> as well as the values from
   * the <code>map</code>.
   * @param map
   * The map <code>map</code> is searched using only the values of the key/value pairs
   * inside.
   * @param value
   * The search pattern which should exactly match (but ignore case) the value inside
   * the map <code>map</code>
   * @return
   * One key from the map <code>map</code> which <code>value</code> for the match.
   * Note that this method Could return <code>null</code> either because the map
   * does not have any element inside or because <code>value</code> is not present
   * in the <code>map</code> as value.
   */
  private String getKeyForValue(Map map, String value) {
    String currentKey;
    String currentValue;
    // containsValue is case sensitive, so a key is returned only when value is present with
    // exactly this case. The loop may then return an earlier key whose value differs only in case.
    if (map.containsValue(value)) {
      Iterator itMap = map.keySet().iterator();
      while (itMap.hasNext()) {
        currentKey = (String) itMap.next();
        currentValue = (String) map.get(currentKey);
        if (currentValue.equalsIgnoreCase(value)) {
          return currentKey;
        }
      }
    }
    return null;
  }

  /*
   * verifies that a supplied USERDN is in the external USERs subtree
   */
  private boolean checkUserExternal(String userDN) {
    boolean result = false;
    String externalBaseDN = null;
    String _root = null;

    try {
      Name currentDNName = parser.parse(userDN);
      _root = this.dataSource.getRoot(0);
      if (!_root.equalsIgnoreCase("")) {
        _root = "," + _root;
      }
      String relDN = this.dataSource.getCreationRelDn(0);
      // Without a creation DN no user counts as external.
      if (relDN == null || relDN.equalsIgnoreCase("")) {
        return result;
      }
      externalBaseDN = this.dataSource.getCreationRelDn(0) + _root;
      Name externalBaseDNName = parser.parse(externalBaseDN);
      //removing the rdn name
      currentDNName.remove(currentDNName.size() - 1);
      if (currentDNName.equals(externalBaseDNName)) {
        result = true;
      }
    } catch (NamingException e) {
      logger.log(
        "ADAPTER: "
        + name
        + " JNDI Exception when parsing user DN "
        + userDN
        + " externalBaseDN "
        + externalBaseDN
        + " _root "
        + _root
        + " System Msg: "
        + e, 0, "checkUserExternal");

    }
    return result;
  }

  /**
   * Escapes all occurance of the SLASH character '/' with a back slash i.e. excape
   * all occurances of "/" with "\/"
   * @param uid
   * @return uid after the SLASH character '/' is escaped with a back slash i.e. "\/"
   */
  protected String escSlash(String uid) {
    if (uid == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(uid);
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == '/') {
        // ++i moves past the inserted backslash onto the slash, and the loop step then passes it.
        // So "a/b" becomes "a\/b".
        sb.insert(i, '\\');
        ++i;
      }
    }
    return sb.toString();
  }

  /**
   * Unescapes all occurances of the SLASH character '/' with a back slash i.e. remove the
   * escape charater from occurance of "\/" i.e. replace all "\/" with "/"
   * @param uid
   * @return uid after removing the escape characer from the SLASH character.
   */
  protected String unescSlash(String uid) {
    StringBuffer sb = new StringBuffer(uid);
    for (int i = 0; i < sb.length() - 1; ++i) {
      // Deleting the backslash moves the slash into position i, and ++i skips it. So "a\/b"
      // becomes "a/b".
      if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == '/') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }

  /**
   * Escapes all occurances of '\' with another backslash i.e.
   * escape all occurances of the char '\' with "\\".
   * BackSlash is not excaped/esced if it is immediately follwed by a comma
   * @param uid
   * @return uid after excaping/escing backslashes with another backslash i.e. "\\"
   * while ignoring the char '\' which are immediately followed by a comma ',' (escaped already)
   */
  protected String escBackSlash(String uid) {

    if (uid == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(uid);
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == '\\') {

        // A backslash followed by a comma is treated as already escaped and left alone. So "a\b"
        // becomes "a\\b", "a\,b" stays as it is, and a trailing backslash is doubled.
        if (i < sb.length() - 1) {
          if (sb.charAt(i + 1) != ',') {
            sb.insert(i, '\\');
            ++i;
          }
        } else {
          //so ends with '\' and not followed by the ','
          sb.insert(i, '\\');
          ++i;
        }

      }
    }

    return sb.toString();
  }

  /**
   * Escapes all occurances of the COMMA  char ',' with the escape char '\' i.e.
   * excape all occurances of  the char ',' with "\,"
   * @param id
   * @return id after escaping the char ',' with the escape char '\'
   */
  protected String escComma(String id) {
    if (id == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(id);
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == ',') {
        sb.insert(i, '\\');
        ++i;
      }
    }//for

    return sb.toString();
  }

  /**
   * Unescapes all occurances of the char '\' escaped with another '\' i.e. remove the
   * escape charater from occurance of "\\" i.e. replace all "\\" with "\"
   * @param uid
   * @return uid after removing the escape chaerer from the  "\\"
   */
  protected String unescBackSlash(String uid) {

    StringBuffer sb = new StringBuffer(uid);
    // After a delete, the kept backslash sits at i and the loop steps past it. Each pair becomes
    // one, so "\\\\" becomes "\\".
    for (int i = 0; i < sb.length() - 1; ++i) {
      if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\\') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }

  /**
   * Removes the double quotes '"' from the beginning and end of the string
   * when the string both starts and ends with one.
   * @param uid
   * @return uid without the enclosing double quotes
   */
  protected String removeSC(String uid) {
    // The string must be non-empty. Quotes are removed only when they enclose the whole string.
    if (uid.charAt(0) == '"' && uid.charAt(uid.length() - 1) == '"') {
      uid = uid.substring(1, uid.length() - 1);
    }

    return uid;
  }

  /**
   * Unescapes all occurances of the COMMA  char ',' with the escape char '\' i.e. remove the
   * escape charater from occurance of "\," i.e. replace all "\," with ","
   * @param uid
   * @return uid after removing the escape chaerer from the COMMA char ','
   */
  protected String unescComma(String uid) {

    StringBuffer sb = new StringBuffer(uid);
    for (int i = 0; i < sb.length() - 1; ++i) {
      if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == ',') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }

  /**
   * Replaces three consecutive backslashes "\\\" with a single '\'
   * (the last characters of the string are not checked)
   * @param id
   * @return id after replacing the triple backslashes with a single '\'
   */
  protected String unescTwoBackSlash(String id) {
    StringBuffer sb = new StringBuffer(id);

    for (int i = 0; i < sb.length() - 2; ++i) {

      // The bound i < length-3 leaves a triple ending at the last character unchanged. So "a\\\b"
      // becomes "a\b", but a trailing "\\\" is kept.
      if (i < sb.length() - 3 && sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\\' && sb.charAt(i + 2) == '\\') {

        sb.deleteCharAt(i + 1);
        sb.deleteCharAt(i + 1);
      }

    }//for

    return sb.toString();
  }

  /**
   * Escapes all occurances of '\' with two more backslashes i.e.
   * replace all occurances of the char '\' with "\\\".
   * BackSlash is not excaped/esced if it is immediately follwed by a comma
   * @param id
   * @return id after escaping backslashes with two more backslashes
   * while ignoring the char '\' which are immediately followed by a comma ',' (escaped already)
   */
  protected String escTwoBackSlash(String id) {

    StringBuffer sb = new StringBuffer(id);
    int i = 0;
    for (i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == '\\') {

        if (i < sb.length() - 1) {
          if (sb.charAt(i + 1) != ',') {

            sb.insert(i, '\\');
            sb.insert(i, '\\');
            // i += 2 lands on the original backslash, and the loop step passes it. So "a\b"
            // becomes "a\\\b", and a backslash before a comma is skipped.
            i += 2; //incrementing the inserted char

          }
        } else {
          sb.insert(i, '\\');
          sb.insert(i, '\\');
          ++i; //incrementing the inserted chars
          ++i; //incrementing the inserted chars
        }

      }
    }
    return sb.toString();

  }

  /**
   * Escapes all occurance of the PARENTHESES char '(' and ')' with  the escape char '\'  i.e.
   * excape all occurances of  the char '(' and ')' with "\(" and "\)"
   * @param id
   * @return id after escaping the char '(' and ')' with "\(" and "\)". Null will be returned
   * when id is null.
   */
  protected String escParentheses(String id) {
    if (id != null) {
      StringBuffer sb = new StringBuffer(id);
      int i = 0;
      // Opening and closing parentheses are handled in separate passes. Each insert is skipped
      // with ++i, so "f(x)" becomes "f\(x\)".
      for (i = 0; i < sb.length(); ++i) {
        if (sb.charAt(i) == '(') {
          sb.insert(i, '\\');
          ++i;
        }
      }

      for (i = 0; i < sb.length(); ++i) {
        if (sb.charAt(i) == ')') {
          sb.insert(i, '\\');
          ++i;
        }
      }

      return sb.toString();
    }
    return null;
  }

  private class DNCacheEntry {
    private long expirationTime = 0;
    private String distinguishedName = null;
    long timeStamp = 0;
    private String DN_CACHE_LIFE_TIME = "dnCacheLifeTime";
    /**
     * The lifetime is in milliseconds and defaults to 60000, which is one minute.
     */
    private int DEFAULT_DN_CACHE_LIFE_TIME = 60 * 1000;

    private DNCacheEntry(String value) {
      this.distinguishedName = value;
      this.timeStamp = System.currentTimeMillis();
      //get default exipartion time
      try {

        String _tmpExTime = Parameters.getProperties().getProperty(DN_CACHE_LIFE_TIME);

        if (_tmpExTime != null) {
          // A non-numeric property throws, and the catch falls back to the default.
          this.expirationTime = Integer.parseInt(_tmpExTime);
        } else {
          this.expirationTime = DEFAULT_DN_CACHE_LIFE_TIME;
        }

      } catch (Exception ex) {
        logger.log("DNCacheEntry: Could not get default expiration time of dn_cache", 2);
        this.expirationTime = DEFAULT_DN_CACHE_LIFE_TIME;
      }
    }

    private boolean expired() {
      // The entry is expired once the elapsed time reaches the lifetime, so a lifetime of 0
      // expires at once.
      if ((System.currentTimeMillis() - timeStamp) < expirationTime) {
        return false;
      } else {
        return true;
      }
    }

    private String getEntryValue() {
      return this.distinguishedName;
    }
  }//DNCacheEntry class 

  public String trimName(String name) {
    try {
      Name _name = this.parser.parse(name);
      // The suffix from index 0 is the whole parsed name, so this re-serialises the DN in the
      // parser's form. If parsing fails, the input is returned unchanged.
      return _name.getSuffix(0).toString();
    } catch (Exception e) {
      logger.log("exception when parsing a distinguished name " + name + " Error :" + e.getMessage());
    }
    return name;
  }
}

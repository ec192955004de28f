package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * This class is responsible for extracting all unit attributes from a PL node and converting them 
 * to native unit attributes for PCD objects.
 */
public class UnitAttributesCollector
{
  /** The namespace prefix of the old GL attributes */
  public static final String GL_NAMESPACE_PREFIX =         "com.sap.portal.pcd.gl.";


  public static final String OLD_TRANSPORT_DEPENDENCIES =  GL_NAMESPACE_PREFIX + "TransportDependencies";
  public static final String OLD_COLLECTION =              GL_NAMESPACE_PREFIX + "Collection";
  public static final String OLD_DOMAIN =                  GL_NAMESPACE_PREFIX + "Domain";
  public static final String OLD_ORIGINAL_LANGUAGE =       GL_NAMESPACE_PREFIX + "OriginalLanguage";
  public static final String OLD_ORIGINAL_COUNTRY =        GL_NAMESPACE_PREFIX + "OriginalCountry";
  public static final String OLD_RESPONSIBLE =             GL_NAMESPACE_PREFIX + "Responsible";
  public static final String OLD_CREATED_AT =              GL_NAMESPACE_PREFIX + "CreatedAt";
  public static final String OLD_CREATED_BY =              GL_NAMESPACE_PREFIX + "CreatedBy";
  public static final String OLD_LAST_CHANGED_BY =         GL_NAMESPACE_PREFIX + "LastChangedBy";
  public static final String OLD_LAST_CHANGED_AT =         GL_NAMESPACE_PREFIX + "LastChangedAt";
  public static final String OLD_ISTEMPLATE =              "com.sap.portal.iview.IsTemplate";
  public static final String OLD_ISTEMPLATE_TYPE =         OLD_ISTEMPLATE + "-type";


  /// the map used to convert old GL attribute ids to unit-native attribute ids
  private static final Map<String, String> ATTRIBUTE_CONVERSION_MAP = new HashMap<String, String>();
  
  // initialize the conversion map
  static {

    ATTRIBUTE_CONVERSION_MAP.put(OLD_CREATED_AT, "com.sap.portal.pcd.unit.CreatedAt");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_CREATED_BY, "com.sap.portal.pcd.unit.CreatedBy");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_LAST_CHANGED_AT, "com.sap.portal.pcd.unit.LastChangedAt");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_LAST_CHANGED_BY, "com.sap.portal.pcd.unit.LastChangedBy");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_RESPONSIBLE, "com.sap.portal.pcd.unit.Responsible");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_DOMAIN, "com.sap.portal.pcd.unit.Domain");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_COLLECTION, "com.sap.portal.pcd.unit.Collection");
    // Language and country both map to OriginalLocale; updateOriginalLocaleAttribute merges them
    // into one value instead of letting one overwrite the other.
    ATTRIBUTE_CONVERSION_MAP.put(OLD_ORIGINAL_LANGUAGE, "com.sap.portal.pcd.unit.OriginalLocale");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_ORIGINAL_COUNTRY, "com.sap.portal.pcd.unit.OriginalLocale");
    ATTRIBUTE_CONVERSION_MAP.put(OLD_ISTEMPLATE, "com.sap.portal.pcd.unit.IS_TEMPLATE");
    // The key is present so that containsKey still reports the attribute as one that needs
    // conversion, which makes putToUnitAttributes accept it rather than returning false.
    ATTRIBUTE_CONVERSION_MAP.put(OLD_ISTEMPLATE_TYPE, null); // no unit counterpart: dropped on conversion
  }
  
  /// the map with all modification items for all unit attributes
  private Map<String, ModificationItem> convertedModItemMap;

  /**
   * A temporary map for keeping track of certain attributes which 
   * must not be added directly but converted in the update() method.
   */
  private Map<String, ModificationItem> currentModItemMap;
  
  /// flag indicating that the object at hand is a unit root node
  private boolean isUnitRootNode = true;

  /// url of the object which those attributes belong to
  private String objectUrl;

  /**
   * When false, the unit-namespace dc name and vendor attributes are accepted but not stored.
   */
  private boolean isCollectDcAttrs;
  
  
  /**
   * Creates an instance of this class which also collects the unit attributes
   * for dc name and vendor.
   * @param aObjectUrl the url of the object to which the unit attributes belong
   */
  public UnitAttributesCollector(String aObjectUrl) {
    this(aObjectUrl, true);
  }

  /**
   * Creates an instance of this class. If the parameter collectDcAttrs is true,
   * unit attributes for dc name and vendor are collected also.
   * @param aObjectUrl the url of the object to which the unit attributes belong
   * @param collectDcAttrs indicates whether or not unit attributes for a root node object's dc info shall be set.
   */
  public UnitAttributesCollector(String aObjectUrl, boolean collectDcAttrs) {
    objectUrl = aObjectUrl;
    convertedModItemMap = new HashMap<String, ModificationItem>();
    currentModItemMap = new HashMap<String, ModificationItem>();
    isCollectDcAttrs = collectDcAttrs;
  }

  /**
   * Checks is a PL attribute needs to be converted when
   * creating the unit attributes for the node.
   * @param aAttribute the PL attribute to be checked
   * @return true if the attribute is one of the specially
   *         treated attributes, false otherwise.
   */
  public boolean needsUnitAttributeConversion(PlAttribute aAttribute)
  {
    if (aAttribute != null) {
      return ATTRIBUTE_CONVERSION_MAP.containsKey(aAttribute.getID());
    } else {
      return false;
    }
  }

  /**
   * Adds a unit attribute for the node as a replace modification. 
   * See putToUnitAttributes(ModificationItem).
   * @param aAttribute the unit attribute to be added. 
   * @return true if the attribute is a unit attribute, false otherwise.
   */
  public boolean putToUnitAttributes(PlAttribute aAttribute) {
    return putToUnitAttributes(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, aAttribute));
  }
  
  /**
   * Adds a unit attribute for the node with the given modification operation.
   * See putToUnitAttributes(ModificationItem).
   * @param aAttribute the unit attribute to be added. 
   * @param modOp the modification operation
   * @return true if the attribute is a unit attribute, false otherwise.
   */
  public boolean putToUnitAttributes(PlAttribute aAttribute, int modOp) {
    return putToUnitAttributes(new ModificationItem(modOp, aAttribute));
  }
  
  /**
   * Stores a modification item for a unit attribute. Attributes already in the unit
   * namespace are stored as they are; old GL attributes which need conversion are
   * kept until the next call of update().
   * @param aModificationItem the modification item to be added
   * @return true if the attribute is a unit attribute, false otherwise.
   */
  public boolean putToUnitAttributes(ModificationItem aModificationItem) {
    String attrId = aModificationItem.getAttribute().getID();
    // Attributes already in the unit namespace take effect immediately and overwrite an earlier
    // item with the same id; they need no update() call.
    if (attrId.startsWith("com.sap.portal.pcd.unit.")) {
      // dc name and vendor are only taken if they are to be collected
      if (isCollectDcAttrs || (  !"com.sap.portal.pcd.unit.DevelopmentComponentName".equals(attrId)
                              && !"com.sap.portal.pcd.unit.DevelopmentComponentVendor".equals(attrId)))
      {
        convertedModItemMap.put(attrId, aModificationItem);
      }
      return true;
    } else if (ATTRIBUTE_CONVERSION_MAP.containsKey(attrId)) {
      if (PcdGlTransportManager.isDebug()) {
        PcdGlTransportManager.getTrace().message(
          4,
          PcdGlTransportManager.getTraceLocation(),
          "Adding modification item for unit attribute conversion: " + aModificationItem);
      }
      // A later item with the same old id replaces the earlier one before update() runs.
      currentModItemMap.put(attrId, aModificationItem);
      return true;
    } else {
      // nothing to be done
      return false;
    }
  }
  
  /**
   * Adds a number of modification items for the node's unit into the map of unit modification
   * items to be done.
   * @param theModificationItems the modification items to be stored for the node's unit.
   * @return true if at least one of the items holds a unit attribute, false otherwise.
   */
  public boolean putToUnitAttributes(ModificationItem[] theModificationItems) {
    boolean result = false;
    
    if (theModificationItems != null) {
      for (int i = 0; i < theModificationItems.length; i++) {
        // Every item is processed; there is no early exit after the first true result.
        result |= putToUnitAttributes(theModificationItems[i]);
      }
    }
    
    return result;
  }
  
  // --------------------------------------------------------------
  // Unit attribute conversion management.
  // --------------------------------------------------------------

  /**
   * This method triggers the update / conversion of the node's unit attributes which
   * must be modified by this class. The last changed at attribute is updated whenever
   * a more recent value has been collected, so that it holds
   * <code>max(max(lastChangedAt),OldLastChangedAt)</code>.
   * Last changed by information is only stored together with such a more recent
   * last changed at value.
   * <p>
   * The original locale, the template flag and the remaining converted attributes
   * are only taken for the unit root node, i.e. on the first call of this method.
   * 
   * @throws NamingException 
   */
  public void update() throws NamingException {
    StringBuffer sb = null;
    
    if (PcdGlTransportManager.isDebug()) {
      sb = new StringBuffer(convertedModItemMap.size() * 30);
      sb.append("Updating unit attributes collector. Current conversion map: ");
      dumpMap(sb, currentModItemMap);
    }
    // These three helpers must run before the generic loop, because they remove their attributes
    // from currentModItemMap; otherwise the loop would copy them unmerged, with OriginalLanguage
    // and OriginalCountry both writing OriginalLocale.
    updateLastChangedAttributes();
    updateOriginalLocaleAttribute();
    updateIsTemplateAttribute();
    
    // Only the first call of update() counts as the unit root node; attributes collected for later
    // nodes are dropped here, apart from the last changed values handled above.
    if (isUnitRootNode) {
      for (Iterator it = currentModItemMap.keySet().iterator(); it.hasNext(); ) {
        String attrId = (String) it.next();
        String newId = ATTRIBUTE_CONVERSION_MAP.get(attrId);
        // A null target, as for the IsTemplate type attribute, means the attribute is dropped
        // without a unit counterpart.
        if (newId != null) {
          ModificationItem modItem = currentModItemMap.get(attrId);
          IPcdAttribute oldAttr = (IPcdAttribute) modItem.getAttribute();
          IPcdAttribute newAttr = PlFactory.getInstance().getAttributeFactory().
                                      createPlAttribute(newId, oldAttr.getType(), true, oldAttr.get());
          convertedModItemMap.put(newId,
            new ModificationItem(modItem.getModificationOp(), newAttr));
        }
      }
    }

    if (sb != null) {
      sb.append(" Converted map: ");
      dumpMap(sb, convertedModItemMap);
      PcdGlTransportManager.getTrace().message(
        4,
        PcdGlTransportManager.getTraceLocation(),
        sb.toString());
    }
    
    // Leftover items must not carry over into the next node's update().
    currentModItemMap.clear();
    
    // From here on update() merges only the last changed values.
    isUnitRootNode = false;
  }
  
  private void dumpMap(StringBuffer sb, Map map) {
    sb.append("{");
    for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
      Object key = it.next();
      Object value = map.get(key);
      sb.append("[" ).append(key).append("=").append(value).append("]");
      if (it.hasNext()) {
        sb.append(", ");
      }
    }
    sb.append("}");
  }
  
  /**
   * Merges the OriginalLanguage/Country unit attributes to the newly created OriginalLocale
   * unit attribute.
   * <p>The original country is only taken if an original language is set.</p>
   * @throws NamingException
   */
  private void updateOriginalLocaleAttribute() throws NamingException {
    if (isUnitRootNode) {
      String language = "";
      String country = "";
      
      // original language:
      ModificationItem currentOriginalLanguageModItem 
        = currentModItemMap.remove(OLD_ORIGINAL_LANGUAGE);
      if (currentOriginalLanguageModItem != null) {
        language = (String) currentOriginalLanguageModItem.getAttribute().get();
      }
      
      // original country
      ModificationItem currentOriginalCountryModItem 
        = currentModItemMap.remove(OLD_ORIGINAL_COUNTRY);
      // The country is read only when a non-empty language was collected, so a country alone
      // yields an empty locale; the empty-locale check in hasOriginalLocale later treats that as
      // having no original locale.
      if (currentOriginalCountryModItem != null && (language != null && !"".equals(language))) {
        country = (String) currentOriginalCountryModItem.getAttribute().get();
      }
      
      if (language == null)
        language = "";
      if (country == null)
        country = "";
      // Always stores an OriginalLocale for the root node, even when neither old attribute was
      // collected; for example a language "de" and a country "CH" give the locale de_CH, and
      // nothing at all gives new Locale("", "").
      Locale locale = new Locale(language, country);
      PlAttribute newAttr = PlFactory.getInstance()
                              .getAttributeFactory().createPlAttribute(
                                "com.sap.portal.pcd.unit.OriginalLocale",
                                PcdAttributeValueType.LOCALE,
                                true,
                                locale);
      convertedModItemMap.put(newAttr.getID(),
              new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttr));
    }
  }

  /**
   * Merges the IsTemplate unit attributes to the newly created IS_TEMPLATE
   * unit attribute.
   * @throws NamingException
   */
  private void updateIsTemplateAttribute() throws NamingException {
    if (isUnitRootNode) {
      ModificationItem currentModItem 
        = currentModItemMap.remove(OLD_ISTEMPLATE);
      
      if (currentModItem != null) {
        String strVal = (String) currentModItem.getAttribute().get();
        // Boolean.valueOf gives true only for "true" in any case; null or any other text gives
        // false.
        Boolean booleanVal = Boolean.valueOf(strVal);
        PlAttribute newAttr = PlFactory.getInstance()
                                .getAttributeFactory().createPlAttribute(
                                  "com.sap.portal.pcd.unit.IS_TEMPLATE",
                                  PcdAttributeValueType.BOOLEAN,
                                  true,
                                  booleanVal);
        convertedModItemMap.put(newAttr.getID(),
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttr));
      }
    }
  }
  
  /**
   * Checks wether any modifications to the LastChangedAt unit attribute have to be done,
   * and if so, it adds the LastChangedAt / LastChangedBy attributes to the 
   * convertedModItemMap. 
   * @throws NamingException if an attribute value could not be read.
   */
  private void updateLastChangedAttributes() throws NamingException {
    // Both old items are removed before the check, so they never reach the generic conversion loop
    // in update(), even when the timestamp is not newer.
    ModificationItem currentLastChangedAtModItem 
      = currentModItemMap.remove(OLD_LAST_CHANGED_AT);
    
    ModificationItem currentLastChangedByModItem 
      = currentModItemMap.remove(OLD_LAST_CHANGED_BY);

    if (currentLastChangedAtModItem != null) {
      IPcdAttribute currentLastChangedAtAttr = (IPcdAttribute) currentLastChangedAtModItem.getAttribute();
      ModificationItem storedLastChangedAtModItem = convertedModItemMap.get("com.sap.portal.pcd.unit.LastChangedAt");
      IPcdAttribute storedLastChangedAtAttr = storedLastChangedAtModItem != null 
                                                ? (IPcdAttribute) storedLastChangedAtModItem.getAttribute()
                                                : null;
      // A newer timestamp replaces the stored one, so across several update() calls the unit keeps
      // the latest LastChangedAt; an equal or older value leaves both LastChangedAt and
      // LastChangedBy untouched.
      if (  storedLastChangedAtModItem == null
         || ((Date) storedLastChangedAtAttr.get()).before((Date) currentLastChangedAtAttr.get()))
      {
        PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
        // store new value for LastChangedAt:
        PlAttribute newAttr = attrFactory.createPlAttribute(
                                "com.sap.portal.pcd.unit.LastChangedAt",
                                currentLastChangedAtAttr.getType(),
                                true,
                                currentLastChangedAtAttr.get());
        convertedModItemMap.put(newAttr.getID(),
          new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttr));
        
        // LastChangedBy is written only together with a newer LastChangedAt, so the author always
        // matches the timestamp kept; a LastChangedBy collected without LastChangedAt is
        // discarded.
        if (currentLastChangedByModItem != null) {
          // store new value for LastChangedBy:
          IPcdAttribute currentLastChangedByAttr = (IPcdAttribute) currentLastChangedByModItem.getAttribute();
          newAttr = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.LastChangedBy",
                                  currentLastChangedByAttr.getType(),
                                  true,
                                  currentLastChangedByAttr.get());
          convertedModItemMap.put(newAttr.getID(),
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttr));
        }
      }
    }
  }
  
  /**
   * Collects all unit attributes to be set for the node's unit. If no valid
   * original locale has been collected, it is determined as follows:
   * <ol>
   *   <li>if the object is a delta link, the original locale of the unit roots along the
   *       delta link chain is used;</li>
   *   <li>otherwise the collected original locale value, if readable;</li>
   *   <li>otherwise the PCD default locale.</li>
   * </ol>
   *         
   * @param theTransportObject The transport object to which the unit attributes belong.
   * @param aTransactionHandle the transaction handle
   * @return modification items for all unit attributes.
   */
  public ModificationItem[] getUnitAttributeModifications(XfsObject theTransportObject, TransactionHandle aTransactionHandle) {
    ModificationItem[] modItems = null;
    ModificationItem originalLocaleMI = convertedModItemMap.get("com.sap.portal.pcd.unit.OriginalLocale");
    
    Locale originalLocale = null;
    boolean hasOriginalLocale = hasOriginalLocale(originalLocaleMI);
    // The lookup order is the delta link chain first, then the collected value, then the PCD
    // default, so the object always gets a non-empty original locale.
    if (!hasOriginalLocale) {
      if (theTransportObject instanceof XfsDeltaLink) {
        // A fresh visited set is passed on each call so that cyclic delta link chains end.
        originalLocale = getOriginalLocaleFromDL((XfsDeltaLink) theTransportObject, theTransportObject.getTreeId(), aTransactionHandle, new HashSet<PcdName>(5));
        if (originalLocale != null) {
          PcdGlTransportManager.getTrace().message(
            2,
            PcdGlTransportManager.getTraceLocation(),
            "No original locale was found in the object's transport package ",
            objectUrl, " - using locale from delta link chain: ", originalLocale);
        }
      }
        
      if (originalLocale == null) {
        // no original locale from the delta link chain, 
        // get the one from the transport package:
        Attribute attribute = originalLocaleMI != null ? originalLocaleMI.getAttribute() : null;
        if (attribute != null) {
          try {
            originalLocale = (Locale) attribute.get();
            if (new Locale("").equals(originalLocale)) {
              originalLocale = null;
            }
          } catch (NamingException e) {
            // An unreadable collected value is ignored and the PCD default is used instead.
            originalLocaleMI = null;
            PcdGlTransportManager.getTrace().message(
              2,
              PcdGlTransportManager.getTraceLocation(),
              "Could not get the original locale's value from its modification item for object: ", objectUrl);
          }
        }
      }

      if (originalLocale == null) {
        // still no original locale: use the PCD default locale:
        originalLocale = PlFactory.getInstance().getDefaultLocale();
        PcdGlTransportManager.getTrace().message(
                    2,
                    PcdGlTransportManager.getTraceLocation(),
                    "No original locale set for object ", objectUrl, " - using PCD default locale: ", originalLocale);
      }
  
      PlAttribute origLocaleAttr = PlFactory.getInstance().getAttributeFactory()
                                  .createPlAttribute("com.sap.portal.pcd.unit.OriginalLocale",
                                                     PcdAttributeValueType.LOCALE,
                                                     true,
                                                     originalLocale);
      convertedModItemMap.put("com.sap.portal.pcd.unit.OriginalLocale",
              new ModificationItem(DirContext.REPLACE_ATTRIBUTE, origLocaleAttr));
    }
    
    // collect modification items:    
    modItems = new ModificationItem[convertedModItemMap.size()];
    int i = 0;

    for (Iterator it = convertedModItemMap.values().iterator(); it.hasNext(); ) {
      ModificationItem nextItem = (ModificationItem) it.next();
      modItems[i++] = nextItem;
    }
    
    return modItems;
  }
  
  /**
   * Checks if a valid, non-empty original locale is held by the given modification item.
   */
  private boolean hasOriginalLocale(Object originalLocaleMI) {
    boolean result = false;
    
    if (originalLocaleMI != null && originalLocaleMI instanceof ModificationItem
        && ((ModificationItem) originalLocaleMI).getAttribute() != null)
    {
      Attribute attr = ((ModificationItem) originalLocaleMI).getAttribute();
      try {
        // An empty locale counts as unset, which is the value updateOriginalLocaleAttribute stores
        // when no language was collected.
        if (attr.get() instanceof Locale && !(new Locale("")).equals(attr.get())) {
          result = true;
        }
      } catch (NamingException e) {
        // value not readable: treated as no original locale
      }
    }
    
    return result;
  }
  
  /**
   * Recursively follows a delta link chain until a unit root with a non-empty original
   * locale is found. Returns null if none is found, a link has already been visited
   * or an error occurs.
   * @param xfsDeltaLink the delta link to start with
   * @param treeId the tree id of the transported object
   * @param aTransactionHandle the transaction handle
   * @param visitedUrls the names of the delta links already visited
   */
  private Locale getOriginalLocaleFromDL(XfsDeltaLink xfsDeltaLink, int treeId, TransactionHandle aTransactionHandle, Set<PcdName> visitedUrls) {
    Locale result = null;
    
    try {
      // A link already visited ends the search with null, which breaks cycles in the chain.
      if (xfsDeltaLink != null && !visitedUrls.contains(xfsDeltaLink.getName())) {
        visitedUrls.add(xfsDeltaLink.getName());
        XfsContext targetObject = xfsDeltaLink.dlGetUnitRootOfTarget(aTransactionHandle);
  
        if (targetObject != null) {
          IPcdAttributes unitAttributes = targetObject.getUnit().getUnitAttributes(aTransactionHandle, true);
          Attribute originalLocaleAttr = unitAttributes.get("com.sap.portal.pcd.unit.OriginalLocale");
          if (originalLocaleAttr != null) {
            Object originalLocale = originalLocaleAttr.get();
            if (originalLocale instanceof Locale && !(new Locale("")).equals(originalLocale)) {
              return (Locale) originalLocale;
            }
          }
          // Only recurses when the target unit root has no usable locale and is itself a delta
          // link.
          if (targetObject instanceof XfsDeltaLink) {
            result = getOriginalLocaleFromDL((XfsDeltaLink) targetObject, treeId, aTransactionHandle, visitedUrls);
          }
        }
      }
    } catch (Exception e) {
      PcdGlTransportManager.getTrace().message(
        2,
        PcdGlTransportManager.getTraceLocation(),
        "Exception occured while trying to retrieve the original locale from a delta link chain ", e.getMessage());
    }
    
    return result;
  }
}

/*
 * Decides for each attribute whether it belongs in the attribute pool, using lists read from
 * configuration. updateConfiguration builds five collections of ids, namespaces and value types,
 * and getPoolStatus checks an attribute against them. getPoolStatus answers 1 for in, -1 for out
 * and 0 when no rule matched. updateConfiguration has to run before the first getPoolStatus, since
 * the collections start as null, and close clears them together with the trace.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PlPoolStaticPolicy extends PlAbsAttributePoolPolicy {
   public static final IConfigurable.Parameter PRP_INCLUDED_ATTR_IDS = new IConfigurable.Parameter("Pcd.Pl.AttributePool.StaticPolicy.IncludedAttributeIds", "");
   public static final IConfigurable.Parameter PRP_EXCLUDED_ATTR_IDS = new IConfigurable.Parameter("Pcd.Pl.AttributePool.StaticPolicy.ExcludedAttributeIds", "");
   /**
    * By default three value types are excluded. The trailing comma adds no fourth entry because
    * String.split drops trailing empty strings, so the default parses to exactly three names.
    */
   public static final IConfigurable.Parameter PRP_EXCLUDED_ATTR_TYPES = new IConfigurable.Parameter("Pcd.Pl.AttributePool.StaticPolicy.ExcludedAttributeTypes", PcdAttributeValueType.BINARY_STREAM.getName() + "," + PcdAttributeValueType.TEXT.getName() + "," + PcdAttributeValueType.DATE.getName() + ",");
   public static final IConfigurable.Parameter PRP_INCLUDED_NAMESPACES = new IConfigurable.Parameter("Pcd.Pl.AttributePool.StaticPolicy.IncludedAttributeNamespaces", "");
   public static final IConfigurable.Parameter PRP_EXCLUDED_NAMESPACES = new IConfigurable.Parameter("Pcd.Pl.AttributePool.StaticPolicy.ExcludedAttributeNamespaces", "");
   private ITrace trace = PlFactory.getInstance().getTrace();
   private ILocation location;
   private Set<PcdAttributeValueType> excludedTypes;
   private Set<String> includedIds;
   private Set<String> excludedIds;
   /**
    * Namespaces are matched as prefixes of the attribute id by a linear scan, so they are kept as
    * lists rather than sets.
    */
   private List<String> includedNamespaces;
   private List<String> excludedNamespaces;

   public PlPoolStaticPolicy() {
      // This is the location under which updateConfiguration writes its trace messages.
      this.location = this.trace.getLocation("Pl.AttributePool");
   }

   /**
    * Rules are tried in a fixed order and the first one that fires wins: excluded value type, then
    * hasPcdId, then exact included id, exact excluded id, included namespace prefix and excluded
    * namespace prefix. So an id listed in both the included and excluded ids gives 1. An id
    * "a.b.c" with included namespace "a." and excluded namespace "a.b" also gives 1.
    */
   public int getPoolStatus(PlAttribute value) {
      if (this.excludedTypes.contains(value.getType())) {
         return -1;
      } else if (value.hasPcdId()) {
         return -1;
      } else {
         String id = value.getID();
         if (this.includedIds.contains(id)) {
            return 1;
         } else if (this.excludedIds.contains(id)) {
            return -1;
         } else {
            Iterator iter = this.includedNamespaces.iterator();

            while(iter.hasNext()) {
               String namespace = (String)iter.next();
               if (id.startsWith(namespace)) {
                  return 1;
               }
            }

            iter = this.excludedNamespaces.iterator();

            while(iter.hasNext()) {
               String namespace = (String)iter.next();
               if (id.startsWith(namespace)) {
                  return -1;
               }
            }

            // Reaching here means no rule matched, which is reported as 0.
            return 0;
         }
      }
   }

   /**
    * This must be the last call on the policy, because getPoolStatus and updateConfiguration both
    * read fields cleared here.
    */
   public void close() {
      this.includedIds = null;
      this.excludedIds = null;
      this.excludedTypes = null;
      this.includedNamespaces = null;
      this.excludedNamespaces = null;
      this.trace = null;
      this.location = null;
   }

   public List<IConfigurable.Parameter> getConfigurationParameters() {
      // Adds to the superclass list in place, so that list has to accept additions. The five
      // static-policy keys come after the inherited ones.
      List<IConfigurable.Parameter> list = super.getConfigurationParameters();
      list.add(PRP_INCLUDED_ATTR_IDS);
      list.add(PRP_EXCLUDED_ATTR_IDS);
      list.add(PRP_EXCLUDED_ATTR_TYPES);
      list.add(PRP_INCLUDED_NAMESPACES);
      list.add(PRP_EXCLUDED_NAMESPACES);
      return list;
   }

   /**
    * Duplicate entries collapse, so an id listed twice counts once.
    */
   private Set<String> strings2Set(String[] vals) {
      Set<String> set = new HashSet(vals.length);

      for(int i = 0; i < vals.length; ++i) {
         set.add(vals[i]);
      }

      return set;
   }

   /**
    * Each property is trimmed as a whole and split on commas, but the parts are not trimmed, so
    * "a, b" yields "a" and " b". Every collection is rebuilt from scratch, so a second call
    * replaces the old rules instead of merging with them.
    */
   public void updateConfiguration(IConfiguration configuration) {
      super.updateConfiguration(configuration);
      this.trace.message(3, this.location, "StaticPoolPolicy.updateConfiguration ", "updating configuration...");
      String key = PRP_INCLUDED_ATTR_IDS.getKey();
      String sProp = configuration.getProperty(key, PRP_INCLUDED_ATTR_IDS.getValue()).trim();
      String[] splist = sProp.split(",");
      this.includedIds = this.strings2Set(splist);
      this.trace.message(3, this.location, "StaticPoolPolicy.updateConfiguration ", key, "=", this.includedIds);
      key = PRP_EXCLUDED_ATTR_IDS.getKey();
      sProp = configuration.getProperty(key, PRP_EXCLUDED_ATTR_IDS.getValue()).trim();
      splist = sProp.split(",");
      this.excludedIds = this.strings2Set(splist);
      this.trace.message(3, this.location, "StaticPoolPolicy.updateConfiguration ", key, "=", this.excludedIds);
      this.includedNamespaces = new LinkedList();
      key = PRP_INCLUDED_NAMESPACES.getKey();
      sProp = configuration.getProperty(key, PRP_INCLUDED_NAMESPACES.getValue()).trim();
      // An empty property is not split, which leaves the list empty so no included namespace can
      // match.
      if (sProp.length() > 0) {
         String[] namespaces = sProp.split(",");

         for(int i = 0; i < namespaces.length; ++i) {
            this.includedNamespaces.add(namespaces[i]);
         }
      }

      this.trace.message(3, this.location, "StaticPoolPolicy.updateConfiguration ", key, "=", this.includedNamespaces);
      this.excludedNamespaces = new LinkedList();
      key = PRP_EXCLUDED_NAMESPACES.getKey();
      sProp = configuration.getProperty(key, PRP_EXCLUDED_NAMESPACES.getValue()).trim();
      if (sProp.length() > 0) {
         String[] namespaces = sProp.split(",");

         for(int i = 0; i < namespaces.length; ++i) {
            this.excludedNamespaces.add(namespaces[i]);
         }
      }

      this.trace.message(3, this.location, "StaticPoolPolicy.updateConfiguration ", key, "=", this.excludedNamespaces);
      // Each name goes through PcdAttributeValueType.getTypeByName, so getPoolStatus compares type
      // objects rather than strings.
      this.excludedTypes = new HashSet();
      key = PRP_EXCLUDED_ATTR_TYPES.getKey();
      sProp = configuration.getProperty(key, PRP_EXCLUDED_ATTR_TYPES.getValue()).trim();
      if (sProp.length() > 0) {
         String[] attrTypes = sProp.split(",");

         for(int i = 0; i < attrTypes.length; ++i) {
            this.excludedTypes.add(PcdAttributeValueType.getTypeByName(attrTypes[i]));
         }
      }

      this.trace.message(3, this.location, "StaticPoolPolicy.updateConfiguration ", key, "=", this.excludedTypes);
   }
}

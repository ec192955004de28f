package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.StackedPlAttributes;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Locale;
import java.util.WeakHashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Holds a soft reference to a virtual tree. Attributes that were modified within
 * the virtual tree are kept per context name, so that a rebuilt virtual tree
 * reuses them as replace attributes.
 */
public class CollectableVirtualTree {

  private Reference<XfsContext> virtualTreeRef = null;
  private WeakHashMap<IPcdName, IPcdAttributes> vTreeAttrsToKeepTrackOf;
  

  /**
   * Null while nothing has been recorded, since the map is created on first put.
   */
  private synchronized IPcdAttributes getExistingAttributesForContext(IPcdName name) {
  	if (this.vTreeAttrsToKeepTrackOf == null) {
  		return null;
  	}
    return this.vTreeAttrsToKeepTrackOf.get(name);
  }

  private synchronized void putAttributesForContext(IPcdName name, IPcdAttributes attributes) {
  	
  	if (this.vTreeAttrsToKeepTrackOf == null) {
  		// Weak keys let entries vanish once the context name is no longer referenced elsewhere.
  		this.vTreeAttrsToKeepTrackOf = new WeakHashMap<IPcdName, IPcdAttributes>();
  	}
  	this.vTreeAttrsToKeepTrackOf.put(name, attributes);
    
  }

  /**
   * Null if no tree was set or the soft reference was cleared under memory pressure; callers then
   * rebuild the tree.
   */
  XfsContext getExistingVirtualTree() {
    if (virtualTreeRef == null) {
      return null;
    }
    return virtualTreeRef.get();
  }

 

  void setVirtualTree(XfsContext iVTree) throws NamingException {
    // Unit pointers and replace attributes are fixed before the tree becomes reachable through the
    // reference.
    redirectUnitPointersInVTree(iVTree, null);
    virtualTreeRef = new SoftReference<XfsContext>(iVTree);
  }

  /**
   * Tests if any component of the name is the "com.sap.portal.pcd.gl.xfs.dl.Plus" node,
   * i.e. if the name is that node or lies below it.
   */
  static boolean isInPlusRootOfDL(IPcdName name) {
  	Enumeration<String> e = name.getAll();
  	while (e.hasMoreElements()) {
  		String string = e.nextElement();
  		if (string.equals("com.sap.portal.pcd.gl.xfs.dl.Plus")) {
  			return true;
  		}
  	}
  	return false;
  }

  /**
   * Walks the tree, and sets the corresponding unit root nodes of the XfsObjects involved in the
   * DLTree. In addition, if any modifications occured within a deltalink borne unit, the attributes
   * are stored as replace attributes within the unit.
   * @param virtualTreeRoot (null if called for root node)
   */
  private void redirectUnitPointersInVTree(XfsObject virtualTreeNode, XfsObject virtualTreeRoot) throws NamingException {
    // The first call makes the node itself the root; only descendants get setUnitRootNode.
    if (virtualTreeRoot == null) {
      virtualTreeRoot = virtualTreeNode;
    }
    else {
      virtualTreeNode.setUnitRootNode(virtualTreeRoot);
    }
    IPcdAttributes attrs = virtualTreeNode.getAttributes(null, true);
    if (attrs instanceof StackedPlAttributes) {
      // The first modified attributes seen for a unit name are recorded; a rebuilt tree then
      // reuses those instead of its own.
      if (((StackedPlAttributes)attrs).containsModifications()) {
        IPcdAttributes replaceAttrs = getExistingAttributesForContext(virtualTreeNode.getUnitInternalName());
        if (replaceAttrs != null) {
          setReplaceAttrsForPlObjectNoLocaleCheck(virtualTreeNode.getPlObject(), replaceAttrs);
        }
        else {
        	putAttributesForContext(virtualTreeNode.getUnitInternalName(), attrs);
        }
      }
      else {
        // Without modifications the node falls back to the parent attributes of the stack.
        setReplaceAttrsForPlObjectNoLocaleCheck(virtualTreeNode.getPlObject(), ((StackedPlAttributes)attrs).getParentAttributes());
      }
    }
    if (virtualTreeNode instanceof XfsContext) {
      IXfsList children = ((XfsContext)virtualTreeNode).children;
      if (children != null) {
        for (int i = 0; i < children.size(null); i++) {
          redirectUnitPointersInVTree(children.getChild(i), virtualTreeRoot);
        }
      }
    }
  }

  /**
   * The original locale is cleared around setAttributes and restored afterwards so the attribute
   * swap bypasses the locale check.
   */
  private static void setReplaceAttrsForPlObjectNoLocaleCheck(PlObject plObj, Attributes attrs) {
  	Locale tmp = plObj.getOriginalLocale();
  	plObj.setOriginalLocale(null, false);
    plObj.setAttributes(null, 0, (PlAttributes)attrs, null);
  	plObj.setOriginalLocale(tmp , false);
  }

}

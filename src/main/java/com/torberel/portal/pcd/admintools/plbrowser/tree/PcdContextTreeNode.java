/*
 * Wraps a name within a naming context as a Swing tree node that loads its children only when
 * asked. The first call to children, getChildCount or isLeaf lists the bindings under the wrapped
 * name. It caches one child per binding, each with a copy of this name extended by the binding's
 * atomic name and sharing the same context and transaction handle. Unit flags are fetched from the
 * context once, on first request, and kept; refresh clears the child cache so the next expansion
 * lists again.
 */
package com.torberel.portal.pcd.admintools.plbrowser.tree;

import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class PcdContextTreeNode extends DefaultMutableTreeNode
{

  private static final long serialVersionUID = 1L;

  public Object clone()
  {
    return super.clone();
  }

  private boolean leafChecked = false;
  
  private boolean metaDataChecked = false;
  
  private boolean isPartOfUnit;
  
  private boolean isRootOfUnit;
  
  private boolean isLeaf = true;
  
  /**
   * Full name of this node relative to initialContext; children clone it before adding a
   * component, so no two nodes share one Name instance.
   */
  private final Name wrappedName;
  
  private final IPcdContext initialContext;
  
  private final TransactionHandle txHandle;
  
  public PcdContextTreeNode(IPcdContext initialContext, Name wrappedName, TransactionHandle handle)
  {
    super();
    this.txHandle = handle;
    this.initialContext = initialContext;
    this.wrappedName = wrappedName;

  }
  
  public boolean isRootOfUnit() throws NamingException
  {
    this.checkMetaData();
    return isRootOfUnit;
  }
  
  public boolean isPartOfUnit() throws NamingException
  {
    this.checkMetaData();
    return isPartOfUnit;
  }
  
  /**
   * metaDataChecked is set only after both lookups return, so a NamingException from either leaves
   * it false and the next call tries the context again.
   */
  private void checkMetaData() throws NamingException
  {
    if (!metaDataChecked) {
      isPartOfUnit = initialContext.isPartOfUnit(this.wrappedName);
      isRootOfUnit = initialContext.isRootOfUnit(this.wrappedName);
      metaDataChecked = true;
    }

  }
  
  /**
   * The label is the last name component: for a name a/b/c of size 3 this returns get(2), which is
   * c, and an empty name gives an empty label.
   */
  public String toString()
  {

    int size = wrappedName.size();
    if (size > 0) {
      return wrappedName.get(size - 1);
    } else {
      return "";
    }

  }

  public Enumeration children()
  {
    // The vector is installed before listing, so if listing throws, the children added so far stay
    // cached; the exception is only printed, and nothing is listed again until refresh.
    if (this.children == null)
    {
      final Vector<TreeNode> actChildren = new Vector<TreeNode>();
      this.children = actChildren;
      try
      {
        final NamingEnumeration<NameClassPair> bindings = initialContext
            .list(this.wrappedName);
        while (bindings.hasMore())
        {
          final NameClassPair ncp = bindings.next();
          final Name childName = (Name) this.wrappedName.clone();
          childName.add(ncp.getName());
          this.children.add(new PcdContextTreeNode(this.initialContext,
              childName, txHandle));
        }
      } catch (Exception e)
      {
        e.printStackTrace();
      }

    }

    return this.children.elements();

  }
  
  public int getChildCount()
  {
    this.children();
    return this.children.size();
    
  }

  public boolean isLeaf()
  {
    if (!leafChecked)
    {
      this.leafChecked = true;
      // Forces the full child listing; the result is cached until refresh.
      this.isLeaf = !this.children().hasMoreElements();
    }
    
    return isLeaf;
  }
  
  public void refresh()
  {
    // Drops the child cache and the leaf flag; unit flags remain as first computed.
    this.children = null;
    this.leafChecked = false;
  }
  
  
}

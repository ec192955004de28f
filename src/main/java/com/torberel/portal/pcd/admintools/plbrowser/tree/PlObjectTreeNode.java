/*
 * Wraps a persistence-layer object as a Swing tree node labelled with its atomic name, loading its
 * children only when asked. On first expansion it lists the wrapped context under the stored
 * transaction handle and looks up each name. Only results that are themselves contexts become
 * child nodes, each parented to this node. Leaf state is decided separately, by whether the
 * listing has any entry, and is cached. Segment and relation queries go straight to the wrapped
 * object on each call.
 */
package com.torberel.portal.pcd.admintools.plbrowser.tree;

import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class PlObjectTreeNode extends DefaultMutableTreeNode
{

  private static final long serialVersionUID = 1L;

  public Object clone()
  {
    return super.clone();
  }

  private boolean leafChecked = false;
  
  private boolean isLeaf = true;
  
  private final boolean isRelation;
  
  private PlObject wrappedObject;

  private final String actAtomicName;

  private final TransactionHandle txHandle;
  
  public PlObjectTreeNode(PlObject wrappedObject, String name, 
      TransactionHandle handle)
  {
    super();
    this.txHandle = handle;
    this.wrappedObject = wrappedObject;
    this.actAtomicName = name;
    this.isRelation = wrappedObject instanceof PlRelation;
  }
  
  public boolean isSubtreeSegmentRoot()
  {
    
    return wrappedObject.isSubtreeSegmentRoot();
    
  }
  
  
  public boolean isInSubtreeSegment()
  {
    return this.wrappedObject.isInSubtreeSegment();
  }
  
  public boolean isRelation()
  {
    return this.isRelation;
  }

  public String toString()
  {

    return actAtomicName;
    
  }

  public Enumeration children()
  {
    if (this.children == null)
    {
      final Vector<TreeNode> actChildren = new Vector<TreeNode>();
      this.children = actChildren;
      try
      {
        // The cast needs the wrapped object to be a PlContext; any other object throws here, the
        // exception is printed, and the node keeps an empty child list.
        final NamingEnumeration<PlNameClassPair> names = ((PlContext)this.wrappedObject).list(this.txHandle);
        while (names.hasMore())
        {       
          final String name = names.next().getAtomicName();
          final Object result = ((PlContext)this.wrappedObject).lookup(this.txHandle, name);
          // Bindings that are not contexts are skipped, so the child count can be lower than the
          // number of listed names.
          if (result instanceof PlContext)
          {
            final PlObjectTreeNode child = 
              new PlObjectTreeNode((PlContext)result, name, this.txHandle);
            // Setting the parent lets getParent and getPath walk from a child back up to this
            // node.
            child.setParent(this);
            
            actChildren.add(child);
          }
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

  /**
   * An object that is not a context stays a leaf. For a context, one listed entry makes it a
   * non-leaf, and a listing that throws leaves the flag at its current value.
   */
  public boolean isLeaf()
  {
    if (! leafChecked)
    {
      if (this.wrappedObject instanceof PlContext) {
        try
        {
          this.isLeaf = !((PlContext)this.wrappedObject).list(this.txHandle).hasMore();
        } catch ( Exception e )
        {
          e.printStackTrace();
        }
      }
      this.leafChecked = true;
    }
    
    return isLeaf;
    
  }
  
  public void refresh()
  {
    this.children = null;
  }

}

/*
 * Holds a tree of PlObject nodes in memory, with each node keeping its children in insertion
 * order. list walks a node's direct children and yields the atomic name and object class of each.
 * createCopyWithSharedAttributes rebuilds the whole subtree with copied objects through PlObject's
 * own copy method.
 */
package com.torberel.portal.pcd.pl;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * class for representing PcdSubtree nodes in memory
 */
final public class SubtreeNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final PlObject obj;
	//$JL-SER$
	private final Vector<SubtreeNode> children = new Vector<SubtreeNode>(); // SubtreeNode
	
	/**
	 * Wraps an enumeration over the children vector and creates a new PlNameClassPair on each
	 * nextElement call, so no pair list is built up front.
	 */
	private final class PlSubtreeListEnumeration implements Enumeration<PlNameClassPair>
	{
		private Enumeration<SubtreeNode> myChildren;
		
		public PlSubtreeListEnumeration(Enumeration<SubtreeNode> theChildren)
		{
			myChildren = theChildren;
		}
		
		public boolean hasMoreElements()
		{
			return (myChildren.hasMoreElements());
		}
		
		public PlNameClassPair nextElement()
		{
			PlObject child = myChildren.nextElement().getObject();
			return (new PlNameClassPair(child.getAtomicName(), child.getObjectClass()));
		}
	}
	
	public SubtreeNode(PlObject obj)
	{
		this.obj = obj;
	}
	
	public void addChild(SubtreeNode node)
	{
		children.add(node);
	}
	
	public PlObject getObject()
	{
		return (obj);
	}
	
	public boolean hasChildren()
	{
		return (children.size() > 0);
	}
	
	public Enumeration<SubtreeNode> getChildren()
    {
        return children.elements();
    }
	
	public Enumeration<PlNameClassPair> list()
	{
		return new PlSubtreeListEnumeration(children.elements());
	}
	
	/**
	 * The copy is depth first. Each child is copied recursively and added in the original order,
	 * so the copy keeps the same shape and order; recursion depth equals tree depth.
	 */
	public SubtreeNode createCopyWithSharedAttributes()
	{
		PlObject plObject = getObject();
		PlObject plObjectCopy = plObject.createCopyWithSharedAttributes();
		SubtreeNode nodeCopy = new SubtreeNode(plObjectCopy);
		
		Enumeration<SubtreeNode> childEnum = getChildren();
		while(childEnum.hasMoreElements())
		{
			SubtreeNode childNode = childEnum.nextElement();
			SubtreeNode childCopy = childNode.createCopyWithSharedAttributes();
			nodeCopy.addChild(childCopy);
		}
		return (nodeCopy);		
	}
}

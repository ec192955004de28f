/*
 * A list whose single-element add methods cast each element to INavigationNode. Elements of any
 * other type are traced at debug level and dropped instead of stored. getNamesList relies on this
 * by casting every element back to read its name.
 */
package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that accepts only INavigationNode elements.
 */
public class NavigationNodes extends ArrayList
{
	static PPLogger mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");

	public boolean add(Object element  
	)   {
	   try {
	     INavigationNode nav_node = (INavigationNode)element;
	     // nav_node has the static type INavigationNode, so this call resolves to
	     // add(INavigationNode) and does not recurse.
	     return add(nav_node);
	   } catch (ClassCastException classException) {
	     mm_logger.traceThrowableT(TracingConsts.DEBUG, "NavigationNodes.add: Fail to add element to collection, element is not of type INavigationNode." , classException);
	   }
	   // Reached only when the cast failed, so nothing was stored.
	   return false;
	}
	public void add(int index, Object element) {
	   try {
	     // the cast only checks the element type
	     INavigationNode nav_node = (INavigationNode)element;
	     super.add(index,element);
	   } catch (ClassCastException classException) {
	     // The failure is only traced, and the caller gets no sign that nothing was inserted.
	     mm_logger.traceThrowableT(TracingConsts.DEBUG, "NavigationNodes.add: Fail to add element to collection, element is not of type INavigationNode." , classException);
	   }
	 }
	
	public boolean add(INavigationNode node)
	{
		return super.add(node);
	}
	
	/**
	 * returns a list of names of the current nodes collection.
	 */
	public List getNamesList()
	{
		List ret = new ArrayList(this.size());
		Iterator iter = this.iterator();
		while(iter.hasNext()){
			ret.add(((INavigationNode)iter.next()).getName());
		}
		return ret;
	}
	
}

/*
 * Keeps added components both in a name map for lookup and in an array list for access by
 * position, creating both together on the first add.
 */
package com.torberel.portal.prt.deployment.descriptor;

import java.util.ArrayList;
import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////////////
// Class: ComponentList
//	A class which represents a list of components
////////////////////////////////////////////////////////////////////////////////////////

public class ComponentList implements IComponentList {

	private HashMap<String, IComponent> mm_componentMap = null;
	private ArrayList<IComponent> mm_componentArrayList = null;
	protected ComponentList() {
	}
	public int getLength() {
		return mm_componentMap == null ? 0 : mm_componentMap.size();
	}

	/**
	 * An out-of-range index, or a call before the first add, returns null instead of throwing.
	 */
	public IComponent item(int pos) {
		try {
			return mm_componentArrayList.get(pos);
		}
		catch (Exception e) {
			return null;
		}
	}

	public IComponent getComponent(String name) {
		if (mm_componentMap != null) {
			return mm_componentMap.get(name);
		}
		return null;
	}

	protected void addComponent(IComponent component) {
		if (mm_componentMap == null) {
			mm_componentMap = new HashMap<String, IComponent>();
			mm_componentArrayList = new ArrayList<IComponent>();
		}
		// A second component with the same name replaces the first in the map, so getComponent
		// returns the later one.
		mm_componentMap.put(component.getName(), component);
		mm_componentArrayList.add(component);
	}

}

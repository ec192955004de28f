/*
 * Defines the snapshot contract shared by the pool objects: getState returns a State that collects
 * name/value pairs in insertion order and renders them either as a two-column table for the JMX
 * bean or as tab-separated text lines for tracing.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfigurable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * base interface for all other attribute pool relate objects
 *
 */
public interface IPlAttributePoolBaseObj extends IConfigurable, PlAttrPoolConstants {
	/**
	 * snapshot of the attribute pool base object
	 */
	public static class State {
		private class Item {
			private String name;
			private Serializable value;

			public Item(String aName, Serializable aValue) {
				name = aName;
				value = aValue;
			}

		}

		private List<Item> items = new LinkedList<Item>();

		public void addItem(String name, Serializable value) {
			items.add(new Item(name, value));
		}

		public Serializable[][] toArray() {
			// Builds one row per item, with column 0 holding the name and column 1 the value; with
			// no items the result is a zero-length array.
			Serializable[][] table = new Serializable[items.size()][2];
			int index = 0;
			for (Item item : items) {
				table[index][0] = item.name;
				table[index][1] = item.value;

				index++;
			}
			return table;

		}

		/** 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (Item item : items) {
				sb.append(item.name).append("\t=").append(item.value).append("\n");
			}
			return sb.toString();
		}

	}

	public State getState();

}

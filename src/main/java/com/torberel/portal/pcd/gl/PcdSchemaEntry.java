/*
 * Holds one schema definition, read once from the attributes of its schema context. These cover
 * the Java class, interface, state and object factories, inheritance, application and handled
 * aspects. getKeys offers several of these values as lookup keys, so the MultipleKeyTable that
 * setTable records can find the entry by any of them. The entry observes its own context. On an
 * update it unregisters, builds a fresh entry from the same context and asks the table to replace
 * itself with that entry.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.IMultipleKeyTableEntry;
import com.torberel.portal.pcd.gl.util.MultipleKeyTable;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class PcdSchemaEntry implements IMultipleKeyTableEntry, IObserver {

	private String objectClass;
	private String javaClass;
	private String javaInterface;
	private String stateFactory;
	private String objectFactory;
	private String inheritsFrom;
	private String application;
	/**
	 * Stays null until setInheritedObjectClasses is called, because the constructor never fills
	 * it.
	 */
	private Vector inheritedObjectClasses;
	/**
	 * Holds every value of the multi-valued aspects attribute in attribute order, and stays empty
	 * when the attribute is absent.
	 */
	private Vector handledAspects;
	private PcdProxyContext context;
	private Attributes schemaAttributes;
	/**
	 * Stays null until setTable is called, and observe relies on it to swap in the reloaded entry.
	 */
	private MultipleKeyTable containingTable;

	/**
	 * constructor which accepts only the name of an objectClass schema definition
	 * as parameter to access the parameters from the schema root via the
	 * present schemaEntry context
	 */
	public PcdSchemaEntry(String name, PcdProxyContext schemaContext) throws NamingException {
		// prepare access to schema entries
		this.context = schemaContext;
		// The empty name reads the attributes of the schema context itself. A NamingException here
		// aborts construction before the entry registers.
		schemaAttributes = context.getAttributes("");

		this.objectClass = name;
		// A missing attribute yields the placeholder string from getSchemaAttribute, not null.
		this.javaClass = getSchemaAttribute(schemaAttributes, "com.sap.portal.pcd.gl.JavaClass");
		this.javaInterface = getSchemaAttribute(schemaAttributes, "com.sap.portal.pcd.gl.JavaInterface");
		this.stateFactory = getSchemaAttribute(schemaAttributes, "com.sap.portal.pcd.gl.StateFactory");
		this.objectFactory = getSchemaAttribute(schemaAttributes, "com.sap.portal.pcd.gl.ObjectFactory");
		this.inheritsFrom = getSchemaAttribute(schemaAttributes, "com.sap.portal.pcd.gl.InheritsFrom");
		this.application = getSchemaAttribute(schemaAttributes, "com.sap.portal.pcd.gl.Application");
		// get handled aspects
		this.handledAspects = new Vector();
		Attribute handledAspectsOfConverter = schemaAttributes.get("com.sap.portal.pcd.gl.HandledAspects");
		if (handledAspectsOfConverter != null) {
			for (int i = 0; i < handledAspectsOfConverter.size(); i++) {
				// Each value is cast to String, so a non-string value throws ClassCastException
				// and construction fails.
				String value = (String) handledAspectsOfConverter.get(i);
				handledAspects.add(value);
			}
		}
		// Registration comes last, so only a fully built entry receives events.
		context.register(this);
	}
	
	/**
	 * get a specific schema attribute from the given attributes.
	 */
	private String getSchemaAttribute(Attributes schemaAttributes, String attributeName) throws NamingException {
		Attribute attr = schemaAttributes.get(attributeName);
		if (attr != null)
			return (String) attr.get();
		// A fixed placeholder stands in for absent attributes. Callers see this text rather than
		// null.
		return "undefinedSchemaAttribute";
	}

	public void setInheritedObjectClasses(Vector inheritedObjectClasses) {
		this.inheritedObjectClasses = inheritedObjectClasses;
	}

	public void setStateFactory(String stateFactory) {
		this.stateFactory = stateFactory;
	}

	public void setObjectFactory(String objectFactory) {
		this.objectFactory = objectFactory;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public String getJavaClass() {
		return javaClass;
	}

	public String getJavaInterface() {
		return javaInterface;
	}

	public String getStateFactory() {
		return stateFactory;
	}

	public String getObjectFactory() {
		return objectFactory;
	}

	public String getInheritance() {
		return inheritsFrom;
	}

	public Vector getInheritedObjectClasses() {
		return inheritedObjectClasses;
	}
	
	public Attributes getSchemaAttributes() {
		return schemaAttributes;
	}
	
	public String getFilterFactory() {
		try {
			// The attribute is read from the cached attributes on each call. Null here means the
			// read threw, while the placeholder means the attribute is absent.
			return getSchemaAttribute(this.schemaAttributes, "com.sap.portal.pcd.gl.FilterFactory");
		} catch (NamingException e) {
		}
		return null;
	}

	public Hashtable getKeys() {
		Hashtable keyTable = new Hashtable();
		keyTable.put("com.sap.portal.pcd.gl.ObjectClass", this.objectClass);
		keyTable.put("com.sap.portal.pcd.gl.JavaClass", this.javaClass);
		keyTable.put("com.sap.portal.pcd.gl.JavaInterface", this.javaInterface);
		keyTable.put("com.sap.portal.pcd.gl.StateFactory", this.stateFactory);
		keyTable.put("com.sap.portal.pcd.gl.ObjectFactory", this.objectFactory);
		// add handled aspects
		keyTable.put("com.sap.portal.pcd.gl.HandledAspects", this.handledAspects);
		return keyTable;
	}
	
	public void setTable(MultipleKeyTable containingTable) {
		this.containingTable = containingTable;
	}

	/**
	 * needed for IObserver
	 */
	public void observe(ObservableEvent event) {
		Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getSchemaLocation(), "[PcdSchemaEntry] observe for schema entry ", objectClass);
		// Only UPDATE events trigger a reload; any other event is just traced.
		if (event.equals(ObservableEvent.UPDATE)) {
			try {
				// The stale entry unregisters before its replacement is built, and the new entry
				// registers itself in its constructor. If rebuilding fails, the old entry stays in
				// the table but no longer receives events.
				context.unregister(this);
				PcdSchemaEntry newEntry = new PcdSchemaEntry(objectClass, context);
				containingTable.update(this, newEntry);
			} catch (NamingException e) {
				Pcd.getInstance().getTrace().message(1, GlConfiguration.getInstance().getSchemaLocation(), "[PcdSchemaEntry] Exception when updating schema entry.", e);
			}
		}
	}
	
	/**
	 * cleaner string representation
	 */
	@Override
	public String toString() {
		// The object-class name is appended directly after Object.toString, with no separator.
		return "PcdSchemaEntry: " + super.toString() + objectClass;
	}
}

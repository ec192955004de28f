/*
 * Keeps each level of the context tree in memory as a concurrent map from component name to bound
 * object, and child contexts are stored there too. prepare() creates the map during construction,
 * and the child hooks read and change it. A child context created here gets a copy of the parent's
 * environment but has its own table. The inner enumerations walk the map's keys and read each
 * value from the live map as they go.
 */
package com.torberel.portal.prt.jndisupport.util;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class MemoryHierarchicalContext extends AbstractHierarchicalContext {

	/**
	 * Null until prepare runs and again after destroym_bindings.
	 */
	private ConcurrentReaderHashMap m_bindings;

	public MemoryHierarchicalContext(Hashtable inEnv) {
		super(inEnv);
	}

	public MemoryHierarchicalContext(Hashtable inEnv, boolean rootContext) {
		super(inEnv, rootContext);
	}

	protected MemoryHierarchicalContext(AbstractHierarchicalContext parent,
			String name, Hashtable inEnv, boolean init) {
		super(parent, name, inEnv, init);
	}

	public void prepare() {
		m_bindings = new ConcurrentReaderHashMap();
	}

	public AbstractHierarchicalContext createChildContext(String name)
			throws NamingException {
		// Built with init false and a copy of this environment; it is stored without a duplicate
		// check because createSubcontext has already made one.
		AbstractHierarchicalContext newContext = new MemoryHierarchicalContext(
				this, name, getEnvironment(), false);
		m_bindings.put(name, newContext);
		return newContext;
	}

	protected void addChildContext(String childName, Context childContext)
			throws NamingException {
		bindChild(childName, childContext);
	}

	protected Object getChildObject(MemoryHierarchicalContext context,
			String childName) {
		return context.getChildObject(childName);
	}

	protected Object getChildObject(String childName) {
		return m_bindings.get(childName);
	}

	protected String[] getChildNames(MemoryHierarchicalContext context) {
		return context.getChildNames();
	}

	protected String[] getChildNames() {
		Set keys = m_bindings.keySet();
		String[] result = new String[keys.size()];
		keys.toArray(result);
		return result;
	}

	/**
	 * Empties child contexts depth-first before clearing this level, so the whole subtree ends up
	 * empty.
	 */
	protected void cleanHierarchy() {
		Enumeration e = m_bindings.elements();
		Object o;
		while (e.hasMoreElements()) {
			o = e.nextElement();
			if (o instanceof MemoryHierarchicalContext)
				((MemoryHierarchicalContext) o).cleanHierarchy();
		}
		m_bindings.clear();
	}

	protected Object lookupChild(String childName) throws NamingException {
		// A null from the map counts as absent, and the NameNotFoundException below is what lookup
		// relies on.
		Object o = m_bindings.get(childName);
		if (o != null)
			return o;
		else
			throw new NameNotFoundException(childName
					+ " could not be found in context " + this.getNameInNamespace());
	}

	protected void bindChild(String childName, Object obj)
			throws NamingException {
		// Refuses duplicates, so a name already present fails here even if the caller's own check
		// passed.
		if (m_bindings.containsKey(childName)) {
			throw new NameAlreadyBoundException(childName
					+ " was already bound in " + this.getNameInNamespace());
		}
		m_bindings.put(childName, obj);
	}

	protected NamingEnumeration listNamingChildren() {
		return new ListOfNames(m_bindings.keys());
	}

	protected NamingEnumeration listBindingsChildren() {
		return new ListOfBindings(m_bindings.keys());
	}

	protected void removeChild(String childName) throws NamingException {
		Object removedObject = m_bindings.remove(childName);
		if (removedObject == null)
			throw new NameNotFoundException(childName + " was not bound in "
					+ this.getNameInNamespace());
	}

	protected void rebindChild(String childName, Object obj)
			throws NamingException {

		// Only an existing key is replaced; a missing one is an error rather than a new binding.
		if (m_bindings.containsKey(childName)) {
			m_bindings.put(childName, obj);
		} else {
			throw new NameNotFoundException("Cannot rebind, " + childName
					+ " was not bound");
		}
	}

	protected void renameChild(String oldName, String newName)
			throws NamingException {
		if (m_bindings.containsKey(oldName)) {
			// Removal comes first, so renaming to the same name puts the object back unchanged.
			Object obj = m_bindings.remove(oldName);
			m_bindings.put(newName, obj);
		} else {
			throw new NameNotFoundException("Cannot rename, " + oldName
					+ " was not bound");
		}
	}

	protected void destroym_bindings() {
		if (m_bindings != null)
			m_bindings.clear();
		m_bindings = null;
	}

	class ListOfNames implements NamingEnumeration {
		protected Enumeration names;

		ListOfNames(Enumeration names) {
			this.names = names;
		}

		public boolean hasMoreElements() {
			// Any NamingException ends the enumeration instead of propagating.
			try {
				return hasMore();
			} catch (NamingException e) {
				return false;
			}
		}

		public boolean hasMore() throws NamingException {
			return names.hasMoreElements();
		}

		public Object next() throws NamingException {
			String name = (String) names.nextElement();
			// The value is read from the live map when next is called, so the reported class is
			// that of the current binding.
			String className = m_bindings.get(name).getClass().getName();
			return new NameClassPair(name, className);
		}

		public Object nextElement() {
			try {
				return next();
			} catch (NamingException e) {
				// Wrapped because Enumeration.nextElement cannot throw checked exceptions.
				throw new NoSuchElementException(e.toString());
			}
		}

		public void close() {
		}
	}

	class ListOfBindings extends ListOfNames {
		ListOfBindings(Enumeration names) {
			super(names);
		}

		public Object next() throws NamingException {
			String name = (String) names.nextElement();
			// The Binding carries the bound object itself, read from the map at this moment.
			Object obj = m_bindings.get(name);
			return new Binding(name, obj);
		}
	}

}

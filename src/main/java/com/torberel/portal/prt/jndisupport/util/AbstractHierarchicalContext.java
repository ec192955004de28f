/*
 * Implements the JNDI Context operations over a tree of contexts, and leaves the storage of one
 * level's entries to subclasses through the abstract child hooks. Each public operation parses the
 * name and resolves its first component here. An empty component means the root, which is found by
 * walking the m_parent links. The operation then either acts on this level through a hook or hands
 * the rest of the name to the resolved child Context. Constructors copy the environment and call
 * prepare() and, if asked, init(), before the parent and atomic name are set.
 */
package com.torberel.portal.prt.jndisupport.util;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * This is an abstract class for creating a {@link Context} with a generic
 * hierachical structure.
 */
public abstract class AbstractHierarchicalContext implements Context {

	private NameParser mm_parser = new HierarchicalParser();

	/**
	 * Link to the enclosing context; null marks the root, which getRootContext and
	 * getNameInNamespace rely on.
	 */
	protected AbstractHierarchicalContext m_parent = null;

	/**
	 * This level's own component name; null for the root, so it ends the walk in
	 * getNameInNamespace and makes toString print the separator.
	 */
	protected String m_atomicName = null;

	/**
	 * Private copy of the environment, or null until addToEnvironment creates one.
	 */
	protected Hashtable m_env;

	public AbstractHierarchicalContext(Hashtable inEnv) {
		this(inEnv, true);
	}

	public AbstractHierarchicalContext(AbstractHierarchicalContext parent,
			String name, Hashtable inEnv, boolean init) {
		// prepare and init run inside this call, before m_parent and m_atomicName are assigned, so
		// neither hook can see them.
		this(inEnv, init);
		m_parent = parent;
		m_atomicName = name;
	}

	public AbstractHierarchicalContext(Hashtable inEnv, boolean init) {
		// Cloned so that later changes to the caller's table do not reach this context.
		m_env = (inEnv != null) ? (Hashtable) inEnv.clone() : null;
		// Runs inside the superclass constructor, before subclass field initializers, so a
		// subclass field with an initializer would overwrite what prepare set.
		prepare();
		if (init)
			init();
	}

	protected Name getMyComponents(Name name) throws NamingException {
		// Composite names are reparsed with this context's parser so their components follow the
		// hierarchical syntax; other Name types are used as given.
		if (name instanceof CompositeName) {
			return getNameParser().parse(name.toString());
		} else {
			return name;
		}
	}

	public Object lookup(String name) throws NamingException {
		return lookup(new RegistryName(name, getSeparator()));
	}

	public Object lookup(Name name) throws NamingException {
		if (name.isEmpty())
			return this; // This context

		// Resolves one component here and recurses: for "a/b" the atom "a" is fetched with
		// lookupChild and that child is asked to look up the suffix "b".
		Name nm = getMyComponents(name);
		String atom = nm.get(0);
		Object inter = null;

		if (atom.equals("")) {
			inter = getRootContext();
		} else {
			try {
				// Only a missing PortalSecurityManager entry becomes a null result; any other
				// NameNotFoundException propagates.
				inter = lookupChild(atom);
			} catch (NameNotFoundException e) {
				// a missing security manager entry resolves to null
				if ("PortalSecurityManager".equals(atom))
					inter = null;
				else
					throw e;
			}
		}

		if (nm.size() == 1) {
			if (atom.equals("")) {
				// A lone empty component returns the root when this context is the root, but this
				// context itself when it has a parent.
				return (m_parent == null ? inter : this);
			} else {
				return inter;
			}
		}

		// Reached for a deeper name whose first component resolved to null, which only the
		// PortalSecurityManager case allows.
		if (inter == null)
			throw new NotContextException(atom + " should be a Context");

		return ((Context) inter).lookup(nm.getSuffix(1));
	}

	public void bind(String name, Object obj) throws NamingException {
		bind(new RegistryName(name, getSeparator()), obj);
	}

	public void bind(Name name, Object obj) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot bind empty name");

		Name nm = getMyComponents(name);
		String atom = nm.get(0);
		Object child = null;
		if (atom.equals("")) {
			child = getRootContext();
		} else {
			try {
				// NotContextException is tolerated only when this is the last component, leaving
				// child null so the name can be bound at this level.
				child = lookupChild(atom);
			} catch (NotContextException e) {
				if (nm.size() > 1)
					throw e;
			} catch (NameNotFoundException e) {
				// Name is not bound yet
				child = null;
			}
		}

		if (nm.size() == 1) {
			if (atom.equals(""))
				throw new NameNotFoundException("Cannot bind an empty name");

			// Duplicates are refused here and again by bindChild.
			if (child != null)
				throw new NameAlreadyBoundException("Name " + atom
						+ " was already bound");

			bindChild(atom, obj);
		} else {
			if (child == null)
				throw new NotContextException(atom + " should be a Context");

			((Context) child).bind(nm.getSuffix(1), obj);
		}
	}

	public void rebind(String name, Object obj) throws NamingException {
		rebind(new RegistryName(name, getSeparator()), obj);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot bind empty name");

		Name nm = getMyComponents(name);
		String atom = nm.get(0);
		Object child = null;

		if (atom.equals("")) {
			child = getRootContext();
		} else {
			try {
				child = lookupChild(atom);
			} catch (NotContextException e) {
				if (nm.size() > 1)
					throw e;
			} catch (NameNotFoundException e) {
				child = null;
			}
		}

		if (nm.size() == 1) {
			// An empty last component is rejected only at the root; in a child it is passed on to
			// bindChild or rebindChild as the name "".
			if (atom.equals("") && m_parent == null)
				throw new UnsupportedOperationException("Cannot rebind "
						+ getSeparator());

			// A missing entry is bound rather than rejected, so rebind also creates new bindings.
			if (child == null)
				bindChild(atom, obj);
			else
				rebindChild(atom, obj);
		} else {
			if (child == null)
				throw new NotContextException(" No context " + atom);

			((Context) child).rebind(nm.getSuffix(1), obj);
		}
	}

	public void unbind(String name) throws NamingException {
		unbind(new RegistryName(name, getSeparator()));
	}

	public void unbind(Name name) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot unbind empty name");

		Name nm = getMyComponents(name);
		String atom = nm.get(0);
		Object child = null;

		if (atom.equals("")) {
			child = getRootContext();
		} else {
			try {
				child = lookupChild(atom);
			} catch (NotContextException e) {
				if (nm.size() > 1)
					throw e;
			} catch (NameNotFoundException e) {
				child = null;
			}
		}

		if (nm.size() == 1) {
			// For the last component, removeChild decides what happens when the name is absent.
			if (atom.equals(""))
				throw new OperationNotSupportedException(
						"Cannot unbind an empty name");
			else
				removeChild(atom);
		} else {
			if (child == null)
				throw new NotContextException(" No context " + atom);

			((Context) child).unbind(nm.getSuffix(1));
		}
	}

	public void rename(String oldname, String newname) throws NamingException {
		rename(new CompositeName(oldname), new CompositeName(newname));
	}

	public void rename(Name oldname, Name newname) throws NamingException {
		if (oldname.isEmpty() || newname.isEmpty())
			throw new InvalidNameException("Cannot rename empty name");

		Name oldnm = getMyComponents(oldname);
		Name newnm = getMyComponents(newname);

		// Both names must have the same depth and, when deeper, the same first component, so an
		// entry only moves within one context: "a/x" to "a/y" recurses into a with x and y.
		if (oldnm.size() != newnm.size())
			throw new OperationNotSupportedException(
					"Do not support rename across different contexts");

		String oldatom = oldnm.get(0);
		String newatom = newnm.get(0);
		if (oldnm.size() == 1) {
			renameChild(oldatom, newatom);
		} else {
			if (!oldatom.equals(newatom))
				throw new OperationNotSupportedException(
						"Do not support rename across different contexts");
			// Not guarded, so a missing first component fails with lookupChild's exception and a
			// non-context one with a ClassCastException.
			Object child = lookupChild(oldatom);
			((Context) child).rename(oldnm.getSuffix(1), newnm.getSuffix(1));
		}
	}

	public NamingEnumeration list(String name) throws NamingException {
		return list(new RegistryName(name, getSeparator()));
	}

	public NamingEnumeration list(Name name) throws NamingException {
		// An empty name lists this level; otherwise the target is resolved with lookup and asked
		// to list itself.
		if (name.isEmpty())
			return listNamingChildren();

		Object target = lookup(name);

		if (target instanceof Context) {
			return ((Context) target).list("");
		} else {
			throw new NotContextException(name + " cannot be listed");
		}
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(new RegistryName(name, getSeparator()));
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		if (name.isEmpty())
			return listBindingsChildren();

		Object target = lookup(name);

		if (target instanceof Context) {
			return ((Context) target).listBindings("");
		} else {
			throw new NotContextException(name + " cannot be listed");
		}
	}

	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(new RegistryName(name, getSeparator()));
	}

	public void destroySubcontext(Name name) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot destroy context using "
					+ "empty name");

		// Only the binding is removed; the child context's own entries are not cleared.
		unbind(name);
	}

	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(new RegistryName(name, getSeparator()));
	}

	public Context createSubcontext(Name name) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot bind empty name");

		Name nm = getMyComponents(name);
		String atom = nm.get(0);
		Object child = null;

		if (atom.equals("")) {
			child = getRootContext();
		} else {
			try {
				child = lookupChild(atom);
			} catch (NotContextException e) {
				if (nm.size() > 1)
					throw e;
			} catch (NameNotFoundException e) {
				child = null;
			}
		}

		if (nm.size() == 1) {
			// When the atom is empty the root was resolved above, so a single empty component
			// always ends here.
			if (child != null)
				throw new NameAlreadyBoundException("Use rebind to override");

			child = createChildContext(atom);
			return (Context) child;
		} else {
			if (child == null)
				throw new NotContextException(" No context " + atom);

			return ((Context) child).createSubcontext(nm.getSuffix(1));
		}
	}

	public Object lookupLink(String name) throws NamingException {
		return lookupLink(new RegistryName(name, getSeparator()));
	}

	/**
	 * Links are not distinguished, so this behaves exactly like lookup.
	 */
	public Object lookupLink(Name name) throws NamingException {
		// ignore links
		return lookup(name);
	}

	public NameParser getNameParser(String name) throws NamingException {
		return getNameParser();
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return getNameParser();
	}

	public String composeName(String name, String prefix)
			throws NamingException {

		NameParser parser = getNameParser("");
		Name firstParts = parser.parse(prefix);
		Name secondParts = parser.parse(name);

		// addAll appends to firstParts and returns it, so prefix "a" with name "b" gives a then b.
		return firstParts.addAll(secondParts).toString();
	}

	public Name composeName(Name name, Name prefix) throws NamingException {

		// The prefix is cloned so that addAll does not change the caller's Name.
		Name result = (Name) prefix.clone();
		return result.addAll(name);
	}

	public Object addToEnvironment(String propName, Object propVal)
			throws NamingException {
		// Created lazily because the constructor keeps a null environment as null.
		if (m_env == null)
			m_env = new Hashtable(5, 0.75f);
		return m_env.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		if (m_env == null)
			return null;
		return m_env.remove(propName);
	}

	public Hashtable getEnvironment() throws NamingException {
		// Callers always get a copy, so changing it does not affect this context.
		if (m_env == null)
			return new Hashtable(3, 0.75f);
		// Make a copy to preserve and protect our environment
		return (Hashtable) m_env.clone();
	}

	public String getNameInNamespace() throws NamingException {
		// Builds the path from this level upward: for b under a under the root it makes "b/", then
		// "a/b/", then "/a/b/", and the trailing separator is cut to give "/a/b"; the root itself
		// yields "".
		String fullName = "";
		AbstractHierarchicalContext ahc = this;
		while (ahc != null && ahc.m_atomicName != null) {
			fullName = ahc.m_atomicName + getSeparator() + fullName;
			ahc = ahc.m_parent;
		}
		fullName = getSeparator() + fullName;
		return fullName.substring(0, fullName.length() - 1);
	}

	public String toString() {
		return (m_atomicName != null ? m_atomicName : getSeparator());
	}

	private Context getRootContext() {
		// Follows parent links until one has no parent; a root returns itself.
		AbstractHierarchicalContext ancestor = m_parent;
		if (ancestor == null)
			return this;
		while (ancestor.m_parent != null)
			ancestor = ancestor.m_parent;
		return ancestor;
	}

	public NameParser getNameParser() {
		return mm_parser;
	}

	public String getSeparator() {
		return "/";
	}

	/**
	 * Hook run by the constructor after prepare when its init flag is true; empty by default.
	 */
	protected void init() {
	};

	/**
	 * Hook run by every constructor before init, where subclasses set up storage.
	 */
	protected void prepare() {
	};

	public void close() throws NamingException {
	}

	public String getContextName() {
		return m_atomicName;
	}

	public AbstractHierarchicalContext getParentContext() {
		return m_parent;
	}

	/**
	 * Creates, stores and returns a child context; createSubcontext checks first that the name is
	 * free.
	 */
	protected abstract AbstractHierarchicalContext createChildContext(
			String name) throws NamingException;

	protected abstract void renameChild(String oldName, String newName)
			throws NamingException;

	protected abstract NamingEnumeration listNamingChildren()
			throws NamingException;

	protected abstract NamingEnumeration listBindingsChildren()
			throws NamingException;

	protected abstract void bindChild(String childName, Object obj)
			throws NamingException;

	/**
	 * Must throw NameNotFoundException for an absent child, since lookup and the bind-family
	 * methods catch it to tell an absent name from a present one.
	 */
	protected abstract Object lookupChild(String childName)
			throws NamingException;

	protected abstract void rebindChild(String childName, Object obj)
			throws NamingException;

	protected abstract void removeChild(String childName)
			throws NamingException;

}

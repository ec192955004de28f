package com.torberel.portal.prt.jndisupport.util;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Helper class for decorating JNDI context with additional functionality.
 * Only additional functionality needs to be implemented - all other methods do simple delegation
 * of the call to the wrapped original context.
 *
 */
public abstract class AbstractDirContextWrapper extends AbstractContextWrapper implements DirContext {
	/**
	 * Implementing subclasses must provide access to the wrapped context on which all
	 * operations are to be invoked after the additional functionality provided by the
	 * wrapper is invoked.
	 * @return wrapped context
	 * @throws NamingException
	 */
	protected abstract Context getOriginalContext() throws NamingException;

	/**
	 * Implementing subclasses must provide access to the wrapped DirContext on which all
	 * operations are to be invoked after the additional functionality provided by the
	 * wrapper is invoked.
	 * @return wrapped DirContext
	 * @throws NamingException
	 */
	protected abstract DirContext getOriginalDirContext() throws NamingException;
	
	//	 ================ JNDI names operations =================
	//	 ================ (all methods do simple delegation to the original context) =================
	
	/**
	 * {@inheritDoc}
	 */
	public Attributes getAttributes(Name name) throws NamingException {
		// Directory operations use getOriginalDirContext while plain Context operations inherited
		// from the base use getOriginalContext; subclasses should return the same underlying
		// context from both, or the two groups of methods act on different targets.
		return getOriginalDirContext().getAttributes(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public Attributes getAttributes(String name) throws NamingException {
		return getOriginalDirContext().getAttributes(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		return getOriginalDirContext().getAttributes(name, attrIds);
	}

	/**
	 * {@inheritDoc}
	 */
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		return getOriginalDirContext().getAttributes(name, attrIds);
	}

	/**
	 * {@inheritDoc}
	 */
	public void modifyAttributes(Name name, int modificationOp, Attributes attributes) throws NamingException {
		getOriginalDirContext().modifyAttributes(name, modificationOp, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void modifyAttributes(String name, int modificationOp, Attributes attributes) throws NamingException {
		getOriginalDirContext().modifyAttributes(name, modificationOp, attributes);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void modifyAttributes(Name name, ModificationItem[] modificationItems) throws NamingException {
		getOriginalDirContext().modifyAttributes(name, modificationItems);
	}

	/**
	 * {@inheritDoc}
	 */
	public void modifyAttributes(String name, ModificationItem[] modificationItems) throws NamingException {
		getOriginalDirContext().modifyAttributes(name, modificationItems);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bind(Name name, Object object, Attributes attributes) throws NamingException {
		// The three-argument bind and rebind go to the directory context, while the two-argument
		// forms from the base class go to the plain context.
		getOriginalDirContext().bind(name, object, attributes);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void bind(String name, Object object, Attributes attributes) throws NamingException {
		getOriginalDirContext().bind(name, object, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void rebind(Name name, Object object, Attributes attributes) throws NamingException {
		getOriginalDirContext().rebind(name, object, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void rebind(String name, Object object, Attributes attributes) throws NamingException {
		getOriginalDirContext().rebind(name, object, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public DirContext createSubcontext(Name name, Attributes attributes) throws NamingException {
		// Subcontexts created with attributes come from the directory context; those without
		// attributes come from the plain context through the base class.
		return getOriginalDirContext().createSubcontext(name, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public DirContext createSubcontext(String name, Attributes attributes) throws NamingException {
		return getOriginalDirContext().createSubcontext(name, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public DirContext getSchema(Name name) throws NamingException {
		return getOriginalDirContext().getSchema(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public DirContext getSchema(String name) throws NamingException {
		return getOriginalDirContext().getSchema(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		return getOriginalDirContext().getSchemaClassDefinition(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		return getOriginalDirContext().getSchemaClassDefinition(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(Name name, Attributes attributes, String[] attributesToReturn) throws NamingException {
		// Results are returned unwrapped, so entries reached through them bypass this wrapper.
		return getOriginalDirContext().search(name, attributes, attributesToReturn);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(String name, Attributes attributes, String[] attributesToReturn) throws NamingException {
		return getOriginalDirContext().search(name, attributes, attributesToReturn);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(Name name, Attributes attributes) throws NamingException {
		return getOriginalDirContext().search(name, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(String name, Attributes attributes) throws NamingException {
		return getOriginalDirContext().search(name, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(Name name, String filter, SearchControls searchControls) throws NamingException {
		// The filter string and search controls are passed through unchanged; validation is left
		// to the wrapped context.
		return getOriginalDirContext().search(name, filter, searchControls);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(String name, String filter, SearchControls searchControls)
		throws NamingException {
		return getOriginalDirContext().search(name, filter, searchControls);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls searchControls)
		throws NamingException {
		return getOriginalDirContext().search(name, filterExpr, filterArgs, searchControls);
	}

	/**
	 * {@inheritDoc}
	 */
	public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls searchControls)
		throws NamingException {
		return getOriginalDirContext().search(name, filterExpr, filterArgs, searchControls);
	}
}

/*
 * Each naming and directory operation takes a name of one URL scheme and runs it on the root
 * context of that scheme's initial context factory. A subclass supplies the factory and the scheme
 * prefix, and may override getPathOfUrl(String) to turn the rest of the URL into another path.
 * Every operation strips the prefix from the first name component, joins any further components
 * with "/", gets a new root context through getRootContext() and delegates to it. The only shared
 * state is the environment table, which is copied on the way in, on the way out and for each root
 * context.
 */
package com.torberel.portal.pcd.gl.url;

import com.torberel.portal.pcd.pl.PcdName;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.InitialContextFactory;

/**
 * The context of a URL scheme of the PCD (such as "pcd:"): a name is a URL of the scheme whose
 * rest is the path in the root context of the scheme's initial context factory, where each
 * operation is run.
 */
public abstract class BaseURLContext implements DirContext {

  /**
   * This context's own copy of the environment. Changes made through addToEnvironment or
   * removeFromEnvironment reach only root contexts created after them, not ones already handed
   * out.
   */
  protected Hashtable environment;

  public BaseURLContext() {
    this(null);
  }

  public BaseURLContext(Hashtable environment) {
    // The table is cloned so that later changes the caller makes to its own table do not reach
    // this context. A null table becomes an empty one.
    this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
  }

  /**
   * The factory of the root context that the URLs of the scheme name objects in.
   */
  protected abstract InitialContextFactory getInitialContextFactory();

  /**
   * The scheme with its colon, such as "pcd:".
   */
  protected abstract String getSchemaPrefix();

  protected Context getRootContext() throws NamingException {
    // A new root context is made for every operation and is given a clone, so the root context
    // cannot change this context's environment. Nothing is cached between calls: each one goes
    // through the factory again.
    return getInitialContextFactory().getInitialContext((Hashtable) environment.clone());
  }

  private DirContext getRootDirContext() throws NamingException {
    // Only the attribute, schema and search operations use this cast. If the factory's root
    // context is not a DirContext, the cast throws ClassCastException.
    return (DirContext) getRootContext();
  }

  /**
   * The path in the root context that the URL names.
   */
  protected String getPathOfUrl(String url) throws NamingException {
    // The prefix check is case-sensitive, so with "pcd:" as the prefix, "PCD:a" is rejected. A
    // bare "pcd:" passes and yields an empty path, which is handed to the root context as it is.
    if (!url.startsWith(getSchemaPrefix())) {
      throw new InvalidNameException("Not a " + getSchemaPrefix() + " URL: " + url);
    }
    // For example, "pcd:portal_content/x" with the prefix "pcd:" gives "portal_content/x".
    return url.substring(getSchemaPrefix().length());
  }

  /**
   * The name in the root context that the URL names.
   */
  public Name getUrlSuffix(String url) throws NamingException {
    // This goes through the String overload, so a subclass that overrides getPathOfUrl(String)
    // also changes the name returned here.
    return new PcdName(getPathOfUrl(url));
  }

  /**
   * A composite name whose first component is the URL.
   */
  protected String getPathOfUrl(Name name) throws NamingException {
    // An empty composite name has no URL component to take the scheme from.
    if (name.isEmpty()) {
      throw new InvalidNameException("Empty URL");
    }
    // Only the first component goes through the String overload, so only it is checked and
    // translated. The others are appended as they stand: ["pcd:a/b", "c"] becomes "a/b/c".
    StringBuffer path = new StringBuffer(getPathOfUrl(name.get(0)));
    for (int i = 1; i < name.size(); i++) {
      path.append('/').append(name.get(i));
    }
    return path.toString();
  }

  public Object lookup(String name) throws NamingException {
    // With a String argument the whole string is treated as one URL and is not parsed as a
    // composite name. A "/" in it therefore stays part of the path rather than splitting
    // components.
    return getRootContext().lookup(getPathOfUrl(name));
  }

  public Object lookup(Name name) throws NamingException {
    return getRootContext().lookup(getPathOfUrl(name));
  }

  public void bind(String name, Object obj) throws NamingException {
    getRootContext().bind(getPathOfUrl(name), obj);
  }

  public void bind(Name name, Object obj) throws NamingException {
    getRootContext().bind(getPathOfUrl(name), obj);
  }

  public void rebind(String name, Object obj) throws NamingException {
    getRootContext().rebind(getPathOfUrl(name), obj);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    getRootContext().rebind(getPathOfUrl(name), obj);
  }

  public void unbind(String name) throws NamingException {
    getRootContext().unbind(getPathOfUrl(name));
  }

  public void unbind(Name name) throws NamingException {
    getRootContext().unbind(getPathOfUrl(name));
  }

  public void rename(String oldName, String newName) throws NamingException {
    // Both names must belong to this scheme. Each is translated on its own, and both are then
    // passed to one root context.
    getRootContext().rename(getPathOfUrl(oldName), getPathOfUrl(newName));
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    getRootContext().rename(getPathOfUrl(oldName), getPathOfUrl(newName));
  }

  public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
    return getRootContext().list(getPathOfUrl(name));
  }

  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
    return getRootContext().list(getPathOfUrl(name));
  }

  public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
    return getRootContext().listBindings(getPathOfUrl(name));
  }

  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
    return getRootContext().listBindings(getPathOfUrl(name));
  }

  public void destroySubcontext(String name) throws NamingException {
    getRootContext().destroySubcontext(getPathOfUrl(name));
  }

  public void destroySubcontext(Name name) throws NamingException {
    getRootContext().destroySubcontext(getPathOfUrl(name));
  }

  public Context createSubcontext(String name) throws NamingException {
    return getRootContext().createSubcontext(getPathOfUrl(name));
  }

  public Context createSubcontext(Name name) throws NamingException {
    return getRootContext().createSubcontext(getPathOfUrl(name));
  }

  public Object lookupLink(String name) throws NamingException {
    return getRootContext().lookupLink(getPathOfUrl(name));
  }

  public Object lookupLink(Name name) throws NamingException {
    return getRootContext().lookupLink(getPathOfUrl(name));
  }

  public NameParser getNameParser(String name) throws NamingException {
    // The parser returned belongs to the root context for that path, so names it parses are
    // root-context names and carry no scheme prefix.
    return getRootContext().getNameParser(getPathOfUrl(name));
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return getRootContext().getNameParser(getPathOfUrl(name));
  }

  public Attributes getAttributes(String name) throws NamingException {
    // The String and Name overloads of the directory operations follow the same pattern. The path
    // is resolved first, so an invalid URL fails before the root context is created.
    return getRootDirContext().getAttributes(getPathOfUrl(name));
  }

  public Attributes getAttributes(Name name) throws NamingException {
    return getRootDirContext().getAttributes(getPathOfUrl(name));
  }

  public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
    return getRootDirContext().getAttributes(getPathOfUrl(name), attrIds);
  }

  public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
    return getRootDirContext().getAttributes(getPathOfUrl(name), attrIds);
  }

  public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
    getRootDirContext().modifyAttributes(getPathOfUrl(name), modOp, attrs);
  }

  public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
    getRootDirContext().modifyAttributes(getPathOfUrl(name), modOp, attrs);
  }

  public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
    getRootDirContext().modifyAttributes(getPathOfUrl(name), mods);
  }

  public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
    getRootDirContext().modifyAttributes(getPathOfUrl(name), mods);
  }

  public void bind(String name, Object obj, Attributes attrs) throws NamingException {
    getRootDirContext().bind(getPathOfUrl(name), obj, attrs);
  }

  public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
    getRootDirContext().bind(getPathOfUrl(name), obj, attrs);
  }

  public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
    getRootDirContext().rebind(getPathOfUrl(name), obj, attrs);
  }

  public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
    getRootDirContext().rebind(getPathOfUrl(name), obj, attrs);
  }

  public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
    return getRootDirContext().createSubcontext(getPathOfUrl(name), attrs);
  }

  public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
    return getRootDirContext().createSubcontext(getPathOfUrl(name), attrs);
  }

  public DirContext getSchema(String name) throws NamingException {
    return getRootDirContext().getSchema(getPathOfUrl(name));
  }

  public DirContext getSchema(Name name) throws NamingException {
    return getRootDirContext().getSchema(getPathOfUrl(name));
  }

  public DirContext getSchemaClassDefinition(String name) throws NamingException {
    return getRootDirContext().getSchemaClassDefinition(getPathOfUrl(name));
  }

  public DirContext getSchemaClassDefinition(Name name) throws NamingException {
    return getRootDirContext().getSchemaClassDefinition(getPathOfUrl(name));
  }

  public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), matchingAttributes, attributesToReturn);
  }

  public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), matchingAttributes, attributesToReturn);
  }

  public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), matchingAttributes);
  }

  public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), matchingAttributes);
  }

  public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), filter, cons);
  }

  public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), filter, cons);
  }

  public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), filterExpr, filterArgs, cons);
  }

  public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
    return getRootDirContext().search(getPathOfUrl(name), filterExpr, filterArgs, cons);
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    // The prefix is cloned so that the caller's Name is not changed. For example, a prefix of
    // "pcd:a" with a name of "b" gives the composite name "pcd:a/b".
    return ((Name) prefix.clone()).addAll(name);
  }

  public String composeName(String name, String prefix) throws NamingException {
    // Both strings are parsed as composite names, so each "/" in them splits a component before
    // composing.
    return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    // Returns the value the property had before, or null if it had none.
    return environment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    return environment.remove(propName);
  }

  public Hashtable getEnvironment() throws NamingException {
    // Callers get a copy, so changes they make to it do not affect this context.
    return (Hashtable) environment.clone();
  }

  /**
   * Nothing is released here, because every operation obtains its own root context and does not
   * keep it.
   */
  public void close() throws NamingException {
  }

  public String getNameInNamespace() throws NamingException {
    // Only the scheme prefix is returned, not a full name within the namespace.
    return getSchemaPrefix();
  }
}

package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * 
 * Title: PcdGlSchemaContext
 * 
 * Description: Schema context implementation
 *  
 */
public class PcdGlSchemaContext extends PcdProxyContext implements IObserver {

  /*
   * List of observers that are interested in updates of this context
   */
  private WeakSet notificationList = new WeakSet();

  /**
   * constructor
   * 
   * @param basicContext the context repesented by this proxy context
   * @param env the environment
   */
  protected PcdGlSchemaContext(PcdPersContext basicContext, Hashtable env) {
    // The fields are assigned directly instead of through a superclass constructor taking them.
    this.persObject = basicContext;
    this.environment = env;

    // Registering on the basic object lets its changes reach observe(), which forwards them to
    // this context's own observers.
    if (persObject != null) {
      // observer the basic object that it is notified about modifications
      persObject.register(this);
    }
  }

  protected Object getNewContextInstance(PcdPersContext newBasicContext, Hashtable env) {
    return PcdGlObjectFactory.getInstance().getNewGlSchemaContext(newBasicContext, env);
  }

  /**
   * Create a sub context (calls super create method)
   * 
   * @param name Name of new context
   * @param attributes Attributes for new context
   * 
   * @return empty context
   * 
   * @exception javax.naming.NamingException
   */
  public DirContext createSubcontext(Name name, Attributes attributes) throws NamingException {
    // Integer.MAX_VALUE as position places the new context at the end of the container.
    DirContext newContext = super.createSubcontext(
                                name,
                                attributes,
                                "com.sap.portal.pcd.gl.GlContext", Integer.MAX_VALUE);

    ((IPcdContext) newContext).register(this);

    return newContext;
  }

  /**
   * Create a sub context (calls super create method)
   * 
   * @param name Name of new context
   * @param attributes Attributes for new context
   * 
   * @return empty context
   * 
   * @exception javax.naming.NamingException
   */
  public DirContext createSubcontext(Name name, Attributes attributes, int position) throws NamingException {
    DirContext newContext = super.createSubcontext(
                                name,
                                attributes,
                                "com.sap.portal.pcd.gl.GlContext", position);

    ((IPcdContext) newContext).register(this);

    return newContext;
  }

  /**
   * create subcontext
   * 
   * @param name search base and name
   * @param position position of the context in current container
   * 
   * @return the new context
   * 
   * @exception NamingException
   */
  public Context createSubcontext(Name name, int position) throws NamingException {
    return this.createSubcontext(name, new PlAttributes(), position);
  }

  /**
   * Register an object
   * 
   * @param name object name and search base name
   * @param obj object to be registered
   * @param attrs object attributes
   * @param position position of the object in current container
   * @param transactionHandle PCD transaction handle
   * 
   * @exception NamingException
   */
  public void bind(Name name, Object obj, Attributes attrs, int position, TransactionHandle transactionHandle) throws NamingException {
    super.bind(name, obj, attrs, "com.sap.portal.pcd.gl.ObjectClass", position, transactionHandle);
  }

  /**
   * re-register an object (unbinds it, then binds it again)
   * 
   * @param name Object name
   * @param obj Object to be registered
   * @param attributes Object attrubutes
   * @param position position of the object in current container
   * 
   * @exception javax.naming.NamingException
   */
  public void rebind(Name name, Object obj, Attributes attributes, int position) throws NamingException {
    // delete it if it already exists
    try {
      // Unbind failure, for example because the name is not bound yet, is ignored so rebind also
      // works as a first bind.
      this.unbind(name);
    } catch(NamingException e) {
    }
    this.bind(name, obj, attributes, position);
  }

  /**
   * re-register an object at the end of the current container
   * 
   * @param name Object name
   * @param obj Object to be registered
   * @param attributes Object attrubutes
   * 
   * @exception javax.naming.NamingException
   */
  public void rebind(Name name, Object obj, Attributes attributes) throws NamingException {
    // Integer.MAX_VALUE places the rebound object at the end of the container.
    this.rebind(name, obj, attributes, Integer.MAX_VALUE);
  }

  /**
   * return a set of child nodes for this node
   * 
   * @param name name of object to search below
   * 
   * @return Enumeration over the children
   * 
   * @exception javax.naming.NamingException
   */
  public NamingEnumeration listBindings(Name name) throws NamingException {

    // Unlike the paged variant, this uses listBindingsInt rather than listInt.
    Enumeration namingEnum = listBindingsInt(name);
    // The parent is looked up after listing; a failed lookup raises NamingException and no
    // enumeration is returned.
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);
    
    return new GlObjectSearchResultEnumeration(namingEnum, parentCtx,true, GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST_BINDINGS);
  }

  /**
   * return a set of child nodes for this node
   * 
   * @param name name of object to search below
   * @param fromIndex index of first element in result
   * @param numberOfElements number of elements the resultset is maximally
   *          returning
   * 
   * @return Enumeration over the children
   * 
   * @exception javax.naming.NamingException
   */
  public NamingEnumeration listBindings(Name name, int fromIndex, int numberOfElements) throws NamingException {

    // Only fromIndex is passed down; the element count limit is applied by the enumeration
    // wrapper.
    Enumeration namingEnum = listInt(name, fromIndex, false);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    return new GlObjectSearchResultEnumeration(namingEnum,parentCtx, fromIndex, numberOfElements,true,
    GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST_BINDINGS);
  }

  /**
   * list the children of a context
   * 
   * @param name search base and name
   * 
   * @return enumeration over namespaces
   * 
   * @exception NamingException
   */
  public NamingEnumeration list(Name name) throws NamingException {
    Enumeration namingEnum = listInt(name);
    
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    return new GlObjectSearchResultEnumeration(namingEnum,parentCtx,
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST);
  }

  /**
   * list the children of a context, more efficiently
   * 
   * @param name search base and name
   * @param startIndex the index of the first element to be returned
   * @param maxElements the maximally number of elements to be returned
   * 
   * @return enumeration over namespaces
   * 
   * @exception NamingException
   */
  public NamingEnumeration list(Name name, int startIndex, int maxElements) throws NamingException {
    // startIndex is passed to listInt, while maxElements is enforced by the enumeration.
    Enumeration namingEnum = listInt(name, startIndex, false);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    return new GlObjectSearchResultEnumeration(namingEnum,parentCtx,startIndex, maxElements,
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST);
  }

  /**
   * search 1 level beneath the given context.
   * 
   * @param name search base and name
   * @param matchingAttributes attributes to filter on
   * 
   * @return an enumeration over the namespaces
   * 
   * @exception NamingException
   */
  public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
        
    Enumeration searchResult = searchInt(name, matchingAttributes);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    return new GlObjectSearchResultEnumeration(searchResult,parentCtx,
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
  }

  /**
   * search 1 level beneath the given context
   * 
   * @param name search base and name
   * @param matchingAttributes attributes to filter on
   * @param attributesToReturn list of attributes to be returned
   * 
   * @return enumeration over result
   * 
   * @exception NamingException
   */
  public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
    Enumeration searchResult = searchInt(name, matchingAttributes,
        attributesToReturn);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    return new GlObjectSearchResultEnumeration(searchResult,parentCtx,
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);

  }

  /**
   * Method to search in JNDI.
   * 
   * Searches in the named context or object for entries that satisfy the given
   * search filter. Performs the search as specified by the search controls.
   * Does not return parent() name in search result
   * 
   * @param name The possibly unresolved name of the context in which to search.
   * @param matchingAttributes The non-null attributes set of attributes to use
   *          in the search filter.
   * @param cons The non-null search controls that control the search.
   * 
   * @return An enumeration of the attribute sets of the result
   * 
   * @exception NamingException
   */
  public NamingEnumeration search(Name name, Attributes matchingAttributes, SearchControls cons) throws NamingException {
    Enumeration searchResult = searchInt(name, matchingAttributes, cons);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    boolean returnObjects = false;
    // A null SearchControls is accepted here and yields results without bound objects.
    if(cons != null) {
      returnObjects = cons.getReturningObjFlag();
    }

    return new GlObjectSearchResultEnumeration(searchResult,parentCtx,returnObjects,
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
  }

  /**
   * Method to search in JNDI.
   * 
   * Searches in the named context or object for entries that satisfy the given
   * search filter. Performs the search as specified by the search controls.
   * Does not return parent() name in search result
   * 
   * @param name The possibly unresolved name of the context in which to search.
   * @param filter The non-null string representation of the search filter.
   * @param cons The non-null search controls that control the search.
   * 
   * @return An enumeration of the attribute sets of the result
   * 
   * @exception NamingException
   */
  public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
    Enumeration searchResult = searchInt(name, filter, cons);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);
    boolean returnObjects = false;
    if(cons != null) {
      returnObjects = cons.getReturningObjFlag();
    }

    return new GlObjectSearchResultEnumeration(searchResult,parentCtx,returnObjects, 
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
  }

  /**
   * Method to search in JNDI.
   * 
   * Searches in the named context or object for entries that satisfy the given
   * search filter. Performs the search as specified by the search controls.
   * Does not return parent() name in search result
   * 
   * @param name The possibly unresolved name of the context in which to search.
   * @param filterExpr Non-null string representation of the search filter
   *          (format of filter specified in RFC 2254)
   * @param filt filterExpr may contain variables of the form {i} where i is a
   *          number (0-based). These variables will be substituted to prevent
   *          injection.
   * @param cons The non-null search controls that control the search.
   * 
   * @return An enumeration of the attribute sets of the result
   * 
   * @exception NamingException
   */
  public NamingEnumeration search(Name name, String filterExpr, Object[] filt, SearchControls cons)throws NamingException {
    Enumeration searchResult = searchInt(name, filterExpr, filt, cons);
    PcdProxyContext parentCtx=(PcdProxyContext)PcdGlSchemaContext.this.lookup(name);

    boolean returnObjects = false;
    if(cons != null) {
      returnObjects = cons.getReturningObjFlag();
    }

    return new GlObjectSearchResultEnumeration(searchResult,parentCtx,returnObjects,   
        GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
  }

  /**
   * getSchema
   * 
   * @param name The non-null name of the subcontext whose schema is to be
   *          returned.
   * 
   * @return The non-null schema for the named subcontext. Calling schema on a
   *         subcontext of a schema is undefined. Once implemented, the returned
   *         subcontext must support operations defined in the JNDI API. For
   *         example, getAttributes(), getAttribute() createSubcontext(),
   *         destroySubcontext(), listSchemaClasses(), getSchemaClass(), and
   *         getSchemaObject() must be implemented. The JNDI API does not imply
   *         any particular semantics, such as whether a new or persistent
   *         schema context is returned.
   * 
   * @exception javax.naming.NamingException
   */
  public DirContext getSchema(Name name) throws NamingException {
    // Unchecked exception: callers see UnsupportedOperationException, not a NamingException.
    throw new UnsupportedOperationException(
        "No schema support implemented for schema contexts");
  }

  /**
   * getSchemaClassDefinition dummy
   * 
   * @param name The non-null name of a schema class.
   * 
   * @return The non-null schema for the named schema class. Calling schema on a
   *         schema class is undefined.
   * 
   * @exception javax.naming.NamingException
   */
  public DirContext getSchemaClassDefinition(Name name) throws NamingException {
    throw new UnsupportedOperationException(
        "No schema support implemented for schema contexts");
  }

  /**
   * Not supported, because a schema context does not have an access url.
   * 
   * @return never returns normally
   * @throws UnsupportedOperationException
   */
  public String getAccessUrl() {
    throw new UnsupportedOperationException(
        "Object is schema context");
  }

  /**
   * Register an IObserver to be updated when this context changes.
   * Registration is not synchronized!
   * 
   * @param newObserver the new observer to be notified after update of this
   *          context
   */
  public void register(IObserver newObserver) {
    // Kept locally as well as in the superclass so observe() can forward events; the WeakSet does
    // not keep observers alive.
    notificationList.add(newObserver);
    super.register(newObserver);
  }

  /**
   * Forwards the event to all registered observers.
   */
  public void observe(ObservableEvent updateEvent) {

    // Iteration is unsynchronized; registering or unregistering concurrently with an event is not
    // guarded here.
    Iterator observers = notificationList.iterator();
    while(observers.hasNext()) {
      IObserver nextObserver = (IObserver) observers.next();
      nextObserver.observe(updateEvent);
    }

  }

  public String toString() {
    return "PcdGlSchemaContext: " + this.getNameInNamespace();
  }

  public void unregister(IObserver removeObserver) {
    // Removal mirrors register(): both the local set and the superclass registration are cleared.
    notificationList.remove(removeObserver);
    super.unregister(removeObserver);
  }

  /**
   * Not supported, because a schema context does not have a schema url.
   * 
   * @return never returns normally
   * @throws UnsupportedOperationException
   */
  public String getSchemaUrl() {
    throw new UnsupportedOperationException(
        "Object is schema context");
  }
}

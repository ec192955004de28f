/*
 * Implements every JNDI Context operation by forwarding it unchanged to the context returned by
 * getOriginalContext(), which subclasses supply. The delegate is requested anew on each call and
 * is not cached here, so the wrapper itself holds no state. Each String and Name overload forwards
 * to the matching overload of the delegate, and results and NamingExceptions pass through as they
 * are. Subclasses only need to provide the delegate and override the operations they want to
 * change.
 */
package com.torberel.portal.prt.jndisupport.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/*
 * This is an AbstractSkeletal implementation of the Context Interface to be used by the Context Wrapper Subclasses.
 * Each implemented method can redefined by subclasses.
 */

public abstract class AbstractContextWrapper implements Context {

     /**
      * Called once at the start of every forwarded operation, so the context it returns at that
      * moment receives the call; a NamingException thrown here fails the operation before anything
      * is delegated.
      */
     protected abstract Context getOriginalContext() throws NamingException;
     
     /**
      * The looked-up object is returned exactly as the delegate gives it, so a Context found this
      * way is not wrapped and calls on it skip this class's overrides.
      */
     public Object lookup(Name name) throws NamingException {
     	 return getOriginalContext().lookup(name);
     }
     
     public Object lookup(String name) throws NamingException {
     	 return getOriginalContext().lookup(name);
     }
     
     public void bind(Name name, Object obj) throws NamingException {
     	 getOriginalContext().bind(name, obj);
     }
     
     public void bind(String name, Object obj) throws NamingException {
     	 getOriginalContext().bind(name, obj);
     }
     
     /**
      * Unlike bind, rebind on the delegate replaces an existing binding instead of failing on a
      * duplicate name.
      */
     public void rebind(Name name, Object obj) throws NamingException {
     	 getOriginalContext().rebind(name, obj);
     }
     
     public void rebind(String name, Object obj) throws NamingException {
     	 getOriginalContext().rebind(name, obj);
     }
     
     public void unbind(Name name) throws NamingException {
     	 getOriginalContext().unbind(name);
     }
     
     public void unbind(String name) throws NamingException {
     	 getOriginalContext().unbind(name);
     }
     
     /**
      * Both names are resolved by the delegate, so any name translation a subclass adds in other
      * methods does not apply here unless this method is overridden too.
      */
     public void rename(Name oldName, Name newName) throws NamingException {
     	 getOriginalContext().rename(oldName, newName);
     }
     
     public void rename(String oldName, String newName) throws NamingException {
     	 getOriginalContext().rename(oldName, newName);
     }
     
     public NamingEnumeration list(Name name) throws NamingException {
     	 return getOriginalContext().list(name);
     }

     public NamingEnumeration list(String name) throws NamingException {
     	 return getOriginalContext().list(name);
     }

     public NamingEnumeration listBindings(Name name) throws NamingException {
     	 return getOriginalContext().listBindings(name);
     }
     
     public NamingEnumeration listBindings(String name) throws NamingException {
     	 return getOriginalContext().listBindings(name);
     }
     
     public void destroySubcontext(Name name) throws NamingException {
     	 getOriginalContext().destroySubcontext(name);
     }

     public void destroySubcontext(String name) throws NamingException {
	     getOriginalContext().destroySubcontext(name);
     }

     /**
      * The new subcontext comes back unwrapped, so operations on it go straight to the delegate's
      * own implementation.
      */
     public Context createSubcontext(Name name) throws NamingException {
    	 return getOriginalContext().createSubcontext(name);
     }
     
     public Context createSubcontext(String name) throws NamingException {
    	 return getOriginalContext().createSubcontext(name);
     }
     
     public Object lookupLink(Name name) throws NamingException {
    	 return getOriginalContext().lookupLink(name);
     }
     
     public Object lookupLink(String name) throws NamingException {
    	 return getOriginalContext().lookupLink(name);
     }
     
     public NameParser getNameParser(Name name) throws NamingException {
    	 return getOriginalContext().getNameParser(name);
     }
     
     public NameParser getNameParser(String name) throws NamingException {
    	 return getOriginalContext().getNameParser(name);
     }
     
     public Name composeName(Name name, Name prefix) throws NamingException {
    	 return getOriginalContext().composeName(name, prefix);
     }
     
     public String composeName(String name, String prefix) throws NamingException {
    	 return getOriginalContext().composeName(name, prefix);
     }
     
     /**
      * Environment changes are made on the delegate's environment; a delegate obtained afresh by a
      * later call may not carry them.
      */
     public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    	 return getOriginalContext().addToEnvironment(propName, propVal);
     }
     
     public Object removeFromEnvironment(String propName) throws NamingException {
    	 return getOriginalContext().removeFromEnvironment(propName);
     }
     
     public Hashtable getEnvironment() throws NamingException {
    	 return getOriginalContext().getEnvironment();
     }
     
     /**
      * Closes the delegate itself, not just this wrapper, so later calls still depend on what
      * getOriginalContext() returns then.
      */
     public void close() throws NamingException {
     	 getOriginalContext().close();
     }
     
     public String getNameInNamespace() throws NamingException {
     	 return getOriginalContext().getNameInNamespace();
     }
}

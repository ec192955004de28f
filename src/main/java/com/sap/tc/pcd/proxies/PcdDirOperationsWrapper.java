/*
 * Carries out copy, move, rename and delete on a PCD node by calling the PCD root context, which
 * is found by looking up "pcd:/" with the node's environment. The wrapper holds the node's
 * context, parent and lookup name, and move and rename update all three so later calls act on the
 * node's new location. A ClassCastException during copy, move or rename is reported as
 * UnsupportedOperationException.
 */
package com.sap.tc.pcd.proxies;

import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdURLContext;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

/** A wrapper that wraps IDirOperations operations to the IPcdContext.
    *
    */
 public class PcdDirOperationsWrapper {
  IPcdContext context;
  Name lookupName;
  /**
   * Used only by delete, which builds the absolute name as parent name plus lookupName. After
   * move and rename it is the root and lookupName the node's new absolute name.
   */
  IPcdContext parent;

  /** Creates a new instance. */
  public PcdDirOperationsWrapper(IPcdContext pcdContext, IPcdContext parentContext, Name name) {
    context = pcdContext;
    lookupName = name;
    parent = parentContext;
  }

  /**
   * A new InitialContext is built on every call from the node's own environment. A lookup result
   * that is not an IPcdContext causes a ClassCastException.
   */
  private IPcdContext getInitialContext() throws NamingException {
  Hashtable env=context.getEnvironment();
  return (IPcdContext)new InitialContext(env).lookup("pcd:/");
  }

  /**
   * Any name containing a colon is treated as a PCD URL and reduced to its suffix; anything else
   * is parsed as a composite path, so a/b becomes the components a and b.
   */
  private Name getTargetNameInNamespace(String targetName) throws NamingException {
    // Check if it is a URL or a path
    if (targetName.indexOf(':') > -1) {
      try {
        return new PcdURLContext().getUrlSuffix(targetName);
      }
      catch (IllegalArgumentException iae) {
        // Invalid URLs surface as InvalidNameException, and the cause is kept.
        InvalidNameException ine = new InvalidNameException(iae.getMessage());
        ine.setRootCause(iae);
        throw ine;
      }
    } else {
      return new CompositeName(targetName);
    }
  }

    
    public void copy(String targetName) throws NamingException {
    Name targetNameInNamespace = getTargetNameInNamespace(targetName);
    try {
    // Source is the node's absolute name; the trailing true is passed through to the PCD context's
    // copy.
    getInitialContext().copy(new CompositeName(context.getNameInNamespace()), targetNameInNamespace, true);
    }
    catch (ClassCastException cce) {
      throw new UnsupportedOperationException("Copy() not supported. ");
    }
    }

    public void move(String targetFolder) throws NamingException {
     try {
    // The node keeps its atomic name: moving node x into folder f targets f/x.
    String targetName = targetFolder + "/" + context.getAtomicName();
    Name targetNameInNamespace = getTargetNameInNamespace(targetName);
    getInitialContext().rename(new CompositeName(context.getNameInNamespace()), targetNameInNamespace, true);
    // Re-resolving at the new name lets later calls, including delete, act on the moved node.
    context = (IPcdContext)getInitialContext().lookup(targetNameInNamespace);
    parent = getInitialContext();
    lookupName = new CompositeName(context.getNameInNamespace());
    }
    catch (ClassCastException cce) {
      throw new UnsupportedOperationException("Move() not supported. ");
    }
    }

    public void rename(String targetName) throws NamingException {
     if (targetName.indexOf("/") >= 0) {
        throw new InvalidNameException("IDirOperations.rename() only supports atomic names.");
      } else {
        try {
      Name oldName = new CompositeName(context.getNameInNamespace());
      // Only the last component changes: a/b/c renamed to d becomes a/b/d.
      Name newName = ((CompositeName)oldName).getPrefix(oldName.size() - 1);
      newName.add(targetName);

      getInitialContext().rename(oldName, newName, true);

      context = (IPcdContext)getInitialContext().lookup(newName);
      parent = getInitialContext();
      lookupName = new CompositeName(context.getNameInNamespace());
      }
      catch (ClassCastException cce) {
      throw new UnsupportedOperationException("Rename() not supported. ");
    }
  }
    }
    
    public void delete() throws NamingException {
      // Built from parent's namespace name followed by lookupName, then removed with the true flag
      // passed to destroySubcontext.
      Name absoluteName = new CompositeName(parent.getNameInNamespace());
      absoluteName.addAll(lookupName);
      getInitialContext().destroySubcontext(absoluteName, true);
    }
      
}

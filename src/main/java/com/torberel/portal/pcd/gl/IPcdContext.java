/*
 * Declares the PCD directory context. It adds to the DirContext operations overloads with a child
 * position, delta-link creation, unit queries, copies, personalization-aware unbind, rebind and
 * destroy, paged listing, delta-link modification state, relations, where-used lists, change
 * dates, ACL access and observer registration. Most operations come in a Name and a String form
 * with otherwise equal parameters. Every method except register and unregister declares
 * NamingException.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.notif.IObserver;

import java.util.Date;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * A context of the PCD: a directory context with units, delta links, relations, copies, child positions and personalization.
 */
public interface IPcdContext extends DirContext {

  /**
   * Each form takes the new name, its own attributes and the target, and returns an IDeltaLink.
   * The four-argument forms add an int position.
   */
  public IDeltaLink createDeltaLink(Name name, Attributes anAttributes, Name target, int position) throws NamingException;

  public IDeltaLink createDeltaLink(String name, Attributes attributes, String target, int position) throws NamingException;

  public IDeltaLink createDeltaLink(Name name, Attributes attributes, Name target) throws NamingException;

  public IDeltaLink createDeltaLink(String name, Attributes attributes, String target) throws NamingException;

  /**
   * A unit is looked up by name as an IUnit. isRootOfUnit and isPartOfUnit are two separate
   * boolean queries on a name.
   */
  public IUnit getUnit(Name name) throws NamingException;

  public IUnit getUnit(String name) throws NamingException;

  public boolean isRootOfUnit(Name name) throws NamingException;

  public boolean isRootOfUnit(String name) throws NamingException;

  public boolean isPartOfUnit(Name name) throws NamingException;

  public boolean isPartOfUnit(String name) throws NamingException;

  /**
   * This form takes an objectClass string and a position and returns a DirContext. The form below,
   * which takes no Attributes, returns only a Context. Neither has a String variant.
   */
  public DirContext createSubcontext(Name name, Attributes attributes, String objectClass, int position) throws NamingException;

  public Context createSubcontext(Name name, String objectClass, int position) throws NamingException;

  /**
   * The copy overloads grow by one parameter at a time in this order: recursive, targetPos,
   * physically, newAttributes, then a String array of attribute filters. The ladder exists for
   * both String and Name, starting from source and target alone.
   */
  public void copy(String source, String target) throws NamingException;

  public void copy(Name source, Name target) throws NamingException;

  public void copy(String source, String target, boolean recursive) throws NamingException;

  public void copy(String source, String target, boolean recursive, int targetPos) throws NamingException;

  public void copy(String source, String target, boolean recursive, int targetPos, boolean physically) throws NamingException;

  public void copy(String source, String target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes) throws NamingException;

  public void copy(String source, String target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes, String[] attributeFilterStrings) throws NamingException;

  public void copy(Name source, Name target, boolean recursive) throws NamingException;

  public void copy(Name source, Name target, boolean recursive, int targetPos) throws NamingException;

  public void copy(Name source, Name target, boolean recursive, int targetPos, boolean physically) throws NamingException;

  public void copy(Name source, Name target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes) throws NamingException;

  public void copy(Name source, Name target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes, String[] filterStrings) throws NamingException;

  /**
   * Adds a readOnly flag to the DirContext getAttributes methods.
   */
  public Attributes getAttributes(Name name, boolean readOnly) throws NamingException;

  public Attributes getAttributes(String name, boolean readOnly) throws NamingException;

  /**
   * bind and rebind add Attributes and a position to the JNDI forms. Two rebind overloads also
   * take removePersonalization.
   */
  public void bind(Name name, Object obj, Attributes attrs, int position) throws NamingException;

  public void bind(String name, Object obj, Attributes attrs, int position) throws NamingException;

  public void rebind(Name name, Object obj, Attributes attrs, int position) throws NamingException;

  public void rebind(Name name, Object obj, Attributes attrs, int position, boolean removePersonalization) throws NamingException;

  public void rebind(String name, Object obj, Attributes attrs, int position) throws NamingException;

  public void rebind(String name, Object obj, Attributes attrs, int position, boolean removePersonalization) throws NamingException;

  public DirContext createSubcontext(String name, Attributes attributes, int position) throws NamingException;

  public DirContext createSubcontext(Name name, Attributes attributes, int position) throws NamingException;

  /**
   * Combines matching Attributes with SearchControls, a pairing that no standard DirContext search
   * signature offers. The result is a raw NamingEnumeration.
   */
  public NamingEnumeration search(String name, Attributes matchingAttributes, SearchControls cons) throws NamingException;

  public NamingEnumeration search(Name name, Attributes matchingAttributes, SearchControls cons) throws NamingException;

  /**
   * The plain unbind inherited from Context remains available beside these forms.
   */
  public void unbind(Name name, boolean removePersonalization) throws NamingException;

  public void unbind(String name, boolean removePersonalization) throws NamingException;

  /**
   * The rename overloads add recursive, then targetPos, then newAttributes, in both String and
   * Name forms.
   */
  public void rename(Name oldName, Name newName, boolean recursive) throws NamingException;

  public void rename(Name oldName, Name newName, boolean recursive, int targetPos, Attributes newAttributes) throws NamingException;

  public void rename(String oldName, String newName, boolean recursive) throws NamingException;

  public void rename(String oldName, String newName, boolean recursive, int targetPos) throws NamingException;

  public void rename(Name oldName, Name newName, boolean recursive, int targetPos) throws NamingException;

  public void rename(String oldName, String newName, boolean recursive, int targetPos, Attributes newAttributes) throws NamingException;

  /**
   * list, and listBindings below, take fromIndex and numberOfElements to return one slice of the
   * children. listSize returns an int for a name.
   */
  public NamingEnumeration list(String name, int fromIndex, int numberOfElements) throws NamingException;

  public NamingEnumeration list(Name name, int fromIndex, int numberOfElements) throws NamingException;

  public int listSize(Name name) throws NamingException;

  public int listSize(String name) throws NamingException;

  public NamingEnumeration listBindings(String name, int fromIndex, int numberOfElements) throws NamingException;

  public NamingEnumeration listBindings(Name name, int fromIndex, int numberOfElements) throws NamingException;

  /**
   * Each name type has a two-argument form with recursive and a three-argument form that adds
   * removePersonalization.
   */
  public void destroySubcontext(String name, boolean recursive) throws NamingException;

  public void destroySubcontext(String name, boolean recursive, boolean removePersonalization) throws NamingException;

  public void destroySubcontext(Name name, boolean recursive, boolean removePersonalization) throws NamingException;

  public void destroySubcontext(Name name, boolean recursive) throws NamingException;

  /**
   * Takes only a name and a position, exists only for Name and returns a Context.
   */
  public Context createSubcontext(Name name, int position) throws NamingException;

  /**
   * removeModifications takes only a name. removeAttributeModifications also takes an array of
   * attribute ids. getDlModificationState returns an IDlModificationState for a name.
   */
  public void removeModifications(String name) throws NamingException;

  public void removeModifications(Name name) throws NamingException;

  public void removeAttributeModifications(String name, String[] attributeIds) throws NamingException;

  public void removeAttributeModifications(Name name, String[] attributeIds) throws NamingException;

  public IDlModificationState getDlModificationState(Name name) throws NamingException;

  public IDlModificationState getDlModificationState(String name) throws NamingException;

  public NamingEnumeration getWhereUsedList(String name) throws NamingException;

  public NamingEnumeration getWhereUsedList(Name name) throws NamingException;

  /**
   * Takes matching Attributes and a RelationDirection and returns a raw NamingEnumeration.
   */
  public NamingEnumeration listRelations(String name, Attributes matchingAttributes, RelationDirection direction) throws NamingException;

  public NamingEnumeration listRelations(Name name, Attributes matchingAttributes, RelationDirection direction) throws NamingException;

  /**
   * Positions are plain ints, set by setChildPosition and returned by getChildPosition.
   */
  public void setChildPosition(String name, int position) throws NamingException;

  public void setChildPosition(Name name, int position) throws NamingException;

  public int getChildPosition(String name) throws NamingException;

  public int getChildPosition(Name name) throws NamingException;

  /**
   * Returns a java.util.Date.
   */
  public Date getDateOfLastChange(Name name) throws NamingException;

  public Date getDateOfLastChange(String name) throws NamingException;

  /**
   * These four methods take no name and so concern this context itself.
   */
  public String getAtomicName() throws NamingException;

  public String getAccessUrl() throws NamingException;

  public IAclHandle getAclHandle() throws NamingException;

  public boolean hasPermission(String permission) throws NamingException;

  /**
   * Takes the same IObserver type that IAcl.register accepts.
   */
  public void register(IObserver observer);

  public void unregister(IObserver observer);
}

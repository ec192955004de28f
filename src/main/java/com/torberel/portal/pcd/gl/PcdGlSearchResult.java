package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * 
 * Title: PcdGlSearchResult
 * 
 * Description: PcdSearchResult is extended by storing the proxy objects. This
 * makes it possible to give access to the currently encapsulated knowledge of
 * storage name, storage parent, glObject, and resolved glObject.
 *  
 */
public class PcdGlSearchResult extends SearchResult implements IPcdSearchResult {

  /**
   * uuid for serialization control
   */
  private static final long serialVersionUID = 0L;

  /**
   * reference to the glObject that represents this search result
   */
  private PcdGlObject glObject = null;

  /**
   * bound name
   */
  private String absoluteName = null;

  /**
   * relative name
   */
  private String relativeName = null;

  /**
   * parent of this searchresult
   */
  private PcdFilterContext parent = null;

  /**
   * Flag that stores to know if nameInNamespace is initialised with a non-null
   * value and calling super.getNameInNamespace() will therefore always succeed.
   */
  private boolean nameInNamespaceInitialized = false;

  /**
   * Class that represents the state of the attributes. 
   */
  private static class AttributesState implements Serializable
  {
    /** generated serial uid */
    private static final long serialVersionUID = 0L;

    /* message that will be shown when toString() is called on an
     * AttributesState instance.
     *  */
    private String msg;

    /**
     * the only way to create an AttributesState is via here or deserialization.
     * @param aMsg
     */
    private AttributesState(final String aMsg) {
      msg = aMsg;
    }

    /**
     * This state signals that the attributes are "ready" and have
     * already been cloaned.
     */
    public static AttributesState ATTRIBUTES_ARE_READY
        = new AttributesState("ATTRIBUTES_ARE_READY");

    /**
     * This state signals that the attributes are "ready", but have
     * not yet been cloaned. They will be cloned (if they are asked).
     */
    public static AttributesState ATTRIBUTES_ARE_READY_UNCLONED
        = new AttributesState("ATTRIBUTES_ARE_READY_UNCLONED");

    /**
     * This state signals that the attributes have not yet been  filled.
     */
    public static AttributesState ATTRIBUTES_NOT_YET_FILLED
        = new AttributesState("ATTRIBUTES_NOT_YET_FILLED");

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
      return msg;
    }
  }

  /**
   * This flag defines the state of the attributes of this object.
   * It ise used to implement deferred cloning of the attributes.
   */
  transient private AttributesState attributesState = AttributesState.ATTRIBUTES_NOT_YET_FILLED;

  /**
   * creates a new serach result with with the given values.
   * 
   * @param newName The name of the binding relative to the target context.
   * @param newClassName The name of the object class. If not known, null.
   * @param glObject The object bound. If not known, null.
   * @param glAttributes Instance of PlAttributes
   */
  public PcdGlSearchResult(String newName, String newClassName, Object glObject,
      Attributes glAttributes) {
    super(newName, newClassName, glObject, glAttributes);
  }

  /**
   * creates a new serach result with with the given values.
   * 
   * @param newName The name of the binding relative to the target context.
   * @param newClassName The name of the object class. If not known, null.
   * @param glObject The object bound. If not known, null.
   * @param glAttributes Instance of PlAttributes
   * @param rValue The value of flag as specified in constructor.
   */
  public PcdGlSearchResult(String newName, String newClassName, Object glObject,
      Attributes glAttributes, boolean rValue) {
    super(newName, newClassName, glObject, glAttributes, rValue);
  }

  /**
   * indicates if there is any permission on the currently encapsulated
   * glObject.
   * 
   * @return boolean indicating permission
   */
  public boolean hasPathPermission() {
    try {
      // An empty context is used, and any NamingException is treated as no permission.
      return this.hasPathPermission("");
    } catch(NamingException e) {
      return false;
    }
  }

  /**
   * indicates if there is any permission on the currently encapsulated
   * glObject.
   * 
   * @return boolean indicating permission
   */
  public boolean hasPathPermission(String context) throws NamingException {
    // Results without a gl object are treated as permitted.
    if (this.glObject != null) {
      return this.glObject.hasPermissionForPath("Pcd.Lookup",context);
    } else {
      return true;
    }
  }

  /**
   * Gets the attributes of this glObject as retrieved when physically reading
   * the search result from the Server. The name of this glObject is a
   * conjunction of (1) the parent's access URL and (2) the SearchResult name.
   */
  public Attributes getAttributes() {
    PlAttributes attributes = (PlAttributes) super.getAttributes();

    if (attributes != null) {
      // Make a copy of the attributes so that they will not change
      // from underneath the caller.
      // We do this by retrieving the current state of the attributes
      // and in case we know that we work with unCloned one's,
      // we clone them as needed. Therefore the clone is not necessarily
      // freshly instantiated every time they are asked
      if (attributesState == AttributesState.ATTRIBUTES_ARE_READY_UNCLONED) {
        return attributes.cloneAndWrapAttributes();
      }
      
      return attributes;
    }

    // Null stored attributes produce a fresh empty PlAttributes, so callers never get null.
    return new PlAttributes();
  }

  /**
   * Ensures valid return values even if no parent has been set implicitly.
   * 
   * @see javax.naming.directory.SearchResult#getNameInNamespace()
   */
  public String getNameInNamespace() {
    // If the superclass still throws despite the flag, the name is rebuilt below instead of
    // failing.
    if (this.nameInNamespaceInitialized) {
      try {
        return super.getNameInNamespace();
      } catch(UnsupportedOperationException e) {
        GlConfiguration config = GlConfiguration.getInstance();
        Pcd
            .getInstance()
            .getTrace()
            .message(
                4,
                config.getAccessLocation(),
                "Failed to retrieve name in namespace. Try to init it again...");
      }
    }
    // The name is derived while absolute: stripping the parent's schema URL prefix, e.g. schema
    // URL "pcd:" and name "pcd:a/b" gives "a/b". The relative flag is restored afterwards.
    boolean rValue = this.isRelative();
    this.setRelative(false);
    this.setNameInNamespace(this.getName().substring(
        this.parent.getSchemaUrl().length()));
    this.setRelative(rValue);
    return super.getNameInNamespace();
  }

  /**
   * This method replaces the implementation in {@link SearchResult}.
   */
  public void setNameInNamespace(String fullName) {
    // Null clears the flag so the next getNameInNamespace() rebuilds the name.
    this.nameInNamespaceInitialized = fullName != null;
    super.setNameInNamespace(fullName);
  }

  /**
   * Sets the Persistency object the PcdGlSearchResult is based on.
   * 
   * @param persistencyObject ILM Object
   */
  public void setGlObject(PcdGlObject persistencyObject) {
    this.glObject = persistencyObject;
  }

  /**
   * Stores the parent context and adjusts the name of this search result
   * relative to it.
   * 
   * @param transactionHandle
   * @param parentContext
   * @param rValue
   */
  public void adjustNames(TransactionHandle transactionHandle,
      PcdFilterContext parentContext, boolean rValue) {
    // store parent in order to be able to get persistency basic
    // object and create absolute names
    this.parent = parentContext;

    // Type 3 objects and personalized parents take the else branch; only otherwise is the caller's
    // flag applied directly.
    if (!parent.persObject.isPersonalized()
        && !(parent.persObject.getPersObjectType() == 3)) {
      // set the persistency's relative flag if this binding has fully
      // been resolved
      this.setRelative(rValue);

    } else if (!this.isRelative()) {
      // resolve names in case of undefined parent (e.g. PcdAnchorContext in
      // non-personalized case),
      // undefined is set in case of personalized with user's role clause
      String realParentName = parent.persObject.principalBasicObject.getName()
          .toString();
      // Strips the real parent name plus the separator: parent "a/b" and name "a/b/c" give "c"; a
      // name no longer than the parent yields "".
      if (this.getName().length() > realParentName.length()) {
        this.relativeName = this.getName().substring(
            realParentName.length() + 1);
      } else {
        this.relativeName = "";
      }
      // super is called so the name swap bypasses this class's conversion logic;
      // setRelative(rValue) then reconciles state.
      super.setRelative(true);
      this.setName(this.relativeName);
      this.setRelative(rValue);
    }
  }

  /**
   * Transforms the search result into a another format.
   * 
   * @param rValue boolean value in any case, determines if name of binding is
   *          relative or absolute true : the name is relative to the target
   *          context Of the enumeration that yielded this binding, or to the
   *          context itself false : this is the absolute name of the binding
   */
  public void setRelative(boolean rValue) {
    // Early return keeps repeated calls from re-deriving and double-applying prefixes.
    if (this.isRelative() == rValue) {
      // there is nothing to be done
      return;
    }

    super.setRelative(rValue);

    if (rValue) {
      // name itself biuld earlier in adjustNames()
      // determine name parts
      if (this.relativeName == null) {
        // Parent "x" with name "x/y" gives "y"; an empty parent name keeps the whole name.
        String parentName = this.parent.getNameInNamespace();

        if (this.getName().length() > parentName.length()) {
          if (parentName.length() != 0) {
            this.relativeName = this.getName().substring(
                parentName.length() + 1);
          } else {
            this.relativeName = this.getName();
          }
        } else {
          if (this.getName().length() < parentName.length()) {
            // A result shallower than its parent has no relative form.
            throw new PcdRuntimeException(
                "setRelative(true) is not possible for upward search results.");
          } else {
            this.relativeName = "";
          }
        }
      }

      // store absoluteName for reuse
      this.absoluteName = this.getName();

      // set relative name
      this.setName(this.relativeName);
    } else {
      // check if absolute binding name was retrieved from server
      if ((this.absoluteName == null)
          || !absoluteName.startsWith(this.parent.getSchemaUrl())) {
        // build absolute name from parent's access url and binding name
        // and set name

        // check if parent is defined
        if (parent == null) {
          throw new IllegalStateException("Cannot create absolute name for "
              + this.getName());
        }

        PcdName parentName = parent.getPcdNameInNamespace(false);
        if (!parentName.isEmpty()) {
          StringBuffer anAbsoluteName = new StringBuffer(500);
          anAbsoluteName.append(parent.getAccessUrl());
          if (this.getName().length() != 0) {
            anAbsoluteName.append('/');
            anAbsoluteName.append(this.getName());
          }
          this.absoluteName = anAbsoluteName.toString();
        } else {
          this.absoluteName = parent.getSchemaUrl() + this.getName();
        }
      }

      // store relative name for reuse
      this.relativeName = this.getName();

      // set absolute name
      this.setName(this.absoluteName);
    }
  }

  /**
   * Special setter method that allows to define if the attributes that are set
   * here shall be cloned if they are asked for or not.
   * 
   * This implements deferred cloning: the copy is not made immediately but
   * only later when needed.
   * 
   * @param attrs the attributes of this object
   * @param attributesAreClonedAlready flag if the attributes are already cloned
   */
  public void setAttributes(Attributes attrs,
      boolean attributesAreClonedAlready) {
    super.setAttributes(attrs);
    // The state decides whether getAttributes() clones on each read.
    this.attributesState = attributesAreClonedAlready ? AttributesState.ATTRIBUTES_ARE_READY
        : AttributesState.ATTRIBUTES_ARE_READY_UNCLONED;
  }

  /**
   * Set the flag to instruct the attribute retrieval mechanism to create a
   * PlAttributes object prior to returning it as a result.
   * 
   * See also {@link #setAttributes(Attributes, boolean)}.
   * 
   * @param attributesAreUnCloned
   *          indicates if the attributes are not cloned and shall be cloned
   *          prior to use.
   * 
   */
  public void markAttributesAsUnCloned(boolean attributesAreUnCloned) {
    if (attributesAreUnCloned) {
      attributesState = AttributesState.ATTRIBUTES_ARE_READY_UNCLONED;
    } else {
      attributesState = AttributesState.ATTRIBUTES_ARE_READY;
    }
  }

  /**
   * Returns true if either an object has been set directly or attributes have
   * been loaded so far.
   */
  public boolean areAttributesFilled() {
    // Becomes true once attributes are set or marked; the state is transient, so it reads null
    // after deserialization and this returns true.
    return attributesState != AttributesState.ATTRIBUTES_NOT_YET_FILLED;
  }
}

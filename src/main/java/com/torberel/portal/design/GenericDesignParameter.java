package com.torberel.portal.design;

/**
 * This is a generic design parameter.<br>
 * The purpose of this class is to provide a common superclass for all the objects
 * that represent a design parameter.
 *
 */
public abstract class GenericDesignParameter {

  private final String id;
  private final IBrowserDescriptor browser;
    
  /**
   * This constructor cannot be used, because the null id makes it throw.
   */
  private GenericDesignParameter() {
    this(null,null);  
  }

  /**
   * This constructor creates a <code>GenericDesignParameter</code> object by using
   * the submitted values.
   *  
   * @param browserDescriptor                 The browser descriptor that specifies the browser a
   *                                          client has.
   * @param id                                The id of this parameter which 
   *                                          identifies this parameter inside a cascading part
   *                                          and browserDescriptor.
   *  @exception java.lang.IllegalArgumentException when the id is <code>null</code> or does not
   *                                             have at least one character. 
   *                                                                                   
   */  
  protected GenericDesignParameter(IBrowserDescriptor browserDescriptor, final String id) {
    // null and empty ids are both rejected, so getId never returns null.
    if(id == null) {
      throw new IllegalArgumentException("Invalid id: \"" + id + "\".");
    } else if(id.length() == 0) {
      throw new IllegalArgumentException("Invalid id: \"" + id + "\".");
    }
    
    this.id = id;
    this.browser = browserDescriptor;
  }


  /**
   * This method returns "the name" of this object (the parameter id).
   * The method never returns <code>null</code>.
   *  
   * @return The name of this object.
   */
    public String getId() {
        return this.id;
    }
    
  /**
   * This method returns the browser descriptor of this parameter.
   *  
   * @return The browser descriptor for this parameter, may be <code>null</code>.
   */
    public IBrowserDescriptor getBrowserDescriptor() {
        return this.browser;
    }

    /**
     * Returns <code>&lt;parameter id&gt;/&lt;browser id (or &lt;no browser&gt;)&gt;</code>.
     *
     * @return parameter id and browser (see description format).
     */
    public final String toString() {
        return new StringBuffer(32
                                ) .append(getId() )
                                  .append("/")
                                  .append(( (getBrowserDescriptor() == null)
                                              ?"<no browser>"
                                            : (getBrowserDescriptor().getId())))
                                  .toString();
    }

    /**
     * Returns if this <code>Object</code> is equals to the
     * <code>Object</code>.<br>
     * 2 GenericDesignParameter objects are matching if and only if their
     * ids are identical.
     *
     * @param o  <code>Object</code> to compare
     * @return <code>true</code> if this object is equals to the
     *         the given object.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object o) {
        if(o == null) {
          return false;
        }
        
        try {
            // Equality compares ids only. Parameters of different browsers with the same id are
            // equal.
            return (this.getId()).equals((((GenericDesignParameter) o).getId()));
        } catch(final ClassCastException claExEx) {
          //tested object is not a GenericDesignParameter object
          return false;
        }
    }

    /**
     * Returns hashCode for this object. To calculate this
     * <code>getId().hashCode()</code> is called.
     *
     * @return hashCode for this object.
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // hashCode uses the id only, like equals, so equal objects hash alike.
        return getId().hashCode();
    }
    
}

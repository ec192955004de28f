package com.torberel.portal.design;

/**
 * An ordered list of CSS declarations under one selector. Indexes passed to add and
 * deleteCssDeclaration refer to this order.
 */
public interface IPortalCssDeclarationSequence extends IPortalCssDeclaration {

	/**
	 * Gets the identifier of this sequence.
	 * 
	 * @return the hash code of this sequence as a String
	 */
	public String getId();

	/**
	 * Gets the CSS selector for this sequence.
	 * 
	 * @return a String containing a CSS selector
	 */
	public String getSelector();

	/**
	 * Sets the CSS selector for this sequence.
	 * 
	 * @param selector a String containing a CSS selector
	 */
	public void setSelector( String selector );

	/**
	 * Adds a declaration at the last position within this sequence.
	 * 
	 * @param declaration the IPortalCssDeclaration to add
	 */
	public void add( IPortalCssDeclaration declaration );

	/**
	 * Adds a declaration to this sequence at the index within the set of all
	 * invisible and uninvisible elements.
	 * 
	 * @param declaration the IPortalCssDeclaration to add
	 * @param index index position at which to add the Definition
	 */
	public void add( IPortalCssDeclaration declaration, int index );

	/**
	 * Deletes an IPortalCssDeclaration at the specified index position.
	 * If it is an IPortalCssDeclarationParameter instance it will be returned
	 * to the coresponding IPortalCssDeclarationParameterPool instance.
	 * 
	 * @param index index position at which to delete the IPortalCssDeclaration
	 * @return true if removal has been performed, false otherwise (e.g. no CssDeclaration
	 * is at given index position)
	 */
	public boolean deleteCssDeclaration( int index );

	/**
	 * Deletes an IPortalCssDeclaration specified by the passed DeclarationItem.
	 * If it is an IPortalCssDeclarationParameter instance it will be handled
	 * external and has to be returned to the coresponding
	 * IPortalCssDeclarationParameterPool instance.
	 * 
	 * @param declaration IPortalCssDeclaration to delete
	 * @return true if removal has been performed, false otherwise (e.g. given
	 * IPortalCssDeclaration is not in sequence)
	 */
	public boolean deleteCssDeclaration( IPortalCssDeclaration declaration );

	/**
	 * Gets the sequence's IPortalCssDeclarations.
	 * 
	 * @return an array representing the set of IPortalCssDeclaration elements
	 * as contained within this sequence.<br>
	 */
	public IPortalCssDeclaration[] getDeclarations();

	/**
	 * Gets the BrowserDescriptor of the sequence or null if sequence is
	 * not already assigned to a Designpart.
	 * @return BrowserDescriptor
	 */
	public IBrowserDescriptor getBrowserDescriptor();

	/**
	 * Gets the Designpart the sequence lies attached to.
	 * 
	 * @return the Designpart holding the sequence or <code>null</code> if the
	 * sequence is not part of any Designpart.
	 */
	public IPortalDesignpart getDesignpart();

	/**
	 * Gets all referencing sequences representing a mapping
	 * of all referencing sequences (including itself).
	 * Due to the technical gap between the Designparts and the parameterpool
	 * it is not possible to deliver the referencing sequences out of the
	 * pool.<br>
	 * The referenced instances can be used for instance for validation
	 * of the changes caused by the application of the sequence.
	 * The invocation of this method should not happen in a performance
	 * critical section of an application.
	 * 
	 * @return an array with IPortalCssDeclarationSequence instances of
	 * all IPortalDesignpart instances.
	 * @see com.torberel.portal.design.IPortalDesignpart
	 * @see com.torberel.portal.design.IPortalCssDeclarationSequence
	 * 
	 */
	public IPortalCssDeclarationSequence[] getAllReferencingSequences();

	/** 
	 * Gets the IPortalSubdesignpart to which the sequence belongs if sequence is part
	 * of a subdesignpart. 
	 * 
	 * @return array containing IPortalSubdesignPart entities if the sequence is part of a
	 * subdesignpart. If the sequence is not part of a subdesignpart, an empty
	 * array is returned (which is empty). PLEASE NOTE: a sequence is not necessarily part of
	 * a standard design part if it belongs to a subdesignpart. Usually this is the
	 * case when the subdesignpart is registered first. In the latter case, an
	 * IPortalDesignPart is created and filled with initial values for the standard
	 * design part only after the loading of a subdesignpart via the manifest file.
	 * IPortalCssDeclarationSequences created then only belong to the standard design
	 * part once that this has been created.
	 */
	public IPortalSubdesignpart[] getSubdesignparts();

	/**
	 * sets a from-design-version group
	 * @param fromVersion
	 */
	public void setFromVersion( final IPortalDesignVersionInfo fromVersion );


	/**
	 * Gets the set from-design-version group of a design part or null if no such
	 * version is set.
	 * 
	 * @return the from-design-version group of the design part or null if 
	 * no such version has been set
	 */
	public IPortalDesignVersionInfo getFromVersion();


	/**
	 * Sets a to-design-version group for this sequence. 
	 * 
	 * @param toVersion the design version objectof the to-design-version group
	 */
	public void setToVersion( final IPortalDesignVersionInfo toVersion );


	/**
	 * Gets the set to-design-version group of this the design part or null if no such
	 * version is set.
	 * 
	 * @return the to-design-version group of the design part or null if 
	 * no such version has been set
	 */
	public IPortalDesignVersionInfo getToVersion();

	/**
	 * Removes a a subdesignpart containing the sequence.
	 * 
	 * @param subdesignpart the subdesignpart to remove
	 * @return true if removal has been performed, false otherwise
	 */
	public boolean removeSubdesignpart( IPortalSubdesignpart subdesignpart );

	/**
	 * Adds a subdesignpart. A sequence can be part of more than one subdesignpart at a time.
	 * 
	 * @param subdesignpart the subdesignpart to add
	 */
	public void addSubdesignpart( IPortalSubdesignpart subdesignpart );


	/**
	 * Indicates whether the sequence is part of a subdesignpart.
	 * 
	 * @param subdesignpart the subdesignpart to check
	 * @return true if sequence is part of subdesignpart, false otherwise. 
	 */
	public boolean isContained( IPortalSubdesignpart subdesignpart );

}

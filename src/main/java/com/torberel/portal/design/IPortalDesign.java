package com.torberel.portal.design;

/**
 * A design document with a name, a visibility flag and version info.
 */
public interface IPortalDesign extends IPortalDesignDocument {


	/**
	 * Sets the display name of the design.
	 */
	public void setName( String name );

    public String getName();
	
	/**
	 * The value is reported back by getVisibility().
	 */
	public void setVisibility( boolean aVisibility );


	/**
	 * Returns the active-state of one design.
	 * 			
	 * @return true if a design is visible, false otherwise.
	 */
	public boolean getVisibility();
	/**
	 * Returns true if it is the Default design.
	 * 			
	 * @return true if a it is the default design!
	 */
	public boolean isDefaultDesign();
	
	

	/**
	 *  Returns the Id of this Designelement.
	 */
	public String getId();

	
	/**
	 * Returns if it is the SAPDesign. 
	 * @return true if it is the SAPDesign
	 */
	public boolean isSAPDesign( );

	/**
	 * Version info of this design.
	 */
	public IPortalDesignVersionInfo getVersion();

	
	
	/**
	 * Returns the default or design specifc value of the specified Setting.
	 * @param browserDescriptor
	 * @param portalImageKey
	 * @param designSpecifc
	 * @return String
	 */	
	public String getValue( IBrowserDescriptor browserDescriptor, String portalImageKey, boolean designSpecifc );


	
	/**
	 * Returns the design Info of the actual designInfo object
	 * @return IPortalDesignInfo
	 */
	public IPortalDesignInfo getDesignInfo(  );


}

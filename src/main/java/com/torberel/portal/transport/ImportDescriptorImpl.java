/*
 * Import descriptor that adds an overwrite mode to the basic object descriptor; the mode stays
 * null until setOverwriteMode is called.
 */
package com.torberel.portal.transport;

public class ImportDescriptorImpl
extends BasicObjectDescriptor
implements IImportDescriptor
{

	protected OverwriteMode overwriteMode;

	public ImportDescriptorImpl()
	{
		super();
	}
	
	public ImportDescriptorImpl(IObjectDescriptor aObjectDescriptor)
	{
		super(aObjectDescriptor);
	}
	
	public OverwriteMode getOverwriteMode()
	{
		return overwriteMode;
	}
	
	public void setOverwriteMode(OverwriteMode aOverwriteMode)
	{
		overwriteMode = aOverwriteMode;
	}

}

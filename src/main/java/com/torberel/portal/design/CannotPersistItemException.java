/*
 * Checked design exception for an insert or update that failed. Every constructor records whether
 * the failure happened in preview mode, and that flag stays fixed. A constructor may also record
 * the type and identifier of the affected object. Those two stay null unless a constructor or
 * setter supplies them, so a catcher can attach them after construction.
 */
package com.torberel.portal.design;

/**
 * thrown if execution of an insert or update method fails.<br>
 */

public class CannotPersistItemException extends DesignException {

	/**
	 * Final, so each of the six constructors must assign it; read back through previewMode().
	 */
	private final boolean preview;

	/**
	 * Null when the constructor used takes no object details and no setter has been called since.
	 */
	private String correspondingObjectId = null;
	private String correspondingObjectType = null;	
	
	public CannotPersistItemException(String message, boolean preview) {
		super(message);
		this.preview = preview;
	}

	public CannotPersistItemException(String message, String correspondingObjectType, String correspondingObjectId, boolean preview) {
		super(message);
		this.correspondingObjectType = correspondingObjectType;
		this.correspondingObjectId = correspondingObjectId;
		this.preview = preview;
	}

	public CannotPersistItemException(Throwable cause, boolean preview) {
		super(cause);
		this.preview = preview;
	}

	public CannotPersistItemException(Throwable cause, String correspondingObjectType, String correspondingObjectId, boolean preview) {
		super(cause);
		this.correspondingObjectType = correspondingObjectType;
		this.correspondingObjectId = correspondingObjectId;
		this.preview = preview;
	}

	public CannotPersistItemException(String message, Throwable cause, boolean preview) {
		super(message, cause);
		this.preview = preview;
	}
	
	public CannotPersistItemException(String message, Throwable cause, String correspondingObjectType, String correspondingObjectId, boolean preview) {
		super(message, cause);
		this.correspondingObjectId = correspondingObjectId;
		this.correspondingObjectType = correspondingObjectType;
		this.preview = preview;
	}

	public void setCorrespondingObjectId(String correspondingObjectId) {
		this.correspondingObjectId = correspondingObjectId;
	}
	public String getCorrespondingObjectId() {
		return correspondingObjectId;
	}

	public void setCorrespondingObjectType(String correspondingObjectType) {
		this.correspondingObjectType = correspondingObjectType;
	}
	public String getCorrespondingObjectType() {
		return correspondingObjectType;
	}	
	
	
	/**
	 * Returns the flag given at construction; unlike the object details it has no setter.
	 */
	public boolean previewMode() {
		return preview;
	}

}

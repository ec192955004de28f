/*
 * Base for stylesheet nodes that holds their owning stylesheet and parent element; only this
 * package can set the owner.
 */
package com.torberel.portal.css.stylesheet;

public abstract class StyleSheetElementImpl
	implements IStyleSheetElement {

	private ICSSStyleSheet ownerDocument = null;

	private IStyleSheetElement parentElement;

	public IStyleSheetElement getParentElement() {
		return parentElement;
	}
	
	public ICSSStyleSheet getOwnerStyleSheet() {
		return ownerDocument;
	}

	public final void setParentElement( IStyleSheetElement parentElement ) {
		this.parentElement = parentElement;
	}

	/**
	 * Always permits changes here; subclasses can override it.
	 */
	protected boolean checkModificationAllowed() {
		return true;
	}

	final void setOwnerStyleSheet( ICSSStyleSheet ownerDocument ) {
		this.ownerDocument = ownerDocument;
	}
}

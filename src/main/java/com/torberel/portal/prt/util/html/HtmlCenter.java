/*
 * Builds a center element with the identifiable container's default behavior.
 */
package com.torberel.portal.prt.util.html;

public class HtmlCenter  extends HtmlContainerIdentifiable
{
	
	public HtmlCenter(){
	    this.setTag("center");
	}
	
}

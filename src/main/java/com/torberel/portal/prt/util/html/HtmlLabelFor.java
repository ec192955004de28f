package com.torberel.portal.prt.util.html;

/**
 * A specialized single part element that implements the 'label' html 
 * tag. This tag is used in conjunction with the 'id' tag of 
 * an input element
 * 
 */
public class HtmlLabelFor extends HtmlSinglePartElement {

	/**
	 * Renders a label tag. Its attributes come from the superclass.
	 */
	public HtmlLabelFor() {
		setTag("label");
	}

}

package com.torberel.portal.prt.util.html;

/**
 * <B>Plugin Runtime (internal):</B><br>
 * This input's visual apperance is that of a button.<br>
 * Upon clicking, the form is reset.<br>
 * <br>
  */
public class HtmlResetInput extends HtmlInput {

	/**
	 * A reset input has no extra attributes, so getSpecificProperties returns an empty string.
	 */
	public HtmlResetInput() {
		setType(InputType.RESET);
	}
	/**
	 * @return the specific properties for this input type
	 */
	public String getSpecificProperties() {
		// Must not return null, because the result is appended directly into the output.
		return "";
	}

}

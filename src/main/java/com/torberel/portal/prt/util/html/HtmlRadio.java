package com.torberel.portal.prt.util.html;

/**
 * <B>Plugin Runtime (internal):</B><br>
 * HtmlRadio refines an HtmlInput that is of type radio. <br>
 * It is usefull for letting the user choose only one option from a list.<br>
 * <br>
 * Note:<br>
 * Obiously the HtmlInput refined by the HtmlRadio object should be different <br>
 * than the ones from other HtmlRadio objects if you don't want to mix the content<br>
 * of the input elements.
 * <br>
 */
public class HtmlRadio extends HtmlInput {
	/**
	 * Constructor.<br>
	 * @param name The name of the input element
	 * @param value A value to be sent to the server on form submission
	 * @param classId The classid to be applied to the input element
	 */
	public HtmlRadio(String name, String value, String classId) {
		// The type is set first because the other setters do not depend on it and the type must be
		// present for every radio.
		setType(InputType.RADIO);
		setName(name);
		setValue(value);
		setClass(classId);
	}

	/**
	 * Constructor.
	 */
	public HtmlRadio() {
		setType(InputType.RADIO);
	}

	/**
	 * Returns the input element's specific properties
	 */
	public String getSpecificProperties() {
		// Only the checked state is specific to a radio button. An unchecked radio contributes
		// nothing.
		StringBuffer strbuf = new StringBuffer();
		if (isThreadXHTMLCompliant()) {
			if (m_checked)
				strbuf.append(" checked=\"checked\" ");
		} else {
			if (m_checked)
				strbuf.append(" CHECKED ");
		}
		return strbuf.toString();
	}

	// Attributes
	protected boolean m_checked = false;

	// Accessors
	/**
	 * Retrieves the checked attribute of the element
	 * @return The checked attribute's value
	 */
	public boolean getChecked() {
		return m_checked;
	}
	/**
	 * Sets the checked attribute 
	 * @param v TRUE if the the input is to be checked. <br>
	 *        FALSE otherwise
	 */
	public void setChecked(boolean v) {
		m_checked = v;
	}
}

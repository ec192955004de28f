/*
 * Builds a checkbox input whose checked state is written as extra attribute text, in the form
 * chosen by the current thread's XHTML setting.
 */
package com.torberel.portal.prt.util.html;

/** Check box element represented by the tag <input .... >
 */
public class HtmlCheckBox extends HtmlInput {

    public HtmlCheckBox(String name, String initialValue, String classId) {

        this.setType(InputType.CHECKBOX);
        this.setName(name);
        this.setValue(initialValue);
        this.setClass(classId);
    }

    public HtmlCheckBox() {

        this.setType(InputType.CHECKBOX);
    }

    public String getSpecificProperties() {
        StringBuffer strbuf = new StringBuffer();
        // An unchecked box yields an empty string; a checked box gives checked="checked" under
        // XHTML and CHECKED otherwise, each padded with spaces.
        if (m_checked) {
        	if(isThreadXHTMLCompliant()) {
        		strbuf.append(" checked=\"checked\" ");
        	} else {
        		strbuf.append(" CHECKED ");
        	}
        }
        return strbuf.toString();
    }

    public boolean getChecked() {
        return m_checked;
    }

    public void setChecked(boolean v) {
        m_checked = v;
    }

    protected boolean m_checked = false;
}

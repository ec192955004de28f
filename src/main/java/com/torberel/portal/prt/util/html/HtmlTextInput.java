package com.torberel.portal.prt.util.html;

/**
 * This HTML object represents an input field of type "text".
 * A text input field is usually used to receive texti input from
 * the user and send it to the server via a form mechanism.
 *
 */
public class HtmlTextInput extends HtmlInput  {

    public HtmlTextInput() {
        super();
        setType(HtmlInput.InputType.TEXT);
    }

    /**
     * Name, value and class are set after the type, so the field is fully configured in one call.
     */
    public HtmlTextInput(String name, String initialValue, String classId) {
        super();
        setType(HtmlInput.InputType.TEXT);
        this.setName(name);
        this.setValue(initialValue);
        this.setClass(classId);
    }

    public String getSpecificProperties() {
        StringBuffer strbuf = new StringBuffer();
        // For size 20 and maxlength 50, XHTML gives quoted lowercase size="20" maxlength="50",
        // while HTML gives unquoted uppercase SIZE=20 MAXLENGTH=50.
        if (isThreadXHTMLCompliant()) {
            // Size is a String, so null means unset; any non-null value, even an empty one, is
            // written.
            if (m_size != null){
                strbuf.append(" size=\"").append(m_size).append("\" ");
            }
            // MaxLength 0 means unset and writes no attribute; negative values are still written.
            if (m_maxLength != 0){
                strbuf.append(" maxlength=\"").append(m_maxLength).append("\" ");
            }

        }
        else {
            if (m_size != null){
                strbuf.append(" SIZE=").append(m_size).append(" ");
            }
            if (m_maxLength != 0){
                strbuf.append(" MAXLENGTH=").append(m_maxLength).append(" ");
            }

        }
        // Each attribute carries its own surrounding spaces, so the result is empty when neither
        // value is set.
        return (strbuf.toString());
    }

    /**
     * Physical size of the text input field.
     * This doesn't determine how many characters are stored which is set in maxLength.
     * The size value only sets how much space in pixels is reserved.
     */
    protected String m_size = null;

    /**
     * Gets the physical size of the text input field.
     * This doesn't determine how many characters are stored which is set in maxLength.
     * The size value only sets how much space in pixels is reserved.
     *
     * @return The physical size
     */
    public String getSize() {
        return m_size;
    }

    /**
     * Sets the physical size of the text input field.
     * This doesn't determine how many characters are stored which is set in maxLength.
     * The size value only sets how much space in pixels is reserved.
     *
     * @param v The physical size
     */
    public void setSize(String v) {
        this.m_size = v;
    }

    /**
     * Sets the physical size of the text input field.
     * This doesn't determine how many characters are stored which is set in maxLength.
     * The size value only sets how much space in pixels is reserved.
     *
     * @param v The physical size
     */
    public void setSize(int v) {
        // Stores the number as text, so 30 becomes "30"; both overloads share the same field.
        this.m_size = String.valueOf(v);
    }


    /**
     * Maximum number of input characters. Applies only for text and password.
     * Because the size value only sets how much space in pixels is reserved to display the text,
     * it doesn't limitate the values received to only this value.
     */
    protected int m_maxLength = 0;

    /**
     * Gets the maximum number of input characters. Applies only for HtmlInput.InputType.TEXT and HtmlInput.InputType.PASSWORD.
     * Because the size value only sets how much space in pixels is reserved to display the text,
     * it doesn't limitate the values received to only this value.
     *
     * @return The maximum number of input characters
     */
    public int getMaxLength() {
        return m_maxLength;
    }

    /**
     * Sets the maximum number of input characters. Applies only for HtmlInput.InputType.TEXT and HtmlInput.InputType.PASSWORD.
     * Because the size value only sets how much space in pixels is reserved to display the text,
     * it doesn't limitate the values received to only this value.
     *
     * @param v The maximum number of input characters
     */
    public void setMaxLength(int v) {
        this.m_maxLength = v;
    }

}

package com.torberel.portal.prt.util.html;

/**
 * Hidden Input field in HTML. 
 * After creating the Input element the properties must be set
 * according to the ones specified in HtmlInput. This includes name, value, class etc. 
 * 
 *
 * <p><b>Example:</b><br>
 * Create a hidden input field to give more information like a page URL
 * the element. e.g.
 * <p><code><pre>
 *			String formUrl = m_app.getAbsoluteCurrentPageIdURL();
 *			htmlForm.addElement(new HtmlHiddenInput().setValue(formUrl).setName("pt_page_url"));
 * </pre></code></p>
 *
*/
public class HtmlHiddenInput
  extends HtmlInput {
  /**
   * Create a new hidden input field. Set the type attribute to HtmlInput.HIDDEN 
   * in the initialization phase. This functionality is already provided in the 
   * class *HtmlHiddenInput*
   */
  public HtmlHiddenInput() {
    // The "input" element is of the hidden input type
    setType(InputType.HIDDEN);
  }

  /**
   * This method can be used to retrieve specific properties of HtmlHiddenInput
   *
   * @return String
   */
  public String getSpecificProperties() {
    // A hidden input contributes no extra properties, so an empty string is returned.
    return "";
  }


}

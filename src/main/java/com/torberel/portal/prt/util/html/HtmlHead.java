package com.torberel.portal.prt.util.html;

/**
 * The HTML <code>&lt;head.../&gt;</code> tag.
 * <p>
 * All HTML pages begin with a <code>&lt;head&gt;</code> tag which
 * marks the following information as information for the web browser and not
 * for the user.
 * The standard includes several tags for the document head
 * (<code>&lt;title&gt;</code>, <code>&lt;meta&gt;</code>,
 * <code>&lt;base&gt;</code>, <code>&lt;link=</code>, and
 * <code>&lt;style&gt;</code>, and <code>&lt;script&gt;</code>). These tags
 * are defined in separate classes.
 *
 * <!-- / <b>Restrictions</b><br>Contains <code>HtmlSimpleTag</code>, <code>HtmlLink</code>, <code>HtmlStyleSheet</code>, <code>HtmlScript</code> elements.<br> -->
 *
 * <p><b>Example</b></p>
 *
 * <p><code>
 *					<pre>
 * HtmlPage thePage = new HtmlPage();
 * ...
 * HtmlHead pageHead = (HtmlHead)thePage.getHead();
 * HtmlTitle headTitle = new HtmlTitle("The title of the document");
 * pageHead.addElement(headTitle);
 * HtmlMeta headDescription = new HtmlMeta("description", ThePageDescription);
 * pageHead.addElement(headDescription);
 *					</pre>
 * </code></p>
 *
 * <p> The above example creates the
 * HTML code (in the document head):</p>
 *
 * <p><code><pre>
 * &lt;title&gt;The title of the document&lt;/title&gt;
 * &lt;meta  name="description" content="The description text..."/&gt;
 * </PRE></code>
 *
 * <p>
 * The PORSITE prt library contains classes for the top <code>&lt;title&gt;</code>,
 * <code>&lt;meta&gt;</code>, <code>&lt;base&gt;</code>, <code>&lt;link&gt;</code>
 * elements of the head section.
 * All other tags which may be included in the head can be created with a 
 * <code>HtmlSimpleTag</code> element.
 */

public class HtmlHead
    extends HtmlContainerIdentifiableWithUniqueManager
{
    protected HtmlScript m_scriptArea;
    protected HtmlScriptManager m_scManager;
    /**
     * Create a <code>&lt;head&gt;</code> tag of HTML pages.
     */
    public HtmlHead()
    {
        super();
        setTag("head");
    }


	/**
	* Get the Script area, creating it on first use.
	*
	* @return HtmlScript area
	*/
    public HtmlScript getScriptArea()
	{
		// Lazy creation: the first call to either getter adds a script element to the head, so
		// merely reading it changes the output.
		if(m_scriptArea == null){
			createScriptArea();
		}
		return m_scriptArea;
    }

	/**
	* Set a new Script area
	*
	* @param  v a new Script area.
	*/

	public void setScriptArea(HtmlScript v)
	{
		m_scriptArea = v;
	}


	/**
	 * Get the Script manager which is used to create and handle the script code 
	 * in the type safe way.
	 * This script manager is included within the script area of the head.
	 * With this manage it is possible to handle the java script in the 
	 * unique window of the multiframe. E.g. the dialog listeners for 
	 * this dialog can get only one instance of methods like onSubmit() 
	 * onUnload() in java script can be hold for a dialog
	 *
	 * @return HtmlScriptManager area
	 */
	public HtmlScriptManager getScriptManager()
	{
		// Checks the script area, not the manager, so a manager cleared through
		// setScriptManager(null) stays null while an area exists.
		if(m_scriptArea == null){
			createScriptArea();
		}
		return m_scManager;
	}

	/**
	 * Set a new Script Manager.
	 *
	 * @param  v a new Script Manager.
	 */

	public void setScriptManager(HtmlScriptManager v){
		m_scManager = v;
	}


	/**
	 * Create a script area and a script manager.
	 */

	protected void createScriptArea(){
		// Creates the area and the manager together and nests the manager inside the area; the
		// head owns both through addElement.
		m_scriptArea = new HtmlScript();
		addElement(m_scriptArea);
		m_scManager = new HtmlScriptManager();
		m_scriptArea.addElement(m_scManager);
	}
}

package com.torberel.portal.prt.util.html;

public abstract class HtmlBase extends HtmlAttributeContainer {

	protected HtmlBase() {

	}

	private String m_tag = "";
	/** Does this tag have a "real" html tag or does it simply output properties */
	protected boolean m_hasTag = false;

	public boolean hasTag() {
		return m_hasTag;
	}

	/** Returns the tag to be used for this item. */
	public String getTag() {
		return m_tag;
	}

	/** Sets the tag for this item. */
	public void setTag(String tagname) {
		if (tagname != null) {
			m_tag = tagname;
			if (tagname.equals(""))
				m_hasTag = false;
			else
				m_hasTag = true;
		} else
			m_hasTag = false;
	}

	private boolean m_requireClosingTag = true;

	/**
	 * Sets the requirement for a VALID closing tag.
	 * 
	 * @param requireOrNot
	 *            true to require it
	 */
	public void requireClosingTag(boolean requireOrNot) {
		this.m_requireClosingTag = requireOrNot;
	}

	/**
	 * Does this object require a closing tag?
	 * 
	 * @return true if so, false if not.
	 */
	public boolean requireClosingTag() {
		return m_requireClosingTag;
	}

	public void setClass(String element_class) {
		this.addAttribute("class", element_class);
	}

	public void setStyle(String styleStatement) {
		this.addAttribute("style", styleStatement);
	}

}

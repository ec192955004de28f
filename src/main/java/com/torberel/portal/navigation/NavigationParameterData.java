package com.torberel.portal.navigation;

/**
 *
 * POJO class to hold navigation data for given parameters. 
 */
public class NavigationParameterData
{
	
	/**
	 *  The value of this parameter, it may be plain text or in future will also hold values like piped lists etc.
	 */
	private String value;
	
	/**
	 * Whether this parameter was sent via POST instead of GET.
	 */
	private boolean isPost;
	
	/**
	 * Constructs a navigated parameter data with the given data.
	 */
	public NavigationParameterData(String value, boolean isPost)
	{
		// Stores the value as given. A null value is accepted and returned unchanged by getValue.
		this.value = value;
		this.isPost = isPost;
	}
	
	
	/**
	 * Constructs a navigated parameter data with a given set of data and assumes this parameter was sent via GET.
	 * @param value
	 */
	public NavigationParameterData(String value)
	{
		// isPost keeps its default false, so this value counts as sent via GET.
		this.value = value;
	}
	
	/**
	 * Whether this parameter was sent via POST instead of GET.
	 */
	public boolean isPost() {
		return isPost;
	}
	/**
	 * Sets whether this parameter was sent via POST instead of GET.
	 * @param isPost
	 */
	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}
	
	/**
	 *  Returns the value of this parameter, it may be plain text or in future will also hold values like piped lists etc.
	 */
	public String getValue() {
		return value;
	}

    /**
     *  Sets the value of this behind the relevant parameter. For now it may be plain text or in future will also hold values like piped lists etc.
     * @param value
     */
	public void setValue(String value) {
		this.value = value;
	}
	
}

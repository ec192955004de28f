package com.torberel.portal.css.stylesheet;

public class CSSCommentImpl extends CSSUnknownRuleImpl implements ICSSComment
{
    
    CSSCommentImpl()
    {
	this(null);
    }
    
    
    CSSCommentImpl( String comment )
    {
	setComment(comment);
    }
    
    
    
    public void setCssText(String cssText)
    {
	String myCssText;
	if(cssText != null)
	    myCssText = cssText.trim();
	else
	    myCssText = new String();
	// Null input has become an empty string by now and fails this check with a SyntaxException.
	if( myCssText.trim().startsWith("/*") == false )
	    throw new SyntaxException("The cssText doesn't start with \"/*\". This is required for valid comments.");
	if( myCssText.trim().endsWith("*/") == false )
	    throw new SyntaxException("The cssText doesn't end with \"*/\". This is required for valid comments.");
	myCssText = myCssText.substring( myCssText.indexOf("/*") + "/*".length(),
	  myCssText.lastIndexOf("*/"));
	setComment(myCssText.trim());
    }
    
    
    public String getCssText()
    {
	return getOwnerStyleSheet().getSerializer().accept((ICSSComment)this);
    }
    
    
    /**
     * Null is ignored and the previous comment is kept; a nested delimiter throws from
     * validateComment instead of returning false, so the comment stays unchanged.
     */
    public final void setComment(String comment)
    {
	if(comment != null)
	    if( validateComment(comment) == true )
		this.comment = comment;
    }
    
    
    public String getComment()
    {
	return comment;
    }
    
    
    public String toString()
    {
	return getCssText();
    }
    

    private boolean validateComment(String comment)
    {
	if(comment.indexOf("/*") > -1) throw new SyntaxException("The comment contains \"/*\". This character sequenz is not allowed within comments.");
	else if(comment.indexOf("*/") > -1) throw new SyntaxException("The comment contains \"*/\". This character sequenz is not allowed within comments.");
	else return true;
    }
    
    
    
    
    
    /**
     * Holds ICssConstants.EMPTY_STRING until a non-null, valid comment is set.
     */
    private String comment = ICssConstants.EMPTY_STRING;

}

package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Base for all rules; parent links are not kept, and equality is object identity.
 */
public abstract class CSSRuleImpl extends CommentHandler implements ICSSRule
{
    /**
     * Not supported by this implementation; always returns <code>null</code>.
     */
    public CSSRule getParentRule()
    {
	return null;
    }
    
    /**
     * Not supported by this implementation; always returns <code>null</code>.
     */
    public CSSStyleSheet getParentStyleSheet()
    {
	return null;
    }
    
    
    public abstract short getType();
    
    
    /**
     * Uses the identity comparison of <code>Object</code>; final so that subclasses keep it.
     */
    public final boolean equals( Object otherObject )
    {
	return super.equals(otherObject);
    }
    
    
    /**
     * Returns the index of first occurence of <code>pattern</code> within <code>text</code>.
     * If <code>pattern</code> doesn't occure exactly one time, a <code>StyleSheetException</code> is thrown.
     */
    protected int getIndex( String pattern, String text)
    {
	int index = -1;
	// Equal first and last positions mean the pattern occurs at most once; absence still gives -1
	// and throws.
	if(text.indexOf(pattern) == text.lastIndexOf(pattern))    
	    index = text.indexOf(pattern);
	if(index == -1) throw new StyleSheetException((short)0, "Unable to parse string \""+text+"\". Character \""+pattern+"\" not found or more than one times found.");
	return index;
    }
    
    
    /**
     * Tests whether the given string contains the pattern.
     */
    protected boolean containsPattern( String pattern, String text)
    {
	return ((text.indexOf(pattern) != -1));
    }
    
}

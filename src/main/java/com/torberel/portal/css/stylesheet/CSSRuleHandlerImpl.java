/*
 * Keeps an ordered list of CSS rules in a Vector, with two inner trackers that enforce CSS
 * ordering. Text insertion picks a rule kind from the leading keyword, creates it from the owner
 * sheet, parses the text into it and calls the object overload. That overload adds the rule first,
 * then lets CharsetRulePointer and ImportRulePointer check and update their positions, removing
 * the rule again if either throws. Deletion removes the rule and then shifts both trackers.
 * getCssRules returns a view that reads through to item and getLength.
 */
package com.torberel.portal.css.stylesheet;

import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

public class CSSRuleHandlerImpl implements ICSSRuleHandler
{
    
    CSSRuleHandlerImpl( ICSSStyleSheet ownerStyleSheet )
    {
	this.ownerStyleSheet = ownerStyleSheet;
    }
    
    

    public int insertRule(String rule, int index)
    {
	String ruleText = rule.trim();
	ICSSRule newRule = null;
	
	// Only text starting with @charset, or text with no leading @, gets a rule object created
	// here.
	if( ruleText.startsWith("@") == true )
	{
	    if( ruleText.startsWith("@charset") == true )
		newRule = ownerStyleSheet.createCSSCharsetRule();
	    else if( ruleText.startsWith("@import") == true )
		newRule = null;
	    else if( ruleText.startsWith("@font-face") == true )
		newRule = null;
	    else if( ruleText.startsWith("@media") == true )
		newRule = null;
	    else if( ruleText.startsWith("@page") == true )
		newRule = null;
	}
	else newRule = ownerStyleSheet.createStyleRule();
	
	newRule.setCssText(ruleText);
	return insertRule(newRule, index);
    }
    
    
    
    public synchronized int insertRule( ICSSRule rule, int index)
    {
	// An index past the end is clamped to an append: index 10 on a list of 3 rules becomes 3.
	if(index > cssRules.size())
	    index = cssRules.size();
	try
	{ cssRules.add(index, rule); }
	catch( ArrayIndexOutOfBoundsException ex )
	{
	    throw new StyleSheetException(StyleSheetException.INDEX_SIZE_ERR, "Index was out of range.");
	}
	// Pointer updates run after the add; a rejected ordering removes the rule again before
	// throwing.
	try
	{
	    charsetRulePointer.insert(rule, index);
	    importRulePointer.insert(rule, index);
	}
	catch( StyleSheetException ex )
	{
	    cssRules.remove(index);
	    throw ex;
	}
	return index;
    }
    
    
    
    /**
     * Synchronized like insertRule, so the list and both trackers change together under the
     * handler's lock.
     */
    public synchronized void deleteRule(int index)
    {
	try
	{ cssRules.remove(index); }
	catch( ArrayIndexOutOfBoundsException ex )
	{
	    throw new StyleSheetException(StyleSheetException.INDEX_SIZE_ERR, "There is no rule at position "+index+".");
	}
	// The trackers shift after the removal so their positions match the shortened list.
	charsetRulePointer.delete(index);
	importRulePointer.delete(index);
    }
    

    public CSSRuleList getCssRules()
    {
	// The view keeps no copy, so it reflects later inserts and deletes.
	return new CSSRuleList()
	{
	    public CSSRule item(int index)
	    {
		return CSSRuleHandlerImpl.this.item(index);
	    }
	    
	    public int getLength()
	    {
		return CSSRuleHandlerImpl.this.getLength();
	    }
	};
    }
    
    
    public int getLength()
    {
        // trimToSize only drops spare capacity; the count is unaffected.
        cssRules.trimToSize();
	return cssRules.size();
    }
    
    
    public ICSSRule item( int index )
    {
	ICSSRule rule = null;

	cssRules.trimToSize();
	// An out-of-range index yields null instead of an exception.
	try
	{ rule = (ICSSRule)cssRules.elementAt(index); }
	catch( ArrayIndexOutOfBoundsException ex)
	{  /* Return null if given index is unsupported. */  }
	return rule;
    }
    
    
    
    /**
     * Raw Vector with initial capacity 100 that grows as rules are added.
     */
    private Vector cssRules = new Vector(100);
    private ICSSStyleSheet ownerStyleSheet;
    private CharsetRulePointer charsetRulePointer = new CharsetRulePointer();
    private ImportRulePointer importRulePointer = new ImportRulePointer();
    
    
    
    /**
     * Tracks the position of the single charset rule, with -1 meaning there is none.
     */
    private class CharsetRulePointer
    {
	private int charsetRulePointer = -1;
	
	int getCharsetRulePointer()
	{
	    return charsetRulePointer;
	}
	
	void insert( ICSSRule rule, int index )
	{
	    // A charset rule is accepted only if none exists yet and every rule before index is of a
	    // type not in the list below, such as an unknown rule.
	    if(rule.getType() == CSSRule.CHARSET_RULE)
	    {
		if(charsetRulePointer != -1) throw new StyleSheetException(StyleSheetException.HIERARCHY_REQUEST_ERR, "There is only one charset statement allowed in a stylesheet.");
		else
		{
		    for(int i = 0; i < index; i ++)
		    {
			int type = item(i).getType();
			if(type == CSSRule.STYLE_RULE || type == CSSRule.FONT_FACE_RULE ||
			    type == CSSRule.IMPORT_RULE || type == CSSRule.MEDIA_RULE ||
			    type == CSSRule.PAGE_RULE || type == CSSRule.CHARSET_RULE)
			    throw new StyleSheetException(StyleSheetException.HIERARCHY_REQUEST_ERR, "There are no other rules allowed before the charset statement.");
		    }
		    charsetRulePointer = index;
		}
	    }
	    else if ( index <= charsetRulePointer )
	    {
		int type = rule.getType();
		if(type == CSSRule.STYLE_RULE || type == CSSRule.FONT_FACE_RULE ||
		    type == CSSRule.IMPORT_RULE || type == CSSRule.MEDIA_RULE ||
		    type == CSSRule.PAGE_RULE || type == CSSRule.CHARSET_RULE)
		    throw new StyleSheetException(StyleSheetException.HIERARCHY_REQUEST_ERR, "It is not allowed to insert a rule before the charset rule.");
		else
		{
		    charsetRulePointer ++;
		}
	    }
	}
	
	/**
	 * Deleting the charset clears the position; deleting a rule before it moves it up one, e.g.
	 * from 3 to 2.
	 */
	void delete( int index )
	{
	    if( index == charsetRulePointer )
		charsetRulePointer = -1;
	    if( index < charsetRulePointer )
		charsetRulePointer --;
	}
    }
    
    
    
    
    /**
     * Tracks the first and last positions of the import block, both -1 when there are no imports.
     */
    private class ImportRulePointer
    {
	private int firstImportRulePointer = -1;
	private int lastImportRulePointer = -1;
	
	void incrementPointer()
	{
	    // With no imports, both positions stay -1.
	    if( firstImportRulePointer >= 0 )
	    {
	        firstImportRulePointer ++;
	        lastImportRulePointer ++;
	    }
	}
	
	
	void decrementPointer()
	{
	    // Reached only for deletions below the first import, so the first position is then at
	    // least 1.
	    if( firstImportRulePointer > 0 )
	    {
		firstImportRulePointer --;
		lastImportRulePointer --;
	    }
	}
	
	
	void insert( ICSSRule rule, int index )
	{
	    if(rule.getType() == CSSRule.IMPORT_RULE)
	    {
		// An import may come after charset, import and unlisted rule types, but not after style,
		// font-face, media or page rules.
		for(int i = 0; i < index; i ++)
		{
		    int type = item(i).getType();
		    if(type == CSSRule.STYLE_RULE || type == CSSRule.FONT_FACE_RULE ||
			type == CSSRule.MEDIA_RULE ||	type == CSSRule.PAGE_RULE )
			throw new StyleSheetException(StyleSheetException.HIERARCHY_REQUEST_ERR, "There are no other rules allowed before the charset statement.");
		}
		
		if(firstImportRulePointer == -1) // first import was added to the stylesheet
		{
		    firstImportRulePointer = index;
		    lastImportRulePointer = index;
		}
		else if(firstImportRulePointer > index)  // import inserted before the current first import
		{
		    firstImportRulePointer = index;
		}
		else if(lastImportRulePointer < index)  // import inserted after the current last import
		{
		    lastImportRulePointer = index;
		}
		else // lastImportRulePointer must be increased
		    lastImportRulePointer ++;
		
	    }
	    else if ( index <= lastImportRulePointer )
	    {
		// A non-import inserted at or before the last import: the listed kinds are rejected, and
		// other kinds shift the tracked block by one.
		int type = rule.getType();
		if(type == CSSRule.STYLE_RULE || type == CSSRule.FONT_FACE_RULE ||
		    type == CSSRule.MEDIA_RULE || type == CSSRule.PAGE_RULE )
		    throw new StyleSheetException(StyleSheetException.HIERARCHY_REQUEST_ERR, "There are only comments and one charset rule allowed before the last import rule. The rule that should be inserted was: "+rule.getCssText());
		else // index is less than or equal to lastImportRulePointer
		    incrementPointer();
	    }
	}
	
	/**
	 * Deleting below the block shifts it up: imports at 2..4, delete 0, now 1..3. Deleting inside
	 * the block shrinks it from the end: 2..4, delete 3, now 2..3. Deleting its only import clears
	 * both positions.
	 */
	void delete( int index )
	{
	    if( index < firstImportRulePointer )
	    {
		decrementPointer();
	    }
	    else if ( index >= firstImportRulePointer )
	    {
	        if ( index <= lastImportRulePointer )
	        {
		    if( firstImportRulePointer == lastImportRulePointer )
		    {
			lastImportRulePointer = -1;
			firstImportRulePointer = -1;
		    }
		    else lastImportRulePointer --;
		}
	    }
	}
    }
}

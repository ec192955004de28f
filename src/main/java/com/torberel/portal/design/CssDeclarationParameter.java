package com.torberel.portal.design;

import com.torberel.portal.design.design.Design;
import com.torberel.portal.design.design.DesignParameter;
import com.torberel.portal.design.designpart.DesignpartManager;
import com.torberel.portal.design.util.CriticalStringEliminator;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Implements the IPortalCssDeclarationParameter interface and represents
 * a standard type of parameter specified by a css property and a css value.
 * CssDeclarationParameter is the abstract base class for all server type 
 * implementations.
 *
 * @see com.torberel.portal.design.IPortalCssDeclarationParameter
 *
 */
public abstract class CssDeclarationParameter extends CssDeclaration 
implements IPortalCssDeclarationParameter {
	
    /**
     * The old marker string standing for an empty value.
     */
    private static final String CSS_OLD_DEFAULT_STRING =
        CriticalStringEliminator.getOldDefaultString();
        
    /**
     * The current marker string standing for an empty value.
     */
    private static final String CSS_DEFAULT_STRING =
        CriticalStringEliminator.getNewDefaultString();
        
        
	/**
	 * Items for parameter specification.
	 */
	private IPortalCssValueParameter valueParam = null;
    /**
     * Owner and context are never null; their setters replace null with an empty string.
     */
    private String owner = new String();
    private String context = new String();
    private EditabilityLevel editabilityLevel = EditabilityLevel.UNKNOWN;
    /**
     * Required: the constructor rejects null, and setModified and all text lookups depend on it.
     */
    private final DataManager dataManager;
    /**
     * The value "-1" turns off text handling for names and descriptions.
     */
    private final String mInternalId;
    
    
    /**
     * Initializes a CssDeclarationParameter object for image parameters.
     */
    public static final CssDeclarationImageParameter createCssDeclarationImageParameter(
        String id,
        String internalId, 
        IBrowserDescriptor browser, 
        String designpartId,
        DataManager dataManager, 
        CssProperty cssProperty) {
        // The cast throws ClassCastException unless the property is an ImageCssProperty.
        return new CssDeclarationPortalImageParameter(
            id,
            internalId, 
            browser, 
            designpartId, 
            dataManager, 
            (ImageCssProperty)cssProperty);
    }


    /**
     * Initializes a CssDeclarationParameter object for text parameters.
     */
    public static final CssDeclarationParameter createCssDeclarationTextParameter(
        String id,
        String internalId, 
        IBrowserDescriptor browser, 
        DataManager dataManager, 
        String cssProperty) {
        // Unlike the image factory, this takes the property as a plain string.
        return new CssDeclarationTextParameter(
            id,
            internalId, 
            browser, 
            cssProperty,
            dataManager);
    }


    /**
     * Constructs a CssDeclarationParameter object.
     *
     * @param    id                        the ID of this database entry
     * @param    internalId                the internal ID of this constructed 
     *                                     value item
     * @param    browser                   the browser descriptor that this parameter 
     *                                     belongs to
     * @param    cssProperty               the property to be set by the
     *                                     this parameter
     * @param    dataManager               the DataManager handling this instance
     * @precondition
     */
    protected CssDeclarationParameter(
        String id,
        String internalId, 
        IBrowserDescriptor browser, 
        String cssProperty,
        DataManager dataManager) {
        // The property is validated in the super constructor before internalId and dataManager are
        // checked.
        super (browser, id, cssProperty);
        
        // An empty id is rejected because it keys the text manager lookups.
        if (internalId == null || internalId.length() == 0)
            throw new IllegalArgumentException(
                "Invalid internal id: \"" + internalId + "\".");
            
        this.mInternalId = internalId;
        
        if (dataManager == null)
            throw new IllegalArgumentException(
                "dataManager must not be null.");
        
        this.dataManager = dataManager;
    }


    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationParameter#addDependantParameter
     */
    public void setReference(IPortalCssValueParameter valueParam) {
        // A non-empty default value and a reference are mutually exclusive: a parameter with its
        // own default cannot become dependent.
        String defaultValue = getDefaultCssValue().toString();
        
        // getDefaultCssValue wraps the stored value, which is never null, so only the length check
        // matters here.
        if (defaultValue != null && defaultValue.length() > 0)
            throw new DefaultValueExistsException(
                "Cannot register declaration parameter \"" + getId() + "/" +
                getBrowserDescriptor().getId() +
                "\" as dependant parameter, because it has a default value.");

        this.valueParam = valueParam;
    }


    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationParameter#removeDependantParameter
     */
    public void resetReference() {
        // Only clears this side; the value parameter's list of dependants is not changed here.
        valueParam = null;
    }


    /**
     * Returns the referenced value parameter, or null if there is none.
     */
    public IPortalCssValueParameter getReference() {
        return valueParam;
    }


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#setName
	 */
	public final void setName(String name) {
        // With text handling off, writes are silently ignored.
        if (!textHandlingActive())
            return;
            
        try {
        	getDataManager().getTextManager().setName (getInternalId(), name);
        } 
        catch (IOException ex) {
            throw new PortalDesignException (
                "An exception was caught while initializing an " + 
                "internal representation of name text resources", ex);
		}
	}
	
	
	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#deleteName
	 */
	public final void deleteName() {
        if (!textHandlingActive())
            return;
            
        try {
        	getDataManager().getTextManager().deleteName(getInternalId());
        } 
        catch (IOException ex) {
            throw new PortalDesignException (
                "An exception was caught while initializing an " + 
                "internal representation of name text resources", ex);
		}
	}
	

    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getName
     */
    public final String getName() {
        // With text handling off, the id serves as the name.
        if (!textHandlingActive())
            return getId();
                
        String nameText = null;

        try {
            nameText = getDataManager().getTextManager().getName(getInternalId());
        }
        catch (IOException ex) {
            throw new PortalDesignException (
                "An exception was caught while initializing an " + 
                "internal representation of name text resources", ex);
        }        
        return nameText;
    }
    
    
    /**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getName
     */
    public final String getName(Locale locale) {
        // The locale-specific lookups throw instead of falling back, unlike getName().
        if (!textHandlingActive())
            throw new UnsupportedOperationException(
                "Text handling is not active.");
                
        String nameText = null;

        try {
            nameText = getDataManager().getTextManager().getName(getInternalId(), locale);
        }
        catch (MissingResourceException ex) {
            // A missing resource bundle is reported as a PortalDesignException.
            throw new PortalDesignException (
            	"An exception was caught while looking up the write name text resource bundle", ex);
        }        
        return nameText;
    }


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#setDescription
	 */
	public final void setDescription(String description) {
        if (!textHandlingActive())
            return;
    	try {
        	getDataManager().getTextManager().setDescription (getInternalId(), description);
        } 
        catch (IOException ex) {
            throw new PortalDesignException (
                "An exception was caught while initializing an " + 
                "internal representation of description text resources", ex);
		}
	}


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#deleteDescription
	 */
	public final void deleteDescription() {
        if (!textHandlingActive())
            return;
            
    	try {
        	getDataManager().getTextManager().deleteDescription (getInternalId());
        } 
        catch (IOException ex) {
            throw new PortalDesignException (
                "An exception was caught while initializing an " + 
                "internal representation of description text resources", ex);
		}
	}
	

    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getDescription
     */
    public final String getDescription() {
        // With text handling off, a fixed placeholder text is returned.
        if (!textHandlingActive())
            return "Currently disabled";
            
        String descText = null;
        
    	try {
        	descText = getDataManager().getTextManager().getDescription (getInternalId());
    	} 
    	catch (IOException ex) {
            throw new PortalDesignException (
                "An exception was caught while initializing an " + 
                "internal representation of description text resources", ex);
        }
        return descText;
    }
    
    
    /**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getDescription
     */
    public final String getDescription(Locale locale) {
        // Throws like getName(Locale) when text handling is off.
        if (!textHandlingActive())
            throw new UnsupportedOperationException(
                "Text handling is not active."); 
                
        String descText = null;
        
    	try {
        	descText = getDataManager().getTextManager().getDescription (getInternalId(), locale);
    	} 
    	catch (MissingResourceException ex) {
            throw new PortalDesignException (
            	"An exception was caught while looking up the write description text resource bundle", ex);
        }
        return descText;
    }


    /**
     * Removes all occurrances of a substring from a string.
     *
     * @param    string                     the string to be processed
     * @param    subStr                     the substring to be eliminated from the string
     * @return                              the string without all occurrances of subStr
     * @precondition
     * @modification
     *
     */
    private String eliminateAll(String string, String subStr) {
        // Removes repeatedly from the start, so occurrences joined by a removal are also removed;
        // for example removing "ab" from "aabb" leaves "".
        String newString = new String(string);
        int index = newString.indexOf(subStr);
        
        // An empty subStr would loop forever because indexOf("") is always 0.
        while (index >= 0) {
            newString = newString.substring(0, index) +
                newString.substring(index + subStr.length());
            index = newString.indexOf(subStr);
        }
        
        // The result is trimmed, so spaces around a removed marker are dropped only at the ends.
        return newString.trim();
    }


    /**
     * Returns true if text handling for this parameter is active and false
     * otherwise. Text handling is inactive for the internal id "-1".
     * 
     * @return true, if text handling for this parameter is active and false
     * otherwise.
     */
    private boolean textHandlingActive() {
        // Compared literally, so " -1" still counts as active.
        return !getInternalId().equals("-1");
    }


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#setOwner
	 */
	public final void setOwner (String owner) {
        // The pool is flagged before the value changes, so it is flagged even if only the default
        // is written.
        setModified();
        
    	if (owner == null)
    		owner = new String();
    	this.owner = owner;
	}


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getOwner
	 */
	public final String getOwner() {
		return owner;
	}


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#setContext
	 */
	public final void setContext (String context) {
        setModified();
        
    	if (context == null)
    		context = new String();
    	this.context = context;
	}


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getContext
	 */
	public final String getContext() {
		return context;
	}


    /**
     * @see com.torberel.portal.design.IPortalFilledParameter#setDefaultCssValue
     */
    public void setDefaultCssValue(String cssDefaultValue) {
        // Null is stored as an empty default rather than rejected.
        if (cssDefaultValue == null)
            cssDefaultValue = new String();

        // The hook sees the value before any state changes, so an exception from it leaves this
        // parameter untouched.
        importantFlagCheck(cssDefaultValue);
        
        // Giving its own default detaches the parameter from any value parameter, keeping the rule
        // that defaults and references exclude each other.
        setModified();
        
        // if referenced, remove myself from there
        if (valueParam != null)
            valueParam.removeDependantParameter(this);
        
        // call super implementation
        super.setCssValue(cssDefaultValue);
    }


	/**
	 * Returns the internal ID of this parameter.
	 */
	public final String getInternalId() {
		return mInternalId;
	}
	
	
    /**
     * @see com.torberel.portal.design.IPortalFilledParameter#setCssValue
     */
    public void setCssValueOfProperty(IPortalDesignInfo designInfo, String cssValue) {
        // Unlike setCssValue, this skips the reference check, so it writes even while a value
        // parameter is referenced.
        importantFlagCheck(cssValue);
        
        // Outside in-house mode an empty value is stored as the marker string, so the design keeps
        // an entry instead of losing it.
        if ((cssValue == null || cssValue.length() == 0) && !Configuration.getInstance().getInhouse())
            cssValue = CSS_DEFAULT_STRING;
        
        // The old marker is rewritten to the current one so that only one marker is stored.
        if (CSS_OLD_DEFAULT_STRING.equals(cssValue))
            cssValue = CSS_DEFAULT_STRING;
            
        try {
            Design design = (Design)getDataManager().getDesign(designInfo);
            // getParameter returns null when the design has no entry for this parameter;
            // dp.setCssValue then throws NullPointerException, which is caught below.
            DesignParameter dp = design.getParameter(this, false);
            dp.setCssValue(cssValue);
        }
        catch (NullPointerException ex) {
            throw new PortalDesignException(
                "Parameter \"" + getId() + "\" for browser \"" +
                getBrowserDescriptor().getId() + "\" is not contained in design \"" +
                designInfo.getId() + "\".");
        }
    }


	/**
	 * Sets the design specific css value of this parameter.
     * @precondition
	 */
	public void setCssValue(IPortalDesignInfo designInfo, String cssValue) {

        // The result is discarded; the call has no effect on what follows.
        getCssValue();
        // A design value must not be set while a value parameter supplies the value.
        if (getReference() != null)
            throw new ConflictWithValueParameterException(
                "Cannot set designspecific css value when there is an " +
                "active reference to a value parameter !");
                
        
        importantFlagCheck(cssValue);
        
        // In in-house mode an empty value is stored as is; otherwise it becomes the marker string.
        if ((cssValue == null || cssValue.length() == 0) && !Configuration.getInstance().getInhouse())
        	cssValue = CSS_DEFAULT_STRING;
        
        if (CSS_OLD_DEFAULT_STRING.equals(cssValue))
            cssValue = CSS_DEFAULT_STRING;
            
        try {
            Design design = (Design)getDataManager().getDesign(designInfo);
            DesignParameter dp = design.getParameter(this, false);
            dp.setCssValue(cssValue);
         }
        catch (NullPointerException ex) {
            throw new PortalDesignException(
                "Parameter \"" + getId() + "\" for browser \"" +
                getBrowserDescriptor().getId() + "\" is not contained in design \"" +
                designInfo.getId() + "\".");
        }
	}
	
	
    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationSequence#setCssValue
     */
    public void setCssValue(IPortalDesign design, String cssValue) {
        // The cast requires the concrete Design class; other IPortalDesign types throw
        // ClassCastException.
        setCssValue(((Design)design).getDesignInfo(), cssValue);
    }


    /**
     * Removes a design specific css value for this parameter in
     * that design.
     *
     * @param    design                     the design whose css value is to be removed
     * @precondition
     * @modification
     *
     */
    public void removeCssValue(IPortalDesignInfo design) {
        // Removing means writing an empty value, which outside in-house mode stores the marker
        // string, and throws while a reference is set.
        setCssValue(design, new String());
    }


    /**
     * Removes a design specific css value for this parameter in
     * that design.
     *
     * @param    design                    the design whose css value is to be removed
     * @modification
     *
     */
    public void removeCssValue(IPortalDesign design) {
        removeCssValue(((Design)design).getDesignInfo());
    }


    /**
     * Returns the css value of the css property of this CSS declaration
     * that is stored within the given design. The default marker strings
     * will be filtered out.
     *
     * @param    design                     the design whose css value is to be returned
     * @return                               The css property's css value
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getCssValueOfProperty(IPortalDesignInfo design) {
        return getCssValueOfProperty(design, true);
    }


    /**
     * Returns the css value of the css property of this CSS declaration
     * that is stored within the given design.
     * If there is no parameter within the design, CssValueItem.EMPTY_CSS_VALUE_ITEM 
     * is returned.
     *
     * @param    designInfo               The design whose css value is to be returned
     * @param    bfilterOut               Determines, whether the default marker strings
     *                                    will be filtered out or not.
     * @return                               The css property's css value
     * @modification
     *
     */
    public IPortalCssValue getCssValueOfProperty(IPortalDesignInfo designInfo, boolean bfilterOut) {
        if (designInfo == null)
            throw new IllegalArgumentException("design was null.");
                    
        // Throws NullPointerException if the data manager returns no design.
        DesignParameter dp = 
            ((Design)getDataManager().getDesign(designInfo)).getParameter(this, false);
            
        // A missing entry gives the shared empty item rather than null.
        if (dp == null)
            return CssValueItem.EMPTY_CSS_VALUE_ITEM;
        else {
        
            String cssValue = dp.getCssValue();
            if (bfilterOut && cssValue != null) {
                // The old marker is removed before the current one, so values holding both are
                // fully cleaned.
                if (cssValue.indexOf(CSS_OLD_DEFAULT_STRING) >= 0)
                    cssValue = eliminateAll(cssValue, CSS_OLD_DEFAULT_STRING);
                if (cssValue.indexOf(CSS_DEFAULT_STRING) >= 0)
                	cssValue = eliminateAll(cssValue, CSS_DEFAULT_STRING);
            }
            return new CssValueItem(cssValue);
        }
    }


    /**
     * Returns the css value of the referenced value parameter for the given
     * design. If there is no reference, an empty CssValueItem is returned.
     *
     * @param    designInfo               the design for which the 
     *                                     css value is to be returned
     * @return                              the css value of the reference
     * @modification
     *
     */
    public IPortalCssValue getCssValueOfReference(IPortalDesignInfo designInfo) {
        if (designInfo == null)
            throw new IllegalArgumentException("design was null.");

        // The value parameter's design value is returned unfiltered.
        String cssValue = valueParam != null ? 
            valueParam.getCssValue(designInfo) : 
            new String();
            
        return new CssValueItem(cssValue);
    }
    
    
    /**
     * @see com.torberel.portal.design.IPortalFilledParameter#getDefaultCssValue
     */
    public IPortalCssValue getDefaultCssValue() {
        // A new wrapper is made on each call around the stored default, which is never null.
        return new CssValueItem(getCssValue());
    }


    /**
     * Returns the design specific css value wether it is from a reference value
     * parameter or from the parameters value store within the given design.
     * The default marker strings will be filtered out.
     *
     * @param    design                   the design for which the 
     *                                     design-specific css value is to be returned
     * @return                            the design-specific css value of this CSS declaration
     * @precondition                      
     * @modification
     *
     */
    public IPortalCssValue getDesignSpecificCssValue(IPortalDesignInfo design) {
        return getDesignSpecificCssValue (design, true);
    }


    /**
     * Returns the design specific css value wether it is from a reference value
     * parameter or from the parameters value store within the given design.
     * If bfilterOut is true the default marker strings will be filtered out
     * of a value from the design.
     *
     * @param    design                   The design for which the 
     *                                    design-specific css value is to be returned.
     * @param    bfilterOut               Determines, whether the default marker strings
     *                                    will be filtered out or not.
     * @return                            The design-specific css value of this CSS declaration
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getDesignSpecificCssValue(IPortalDesignInfo design, boolean bfilterOut) {

        // Null is rejected before the reference branch, so it fails even when no design is needed.
        if (design == null)
            throw new IllegalArgumentException("design was null.");
        
        // take value from the referenced value parameter 
        // if one is there
        if (valueParam != null)
            return new CssValueItem(valueParam.getCssValue(design));
            
        // otherwise take it from the parameter within the design
        DesignParameter dp = 
            ((Design)getDataManager().getDesign(design)).getParameter(this, false);
            
        // A missing entry gives the shared empty item; the reference branch above never reaches
        // here.
        if (dp == null)
            return CssValueItem.EMPTY_CSS_VALUE_ITEM;
        else {
            // Filtering applies only to design values, not to reference values.
            String cssValue = dp.getCssValue();
            if (bfilterOut && cssValue != null) {
                if (cssValue.indexOf(CSS_OLD_DEFAULT_STRING) >= 0)
                    cssValue = eliminateAll(cssValue, CSS_OLD_DEFAULT_STRING);
                if (cssValue.indexOf(CSS_DEFAULT_STRING) >= 0)
                	cssValue = eliminateAll(cssValue, CSS_DEFAULT_STRING);
           }
            return new CssValueItem(cssValue);
        }
    }


    /**
     * Returns the css value of this parameter wether it is the default value of
     * the reference, a design specific value, or the own default value (in this order).
     * If there is no css value, CssValueItem.EMPTY_CSS_VALUE_ITEM is returned.
     * The default marker strings will be filtered out.
     *
     * @param    designInfo               the design for which the 
     *                                    css value is to be returned.
     * @return                            the css value of this CSS declaration
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getCssValue(IPortalDesignInfo designInfo) {
        return getCssValue(designInfo, true);
    }


    /**
     * Returns the css value of this parameter wether it is the default value of
     * the reference, a design specific value, or the own default value (in this order).
     * If there is no css value, CssValueItem.EMPTY_CSS_VALUE_ITEM is returned.
     *
     * @param    designInfo               The design for which the 
     *                                    css value is to be returned.
     * @param    bfilterOut               Determines, whether the default marker strings
     *                                    will be filtered out or not.
     * @return                            The css value of this CSS declaration
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getCssValue(IPortalDesignInfo designInfo, boolean bfilterOut) {
        // Order of precedence: the reference's default, then the design value, then this
        // parameter's own default.
        CssValueItem cssValueItem = null;
        String cssValue = null;
        
        // check references and designspecific values
        cssValue = getDefaultCssValueOfReference();
        // The design value is read unfiltered here and filtered once below.
        if (cssValue == null || cssValue.length() == 0)
            cssValue = getDesignSpecificCssValue(designInfo, false).toString();
    	
        // Filtering comes before the empty check, so a value that is only the marker falls through
        // to the own default.
        if (bfilterOut && cssValue != null) {
        	if (cssValue.indexOf(CSS_OLD_DEFAULT_STRING) >= 0)
                cssValue = eliminateAll(cssValue, CSS_OLD_DEFAULT_STRING);
            if (cssValue.indexOf(CSS_DEFAULT_STRING) >= 0)
            	cssValue = eliminateAll(cssValue, CSS_DEFAULT_STRING);
        }
        // finally also the default css value within the parameter can be taken
        if (cssValue.length() == 0)
            cssValue = getCssValue();
            
        // parameters without a css value get the empty css value item
        if (cssValue != null && cssValue.length() > 0)
            cssValueItem = new CssValueItem(cssValue);
            
        // A missing value gives the shared empty item, never null.
        return cssValueItem != null ? cssValueItem : CssValueItem.EMPTY_CSS_VALUE_ITEM;
    }
    
    
    /**
     * Returns the default css value of the reference parameter if existing.
     *
     * @return                               the default css value of the reference.
     * @precondition
     * @modification
     *
     */
    private String getDefaultCssValueOfReference() {
        // Without a reference an empty string is returned, which makes the caller fall back to the
        // design value.
        if (valueParam == null)
            return new String();
        // A null from the value parameter is also treated as empty by the caller.
        return valueParam.getDefaultCssValue();
    }


    /**
     * Returns the css value of this CSS declaration for the given design,
     * with the default marker strings filtered out.
     *
     * @param    design                     the design whose css value
     *                                     is to be returned
     * @return                              the css value of the parameter for the given design.
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getCssValue(IPortalDesign design) {
    	return getCssValue(design, true);
    }
    
    
    /**
     * Returns the css value of this CSS declaration for the given design
     *
     * @param    design                     the design whose css value
     *                                     is to be returned
     * @param    bfilterout                 whether the default marker strings are
     *                                     filtered out
     * @return                              the css value of the parameter for the given design.
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getCssValue(IPortalDesign design, boolean bfilterout) {
        return getCssValue(((Design)design).getDesignInfo(), bfilterout);
    }


    /**
     * Returns the sequences which reference this parameter.
     *
     * @return                the referencing CSS declaration sequences
     * @modification
     *
     */
    public IPortalCssDeclarationSequence[] getAllReferencingSequences() {
        // Caching is suspended before loading so that loaded designparts are not dropped while the
        // descendants are collected.
        DesignpartManager manager = 
            getDataManager().getDesignpartManager();
        
        // suspend designpart cache cleaning while the designparts are loaded
        manager.suspendCacheCleaning();
        // If loading throws, cleaning stays suspended because the try block starts only after this
        // call.
        manager.loadDesignparts();
        
        // An empty array is returned when there are no descendants.
        IPortalCssDeclarationSequence[] result = new IPortalCssDeclarationSequence[0];
        
        try {
        
            // get references in sequence
            GenericDesignParameter[] references = getAllDescendants();
            
            // convert references into array of parameters
            result = new IPortalCssDeclarationSequence[references.length];
            // Every descendant is assumed to be a sequence; any other type throws
            // ClassCastException.
            for (int i=0; i < references.length; i++)
                result[i] = (IPortalCssDeclarationSequence) references[i];
        }
        catch (RuntimeException ex) {
            // Rethrown unchanged; the finally block still resumes cache cleaning.
            throw ex;
        }
        finally {
            // Always paired with the suspend above once the try is entered.
            manager.unsuspendCacheCleaning();
        }
        
        // The result is a new array, so callers may change it without affecting the descendants.
        return result;
    }


    /**
     * Sets the description for the css property and a specific design
     *
     * @param    design                     the design for which the 
     *                                     description should be changed
     * @param    description                the description to be set
     * @precondition
     * @modification
     *
     */
    public void setDescription(IPortalDesignInfo design, String description) {
       ((Design)getDataManager().getDesign(design)).
           getParameter(this, false).setDescription(description);
    }


    /**
     * Returns the description of the css property and a specific design
     *
     * @param    design                     the design for which the 
     *                                      description should be returned
     * @return                              the description
     * @precondition
     * @modification
     *
     */
    public String getDescription(IPortalDesignInfo design) {
       // Throws NullPointerException when the design has no entry for this parameter.
       return ((Design)getDataManager().getDesign(design)).
           getParameter(this, false).getDescription();
    }


    /**
     * Sets the editability level for this parameter.
     *
     * @param    editabilityLevel   The new editability level
     * @precondition
     * @modification
     *
     */
    public void setEditabilityLevel (EditabilityLevel editabilityLevel) {
        // As with the other setters, the pool is flagged before the field changes.
        setModified();
        // Null is accepted and stored as is.
        this.editabilityLevel = editabilityLevel;
    }


    /**
     * Returns the editability level for this parameter.
     *
     * @return The current editability level
     * @precondition
     * @modification
     *
     */
    public final EditabilityLevel getEditabilityLevel() {
        return editabilityLevel;
    }
    

    /**
     * Returns the type of this css declaration. Cannot be overwritten.
     * 
     * @return The type of this css declaration
     */
    public final short getType() {
        // 2 is the type of CSS declaration parameters and cannot be changed by subclasses.
        return PORTAL_CSS_DESIGN_PARAMETER;
    }


    /**
     * Sets the important flag for this css declaration. Overwrites the super implementation
     * to mark this css declaration modified.
     *
     * @param    important                   The value to be set 
     * @modification
     *
     */
    public void setImportant(boolean important) {
        // The base class does not flag changes, so this override adds the pool flag.
        super.setImportant(important);
        // Not flagged while the data manager is still loading, so values loaded from storage do
        // not mark the pool as changed.
        setModified();
    }
    
    
    /**
     * Marks the css declaration parameter pool as modified once the data
     * manager has completed loading.
     *
     * @modification
     *
     */
    protected void setModified() {
        // Changes made before loading completes are not flagged.
        if (getDataManager().getReadyState() == ReadyState.COMPLETED) {
            // The cast requires the pool to be the concrete CssDeclarationParameterPool.
            CssDeclarationParameterPool tpool = 
                (CssDeclarationParameterPool)getDataManager().getCssDeclarationParameterPool();
            tpool.setModified();
        }
    }


    /**
     * Returns the data manager handling this parameter.
     *
     * @return       The data manager handling this parameter
     * @modification
     *
     */
    protected final DataManager getDataManager() {
        return dataManager;
    }
}

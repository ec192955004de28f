package com.torberel.portal.design.designpart;

import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclaration;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.LinkableGenericDesignParameter;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.SubdesignpartIsNotRecognizedByDesignpartException;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of IPortalCssDeclarationSequence.
 * Represents a sequence of css declarations.
 * e.g.
 * html, body, p {
 *    font-size: 12px;
 *    font-family: Arial, Helvetia, sans-serif;
 * }
 */
public class CssDeclarationSequence extends LinkableGenericDesignParameter implements IPortalCssDeclarationSequence  {
	
    private static final ILogger logger = LogManager.getLogger("designPartManagerLogger");

    private String selector = null;
    private final DesignPart designpart;
    
    private final Set subdesignparts = new HashSet();
    
    private IPortalDesignVersionInfo fromVersion = null;
    private IPortalDesignVersionInfo toVersion = null;
    
    /** 
     * Creates a new css declaration sequence attached to a specific designpart.
     *
     */
    public CssDeclarationSequence(IBrowserDescriptor browser, DesignPart designpart, 
			String designId, IPortalSubdesignpart [] subdesignpart) {
		this(browser, designpart, designId, subdesignpart, false);
    }

    /** 
     * Creates a new css declaration sequence attached to a specific designpart.
     *
     */
    public CssDeclarationSequence(IBrowserDescriptor browser, DesignPart designpart, 
			String designId, IPortalSubdesignpart [] subdesignparts, boolean connected) {
		
		// Rejected after the parent constructor runs, so a null designpart still fails
		// construction.
		super(browser, designId, connected);
		if(designpart == null) {
			throw new IllegalArgumentException("designpart must not be null.");
		}
		this.designpart = designpart;
		// Null entries are skipped; every other entry must be among the designpart's
		// subdesignparts or addSubdesignpart throws.
		for (int i=0; i < subdesignparts.length; i++)
		{
			if (subdesignparts[i] != null)
			{
				this.addSubdesignpart(subdesignparts[i]);
			}
		}
    }

    /***
	 * @param fromVersion The fromVersion to set.
	 */
	public void setFromVersion(IPortalDesignVersionInfo fromVersion) {
		this.fromVersion = fromVersion;
		this.designpart.setModified();
	}


	/***
	 * @return Returns the fromVersion.
	 */
	public IPortalDesignVersionInfo getFromVersion() {
		return fromVersion;
	}
	/***
	 * @param toVersion The toVersion to set.
	 */
	public void setToVersion(IPortalDesignVersionInfo toVersion) {
		this.toVersion = toVersion;
		this.designpart.setModified();
	}

	/***
	 * @return Returns the toVersion.
	 */
	public IPortalDesignVersionInfo getToVersion() {
		return toVersion;
	}

	/**
     * Returns a reference to the designpart in which the current sequence is contained.
     */
    public IPortalDesignpart getDesignpart() {
        return this.designpart;
    }
    
    /**
     * Returns the browser descriptor of the current css declaration sequence.
     */
    public IBrowserDescriptor getBrowserDescriptor() {
        return super.getBrowserDescriptor();
    }

	/**
     * The anchestors are exactly the declaration items, sequences and parameters
     * this CssDeclarationSequence consists of.
     *
     */
    public IPortalCssDeclaration[] getDeclarations() {
        // Entries whose type matches none of the three branches stay null in the result, so
        // callers must accept null slots.
        LinkableGenericDesignParameter[] params = getAncestors();
        IPortalCssDeclaration[] result = new IPortalCssDeclaration[params.length];
        for(int i=0; i < params.length;++i) {
        	if(params[i] instanceof CssDeclarationItem){
        	     result[i] = (CssDeclarationItem) params[i];	
        	}
        	else{
        	     if (params[i] instanceof IPortalCssDeclarationSequence){
        	     	result[i] = (IPortalCssDeclarationSequence)params[i];	
        	     }       		 
        	     else if (params[i] instanceof IPortalCssDeclarationParameter){
        	          result[i] = (IPortalCssDeclarationParameter)params[i];	
        	     }       		 
        	}
        }
        return result;
    }
    
    /**
     * Removes a css declaration from a css declaration sequence.
     */
    public boolean deleteCssDeclaration(IPortalCssDeclaration decl) {
    LinkableGenericDesignParameter [] params = this.getAncestors();
    for (int i=0; i < params.length; i++)
    {
      // Identity comparison, not equals, so only the same instance is removed; a missing
      // declaration returns false with no modification mark.
      if (decl == params[i])
      {
        designpart.setModified();
        
        // The link is dropped on both sides: from this sequence's ancestors and from the
        // declaration's descendants for this browser and designpart.
        this.deleteAnchestor((LinkableGenericDesignParameter)decl);

        ((LinkableGenericDesignParameter)decl).deleteDescendant(this.getBrowserDescriptor(), designpart.getId(), this);

        return true;
      }
    }
    return false;
    }
    /***
     * Removes the css declaration at the given position.
     * @pre index is >= 0 and < length of declarations, otherwise an exception is thrown
     * @param index deletes a CSS declaration at the index position in the declaration sequence
     * @return <code>true</code> if the declaration was removed
     */
    public boolean deleteCssDeclaration(int index) {
        LinkableGenericDesignParameter [] params = this.getAncestors();
        // An out-of-range index throws instead of returning false, unlike the object overload.
        if((index >= 0) && (index < params.length)){
           return   this.deleteCssDeclaration((IPortalCssDeclaration)params[index]);
        }
        else{
        	throw new PortalDesignException("No declaration at index "+index);
        }
    }

    /**
     * Add a CSS declaration into CSS declaration sequence at a
     * specific index position.
     * If index is negative, the declaration is added at the end.
     */
    public void add(IPortalCssDeclaration decl, int index) {
    	if(decl == null){
    	    throw new PortalDesignException("CssDeclarationSequence.add() invoked whithout declaration (was null).");
    	}
        // Only direct self-containment is checked here; indirect cycles are left to the
        // sequence-order check for nested sequences.
        if(this == decl) {
            LogManager.getLogger().fatalError("A declaration must not contain itself ("+decl+").");
            throw new PortalDesignException("A declaration must not contain itself ("+decl+").");
        }
        LinkableGenericDesignParameter [] arrParam = this.getAncestors();

        // Duplicates are rejected by identity before any type check.
        for (int i = 0; i < arrParam.length; i++) {

            if(arrParam[i] == decl) {
                throw new PortalDesignException("Unable to add sequence. Sequence is alread contained.");
            }
        }
    	// Type 1 is a sequence and type 2 a parameter, matching getType in these classes; type 0
    	// items skip both checks.
    	if(decl.getType() == PORTAL_CSS_DECLARATION_SEQUENCE) {
            // A nested sequence must come earlier in the designpart's sequence list than this one,
            // which also prevents cycles between sequences.
            if(!checkSequenceOrder((IPortalCssDeclarationSequence)decl)) {
                throw new PortalDesignException("Unable to insert sequence. The sequence that should be inserted needs to be defined before the sequence in which it should be inserted.");
            }
            if(!checkBrowserStructure(((IPortalCssDeclarationSequence)decl).getBrowserDescriptor()) ) {
                throw new PortalDesignException("Unable to insert sequence. The sequence that should be inserted belongs to the wrong browser section.");
            }
        } else if (decl.getType() == PORTAL_CSS_DESIGN_PARAMETER) {
        if (!checkBrowserStructure(((IPortalCssDeclarationParameter)decl).getBrowserDescriptor()) ) {
            throw new PortalDesignException("Unable to insert design parameter. The design parameter that should be inserted belongs to the wrong browser section.");
        }
        }
    	
    	// Any negative index means append; with 3 declarations, index -1 becomes 3.
    	if(index < 0){
    		index = arrParam.length;
    	}
        // Marked modified before the insert, so a failed insert still leaves the designpart
        // marked.
        designpart.setModified();
        boolean result = this.appendAncestor((LinkableGenericDesignParameter)decl, index);
        if (result) {
            // If the reverse link fails, the ancestor link just added is rolled back so both sides
            // stay consistent.
            if (!((LinkableGenericDesignParameter)decl).appendDescendant(this.getBrowserDescriptor(), designpart.getId(), this)) {
                this.deleteAnchestor((LinkableGenericDesignParameter)decl); 
                throw new PortalDesignException("Unable to insert parameter into the list of descendants. No further information available.");
            }
        }else {
            throw new PortalDesignException("Unable to insert parameter into the list of ancestors. No further information available.");
        }
        
    }

    
    /**
     * Checks if the given browser is the browser of this sequence or one of
     * its fallback browsers.
     *
     * @param seqBrowser the browser of the declaration that should be inserted.
     * @return <code>true</code> if the browser hierarchy is fulfilled
     */
    private boolean checkBrowserStructure(IBrowserDescriptor seqBrowser) {

        IBrowserDescriptor currBrowser = this.getBrowserDescriptor();
        while(currBrowser != null) {
            // Walks this sequence's browser and its fallback chain; the inserted browser must
            // appear in it, so a declaration for a more general browser may go into a more
            // specific one but not the reverse.
            if(currBrowser.getId().equals(seqBrowser.getId())) {
                return true;
            }
            currBrowser = currBrowser.getFallbackBrowser();
        }
        return false;
    }
    
    /**
     * Checks if the sequence that has to be inserted is defined before
     * this sequence.
     *
     * @param seq the sequence that should be inserted.
     * @return <code>true</code> if the inserted sequence comes first
     */
    private boolean checkSequenceOrder(IPortalCssDeclarationSequence seq) {
        
        // Sequences are scanned in designpart order; finding this sequence first means the
        // candidate is defined later or not at all, and both cases return false.
        IPortalCssDeclarationSequence[] arrSequences = designpart.getCssDeclarationSequences(this.getBrowserDescriptor(), true);
        for(int i=0; i < arrSequences.length; i++) {
            if(arrSequences[i] == this) {
                return false;
            }
            if(arrSequences[i] == seq) {
                return true;
            }
        }
        return false;        
        
    }
    
    /**
     * Add a CSS declaration into CSS declaration sequence.
     */
    public void add(IPortalCssDeclaration decl) {
    	this.add(decl, -1);
    }
    
    
    public void setSelector(String selector) {
        designpart.setModified();
        this.selector = selector;
    }
    
    public String getSelector() {
        return this.selector;
    }
    
    public short getType() {
        return PORTAL_CSS_DECLARATION_SEQUENCE;    
    }
    
    
    public IPortalCssDeclarationSequence[] getAllReferencingSequences() {
        GenericDesignParameter[] references = this.getAllDescendants();
        IPortalCssDeclarationSequence[] result = new IPortalCssDeclarationSequence[references.length];
        for(int i=0; i < references.length;++i) {
            // The cast assumes every descendant is a sequence, since only sequences add themselves
            // as descendants in add.
            result[i] = (IPortalCssDeclarationSequence) references[i];
        }
        return result;
    }
    
    /*
     * If a subdesignpart is contained then returns <code>true</code>.
     */
	public final boolean isContained(IPortalSubdesignpart subdesignpart){
		if(subdesignpart == null){
			throw new IllegalArgumentException("subdesignpart must not be null.");
		}
		return this.subdesignparts.contains(subdesignpart);
	}
	
	/**
	 * Adds the subdesignpart into the class.
	 * @param subdesignpart Must not be null.
	 */
	public final void addSubdesignpart(IPortalSubdesignpart subdesignpart){		
		if(subdesignpart == null){
			throw new IllegalArgumentException("subdesignpart must not be null.");
		}
		// Only subdesignparts the owning designpart knows may be added; duplicates go into a set
		// and are kept once.
		List list = Arrays.asList(this.designpart.getSubdesignparts());
		
		if(!list.contains(subdesignpart)) {
			throw new SubdesignpartIsNotRecognizedByDesignpartException(subdesignpart.getId());
		} 
		this.subdesignparts.add(subdesignpart);		
		// Marked modified even when the set already held the subdesignpart.
		designpart.setModified();
		
		if(logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128)
				.append("Subesignpart \"")
				.append(subdesignpart.getId())
				.append("\" added into sequence \"")
				.append(this.getId())
				.append("/")
				.append(this.getBrowserDescriptor().getId())
				.append("\"."));
		}		
	}
	
	/**
	 * Removes subdesignpart from class.
	 * @param subdesignpart must not be <code>null</code> otherwise an 
	 *         IllegalArgumentException will be thrown.
	 * @return <code>true</code> if item was contained otherwise 
	 *         <code>false</code>
	 */
	public boolean removeSubdesignpart(IPortalSubdesignpart subdesignpart){
		if(subdesignpart == null){
			throw new IllegalArgumentException("Subdesignpart was null.");
		}
		// Absence is logged at INFO and returns false without marking the designpart modified.
		if(!this.subdesignparts.contains(subdesignpart)){					
			if(logger.doLog(LogLevel.INFO)) {
				logger.info(new StringBuffer(128)
					.append("Cannot remove subdesignpart \"")
					.append(subdesignpart.getId())
					.append("\" from sequence \"")
					.append(this.getId())
					.append("\". This subdesignpart is not contained in this sequence."));
			}		
			return false;
		}
		boolean result = this.subdesignparts.remove(subdesignpart);
		if(result) {
			designpart.setModified();	
		}
		
		if(result) {
			if(logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128)
					.append("Subdesignpart \"")
					.append(subdesignpart.getId())
					.append("\" removed from designpart \"")
					.append(this.designpart.getId()));
			}			
		} else {
			if(logger.doLog(LogLevel.WARNING)) {
				logger.warning(new StringBuffer(128)
					.append("Cannot remove subdesignpart \"")
					.append(subdesignpart.getId())
					.append("\" from sequence \"")
					.append(this.getId())
					.append("\"."));
			}			
		}
		return result;
	}
	
	/**
	 * Returns the subdesignparts.
	 */
	public IPortalSubdesignpart[] getSubdesignparts() {
		// Returns a new array, so callers cannot change the internal set through it; the order
		// follows the HashSet and is not defined.
		IPortalSubdesignpart[] result = new IPortalSubdesignpart[this.subdesignparts.size()];
		return (IPortalSubdesignpart[])this.subdesignparts.toArray(result);
		
	}
     
    
}

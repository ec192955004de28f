/*
 * Exposes a PCD context on top of an xfs node tree: it creates child delta links, subcontexts,
 * relations and link refs, moves, copies, renames and destroys children, looks children up, lists
 * them and searches below or above this context. Each change goes through the xfs unit root,
 * addressed by a child name built in one of two ways. Inside a unit, the unit-internal name is
 * prefixed to the atomic name; outside one, the atomic name stands alone. Create methods return
 * the new child through lookup, which shares the basic-object factory cache with
 * destroySubobjectImpl and consults the transaction handle's cache first. basicSearch picks among
 * upward, database and tree search from the scope, the transaction handle and the filter.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.IBasicDeltaLink;
import com.torberel.portal.pcd.gl.IBasicLinkRef;
import com.torberel.portal.pcd.gl.IBasicObject;
import com.torberel.portal.pcd.gl.IBasicRelation;
import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.PlSearchResult;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.SearchControls;

/**
 * Directory-style BasicObject whose children live under the same xfs unit root as the context
 * itself; all state it uses is inherited (tree id, unit-internal name, trace and config).
 */
public class BasicContext extends BasicObject implements IBasicContext {

    /**
     * Holds no state of its own; all construction is delegated to BasicObject.
     */
    public BasicContext( TransactionHandle th, XfsObject xfsObject, PcdName unitInternalName, int parTreeID )
        throws NamingException {
        super( th, xfsObject, unitInternalName, parTreeID );
    }

    /**
     * Plain cast of the unit root to XfsContext. Copy, lookup, search and the position and
     * object-class reads use this form, while create, reposition and destroy use the cloned form
     * below.
     */
    protected XfsContext getXfsUnitRootAsContext( TransactionHandle th ) throws NamingException {
        return (XfsContext)getXfsUnitRoot( th );
    }

    /**
     * Cloned counterpart used by every create method, by setChildPosition and by
     * destroySubobjectImpl.
     */
    protected XfsContext getXfsUnitRootAsContextCloned( TransactionHandle th ) throws NamingException {
    	return (XfsContext)getXfsUnitRootCloned(th);
    }

    /**
     * Returns this object's own xfs node rather than the unit root; list, listSize, hasChild and
     * hasChildren work on it directly with plain child names.
     */
    protected XfsContext getXfsObjectAsContext( TransactionHandle th ) throws NamingException {
        return (XfsContext)getXfsObject( th );
    }
    
    /**
     * checks the given name is not null or empty and does not start with the internal prefix
     * @param atomicName
     * @throws NamingException
     */
    protected static void checkAtomicNameForCreate(String atomicName) throws NamingException {
    	// Shared precondition of all four create methods: a null name, an empty name, or a name
    	// beginning with the reserved internal prefix raises XfsNamingException. The message
    	// quotes the name, so a null name shows up as "null".
    	if( atomicName == null    // fail if null, empty or reserved prefix is used
    		|| atomicName.length() == 0
    		|| atomicName.startsWith("com.sap.portal.pcd.gl.xfs.") )
    		throw new XfsNamingException("[BasicContext] Cannot create object because of illegal object name: \"" + atomicName + "\".");
    }

/**
	 * removes the internal xfs and deltalink state attributes (except meta
	 * attributes) and the object class attribute
	 * 
	 * @param attrs
	 *            the attribute holder
	 */
	protected static void removePcdInternalAttributes(IPcdAttributes attrs) {
		
		// idx is the length of the common internal prefix, so startsWith(x, idx) tests the segment
		// right after that prefix: an id made of the prefix followed by "xfs.something" matches
		// the first branch.
		final int idx = "com.sap.portal.pcd.gl.".length();
		for (Enumeration attrIdEnum = attrs.getIDs(); attrIdEnum
				.hasMoreElements();) {
			final String id = (String) attrIdEnum.nextElement();
			if (id.startsWith("com.sap.portal.pcd.gl.")) {				
				boolean remove = false;
				if (id.startsWith("xfs", idx)) {
					// remove xfs attributes
					remove = true;
				} else if (id.startsWith("DeltaLinkState", idx)) {
					// remove deltalink attributes
					remove = true;
				}
				// A meta attribute survives even when its id falls under the xfs or DeltaLinkState
				// segment; only non-meta ids in those two segments are dropped.
				if (remove) {
					// keep meta attributes
					if (PlAttribute.isMetaAttributeId(id))
						remove = false;
				}
				if (remove)
					attrs.remove(id);
			}
		}
		
		// The object class attribute is removed unconditionally, because the create methods take
		// the object class as a separate argument.
		attrs.remove("com.sap.portal.pcd.gl.ObjectClass");
	}

    public IBasicDeltaLink createBasicDeltaLink( TransactionHandle th, String atomicName, IPcdAttributes attributes, RelationAnchor target,
    	int position ) throws NamingException {
		checkAtomicNameForCreate(atomicName);
		// Internal xfs and deltalink attributes and the object class are stripped before creation;
		// null attributes are left to the null check further down.
		if (attributes != null)
			removePcdInternalAttributes(attributes);  
		// Inside a unit, the child is addressed relative to the unit root. For example,
		// unit-internal name a/b plus atomic name c gives a/b/c. Outside a unit, the delta link is
		// created directly under the unit root with the atomic name alone.
		if( isPartOfUnit( th ) ) {
		    PcdName name = getUnitInternalName().padd(atomicName);
		    getXfsUnitRootAsContextCloned( th ).createDeltaLink( th, name.pclone(), (PlAttributes)attributes, target, position, 
			true, null );
		} else {
    		// For a delta link outside a unit, OriginalLocale, Domain and Collection are copied
    		// from the unit holding the target, but only where the caller did not already supply a
    		// value, so caller attributes win.
    		try { // get target unit and copy some unit attributes
    			// The target is resolved through the factory using the anchor's own tree id and
    			// node name; if it cannot be resolved, the NamingException lands in the catch
    			// below and creation still goes ahead.
    			BasicObject bo = (BasicObject)(BasicFactory.getInstance().getBasicObject( target.getTreeId(), new PcdName(target.getNodeName()), th ));
    			IBasicUnit bu = bo.getUnit( th );
				// When the target has no unit, nothing is copied and attributes stays as passed,
				// possibly null.
				if (bu != null) {
					if (attributes == null)
						attributes = new PlAttributes();
					PlAttributes srcUnitAttrs = (PlAttributes) bu.getUnitAttributes(th, true);
					if (attributes.get("com.sap.portal.pcd.unit.OriginalLocale") == null && srcUnitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale") != null)
						attributes.put(srcUnitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale"));
					if (attributes.get("com.sap.portal.pcd.unit.Domain") == null && srcUnitAttrs.get("com.sap.portal.pcd.unit.Domain") != null)
						attributes.put(srcUnitAttrs.get("com.sap.portal.pcd.unit.Domain"));
					if (attributes.get("com.sap.portal.pcd.unit.Collection") == null && srcUnitAttrs.get("com.sap.portal.pcd.unit.Collection") != null)
						attributes.put(srcUnitAttrs.get("com.sap.portal.pcd.unit.Collection"));
				}
    		} catch( NamingException ne ) {
    		    // A missing target is traced at level 3 and swallowed; the delta link is still
    		    // created without inherited unit attributes.
    		    trace.message( 3, trace.getLocation( "Gl.Access" ), "Can't copy unit attributes to new deltalink (", getName(), "/", atomicName, ") because target (", target.getNodeName(), ") does not exist!" );
    		}
    		getXfsUnitRootAsContextCloned( th ).createDeltaLink( th, new PcdName( atomicName ), (PlAttributes)attributes, target, position, 
                                  true, null );
		}
		// The result is fetched through lookup instead of being built here, so it comes from the
		// basic-object cache or is newly created and cached just as for any other child.
		return (IBasicDeltaLink)lookup( th, atomicName );
    }

    public IBasicContext createBasicSubcontext( TransactionHandle th, String atomicName, IPcdAttributes attributes, String objectClass,
   	int position )
	throws NamingException {
		// Unlike createBasicDeltaLink, attributes goes to removePcdInternalAttributes without a
		// null check.
		checkAtomicNameForCreate(atomicName);
		removePcdInternalAttributes(attributes);  
    	// Same naming rule as for delta links: unit-internal name plus atomic name inside a unit,
    	// atomic name alone outside.
    	if( isPartOfUnit( th ) ) {
    		getXfsUnitRootAsContextCloned( th ).createSubcontext( th, 
    	    	getUnitInternalName().padd(atomicName), objectClass, (PlAttributes)attributes, position, 
    	    	true, null );
    	} else {
    		getXfsUnitRootAsContextCloned( th ).createSubcontext( th, new PcdName( atomicName ), objectClass, (PlAttributes)attributes, position, 
                                  true, null );
    	}
		// The cast assumes lookup resolves the new node to a context type.
		return (IBasicContext)lookup( th, atomicName );
    }

    public IBasicRelation createBasicRelation( TransactionHandle th, String atomicName, IPcdAttributes attributes, RelationAnchor source,
    	RelationAnchor target, String objectClass, int position )
	throws NamingException {
		// Caller attributes are stripped of internal ids before the relation is created between
		// the two anchors.
		checkAtomicNameForCreate(atomicName);
		removePcdInternalAttributes(attributes);
		if( isPartOfUnit( th ) ) {
    		getXfsUnitRootAsContextCloned( th ).createRelation( th, getUnitInternalName().padd( atomicName ), objectClass, (PlAttributes)attributes, position, 
                source, target, true, null );
		} else {
    		getXfsUnitRootAsContextCloned( th ).createRelation( th, new PcdName( atomicName ), objectClass, (PlAttributes)attributes, position, 
                source, target, true, null );
		}
		return (IBasicRelation)lookup( th, atomicName );
    }

    /**
     * A link ref is created with a fresh empty attribute set, so no caller attributes need
     * stripping.
     */
    public IBasicLinkRef createLinkRef( TransactionHandle th, String atomicName, RelationAnchor target, int position ) throws NamingException {
		checkAtomicNameForCreate(atomicName);
		if( isPartOfUnit( th ) ) {
		    getXfsUnitRootAsContextCloned( th ).createLinkRef( th, getUnitInternalName().padd( atomicName ), new PlAttributes(), target, position, 
                               true, null );
		} else {
		    getXfsUnitRootAsContextCloned( th ).createLinkRef( th, new PcdName( atomicName ), new PlAttributes(), target, position, 
                               true, null );
		}
		return (IBasicLinkRef)lookup( th, atomicName );
    }

    /**
     * Repositions an existing child under this context; the child name is built with the same
     * unit-internal rule as in the create methods.
     */
    public void setChildPosition( TransactionHandle th, String atomicName, int position ) throws NamingException {
        PcdName relativeChildName;
        if( isPartOfUnit( th ) ) {
            relativeChildName = getUnitInternalName().padd( atomicName );
        } else {
            relativeChildName = new PcdName( atomicName );
        }
	    getXfsUnitRootAsContextCloned( th ).setChildPosition( th, relativeChildName, position, true );
    }

    /**
     * copies an object from this context to any position (context) in a given pcd
     */
    public void copy( TransactionHandle th, String atomicSourceName, IBasicContext targetContext, String atomicTargetName, 
        int position, boolean recursive, boolean alsoCopyEphemeralAttributes, PlAttributes addAttrs, IXfsAttributesFilter filter )
        throws NamingException {
        		// Delegates with COPY as the initiating method; rename reaches the same copyImpl
        		// with RENAME.
        		copyImpl(th,atomicSourceName,targetContext, atomicTargetName, position, recursive, alsoCopyEphemeralAttributes, IXfs.InitiatingMethod.COPY, addAttrs, filter);
	}

    // copy used by copy and rename, passing down the initiating method
    private void copyImpl(TransactionHandle th, String atomicSourceName, IBasicContext targetContext, String atomicTargetName, 
          int position, boolean recursive, boolean alsoCopyEphemeralAttributes, IXfs.InitiatingMethod initiatingMethod, PlAttributes addAttrs, IXfsAttributesFilter filter )
          throws NamingException {
    	// A recursive copy into the source's own subtree is refused. For example, copying child b
    	// of a into a/b/c is rejected, because a/b/c starts with a/b. Non-recursive copies skip
    	// this check.
    	if(recursive) {
    		if(targetContext.getName().startsWith(getName().pclone().addUnchecked(atomicSourceName)))
    			throw new NamingException("Cannot copy recursively: The destination folder \"" + targetContext.getName().toString() + "\" is a subfolder of the source \"" + getName().toString() + '/' + atomicSourceName + "\".");
    	}
    	
        // The copy destination is resolved from the target context's name plus the new atomic
        // name, in the target context's tree.
        XfsCopyTarget xfsCopyTarget = BasicObject.xfsFactory.getCopyTarget( th, targetContext.getName().pclone().padd( atomicTargetName ), targetContext.getTreeId() );

        PcdName relativeChildName;
        // Source name relative to the unit root, built with the same unit-internal rule as the
        // create methods.
        if( isPartOfUnit( th ) ) {
            relativeChildName = getUnitInternalName().padd( atomicSourceName );
        } else {
            relativeChildName = new PcdName( atomicSourceName );
        }

        // add the unit attributes of the source if neither the copy source nor the copy target is part of a unit
        if(!isPartOfUnit(th) && !xfsCopyTarget.getPhysicalCopyTarget().isPartOfUnit())
        {
        	// Only when neither source nor target is inside a unit, OriginalLocale, Domain and
        	// Collection from the source's unit are added to addAttrs wherever the caller left
        	// them unset; addAttrs is created here if it was null.
        	if(addAttrs == null)
        		addAttrs = new PlAttributes();
        	
        	// This lookup may also put the source into the basic-object cache as a side effect.
        	Object o = lookup(th, atomicSourceName);
        	if(o instanceof BasicObject)
        	{
        		BasicObject bo = (BasicObject)o;
        		IBasicUnit bu = bo.getUnit(th);
        		if(bu != null)
        		{
					PlAttributes srcUnitAttrs = (PlAttributes) bu.getUnitAttributes(th, true);
					if(addAttrs.get("com.sap.portal.pcd.unit.OriginalLocale") == null && srcUnitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale") != null)
						addAttrs.put(srcUnitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale"));
					if(addAttrs.get("com.sap.portal.pcd.unit.Domain") == null && srcUnitAttrs.get("com.sap.portal.pcd.unit.Domain") != null)
						addAttrs.put(srcUnitAttrs.get("com.sap.portal.pcd.unit.Domain"));
					if(addAttrs.get("com.sap.portal.pcd.unit.Collection") == null && srcUnitAttrs.get("com.sap.portal.pcd.unit.Collection") != null)
						addAttrs.put(srcUnitAttrs.get("com.sap.portal.pcd.unit.Collection"));
        		}        		
        	}
        }

        // call the copy on xfs level
        getXfsUnitRootAsContext( th ).bubbleAndCopy( th, relativeChildName, xfsCopyTarget, atomicTargetName, addAttrs, position, recursive, alsoCopyEphemeralAttributes, true, initiatingMethod, filter );
        // re-initialize the delta links if the copy target lies inside of a delta link
     if (xfsCopyTarget.getInnermostDeltaLink() != null) {
           // After bubbleAndCopy, when the destination lies inside a delta link, the delta links
           // of the destination's unit root are re-initialized from the innermost delta link's
           // unit-internal name. This step must follow the copy so it sees the new nodes.
           PcdName aUnitInternalName = xfsCopyTarget.getInnermostDeltaLink().unitInternalName.pclone();
           XfsContext unitRootOfCopyTarget = (XfsContext) xfsCopyTarget.getPhysicalCopyTarget().getUnitRootNode();

           unitRootOfCopyTarget.reInitializeDeltaLinks( th, aUnitInternalName.pclone() );
        } 
	}

    // ////////////////////////////////////// Search /////////////////////////////////////////
    public XfsEnumeration basicSearch( TransactionHandle th, PlAttributes matchingAttr, String filterExpr, Object[] filterArgs, 
        SearchControls cons ) throws NamingException {
	    
    	// Dispatches the search: scope 7 walks upward from this context; the other scopes go to
    	// the database when isDatabaseSearchSuitable agrees and a database expression exists, and
    	// otherwise traverse the xfs tree.
    	ILocation loc = BasicObject.config.getXfsSearchLocation();
	    
	    //get expression
		Locale locale = null;
		// The locale comes only from PcdSearchControls; plain SearchControls yields a null locale
		// for expression building and matching.
		if(cons instanceof PcdSearchControls)
			locale = ((PcdSearchControls)cons).getLocale();
	    IExpression expression = SearchUtils.getSearchFilterExpression(filterExpr, filterArgs, locale);
        
		//adjust SearchControls
		adjustSearchControls(cons);
		
		//distinction: scope_level_up (7) or DOWN (2, 3, 5, 4)?
		if(cons.getSearchScope() == 7)
            return doUpwardsSearch( th, matchingAttr, expression, cons );
        //else: we know, the scope is DOWN and can handle the different e.g. base, subtree, onelevel search scopes
        
		//get expression containing only attributes whose evaluation results will not change internally
	    boolean dbSearch = SearchUtils.isADbSearch(matchingAttr, expression); 
		// The matching attributes and the filter are merged into one expression, and the database
		// part is derived from it. A null dbExpression means nothing can be pushed to the
		// database, which forces a tree search.
		IExpression mergedExpression = SearchUtils.getMergedExpression(matchingAttr, expression, locale);
	    IExpression dbExpression = SearchUtils.getDbExpression(mergedExpression);
		// fullyReduced is passed on to either search path; in the database path it makes the
		// candidate attributes an empty set.
		boolean fullyReduced = SearchUtils.isAFullyReducedSearch(matchingAttr, expression);
        
		//distinction: DB or TREE search?
        if(isDatabaseSearchSuitable(th, cons) && dbExpression != null)
        {
        	// The case-insensitive fully reduced expression is needed only by the database path,
        	// so it is computed only there.
        	IExpression fullyReducedCaseInsensitiveExpression = SearchUtils.getFullyReducedCaseInsensitiveExpression(mergedExpression); 
            return doDatabaseSearch( matchingAttr, expression, 
            	dbSearch, fullyReduced, dbExpression, fullyReducedCaseInsensitiveExpression, cons, loc );
        }
        //else: we know, we have to do recursive TREE search
    	IExpression fullyReducedExpression = SearchUtils.getFullyReducedExpression(expression); 
	    // Tree search receives both the original and the reduced forms of the attributes and the
	    // expression and hands them all to XfsSearchVisitor.
	    PlAttributes fullyReducedMatchAttrs = SearchUtils.getFullyReducedMatchingAttributes(matchingAttr);
        return doTreeSearch( th, matchingAttr, fullyReducedMatchAttrs, expression, fullyReducedExpression, 
			fullyReduced, cons, loc);
    }

	/**
	 * Rejects scopes that PcdSearchControls.isScopeValid refuses, then fills zero limits with
	 * configured defaults, changing the caller's controls in place. With a configured count of
	 * 500, a caller count of 0 becomes 500, a caller count of 100 stays 100, and a configured 0
	 * leaves an unlimited count untouched.
	 */
	protected static void adjustSearchControls(SearchControls cons) throws InvalidSearchControlsException {
		// check the controls
    	if(!PcdSearchControls.isScopeValid(cons.getSearchScope()))
    		throw new InvalidSearchControlsException("Illegal search scope:" + cons.getSearchScope());
		// set default values if config default values are set
		long maxCount = BasicObject.config.getSearchMaxCount();
		if(maxCount > 0 && cons.getCountLimit() == 0)
			cons.setCountLimit(maxCount);
		int maxTime = BasicObject.config.getSearchMaxTime();
		if(maxTime > 0 && cons.getTimeLimit() == 0)
			cons.setTimeLimit(maxTime);		
	}

	/**
     * Do a search that goes up from a children following the name in reverse direction.
     * 
     * @param th TransactionHandle
     * @param matchingAttributes The attributes to match
     * @param expression The PlSearch expression
     * @param cons The search parameters
     * @return The search XfsEnumeration
     * @throws NamingException If some naming problems occur during traversal
     */
    private XfsEnumeration doUpwardsSearch( TransactionHandle th, PlAttributes matchingAttributes, IExpression expression, SearchControls cons )
    	throws NamingException {
    	    	
    	// Outside a unit the loop never runs and an empty enumeration is returned.
    	Vector aResultSet = new Vector();
    	
    	if(isPartOfUnit(th)) {
	        XfsObject aChildObject;
	        XfsObject unitRoot = getXfsUnitRoot(th);
	        PcdName aChildName = getUnitInternalName();

	        // The loop visits size+1 nodes from this object upward; i only counts iterations. For
	        // unit-internal name a/b it checks a/b, then a, then the unit root, removing the last
	        // name segment after each step.
	        for(int i = aChildName.size(); i >= 0; i--) {
	            
    		    PlAttributes unitAttributes;
	    	    if(aChildName.size() > 0) {
	    	    	aChildObject = ((XfsContext)unitRoot).getUnitInternalChild(th, aChildName.pclone());
	    	    	unitAttributes = null;
	    	    } else {
	    	    	aChildObject = unitRoot;
	    	    	// unit attributes are only examined at the unit root
	    	    	unitAttributes = aChildObject.getUnitAttributes(th, true);
	    	    }
    		    PlAttributes origAttributes;
    		    // When the broken-deltalink attribute id appears in the matching attributes or in
    		    // the expression text, attributes are read with the flag false instead of true;
    		    // doDatabaseSearch makes the same choice.
    		    if ((matchingAttributes != null && matchingAttributes.get("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink") != null) 
    		    		|| (expression != null && expression.getStringBuffered().indexOf("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink") >= 0)) {
    		    	origAttributes = aChildObject.getAttributes(th, false);
				} else {
	    		    origAttributes = aChildObject.getAttributes(th, true);
				}
    		    //get atomic name and object class
    		    String aChildAtomicName = aChildObject.getAtomicName();	
    		    String aChildObjectClass = aChildObject.getObjectClass();
    		    String targetName = null;
    		    Locale locale = null;
    		    if(cons instanceof PcdSearchControls)
    		    	locale = ((PcdSearchControls)cons).getLocale(); 
    		    // For a delta link, the target node name takes part in matching; if the anchor
    		    // cannot be read, the name stays null and matching still runs.
    		    if (aChildObject instanceof XfsDeltaLink){
	    		    RelationAnchor target = null;
    		    	try{
	    		    	target = ((XfsDeltaLink)aChildObject).dlGetTargetAnchor();
	    		    	if (target != null)
    		    			targetName =  target.getNodeName();
    		    	} catch (NamingException e){
    		    		//no action - if the anchor can't be read, leave targetName as null
    		    	}
    		    }
    		    //if the object matches the search controls, then add it to the resultset
    			if(SearchUtils.matches(aChildAtomicName, aChildObjectClass, targetName, origAttributes, unitAttributes, matchingAttributes, expression, locale)) 
					aResultSet.add(new com.torberel.portal.pcd.gl.PcdGlSearchResult(aChildObject.getName().toString(), aChildObjectClass,
							null, null, false));
	    		    //go up
	    		    if(aChildName.size() > 0)
	    		    	aChildName.remove(aChildName.size()-1);
	    	}//for
    	}//if
    	
    	return( new XfsEnumeration( aResultSet, XfsEnumeration.TYPE_SEARCH) );  
    }
    
    
    // //////////////// Pure Tree Search /////////////// 
    private XfsEnumeration doTreeSearch( TransactionHandle th, PlAttributes matchingAttr,PlAttributes matchingAttrRed, IExpression expression, IExpression expressionRed,
    	boolean fullyReduced, SearchControls cons, ILocation loc ) throws NamingException {
        
    	// XfsSearchVisitor does all matching and counting during traversal; this method only picks
    	// the starting node and the scope, and writes trace messages.
    	long begin = System.currentTimeMillis();
        XfsSearchVisitor searchCallback = 
        	new XfsSearchVisitor( th, matchingAttr, matchingAttrRed, expression, expressionRed, fullyReduced, cons );

    	int scope;
    	// Null controls fall back to ONELEVEL_SCOPE for the traversal.
    	if (cons==null) scope=SearchControls.ONELEVEL_SCOPE;
    	else scope = cons.getSearchScope();

		searchWriteStartMessage( this, "doTreeSearch", matchingAttr, matchingAttrRed, expression, expressionRed, null, 
			false, null, cons, loc );

        // An inner part of a unit starts the traversal at its unit-internal name below the unit
        // root; otherwise the traversal starts at the unit root itself.
        if(isInnerPartOfUnit(th)) {
            getXfsUnitRootAsContext( th ).traverseSubtree( th, getUnitInternalName(), searchCallback, scope );
        } else {
        	getXfsUnitRootAsContext( th ).traverseSubtree( th, searchCallback, scope );
        }
        
        searchWriteEndMessage( this, "doTreeSearch", loc, searchCallback, begin );

        return( searchCallback.getResult() );
    }

    // //////////////// Database Search /////////////// 
    /** Uses a database search to find candidates and evaluates them against the search criteria */
    private XfsEnumeration doDatabaseSearch( PlAttributes matchingAttributes, 
            IExpression expression, boolean isADbSearch, boolean isAFullyReducedSearch, IExpression dbExpression, 
            IExpression fullyReducedCaseSensitiveExpression, SearchControls cons, ILocation loc ) {
    	// The debug level is checked once, before the loop, rather than once per row.
    	boolean traceIsDebug = trace.levelIsActive( 4, loc );
    	int precheckCnt = 0;
    	int evaluateCnt = 0;
    	
		// calculate the limits for execution time and result set size
    	long begin = System.currentTimeMillis();
    	// Limits are absolute: a time limit of 2000 ms started at time t gives a deadline of
    	// t+2000. A zero limit or null controls means Long.MAX_VALUE, so that check never fires.
    	long timeLimit;
    	if(cons != null && cons.getTimeLimit() != 0)
    		timeLimit = begin + (long)cons.getTimeLimit();
    	else
    		timeLimit = Long.MAX_VALUE;
    	long countLimit;
    	if(cons != null && cons.getCountLimit() != 0)
    		countLimit = cons.getCountLimit();
    	else
    		countLimit = Long.MAX_VALUE;
    	
    	// The namespace is chosen by this context's tree id and is used both for the SQL trace and
    	// for the query itself.
    	PlNamespace plnamespace = BasicObject.xfsFactory.getPlNamespace( treeId );
    	
        searchWriteStartMessage( this, "doDatabaseSearch", matchingAttributes, null, expression, 
			dbExpression, fullyReducedCaseSensitiveExpression, true, plnamespace, cons, loc );
        
        // execute the search on the database
        PlSearchResult[] dbResult = BasicObject.plFactory.searchObjects( cons, plnamespace, dbExpression, fullyReducedCaseSensitiveExpression );
        
        Locale theLocale = cons instanceof PcdSearchControls ? ((PcdSearchControls)cons).getLocale() : null;
        
        Vector v = new Vector();
        PcdName nameOfFoundObject;
        XfsObject foundXfsObject;
        PcdName thisName = getName();
        // The length of this context's name is used below to cut that prefix off each database row
        // name.
        int sizeOfThisName = thisName.size();
        int totalDbResultCount = dbResult.length;
        int resultCount = 0;
        NamingException limitException = null;
        // The limit checks sit at the top of each iteration and break out of the loop, keeping the
        // matches found so far.
        for( int i = 0; i < totalDbResultCount; i++ ) {
    		// check limits on execution time and result set size
    		if(System.currentTimeMillis() > timeLimit) {
    			limitException = new TimeLimitExceededException("Search result is not complete due to given time limit: " + timeLimit);
    			break;
    		}
    		// The check runs before the row is taken, so with a count limit of 2 the exception
    		// fires once two matches have been added and a further row remains.
    		if(resultCount >= countLimit) {
    			limitException = new SizeLimitExceededException("Search result is not complete due to given size limit: " + countLimit);
    			break;
    		}
       	    
   		    nameOfFoundObject = dbResult[ i ].getName();
   		    // Rows outside this context's subtree are skipped. For example, with this name a/b,
   		    // row a/c/d is dropped, while a/b/c/d is kept and later looked up as c/d.
   		    if( nameOfFoundObject.startsWith( thisName ) ) {
    		    // When the database expression alone decides the match, the row is accepted as it
    		    // stands, with no xfs lookup, and it counts toward the limit.
    		    if(isADbSearch) {
    		    	v.add(new com.torberel.portal.pcd.gl.PcdGlSearchResult(nameOfFoundObject.toString(), dbResult[ i ].getObjectClass(),
            				null, null, false));
    		    	resultCount++;
    		    	continue;
    		    }
                if( traceIsDebug ){
                    trace.message( 4, loc, "[BasicContext.doDatabaseSearch] pre-checking ", nameOfFoundObject.toString() );
                }
                precheckCnt++;
        		// If resolving or reading a row throws a NamingException, it is traced at level 1
        		// and that row is skipped; the loop goes on with the next row.
        		try {            		
           		    // The lookup runs with a null transaction handle, consistent with
           		    // isDatabaseSearchSuitable allowing this path only when th is null.
           		    PcdName remainingName = (PcdName) nameOfFoundObject.getSuffix( sizeOfThisName );
           		    foundXfsObject = getXfsUnitRootAsContext( null ).lookup( null, remainingName );        	
           		    String oc = foundXfsObject.getObjectClass();
           		    
           		    // retrieve the target from a deltalink which is part of a unit
           		    String dltarget;
           		    if (foundXfsObject instanceof XfsDeltaLink){
           		    	// A deltalink without a target anchor leaves the target name as null.
           		    	RelationAnchor dlAnchor = ((XfsDeltaLink)foundXfsObject).dlGetTargetAnchor();
           		    	dltarget = dlAnchor != null ? dlAnchor.getNodeName() : null;
           		    } else {
           		    	dltarget = null;
           		    }
           		    if( traceIsDebug ){
           		    	trace.message( 4, loc, "[BasicContext.doDatabaseSearch] evaluating ", nameOfFoundObject.toString() );
           		    }
           		    evaluateCnt++;

					PlAttributes foundAttributes;
					// When every attribute was reduced into the database query, an empty attribute
					// set is matched, so no attribute values are read.
					if(isAFullyReducedSearch) {
						// if all attributes of expression have been reduced, we must not retrieve any attribute values
						foundAttributes = new PlAttributes();
					} else if((matchingAttributes != null && matchingAttributes.get("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink") != null) 
   		    		|| (expression != null && expression.getStringBuffered().indexOf("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink") >= 0)) {
   		    			foundAttributes = foundXfsObject.getAttributes(null, false);
					} else {
						foundAttributes = foundXfsObject.getAttributes(null, true);
					}
					
					PlAttributes unitAttributes;
					// unit attributes are only examined if the possible match is not an inner part of a unit
					if(!foundXfsObject.isInnerPartOfUnit()) {
						unitAttributes = foundXfsObject.getUnitAttributes(null, true);
					} else {
						unitAttributes = null;
					}
					if(SearchUtils.matches(foundXfsObject.getAtomicName(), oc, dltarget,foundAttributes,unitAttributes, matchingAttributes,expression, theLocale)) {           
               		    v.add( new com.torberel.portal.pcd.gl.PcdGlSearchResult( nameOfFoundObject.toString(), oc,
                                null, null, false ) );
               		    resultCount++;
               	    }
                }
                catch( NamingException e )
                {
                	// this is bad and should be logged
                	BasicObject.trace.message( 1, loc, "[BasicContext.doDatabaseSearch] Database search returned result \"", 
                    	nameOfFoundObject.toString(), "\"that could not be resolved by this context \"", getName(), "\".");
                }	
	        }
        }
        
        // The folder count is 0 because this path traverses no folders.
        searchWriteEndMessage( this, "doDatabaseSearch", loc, precheckCnt, 0, evaluateCnt, begin );

        // Any time or size limit exception is attached to the enumeration instead of being thrown
        // here, so the caller gets the partial result together with it; limitException stays null
        // when every row was processed.
        com.torberel.portal.pcd.gl.xfs.XfsEnumeration result = new com.torberel.portal.pcd.gl.xfs.XfsEnumeration( v, 2 );
        result.setException(limitException);
        return( result);
    }
    
    /**
     * Builds the message only when level 3 is active. cons is dereferenced for the scope
     * description. With printSql, the SQL is rendered from reducedExpression and the namespace id;
     * the database search passes its dbExpression in that slot and null reduced matching
     * attributes.
     */
    protected static void searchWriteStartMessage( BasicObjectBase basicContext, String methodName, PlAttributes matchingAttributes, 
    	PlAttributes reducedMatchingAttributes, IExpression expression, IExpression reducedExpression,
		IExpression fullyReducedCaseSensitiveExpression, boolean printSql, PlNamespace namespace, SearchControls cons, ILocation loc ) {
		if( BasicObject.trace.levelIsActive( 3, loc ) ) {
			StringBuffer sb = new StringBuffer( 120 );
			sb.append( "[BasicContext." ).append( methodName ).append( "] Called at \"" ).append( basicContext ).append( "\" with scope \"" ).append( com.torberel.portal.pcd.gl.PcdSearchControls.getScopeDescription(cons.getSearchScope()) );
			// Expression details, and the SQL rendering nested within them, appear only when a
			// filter expression exists.
			if( expression != null ) {
				sb.append( "\". FilterExpression= \"" );
				expression.toString( sb );
				sb.append( "\". ReducedFilterExpression=\"" );
				if( reducedExpression != null ) {
					reducedExpression.toString( sb );
				} else {
					sb.append( "<null>" );
				}
				sb.append( "\". FullyReducedCaseInsensitiveFilterExpression=\"" );
				if( fullyReducedCaseSensitiveExpression != null ) {
					fullyReducedCaseSensitiveExpression.toString( sb );
				} else {
					sb.append( "<null>" );
				}
				sb.append( "\". " );
				
				if( printSql ) {
					sb.append( "SQL query for DB expression: \"" );
					ArrayList stmtParameters = new ArrayList();
					String sql = SearchUtils.getSQLString(reducedExpression, namespace.getIntId(), cons.getSearchScope(), stmtParameters);
					sb.append(SearchUtils.getSqlPrintString(sql, stmtParameters));
					sb.append("\". ");
				}
			}
			if( matchingAttributes != null ) {
			    try {
			    	sb.append( "\". MatchingAttributes: " );
					for( Enumeration attributeEnum = matchingAttributes.getAll(); attributeEnum.hasMoreElements(); ) {
						Attribute attr = (Attribute)attributeEnum.nextElement();
						appendAttributeInformation(sb, attr );
					}
					sb.append( "; ReducedMatchingAttributes:" );
					if( reducedMatchingAttributes != null ) {
					    Enumeration attributeEnum = reducedMatchingAttributes.getAll();
						while( attributeEnum.hasMoreElements() ) {
							Attribute attr = (Attribute)attributeEnum.nextElement();
							appendAttributeInformation(sb, attr);
						}
					} else {
						sb.append( "<null>" );
					}
				} catch (NamingException e) {
					// A NamingException while listing attribute values is logged as severe and
					// does not reach the search.
					BasicObject.trace.severe(loc, "[BasicContext.searchWriteStartMessage] Exception caught during output of trace message; " +
							"while this doesn't affect the functionality, it should nevertheless be reported for performance reasons", e);
				}
			}
			BasicObject.trace.message( 3, loc, sb );
		}
	}

	/**
	 * Appends the id, the value count and each value followed by ", "; for example, two values a
	 * and b give " id=x, size=2, values: a, b, ".
	 */
	private static void appendAttributeInformation(StringBuffer sb, Attribute attr) throws NamingException {
		sb.append( " id=" ).append( attr.getID() );
		sb.append( ", size=" ).append( attr.size() );
		sb.append(", values: ");
		NamingEnumeration valsEnum = attr.getAll();
		while(valsEnum.hasMore()) {
			Object obj = valsEnum.next();
			sb.append(obj).append(", ");
		}
	}

    /**
     * Used by the tree search with the visitor's counters. At level 4 the result listing is
     * appended; at level 3 only the counts are written.
     */
    protected static void searchWriteEndMessage( BasicObjectBase basicContext, String methodName, ILocation loc, XfsSearchVisitor searchVisitor, long begin ) {
    	if(BasicObject.trace.levelIsActive(4, loc)) {
    	    StringBuffer sb = new StringBuffer( 240 );
    	    sb.append( "[BasicContext." ).append( methodName ).append( "] of context \"" ).append( basicContext ).append("\" finished. Search took ").append( System.currentTimeMillis()-begin ).append( " ms. " );
		    sb.append( searchVisitor.getPrecheckCnt() ).append( " objects were pre-checked, " );
		    sb.append( searchVisitor.getFolderEvaluateCnt() ).append( " folders were traversed and " );
		    sb.append( searchVisitor.getObjectEvaluateCnt() ).append( " objects were fully evaluated." );
		    sb.append( " Search result: ");
		    searchVisitor.appendResultString(sb);		
    	    BasicObject.trace.message( 4, loc, sb );
    	} else if(BasicObject.trace.levelIsActive(3, loc)) {
    	    StringBuffer sb = new StringBuffer( 240 );
    	    sb.append( "[BasicContext." ).append( methodName ).append( "] of context \"" ).append( basicContext ).append("\" finished. Search took ").append( System.currentTimeMillis()-begin ).append( " ms. " );
		    sb.append( searchVisitor.getPrecheckCnt() ).append( " objects were pre-checked, " );
		    sb.append( searchVisitor.getFolderEvaluateCnt() ).append( " folders were traversed and " );
		    sb.append( searchVisitor.getObjectEvaluateCnt() ).append( " objects were fully evaluated." );
    	    BasicObject.trace.message( 3, loc, sb );
    	}
    }

    /**
     * Variant for the database search, which supplies its own counters.
     */
    protected static void searchWriteEndMessage( BasicObjectBase basicContext, String methodName, ILocation loc, int precheckCnt, int folderCnt, int evaluateCnt, long begin ) {
    	if(BasicObject.trace.levelIsActive(3, loc)) {
    	    StringBuffer sb = new StringBuffer( 240 );
    	    sb.append( "[BasicContext." ).append( methodName ).append( "] of context \")" ).append( basicContext ).append("\" finished. Search took ").append( System.currentTimeMillis()-begin ).append( " ms. " );
		    sb.append( precheckCnt ).append( " objects were pre-checked, " );
		    sb.append( folderCnt ).append( " folders were traversed and " );
		    sb.append( evaluateCnt ).append( " objects were fully evaluated." );
    	    BasicObject.trace.message( 3, loc, sb );
    	}
    }

    /**
     * A non-null transaction handle forces a tree search, so database results never have to
     * reflect changes held in a transaction. A skip condition, the deref-link flag, a context
     * inside a unit, or any scope other than 3, 4 or 5 also rule the database out; for example, a
     * null handle with scope 2 still returns false.
     */
    private boolean isDatabaseSearchSuitable( TransactionHandle th, SearchControls cons ) throws NamingException {
    	if(th != null)
    	    return false;

    	int searchScope = cons.getSearchScope();
    	if(cons instanceof PcdSearchControls && ((PcdSearchControls)cons).getSkipCondition() != null)
    		return( false );
    	if(cons.getDerefLinkFlag())
    	    return( false );
        
    	if( !isPartOfUnit( null ) && (searchScope == 3 || searchScope == 5 || searchScope == 4) )
			return( true );
		else
			return( false );
    }

    // ///////////////////////// Regular methods ////////////////////
    public IBasicObject lookup( TransactionHandle th, String atomicChildName ) throws NamingException {

        BasicObjectBase basicObjectToReturn = null;

        XfsObject xfsUnit = getXfsUnitRoot( th );
		boolean isPartOfUnit = xfsUnit.isRootOfUnit();
		// The transaction check comes before the factory cache, because an object held in the
		// transaction handle must not be served from, or stored into, the factory cache.
		boolean cachedInTransaction = isCachedInTransactionHandle(th, atomicChildName, xfsUnit);

        PcdName objectId = getName().pclone().padd( atomicChildName );
        // The factory cache is keyed by tree id and full name; the temporary name is closed right
        // after the lookup.
        basicObjectToReturn = basicFactory.getBasicObjectFromCache( treeId, objectId );
        objectId.close();

        if( basicObjectToReturn != null && !cachedInTransaction ) {
            return basicObjectToReturn;
        }

        // not in cache, has to be found
		int xfsType;
        PcdName relativeChildName;
        XfsObject xfsOfCurrentNode = xfsUnit;

        if( isPartOfUnit ) {
            
            relativeChildName = getUnitInternalName().padd( atomicChildName );
            // Inside a unit, the child's type is asked from the unit root by its unit-internal
            // path; -1 means the node does not exist and raises a NamingException.
            xfsType = getXfsUnitRootAsContext( th ).getXfsType( th, relativeChildName.pclone() );
                
            if(xfsType == -1) {
                throw new NamingException( "[Xfs] Object not found: "+ relativeChildName.toString() + " at " + getName().toString() );
            }
        } else {
            // Outside a unit, the child is resolved directly under the unit root. If that child is
            // itself a unit root, as a delta link is, it gets an empty relative name; otherwise
            // the relative name is null.
            xfsOfCurrentNode = ((XfsContext)xfsUnit).lookupAtomicName( th, atomicChildName );
            
            // there comes a deltalink in Xfs
            if(xfsOfCurrentNode.isRootOfUnit())
                relativeChildName = PcdName.getAnInstance();
            else
                relativeChildName = null;
            
    	    xfsType = xfsOfCurrentNode.getXfsType();
        }
        
        int basicType = getBasicTypeForXfsObject( th, xfsType, xfsOfCurrentNode, relativeChildName );
        // With basic personalization objects switched on, a context two or more levels deep inside
        // the personalization delta link is treated as illegal state.
        if( config.useBasicPersObjects() && isPartOfPersonalizationObjectContext() ) {
            if (unitInternalName != null && unitInternalName.size() >= 2) {
                throw new IllegalStateException("Basic personalization objects usage is switched on, but a regular basic context exists for a node inside the personalization delta-link: "+this);
            }
            basicObjectToReturn = BasicPersObject.newInstance( basicType, th, xfsOfCurrentNode, relativeChildName );
        } else {
            basicObjectToReturn = BasicObject.newInstance( basicType, th, xfsOfCurrentNode, relativeChildName, treeId );
        }

        // Objects found in the transaction handle are returned without being cached, so the
        // factory cache holds only objects resolved outside a transaction's own changes.
        if( !cachedInTransaction ) {
            basicFactory.putBasicObjectIntoCache( treeId, getName().pclone().padd( atomicChildName ), basicObjectToReturn );
        }
        return basicObjectToReturn;
    }
    
	/**
	 * Returns false for a null handle. Otherwise it builds the parent/atomic-name key that the
	 * handle's cache uses: with this name a/b, child "c" gives (a/b, c), the empty child name
	 * gives (a, b) for this context itself, and a delta-link unit root uses its own parent and
	 * atomic name.
	 */
	public boolean isCachedInTransactionHandle(TransactionHandle th, String atomicChildName, XfsObject xfsUnit) {
		
		if (th != null) {		
			// Check if the context is in the cache of the transaction handle
			
			PcdName parent;
			String atomicName;
			
			if ( ! xfsUnit.isRootOfUnit() ) {
				
				if ( "".equals(atomicChildName) ) {
				
					parent = getName().getParentName();
					atomicName = getName().getAtomicName();
				}
				else {
					parent = getName();
					atomicName = atomicChildName;
				}
			}
			else {
				parent = xfsUnit.getName().getParentName();
				atomicName = xfsUnit.getAtomicName();
			}
			return ( (th.getFromCache(getTreeId(), parent, atomicName) != null) );
		}
		
		return false;
	}
	
    /**
     * Convenience overload that resolves the unit root first; list passes "" to test this context
     * itself.
     */
    public boolean isCachedInTransactionHandle(TransactionHandle th, String atomicChildName) throws NamingException {
    	XfsObject xfsUnit = getXfsUnitRoot( th );
    	
    	return isCachedInTransactionHandle(th, atomicChildName, xfsUnit);
	}
    
    /**
     * Delegates with DESTROY as the initiating method; rename uses RENAME.
     */
    public void destroySubobject( TransactionHandle th, String atomicName, boolean recursive, NotificationLevel notifLevel ) throws NamingException {
    		destroySubobjectImpl(th,atomicName, recursive, notifLevel, IXfs.InitiatingMethod.DESTROY);
	}

    private void destroySubobjectImpl(TransactionHandle th, String atomicName, boolean recursive, NotificationLevel notifLevel , IXfs.InitiatingMethod initiatingMethod) throws NamingException {
		XfsContext xfsUnitRootCloned = getXfsUnitRootAsContextCloned(th);
    		if( isPartOfUnit( th ) ) {
        		xfsUnitRootCloned.destroySubobject( th, getUnitInternalName().padd( atomicName ), recursive, notifLevel, initiatingMethod, true );
    		} else {
    			// Outside a unit, the child is fetched before the destroy so that afterwards it
    			// can be marked deleted in the transaction handle's cache.
    			XfsObject child = xfsUnitRootCloned.getExistingChildAtomicName(th, atomicName);
    			xfsUnitRootCloned.destroySubobject( th, new PcdName( atomicName ), recursive, notifLevel, initiatingMethod, true);
    			if(th != null && child != null)
    				// set the object destroyed in the transaction handle
    				th.setDeletedInCache(child); 
    		}
        // Only without a transaction is the factory cache entry removed, together with descendants
        // when recursive; with a transaction, the handle's cache records the deletion instead.
        if( th == null ) {
            PcdName objectId = getName().pclone().padd( atomicName );
                basicFactory.removeBasicObjectFromCache( treeId, objectId, recursive );
                objectId.close();
        }
    }

    /**
     * renames a child to a new name in any (other) folder
     */
    public void rename( TransactionHandle th, String childName, IBasicContext targetFolder, String newName, 
    	int position, boolean asPrimaryReference, PlAttributes addAttrs )
        throws NamingException {
		// The child must exist, since lookup throws otherwise. asPrimaryReference doubles as the
		// recursive flag, so a non-recursive rename of a context that has children is refused.
		Object o = lookup( th, childName );

		if( o  instanceof BasicContext
		  && !asPrimaryReference
		  && ((BasicContext)o).hasChildren(th)
		  )
			throw new NamingException( "Non-recursive rename not possible: object has children." );

        // Same name in the same folder only changes the position; nothing is copied or destroyed.
        if(childName.equals(newName) && targetFolder.getName().equals(getName())) {
            setChildPosition(th, childName, position);
        } else {
        		// The copy runs before the destroy, so if the copy throws, the source is left in
        		// place. The copy includes ephemeral attributes and uses no filter.
        		copyImpl( th, childName, targetFolder, newName, position, asPrimaryReference, true, IXfs.InitiatingMethod.RENAME, addAttrs, null );
            
            destroySubobjectImpl( th, childName, asPrimaryReference, NotificationLevel.FULL_NOTIFICATION, IXfs.InitiatingMethod.RENAME );
        }
    }

    
    /**
     * True when the child count of this context's own xfs node is non-zero.
     */
    private boolean hasChildren(TransactionHandle th) throws NamingException {
        return getXfsObjectAsContext( th ).listSize( th ) != 0;
    }
    
    public Enumeration list(TransactionHandle th) throws NamingException {
        // Tells the xfs list whether this context itself is held in the transaction handle's
        // cache.
        return getXfsObjectAsContext( th ).list( th, isCachedInTransactionHandle(th,"") );
    }

    public Enumeration list(TransactionHandle th,int from,int to) throws NamingException {
        return getXfsObjectAsContext( th ).list( th, from, to );
    }

    public int listSize( TransactionHandle th ) throws NamingException {
        return getXfsObjectAsContext( th ).listSize( th );
    }

    /**
     * The position is read from the unit root with the same unit-internal naming rule as
     * setChildPosition.
     */
    public int getChildPosition( TransactionHandle th, String childName ) throws NamingException {
    	if( isPartOfUnit( th ) ) {
    	    return getXfsUnitRootAsContext( th ).getChildPosition( th, getUnitInternalName().padd( childName ) );
    	} else {
    	    return getXfsUnitRootAsContext( th ).getChildPosition( th, new PcdName( childName ) );
    	}
    }

	public String getObjectClass( TransactionHandle th, String childName ) throws NamingException {
    	if( isPartOfUnit( th ) ) {
    	    return getXfsUnitRootAsContext( th ).getObjectClass( th, getUnitInternalName().padd( childName ) );
    	} else {
    	    return getXfsUnitRootAsContext( th ).getObjectClass( th, new PcdName( childName ) );
    	}
    }

	/**
	 * Unlike getChildPosition, this asks this object's own xfs node with the plain child name.
	 */
	public boolean hasChild(TransactionHandle th,String name) throws NamingException {
		return getXfsObjectAsContext( th ).hasChild( th, name );	
	}
}

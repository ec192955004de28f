/*
 * Works out where a personalized object seen through a personalization delta link comes from, and
 * caches its attributes and delta-link state. The single init pass tests the lookup sources in a
 * fixed order: the link's own bones, a dangling link, the plus tree, then the link's target merged
 * with the modification tree. Each outcome sets origin flag bits and a numeric delta-link state,
 * both packed into one int. Callers query these flags through the protected getters and read the
 * cached attributes.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

public class BasicPersObjectState 
{
	/**
	 * Origin flags take one bit each in the low seven bits of originAndDlState, and the delta-link
	 * state sits above them; flags are only ever OR-ed in, and only clear() resets them.
	 */
	public static final int UNDEFINED = 0x00;
	public static final int DANGLING_DL = 0x01;
	public static final int EXISTS_IN_PLUS_TREE_ADDED 			= (0x01<<1);
	public static final int EXISTS_IN_PLUS_TREE_INTERMEDIATE 	= (0x01<<2);
	public static final int COMES_FROM_TARGET_UNMODIFIED 		= (0x01<<3);
	public static final int COMES_FROM_TARGET_MODIFIED 		= (0x01<<4);
	public static final int BELONGS_TO_DL_BONE 					= (0x01<<5);
	public static final int MODIF_ENTRY_EXISTS					= (0x01<<6);
	// Bit position above the origin flags where the delta link state is stored
	public static final int DLSTATE_POSITION 					= 7; 
	
	/**
	 * Null until init succeeds, and null again after clear(); getObjectClass relies on this to
	 * spot an unusable state.
	 */
	private PlAttributes     cachedAttributes = null; 
	private int    			 originAndDlState = 0;
		
	public BasicPersObjectState() {
	} // ctor	
	
	public BasicPersObjectState( TransactionHandle TH, XfsDeltaLink xfsPersDeltaLink, PcdName nameRelativeToPersDl ) throws NamingException
	{
		this();
		init ( TH, xfsPersDeltaLink, nameRelativeToPersDl );
	}
	
	
	/**
	 * Synchronized with clear() so that one thread's reset and refill of the flags and attributes
	 * is not interleaved with another's. Each path that returns normally sets cachedAttributes,
	 * and the first match in the order below wins.
	 */
	protected synchronized void init ( TransactionHandle TH, XfsDeltaLink xfsPersDeltaLink, PcdName nameRelativeToPersDl ) throws NamingException
	{
		ILocation basicNotifLoc = BasicObjectBase.config.getBasicNotifLocation();
		if ( BasicObjectBase.trace.levelIsActive( 4, basicNotifLoc ) ) {
			BasicObjectBase.trace.message( 4, 
				basicNotifLoc,
				"[BasicObjectState.init] entering for ", this, " at pers-DL ", xfsPersDeltaLink, " with relative name " + nameRelativeToPersDl );
		}
		boolean namingFailed = false;
			
		try 
		{
			// Resets the flags and attributes so a repeated init does not keep bits from an
			// earlier lookup, since the setters only OR bits in.
			this.clear();
			
			// A name whose first segment is one of the link's bones is served from the link's own
			// child, with that child's delta-link state.
			if ( !nameRelativeToPersDl.isEmpty() &&
			     XfsDeltaLink.dlIsOneOfMyBones(nameRelativeToPersDl.get(0)) ){
				
				setBelongsToDlBone();
				XfsContext xfsContext = (XfsContext) xfsPersDeltaLink.getExistingChild(TH, nameRelativeToPersDl.pclone() );
				
				cachedAttributes = xfsContext.getAttributes( TH, true );
				setDeltaLinkState( xfsContext.getDeltaLinkState() );
					
				return;
			}
			
			
			// A null unit root means the delta link is dangling. For a non-empty name the code
			// still goes on to the plus tree, and if nothing is found there the object is
			// reported as not found.
			XfsContext persDlTargetUnitRoot = xfsPersDeltaLink.dlGetUnitRootOfTarget(TH);
		
			if ( persDlTargetUnitRoot==null ) {
				setPersDlIsDangling();
			
				if ( nameRelativeToPersDl.isEmpty()) {
					// The persDL itself is dangling. We return the pers-DL with some "fake" attributes
					// indicating that it is a offline/dangling DL.					
					
					nameRelativeToPersDl.close();
					cachedAttributes = xfsPersDeltaLink.getAttributesDL(0).shallowClone();
					
					cachedAttributes.remove("com.sap.portal.pcd.gl.pl.TargetLinkSoft");
					cachedAttributes.remove("com.sap.portal.pcd.gl.pl.TargetLinkNamespace");
					
					PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute( "com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink", 
							  PcdAttributeValueType.BOOLEAN, 
							  true,
							  Boolean.TRUE,
							  false
					);
					cachedAttributes.put(attr);
					cachedAttributes.setReadOnly(true);
					
					return; 
				}
			}
			
			XfsObject xfsObjectFromPlusTree = null;
			PcdName nameRelativeToIntermediatePlusFolder = null;
		
			// An empty name means the link itself, so no plus-tree lookup is done and only the
			// intermediate-folder flag is set.
			if ( ! nameRelativeToPersDl.isEmpty() ) {
				nameRelativeToIntermediatePlusFolder = nameRelativeToPersDl.pclone();
				// The lookup works on a clone, and whether that clone is empty afterwards decides
				// between an object added in the link and a mere intermediate plus folder.
				xfsObjectFromPlusTree = BasicPersObject.findXfsChildInPersDlPlusTree( 
											TH, xfsPersDeltaLink, nameRelativeToIntermediatePlusFolder );
			}
			else {
				setIntermediatePlusFolderExistInPersDl();
			}
					
			if ( xfsObjectFromPlusTree != null ) 
			{
				if ( !nameRelativeToIntermediatePlusFolder.isEmpty() ) 
				{
					// The name explicitly points to the object stored in the persDL (no further navig.)
					setIsAddedInPersDl();
					cachedAttributes = xfsObjectFromPlusTree.getAttributes(TH, true );
					
					int dlState = xfsObjectFromPlusTree.getDeltaLinkState();
					
					// A delta link found in the plus tree with state 2 or 5 is stored as 5, and
					// any other state becomes 3; other objects keep their own state.
					if ( xfsObjectFromPlusTree instanceof XfsDeltaLink ) {
						if (dlState != 2 &&
						    dlState != 5	) {
							dlState = 3;
						}
						else {
							dlState = 5;
						}
					}
					
					setDeltaLinkState( dlState );
					
					return;
				}
				else {
					setIntermediatePlusFolderExistInPersDl();
				}
			}
		
			// We then try the target of the pers-DL
			if ( persDlTargetUnitRoot == null ) {
				throw new XfsNamingException("[Xfs] Object not found");
			}
			XfsObject xfsObjectFromPersDlTarget = persDlTargetUnitRoot.getExistingChild(TH, nameRelativeToPersDl.pclone() );
			
			if ( xfsObjectFromPersDlTarget == null ) {
				throw new XfsNamingException("[Xfs] Object not found");
			}
			
			// We search for the name in the modification tree of the pers-DL
			XfsObject xfsObjectFromModifTree = 
					BasicPersObject.getExistingXfsChildFromPersDlModifTree( 
							TH, xfsPersDeltaLink, nameRelativeToPersDl.pclone(), false );
			
				if ( xfsObjectFromModifTree == null ) {
					// The name is in the target of the pers-DL but not in the modification tree
					
					setComesFromPersDlTargetUnmodified();
					cachedAttributes = xfsObjectFromPersDlTarget.getAttributes(TH, true);
					setDeltaLinkState( 1 );
				}
				else {
					// An entry marked deleted in the modification tree hides the target object
					// even though it exists there.
					if ( XfsDeltaLink.dlIsExplicitelyDeleted(xfsObjectFromModifTree ) ) {
						throw new XfsNamingException("[Xfs] Object not found");
					}
					
					setModifEntryExistsInPersDl();
				 	
	                cachedAttributes = xfsObjectFromPersDlTarget.getAttributes( TH, true );
	                
	                List modificationItemList = new ArrayList();
	               
	                boolean wasModified = XfsDeltaLink.dlAddModificationItems( cachedAttributes, 
	               																	xfsObjectFromModifTree, 
	               																	modificationItemList );
	                
	               
	                // The attributes are cloned before modifyAttributes applies the items, so the
	                // changes land on the clone and the read-only flag is kept.
	                if ( !modificationItemList.isEmpty() ) {
	                	cachedAttributes = cachedAttributes.shallowCloneKeepReadOnlyFlag();
	                   	
	                	PlObject.modifyAttributes( 
	                			cachedAttributes, 
	                			(ModificationItem[])modificationItemList.toArray( XfsDeltaLink.EMPTY_MODIFICATIONITEM_ARRAY ) );
	                }
	                
	                // The origin follows wasModified, not whether the item list was empty:
	                // modified gives state 2, unmodified gives state 1.
	                if ( wasModified ) {
	                	setComesFromPersDlTargetModified();
	                    setDeltaLinkState( 2 );
				}
				else {
	                	setComesFromPersDlTargetUnmodified();
	                    setDeltaLinkState( 1 );
				}
			}
		}
		catch ( NamingException e )
		{
			namingFailed = true;
			throw e;
		}
		finally 
		{
			if ( BasicObjectBase.trace.levelIsActive( 4, basicNotifLoc ) ) {
				BasicObjectBase.trace.message( 4, 
					basicNotifLoc,
					"[BasicObjectState.init] exiting for ", this, " at pers-DL ", xfsPersDeltaLink, " with relative name " + nameRelativeToPersDl );
			}
			
			// Also runs when the try block throws; a naming exception is left to propagate, and
			// every path that returns normally must have set cachedAttributes.
			if ( !namingFailed && cachedAttributes == null ) {
				throw new IllegalStateException("Cached attributes are null after init call in " + this);
			}
		}
	}
	
	protected synchronized void clear() {
		ILocation basicNotifLoc = BasicObjectBase.config.getBasicNotifLocation();
		if ( BasicObjectBase.trace.levelIsActive( 4, basicNotifLoc ) ) {
			BasicObjectBase.trace.message( 4, basicNotifLoc, "[BasicObjectState.clear] called for ", this);
		}
	
		originAndDlState = UNDEFINED;
		
		cachedAttributes = null;
	}
	 
	protected boolean isPersDlDangling() {
		return isOriginStateSet(DANGLING_DL);
	}
	
	private void setPersDlIsDangling() {
		setOriginStateBits(DANGLING_DL);
	}
	
	
	protected boolean belongsToDlBone() {
		return isOriginStateSet(BELONGS_TO_DL_BONE);
	}

	private void setBelongsToDlBone() {
		setOriginStateBits(BELONGS_TO_DL_BONE);
	}
	
	protected boolean isAddedInPersDl() {
		return isOriginStateSet(EXISTS_IN_PLUS_TREE_ADDED);
	}
	
	private void setIsAddedInPersDl() {
		setOriginStateBits(EXISTS_IN_PLUS_TREE_ADDED);
	} 
	
	protected boolean comesFromPersDlTargetUnmodified() {
		return isOriginStateSet( COMES_FROM_TARGET_UNMODIFIED );
	}
	
	private void setComesFromPersDlTargetUnmodified() {
		setOriginStateBits( COMES_FROM_TARGET_UNMODIFIED );
	}
	
	protected boolean comesFromPersDlTargetModified() {
		return isOriginStateSet( COMES_FROM_TARGET_MODIFIED );
	}
	
	private void setComesFromPersDlTargetModified() {
		setOriginStateBits( COMES_FROM_TARGET_MODIFIED );
	}
	
	protected boolean doesIntermediatePlusFolderExistInPersDl() {
		return isOriginStateSet( EXISTS_IN_PLUS_TREE_INTERMEDIATE );
	}
	
	private void setIntermediatePlusFolderExistInPersDl() {
		setOriginStateBits( EXISTS_IN_PLUS_TREE_INTERMEDIATE );
	}
	
	protected boolean doesModifEntryExistInPersDl() {
		return isOriginStateSet( MODIF_ENTRY_EXISTS );
	}
	
	private void setModifEntryExistsInPersDl() {
		setOriginStateBits( MODIF_ENTRY_EXISTS );
	}
	
	/**
	 * True only when every bit of the mask is set, so a mask of several flags needs all of them.
	 */
	private boolean isOriginStateSet(int aOriginState) {
		return ( ( originAndDlState & aOriginState ) == aOriginState );
	}
	
	private void setOriginStateBits(int aOriginState) {
		originAndDlState |= aOriginState; 
	}
	
	/**
	 * -1 >>> (32 - 7) is 0x7F, which keeps the seven flag bits and drops the old state before the
	 * new one is shifted in. For example, flags 0x50 with state 2 give 0x50 | 0x100 = 0x150.
	 */
	private void setDeltaLinkState(int aDeltaLinkState) {
		int newOriginAndDlState = originAndDlState & ( -1 >>> ( 32 - DLSTATE_POSITION ) );
		newOriginAndDlState |= ( aDeltaLinkState << DLSTATE_POSITION );
		originAndDlState = newOriginAndDlState;
	}
	
	public int getDeltaLinkState() {
		// Shifting out the seven flag bits leaves the state, so 0x150 >> 7 gives back 2.
		return originAndDlState >> DLSTATE_POSITION; 
	}
	
	public PlAttributes getAttributes() {
		return cachedAttributes;
	}

	/**
	 * Throws IllegalStateException before init or after clear(), and also when the attributes lack
	 * the object-class entry.
	 */
	public String getObjectClass ( ) throws NamingException {
		
		Attributes attrs = cachedAttributes;
		
		if ( cachedAttributes == null ) {
			throw new IllegalStateException("[BasicPersObjectState.getObjectClass] - " +
			"called on invalid state instance: " + this	);
		}
		
		Attribute ocAttr = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
		
		if ( ocAttr == null ) {
			throw new IllegalStateException("[BasicPersObjectState.getObjectClass] - " +
					"object class attribute not set in state instance: " + this	);
		}
		
		return (String) ocAttr.get();
	} // getObjectClass()		
	
}

/*
 * Exposes a relation reached through a personalization delta link: source and target are read from
 * the underlying XfsRelation, and both setters always throw UnsupportedOperationException.
 * getXfsRelation finds that relation from the link and the object's cached state.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicRelation;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class BasicPersRelation extends BasicPersContext implements
		IBasicRelation 
{
	public BasicPersRelation( TransactionHandle TH, XfsObject anXfsUnitRoot, PcdName aUnitInternalName)
			throws NamingException {
		super( TH, anXfsUnitRoot, aUnitInternalName );
	}

	public RelationAnchor getSource( TransactionHandle TH ) throws NamingException 
	{
		XfsRelation xfsRelation = getXfsRelation(TH);
		return xfsRelation.getSource();
	}

	public RelationAnchor getTarget( TransactionHandle TH ) throws NamingException
	{
		XfsRelation xfsRelation = getXfsRelation(TH);
		return xfsRelation.getTarget();
	}

	public void setSource( TransactionHandle TH, RelationAnchor from) throws NamingException 
	{
		throw new UnsupportedOperationException("[BasicPersRelation] " + 
		"Source and target of relations in delta links cannot be changed!");
	}

	public void setTarget(TransactionHandle TH, RelationAnchor to) throws NamingException 
	{
		throw new UnsupportedOperationException("[BasicPersRelation] " + 
		"Source and target of relations in delta links cannot be changed!");
	}

	private XfsRelation getXfsRelation( TransactionHandle TH ) throws NamingException 
	{		
		XfsDeltaLink xfsPersDeltaLink ;
		BasicPersObjectState theObjectState ;
		
		// The link and its object state are fetched together under the lock so the state matches
		// that link; the lookup itself runs outside the lock.
		synchronized (this) 
		{
			xfsPersDeltaLink = this.getXfsPersDeltaLink(TH);
			theObjectState = this.getObjectState( TH, xfsPersDeltaLink );
		}
		
		
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
		
		XfsObject foundXfsObject = null;
		
		if ( theObjectState.isPersDlDangling() ) {
			// DL is dangling: look the child up directly in the pers-DL
			foundXfsObject = xfsPersDeltaLink.getExistingChild(TH, nameRelativeToPersDl.pclone() );
		}
		else {
	
			// For a link that is not dangling, the relation is read without the link's
			// modifications, so source and target come from the unmodified object.
			foundXfsObject = getExistingXfsChildWithoutDlModifications( 
					TH, xfsPersDeltaLink, 
					nameRelativeToPersDl, 
					theObjectState);
		}
		 
		if ( foundXfsObject == null ) {
			throw new NameNotFoundException( "[BasicPersLinkRef] " + 
					"Object not found in personalization Delta-Link: " + getName() );
		}
		
		// The found object is cast without a check, so a non-relation at this name fails here with
		// ClassCastException.
		return (XfsRelation) foundXfsObject;
	} // getXfsRelation()

} // BasicPersRelation

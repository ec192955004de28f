/*
 * Exposes a relation node in the personalized layer whose source and target anchors are read and
 * written through an object picked by the owning principal. Writes go to the original object for
 * anonymous principals, or to the principal's own object when one exists and no original is set.
 * In any other case they throw a NamingException naming the node. Reads fetch the object through
 * the inherited getPrincipalSpecificObject and return only the anchor's node name as a
 * CompositeName. createGlObject passes this node to the factory to build its relation wrapper.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

public class PcdPersRelation extends PcdPersContext {

	public PcdPersRelation(
					TransactionHandle txHandle,
					IBasicRelation theBasicObject,
					IBasicRelation originalBasicObject,
					IPortalPrincipal ownerPrincipal,
					PcdName nameInNamespace,
					PcdPersContext parent
				) throws NamingException {
		
		super(txHandle, theBasicObject, originalBasicObject, ownerPrincipal, nameInNamespace, parent);
	}
	
	/**
	 * @see IBasicRelation#setSource(TransactionHandle, RelationAnchor)
	 */
    public void setSource(TransactionHandle txHandle, RelationAnchor source) throws NamingException {
		// The anonymous check runs first, so anonymous writes always reach the shared original,
		// even when a principal object is also present.
		if (ownerPrincipal.getType().equals(PortalPrincipalType.ANONYMOUS)) {
			((IBasicRelation)originalBasicObject).setSource(txHandle, source);
		}
		else if ((principalBasicObject != null) && (originalBasicObject == null)) {
			((IBasicRelation)principalBasicObject).setSource(txHandle, source);
		}
		else {
			// Reached when a non-anonymous owner has an original object or has no principal object
			// of its own.
			throw new NamingException("Object cannot be personalized - " + getNameInNamespace());
		}
    }

	/**
	 * @see IBasicRelation#setTarget(TransactionHandle, RelationAnchor)
	 */
    public void setTarget(TransactionHandle txHandle, RelationAnchor target) throws NamingException {
		if (ownerPrincipal.getType().equals(PortalPrincipalType.ANONYMOUS)) {
			((IBasicRelation)originalBasicObject).setTarget(txHandle, target);
		}
		else if ((principalBasicObject != null) && (originalBasicObject == null)) {
			((IBasicRelation)principalBasicObject).setTarget(txHandle, target);
		}
		else {
			throw new NamingException("Object cannot be personalized - " + getNameInNamespace());
		}
    }

	/**
	 * @see IBasicRelation#getSource(TransactionHandle)
	 */
    public Name getSource(TransactionHandle txHandle) throws NamingException {
    	// Unlike setSource, the inherited helper chooses the object here, not the
    	// anonymous/original branches above.
    	IBasicObject objectToUse = getPrincipalSpecificObject(txHandle);
		RelationAnchor source = ((IBasicRelation) objectToUse).getSource(txHandle);
		// The anchor's tree id is dropped. The node name is parsed with composite-name syntax, so
		// any '/' in it splits the result into several components.
		return (new CompositeName(source.getNodeName()));
    }

	/**
	 * @see IBasicRelation#getTarget(TransactionHandle)
	 */
    public Name getTarget(TransactionHandle txHandle) throws NamingException {
		IBasicObject objectToUse = getPrincipalSpecificObject(txHandle);
		RelationAnchor target = ((IBasicRelation) objectToUse).getTarget(txHandle);
		return (new CompositeName(target.getNodeName()));
	}

	/**
	 * @see PcdPersContext#createGlObject(Hashtable)
	 */
	@Override
	protected Object createGlObject(Hashtable environment) {
		// The factory builds the relation-specific gl object from this node and the given
		// environment.
		return PcdGlObjectFactory.getInstance().getNewGlRelation(this, environment);
	}
}

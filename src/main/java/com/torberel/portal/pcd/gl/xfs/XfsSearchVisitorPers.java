/*
 * Runs a search in which a unit that has a personalized delta link is searched through that link
 * instead of by the regular filtering. For each object inside a unit, evaluate looks up a delta
 * link for the unit root in the personalization unit. If it finds one, a nested visitor searches
 * the unit through it and its results are merged into this visitor. Otherwise the inherited
 * evaluation applies.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

public class XfsSearchVisitorPers extends XfsSearchVisitor {
   
    /**
     * Context where the personalized delta links are looked up as unit-internal children.
     */
    private XfsContext persUnit;
    public XfsSearchVisitorPers(TransactionHandle transactionHandle,
								PlAttributes theMatchingAttributes,
								PlAttributes theReducedMatchAttrs,
								IExpression theExpression,
								IExpression theReducedExpression,
								boolean isAReducedSearch,
								SearchControls cons,
								XfsContext persUnit) throws NamingException {
    					    	
		super(transactionHandle,theMatchingAttributes,theReducedMatchAttrs,theExpression,theReducedExpression,isAReducedSearch,cons);
		this.persUnit = persUnit;
    }
	
	@Override
	public int evaluate(XfsObject xfsObject, int scope) {

		if (xfsObject.isPartOfUnit()) {
    		try {
    			XfsDeltaLink persDL = getPersonalizedDL(transactionHandle, persUnit, xfsObject.getUnitRootNode());
    			if (persDL != null) {
    				// the personalized delta link replaces the regular filtering of this unit
    				int numOfNewAdds = persTraverseTargetUnit(transactionHandle, this, scope, xfsObject, persDL);
    				// Any addResult value other than 2 is reported as 1, so this path only ever
    				// returns 1 or 2.
    				if (numOfNewAdds != 2) {
						return 1;
					}
    				return 2;
    			}
    		} catch (NamingException e) {
    			// evaluate cannot throw the checked NamingException, so it is rethrown unchecked.
    			throw new PcdRuntimeException(e);
    		}
		}
		return super.evaluate(xfsObject, scope);
	}

	private int persTraverseTargetUnit(TransactionHandle transactionHandle, XfsSearchVisitor visitor, int scope, XfsObject target, XfsDeltaLink persDL) throws NamingException
	{
		BasicPersXfsSearchVisitor nestedVisitor = new BasicPersXfsSearchVisitor(
																				transactionHandle, persDL,
																				target.getUnitInternalName().pclone(), visitor.matchAttrs,
																				visitor.reducedMatchAttrs,
																				visitor.expression, visitor.reducedExpression,
																				false, visitor.controls
																			   );

		// Results the outer visitor already holds are taken off the nested visitor's limit: with a
		// limit of 100 and 30 found, it may add 70 more.
		nestedVisitor.countLimit -= visitor.count;
		nestedVisitor.timeLimit = visitor.timeLimit;
		nestedVisitor.doSearch(scope);
		// The delta link's name followed by the target's unit-internal name, passed to addResult
		// with the target's own name.
		String oldName = persDL.getName().pclone().addAllUnchecked(target.getUnitInternalName()).toString();
		return XfsLinkRef.addResult(visitor, nestedVisitor, oldName, target.getName().toString(), 0);

    }

    /**
     * Looks for a child named by the personalization context plus the shadow id of the unit root,
     * and returns null when no such child exists.
     */
    protected XfsDeltaLink getPersonalizedDL(TransactionHandle transactionHandle, XfsContext persUnit, XfsObject unitRoot) throws NamingException {
    	
    	String persUnitName = PcdPersObjectFactory.getInstance().getShadowObjectId(unitRoot.getName().toString());
    	PcdName name = new PcdName();
    	name.addUnchecked(PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);
    	name.addUnchecked(persUnitName);
    	
    	XfsDeltaLink persDL = null;
    	if (persUnit.getChildPosition(transactionHandle, name.pclone()) >= 0) {
    		persDL = (XfsDeltaLink) persUnit.getUnitInternalChild(transactionHandle, name);
    	}
    	
    	return persDL;
    }
}

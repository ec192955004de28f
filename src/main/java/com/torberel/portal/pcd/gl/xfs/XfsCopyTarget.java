package com.torberel.portal.pcd.gl.xfs;

/**
 * Holds the physical target node of a (nested) DeltaLink copy together with
 * the innermost DeltaLink and transversal state.
 */
public class XfsCopyTarget {
	/** The actual target. */
	private XfsContext physicalCopyTarget;
	/** Stores (during transversal) if DeltaLink state was already added to the node cache. */
	private boolean deltaLinkStateAdded=false;
	/** Stores (during transversal) if DeltaLink state will still be added to the node cache. */
	private boolean deltaLinkStateToBeTransferred=false;
	/** Stores the innermost DeltaLink of this subtree (found during transversal). */
	private XfsDeltaLink innermostDeltaLink;
	/** The name under the DeltaLink as defined for the copy. */
	private String boneName;

	/**
	 * Constructor.
	 * @param aPhysicalCopyTarget physical target.
	 */
	public XfsCopyTarget(XfsContext aPhysicalCopyTarget){
		// Only the target is fixed at construction; the delta link state, innermost delta link and
		// bone name start out false or null and are filled in while the subtree is traversed.
		physicalCopyTarget=aPhysicalCopyTarget;
	}

	/**
	 * Returns the physical copy target.
	 * @return physical copy target.
	 */
	public XfsContext getPhysicalCopyTarget(){
		return physicalCopyTarget;
	}
	
	/**
	 * Tells if DeltaLink state was transferred to the node cache.
	 * @return true if DeltaLink state was transferred to the node cache.
	 */
	public boolean isDeltaLinkStateAdded(){
		return deltaLinkStateAdded;
	}
	/**
	 * Sets if DeltaLink state was transferred to the node cache.
	 * @param newValue true if DeltaLink state was transferred to the node cache.
	 */
	public void setDeltaLinkStateAdded(boolean newValue){
		// Plain mutable state with no synchronization; an instance is meant to be used by the
		// traversal that owns it.
		deltaLinkStateAdded=newValue;
	}
	
	/**
	 * Tells if DeltaLink state will be transferred to the node cache.
	 * @return true if DeltaLink state will be transferred to the node cache.
	 */
	public boolean isDeltaLinkStateToBeTransferred(){
		return deltaLinkStateToBeTransferred;
	}
	/**
	 * Sets if DeltaLink state will be transferred to the node cache.
	 * @param newValue true if DeltaLink state will be transferred to the node cache.
	 */
	public void setDeltaLinkStateToBeTransferred(boolean newValue){
		deltaLinkStateToBeTransferred=newValue;
	}

	/**
	 * Returns the stored innermost delta link.
	 * @return the stored innermost delta link.
	 */
	public XfsDeltaLink getInnermostDeltaLink(){
		return innermostDeltaLink;
	}
	/**
	 * Sets the stored innermost delta link.
	 * @param theInnermostDeltaLink found innermost delta link.
	 */
	public void setInnermostDeltaLink(XfsDeltaLink theInnermostDeltaLink){
		// Replaces any earlier value, so the last delta link set during traversal is the one kept
		// as innermost.
		innermostDeltaLink = theInnermostDeltaLink;
	}
	
	/**
	 * Gives the current selected bone name (used in handling the innermost delta link).
	 * @return the current selected bone name (used in handling the innermost delta link).
	 */
	public String getBoneName() {
		return boneName;
	}

	/**
	 * Sets the (current selected) bone name (used in handling the innermost delta link).
	 * @param value bone name to set.
	 */
	public void setBoneName(String value) {
		boneName = value;
	}
}

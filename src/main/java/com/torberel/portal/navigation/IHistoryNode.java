package com.torberel.portal.navigation;

/**
 *
 * IHistoryNode Hcore object that is again HCore version of the iNodeUrl R3 Implementation.
 * Backward navigation is supported by storing a collection of objects implementing
 * the IHistoryNode.
 *
 **/
public interface IHistoryNode {
	/**
	 * A single history entry; the setters allow an entry to be changed after it is created.
	 */
	String getNodeUrl(); 
	String getNodeParams();
	String getNodeTitle()	;
	String getNodeNavContext();
	String getNodeNavTarget();
	void setNodeParams(String params);
	void setNodeTitle(String title);
	void setNodeNavContext(String navContext);
	void setNodeNavTarget(String navTarget);
	void setNodeUrl(String url);
    /**
     * Separate from getNodeUrl, as distinct from the bare URL and its params.
     */
    String getFullNodeUrl();

}

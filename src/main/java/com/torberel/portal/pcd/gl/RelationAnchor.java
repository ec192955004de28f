package com.torberel.portal.pcd.gl;

/**
 * This class is used to store a relation's target and source relationanchors.
 * One RelationAnchor contains a nodeName and a treeId.
 * The treeId is used to identify in which context a the given IBasicObject with the name nodeName is to be found.
 * 
 * @see IBasicRelation
 */
public class RelationAnchor {

	/**
	 * Values are set only in the constructor, so an anchor never changes after creation.
	 */
	private String nodeName;
	/**
	 * Names which tree the node is looked up in; the same node name can appear in different trees.
	 */
	private int treeId;
	
	/**
	 * Constructor for a RelationAnchor Object
	 */
	public RelationAnchor(String aNodeName, int aTreeId) {
		nodeName = aNodeName;
		treeId = aTreeId;
	}

	/**
	 * get the node name
	 * 
	 * @return String The node name
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * @return int The tree Id
	 */
	public int getTreeId() {
		return treeId;
	}
}

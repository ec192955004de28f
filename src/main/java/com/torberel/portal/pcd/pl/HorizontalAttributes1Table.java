/*
 * Describes the EP_HORIZ_ATTRS1 table for BasicObjectsTable: the name goes to the superclass, then
 * a subtree root id column and six generic attribute columns are registered in that order.
 */
package com.torberel.portal.pcd.pl;

public class HorizontalAttributes1Table extends BasicObjectsTable
{

	public final static String HORIZONTAL_ATTRIBUTES_TABLE_NAME = "EP_HORIZ_ATTRS1";
	private final static String ATTR1_COLNAME = "ATTR1";
	private final static String ATTR2_COLNAME = "ATTR2";
	private final static String ATTR3_COLNAME = "ATTR3";
	private final static String ATTR4_COLNAME = "ATTR4";
	private final static String ATTR5_COLNAME = "ATTR5";
	private final static String ATTR6_COLNAME = "ATTR6";
	

	public HorizontalAttributes1Table()
	{
		super(HORIZONTAL_ATTRIBUTES_TABLE_NAME);
		this.addColumn("SUBTREE_ROOT_ID");
		this.addColumn(ATTR1_COLNAME);
		this.addColumn(ATTR2_COLNAME);
		this.addColumn(ATTR3_COLNAME);
		this.addColumn(ATTR4_COLNAME);
		this.addColumn(ATTR5_COLNAME);
		this.addColumn(ATTR6_COLNAME);
   }


}

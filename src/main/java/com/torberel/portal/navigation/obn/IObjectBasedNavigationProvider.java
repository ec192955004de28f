package com.torberel.portal.navigation.obn;

import com.torberel.htmlb.table.ICellRenderer;
import com.torberel.htmlb.type.AbstractDataType;
import com.torberel.portal.prt.component.IPortalComponentRequest;

/**
 * Builds context menu renderers and table cells for object-based navigation from a primary key
 * structure and data values.
 */
public interface IObjectBasedNavigationProvider {

	/**
	 * Creates context menu renderer - optimized version
	 * 
	 * @param String structure - Primary Key structure
	 * @param String data - data values
	 * @param IPortalComponentRequest request
	 * @return IObjectBasedNavigationRenderer items
	 */
	public IObjectBasedNavigationRenderer createObjectNavigateContextMenuOptimizedRenderer(String structure, String data, IPortalComponentRequest request);

	/**
	 * Creates context menu renderer
	 * 
	 * @param String structure - Primary Key structure
	 * @param String data - data values
	 * @param IPortalComponentRequest request
	 * @return IObjectBasedNavigationRenderer items
	 */
	public IObjectBasedNavigationRenderer createObjectNavigateContextMenuDefaultRenderer(String structure, String data, IPortalComponentRequest request);

	/**
	 * Creates default context menu renderer with menu location
	 * 
	 * @param String structure - Primary Key structure
	 * @param String data - data values
	 * @param IPortalComponentRequest request
	 * @param String position - position of menu
	 * @return IObjectBasedNavigationRenderer items
	 */
	public IObjectBasedNavigationRenderer createObjectNavigateContextMenuDefaultRenderer(String structure, String data, IPortalComponentRequest request, String position);

	/**
	 * Creates a optimized context menu renderer with menu location
	 * 
	 * @param String structure - Primary Key structure
	 * @param String data - data values
	 * @param IPortalComponentRequest request
	 * @param String position - position of menu
	 * @return IObjectBasedNavigationRenderer items
	 */
	public IObjectBasedNavigationRenderer createObjectNavigateContextMenuOptimizedRenderer(String structure, String data, IPortalComponentRequest request, String position);

	/**
	 * Wraps a renderer so its menu can be shown in a table cell.
	 */
	public ICellRenderer getObnCellRenderer(IObjectBasedNavigationRenderer renderer);

	/**
	 * Same as getObnCellRenderer, but for the optimized renderer.
	 */
	public ICellRenderer getObnOptimizedCellRenderer(IObjectBasedNavigationRenderer renderer);

	/**
	 * The structure and data given here are the same pair passed to the renderer factories.
	 */
	public AbstractDataType getObnTableDataType(String displayValue, String structure, String data);

}

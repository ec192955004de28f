/*
 * Keys for a design's stored info properties; the visibility, default and template flags read as
 * false when absent or not "true".
 */
package com.torberel.portal.design.design;

public interface IDesignAttributes {
	public static final String VISIBILITY = "isVisible";
	public static final String DEFAULT = "isDefault";
	public static final String SAP_DESIGN = "isSapDesign";
	public static final String NAME = "designName";
	public static final String SOURCE_TEMPLATE_DESIGN = "sourceTemplateDesign";
	public static final String VERSION = "version";
}

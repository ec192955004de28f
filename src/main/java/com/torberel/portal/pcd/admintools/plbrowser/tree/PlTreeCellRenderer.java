/*
 * Renders tree cells for persistence-layer nodes, setting the label from the node's text, the
 * selection colours, the enabled state and an icon from getTreeIcon. For a PlObjectTreeNode it
 * reads the segment-root, in-segment and relation flags each time a cell is painted. Any other
 * value is drawn with the plain context or folder icon. Enabled and disabled trees use the same
 * icon choice and differ only in the setter.
 */
package com.torberel.portal.pcd.admintools.plbrowser.tree;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class PlTreeCellRenderer extends DefaultTreeCellRenderer
{
  
  private static final long serialVersionUID = 1L;

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean actFocus)
  {

    final String stringValue = tree.convertValueToText(value, sel, expanded, leaf, row, actFocus);

    this.hasFocus = actFocus;
    this.setText(stringValue);
    if (sel)
      this.setForeground(getTextSelectionColor());
    else
      this.setForeground(getTextNonSelectionColor());

    boolean isSubtreeRoot = false;
    boolean isSubtreeChild = false;
    boolean isRelation = false;
    
    if (value instanceof PlObjectTreeNode)
    {
      // The first two calls go through to the wrapped object on every paint, since the node does
      // not cache them.
      isSubtreeRoot = ((PlObjectTreeNode) value).isSubtreeSegmentRoot();
      isSubtreeChild = ((PlObjectTreeNode) value).isInSubtreeSegment();
      isRelation = ((PlObjectTreeNode) value).isRelation();
    }

    if (!tree.isEnabled()) {
      this.setEnabled(false);
      if (leaf)
      {
        this.setDisabledIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf, isRelation));
      }
      else if (expanded)
      {
        this.setDisabledIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf, isRelation));
      }
      else
      {
        this.setDisabledIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf, isRelation));
      }
    } else {
      this.setEnabled(true);
      if (leaf)
        this.setIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf, isRelation));
      else if (expanded)
        this.setIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf, isRelation));
      else
        this.setIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf, isRelation));
    }
    this.setComponentOrientation(tree.getComponentOrientation());

    this.selected = sel;

    return this;

  }
  
  private Icon getTreeIcon(boolean isSubtreeRoot, boolean isSubtreeChild, boolean isLeaf, boolean isRelation)
  {

    // Relation takes precedence over everything, then segment root over segment member; for
    // example relation=false, root=false, child=true, leaf=true gives contextUnitIcon, and all
    // false with leaf=false gives folderIcon.
    return isRelation ? AbstractAdminTool.relationIcon : (isSubtreeRoot ? (isLeaf ? AbstractAdminTool.contextUnitIcon
        :  AbstractAdminTool.subtreeRootIcon) : isSubtreeChild ? (isLeaf ? AbstractAdminTool.contextUnitIcon
        : AbstractAdminTool.subtreeChildIcon) : (isLeaf ? AbstractAdminTool.contextIcon : AbstractAdminTool.folderIcon));
  }

}

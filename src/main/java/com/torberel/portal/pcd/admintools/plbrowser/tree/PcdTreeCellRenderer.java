/*
 * Renders tree cells for context nodes, setting the label, colours, enabled state and an icon
 * chosen from the node's unit flags and leaf state. For a PcdContextTreeNode it asks for
 * root-of-unit and part-of-unit, which may start the node's one-time metadata lookup in the
 * context. Any other value is drawn as a plain context or folder. The icon choice is made by
 * getTreeIcon and is the same whether the tree is enabled or not; only the setter differs.
 */
package com.torberel.portal.pcd.admintools.plbrowser.tree;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;

import java.awt.Component;

import javax.naming.NamingException;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class PcdTreeCellRenderer extends DefaultTreeCellRenderer
{

  private static final long serialVersionUID = 1L;

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean actFocus)
  {

    final String stringValue = tree.convertValueToText(value, sel, expanded,
        leaf, row, actFocus);

    this.hasFocus = actFocus;
    this.setText(stringValue);
    if (sel)
    {
      this.setForeground(getTextSelectionColor());
    } else
    {
      this.setForeground(getTextNonSelectionColor());
    }

    boolean isSubtreeRoot = false;
    boolean isSubtreeChild = false;

    // If a NamingException is thrown, both flags stay false, because the node sets them together,
    // and the cell gets the plain context or folder icon.
    if (value instanceof PcdContextTreeNode)
    {
      try
      {
        isSubtreeRoot = ((PcdContextTreeNode) value).isRootOfUnit();
        isSubtreeChild = ((PcdContextTreeNode) value).isPartOfUnit();
      } catch (NamingException e)
      {
      }

    }

    if (!tree.isEnabled())
    {
      setEnabled(false);
      if (leaf)
      {
        setDisabledIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf));
      } else if (expanded)
      {
        setDisabledIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf));
      } else
      {
        setDisabledIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf));
      }
    } else
    {
      setEnabled(true);
      if (leaf)
      {
        setIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf));
      } else if (expanded)
      {
        setIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf));
      } else
      {
        setIcon(getTreeIcon(isSubtreeRoot, isSubtreeChild, leaf));
      }
    }
    setComponentOrientation(tree.getComponentOrientation());

    // The inherited paint code reads selected and hasFocus to draw the selection background and
    // the focus border.
    this.selected = sel;

    return this;

  }
  
  /**
   * Root-of-unit takes precedence over part-of-unit, and a leaf in either case gets the unit icon;
   * for example root=false, child=true, leaf=false gives subtreeChildIcon.
   */
  private Icon getTreeIcon(boolean isSubtreeRoot, boolean isSubtreeChild, boolean isLeaf)
  {
    if (isSubtreeRoot)
    {
      if (isLeaf)
      {
        return AbstractAdminTool.contextUnitIcon;
      } else
      {
        return AbstractAdminTool.subtreeRootIcon;
      }

    } else if (isSubtreeChild){
      if (isLeaf)
      {
        return AbstractAdminTool.contextUnitIcon;
      } else
      {
        return AbstractAdminTool.subtreeChildIcon;
      }
      
    } else
    {
      if (isLeaf)
      {
        return AbstractAdminTool.contextIcon;
      } else
      {
        return AbstractAdminTool.folderIcon;
      }

    }
    
  }

}

/*
 * Shows the header attributes of one PlObject in a Swing panel, plus a second bordered panel for
 * source and target details that appears only when the object is a PlRelation. A constructor fixes
 * the mode, and then initialize lays out both panels and calls setMode, which decides whether the
 * header inputs are enabled and whether the ID row shows. Each widget is built lazily by its
 * getter on first use, so code should reach widgets through the getters. setObject and setVisible
 * share the object type combo box, and whichever of them first finds it empty fills it from
 * PlFactory.
 */
package com.torberel.portal.pcd.admintools.standalone.plbrowser;

import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Widget fields stay null until their getter first runs; labels that have no getter are created
 * only inside getMainPanel or getRelationPanel.
 */
public class ContextMetaData extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Fills the object type list before the panel is shown, because the panel may be shown before
	 * setObject is ever called. The item count check keeps the list from being filled twice. If
	 * the factory returns no types, the list stays empty and the fill is tried again on every
	 * call.
	 */
	@Override
	public void setVisible(boolean aFlag) {
		if (getObjType().getItemCount() == 0) {
			// Each entry of the factory's type collection is added to the combo box as the raw
			// object it is, with no conversion.
			Iterator objTypes = PlFactory.getInstance().getObjectTypes().getObjectTypes().iterator();
			while (objTypes.hasNext()) {
				getObjType().addItem(objTypes.next());
			}
		}
		super.setVisible(aFlag);
	}

	private JPanel mainPanel = null;
	private JLabel idLabel = null;
	private JTextField id = null;
	private JTextField sourceName = null;
	private JTextField sourceNamespace = null;
	private JTextField targetName = null;
	private JTextField targetNamespace = null;
	private JLabel nameLabel = null;
	private JLabel otypeLabel = null;
	private JComboBox objType = null;
	private JTextField objName = null;
	private JLabel xfsTypeLabel = null;
	private JTextField xfsType = null;
	private JLabel classTypeLabel = null;
	private JTextField classType = null;
	private JLabel dlStateLabel = null;
	private JTextField dlState = null;
	private JLabel ssRootLabel = null;
	private JCheckBox ssroot = null;
	/**
	 * Set once by a constructor before initialize runs, and read only by setMode, so the mode
	 * cannot change the widgets after construction.
	 */
	private final String myMode; // Mode can be
									// MODE_SUBCONTEXT or MODE_READONLY

	public static final String MODE_SUBCONTEXT = "S";
	public static final String MODE_READONLY = "R";
	private JPanel relationPanel = null;
	private JLabel sourceLabel = null;
	private JLabel targetLabel = null;
	private JLabel sourceUrlLabel = null;
	private JLabel targetUrlLabel = null;

	/*
	 * Default MODE_READONLY leads to no edit functionality in the dialog panel
	 */
	public ContextMetaData() {
		myMode = MODE_READONLY;
		// The mode must be assigned before initialize, because initialize ends by calling setMode,
		// which reads myMode.
		initialize();
	}

	/**
	 * The mode string is not checked. A null mode throws a NullPointerException when initialize
	 * calls setMode, and any unknown value behaves as read-only.
	 */
	public ContextMetaData(String mode) {
		myMode = mode;
		initialize();
	}

	/**
	 * 
	 * @param object
	 *            Pl object who's data is displayed in the metadata fields
	 */
	public void setObject(PlObject object) {
		// Hidden first so that an earlier relation's details never stay on screen for a plain
		// object; only the PlRelation branch below shows it again.
		getRelationPanel().setVisible(false);
		if (getObjType().getItemCount() == 0) { // fill the object type list the first time
			Iterator objTypes = PlFactory.getInstance().getObjectTypes().getObjectTypes().iterator();
			while (objTypes.hasNext()) {
				getObjType().addItem(objTypes.next());
			}
		}
		// A null object blanks every header text field and clears the checkbox.
		if (object == null) {
			getObjType().setSelectedItem("");
			getId().setText("");
			getObjName().setText("");
			getXfsType().setText("");
			getClassType().setText("");
			getDlState().setText("");
			getSsroot().setSelected(false);
			getRelationPanel().setVisible(false);

		} else {
			// The binary ID is shown as text through PlBinaryId; the XFS type is an int turned
			// into a string, and the delta link state is turned into a string by concatenation
			// whatever its type.
			getId().setText(PlBinaryId.byteArrayToString(object.getId()));
			getObjName().setText(object.getAtomicName());
			getXfsType().setText(Integer.toString(object.getXfsType()));
			getClassType().setText(object.getObjectClass());
			getDlState().setText("" + object.getDeltaLinkState());
			getSsroot().setSelected(object.isSubtreeSegmentRoot());
			// A non-editable combo box only selects a value that equals one of its entries, which
			// is why the list is filled above before this selection.
			getObjType().setSelectedItem(object.getObjectType());

			if (object instanceof PlRelation) {
				PlRelation relation = (PlRelation) object;
				// An initial source means none is set, so both source fields get a placeholder and
				// no lookup is attempted.
				if (relation.isSourceInitial()) {
					getSourceName().setText("<No source specified>");
					getSourceNamespace().setText("<No source specified>");
				} else {
					// Namespace and name are fetched in separate try blocks, so a PlException from
					// one still lets the other be shown. The failure is reported as text in the
					// field instead of propagating to the caller.
					try {
						getSourceNamespace().setText(relation.getSourceNamespace().getName());
					} catch (PlException e) {
						getSourceNamespace().setText("<Exception getting the source namespace");
					}
					try {
						getSourceName().setText(relation.getSourceName());
					} catch (PlException e) {
						getSourceName().setText("<Exception getting the source name");
					}
				}
				// The target side follows the same rules as the source side above.
				if (relation.isTargetInitial()) {
					getTargetName().setText("<No target specified>");
					getTargetNamespace().setText("<No target specified>");
				} else {
					try {
						getTargetNamespace().setText(relation.getTargetNamespace().getName());
					} catch (PlException e) {
						getTargetNamespace().setText("<Exception getting the target namespace");
					}
					try {
						getTargetName().setText(relation.getTargetName());
					} catch (PlException e) {
						getTargetName().setText("<Exception getting the target name");
					}
				}
				// Reached only for relations, after all four relation fields have been filled.
				getRelationPanel().setVisible(true);
			}

		}

	}

	/**
	 * Configures the editability of the various attributes
	 */
	private void setMode() {
		// Subcontext mode hides the ID row and enables every header input, so the user can fill in
		// the attributes. The ID field itself is never editable, because its getter turns editing
		// off.
		if (myMode.equalsIgnoreCase(MODE_SUBCONTEXT)) {

			getIdLabel().setVisible(false);
			getId().setVisible(false);
			getObjName().setEnabled(true);
			getObjType().setEnabled(true);
			getXfsType().setEnabled(true);
			getClassType().setEnabled(true);
			getDlState().setEnabled(true);
			getSsroot().setEnabled(true);

		} else {
			/* Readonly mode */
			getId().setVisible(true);
			// Every header input is disabled, which matches the state each getter creates it in.
			getObjName().setEnabled(false);
			getObjType().setEnabled(false);
			getXfsType().setEnabled(false);
			getClassType().setEnabled(false);
			getDlState().setEnabled(false);
			getSsroot().setEnabled(false);
		}
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// constraints1 fixes only column 0 and leaves the row relative, so the relation panel is
		// placed below the main panel in the same column.
		GridBagConstraints constraints1 = new GridBagConstraints();
		constraints1.gridx = 0;
		GridBagConstraints constraints = new GridBagConstraints();
		// The main panel sits in cell (0,0) with horizontal fill and a small inset; the relation
		// panel keeps default fill and insets.
		constraints.insets = new java.awt.Insets(5, 5, 5, 2);
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		this.setLayout(new GridBagLayout());
		this.add(getMainPanel(), constraints);
		this.add(getRelationPanel(), constraints1);
		// The relation panel starts hidden and only setObject shows it, for a PlRelation. setMode
		// runs last so that it acts on widgets that are already created and placed.
		getRelationPanel().setVisible(false);
		setMode();
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			// Builds the header grid once. Labels sit in column 0 anchored west, and inputs sit in
			// column 1. The text and combo inputs use horizontal fill and weightx 1.0 so they take
			// the spare width. Rows run from the ID at 0 to Subtree Segment Root at 6.
			GridBagConstraints ssRootCheckConstraints = new GridBagConstraints();
			GridBagConstraints ssRootLabelConstraints = new GridBagConstraints();
			ssRootLabelConstraints.gridx = 0;
			ssRootLabelConstraints.anchor = GridBagConstraints.WEST;
			ssRootLabelConstraints.gridy = 6;
			ssRootLabel = new JLabel();
			ssRootLabel.setText("Subtree Segment Root");
			ssRootCheckConstraints.gridx = 1;
			ssRootCheckConstraints.anchor = GridBagConstraints.WEST;
			ssRootCheckConstraints.fill = GridBagConstraints.HORIZONTAL;
			ssRootCheckConstraints.gridy = 6;
			GridBagConstraints dlStateConstraints = new GridBagConstraints();
			dlStateConstraints.fill = GridBagConstraints.HORIZONTAL;
			dlStateConstraints.gridy = 5;
			dlStateConstraints.weightx = 1.0;
			dlStateConstraints.anchor = GridBagConstraints.WEST;
			dlStateConstraints.gridx = 1;
			GridBagConstraints dlStateLabelConstraints = new GridBagConstraints();
			dlStateLabelConstraints.gridx = 0;
			dlStateLabelConstraints.anchor = GridBagConstraints.WEST;
			dlStateLabelConstraints.gridy = 5;
			dlStateLabel = new JLabel();
			dlStateLabel.setText("Deltalink State");
			GridBagConstraints classTypeConstraints = new GridBagConstraints();
			classTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			classTypeConstraints.gridy = 4;
			classTypeConstraints.weightx = 1.0;
			classTypeConstraints.anchor = GridBagConstraints.WEST;
			classTypeConstraints.gridx = 1;
			GridBagConstraints classTypeLabelConstraints = new GridBagConstraints();
			classTypeLabelConstraints.gridx = 0;
			classTypeLabelConstraints.anchor = GridBagConstraints.WEST;
			classTypeLabelConstraints.gridy = 4;
			classTypeLabel = new JLabel();
			classTypeLabel.setText("Class Type");
			GridBagConstraints xfsTypeConstraints = new GridBagConstraints();
			xfsTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			xfsTypeConstraints.gridy = 3;
			xfsTypeConstraints.weightx = 1.0;
			xfsTypeConstraints.anchor = GridBagConstraints.WEST;
			xfsTypeConstraints.gridx = 1;
			GridBagConstraints xfsTypeLabelConstraints = new GridBagConstraints();
			xfsTypeLabelConstraints.gridx = 0;
			xfsTypeLabelConstraints.anchor = GridBagConstraints.WEST;
			xfsTypeLabelConstraints.gridy = 3;
			xfsTypeLabel = new JLabel();
			xfsTypeLabel.setText("XFS Type");
			GridBagConstraints objNameConstraints = new GridBagConstraints();
			objNameConstraints.fill = GridBagConstraints.HORIZONTAL;
			objNameConstraints.gridy = 1;
			objNameConstraints.weightx = 1.0;
			objNameConstraints.anchor = GridBagConstraints.WEST;
			objNameConstraints.gridx = 1;
			GridBagConstraints objTypeConstraints = new GridBagConstraints();
			objTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			objTypeConstraints.gridy = 2;
			objTypeConstraints.weightx = 1.0;
			objTypeConstraints.anchor = GridBagConstraints.WEST;
			objTypeConstraints.gridx = 1;
			GridBagConstraints otypeLabelConstraints = new GridBagConstraints();
			otypeLabelConstraints.gridx = 0;
			otypeLabelConstraints.anchor = GridBagConstraints.WEST;
			otypeLabelConstraints.gridy = 2;
			otypeLabel = new JLabel();
			otypeLabel.setText("Object Type");
			GridBagConstraints nameLabelConstraints = new GridBagConstraints();
			nameLabelConstraints.gridx = 0;
			nameLabelConstraints.anchor = GridBagConstraints.WEST;
			nameLabelConstraints.gridy = 1;
			nameLabel = new JLabel();
			nameLabel.setText("Atomic Name");
			GridBagConstraints idConstraints = new GridBagConstraints();
			idConstraints.fill = GridBagConstraints.HORIZONTAL;
			idConstraints.gridy = 0;
			idConstraints.weightx = 1.0;
			idConstraints.anchor = GridBagConstraints.WEST;
			idConstraints.gridx = 1;
			// These constraints keep relative placement. As the first component added, the ID
			// label lands at row 0, column 0, next to the ID field.
			GridBagConstraints idLabelConstraints = new GridBagConstraints();
			idLabelConstraints.anchor = GridBagConstraints.WEST;
			mainPanel = new JPanel();
			mainPanel.setLayout(new GridBagLayout());
			mainPanel.setBorder(BorderFactory.createTitledBorder(null, "PlObject header attributes", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), java.awt.Color.black));
			// The ID label and field are added through their getters, so setMode can hide the same
			// instances. The other labels were created just above and are added directly.
			mainPanel.add(getIdLabel(), idLabelConstraints);
			mainPanel.add(getId(), idConstraints);
			mainPanel.add(nameLabel, nameLabelConstraints);
			mainPanel.add(getObjName(), objNameConstraints);
			mainPanel.add(otypeLabel, otypeLabelConstraints);
			mainPanel.add(getObjType(), objTypeConstraints);
			mainPanel.add(xfsTypeLabel, xfsTypeLabelConstraints);
			mainPanel.add(getXfsType(), xfsTypeConstraints);
			mainPanel.add(classTypeLabel, classTypeLabelConstraints);
			mainPanel.add(getClassType(), classTypeConstraints);
			mainPanel.add(dlStateLabel, dlStateLabelConstraints);
			mainPanel.add(getDlState(), dlStateConstraints);
			mainPanel.add(ssRootLabel, ssRootLabelConstraints);
			mainPanel.add(getSsroot(), ssRootCheckConstraints);

		}
		return mainPanel;
	}

	/**
	 * This method initializes id
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getId() {
		if (id == null) {
			id = new JTextField();
			// Not editable in either mode; the ID is only displayed.
			id.setEditable(false);
		}
		return id;
	}

	/**
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getSourceName() {
		if (sourceName == null) {
			sourceName = new JTextField();
			sourceName.setEditable(false);
			// Only the source name gets a preferred width. It sits in column 1, so it sets the
			// minimum width of that column for all four relation fields, which fill horizontally.
			sourceName.setPreferredSize(new java.awt.Dimension(200, 20));
		}
		return sourceName;
	}

	private JTextField getSourceNamespace() {
		if (sourceNamespace == null) {
			sourceNamespace = new JTextField();
			sourceNamespace.setEditable(false);
		}
		return sourceNamespace;
	}

	private JTextField getTargetName() {
		if (targetName == null) {
			targetName = new JTextField();
			targetName.setEditable(false);
		}
		return targetName;
	}

	private JTextField getTargetNamespace() {
		if (targetNamespace == null) {
			targetNamespace = new JTextField();
			targetNamespace.setEditable(false);
		}
		return targetNamespace;
	}

	/**
	 * This method initializes idLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getIdLabel() {
		if (idLabel == null) {
			idLabel = new JLabel("ID");
		}

		return idLabel;
	}

	/**
	 * This method initializes objType
	 * 
	 * @return javax.swing.JComboBox
	 */
	public JComboBox getObjType() {
		// Created empty and disabled. Entries come from setVisible or setObject, and setMode
		// enables the box in subcontext mode.
		if (objType == null) {
			objType = new javax.swing.JComboBox();
			objType.setEnabled(false);
			objType.setPreferredSize(new java.awt.Dimension(200, 25));
		}
		return objType;

	}

	/**
	 * This method initializes objName
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getObjName() {
		// Public, so code outside this class can reach the input. It starts disabled until setMode
		// enables it in subcontext mode, and the xfsType, classType and dlState getters below
		// follow the same pattern.
		if (objName == null) {
			objName = new JTextField();
			objName.setEnabled(false);
		}
		return objName;
	}

	/**
	 * This method initializes xfsType
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getXfsType() {
		if (xfsType == null) {
			xfsType = new JTextField();
			xfsType.setEnabled(false);
		}
		return xfsType;
	}

	/**
	 * This method initializes classType
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getClassType() {
		if (classType == null) {
			classType = new JTextField();
			classType.setEnabled(false);
		}
		return classType;
	}

	/**
	 * This method initializes dlState
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getDlState() {
		if (dlState == null) {
			dlState = new JTextField();
			dlState.setEnabled(false);
		}
		return dlState;
	}

	/**
	 * This method initializes ssroot
	 * 
	 * @return javax.swing.JCheckBox
	 */
	public JCheckBox getSsroot() {
		if (ssroot == null) {
			// Mirrors isSubtreeSegmentRoot of the shown object and, like the text inputs, starts
			// disabled.
			ssroot = new JCheckBox();
			ssroot.setEnabled(false);
		}
		return ssroot;
	}

	/**
	 * This method initializes relationPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getRelationPanel() {
		if (relationPanel == null) {
			// Builds the relation grid once. The Source label and field use relative placement and
			// so fill row 0. The namespace and target rows are pinned to rows 1 to 3, with labels
			// in column 0 and fields in column 1.
			sourceLabel = new JLabel();
			sourceLabel.setText("Source");
			targetLabel = new JLabel();
			targetLabel.setText("Target");
			sourceUrlLabel = new JLabel();
			sourceUrlLabel.setText("Source namespace");
			targetUrlLabel = new JLabel();
			targetUrlLabel.setText("Target namespace");
			relationPanel = new JPanel();
			relationPanel.setLayout(new GridBagLayout());
			relationPanel.setBorder(BorderFactory.createTitledBorder(null, "PlRelation attributes", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), java.awt.Color.black));
			GridBagConstraints constraints11 = new GridBagConstraints();
			constraints11.gridx = 0;
			constraints11.anchor = java.awt.GridBagConstraints.WEST;
			constraints11.gridy = 1;
			GridBagConstraints constraints7 = new GridBagConstraints();
			constraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints7.anchor = java.awt.GridBagConstraints.WEST;
			constraints7.weightx = 1.0D;
			GridBagConstraints constraints6 = new GridBagConstraints();
			constraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints6.anchor = java.awt.GridBagConstraints.WEST;
			GridBagConstraints constraints3 = new GridBagConstraints();
			constraints3.gridx = 0;
			constraints3.anchor = java.awt.GridBagConstraints.WEST;
			constraints3.gridy = 2;
			GridBagConstraints constraints12 = new GridBagConstraints();
			constraints12.gridx = 0;
			constraints12.anchor = java.awt.GridBagConstraints.WEST;
			constraints12.gridy = 3;
			GridBagConstraints constraints8 = new GridBagConstraints();
			constraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints8.gridx = 1;
			constraints8.gridy = 3;
			constraints8.anchor = java.awt.GridBagConstraints.WEST;
			constraints8.weightx = 1.0D;
			GridBagConstraints constraints5 = new GridBagConstraints();
			constraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints5.gridx = 1;
			constraints5.gridy = 1;
			constraints5.anchor = java.awt.GridBagConstraints.WEST;
			constraints5.weightx = 1.0D;
			GridBagConstraints constraints4 = new GridBagConstraints();
			constraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints4.gridx = 1;
			constraints4.gridy = 2;
			constraints4.anchor = java.awt.GridBagConstraints.WEST;
			constraints4.weightx = 1.0D;
			// Add order matters for the first two components, because relative constraints place
			// each one just after the component added before it.
			relationPanel.add(sourceLabel, constraints6);
			relationPanel.add(getSourceName(), constraints7);
			relationPanel.add(sourceUrlLabel, constraints11);
			relationPanel.add(getSourceNamespace(), constraints5);
			relationPanel.add(targetLabel, constraints3);
			relationPanel.add(getTargetName(), constraints4);
			relationPanel.add(targetUrlLabel, constraints12);
			relationPanel.add(getTargetNamespace(), constraints8);
		}
		return relationPanel;
	}

}

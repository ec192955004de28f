/*
 * Collects the settings of one attribute definition in a modal dialog: an ID, a deltalink type
 * chosen by index from AttributesDialog.deltaLinkTypes, a value type, an inheritance type, a
 * storage type and an ordered flag. A caller seeds the controls with setDeltaLinkTypeAttribute and
 * shows the dialog. Once the modal setVisible call returns, the caller reads isOk and builds the
 * result with getAttribute or createDeltaLinkTypeAttribute, both of which pass the selected items
 * to PlFactory. Each control is made once by its lazy getter, so layout and reading code share the
 * same instances. The ok flag, written only by the OK and Cancel buttons, tells the caller which
 * of them closed the dialog.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import com.torberel.portal.pcd.admintools.standalone.plbrowser.PlBrowser;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributeInheritanceType;
import com.torberel.portal.pcd.pl.PlAttributeStorageType;
import com.torberel.portal.pcd.pl.PlFactory;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A thin wrapper around a JDialog to get meta data for an
 * attribute definition from the user. It also builds
 * attribute/deltalink type pairs.
 */
public class AttributeMetaData extends JDialog {

	private static final long serialVersionUID = 1L;
	private JTextField idTextField;
	private JComboBox deltaLinkTypeComboBox;
	private JComboBox valueTypeComboBox;
	private JComboBox inheritanceTypeComboBox;
	private JComboBox storageTypeComboBox;
	private JCheckBox orderedCheckBox;
	private JPanel dataPanel;
	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel mainPanel = null;
	
	/**
	 * False until a button is pressed; OK sets it true and Cancel sets it false. Closing the
	 * window any other way leaves the value from the last button press, which on a reused dialog
	 * can still be true.
	 */
	private boolean ok = false;
	
	
	public AttributeMetaData(Dialog owner) {
		super(owner, true);	// make it modal
		this.initialize();
	}
	
	boolean isOk() {
		return ok;
	}
	
	/**
	 * The names are added in array order, so the selected index is also the position in
	 * AttributesDialog.deltaLinkTypes; it is -1 if nothing is selected.
	 */
	int getDlType() {
		return this.getDeltaLinkTypeComboBox().getSelectedIndex();
	}
	
	/**
	 * Reads the current control values and asks the attribute factory for a new PlAttribute. The
	 * third argument is always false, and each selection is passed as its getValue() code. The
	 * casts hold because each combo box only ever receives items of that one type. The deltalink
	 * type selection plays no part here, unlike in createDeltaLinkTypeAttribute.
	 */
	public PlAttribute getAttribute() {
		// Fetch contents from controls
		String id = getIdTextField().getText();
	     boolean isOrdered = getOrderedCheckbox().isSelected();
	     PcdAttributeValueType attrValType = (PcdAttributeValueType)this.getValueTypeCombo().getSelectedItem();
	     PlAttributeInheritanceType inheritanceType = (PlAttributeInheritanceType)this.getInheritanceTypeComboBox().getSelectedItem();
	     PlAttributeStorageType storageType = (PlAttributeStorageType)this.getStorageTypeComboBox().getSelectedItem();
	     // Even if the user never touches the dialog, each combo box has its first added item
	     // selected, because JComboBox selects the first item added, so getValue() is not called
	     // on null. For example, an untouched dialog yields BINARY_STREAM, FINAL and GROUP.
	     PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(id, isOrdered, false, attrValType.getValue(), inheritanceType.getValue(), storageType.getValue());
	      
	     return attr;
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.getContentPane().setLayout(new GridBagLayout());
        this.setTitle("Create an Attribute");
        this.setContentPane(this.getMainPanel());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Passes the flag on to every input control so a disabled dialog cannot be edited. The OK
		// and Cancel buttons are left as they are, so the dialog can still be closed.
		super.setEnabled(enabled);
		getIdTextField().setEnabled(enabled);
		getDeltaLinkTypeComboBox().setEnabled(enabled);
		getValueTypeCombo().setEnabled(enabled);
		getInheritanceTypeComboBox().setEnabled(enabled);
		getStorageTypeComboBox().setEnabled(enabled);
		getOrderedCheckbox().setEnabled(enabled);
	}

	/**
	 * This method initializes deltaLinkTypeComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getDeltaLinkTypeComboBox() {
		if (deltaLinkTypeComboBox == null) {
			// Adding in array order is what lets getDlType and setDeltaLinkTypeAttribute treat the
			// index as a position in this array. An empty array leaves the box empty, and
			// setSelectedIndex(0) in setDeltaLinkTypeAttribute would then throw
			// IllegalArgumentException.
			String[] dlTypes = AttributesDialog.deltaLinkTypes;
			deltaLinkTypeComboBox = new JComboBox();
			for (int i=0;i<dlTypes.length;i++)
				deltaLinkTypeComboBox.addItem(dlTypes[i]);
		}
		return deltaLinkTypeComboBox;
	}

	/**
	 * This method initializes inheritanceTypeComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getInheritanceTypeComboBox() {
		if (inheritanceTypeComboBox == null) {
			inheritanceTypeComboBox = new JComboBox();
			// FINAL is added first, so it is the selection after construction and after a reset.
			inheritanceTypeComboBox.addItem(com.torberel.portal.pcd.pl.PlAttributeInheritanceType.FINAL);
			inheritanceTypeComboBox.addItem(com.torberel.portal.pcd.pl.PlAttributeInheritanceType.NON_FINAL);
		}
		return inheritanceTypeComboBox;
	}

	/**
	 * This method initializes storageTypeComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getStorageTypeComboBox() {
		if (storageTypeComboBox == null) {
			storageTypeComboBox = new JComboBox();
			// GROUP is added first, so it is the default storage type after construction and after
			// a reset.
			storageTypeComboBox.addItem(com.torberel.portal.pcd.pl.PlAttributeStorageType.GROUP);
			storageTypeComboBox.addItem(com.torberel.portal.pcd.pl.PlAttributeStorageType.USER);
		}
		return storageTypeComboBox;
	}

	/**
	 * This method initializes orderedCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getOrderedCheckbox() {
		if (orderedCheckBox == null) {
			orderedCheckBox = new javax.swing.JCheckBox();
			// A component has only one parent, so the later add in getDataPanel moves the check
			// box out of the dialog's pane and into the data panel.
			this.add(orderedCheckBox);
		}
		return orderedCheckBox;
	}

	/**
	 * This method initializes idTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getIdTextField() {
		if (idTextField == null) {
			idTextField = new JTextField();
			// An empty JTextField with no column count has a very small preferred width, so this
			// fixed 200 by 20 size keeps the ID field wide enough to type in.
			idTextField.setPreferredSize(new Dimension(200, 20));
		}
		return idTextField;
	}
	
	private JComboBox getValueTypeCombo() {
		if (valueTypeComboBox == null) {
			valueTypeComboBox = new JComboBox();
			// Ten value types are offered. BINARY_STREAM is first, so it is the default after
			// construction and after a reset.
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.BINARY_STREAM);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.BOOLEAN);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.BYTE);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.DATE);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.DOUBLE);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.INTEGER);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.LOCALE);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.LONG);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.STRING);
			valueTypeComboBox.addItem(com.torberel.portal.pcd.gl.PcdAttributeValueType.TEXT);			
		} 
		return valueTypeComboBox;
		
	}
	
	public void setDeltaLinkTypeAttribute(AttributesDialog.DeltaLinkTypeAttributePair deltaLinkTypeAttr) {
		PlAttribute attr = null;
		
		// A null pair and a pair whose attribute is null both take the reset branch below.
		if (deltaLinkTypeAttr != null) 
			attr = deltaLinkTypeAttr.attribute;
		
		if (attr == null) {
	    	// The reset selects index 0 in every box, which needs each box to hold at least one
	    	// item.
	    	getIdTextField().setText("");
			getDeltaLinkTypeComboBox().setSelectedIndex(0);
			getValueTypeCombo().setSelectedIndex(0);
			getInheritanceTypeComboBox().setSelectedIndex(0);
			getStorageTypeComboBox().setSelectedIndex(0);
			getOrderedCheckbox().setSelected(false);
		} else {	    	
			getIdTextField().setText(attr.getID());
			// The stored index must lie within the deltalink type list, or setSelectedIndex throws
			// IllegalArgumentException. With three types, only 0, 1, 2 or -1 (which clears the
			// selection) are accepted.
			getDeltaLinkTypeComboBox().setSelectedIndex(deltaLinkTypeAttr.deltaLinkType);
			// On a non-editable JComboBox, setSelectedItem leaves the selection unchanged when the
			// value equals none of the items. A type that is not listed therefore keeps whatever
			// was selected before.
			getValueTypeCombo().setSelectedItem(attr.getAttributeValueType());
			getInheritanceTypeComboBox().setSelectedItem(attr.getInheritanceType());
			getStorageTypeComboBox().setSelectedItem(attr.getStorageType());
			getOrderedCheckbox().setSelected(attr.isOrdered());
		}
	}

	/**
	 * Builds the attribute the same way getAttribute does and pairs it with the selected deltalink
	 * index. A change to the factory call has to be made in both methods to keep them in step.
	 */
	public AttributesDialog.DeltaLinkTypeAttributePair createDeltaLinkTypeAttribute() {
	    String id = getIdTextField().getText();
	    boolean isOrdered = getOrderedCheckbox().isSelected();
	    PcdAttributeValueType attrValType = (PcdAttributeValueType)this.getValueTypeCombo().getSelectedItem();
	    PlAttributeInheritanceType inheritanceType = (PlAttributeInheritanceType)this.getInheritanceTypeComboBox().getSelectedItem();
	    PlAttributeStorageType storageType = (PlAttributeStorageType)this.getStorageTypeComboBox().getSelectedItem();
	    PlAttribute attr = PlFactory.getInstance().getAttributeFactory().
	    						createPlAttribute(id, isOrdered, false, 
	    						attrValType.getValue(), inheritanceType.getValue(), storageType.getValue());
	    AttributesDialog.DeltaLinkTypeAttributePair deltaLinkTypeAttributePair = new AttributesDialog.DeltaLinkTypeAttributePair();
	    // The index, not the name, is stored, matching how setDeltaLinkTypeAttribute restores it
	    // with setSelectedIndex.
	    deltaLinkTypeAttributePair.deltaLinkType = this.getDeltaLinkTypeComboBox().getSelectedIndex();
	    deltaLinkTypeAttributePair.attribute = attr;
        
	     return deltaLinkTypeAttributePair;
	}

	/**
	 * This method initializes dataPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getDataPanel() {
		if (dataPanel == null) {
			GridBagConstraints spareConstraints = new GridBagConstraints();
			spareConstraints.gridx = 0;
			spareConstraints.gridy = 1;
			GridBagConstraints deltaLinkTypeConstraints = new GridBagConstraints();
			deltaLinkTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			deltaLinkTypeConstraints.gridx = 1;
			deltaLinkTypeConstraints.gridy = 1;
			deltaLinkTypeConstraints.anchor = GridBagConstraints.WEST;
			deltaLinkTypeConstraints.weightx = 1.0D;
			// The ID label and field keep the RELATIVE defaults and are added before every other
			// component. They therefore land side by side in row 0, above rows 1 to 5. Those rows
			// are set explicitly, with labels in column 0 and controls in column 1, so the add
			// order of the later components does not affect their place.
			GridBagConstraints idLabelConstraints = new GridBagConstraints();
			GridBagConstraints idFieldConstraints = new GridBagConstraints();
			idFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			idFieldConstraints.anchor = GridBagConstraints.WEST;
			GridBagConstraints orderedCheckConstraints = new GridBagConstraints();
			orderedCheckConstraints.gridx = 1;
			orderedCheckConstraints.anchor = GridBagConstraints.WEST;
			orderedCheckConstraints.gridy = 5;
			GridBagConstraints storageTypeConstraints = new GridBagConstraints();
			storageTypeConstraints.gridx = 1;
			storageTypeConstraints.anchor = GridBagConstraints.WEST;
			storageTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			storageTypeConstraints.gridy = 4;
			GridBagConstraints inheritanceConstraints = new GridBagConstraints();
			inheritanceConstraints.gridx = 1;
			inheritanceConstraints.anchor = GridBagConstraints.WEST;
			inheritanceConstraints.fill = GridBagConstraints.HORIZONTAL;
			inheritanceConstraints.gridy = 3;
			GridBagConstraints valueTypeConstraints = new GridBagConstraints();
			valueTypeConstraints.gridx = 1;
			valueTypeConstraints.anchor = GridBagConstraints.WEST;
			valueTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			valueTypeConstraints.gridy = 2;
			GridBagConstraints orderedLabelConstraints = new GridBagConstraints();
			orderedLabelConstraints.gridx = 0;
			orderedLabelConstraints.gridy = 5;
			GridBagConstraints storageLabelConstraints = new GridBagConstraints();
			storageLabelConstraints.gridx = 0;
			storageLabelConstraints.gridy = 4;
			GridBagConstraints inheritanceLabelConstraints = new GridBagConstraints();
			inheritanceLabelConstraints.gridx = 0;
			inheritanceLabelConstraints.gridy = 3;
			GridBagConstraints valueTypeLabelConstraints = new GridBagConstraints();
			valueTypeLabelConstraints.gridx = 0;
			valueTypeLabelConstraints.gridy = 2;
			GridBagConstraints deltaLinkLabelConstraints = new GridBagConstraints();
			deltaLinkLabelConstraints.gridx = 0;
			deltaLinkLabelConstraints.gridy = 1;
			
			dataPanel = new JPanel();
			dataPanel.setLayout(new GridBagLayout());
			JLabel idlabel = new JLabel("Atribute ID");
			JLabel tlabel = new JLabel("Deltalink type");
			JLabel vtlabel = new JLabel("Value type");
			JLabel ilabel = new JLabel("Inheritance");
			dataPanel.add(idlabel, idLabelConstraints);
			JLabel stlabel = new JLabel("Storage type");
			dataPanel.add(this.getIdTextField(), idFieldConstraints);
			dataPanel.add(tlabel,  deltaLinkLabelConstraints);
			JLabel olabel = new JLabel("Ordered");
			dataPanel.add(this.getDeltaLinkTypeComboBox(), deltaLinkTypeConstraints);
			dataPanel.add(vtlabel,  valueTypeLabelConstraints);
			dataPanel.add(this.getValueTypeCombo(), valueTypeConstraints);
			dataPanel.add(ilabel, inheritanceLabelConstraints);
			dataPanel.add(this.getInheritanceTypeComboBox(), inheritanceConstraints);
			dataPanel.add(stlabel,  storageLabelConstraints);
			dataPanel.add(this.getStorageTypeComboBox(), storageTypeConstraints);
			dataPanel.add(olabel,  orderedLabelConstraints);
			dataPanel.add(this.getOrderedCheckbox(), orderedCheckConstraints);
		}
		return dataPanel;
	}

	/**
	 * This method initializes buttonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			GridBagConstraints cancelConstraints = new GridBagConstraints();
			// Both buttons use row 1 with RELATIVE columns, so they sit side by side in add order,
			// OK left of Cancel.
			cancelConstraints.gridy = 1;
			GridBagConstraints okConstraints = new GridBagConstraints();
			okConstraints.gridy = 1;
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.add(this.getOkButton(), okConstraints);
			buttonPanel.add(this.getCancelButton(), cancelConstraints);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setIcon(PlBrowser.acceptIcon);
			okButton.setMargin(new Insets(0, 0, 0, 0));
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// ok is set before hiding because hiding the modal dialog is what lets the
					// caller's setVisible(true) return and read isOk.
					ok = true;
					setVisible(false);
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setIcon(PlBrowser.cancelIcon);
			cancelButton.setMargin(new Insets(0, 0, 0, 0));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel clears ok explicitly, so a dialog reused after an earlier OK reports
					// false.
					ok = false;
		            setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes mainPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new GridBagLayout());
			GridBagConstraints g1 = new GridBagConstraints();
			g1.gridx = 0;
			g1.gridy = 0;
			GridBagConstraints g2 = new GridBagConstraints();
			g2.gridx = 0;
			// The data panel takes row 0, and the button panel sits below it, held to the right
			// edge by the EAST anchor.
			g2.anchor = GridBagConstraints.EAST;
			g2.gridy = 1;
			mainPanel.add(this.getDataPanel(), g1);
			mainPanel.add(this.getButtonPanel(), g2);
		}
		return mainPanel;
	}

}

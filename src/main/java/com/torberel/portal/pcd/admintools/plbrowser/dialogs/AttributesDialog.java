/*
 * Shows every attribute of a PlObject in a sortable table and lets the user create and delete
 * attributes and add, insert, edit, delete, download and show their values. AttributeTableModel
 * gathers the attributes of delta link types 0 to 2, plus the unit attributes of unit headers and
 * plain folders, as DeltaLinkTypeAttributePair rows. Selecting a row stores that pair in
 * selectedDeltaLinkTypeAttribute and loads its values into AttributeValueTableModel. Every button
 * handler acts on that stored pair. Each change is sent to the object at once through
 * modifyAttribute or modifyUnitAttribute under the dialog's TransactionHandle and enables Accept.
 * Accept only tells the user, notifies the recorded property listeners and hides the dialog, so
 * setObject must be called before any button is used.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import com.torberel.portal.pcd.admintools.plbrowser.util.TableSorter;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.PlBrowser;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A dialog to display and edit the attributes of a PlObject.
 */
public class AttributesDialog extends javax.swing.JDialog
{
	private static final long serialVersionUID = 1L;
	private static final String BUTTON_NEW_ATTRIBUTE_TOOLTIP = "Create attribute";
	private static final String BUTTON_DELETE_ATTRIBUTE_TOOLTIP = "Delete attribute";
	private static final String BUTTON_ADD_ATTRIBUTE_VALUE_TOOLTIP = "Add new attribute value";
	private static final String BUTTON_EDIT_ATTRIBUTE_VALUE_TOOLTIP = "Change attribute value";
	private static final String BUTTON_DELETE_ATTRIBUTE_VALUE_TOOLTIP = "Delete attribute value";
	private static final String BUTTON_INSERT_ATTRIBUTE_VALUE_BEFORE_TOOLTIP = "Insert new attribute value before";
	private static final String BUTTON_INSERT_ATTRIBUTE_VALUE_AFTER_TOOLTIP = "Insert new attribute value after";
	private static final String BUTTON_ACCEPT_DIALOG_TOOLTIP = "Accept changes";
	private static final String BUTTON_CANCEL_DIALOG_TOOLTIP = "Cancel";
	private static final String BUTTON_DOWNLOAD_TOOLTIP = "Download";
	private static final String BUTTON_SHOW_TOOLTIP = "Display value (binary values UTF-8 decoded)";
	
	/**
	 * Indexed by a pair's deltaLinkType, so column 1 of the attributes table can show only types
	 * 0, 1 and 2.
	 */
	final static String[] deltaLinkTypes = {"replace", "add", "remove"};
	
	private JTable attributesTable;
	private JPanel attributesPanel;
	private JTable attributeValuesTable;
	private JButton newAttributeButton;
	private JButton deleteAttributeButton;
	private JButton editAttributeValueButton;
	private JButton displayValueButton;
	private JButton deleteAttributeValueButton;
	
	private JButton insertBeforeAttributeValueButton;
	private JButton insertAfterAttributeValueButton;
	
	private JButton acceptDialogButton;
	private JButton cancelDialogButton;
	private JButton downloadButton;
	private JPanel attributeValuesPanel;
	private PlObject object;
	/**
	 * Passed to every read and change of the object's attributes. The dialog never commits it;
	 * Accept says so in its message.
	 */
	private TransactionHandle txHandle;
	/**
	 * Set only by the attributes table's selection listener, and null when no row is selected.
	 * getSelectedAttribute and getSelectedDeltaLinkType read it, so every value button works on
	 * this pair.
	 */
	private DeltaLinkTypeAttributePair selectedDeltaLinkTypeAttribute;
	
	/**
	 * Both models are wrapped in a TableSorter when their tables are built, so a table's view row
	 * need not equal the model row.
	 */
	private final AttributeTableModel attributeTableModel = 
		new AttributeTableModel();
	private final AttributeValueTableModel attributeValueTableModel =
		new AttributeValueTableModel();
	private JScrollPane dialogScrollPane = null;
	private JPanel mainPanel = null;
	/**
	 * Filled by both addPropertyChangeListener overloads and read by Accept. Duplicates are kept,
	 * so a listener added twice is notified twice.
	 */
	private final List listeners = new ArrayList();
	
	
	/**
	 * Full date with long time in the default locale. The value table uses it to format DATE
	 * values.
	 */
	private final DateFormat dateformat = 
		DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);

	/**
	 * The attributes table is a list of all attributes of an object.
	 * In case of a folder, the unit attributes are displayed too.
	 */
	class AttributeTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The order must match the cases of getValueAt: index 0 is the ID and index 7 is the
		 * ordered flag.
		 */
		final String[] columnNames = {"ID",
				"Delta Link Type",
                "First Value",
                "# Values",
                "Value Type",
                "Inheritance Type",
                "Storage Type",
                "Ordered"};
		
		PlObject object;
		/**
		 * Starts empty so that getRowCount returns 0 until setObject runs.
		 */
		DeltaLinkTypeAttributePair[] deltaLinkAttributeArray = {};
		
		/**
		 * Rebuilds every row from the object. Delta link types 0, 1 and 2 are read in order, and
		 * each attribute is tagged with the type it came from; unit attributes come last. For
		 * example, two type 0 attributes, one type 2 attribute and one unit attribute give four
		 * rows tagged 0, 0, 2 and 0.
		 */
		public void setObject(PlObject object)
		{
			ArrayList attrArrayList = new ArrayList();
			this.object = object;
			for (int i = 0; i < 3; i++)
			{
				PlAttributes attrs = this.object.getAttributes(i); 
				if (attrs != null)
				{
					NamingEnumeration attributeEnum = attrs.getAll();
					for (int j = 0; attributeEnum.hasMoreElements(); j++)
					{
						DeltaLinkTypeAttributePair pair = new DeltaLinkTypeAttributePair();
						pair.deltaLinkType = i;
						pair.attribute = (PlAttribute)attributeEnum.nextElement();
						attrArrayList.add(pair);
					}
				}
			}
			if (this.object.isUnitHeaderOrPlainFolder())
			{
				PlAttributes unitAttrs;
				try {
					// A NamingException is rethrown before deltaLinkAttributeArray is replaced, so
					// the table keeps its previous rows.
					unitAttrs = this.object.getUnitAttributes(txHandle);
				} catch (NamingException e) {
					throw new PlRuntimeException("cannot read unit attributes", e);
				}
				if (unitAttrs != null)
				{
					NamingEnumeration attrubuteEnum = unitAttrs.getAll();
					for (int j = 0; attrubuteEnum.hasMoreElements(); j++)
					{
						DeltaLinkTypeAttributePair pair = new DeltaLinkTypeAttributePair();
						// Unit attributes are tagged as type 0, so they show as "replace". Changes
						// to them are routed by ID prefix in modifyAttributeValues and the delete
						// handler, not by this tag.
						pair.deltaLinkType = 0;
						pair.attribute = (PlAttribute)attrubuteEnum.nextElement();
						attrArrayList.add(pair);
					}
				}
			}
			
			int size = attrArrayList.size();
			deltaLinkAttributeArray = new DeltaLinkTypeAttributePair[size];
			for (int i = 0; i < size; i++)
				deltaLinkAttributeArray[i] = (DeltaLinkTypeAttributePair) attrArrayList.get(i);
			
			// Tells the sorter and the table to re-read every row and column value.
			fireTableDataChanged();
		}
		
		public int getColumnCount()
		{
			return columnNames.length;
		}
		
		public int getRowCount()
		{
			return deltaLinkAttributeArray.length;
		}
		
		public String getColumnName(int col)
		{
			return columnNames[col];
		}
		
		public Object getValueAt(int row, int col)
		{
			switch (col)
			{
			case 0:
				return deltaLinkAttributeArray[row].attribute.getID();
			case 1:
				return deltaLinkTypes[deltaLinkAttributeArray[row].deltaLinkType];
			case 2:
				{
					PlAttribute attribute = deltaLinkAttributeArray[row].attribute;
					
					// An attribute without values shows an empty cell, and get() is not called on
					// it.
					if (attribute.size() == 0)
						return new String("");
					
					String stringValue;
					try {
						// A binary value shows only its length, taken from available() on the
						// stream that get() returns. A 512-byte value shows as "Byte[512]".
						if (attribute.getType() == PcdAttributeValueType.BINARY_STREAM)
						{
							ByteArrayInputStream is = (ByteArrayInputStream)attribute.get();
							stringValue = "Byte[" + is.available() + "]";
						}
						else
							stringValue = (attribute.get()).toString();
					} catch (NamingException e) {
						// A failed read shows a placeholder instead of breaking the table's paint.
						stringValue = "<Exception>";
					}
					return stringValue;
				}
			case 3:
				return new Integer(deltaLinkAttributeArray[row].attribute.size());
			case 4:
				return deltaLinkAttributeArray[row].attribute.getAttributeValueType().getName();
			case 5:
				return deltaLinkAttributeArray[row].attribute.getInheritanceType().getName();
			case 6:
				return deltaLinkAttributeArray[row].attribute.getStorageType().getName();
			case 7:
				return new Boolean(deltaLinkAttributeArray[row].attribute.isOrdered());
			default:
				throw new PlRuntimeException("column " + col + " does not exist");
			}
		}
		
		/**
		 * The class comes from row 0's value, so column 3 reports Integer and column 7 Boolean,
		 * which JTable renders as a check box.
		 */
		public Class getColumnClass(int c)
		{
			return getValueAt(0,c).getClass();
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		/**
		 * Linear search by ID that returns the first match, or null when there is none. The same
		 * ID may exist under several delta link types, and then the pair earliest in setObject's
		 * order wins: lower type first, unit attributes last.
		 */
		DeltaLinkTypeAttributePair getDeltaLinkTypeAttributeById(String id)
		{

			for (int i = 0; i < deltaLinkAttributeArray.length; i++)
			{
				if (deltaLinkAttributeArray[i].attribute.getID().equals(id))
					return deltaLinkAttributeArray[i];
			}
			return null;
		}

		/**
		 * Matches by ID the same way and returns the model row, or -1 when no row matches.
		 */
		int getRow(PlAttribute attr)
		{
			for (int i = 0; i < deltaLinkAttributeArray.length; i++)
			{
				if (deltaLinkAttributeArray[i].attribute.getID().equals(attr.getID()))
					return i;
			}
			return -1;
		}
	}
	
	/**
	 * The attribute value table is a list of all values of a given attribute.
	 * Binary values are only displayed with their size.
	 * Date values are formatted with the dialog's date format.
	 */
	class AttributeValueTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		final String[] columnNames = {"Index",
                "Attribute Values"};

		/**
		 * Null until an attribute is selected, and getRowCount returns 0 while it is null.
		 */
		private PlAttribute attr;
		
		/**
		 * Also called after values are changed in place, so the table re-reads the new count and
		 * contents.
		 */
		public void setAttribute(PlAttribute attr)
		{
			this.attr = attr;
			fireTableDataChanged();
		}
		
		public int getColumnCount()
		{
			return columnNames.length;
		}
		
		public int getRowCount()
		{
			if (attr == null)
				return 0;
			
			return attr.size();
		}
		
		public String getColumnName(int col)
		{
			return columnNames[col];
		}
		
		public Object getValueAt(int row, int col)
		{
			if (col == 0)
			{
				// Column 0 holds the model row, which is also the value's index in the attribute.
				// getSelectedValueIndex reads this column back to map a sorted view row to a value
				// index.
				return new Integer(row);
			}
			else
			{
				if (attr.getAttributeValueType().equals(PcdAttributeValueType.BINARY_STREAM))
				{
					try {
						// The whole byte array is read just to show its length. A failed read is
						// shown as text instead.
						byte[] byteArray = attr.getByteArray(row);
						return "Binary value: size = " + byteArray.length;
					}
					catch (NamingException e)
					{
						return "Binary value: lazy read failed"; 
					}
				}
				else if (attr.getAttributeValueType().equals(PcdAttributeValueType.DATE))
				{
					try {
						return dateformat.format((Date)attr.get(row));
					} catch (NamingException e) {
						return "Date value: read failed";
					}
				}
				else if (attr.getAttributeValueType().equals(PcdAttributeValueType.LOCALE))
				{
					try {
						String locale = attr.get(row).toString();
						// A value whose string form is empty is shown as "<Empty Locale>" so the
						// cell is not blank.
						if (locale.length() != 0)
						{
							return locale;
						}
						else
						{
							return "<Empty Locale>";
						}
					} catch (NamingException e) {
						return "Locale value: read failed";
					}
				}
				else
				{
					try {
						// Other types are returned as they are. Unlike the branches above, a read
						// failure here propagates as a PlRuntimeException.
						return attr.get(row);
					} catch (NamingException e) {
						throw new PlRuntimeException("unexcpected NamingException when reading attribute value", e);
					}
				}
			}
		}
		
		/**
		 * Same row 0 rule as the attributes model, so column 0 reports Integer.
		 */
		public Class getColumnClass(int c)
		{
			return getValueAt(0,c).getClass();
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return true;
		}
	}

	/**
	 * Auxiliary class to store a delta link type ID and an attribute.
	 */
	static class DeltaLinkTypeAttributePair
	{
		/**
		 * Index into deltaLinkTypes, from 0 to 2.
		 */
		public int deltaLinkType;
		public PlAttribute attribute;
	}

	/**
	 * Creates an attributes dialog tied to the given frame.
	 * @param txHandler the transaction handler
	 * @param frame the frame the dialog is associated with
	 * @param modal specifies whether it is a modal dialog
	 */
	public AttributesDialog(TransactionHandle txHandler, Frame frame, boolean modal)
	{
		super(frame, "Attributes Dialog", modal);
		this.txHandle = txHandler;
		
		// The components are built before pack(), so pack() can size the dialog from the 750x600
		// preferred size set in initialize.
		initialize();
		pack();
	}

	/* (non-Javadoc)
	 * @see java.awt.Container#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// The listener is also recorded so that Accept can call it directly.
		super.addPropertyChangeListener(listener);
		this.listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see java.awt.Container#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		// This listener is also recorded, and Accept calls it with its own property name whatever
		// name it was registered for.
		super.addPropertyChangeListener(propertyName, listener);
		this.listeners.add(listener);
	}

	private void initialize()
	{
		this.setPreferredSize(new java.awt.Dimension(750, 600));
		// The whole content sits in a scroll pane, so it stays reachable when the dialog is
		// smaller than its preferred size.
		this.setContentPane(getDialogScrollPane());
	}

	/**
	 * Sets the object whose attributes are to be edited.
	 * @param object the object to be edited
	 */
	public void setObject(PlObject object)
	{
		// Kept for the button handlers, which send every change to this object.
		this.object = object;
		this.attributeTableModel.setObject(object);
		this.setTitle("Attributes of " + object.getAtomicName());
		// A newly loaded object has no changes yet, so Accept starts disabled.
		getAcceptDialogButton().setEnabled(false);
	}
	
	private JPanel getAttributesPanel()
	{
		if (attributesPanel == null)
		{
			attributesPanel = new javax.swing.JPanel(new GridBagLayout());
			
			JPanel attrTableButtonPanel = new javax.swing.JPanel(new java.awt.FlowLayout());
			
			attrTableButtonPanel.add(getNewAttributeButton());
			attrTableButtonPanel.add(getDeleteAttributeButton());
			
			GridBagConstraints tb = new GridBagConstraints();
			// RELATIVE with EAST anchoring puts the button row first and right-aligned. The table,
			// at gridx 0, goes below it.
			tb.gridx = GridBagConstraints.RELATIVE;
			tb.anchor = GridBagConstraints.EAST;

			JScrollPane tableScrollPane = new javax.swing.JScrollPane();
	
			tableScrollPane.setPreferredSize(new java.awt.Dimension(700, 200));
			tableScrollPane.setViewportView(getAttributesTable());
			
			TitledBorder attributesBorder = BorderFactory.createTitledBorder("Attributes Overview");
			attributesBorder.setTitleJustification(TitledBorder.CENTER);
			attributesPanel.setBorder(attributesBorder);
			
			GridBagConstraints ts = new GridBagConstraints();
			ts.gridx = 0;
			
			attributesPanel.add(attrTableButtonPanel, tb);
			attributesPanel.add(tableScrollPane, ts);
		}
		
		return attributesPanel;
	}

	private JButton getAcceptDialogButton()
	{
		if (acceptDialogButton == null)
		{
			acceptDialogButton = new javax.swing.JButton();
			acceptDialogButton.setIcon(PlBrowser.acceptIcon);
			// Only a successful change enables Accept.
			acceptDialogButton.setEnabled(false);
			acceptDialogButton.setToolTipText(BUTTON_ACCEPT_DIALOG_TOOLTIP);
			acceptDialogButton.setMargin(new Insets(0,0,0,0));
			acceptDialogButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						// Changes were already sent as each button acted, so Accept saves nothing
						// itself.
						JOptionPane.showMessageDialog(AttributesDialog.this, "Object was saved, but transaction is not yet commited");
						// notify outside world that attributes were changed via default PropertyChangeEvent
						PropertyChangeEvent evt = new PropertyChangeEvent(this, "AttributesChangedProperty", null, null);
				
						// Listeners are called in turn. If any of them throws, the rest are
						// skipped and the message is shown, and the dialog is hidden either way.
						for (int l = 0; l < listeners.size(); l++)
						{
						    ((PropertyChangeListener) listeners.get(l)).propertyChange(evt);
						}    
						
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(AttributesDialog.this, "Exception while saving object: " + e1.getMessage());
					}
					AttributesDialog.this.setVisible(false);
				}
			});
		}
		return acceptDialogButton;
	}

	private JButton getCancelDialogButton()
	{
		if (cancelDialogButton == null)
		{
			cancelDialogButton = new javax.swing.JButton();
			cancelDialogButton.setIcon(PlBrowser.cancelIcon);
			cancelDialogButton.setToolTipText(BUTTON_CANCEL_DIALOG_TOOLTIP);
			cancelDialogButton.setMargin(new Insets(0,0,0,0));
			cancelDialogButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Only hides the dialog; changes already sent through txHandle stay in the
					// transaction.
					setVisible(false);
				}
			});
		}
		return cancelDialogButton;
	}

	private JButton getDeleteAttributeButton()
	{
		if (deleteAttributeButton == null)
		{
			deleteAttributeButton = new javax.swing.JButton();
			deleteAttributeButton.setIcon(PlBrowser.deleteIcon);
			deleteAttributeButton.setToolTipText(BUTTON_DELETE_ATTRIBUTE_TOOLTIP);
			deleteAttributeButton.setMargin(new Insets(0,0,0,0));
			deleteAttributeButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent ev)
				{
					try
					{
						// View row of the attributes table, used for the row update below.
						int attrNum = getAttributesTable().getSelectedRow();
						PlAttribute selectedAttrForValDelete = getSelectedAttribute();
						try {
							// The values are cleared first, then modification type 3 removes the
							// attribute. IDs with the unit prefix go through modifyUnitAttribute;
							// other IDs go through modifyAttribute with the selected pair's delta
							// link type.
							selectedAttrForValDelete.clear();
							// modification type 3: delete the attribute
							if(selectedAttrForValDelete.getID().startsWith("com.sap.portal.pcd.unit."))
							{
								object.modifyUnitAttribute(txHandle, 3, selectedAttrForValDelete, null);
							}
							else
							{
								object.modifyAttribute(txHandle, 3, getSelectedDeltaLinkType(),selectedAttrForValDelete,null);
							}
							getAcceptDialogButton().setEnabled(true);

							attributeTableModel.fireTableRowsUpdated(attrNum,attrNum);
							// update attribute values table
							((AbstractTableModel)attributeValuesTable.getModel()).fireTableDataChanged();
						} catch (NamingException ex) {
							// On a NamingException the trace is printed and Accept is not enabled.
							ex.printStackTrace();
						}
					}
					catch (Exception e)
					{
						// Any other exception, including the one raised when no attribute is
						// selected, is rethrown as a PlRuntimeException.
						throw new PlRuntimeException("cannot delete attribute", e);
					}
					
					// Rows are rebuilt from the object so the deleted attribute drops out. This
					// also runs after a NamingException was printed.
					attributeTableModel.setObject(attributeTableModel.object);
				}
			});
		}
		return deleteAttributeButton;
	}

	private JButton getDeleteAttributeValueButton()
	{
		if (deleteAttributeValueButton == null)
		{
			deleteAttributeValueButton = new javax.swing.JButton();
			deleteAttributeValueButton.setIcon(PlBrowser.deleteIcon);
			deleteAttributeValueButton.setToolTipText(BUTTON_DELETE_ATTRIBUTE_VALUE_TOOLTIP);
			deleteAttributeValueButton.setEnabled(false);
			deleteAttributeValueButton.setMargin(new Insets(0,0,0,0));
			deleteAttributeValueButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					int attrNum = getAttributesTable().getSelectedRow();
					int valueNum = getSelectedValueIndex();
					
					PlAttribute selectedAttrForValDelete = getSelectedAttribute();
					PcdAttributeValueType type = selectedAttrForValDelete.getType();
					try {
						if (type == PcdAttributeValueType.TEXT)
						{
							// TEXT values are removed by their locale, not their index. A value
							// whose locale has an empty language is refused and left in place.
							PlLocaleTextPair plt = (PlLocaleTextPair)selectedAttrForValDelete.get(valueNum);
							if (plt.getLocale().getLanguage().equals(""))
							{
								JOptionPane.showMessageDialog(AttributesDialog.this, "Can not remove the Empty Locale value");
								return;
							}
							else
							{
								selectedAttrForValDelete.remove(plt.getLocale());
							}
						}
						else
						{
							// Values of other types are removed at the index that
							// getSelectedValueIndex found from the sorted view.
							selectedAttrForValDelete.remove(valueNum);
						}
						// modification type 2: update the attribute values
						modifyAttributeValues(selectedAttrForValDelete);
						getAcceptDialogButton().setEnabled(true);
						
						attributeTableModel.fireTableRowsUpdated(attrNum,attrNum);
						// Re-reads the value count so the removed row disappears.
						attributeValueTableModel.setAttribute(selectedAttrForValDelete);
					}
					catch (NamingException ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		return deleteAttributeValueButton;
	}
	
	private JButton getDownloadButton()
	{
		if (downloadButton == null)
		{
			downloadButton = new javax.swing.JButton();
			downloadButton.setIcon(PlBrowser.downloadIcon);
			downloadButton.setToolTipText(BUTTON_DOWNLOAD_TOOLTIP);
			downloadButton.setEnabled(false);
			downloadButton.setMargin(new Insets(0,0,0,0));
			downloadButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					int valueNum = getSelectedValueIndex();
					
					// Only STRING and BINARY_STREAM values are written. For any other type the
					// chosen file is not opened and nothing happens, and setupValueButtons enables
					// this button only for those two types.
					PcdAttributeValueType type = getSelectedAttribute().getAttributeValueType();
					
					JFileChooser saveFileChooser = new JFileChooser();
					FileOutputStream fileOutputStream = null;
					
					int returnDownloadVal = saveFileChooser.showSaveDialog(AttributesDialog.this);
					if(returnDownloadVal == JFileChooser.APPROVE_OPTION)
					{
						File file = saveFileChooser.getSelectedFile();
						try
						{
							if(type.equals(PcdAttributeValueType.BINARY_STREAM))
							{
								fileOutputStream = new FileOutputStream(file);
								ByteArrayInputStream is = (ByteArrayInputStream)getSelectedAttribute().get(valueNum);
								// The buffer is sized by available() and filled with a single
								// read, so a 2048-byte value gives a 2048-byte file.
								byte[] byteArray = new byte[is.available()];
								is.read(byteArray);
								fileOutputStream.write(byteArray);
								fileOutputStream.close();
							}
							else if(type == PcdAttributeValueType.STRING)
							{
								fileOutputStream = new FileOutputStream(file);
								String value = (String) getSelectedAttribute().get(valueNum);
								// Strings are written as UTF-8 bytes with nothing added before or
								// after.
								byte[] valueBytes = value.getBytes("UTF-8");
								fileOutputStream.write(valueBytes);
								fileOutputStream.close();
							}
						}
						catch(FileNotFoundException e)
						{
							// Failures are only printed to standard error; the user gets no
							// message.
							e.printStackTrace();
						}
						catch(IOException ioEx)
						{
							ioEx.printStackTrace();
						}
						catch(NamingException neEx)
						{
							neEx.printStackTrace();
						}
					}
				}
			
			});
		}
		return downloadButton;
	}

	private JButton getAttributeValueDialogButton()
	{
		if (editAttributeValueButton == null)
		{
			editAttributeValueButton = new javax.swing.JButton();
			editAttributeValueButton.setIcon(PlBrowser.newIcon);
			editAttributeValueButton.setToolTipText(BUTTON_ADD_ATTRIBUTE_VALUE_TOOLTIP);
			editAttributeValueButton.setEnabled(false);
			editAttributeValueButton.setMargin(new Insets(0,0,0,0));
			editAttributeValueButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					int attrNum = getAttributesTable().getSelectedRow();
					// With no value selected the index is -1, and editOrCreateValue treats that as
					// create mode; otherwise the selected value is edited.
					int valueNum = getSelectedValueIndex();
					
					PcdAttributeValueType type = getSelectedAttribute().getAttributeValueType();
					
					editOrCreateValue(attrNum, valueNum, type);
				
					((AbstractTableModel)attributeValuesTable.getModel()).fireTableDataChanged();
				}
			});
		}
		return editAttributeValueButton;
	}	
	
	private JButton getInsertAfterAttValueButton()
	{
		if (insertAfterAttributeValueButton == null)
		{
			insertAfterAttributeValueButton = new javax.swing.JButton();
			insertAfterAttributeValueButton.setIcon(PlBrowser.insertAfterIcon);
			insertAfterAttributeValueButton.setToolTipText(BUTTON_INSERT_ATTRIBUTE_VALUE_AFTER_TOOLTIP);
			insertAfterAttributeValueButton.setEnabled(false);
			insertAfterAttributeValueButton.setMargin(new Insets(0,0,0,0));
			insertAfterAttributeValueButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					int attrNum = getAttributesTable().getSelectedRow();
					int valueNum = getSelectedValueIndex();
					
					PcdAttributeValueType type = getSelectedAttribute().getAttributeValueType();
					
					// Inserts right after the selection: a selected index of 2 places the new
					// value at index 3.
					createValue(attrNum, valueNum+1, type);
				
					attributeTableModel.fireTableRowsUpdated(attrNum,attrNum);
					((AbstractTableModel)attributeValuesTable.getModel()).fireTableDataChanged();
				}
			});
		}
		return insertAfterAttributeValueButton;
	}

	private JButton getInsertBeforeAttValueButton()
	{
		if (insertBeforeAttributeValueButton == null)
		{
			insertBeforeAttributeValueButton = new javax.swing.JButton();
			insertBeforeAttributeValueButton.setIcon(PlBrowser.insertBeforeIcon);
			insertBeforeAttributeValueButton.setToolTipText(BUTTON_INSERT_ATTRIBUTE_VALUE_BEFORE_TOOLTIP);
			insertBeforeAttributeValueButton.setEnabled(false);
			insertBeforeAttributeValueButton.setMargin(new Insets(0,0,0,0));
			insertBeforeAttributeValueButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					int attrNum = getAttributesTable().getSelectedRow();
					int valueNum = getSelectedValueIndex();
					
					PcdAttributeValueType type = getSelectedAttribute().getAttributeValueType();
					
					// Inserts at the selected index. Math.max turns -1 into 0, so without a
					// selection the value goes first.
					createValue(attrNum, Math.max(valueNum,0), type);
				
					attributeTableModel.fireTableRowsUpdated(attrNum,attrNum);
					((AbstractTableModel)attributeValuesTable.getModel()).fireTableDataChanged();
				}
			});
		}
		return insertBeforeAttributeValueButton;
	}
	
	private JButton getNewAttributeButton()
	{
		if (newAttributeButton == null)
		{
			newAttributeButton = new javax.swing.JButton();
			newAttributeButton.setIcon(PlBrowser.createIcon);
			newAttributeButton.setToolTipText(BUTTON_NEW_ATTRIBUTE_TOOLTIP);
			newAttributeButton.setMargin(new Insets(0,0,0,0));
			newAttributeButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					AttributeMetaData createAttributeDialog = new AttributeMetaData(AttributesDialog.this);
					createAttributeDialog.setSize(new java.awt.Dimension(300, 400));
					createAttributeDialog.setVisible(true);
					// isOk() is read after setVisible returns, so the attribute is only created
					// when the metadata dialog was confirmed.
					if (createAttributeDialog.isOk())
					{
						int deltaLinkType = createAttributeDialog.getDlType();
						PlAttribute attr = createAttributeDialog.getAttribute();
						PlAttributes attrs = object.getAttributes(deltaLinkType);
						if (attrs == null)
						{
							// A delta link type with no attribute set yet gets an empty one on the
							// object before the new attribute is added to it.
							attrs = new PlAttributes();
							object.setAttributes(txHandle, deltaLinkType, attrs, null);
						}
						else if (attrs.get(attr.getID()) != null)
						{
							// Duplicates are checked only within the chosen delta link type; the
							// same ID under another type is allowed.
							JOptionPane.showMessageDialog(AttributesDialog.this, "Attribute with ID " + attr.getID() + " and Deltalink type " + deltaLinkType + " already exists");
							return;
						}
						try
						{
							// modification type 1: create the attribute
							object.modifyAttribute(txHandle, 1, deltaLinkType, attr, null);
							// Rows are rebuilt so the new attribute appears, and Accept is then
							// enabled.
							attributeTableModel.setObject(attributeTableModel.object);
							getAcceptDialogButton().setEnabled(true);
						}
						catch (NamingException ex)
						{
							throw new PlRuntimeException("unexpected exception when creating new attribute", ex);
						}
					}
				}
			});
		}
		return newAttributeButton;
	}

	private JPanel getDialogButtonsPanel()
	{
		// A new panel is built on each call; getMainPanel is the only caller.
		JPanel dialogButtonsPanel = new javax.swing.JPanel(new java.awt.FlowLayout());

		dialogButtonsPanel.add(getAcceptDialogButton());
		dialogButtonsPanel.add(getCancelDialogButton());
		
		return dialogButtonsPanel;
	}

	private JPanel getAttributeValuesPanel()
	{
		if (attributeValuesPanel == null)
		{
			TitledBorder titledBorder = BorderFactory.createTitledBorder("Attribute Values");
			titledBorder.setTitleJustification(TitledBorder.CENTER);

			attributeValuesPanel = new JPanel(new GridBagLayout());
			// The value buttons stay disabled until a value row is selected, and the whole panel
			// stays hidden until an attribute is selected.
			getDeleteAttributeValueButton().setEnabled(false);
			getDownloadButton().setEnabled(false);
			getDisplayValueButton().setEnabled(false);

			JScrollPane tableScroller = new javax.swing.JScrollPane();
			tableScroller.setPreferredSize(new java.awt.Dimension(700, 200));
			tableScroller.setViewportView(getAttributesValueTable());
			
			GridBagConstraints csb = new GridBagConstraints();
			csb.anchor = GridBagConstraints.WEST;
			csb.fill = GridBagConstraints.NONE;

			GridBagConstraints csp = new GridBagConstraints();
			// The table goes in row 1 across two columns, and weighty 1 gives it the panel's extra
			// height.
			csp.gridy = 1;
			csp.fill = GridBagConstraints.NONE;
			csp.gridheight = 2;
			csp.anchor = GridBagConstraints.NORTH;
			csp.weighty = 1d;
			csp.gridwidth = 2;

			attributeValuesPanel.setBorder(titledBorder);
			attributeValuesPanel.add(getAttributeValuesButtonPanel(), csb);
			attributeValuesPanel.add(tableScroller, csp);

			attributeValuesPanel.setVisible(false);
		}
		
		return attributeValuesPanel;
	}


	private JPanel getAttributeValuesButtonPanel()
	{
		JPanel attrValuesButtonPanel = new javax.swing.JPanel(new java.awt.FlowLayout());

		attrValuesButtonPanel.add(getAttributeValueDialogButton());
		attrValuesButtonPanel.add(getInsertBeforeAttValueButton());
		attrValuesButtonPanel.add(getInsertAfterAttValueButton());
		attrValuesButtonPanel.add(getDeleteAttributeValueButton());
		attrValuesButtonPanel.add(getDownloadButton());
		attrValuesButtonPanel.add(getDisplayValueButton());
		
		return attrValuesButtonPanel;
	}
	
	private JTable getAttributesTable()
		{
		if (attributesTable == null)
		{
			attributesTable = new JTable();
			// The TableSorter sorts on header clicks, so getSelectedRow below returns a view row.
			attributesTable.setModel(new TableSorter(attributeTableModel,attributesTable.getTableHeader()));
			
			attributesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			attributesTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener()
			{
				public void valueChanged(javax.swing.event.ListSelectionEvent e)
				{
					// Events sent while the selection is still changing are skipped; only the
					// final selection is handled.
					if(e.getValueIsAdjusting())
					{
						return;
					}
					
					int index = getAttributesTable().getSelectedRow();
					if (index == -1)
					{
						selectedDeltaLinkTypeAttribute = null;
					}
					else
					{
						// The view row is mapped to its pair through the ID in column 0, so
						// sorting does not matter. When an ID is repeated, the first pair with
						// that ID is chosen.
						selectedDeltaLinkTypeAttribute = attributeTableModel.getDeltaLinkTypeAttributeById((String)attributesTable.getValueAt(index, 0));
					}
					PlAttribute att = getSelectedAttribute();
					attributeValueTableModel.setAttribute(att);
					JPanel attributeValuesPanel = getAttributeValuesPanel();
					// The title changes while the panel is hidden, and the panel is shown again
					// only when an attribute is selected.
					attributeValuesPanel.setVisible(false);
					TitledBorder border = (TitledBorder) attributeValuesPanel.getBorder();
					if (att != null)
						border.setTitle("Attribute values: " + att.getID());
					else
						border.setTitle("Attribute values");
					attributeValuesPanel.setVisible(att != null);
					// With an attribute selected the add button works even before a value is
					// chosen, adding in create mode.
					getAttributeValueDialogButton().setEnabled(att != null);
				}
			});
		}
		
		return attributesTable;
	}

	private JTable getAttributesValueTable() {
		if (attributeValuesTable == null) {
			attributeValuesTable = new javax.swing.JTable();
			attributeValuesTable.setModel(new TableSorter(attributeValueTableModel,attributeValuesTable.getTableHeader()));
			attributeValuesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(450, 150));
			attributeValuesTable.getSelectionModel().setSelectionMode(
					ListSelectionModel.SINGLE_SELECTION);
			attributeValuesTable.getSelectionModel().addListSelectionListener(
					new javax.swing.event.ListSelectionListener() {
						public void valueChanged(
								javax.swing.event.ListSelectionEvent e) {

							if(e.getValueIsAdjusting())
							{
								return;
							}
							
							setupValueButtons(e);
						}
					});
		}

		return attributeValuesTable;
	}
	
	PlAttribute getSelectedAttribute()
	{
		if (selectedDeltaLinkTypeAttribute != null)
			return selectedDeltaLinkTypeAttribute.attribute;
		else
			return null;
	}
	
	int getSelectedDeltaLinkType()
	{
		if (selectedDeltaLinkTypeAttribute != null)
			return selectedDeltaLinkTypeAttribute.deltaLinkType;
		else
			return 0;
	}

	private void setupValueButtons(javax.swing.event.ListSelectionEvent e) {
		// The value buttons follow whether a value row is selected in the view.
		boolean selected = getAttributesValueTable().getSelectedRow() > -1;
		PcdAttributeValueType type = null;

		if (selected) {
			type = getSelectedAttribute().getAttributeValueType();
		}

		// The same button adds when no value is selected and edits when one is, and its icon and
		// tooltip switch to match.
		getAttributeValueDialogButton().setEnabled(selected);

		getInsertBeforeAttValueButton().setEnabled(selected);
		getInsertAfterAttValueButton().setEnabled(selected);

		if (!selected) {
			getAttributeValueDialogButton().setIcon(PlBrowser.newIcon);
			getAttributeValueDialogButton().setToolTipText(BUTTON_ADD_ATTRIBUTE_VALUE_TOOLTIP);	
		} else {
			getAttributeValueDialogButton().setIcon(PlBrowser.editIcon);
			getAttributeValueDialogButton().setToolTipText(BUTTON_EDIT_ATTRIBUTE_VALUE_TOOLTIP);
		}

		// Download and show handle only STRING and BINARY_STREAM values, so they are enabled only
		// for those types.
		if (selected && ((type == PcdAttributeValueType.STRING)||(type == PcdAttributeValueType.BINARY_STREAM))) {
			getDownloadButton().setEnabled(true);
			getDisplayValueButton().setEnabled(true);
		} else {
			getDownloadButton().setEnabled(false);
			getDisplayValueButton().setEnabled(false);
		}

		getDeleteAttributeValueButton().setEnabled(selected);
	}
	private JScrollPane getDialogScrollPane()
	{
		if (dialogScrollPane == null)
		{
			dialogScrollPane = new JScrollPane();
			dialogScrollPane.setViewportView(getMainPanel());
		}
		return dialogScrollPane;
	}

	private JPanel getMainPanel()
	{
		if (mainPanel == null)
		{
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			// The attributes panel takes row 0 across two columns, the values panel sits at row 1
			// column 1 and stretches horizontally, and the dialog buttons sit right-aligned in row
			// 2.
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridwidth = 2;
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridy = 1;
			gridBagConstraints2.anchor = GridBagConstraints.NORTH;
			gridBagConstraints2.weightx = 1.0D;
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.gridx = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			mainPanel = new JPanel();
			mainPanel.setLayout(new GridBagLayout());
			mainPanel.add(getAttributesPanel(), gridBagConstraints);
			mainPanel.add(getAttributeValuesPanel(), gridBagConstraints2);
			mainPanel.add(getDialogButtonsPanel(), gridBagConstraints3);
		}
		return mainPanel;
	}

	private JButton getDisplayValueButton()
	{
		if (displayValueButton == null)
		{
			displayValueButton = new javax.swing.JButton();
			displayValueButton.setIcon(PlBrowser.showIcon);
			displayValueButton.setToolTipText(BUTTON_SHOW_TOOLTIP);
			displayValueButton.setEnabled(false);
			displayValueButton.setMargin(new Insets(0,0,0,0));
			displayValueButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					try{
						int valueNum = getSelectedValueIndex();
					
						PcdAttributeValueType type = getSelectedAttribute().getAttributeValueType();
						String value;
					
						if(type.equals(PcdAttributeValueType.BINARY_STREAM))
						{
							ByteArrayInputStream is = (ByteArrayInputStream)getSelectedAttribute().get(valueNum);
							// Binary values are decoded as UTF-8 in 1000-character chunks until
							// read returns -1. For 2500 characters the reads return 1000, 1000,
							// 500 and then -1.
							InputStreamReader reader = new InputStreamReader(is, "UTF-8");
							StringBuffer sb = new StringBuffer(1000);
							int read = 0;
							char[] buffer = new char[1000];
							while(read > -1)
							{
								read = reader.read(buffer);
								if(read > 0) sb.append(buffer,0,read);
							}
							value = sb.toString();
						}
						else if( type == PcdAttributeValueType.STRING )
						{
							value = (String) getSelectedAttribute().get(valueNum);
						}
						else
						{
							// Other types show nothing.
							return;
						}
						AttributeValueShowDialog dialog = new AttributeValueShowDialog(AttributesDialog.this);
						dialog.setValue(value);
						dialog.setSize(new Dimension(400, 300));
						dialog.setVisible(true);
					}
					catch(NamingException ne)
					{
						ne.printStackTrace();
					}
					catch(IOException ne)
					{
						ne.printStackTrace();
					}
				}
			});
		}
		return displayValueButton;
	}

	private void editOrCreateValue(int attrNum, int valueNum, PcdAttributeValueType type)
	{
		// A negative index, meaning no value is selected, switches to create mode.
		boolean createMode = valueNum < 0;
		PlAttribute selAttrForEditValue = getSelectedAttribute();
		int dlType = getSelectedDeltaLinkType();
		
		AttributeValueDialog dialog = new AttributeValueDialog(this, createMode, selAttrForEditValue, dlType, valueNum);
		
		dialog.setSize(new java.awt.Dimension(400, 300));
		dialog.setVisible(true);
	
		if(dialog.isOk())
		{
			// TEXT values are stored by locale whether creating or editing, so a locale that
			// already has a value gets its text set instead of a second value.
			if (type == PcdAttributeValueType.TEXT)
			{
				PlLocaleTextPair plt = (PlLocaleTextPair)dialog.getNewValue();
				selAttrForEditValue.set(plt.getLocale(), plt.getText());
			}
			else if (createMode)
			{
				// In create mode the index is -1, so Math.max places the new value at index 0.
				selAttrForEditValue.add(Math.max(valueNum, 0), dialog.getNewValue());
			}
			else
			{
				// An edited value of another type replaces the old value at its index.
				selAttrForEditValue.set(valueNum, dialog.getNewValue());
			}
			try
			{
				// The changed attribute is sent to the object, then its summary row, the value
				// table and Accept are refreshed. A NamingException is rethrown as a
				// PlRuntimeException.
				modifyAttributeValues(selAttrForEditValue);
				attributeTableModel.fireTableRowsUpdated(attrNum, attrNum);
				attributeValueTableModel.setAttribute(selAttrForEditValue);
				getAcceptDialogButton().setEnabled(true);
			}
			catch (NamingException e1)
			{
				throw new PlRuntimeException("cannot modify attribute after upload", e1);
			}
		}
	}
	
	private void createValue(int attrNum, int valueNum, PcdAttributeValueType type)
	{
		// Always create mode; the insert buttons compute the target index themselves.
		boolean createMode = true;
		PlAttribute selAttrForEditValue = getSelectedAttribute();
		int dlType = getSelectedDeltaLinkType();
		
		AttributeValueDialog dialog = new AttributeValueDialog(this, createMode, selAttrForEditValue, dlType, valueNum);
		
		dialog.setSize(new java.awt.Dimension(400, 300));
		dialog.setVisible(true);
	
		if(dialog.isOk())
		{
			if (type == PcdAttributeValueType.TEXT)
			{
				PlLocaleTextPair plt = (PlLocaleTextPair)dialog.getNewValue();
				selAttrForEditValue.set(plt.getLocale(), plt.getText());
			}
			else
			{
				// A negative index is raised to 0, so the value goes first.
				selAttrForEditValue.add(Math.max(valueNum, 0), dialog.getNewValue());
			}
			try
			{
				modifyAttributeValues(selAttrForEditValue);
				attributeTableModel.fireTableRowsUpdated(attrNum, attrNum);
				attributeValueTableModel.setAttribute(selAttrForEditValue);
				getAcceptDialogButton().setEnabled(true);
			}
			catch (NamingException e1)
			{
				throw new PlRuntimeException("cannot modify attribute after upload", e1);
			}
		}
	}
	
	/**
	 * The value table may be sorted, so the selected view row is turned into the value's index,
	 * which column 0 of the model holds; -1 when nothing is selected.
	 */
	private int getSelectedValueIndex()
	{
		int row = attributeValuesTable.getSelectedRow();
		if (row < 0)
			return row;
		// For example, with four values sorted descending, view row 0 returns index 3.
		return ((Integer)attributeValuesTable.getModel().getValueAt(row, 0)).intValue();
	}
	
	/**
	 * Throws NamingException so that each caller decides whether to print it or rethrow it.
	 */
	private void modifyAttributeValues(PlAttribute attr) throws NamingException
	{
		// modification type 2: update the attribute values
		if (attr.getID().startsWith("com.sap.portal.pcd.unit."))
			object.modifyUnitAttribute(txHandle, 2, attr, null);
		else
			object.modifyAttribute(txHandle, 2, getSelectedDeltaLinkType(), attr, null);
	}
	
	private byte[] readBinaryStream(InputStream binStream, int length) throws IOException
	{
		byte[] array = new byte[length];
		int bytesRead = 0;
		// Reads until length bytes have arrived or the stream ends. For length 10, reads of 6 and
		// then 4 fill the array; if the stream ends early, the remaining bytes stay zero.
		for (int bytesLeft = length; bytesLeft > 0;)
		{
			int readResult =  binStream.read(array, bytesRead, bytesLeft); 
			if (readResult == -1)
				break;
			bytesRead += readResult;
			bytesLeft -= readResult;
		}
			
		// The stream is closed after reading, and the array is returned even when it was not
		// filled.
		if (binStream != null)
			binStream.close();
		
		return array;
	}
	
}

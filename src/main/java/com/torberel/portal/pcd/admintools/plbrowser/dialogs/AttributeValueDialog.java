/*
 * Modal editor that builds one value of a PlAttribute's type from user input, either as a new
 * value or as a replacement for the value at a given index. initialize reads the attribute's type
 * to choose which widgets show: a locale chooser for TEXT, and a file picker for BINARY_STREAM or
 * for STRING when the upload toggle is on. When editing, it also fills the text area from the
 * current value. The OK listener parses the input into the matching Java type and stores it in
 * newValue, and only on success does it set ok and hide the dialog; Cancel clears both. Callers
 * read isOk and getNewValue after the modal dialog returns.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import com.torberel.portal.pcd.admintools.standalone.plbrowser.PlBrowser;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

import javax.naming.NamingException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AttributeValueDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private JPanel mainPanel = null;

	private JTextArea value = null;
	private JLabel valueLabel = null;
	private JLabel localeLabel = null;

	private JComboBox localeBox = null;

	private JButton okButton = null;

	private JTextField attributeName = null;

	private JLabel attNameLabel = null;

	/**
	 * True when adding a value, false when changing one; it also decides whether the locale can be
	 * picked.
	 */
	private boolean createMode = false;

	private PlAttribute attribute;

	/**
	 * Stored and returned by getDlType unchanged; nothing else in this class reads it.
	 */
	private int dlType;

	/**
	 * Only a successful OK sets this to true; every other path leaves it false or sets it false.
	 */
	private boolean ok = false;

	/**
	 * -1 means no position: no index goes into the title, and no existing value is loaded.
	 */
	private int index = -1 ;

	/**
	 * Depending on the type this holds a Boolean, Byte, Double, Integer, Long, String,
	 * PlLocaleTextPair, Date or FileInputStream; the file button also puts the chosen File here.
	 */
	private Object newValue;

	private JLabel uploadLabel = null;

	private JTextField uploadFilename = null;
	
	/**
	 * One chooser instance is reused, so each open starts in the directory of the last pick.
	 */
	private JFileChooser fileChooser = new JFileChooser () ;

	private JButton selectFileButton = null;

	private JPanel buttonPanel = null;

	private JButton cancelButton = null;
	
	/**
	 * Flipped by the upload-mode button; for STRING it switches the input from the text area to a
	 * file's content read as UTF-8.
	 */
	private boolean stringUploadMode = false ;

	private JButton uploadModeButton = null;

	public AttributeValueDialog (Dialog owner, boolean createMode, PlAttribute attribute,
			int dlType, int index)
	{
		// Modal, so a caller's setVisible(true) blocks until OK, Cancel or an unknown-type error
		// hides the dialog.
		super(owner, true) ;
		this.createMode = createMode ;
		this.attribute = attribute ;
		this.dlType = dlType ;
		this.index = index ;
		// Must run after the fields are assigned, because initialize reads attribute, createMode
		// and index.
		initialize () ;
	}

	public boolean isOk ()
	{
		return ok ;
	}

	public Object getNewValue ()
	{
		// Guarded so that a File left by the chooser, or a value from a failed parse, is never
		// returned unless OK succeeded.
		if (ok)
		{
			return newValue ;
		}
		return null ;
	}

	public int getDlType ()
	{
		return dlType ;
	}

	private void initialize ()
	{
		PcdAttributeValueType type = attribute.getType();
		String title ;
		if (createMode)
		{
			title = "Add attribute value (type "+type.toString()+")" ;
		}
		else
		{
			title = "Change attribute value (type "+type.toString()+")" ;	
		}
		if (index > -1)
		{
			title += " at index " + index ;
		}
		setTitle(title) ;
		getAttributeName().setText(attribute.getID()) ;
		
		// The locale is only selectable when adding; an edited TEXT value keeps its stored locale.
		getLocaleBox().setEnabled(createMode);
		getLocaleLabel().setVisible(type == PcdAttributeValueType.TEXT);
		getLocaleBox().setVisible(type == PcdAttributeValueType.TEXT);
		getUploadModeButton().setVisible(type == PcdAttributeValueType.STRING) ;
		// At construction stringUploadMode is still false, so only BINARY_STREAM starts in file
		// mode.
		boolean showUpload = (type == PcdAttributeValueType.BINARY_STREAM || stringUploadMode);
		getUploadLabel().setVisible(showUpload);
		getUploadFilename().setVisible(showUpload);
		getSelectFileButton().setVisible(showUpload);
		getValue().setVisible(!showUpload);
		getValueLabel().setVisible(!showUpload) ;
		// Existing values are loaded only when editing a specific index; adding starts with an
		// empty area.
		if ( (!createMode) && index >= 0 )
		{
			try
			{
				Object actValue = attribute.get (index) ;
				if (actValue != null)
				{
					if (attribute.getType() == PcdAttributeValueType.TEXT)
					{
						PlLocaleTextPair pltp =
							(PlLocaleTextPair) actValue ;
						// Selects the combo item equal to the stored locale.
						getLocaleBox().setSelectedItem(pltp.getLocale()) ;
						getValue().setText(pltp.getText()) ;
					}
					else if (attribute.getType() == PcdAttributeValueType.DATE)
					{
						// Date is shown as yyyyMMddHHmmss
						Date date = (Date) actValue ;
						String dateValue = "" ;
						// Date.getYear counts from 1900 and getMonth from 0, so both are shifted
						// back; for example month index 2 is shown as "03".
						dateValue += (date.getYear() + 1900) ;
						int months = date.getMonth() + 1 ;
						dateValue = addPadding (dateValue, months) ;
						dateValue = addPadding (dateValue, date.getDate()) ;
						dateValue = addPadding (dateValue, date.getHours()) ;
						dateValue = addPadding (dateValue, date.getMinutes()) ;
						dateValue = addPadding (dateValue, date.getSeconds()) ;
						getValue().setText(dateValue) ;
					}
					else
					{
						getLocaleBox().setEnabled(false);
						getValue().setText(actValue.toString());
					}
				}
			}
			catch (NamingException e)
			{
				// The dialog still opens, with an empty value area.
				JOptionPane.showMessageDialog(this, "Exception occured during initialization") ;
			}
		}
		// Set after the visibility flags, so the panel is built with the right widgets shown.
		setContentPane(getMainPanel());
	}

	/**
	 * Appends value to the string, padded with a leading zero below 10: ("X", 7) gives "X07" and
	 * ("X", 12) gives "X12".
	 */
	private String addPadding(String originalString, int value)
	{
		String newValue = originalString ;
		if (value < 10)
		{
			newValue += "0" ;
		}
		newValue += value ;
		return newValue ;
	}

	/**
	 * This method initializes mainPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel ()
	{
		// Built once. The rows are: 0 name, 1 upload label and file name, 2 choose-file button, 3
		// locale, 4 value, 6 buttons.
		if (mainPanel == null)
		{
			GridBagConstraints buttonPanelConstraints =
				new GridBagConstraints () ;
			buttonPanelConstraints.gridx = 0 ;
			buttonPanelConstraints.gridwidth = 2 ;
			buttonPanelConstraints.anchor = GridBagConstraints.WEST ;
			buttonPanelConstraints.fill = GridBagConstraints.NONE ;
			buttonPanelConstraints.gridy = 6 ;
			GridBagConstraints selectFileConstraints =
				new GridBagConstraints () ;
			selectFileConstraints.gridx = 0 ;
			selectFileConstraints.gridwidth = 2 ;
			selectFileConstraints.anchor = GridBagConstraints.WEST ;
			selectFileConstraints.gridy = 2 ;
			GridBagConstraints uploadFilenameConstraints =
				new GridBagConstraints () ;
			uploadFilenameConstraints.fill = GridBagConstraints.BOTH ;
			uploadFilenameConstraints.gridy = 1 ;
			uploadFilenameConstraints.weightx = 1.0 ;
			uploadFilenameConstraints.anchor = GridBagConstraints.WEST ;
			uploadFilenameConstraints.gridx = 1 ;
			GridBagConstraints uploadLabelConstraints =
				new GridBagConstraints () ;
			uploadLabelConstraints.gridx = 0 ;
			uploadLabelConstraints.anchor = GridBagConstraints.WEST ;
			uploadLabelConstraints.gridy = 1 ;
			GridBagConstraints attNameLabelConstraints =
				new GridBagConstraints () ;
			attNameLabelConstraints.gridx = 0 ;
			attNameLabelConstraints.anchor = GridBagConstraints.WEST ;
			attNameLabelConstraints.gridy = 0 ;
			attNameLabel = new JLabel () ;
			attNameLabel.setText("Attribute Name") ;
			GridBagConstraints attributeNameConstraints =
				new GridBagConstraints () ;
			attributeNameConstraints.fill = GridBagConstraints.BOTH ;
			attributeNameConstraints.gridy = 0 ;
			attributeNameConstraints.weightx = 1.0 ;
			attributeNameConstraints.gridwidth = 1 ;
			attributeNameConstraints.anchor = GridBagConstraints.WEST ;
			attributeNameConstraints.gridx = 1 ;
			GridBagConstraints localeBoxConstraints =
				new GridBagConstraints () ;
			localeBoxConstraints.fill = GridBagConstraints.BOTH ;
			localeBoxConstraints.gridy = 3 ;
			localeBoxConstraints.weightx = 1.0 ;
			localeBoxConstraints.anchor = GridBagConstraints.WEST ;
			localeBoxConstraints.gridx = 1 ;
			GridBagConstraints valueLabelConstraints =
				new GridBagConstraints () ;
			valueLabelConstraints.gridy = 4 ;
			valueLabelConstraints.anchor = GridBagConstraints.WEST ;
			GridBagConstraints localeLabelConstraints =
				new GridBagConstraints () ;
			localeLabelConstraints.gridx = 0 ;
			localeLabelConstraints.anchor = GridBagConstraints.WEST ;
			localeLabelConstraints.gridy = 3 ;
			GridBagConstraints valueConstraints = new GridBagConstraints () ;
			valueConstraints.fill = GridBagConstraints.BOTH ;
			valueConstraints.weightx = 1.0 ;
			valueConstraints.gridy = 4 ;
			valueConstraints.anchor = GridBagConstraints.WEST ;
			valueConstraints.weighty = 1.0 ;
			mainPanel = new JPanel () ;
			mainPanel.setLayout(new GridBagLayout ()) ;
			// The value label and area have no gridx, so they take columns 0 and 1 of row 4 in the
			// order they are added; swapping these two adds swaps their columns.
			mainPanel.add(getValueLabel(), valueLabelConstraints) ;
			mainPanel.add(getValue(), valueConstraints) ;
			mainPanel.add(getLocaleLabel(), localeLabelConstraints) ;
			mainPanel.add(getLocaleBox(), localeBoxConstraints) ;
			mainPanel.add(getAttributeName(), attributeNameConstraints) ;
			mainPanel.add(attNameLabel, attNameLabelConstraints) ;
			mainPanel.add(getUploadLabel(), uploadLabelConstraints) ;
			mainPanel.add(getUploadFilename(), uploadFilenameConstraints) ;
			mainPanel.add(getSelectFileButton(), selectFileConstraints) ;
			mainPanel.add(getButtonPanel(), buttonPanelConstraints) ;
		}
		return mainPanel;
	}

	/**
	 * This method initializes value
	 *
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getValue ()
	{
		if (value == null)
		{
			value = new JTextArea () ;
		}
		return value;
	}

	/**
	 * This method initializes valueLabel
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getValueLabel ()
	{
		if (valueLabel == null)
		{
			valueLabel = new JLabel () ;
			valueLabel.setText("Value") ;
		}
		return valueLabel;
	}

	/**
	 * This method initializes localeBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getLocaleBox ()
	{
		if (localeBox == null)
		{
			localeBox = new JComboBox () ;
			// The empty locale comes first, so it is the default selection for a new TEXT value.
			localeBox.addItem(new Locale ("", ""));
			Locale[] locales = Locale.getAvailableLocales () ;
			for (int i = 0; i < locales.length; i++)
			{
				localeBox.addItem(locales[i]) ;
			}
		}
		return localeBox;
	}

	/**
	 * This method initializes localeLabel
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getLocaleLabel ()
	{
		if (localeLabel == null)
		{
			localeLabel = new JLabel () ;
			localeLabel.setText("Locale") ;
		}
		return localeLabel;
	}

	/**
	 * This method initializes uploadLabel
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getUploadLabel ()
	{
		if (uploadLabel == null)
		{
			uploadLabel = new JLabel () ;
			uploadLabel.setText("Upload from File") ;
		}
		return uploadLabel;
	}

	/**
	 * This method initializes okButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton ()
	{
		if (okButton == null)
		{
			okButton = new JButton () ;
			okButton.setIcon(PlBrowser.acceptIcon) ;
			okButton.setToolTipText("Ok") ;
			okButton.setMargin(new Insets (0, 0, 0, 0)) ;
			okButton.addActionListener(new java.awt.event.ActionListener ()
			{
				public void actionPerformed (java.awt.event.ActionEvent e)
				{
					PcdAttributeValueType type = attribute.getType() ;
					String input = getValue().getText();
					try
					{
						if (type == PcdAttributeValueType.BOOLEAN)
						{
							// Never throws: any text other than "true", ignoring case, yields
							// false.
							newValue = new Boolean (input) ;
						}
						else if (type == PcdAttributeValueType.BYTE)
						{
							// Accepts only -128 to 127; for example "200" throws
							// NumberFormatException, which is handled below.
							newValue = new Byte (input) ;
						}
						else if (type == PcdAttributeValueType.DOUBLE)
						{
							newValue = new Double (input) ;
						}
						else if (type == PcdAttributeValueType.INTEGER)
						{
							newValue = new Integer (input) ;
						}
						else if (type == PcdAttributeValueType.LONG)
						{
							newValue = new Long (input) ;
						}
						else if (type == PcdAttributeValueType.STRING)
						{
							if (stringUploadMode)
							{
								File file = new File (uploadFilename.getText()) ;
								// The whole file is read into memory, with its length cast to int.
								int fileLength = (int) file.length() ;
								InputStream fis = new FileInputStream (file) ;
								// readBinaryStream closes fis once its read loop ends.
								byte[] byteArray = readBinaryStream (fis, fileLength) ;
								try
								{
									newValue = new String (byteArray, "UTF-8") ;
								}
								catch (UnsupportedEncodingException e1)
								{
									e1.printStackTrace();
								}
							}
							else
							{
								newValue = input ;
							}
						}
						else if (type == PcdAttributeValueType.TEXT)
						{
							// This may be the empty locale when the user picks nothing else.
							Locale locale = (Locale) getLocaleBox().getSelectedItem() ;
							newValue = new PlLocaleTextPair (locale, input) ;
						}
						else if (type == PcdAttributeValueType.DATE)
						{
							// Input format is yyyyMMddHHmmss
							int year = Integer.parseInt(input.substring(0, 4)) - 1900;
							// Fixed positions: characters 0-3 are the year, 4-5 the month, then
							// two each for day, hour, minute and second. Subtracting 1900 and 1
							// reverses the offsets added when the value was displayed.
							int month = Integer.parseInt(input.substring(4, 6)) - 1 ;
							int day = Integer.parseInt(input.substring(6, 8)) ;
							int hour = Integer.parseInt(input.substring(8, 10)) ;
							int minute = Integer.parseInt(input.substring(10, 12)) ;
							int second = Integer.parseInt(input.substring(12, 14)) ;
							// setDate(1) comes before setMonth so that a large day-of-month left
							// over from the starting date cannot roll into the next month when a
							// shorter month is set. Milliseconds stay at the zero taken from
							// Date(0).
							Date date = new Date (0) ;
							date.setDate(1);
							date.setYear(year);
							date.setMonth(month);
							date.setDate(day);
							date.setHours(hour);
							date.setMinutes(minute);
							date.setSeconds(second);
							newValue = date ;
						}
						else if (type == PcdAttributeValueType.BINARY_STREAM)
						{
							File file = new File (uploadFilename.getText()) ;
							// The dialog never closes this stream; it stays open for whoever takes
							// it from getNewValue.
							newValue = new FileInputStream (file) ;
						}
						else
						{
							// An unknown type closes the dialog with ok false, unlike the parse
							// errors below, which keep it open.
							JOptionPane.showMessageDialog(
								AttributeValueDialog.this,
								"The attribute value type is unknown: " +
								type.toString()) ;
							ok = false ;
							setVisible(false) ;
							return ;
						}
					}
					catch (NumberFormatException nfe)
					{
						// The dialog stays open, so the user can correct the input and press OK
						// again.
						JOptionPane.showMessageDialog(
							AttributeValueDialog.this,
							"The string can not be parsed to the value type") ;
						ok = false ;
						return ;
					}
					catch (FileNotFoundException fnfe)
					{
						JOptionPane.showMessageDialog(
							AttributeValueDialog.this, "File not found") ;
						ok = false ;
						return ;
					}
					catch (IOException ioe)
					{
						JOptionPane.showMessageDialog(
							AttributeValueDialog.this, "IOException") ;
						ok = false ;
						return ;
					}
					// Reached only when newValue was built without an exception.
					ok = true ;
					setVisible (false) ;
				}
			});
		}
		return okButton;
	}

	/**
	 * Fills a buffer of the given length from the stream. The loop is needed because read may
	 * return fewer bytes than asked; for example, with length 10 it may read 6 bytes and then 4.
	 * If the stream ends early, the rest of the array stays zero.
	 */
	private byte[] readBinaryStream (InputStream binStream, int length)
			throws IOException
	{
		byte[] array = new byte[length];

		int spaceLeft = length;
		int offset = 0;

		while (spaceLeft > 0)
		{
			int bytesRead = binStream.read(array, offset, spaceLeft);
			if (bytesRead == -1)
				break;

			offset += bytesRead;
			spaceLeft -= bytesRead;
		}

		// The stream is closed after a normal loop exit, but not when read throws.
		if (binStream != null)
			binStream.close();

		return array;
	}
	
	/**
	 * This method initializes attributeName
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getAttributeName ()
	{
		if (attributeName == null)
		{
			attributeName = new JTextField () ;
			// Read-only, because the dialog edits values, not the attribute's ID.
			attributeName.setEditable(false) ;
		}
		return attributeName;
	}

	/**
	 * This method initializes uploadFilename
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getUploadFilename ()
	{
		if (uploadFilename == null)
		{
			uploadFilename = new JTextField () ;
			// Not editable; it is only filled by the chooser, and the OK listener reads its path.
			uploadFilename.setEditable(false) ;
		}
		return uploadFilename;
	}

	/**
	 * This method initializes selectFileButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getSelectFileButton ()
	{
		if (selectFileButton == null)
		{
			selectFileButton = new JButton () ;
			selectFileButton.setText("Choose file for upload") ;
			selectFileButton.addActionListener(new java.awt.event.ActionListener ()
			{
				public void actionPerformed (java.awt.event.ActionEvent e)
				{
					int result = fileChooser.showOpenDialog(AttributeValueDialog.this) ;
					if (result == JFileChooser.APPROVE_OPTION)
					{
						File file = fileChooser.getSelectedFile() ;
						try
						{
							// getCanonicalPath can throw, in which case the field and newValue
							// keep their previous contents.
							getUploadFilename().setText(file.getCanonicalPath()) ;
							// Choosing a file sets newValue and clears ok right away. These are
							// overwritten only if OK is pressed; if the dialog is closed without
							// OK or Cancel, ok stays false.
							newValue = file ;
							ok = false ;
						}
						catch (IOException e1)
						{
							JOptionPane.showMessageDialog(AttributeValueDialog.this,
									"IOException with the file") ;
						}
					}
				}
			});
		}
		return selectFileButton;
	}

	/**
	 * This method initializes buttonPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel ()
	{
		if (buttonPanel == null)
		{
			GridBagConstraints uploadModeConstraints =
				new GridBagConstraints () ;
			uploadModeConstraints.gridx = 3 ;
			uploadModeConstraints.gridy = 0 ;
			GridBagConstraints okConstraints = new GridBagConstraints () ;
			okConstraints.anchor = GridBagConstraints.EAST ;
			// -1 is RELATIVE: OK takes columns 0 and 1, Cancel with default constraints follows in
			// column 2, and the upload-mode button sits in column 3.
			okConstraints.gridx = -1 ;
			okConstraints.gridy = -1 ;
			okConstraints.gridwidth = 2 ;
			buttonPanel = new JPanel () ;
			buttonPanel.setLayout(new GridBagLayout ()) ;
			buttonPanel.add(getOkButton(), okConstraints) ;
			buttonPanel.add(getCancelButton(), new GridBagConstraints ()) ;
			buttonPanel.add(getUploadModeButton(), uploadModeConstraints) ;
		}
		return buttonPanel;
	}

	/**
	 * This method initializes cancelButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton ()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton () ;
			cancelButton.setIcon(PlBrowser.cancelIcon) ;
			cancelButton.setToolTipText("Cancel") ;
			cancelButton.setMargin(new Insets (0, 0, 0, 0)) ;
			cancelButton.addActionListener(new java.awt.event.ActionListener ()
			{
				public void actionPerformed (java.awt.event.ActionEvent e)
				{
					// Clearing newValue also drops any File left by the chooser.
					ok = false ;
					newValue = null ;
					setVisible (false) ;
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes uploadModeButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getUploadModeButton ()
	{
		if (uploadModeButton == null)
		{
			uploadModeButton = new JButton () ;
			uploadModeButton.setText("Upload String...") ;
			// Hidden by default; initialize shows it only for STRING attributes.
			uploadModeButton.setVisible(false) ;
			uploadModeButton.addActionListener(new java.awt.event.ActionListener ()
			{
				public void actionPerformed (java.awt.event.ActionEvent e)
				{
					// The button label does not change, so each click simply flips the mode. These
					// visibility rules must match the ones in initialize.
					stringUploadMode = !stringUploadMode ;
					boolean showUpload = (attribute.getType() == PcdAttributeValueType.BINARY_STREAM || stringUploadMode);
					getUploadLabel().setVisible(showUpload);
					getUploadFilename().setVisible(showUpload);
					getSelectFileButton().setVisible(showUpload);
					getValue().setVisible(!showUpload);
					getValueLabel().setVisible(!showUpload) ;
				}
			});
		}
		return uploadModeButton;
	}
}

/*
 * Modal dialog that reads the fields of a ContextMetaData panel and creates a child under the
 * frame's current object. The OK handler parses the fields and finds the action context from the
 * current object's subtree segment root id. Within the frame's transaction it creates a subcontext
 * or a relation, then sets its delta-link state. It then sends a "ChildAddedProperty" event
 * carrying the new object to the dialog's property change listeners and hides the dialog. Panels
 * and buttons are built lazily by getters and cached in fields, so each is created once.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import com.torberel.portal.pcd.admintools.standalone.plbrowser.BaseFrame;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.ContextMetaData;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.PlBrowser;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Arrays;

import javax.naming.NamingException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CreateSubcontextDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Applied in the constructor and again on every setVisible call.
	 */
	private static final Dimension SIZE = new Dimension(400, 250);
	
	private JPanel rootPanel = null;
	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	
	// context properties
	private ContextMetaData actMetaData = null;
	private final BaseFrame baseFrame;
	
	public CreateSubcontextDialog(BaseFrame frame)
	{
		// Modal and owned by the frame, so setVisible(true) blocks the caller until the dialog is
		// hidden.
		super(frame, true);
		baseFrame = frame;
		setSize(SIZE);		
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize()
	{
		this.setTitle("Create Subcontext");
		this.setContentPane(getRootPanel());
	}

	public void setVisible(boolean b) // overridden from Window
	{
		// Shows or hides the metadata panel together with the dialog; the size is reset after the
		// super call.
		getActMetaData().setVisible(b);
		super.setVisible(b);		
		this.setSize(SIZE);
	}
	
	/**
	 * This method initializes rootPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getRootPanel()
	{
		if (rootPanel == null)
		{
			GridBagConstraints c1 = new GridBagConstraints();
			GridBagConstraints c2 = new GridBagConstraints();
			
			// Row 1 puts the button panel below the metadata panel, anchored to the right edge.
			c2.gridy = 1;
			c2.anchor = GridBagConstraints.EAST;
			
			rootPanel = new JPanel();
			rootPanel.setLayout(new GridBagLayout());
			rootPanel.add(getActMetaData(), c1);
			rootPanel.add(getButtonPanel(), c2);
		}
		return rootPanel;
	}

	/**
	 * This method initializes buttonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			// Both constraints use row 1 with a relative column, so OK and Cancel sit side by side
			// in the order they are added.
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridy = 1;
			GridBagConstraints c1 = new GridBagConstraints();
			c1.gridy = 1;
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			
			buttonPanel.add(getOkButton(), c1);
			buttonPanel.add(getCancelButton(), c2);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton();
			okButton.setIcon(PlBrowser.acceptIcon);
			okButton.setMargin(new Insets(0, 0, 0, 0));
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ContextMetaData metaData = getActMetaData();
					String name = metaData.getObjName().getText();
					PlObjectType objectType = (PlObjectType) metaData.getObjType().getSelectedItem();
					// The xfs type text must parse as a byte (-128 to 127) and the delta-link
					// state text as an int.
					byte xfsType = Byte.valueOf(metaData.getXfsType().getText()).byteValue();
					String classType = metaData.getClassType().getText();
					int deltaLinkState = Integer.parseInt(metaData.getDlState().getText());
					boolean isSubtreeSegmentRoot = metaData.getSsroot().isSelected();
					
					PlContext ctx = baseFrame.getCurrentObject();
					
					TransactionHandle transactionHandle = baseFrame.getTransactionHandle();
					PlFactory factory = PlFactory.getInstance();
					
					Object newObj = null;
					try
					{
						byte[] actionContextId = ctx.getSubtreeSegmentRootId();
						PlObject actionContext = null;
						// When the segment root id equals the NO_UNIT binary value, actionContext
						// stays null; otherwise the object is loaded through the transaction's
						// connection.
						if(! Arrays.equals(PlBinaryId.NO_UNIT.getBinaryValue(), actionContextId))
						{
						  actionContext = factory.getObjectById(transactionHandle.getConnection(), actionContextId);  
						}
						
						// Only the standard and relation types are handled; any other selection
						// throws before newObj is set.
						if(objectType.equals(factory.getObjectTypes().getStandardObjectType()))
						{
							newObj = ctx.createSubcontext(transactionHandle, name, xfsType, classType, null, null,
									isSubtreeSegmentRoot, actionContext);
						}
						else if(objectType.equals(factory.getObjectTypes().getRelationObjectType()))
						{
							// Relations are created with the segment-root flag false, whatever the
							// checkbox holds.
							newObj = ctx.createRelation(transactionHandle, name, xfsType, classType,
							    null, null, false, actionContext);
						}
						else
						{
							throw new PlRuntimeException("no such object type");
						}
						
						((PlObject) newObj).setDeltaLinkState(baseFrame.getTransactionHandle(),deltaLinkState, null);
						
					} catch (NamingException e1) {
					  
					  // On a naming failure the error is shown and the handler returns, so the
					  // dialog stays open and no listeners are notified.
					  JOptionPane.showMessageDialog(baseFrame,"Unexpected naming exception: " + e1.getMessage(), "Unexpected naming exception: " + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
					  e1.printStackTrace();
					  return;
					}
					catch (SQLException sqle)
					{
					  // Wraps the checked SQLException in the unchecked PlRuntimeException, which
					  // propagates out of the action handler.
					  throw new PlRuntimeException("unexpected SQLException when creating subcontext", sqle);
					}

					PropertyChangeEvent pce = new PropertyChangeEvent(this, "ChildAddedProperty", null, newObj);
					// Resolves to the enclosing dialog's listeners; each receives old value null
					// and the created object as new value.
					PropertyChangeListener[] listeners = getPropertyChangeListeners();
					for(int i = 0; i < listeners.length; i++)
					{
					  listeners[i].propertyChange(pce);
					}
					
					// Calls the dialog's overridden setVisible, so the metadata panel is hidden as
					// well.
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
	private JButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton();
			cancelButton.setIcon(PlBrowser.cancelIcon);
			cancelButton.setMargin(new Insets(0, 0, 0, 0));
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Hides the dialog without creating anything or notifying listeners.
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	private ContextMetaData getActMetaData()
	{
		if (actMetaData == null)
		{
			// Built once and reused each time the dialog is shown.
			actMetaData = new ContextMetaData("S");
		}
		return actMetaData;
	}
}

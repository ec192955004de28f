/*
 * Non-modal window showing one attribute value as text in a scrollable area; each setValue call
 * replaces the whole text.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AttributeValueShowDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JTextArea text = new JTextArea () ;

	public AttributeValueShowDialog (JDialog parent) {
		super (parent);
		setTitle("Attribute value") ;
		setContentPane(new JScrollPane (text)) ;
	}
	
	public void setValue (String value) {
		text.setText(value) ;
	}
}

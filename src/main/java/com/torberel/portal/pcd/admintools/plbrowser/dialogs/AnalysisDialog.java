/*
 * Shows rows of strings in a sortable, scrollable table inside a dialog, with a toolbar holding an
 * OK button and a report button. The constructor builds the panel tree once through lazy getters.
 * setTableContents later installs a fresh DefaultTableModel wrapped in a TableSorter and packs the
 * dialog. The report handler reads that model back through the sorter, so setTableContents has to
 * run before the report button is pressed.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import com.torberel.portal.pcd.admintools.plbrowser.util.TableSorter;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.PlBrowser;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.Report;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableModel;

/**
 * Presents the results of analysis operations in tabular format. 
 * Provides a button to write the results into a report.
 * 
 */
public class AnalysisDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final static int REPORT_BUTTON = 1;
	
	private JTable table;
	private JPanel mainPanel;
	private JButton reportButton;

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}

	private JToolBar buttonToolbar = null;
	private JButton okButton = null;
	
	
	public AnalysisDialog(JFrame frame, String title, boolean modal) {
		super(frame, title, modal);
		// Clamps the dialog's current size to the screen and puts its top-left corner where that
		// size would be centered. This runs before initialize() adds content and before any
		// pack(), so it uses the size the dialog has at construction.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = this.getSize();        
        if (dialogSize.height > screenSize.height)
        	dialogSize.height = screenSize.height;
        				
        if (dialogSize.width > screenSize.width)
        	dialogSize.width = screenSize.width;
        		        
        this.setLocation((screenSize.width - dialogSize.width) / 2,
                      (screenSize.height - dialogSize.height) / 2);
		
		initialize();
	}



	/**
	 * This method initializes this
	 */
	private void initialize() {
        this.setDefaultCloseOperation(
                JDialog.DISPOSE_ON_CLOSE);
        
        this.setContentPane(getMainPanel());
	}
    
    public void setTableContents(List<List<String>> rows, String[] columns) {
        // A new model with zero rows is built on every call, so rows from an earlier call are
        // replaced, not appended.
        DefaultTableModel tableModel = new DefaultTableModel(columns, 0);
        // Passing the table header lets the sorter tie sorting to header clicks, and the sorter
        // becomes the table's model in place of the raw model.
        TableSorter tableSorter = new TableSorter(tableModel, this.getTable().getTableHeader());
        this.getTable().setModel(tableSorter);
        // The column count is read after setModel, once the table has built columns for the new
        // model. Every column is at least 125 pixels wide, and because auto-resize is off, a wide
        // table scrolls horizontally.
        for (int i=0;i<this.getTable().getColumnModel().getColumnCount();i++)
            this.getTable().getColumnModel().getColumn(i).setMinWidth(125);
        for (int i=0;i<rows.size();i++) {
            // DefaultTableModel.addRow takes a Vector, so each List row is copied into one. Rows
            // go into the raw model and are shown through the sorter.
            Vector<String> vrow = new Vector<String>();
            vrow.addAll(rows.get(i));
        	tableModel.addRow(vrow);
        }
        this.pack();
    }

	/**
	 * This method initializes table	
	 * 	
	 * @return javax.swing.JTable	
	 */
	JTable getTable() {
		if (table == null) {
			table = new JTable();
			// With auto-resize off, columns keep their widths and the scroll pane scrolls sideways
			// instead of narrowing them.
			table.setCellSelectionEnabled(true);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}
		return table;
	}

	/**
	 * This method initializes reportButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getReportButton() {
		if (reportButton == null) {
			reportButton = new JButton();
			reportButton.setIcon(PlBrowser.openFileIcon);
			reportButton.setToolTipText("Write output into a tab-separated text file");
			reportButton.setMargin(new Insets(0, 0, 0, 0));
			reportButton.setActionCommand(Integer.toString(REPORT_BUTTON));
			reportButton.addActionListener(new java.awt.event.ActionListener() {
				// One Report is kept for this button and reused on later clicks, refreshed each
				// time with the current model and dialog title.
				private Report report;

				public void actionPerformed(java.awt.event.ActionEvent e) {					
					String reportTitle = AnalysisDialog.this.getTitle();
					// Unwraps the TableSorter installed by setTableContents and hands the report
					// the DefaultTableModel beneath it.
					DefaultTableModel tableModel = (DefaultTableModel) ((TableSorter)AnalysisDialog.this.getTable().getModel()).getTableModel();
					try {
						if (report == null) {
							report = new Report(AnalysisDialog.this, tableModel, reportTitle);
							report.generateReport();
						} else {
							report.setTableModel(tableModel);
							report.setReportTitle(reportTitle);
							report.generateReport();
						}
					} catch (FileNotFoundException fne) {
						// A FileNotFoundException from the report is shown in a message box, and
						// the dialog stays open.
						JOptionPane.showMessageDialog(AnalysisDialog.this, "Exception: " + fne.getMessage());
					}
				}
			});
		}
		return reportButton;
	}

	/**
	 * This method initializes mainPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			GridBagConstraints scrollPaneConstraints = new GridBagConstraints();
			scrollPaneConstraints.gridx = 0;
			scrollPaneConstraints.anchor = GridBagConstraints.NORTH;
			scrollPaneConstraints.fill = GridBagConstraints.BOTH;
			// RELATIVE puts the scroll pane in the row after the toolbar, which is fixed at row 0.
			scrollPaneConstraints.gridy = GridBagConstraints.RELATIVE;
			GridBagConstraints toolbarConstraints = new GridBagConstraints();
			toolbarConstraints.fill = GridBagConstraints.HORIZONTAL;
			toolbarConstraints.gridx = 0;
			toolbarConstraints.gridy = 0;
			toolbarConstraints.anchor = GridBagConstraints.NORTH;
			mainPanel = new JPanel(new GridBagLayout());
			mainPanel.setMinimumSize(new Dimension(450, 450));
			mainPanel.add(this.getButtonToolbar(), toolbarConstraints);
			mainPanel.add(this.getScrollPane(), scrollPaneConstraints);
		}
		return mainPanel;
	}

	/**
	 * This method initializes scrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrollPane() {
		// Not cached: each call wraps the same table in a new scroll pane, and only the guarded
		// block in getMainPanel calls it.
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(getTable());
		return scrollPane;
	}
	/**
	 * This method initializes buttonToolbar	
	 * 	
	 * @return javax.swing.JToolBar	
	 */
	private JToolBar getButtonToolbar() {
		if (buttonToolbar == null) {
			buttonToolbar = new JToolBar();
			// 0 is the horizontal orientation. OK is added before the report button, so it shows
			// first.
			buttonToolbar.setOrientation(0);
			buttonToolbar.setFloatable(false);
			buttonToolbar.add(this.getOkButton());
			buttonToolbar.add(this.getReportButton());
		}
		return buttonToolbar;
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
					// Only hides the dialog, unlike the close box, which disposes it through
					// DISPOSE_ON_CLOSE.
					setVisible(false);
				}
			});
		}
		return okButton;
	}
}

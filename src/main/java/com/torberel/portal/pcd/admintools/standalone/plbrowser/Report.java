/*
 * Writes the rows of a Swing table model to a user-chosen text file as a plain report.
 * generateReport picks the target through a save dialog, then writes the title, a fixed intro, a
 * tab-separated header line and one tab-separated line per row. Title and model can be swapped
 * through setters between calls.
 */
package com.torberel.portal.pcd.admintools.standalone.plbrowser;

import com.torberel.portal.pcd.admintools.plbrowser.dialogs.AnalysisDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.table.DefaultTableModel;

public class Report{
  private AnalysisDialog analysisDialog;
  private DefaultTableModel tableModel;
  private String reportTitle;
  private FileOutputStream fileOutputStream;
  private PrintWriter fileWriter;
  /**
   * A single chooser per report, so repeated saves reopen in the last directory used.
   */
  private JFileChooser saveFileChooser = new JFileChooser();

  public Report(AnalysisDialog analysisDialog, DefaultTableModel tableModel, String reportTitle){
    this.analysisDialog = analysisDialog;
    this.tableModel = tableModel;
    this.reportTitle = reportTitle;
  }

  public void generateReport() throws FileNotFoundException{
    int returnVal = saveFileChooser.showSaveDialog(analysisDialog);
    if (returnVal == JFileChooser.APPROVE_OPTION){
      File file = saveFileChooser.getSelectedFile();
      try{
        // Opening the stream truncates any existing file of that name.
        fileOutputStream = new FileOutputStream(file);
      }
      catch (FileNotFoundException e){
        e.printStackTrace();
        // Rethrowing after the trace tells the caller the file could not be opened, and nothing is
        // written.
        throw e;
      }
      fileWriter = new PrintWriter(fileOutputStream);
    }
    else{
      // nothing to write when the save dialog was not approved
      return;
    }

    fileWriter.println(reportTitle);
    fileWriter.println("_______________________________________");
    fileWriter.println();

    fileWriter.println("Here is the list of the matched records:");
    fileWriter.println();
    fileWriter.println();

    for (int j =0 ; j < tableModel.getColumnCount();j++){
      fileWriter.print(tableModel.getColumnName(j) +"\t");
    }
    fileWriter.println();
    fileWriter.println();
    for (int i = 0 ; i < tableModel.getRowCount(); i++){
      for (int j =0 ; j<tableModel.getColumnCount();j++){
        // Every cell, the last included, is followed by a tab; a null cell prints as "null"
        // through string concatenation.
        fileWriter.print(tableModel.getValueAt(i,j) + "\t");
      }
      fileWriter.println();
    }
    // Closing flushes the buffered text and closes the underlying file stream.
    fileWriter.close();
 }

  public String getReportTitle(){
    return reportTitle;
  }

  public DefaultTableModel getTableModel(){
    return tableModel;
  }

  public void setReportTitle(String reportTitle){
    this.reportTitle = reportTitle;
  }

  public void setTableModel(DefaultTableModel tableModel){
    this.tableModel = tableModel;
  }

}

/*
 * Holds a title, rows of string cells and column names for one analysis result; a constructor sets
 * every value, and the public methods only read them.
 */
package com.torberel.portal.pcd.admintools.plbrowser.util;

import java.util.ArrayList;
import java.util.List;

public class AnalysisData
{

  private String title = "";
  
  private String[] columNames = new String[0];
  
  /**
   * Each inner list is one row; the list passed in is stored as given, so changes the caller makes
   * to it show through getData.
   */
  private List<List <String> > data = new ArrayList< List<String> >();
  
  public AnalysisData( String title, List<List <String> > data, String[] columnNames)
  {
    this.setTitle(title);
    this.setData(data);
    this.setColumnNames(columnNames);
  }
  
  public AnalysisData( String title, List<List <String> > data, List<String> columnNames)
  {
    this.setTitle(title);
    this.setData(data);
    
    // Copies the names into a new array in iteration order; a null list throws at size().
    this.columNames = new String[ columnNames.size() ];
    int i = 0;
    
    for (String colName : columnNames)
    {
      this.columNames[i] = colName;
      i++;
    }
    
  }

  public String getTitle()
  {
    return title;
  }

  public List<List <String> > getData()
  {
    return data;
  }

  public String[] getColumNames()
  {
    return columNames;
  }

  private void setTitle(String title)
  {
    this.title = title;
  }

  private void setData(List<List <String> > data)
  {
    this.data = data;
  }

  private void setColumnNames(String[] columnNames)
  {
    this.columNames = columnNames;
  }
}

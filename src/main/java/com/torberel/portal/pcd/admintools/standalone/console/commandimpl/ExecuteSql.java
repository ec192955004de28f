/*
 * Runs one SQL query, taken from the command's first parameter, on a pooled connection and renders
 * the result as pipe-delimited lines: a header of column names, then one line per row. Column
 * types are read once from the metadata, and each cell is then formatted by its JDBC type, with
 * binary values shown as hex, CLOBs cut short and BLOBs replaced by a marker. Errors become output
 * lines rather than thrown exceptions, and the finally block closes the result set, statement and
 * connection in reverse order of opening.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes a SQL command on the database.
 * Columns are analyzed and displayed appropriately.
 */
public class ExecuteSql implements CommandExecutable {

  // Helper for byte[] to HEX string conversion (Binary)
  private static char getHexChar (int hexValue)
  {
    // Maps 0..15 to an uppercase hex digit and throws PlRuntimeException for anything else.
    // byteArrayToString only passes the quotient and remainder of a value in 0..255 divided by 16,
    // which are always in range.
    char ch = '0';
    switch (hexValue) {
      case 0:  ch = '0'; break;
      case 1:  ch = '1'; break;
      case 2:  ch = '2'; break;
      case 3:  ch = '3'; break;
      case 4:  ch = '4'; break;
      case 5:  ch = '5'; break;
      case 6:  ch = '6'; break;
      case 7:  ch = '7'; break;
      case 8:  ch = '8'; break;
      case 9:  ch = '9'; break;
      case 10: ch = 'A'; break;
      case 11: ch = 'B'; break;
      case 12: ch = 'C'; break;
      case 13: ch = 'D'; break;
      case 14: ch = 'E'; break;
      case 15: ch = 'F'; break;
      default: throw new PlRuntimeException ("unexpected input, hexValue=" + hexValue);
    }
    return ch;
  }

  /**
   * Converts a byte[] to HEX string
   * @param array
   * @return
   */
  private static String byteArrayToString (byte[] array) {
    // The result always starts with "0x" and has two digits per byte; an empty array gives just
    // "0x".
    StringBuffer strBuf = new StringBuffer(100);
    strBuf.append("0x");
    for (int i=0; i < array.length; i++) {
      int currentValue = (int)array[i];
      // Java bytes are signed, so negative values are shifted into 0..255. Byte -1 becomes 255,
      // which splits into 15 and 15 and gives "FF".
      if (currentValue<0) currentValue += 256;
      int hex1 = currentValue / 16;
      int hex0 = currentValue % 16;
      strBuf.append(getHexChar(hex1));
      strBuf.append(getHexChar(hex0));
    }
    return strBuf.toString();
  }
  

  public List<String> execute(Command aCommandObject) {
    List<String> output = new ArrayList<String>();
    String sql;
    try
    {
      // An IndexOutOfBoundsException here and a null result below give the same message and return
      // before any database access.
      sql = aCommandObject.getParameter(0);
    }
    catch (IndexOutOfBoundsException e1)
    {
      output.add("You must provide a SQL exception");
      return output;       
    }
    
    if (sql == null)
    {
      output.add("You must provide a SQL exception");
      return output;       
    }
    
    output.add("Trying to execute SQL: " + sql);
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;
    try
    {
      // The pooled connection is closed in the finally block on every path, including the early
      // returns inside this try.
      conn = PlPoolFactory.getInstance().getConnection();
      stmt = conn.prepareStatement(sql);
      result = stmt.executeQuery();
      ResultSetMetaData metadata = result.getMetaData();
      
      // Prepare headline
      StringBuffer header = new StringBuffer();
      header.append("|");
      // Column types are cached by index so the row loop needs no further metadata calls. JDBC
      // columns are numbered from 1, hence i+1 throughout.
      int[] coltypes = new int[metadata.getColumnCount()];
      for (int i = 0; i < metadata.getColumnCount(); i++)
      {
        header.append(metadata.getColumnName(i+1));
        header.append("|");
        coltypes[i] = metadata.getColumnType(i+1);
      }
      output.add (header.toString());
      
      // One buffer is reused for every row and cleared at the start of each.
      StringBuffer row = new StringBuffer();
      while (result.next())
      {
        row.setLength(0);
        for (int i = 0; i < coltypes.length; i++)
        {
          row.append("|");
          // Only the listed types are rendered. Any other type prints its numeric type code
          // instead of a value.
          switch (coltypes[i]){
            case Types.BLOB:         row.append("...(Blob)"); break;
            case Types.BINARY:       
              InputStream stream = result.getBinaryStream(i+1);
              if (stream == null)
              {
                row.append("<null>");
                break;
              }
              try
              {
                // available() is only an estimate of the bytes ready. A single read() may fill
                // less than the array.
                int bytes = stream.available();
                // Values under 100 bytes, as reported by available(), are shown in hex; larger
                // ones get a marker only.
                if (bytes<100)
                {
                  byte[] content = new byte[bytes];
                  stream.read(content);
                  row.append (byteArrayToString(content));
                }
                else
                  row.append("...(Binary, legth > 100)");
              }
              catch (IOException e)
              {
                row.append("...(Binary, IOException)");
              }                      
              break;
            case Types.CLOB:
              Clob clob = result.getClob(i+1);
              if (clob == null)
              {
                row.append("<null>");
                break;
              }
                
              // CLOB text is capped at 300 characters, while the label still shows the full
              // length: a 1000-character CLOB prints "<CLOB[1000]>: " followed by its first 300
              // characters.
              int size = (int)clob.length();
              Reader reader = clob.getCharacterStream();
              char[] chars;
              try
              {
                if (size<300)
                {
                  chars = new char[size];
                  reader.read (chars);
                }
                else
                {
                  chars = new char[300];
                  reader.read (chars, 0, 300);
                }
                row.append("<CLOB[" + size + "]>: " + new String(chars));
              }
              catch (IOException e)
              {
                row.append("<Exception reading CLOB>");
              }
              break;
            // SQL NULL prints as "null" for VARCHAR and as 0 or 0.0 for the numeric getters.
            case Types.VARCHAR:      row.append(result.getString(i+1));break;
            case Types.INTEGER:      row.append(result.getInt(i+1)); break;
            case Types.BIGINT:       row.append(result.getLong(i+1)); break;
            case Types.DOUBLE:       row.append(""+result.getDouble(i+1)); break;
            case Types.FLOAT:        row.append(""+result.getFloat(i+1)); break;
            default:                 row.append("Don't know this column type: " + coltypes[i]); break;
          }
        }
        row.append("|");
        output.add(row.toString());
      }
      
      return output;
    }
    catch (SQLException e)
    {
      output.add("SQL Exception: " + e.getMessage());
      return output;      
    } catch (Exception e) {
      output.add("Exception: " + e.getMessage());
      return output;      
    }
    finally
    {
      // Each close is wrapped on its own, so a failure closing one resource does not stop the next
      // from being closed.
      try { if (result != null) result.close(); } catch (SQLException e) { }
      try { if (stmt != null) stmt.close(); } catch (SQLException e) { }
      try { if (conn != null) conn.close(); } catch (SQLException e) { }
    }
  }

}

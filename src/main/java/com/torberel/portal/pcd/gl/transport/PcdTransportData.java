/*
 * Gathers binary attribute values for export, writes each one as a separate transport entry, and
 * tracks the newest modification date seen. Callers register values with addBinaryValue under an
 * entry id, then call writeBinaryData. The map holds the attribute and index rather than the
 * bytes, so each value is read from its attribute only at write time. updateLastModificationDate
 * works independently of the binary data.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.transport.ITransportDataOutput;
import com.torberel.portal.transport.TransportDataEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

public class PcdTransportData
{
  // buffer size constant
  public static final int BUFSIZE = 4096;

  /**
   * Maps an entry id to an AttributeIndexPair; registering the same id again replaces the earlier
   * pair, so only the last value per id is written.
   */
  protected Map binaryDataMap;

  /**
   * Stays null until the first call to updateLastModificationDate.
   */
  private Date lastModificationDate = null;

  /**
   * Points at one value of a possibly multi-valued attribute by its position.
   */
  protected static class AttributeIndexPair
  {
    private IPcdAttribute attribute;
    private int           idx;

    public AttributeIndexPair( IPcdAttribute aAttribute, int aIndex )
    {
      attribute = aAttribute;
      idx       = aIndex;
    }

    public IPcdAttribute getAttribute()
    {
      return attribute;
    }

    public int getIdx()
    {
      return idx;
    }

    /**
     * The cast assumes the value at idx is an InputStream; any other value type fails with
     * ClassCastException.
     */
    public InputStream getData() throws IOException, NamingException
    {
      return (InputStream)attribute.get( idx );
    }
  }

  public PcdTransportData()
  {
    binaryDataMap = new HashMap();
  }


  public void addBinaryValue( String aId, IPcdAttribute aAttribute, int aIndex )
  {
    binaryDataMap.put( aId, new AttributeIndexPair( aAttribute, aIndex ) );
  }

  public void writeBinaryData( ITransportDataOutput aDataOutput )
    throws IOException, NamingException
  {
    String                key = null;
    AttributeIndexPair attrIdxPair = null;
    OutputStream          os = null;
    InputStream           is = null;
    byte[]                buf = null;
    int                   bytesRead = 0;
    TransportDataEntry    dataEntry = null;

    // With nothing registered, no entry is opened and no buffer is allocated.
    if ( binaryDataMap.isEmpty() )
    {
      return;
    }

    // A single buffer is reused for every entry.
    buf = new byte[BUFSIZE];

    dataEntry = null;
    Iterator iterator = binaryDataMap.keySet().iterator();
    // HashMap iteration order is unspecified, so entries are written in no fixed order.
    while ( iterator.hasNext() )
    {
      key = (String)iterator.next();
      attrIdxPair = (AttributeIndexPair)binaryDataMap.get( key );
      dataEntry = new TransportDataEntry( key );
      try
      {
        // The entry is opened before the attribute's stream is fetched, so the bytes go into the
        // entry named by the key.
        os = aDataOutput.putNextEntry( dataEntry );
        is = attrIdxPair.getData();
        while ( ( bytesRead = is.read( buf ) ) != -1 )
        {
          os.write( buf, 0, bytesRead );
        }
      }
      finally
      {
        // Both streams are closed even when copying fails, and close errors are swallowed. An
        // exception from the copy itself still propagates and ends the loop.
        if ( os != null )
        {
          try
          {
            os.close();
          }
          catch ( IOException ioEx )
          {
            // nop, continue with next data
          }
        }
        if ( is != null )
        {
          try
          {
            is.close();
          }
          catch ( IOException ioEx )
          {
            // nop, continue with next data
          }
        }
      }
    }
  }

  /**
   * Keeps the latest date. It stores aDate and returns true when nothing is stored yet or aDate is
   * strictly later; otherwise it returns false. Example: with 10:00 stored, 09:00 or 10:00 returns
   * false, while 11:00 replaces it and returns true.
   */
  public boolean updateLastModificationDate( Date aDate )
  {
    if ( lastModificationDate == null )
    {
      lastModificationDate = aDate;
      return true;
    }
    else if ( lastModificationDate.before( aDate ) )
    {
      lastModificationDate = aDate;
      return true;
    }
    return false;
  }

  public Date getLastModificationDate()
  {
    return lastModificationDate;
  }

}

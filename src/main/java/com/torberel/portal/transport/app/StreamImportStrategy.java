/*
 * Imports transport units from a zip-based archive stream, one unit per call. The caller first
 * sets the import object; performUnitImport then looks up that object's file under the EPT/ folder
 * of the archive and hands the entry's input stream to the transport, along with the options and
 * overwrite flag fixed at construction. The same EptStream also serves as the transport data
 * input. The prepare, finish and post hooks do nothing here.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.transport.EptEntry;
import com.torberel.portal.transport.EptStream;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.TransportException;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

/**
 * This ImportStrategy is performing the physical import if the import data is provided as a stream.
 * It reads the entries of an .epa archive.
 */
public class StreamImportStrategy implements IImportStrategy
{
   private EptStream epaStream;
   private IImportObject importObject;
   private boolean isOverwriteMode;
   private ITransport transport;
   private Hashtable<String, Object> options;

   public StreamImportStrategy(InputStream inStream, ITransport transport, Hashtable<String, Object> options, boolean isOverWrite)
   {
      // The raw stream is wrapped in a ZipInputStream so EptStream reads it as archive entries;
      // the other constructor takes a stream that is already wrapped.
      this.epaStream = new EptStream(new ZipInputStream(inStream));
      this.isOverwriteMode = isOverWrite;
      this.transport = transport;
      this.options = options;
   }

   public StreamImportStrategy(EptStream epaStream, ITransport transport, Hashtable<String, Object> options, boolean isOverWrite)
   {
      this.epaStream = epaStream;
      this.isOverwriteMode = isOverWrite;
      this.transport = transport;
      this.options = options;
   }

   public void performUnitImport() throws TransportException
   {
      // For a file name "a.ept" the entry looked up is "EPT/a.ept"; setImportObject must have been
      // called first, or importObject is still null and this line throws a NullPointerException.
      String entryName = "EPT/" + importObject.getFileName();
      EptEntry entry = epaStream.getEntry(entryName);

      InputStream is = epaStream.getInputStream(entry);
      // Every unit gets the same options table and overwrite flag given to the constructor.
      transport.importObject(is, options, isOverwriteMode);
   }

   public void finishUnit()
   {
   }

   public IImportObject getImportObject()
   {
      return importObject;
   }

   public String getUnitImportSource()
   {
      return "stream";
   }

   public String getImportSource()
   {
      return "stream";
   }

   public void setImportObject(IImportObject object)
   {
      importObject = object;
   }

   public void prepareImportProcess()
   {
   }
   
   public void postImportProcess()
   {
   }   

   public boolean getIsOverwriteMode()
   {
      return isOverwriteMode;
   }

   /**
    * @return Returns the transport.
    */
   public ITransport getTransport()
   {
      return transport;
   }

   public String toString()
   {
      return "Import From Stream";
   }

   public ITransportDataInput getTransportDataInput() throws TransportApplicationException
   {
      // Returns the very EptStream object that performUnitImport reads its entries from.
      return epaStream;
   }
}

/*
 * Reads a zipped package file stream once, at construction, into a list of object list entries:
 * the change list entry first if one is given, then one PcdObjectlistEntity per imported object.
 * Version IDs come from the version links, matched by object URL. One completely-contained flag,
 * taken from the package's transport mode, applies to every object. Any failure during this scan
 * is wrapped in TransportApplicationException; getObjectlistEntities only hands out the finished
 * list.
 */
package com.sap.tc.pcd.transport;

import com.sap.tc.di.cr.crService.api.context.IChangeRecordingContext;
import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.ts.es.epi.ObjectlistEntity;
import com.sap.tc.ts.es.epi.ObjectlistIteratorProvider;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.transport.EptStream;
import com.torberel.portal.transport.app.IImportObject;
import com.torberel.portal.transport.app.IPackageFile;
import com.torberel.portal.transport.app.TransportApplicationException;
import com.torberel.portal.transport.app.TransportProcessorImpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.naming.InitialContext;

public class PcdObjectlistProvider implements ObjectlistIteratorProvider {

  private List<ObjectlistEntity> objectList;

  public PcdObjectlistProvider(final InputStream is, final IChangeList changelist, final Collection<IObjectVersionLink> objectVersionLinks, final IChangeRecordingContext crContext) throws TransportApplicationException {
    try {
      // With null links the map stays empty, so every version lookup yields null.
      Map<String,String> objectVersionIds = (objectVersionLinks != null)
          ? new HashMap<String,String>(objectVersionLinks.size())
          : new HashMap<String,String>();
      if (objectVersionLinks != null)
      {
        for (IObjectVersionLink objectVersionLink : objectVersionLinks)
        {
          // Maps each object key value to its version ID in hex; a duplicate key keeps the last
          // link. Lookups later use the object URL, so a version is found only when the key value
          // equals that URL.
          objectVersionIds.put(
              objectVersionLink.getObjectKey().getKeyValue(),
              objectVersionLink.getObjectVersionId().toHexString());
        }
      }
      
      objectList = new LinkedList<ObjectlistEntity>();
      
      String changelistId = null;
      if (changelist != null)
      {
        // Added before any object, so the change list entry comes first in iteration.
        ChangeListObjectlistEntity clEntity = new ChangeListObjectlistEntity(changelist);
        objectList.add(clEntity);   
        changelistId = changelist.getChangeListKey().getKeyValue();        
      }

      //assumption here is that the stream is zipped
      ZipInputStream zipStream = new ZipInputStream(is);
      
      //it is also EPT-volume compressed and a package file
      EptStream epaStream = new EptStream(zipStream);
      
      InitialContext initCtx = new InitialContext();
      IAccessToAdminFunctions admin = (IAccessToAdminFunctions)initCtx.lookup("com.sap.tc.pcd.gl.srv");
      // The cast to the concrete TransportProcessorImpl is what gives access to openPackageFile.
      TransportProcessorImpl transportProcessor = (TransportProcessorImpl)admin.getTransportProcessor();
      Hashtable env = new Hashtable();
      IPackageFile packageFile = transportProcessor.openPackageFile(epaStream, env);
      
      //Checks if this is a data and acl (complete) or data only (complete contained = false)
      boolean isCompletelyContained = false;
      
      String transportMode = (String)packageFile.getProperties().get("com.sap.portal.transport.transport_mode");
      // Only the modes "data_and_acl" and "all" mark objects as completely contained; a missing
      // property or any other mode leaves the flag false.
      if ("data_and_acl".equals(transportMode) || "all".equals(transportMode))
      {
        isCompletelyContained = true;
      }
      
      List<IImportObject> importObjects = packageFile.getObjectList();
      for (IImportObject importObject : importObjects) {
        String url = importObject.getObjectUrl();
        
        Locale originalLocale = importObject.getOriginalLocale();
        if (null == originalLocale) {
          // Without an original locale the PCD default locale is used, because the title lookup
          // and the language part both need one.
          originalLocale = PcdAccess.getPcdUtils().getDefaultLocale();
        }
        String title = importObject.getDisplayName(originalLocale);
                
        List<PcdObjectListLanguagePart> langParts = new LinkedList<PcdObjectListLanguagePart>();
        // Locale.toString keeps the country, giving "de_DE", while the entity's master language
        // reports only "de".
        String originalLanguage = originalLocale.toString();
        langParts.add(new PcdObjectListLanguagePart(originalLanguage, null, title, url));
        
        // objectVersionIds.get(url) is null when no version link matched this URL.
        objectList.add(new PcdObjectlistEntity(url, importObject.getObjectType(),langParts, importObject.getLastChangedAt(), importObject.getLastChangedBy(), importObject.isForDeletion(), isCompletelyContained, originalLocale, objectVersionIds.get(url), changelistId));
    }
    }
    catch (Exception e) {
      throw new TransportApplicationException("Failed to initialize PCD Object List Provider",e);
    }
  }

  /**
   * Reads the stream to its end in 1024-byte chunks and returns a new in-memory stream over the
   * copied bytes; the source stream is consumed but not closed.
   */
  private InputStream cloneStream(final InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BufferedOutputStream destination = new BufferedOutputStream( out, 1024 );
    byte inputBuffer[] = new byte[1024];
    int len;
    while ((len =  is.read(inputBuffer,  0, 1024)) != -1) {
      destination.write(inputBuffer, 0, len);
    }
    destination.flush();
    out.close();
    return new ByteArrayInputStream(out.toByteArray());
  }

  //the package file is scanned once in the constructor; the collected list is returned here
  @Override
  public Iterator getObjectlistEntities(final Object param) {
    // The parameter is ignored, and each call returns a new iterator over the same list.
    return objectList.iterator();
  }
}

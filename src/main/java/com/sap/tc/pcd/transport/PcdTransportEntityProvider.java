/*
 * Supplies one package stream to the transport service. It copies the stream's content out,
 * reports application type, type and description as attributes, and names the entity with the
 * encoded ID, a millisecond timestamp and ".epa". writeContent closes the input, so the content
 * can be written only once.
 */
package com.sap.tc.pcd.transport;

import com.sap.tc.pcd.proxies.cr.CrUtils;
import com.sap.tc.ts.common.ResourceId;
import com.sap.tc.ts.es.common.TransportAttributes;
import com.sap.tc.ts.es.epi.StreamEntityProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

//PcdTransportEntityProvider is a class implementing interface StreamEntityProvider, providing data for the transport
//external service.
public class PcdTransportEntityProvider implements StreamEntityProvider {
  
  private InputStream in;
  
  private String transportDesc;
  
  private String entityId;

  public PcdTransportEntityProvider(InputStream transportStream, String transportDescription, String transportEntityId) {
    in = transportStream;
    transportDesc = transportDescription;
    String encodedEntityId = CrUtils.encodeForFileName(transportEntityId); 
    // An encoded ID "abc" at time 1000 gives "abc_1000.epa"; the timestamp separates names for the
    // same ID created at different milliseconds.
    entityId = encodedEntityId + "_" + System.currentTimeMillis() + ".epa";
  } 
 
  //copies the transport stream to the given output stream and closes the transport stream
  @Override
  public void writeContent(Object requestParameter, OutputStream stream) throws IOException
  {    
    int count = 0;    
    try
    {
      byte[] contentTmp = new byte[100*1024];
      // The loop ends at end of stream, where read returns -1.
      while ((count = in.read(contentTmp)) > 0)
      {
        stream.write(contentTmp, 0, count);
      }
      stream.flush();
    }
    finally 
    {
      if (null != in)
      {
        // The input is closed even when a write fails; the output stream is left open for the
        // caller.
        in.close(); 
      }
    }    
  }  
 
  @Override
  public Iterator getAttributes(Object requestParameter) { 
    TransportAttributes attrs = new TransportAttributes();  
    
    attrs.setAttribute(TransportAttributes.APPLICATION_TYPE, "EP");  
    
    attrs.setAttribute(TransportAttributes.TYPE, "EPA/SDM"); 
    
    attrs.setAttribute(TransportAttributes.DESCRIPTION, transportDesc); 
    return attrs.iterator(); 
  }  
 
  @Override
  public ResourceId getEntityId(Object reqestParameter) { 
    // Uses the same "EP" application type that getAttributes reports.
    return ResourceId.create("EP", entityId); 
  }   
 
  @Override
  public void objectPersisted(Object requestParameter) { 
  }
}

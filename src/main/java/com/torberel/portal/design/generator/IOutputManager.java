/*
 * Declares how generated design output is handed over. There is one put method per kind of file,
 * each taking the content as an InputStream plus the identifiers that place and name it, along
 * with stop and a lookup of the path identifier for a text direction.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.TextDirection;

import java.io.InputStream;

public interface IOutputManager {

  public void putBrowserFallbackFile(InputStream data);

  // css file, optionally of a subcomponent (subdesignpartId)
  public void putCssFile(IPortalDesignPartInfo designPartInfo,
                         IPortalDesignInfo designInfo,
                         String browserId,
                         String subdesignpartId,
                         TextDirection textDirection,
                         IPortalDesignVersionInfo designpartVersion,
                         InputStream data);

  public void putJavaScriptFile(IPortalDesignPartInfo designPartInfo,
                                String browserId,
                                InputStream data);

  public void putJavaScriptIndexFile(String browserId,
                                     InputStream data);

  public void putDesignDefinitionFile(InputStream data);

  public void putDesignFile(IPortalDesignInfo designInfo,
                            InputStream data);

  public void putDesignInfoFile(IPortalDesignInfo designInfo,
                                InputStream data);

  public void putResource(IPortalDesignInfo designInfo,
                          IPortalDesignPartInfo designPartInfo,
                          TextDirection textDirection,
                          String resourceLocation,
                          InputStream data);

  public void stop(boolean immediately);

  /**
   * Returns the folder name used for a text direction; in the file-based writer, an empty result
   * means the CSS and resource paths get no extra folder level.
   */
  public String getPathIdentifier(TextDirection textDirection);

}

/*
 * Imports a design in the newer format, where the id, name, version and origin come from a
 * separate properties meta data blob rather than from the zipped design data. Browser ids are file
 * names without ".properties", CSS values pass through unchanged, and CSS files only raise a
 * warning.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.log.LogLevel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Properties;

class Design60Importer extends DesignImporter
{
   private static final boolean DEBUG = true;

   Design60Importer(IPortalDesignDataManager dataManager, String designId)
   {
      super(dataManager, designId);
   }


   /**
    * A missing version falls back to "6.0.0.0.1", and missing id, name or origin keys give null.
    * Parsing failures are logged, not rethrown.
    */
   protected void setDesignNameAndIdAndVersionAndOrigin(byte[] designMetaData)
   {
      try
      {
         Properties metaData = new Properties();
         metaData.load(new BufferedInputStream(new ByteArrayInputStream(designMetaData)));
         setDesignId(metaData.getProperty("designId"));
         setDesignName(metaData.getProperty("designName"));
         String version = metaData.getProperty("version");
         if (version == null) // Version has not been stored in the meta data.
         {
         	version = "6.0.0.0.1";
         }
         setVersion(version);
         // Set Design-Origin.
         setOriginDesignId(metaData.getProperty("sourceTemplateDesignId"));
      }
      catch(Exception ex)
      {
         logger.error("Exception caught during getting design name and design id:", ex);
      }
   }
   
   
   protected String getBrowserId(String browserString)
   {
      // "abc.properties" gives "abc"; a name without ".properties" makes substring throw.
      return browserString.substring(0, browserString.indexOf(".properties"));
   }
   
   
   protected void handleCssFile(String cssFileName)
   {
      if (logger.doLog(LogLevel.WARNING))
      {
         logger.warning(new StringBuffer(128).append("Css file \"").append(cssFileName).append("\" detected. Current import is based on 6.0 Design. In 6.0 Designs there should not be contained any css files."));
      }
   }
   
   
   protected String handleCssValue(String key, String cssValue)
   {
      // A colon is only reported; the value is returned unmodified.
      if (cssValue.indexOf(":") != -1)
      {
         if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("cssValue must not contain \":\" (").append(key).append(")."));
      }
      return cssValue;
   }
   
   
   protected byte[] getByteArrayContainingMetaData(byte[] portalDesignData, byte[] designMetaData)
   {
   	// The design data is ignored; only the separate meta data is returned.
   	if (designMetaData == null)
   	{
   		throw new IllegalArgumentException("designMetaData must not be null.");
   	}
   	return designMetaData;
   }
}

/*
 * Imports a design stored as zipped design data in the older format, then merges an upgrade
 * document into it. The id and name come from the root attributes of a themeInfo.xml zip entry.
 * Browser ids are cut out of property file names, and CSS values lose their property prefix and
 * trailing semicolon. After the base preparation has loaded the design's own data, each upgrade
 * section adds standard parameters only where the imported design has no value yet; these are
 * built from fixed and referenced CSS value items. Each section also copies images from the
 * upgrade image data, the design's own images or the data manager's image resources.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.log.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

class Design50Importer extends DesignImporter
{
   Design50Importer(IPortalDesignDataManager dataManager, String designId)
   {
      super(dataManager, designId);
   }
   

   /**
    * Scans the zip entries in order and handles only the first one whose name, with backslashes
    * turned into slashes, is "/config/themeInfo.xml". If no entry matches, the id, name, version
    * and origin are left untouched. Any failure while reading or parsing is logged and swallowed,
    * so setters already called keep the values they set.
    */
   protected void setDesignNameAndIdAndVersionAndOrigin(byte[] portalDesignData)
   {
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(portalDesignData)));
      if (zis == null)
      {
         throw new IllegalStateException("Portal Design Data must not be null.");
      }

      try
      {
         ZipEntry ze;
         while((ze = zis.getNextEntry()) != null)
         {
            // Normalizing the separators lets an entry stored as "\config\themeInfo.xml" match as
            // well; the leading separator is still required.
            if (ze.getName().replace('\\', '/').equals("/config/themeInfo.xml"))
            {
               ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
               BufferedOutputStream buffOs = new BufferedOutputStream(bos);
               int i;

               // read() returns -1 at the end of the current entry, not at the end of the whole
               // archive, so only this entry's bytes are copied.
               while((i = zis.read()) != -1)
               {
                  buffOs.write(i);
               }
               buffOs.flush();
               DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
               // These settings keep the parser from resolving external entities or fetching an
               // external DTD while it reads the entry.
               dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
               dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
               dbf.setExpandEntityReferences(false);
               Element themeInfoDoc = dbf.newDocumentBuilder().parse(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()))).getDocumentElement();
               setDesignId(themeInfoDoc.getAttribute("id"));
               setDesignName(themeInfoDoc.getAttribute("name"));
               // The version is fixed for this format, and the design is recorded as having no
               // origin design.
               setVersion("5.0.0.0.0");
	       setOriginDesignId(null);
               break;
            }
         }
         
      }
      catch(Exception ex)
      {
         logger.error("Unable to get design. Exception caught: " + ex);
      }
   }
   
   
   /**
    * Takes the text after the first "themeFile" and ends it before the first ".properties" that
    * follows, e.g. "themeFileabc.properties" gives "abc". If the remainder has no ".properties",
    * indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
    */
   protected String getBrowserId(String browserString)
   {
      final String THEMEFILE = "themeFile";
      final String PROPERTIES = ".properties";
      
      browserString = browserString.substring(browserString.indexOf(THEMEFILE) + THEMEFILE.length());
      browserString = browserString.substring(0, browserString.indexOf(PROPERTIES));
      
      return browserString;
   }
   
   
   /**
    * CSS files need no handling in this format, so this hook does nothing.
    */
   protected void handleCssFile(String cssFileName)
   {
   }
   
   
   /**
    * Drops everything up to and including the first colon, then one trailing semicolon, then trims
    * the rest. For example, "color: red;" becomes " red;", then " red", and "red" is returned. A
    * value without a colon only loses its semicolon and surrounding blanks.
    */
   protected String handleCssValue(String key, String oldCssValue)
   {
      String newCssValue = oldCssValue;
      if (newCssValue == null)
      {
         throw new IllegalStateException("cssValue must not be null.");
      }
      
      int colonIndex = newCssValue.indexOf(":");
      if (colonIndex > -1 && newCssValue.length() > (colonIndex))
      {
         newCssValue = newCssValue.substring(colonIndex + 1);
      }
      
      if (newCssValue.endsWith(";"))
      {
         newCssValue = newCssValue.substring(0, newCssValue.length() - 1);
      }

      // The debug comparison uses the untrimmed value, so a value that only loses whitespace is
      // reported as unchanged.
      if (logger.doLog(LogLevel.DEBUG))
      {
         if (!newCssValue.equals(oldCssValue))
         {
            logger.debug(new StringBuffer().append("Css property and value separated for key \"").append(key).append("\". Old String: \"").append(oldCssValue).append("\", new String: \"").append(newCssValue).append("\".").toString());
         }
         else
         {
            logger.debug(new StringBuffer().append("Old value equals new value for key \"").append(key).append("\"(").append(oldCssValue).append(")").toString());
         }
      }
      
      return newCssValue.trim();
   }
   
   
   /**
    * The base preparation must run first, because the existence check on each parameter and the
    * own-image lookup both read data it has loaded. Sections are processed in document order, and
    * within a section the standard parameters are handled before the image parameters.
    */
   protected void preparePortalDesignData(ZipInputStream portalZis)
   {
   	super.preparePortalDesignData(portalZis);
   	
   	printStatus();
   	
   	// Handle 50 upgrade document from here.
   	UpgradeDocument50Manager upgradeDocument50Manager = ((DataManager)getDataManager()).getUpgradeDocument50Manager();
   	// The image data is fetched once here and reused for every image lookup below through the
   	// static get50ImageData overload.
   	byte[] portal50ImageData = upgradeDocument50Manager.get50ImageData(); // Ensure that image resources have been read in.
   	
   	Element[] upgradeSections = UpgradeDocument50Manager.UpgradeDocumentRootHandler.getUpgradeSectionElements(upgradeDocument50Manager.getUpgradeDocument().getDocumentElement());
		upgradeDocument50Manager = null; // after this line, upgradeDocument50manager may not be used anymore.
		
		int upgradeSectionLength = upgradeSections.length;
		
		for (int i = 0; i < upgradeSectionLength; i++) // For each upgradeSection
		{
			// Iterate over standard-parameters.
			Element[] params = UpgradeDocument50Manager.UpgradeSectionHandler.getStandardParameterElements(upgradeSections[i]);
			int paramsLength = params.length;
			for (int j = 0; j < paramsLength; j++)
			{
				String parameterId = UpgradeDocument50Manager.ParameterHandler.getName(params[j]);
				// The browser comes from the parameter's own browser attribute. An empty parameter
				// name stops the parameter with an error, while an unknown browser stops it with
				// only an info message.
				IBrowserDescriptor browser = getDataManager().getBrowser(UpgradeDocument50Manager.ParameterHandler.getBrowser(params[j]));
				if (parameterId == null || parameterId.length() == 0)
				{
					if (logger.doLog(LogLevel.ERROR))logger.error(new StringBuffer(128).append("Invalid parameter name detected in 50 upgrade document: \"").append(parameterId).append("\"."));
				}
				else if (browser == null)
				{
					if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("Unknown browser detected in 50 upgrade document: \"").append(UpgradeDocument50Manager.ParameterHandler.getBrowser(params[j])).append("\"."));
				}
				else
				{				
					// Check if parameter is already defined. If it is, do not overwrite it.
					Properties cssData = getCssData(browser);
					// A browser with no CSS data gets an empty property set, so the parameter can
					// still be added for it.
					if (cssData == null)
					{
						addBrowserParameterProperties(browser, new Properties());
						if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("No css data available for browser \"").append(browser.getId()).append("\". Empty css data has been inserted."));
					}
					cssData = getCssData(browser); // important: Do not remove this line, as the style data might be changed in above "if" clause.
					// Values already in the imported design win, so the upgrade document only
					// fills gaps. A duplicate later in the document is skipped the same way,
					// because the first one has been stored by then.
					if (cssData.getProperty(parameterId) != null)
					{
						if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("Parameter \"").append(parameterId).append("/").append(browser.getId()).append("\" does already exist in the design data of the design which is currently imported. The Parameter has been detected in the upgrade50 file. The existing value in the design that is currently imported will not be overwritten."));
					}
					else
					{
						// Get css value and integrate it in properties.
						StringBuffer cssValue = new StringBuffer(32);
						// The items are joined in document order with single spaces; e.g. a fixed
						// "1px", a fixed "solid" and a variable resolving to "red" give "1px solid
						// red".
						CssValueItem[] items =  UpgradeDocument50Manager.CssValueHandler.getCssValueItems(UpgradeDocument50Manager.ParameterHandler.getCssValueElement(params[j]));
						// An empty item list is only logged; the loop below then adds nothing, and
						// the empty-value check skips the parameter.
						if (items.length == 0)
						{
							if (logger.doLog(LogLevel.ERROR))logger.error(new StringBuffer(128).append("No CssValueItems detected for parameter \"").append(parameterId).append("/").append(browser.getId()).append("\"."));
						}
						int itemsLength = items.length;
						for (int k = 0; k < itemsLength; k++)
						{
							// The space is added before every item after the first, before it is
							// known whether that item resolves to any text.
							if (k > 0)
							{
								cssValue.append(" ");
							}
							switch(items[k].getType())
							{
								case CssValueItem.FIXED:
									cssValue.append(((FixedCssValueItem)items[k]).getCssValue());
									break;
								case CssValueItem.VARIABLE:
									{
										// A variable item copies the current value of another
										// parameter, possibly for another browser. Values inserted
										// earlier in this loop are already visible, so the order
										// of the document matters. Each failure case is logged and
										// leaves this item without text.
										String xParameterId = ((VariableCssValueItem)items[k]).getParameterId();
										IBrowserDescriptor xbrowser = getDataManager().getBrowser(((VariableCssValueItem)items[k]).getBrowserId());
										if (xParameterId == null || xParameterId.length() == 0)
										{
											if (logger.doLog(LogLevel.ERROR))logger.error(new StringBuffer(128).append("No valid referencing ParameterId defined for parameter \"").append(parameterId).append("/").append(browser.getId()).append(": \"").append(xParameterId).append("\"."));
										}
										else if (xbrowser == null)
										{
											if (logger.doLog(LogLevel.ERROR)) logger.error(new StringBuffer(128).append("No valid browser defined for parameter \"").append(parameterId).append("/").append(browser.getId()));
										}
										else
										{											
											Properties xCssData = getCssData(xbrowser);
											if (xCssData == null)
											{
												if (logger.doLog(LogLevel.ERROR))logger.error(new StringBuffer(128).append("No css data available for browser \"").append(xbrowser.getId()).append("\"."));
											}
											else
											{
												String variableCssValue = xCssData.getProperty(xParameterId);
												if (variableCssValue == null || variableCssValue.length() == 0)
												{
													if (logger.doLog(LogLevel.ERROR))logger.error(new StringBuffer(128).append("No variable css value available for parameter \"").append(parameterId).append("/").append(browser.getId()).append("\". Variable value should be extracted from parameter \"").append(xParameterId).append("/").append(xbrowser.getId()).append("\"."));
												}
												else
												{
													cssValue.append(variableCssValue);
												}
											}
										}
									}
									break;
								default:
									// An unknown item type aborts the whole preparation rather
									// than just this parameter.
									throw new IllegalStateException("CssValueItem with unknown type received.");
							}
						}
						// Nothing is stored when no item contributed text, so an unresolvable
						// parameter stays undefined.
						if (cssValue.length() == 0)
						{
							if (logger.doLog(LogLevel.ERROR))logger.error(new StringBuffer(128).append("Unable to resolve css value for parameter \"").append(parameterId).append("/").append(browser.getId()).append("\"."));
							continue;
						}
						else
						{
							cssData.setProperty(parameterId, cssValue.toString());
							if (logger.doLog(LogLevel.DEBUG)) logger.debug(new StringBuffer(128).append("Parameter \"").append(parameterId).append("/").append(browser.getId()).append("\" has been inserted into css data with value \"").append(cssData.get(parameterId)).append("\"."));
						}
					}
				}
			}
			// Iterate over image-parameters.
			Element[] iParams = UpgradeDocument50Manager.UpgradeSectionHandler.getImageParameterElements(upgradeSections[i]);
			// The counters are reset for every upgrade section and reported together after that
			// section's image parameters.
			int imageFoundIn50ImageFileCounter = 0;
			int imageFoundInOwnImagePoolCounter = 0;
			int imageFoundInSapTemplateDesignCounter = 0;
			int imageNotFoundIn50ImageFileCounter = 0;
			int imageNotFoundInOwnImagePoolCounter = 0;
			int imageCounter = 0;
			int iparamsLength = iParams.length;
			for (int j = 0; j < iparamsLength; j++)
			{
				imageCounter++;
				String sourceThemeId = UpgradeDocument50Manager.ImageParameterHandler.getSourceTheme(iParams[j]);
				String sourceThemePart = UpgradeDocument50Manager.ImageParameterHandler.getSourceThemepart(iParams[j]);
				String sourcePath = UpgradeDocument50Manager.ImageParameterHandler.getSourcePath(iParams[j]);
				
				// Get image from 50-Resource
				// Get image from Portal (on sourcePath)
				// Get image from SAP Design (sourceThemeId, sourceThemePart, sourcePath)
				String targetImagePath = new StringBuffer(128).append("/").append(UpgradeDocument50Manager.ImageParameterHandler.getTargetThemepart(iParams[j])).append("/").append(UpgradeDocument50Manager.ImageParameterHandler.getTargetPath(iParams[j])).toString();
				// Without a source theme, the image is taken from the design's own image data,
				// which is addressed with backslashes: themepart "t" and path "a/b.gif" give
				// "\t\a\b.gif".
				if (sourceThemeId == null || sourceThemeId.length() == 0)
				{
					// Try to get image from own image data.
					String sourceImagePath = new StringBuffer(128).append("\\").append(sourceThemePart).append("\\").append(sourcePath.replace('/', '\\')).toString();
					if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("Image for path \"").append(sourceImagePath).append("\" is not imported from 50 image file."));
					byte[] imageData = getPortalImageData(sourceImagePath);
					if (imageData == null)
					{
						if (logger.doLog(LogLevel.ERROR)) logger.error(new StringBuffer(128).append("No image data found for \"").append(sourceImagePath).append("\"."));
						imageNotFoundInOwnImagePoolCounter++;
					}
					else
					{
						preparePortalImageData(targetImagePath, imageData);
						imageFoundInOwnImagePoolCounter++;
						if (logger.doLog(LogLevel.DEBUG)) logger.debug(new StringBuffer(128).append("Image copied from location \"").append(sourceImagePath).append("\" to location \"").append(targetImagePath).append("\"."));
					}
				}
				else
				{
					// Get image data.
					String sourceImagePath = new StringBuffer(128).append(sourceThemeId).append("/").append(sourceThemePart).append("/").append(sourcePath).toString();
					((DataManager)getDataManager()).getUpgradeDocument50Manager();
					byte[] imageData = UpgradeDocument50Manager.get50ImageData(sourceImagePath, portal50ImageData);
					
					
					if (imageData == null || imageData.length == 0)
					{
						if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("No image data found in 5.0 image data for sourceImagePath \"").append(sourceImagePath).append("\". TargetImagePath was \"").append(targetImagePath).append("\". Try to get image from 6.0."));
						
						// Get image from Portal (on sourcePath)
				      InputStream is = getDataManager().getImageResource(new StringBuffer().append(sourceThemeId).append("/").append(sourceThemePart).append("/").append(sourcePath).toString());
						ByteArrayOutputStream byteOs = new ByteArrayOutputStream(4096);
						if (is != null)
						{
							if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("Image data found on 6.0 for sourceImagePath\"").append(sourceImagePath).append("\"."));
							int k = 0;
							try
							{
								// The resource is copied byte by byte. On an IOException,
								// imageData keeps its earlier null or empty value, and the image
								// counts as not found.
								while((k = is.read()) != -1)
								{
									byteOs.write(k);
								}
								byteOs.flush();
								imageData = byteOs.toByteArray();
							}
							catch(IOException ex)
							{
								if (logger.doLog(LogLevel.ERROR)) logger.error(new StringBuffer().append("IOException caught while transporting image data: ").append(ex).toString(), ex);
							}
						}
						
						// Only a non-empty result is stored, and this branch is counted as found
						// in a template design.
						if (imageData != null && imageData.length > 0)
						{
							preparePortalImageData(targetImagePath, imageData);
							imageFoundInSapTemplateDesignCounter++;
							if (logger.doLog(LogLevel.INFO)) logger.info(new StringBuffer(128).append("Image for sourcePath \"").append(sourcePath).append("\" retrieved from 60 data."));
						}
						else
						{
							if (logger.doLog(LogLevel.ERROR)) logger.error(new StringBuffer(128).append("Image data for source path \"").append(sourcePath).append("\" not found. Neither in 5.0 nor in 6.0 image data."));
							imageNotFoundIn50ImageFileCounter++;
						}
					}
					else
					{
						preparePortalImageData(targetImagePath, imageData);
						imageFoundIn50ImageFileCounter++;
						if (logger.doLog(LogLevel.DEBUG)) logger.debug(new StringBuffer(128).append("Image data found for sourceImagePath \"").append(sourceImagePath).append("\" and inserted in import infrastructure with targetImagePath \"").append(targetImagePath).append("\"."));
					}
				}
			}
			// The totals are written through importantInfo, but only when INFO logging is enabled.
			if (logger.doLog(LogLevel.INFO))
			{
				logger.importantInfo(new StringBuffer().append(imageFoundIn50ImageFileCounter).append(" images has been successfully retrieved from 5.0 image file for current upgrade section.").toString());
				logger.importantInfo(new StringBuffer().append(imageNotFoundIn50ImageFileCounter).append(" images could not be found in 50 image file for current upgrade section.").toString());
				logger.importantInfo(new StringBuffer().append(imageFoundInSapTemplateDesignCounter).append("images could be found in a SAP Template design.").toString());
				logger.importantInfo(new StringBuffer().append(imageFoundInOwnImagePoolCounter).append(" images could be successfully retrieved in own image data.").toString());
				logger.importantInfo(new StringBuffer().append(imageNotFoundInOwnImagePoolCounter).append(" images could not be found in own image data.").toString());
				logger.importantInfo(new StringBuffer().append(imageCounter).append(" images are contained in the current upgrade section.").toString());
			}
		}
   }
   
   
   /**
    * This format keeps its meta data inside the zipped design data, so that array is returned and
    * designMetaData is ignored. This matches this class's setDesignNameAndIdAndVersionAndOrigin,
    * which parses a zip.
    */
   protected byte[] getByteArrayContainingMetaData(byte[] portalDesignData, byte[] designMetaData)
   {
   	if (portalDesignData == null)
   	{
   		throw new IllegalArgumentException("portalDesignData must not be null.");
   	}
   	return portalDesignData;
   }
}

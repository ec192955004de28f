/*
 * Compares, for every browser, every image parameter among that browser's ruling parameters and
 * every design, whether an image exists in the data manager's store against whether the
 * parameter's description for that design contains the marker imageAvailable=yes. Each mismatch is
 * logged as a warning and each match at debug level. The check is switched on only by the first
 * line of a classpath resource, read once in the constructor, and run returns right after logging
 * its status when the switch is off. The two managers come from the caller and must be non-null
 * before run does any work.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ImageAvailabilityChecker implements Runnable {

  /**
   * The first line of this classpath resource decides whether run checks anything.
   */
  private static final String CONFIG_FILE = "META-INF/services/imageAvailabilityCheck";
  /**
   * Searched as a substring of a parameter's per-design description; its presence means an image
   * is expected for that design.
   */
  private static final String IMAGE_AVAILABLILITY_LABEL = "imageAvailable=yes";

  private final DesignManager designManager;
  private final IPortalDesignDataManager dataManager;
  /**
   * Stays false unless the configuration line parses as true; only run reads it.
   */
  private boolean isActive = false;
  private final ILogger logger;

  public ImageAvailabilityChecker (final DesignManager designManager,
	final IPortalDesignDataManager dataManager) {
	logger = LogManager.getLogger("imageAvailabilityLogger");
	this. designManager =designManager;
	this.dataManager = dataManager;
	// read configuration file
	try {
	  // If the resource is missing, the reader fails on the first read; that exception is caught
	  // below and the checker stays inactive.
	  final BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(getClass().getClassLoader().getResourceAsStream(CONFIG_FILE))));
	  String line = br.readLine();
	  // Boolean.valueOf gives true only for "true" in any letter case; other text, or null from an
	  // empty resource, gives false.
	  isActive = Boolean.valueOf(line).booleanValue();
	}
	catch (Exception ex) {
	  if (logger.doLog(LogLevel.WARNING)) {
		logger.warning(new StringBuffer(128)
					   .append("Exception caught while setting up ImageAvailabilityChecker: ")
					   .append(ex.getMessage()));
	  }
	}
  }

  public void run() {
	// The status is logged before the inactive case returns, so the log shows whether a check ran.
	if (isActive){
	  if (logger.doLog(LogLevel.IMPORTANT_INFO)){
		logger.importantInfo("ImageAvailabilityChecker is active.");
	  }
	} else 	if (logger.doLog(LogLevel.DEBUG)){
	  logger.debug("ImageAvailabilityChecker is not active.");
	}
	if (!isActive){
	  return;
	}
	// Checked only once the check is active, so an inactive checker accepts null managers.
	if (designManager == null) {
	  throw new IllegalStateException("designManager must not be null.");
	}
	if (dataManager== null) {
	  throw new IllegalStateException("dataManager must not be null.");
	}
    IBrowserDescriptor[] browsers = dataManager.getBrowsers();
	for (int i = browsers.length;--i>=0;) {
      // Parameters are fetched anew for each browser, and the design list is re-read on each
      // browser pass as well.
      IPortalCssDeclarationParameter[] params = dataManager.getDesignParameterPool().getRulingParameters(browsers[i],false);
	  final IPortalDesignInfo[] designs = dataManager.getDesignInfos();
	  for (int j = params.length;--j>=0;) {
        if (params[j] instanceof IPortalCssDeclarationPortalImageParameter) {
		  final IPortalCssDeclarationPortalImageParameter portalImageParam = (IPortalCssDeclarationPortalImageParameter) params[j];
		  // Label used only in the log text when the parameter has no designpart.
		  String designpartId = "common";
		  if (portalImageParam.getDesignpartInfo() != null) {
			designpartId = portalImageParam.getDesignpartInfo().getId();
		  }
		  for (int k = designs.length;--k>=0;) {
			final boolean imageExistsOnPersistencyLayer = dataManager.existsImage(designs[k],portalImageParam);
			// indexOf returns -1 when the marker is absent; e.g. a description "icon,
			// imageAvailable=yes" gives an index of at least 0, so this is true.
			final boolean imageShouldBeAvailable = portalImageParam.getDescription(designs[k]).indexOf(IMAGE_AVAILABLILITY_LABEL)!= -1;
			// The four blocks cover the four combinations of the two booleans, so exactly one runs
			// per design: the two mismatches warn, the two matches log at debug.
			if (!imageExistsOnPersistencyLayer && imageShouldBeAvailable) {
			  if (logger.doLog(LogLevel.WARNING)) {
				logger.warning(new StringBuffer(128)
							   .append("No image available for parameter \"")
							   .append(portalImageParam.getId())
							   .append("\" in browser section \"")
							   .append(portalImageParam.getBrowserDescriptor().getId())
							   .append("\" and in design \"")
							   .append(designs[k].getId())
							   .append("\". Image has been expected to be present at location \"")
							   .append(portalImageParam.getImageLocation())
							   .append("\" in designpart \"")
							   .append(designpartId)
							   .append("\".")
							   );
			  }
			}
			if (imageExistsOnPersistencyLayer && !imageShouldBeAvailable) {
			  if (logger.doLog(LogLevel.WARNING)) {
				logger.warning(new StringBuffer(128)
							   .append("Image available for parameter \"")
							   .append(portalImageParam.getId())
							   .append("\" in browser section \"")
							   .append(portalImageParam.getBrowserDescriptor().getId())
							   .append("\" and in design \"")
							   .append(designs[k].getId())
							   .append("\". For this design no image has been expected to be present on this location \"")
							   .append(portalImageParam.getImageLocation())
							   .append("\" in designpart \"")
							   .append(designpartId)
							   .append("\".")
							   );
			  }
			}
			if (imageExistsOnPersistencyLayer && imageShouldBeAvailable) {
			  if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128)
						   .append("Image for parameter \"")
						   .append(portalImageParam.getId())
						   .append("\" in browser section \"")
						   .append(portalImageParam.getBrowserDescriptor().getId())
						   .append("\" and design \"")
						   .append(designs[k].getId())
						   .append("\" is available as expected.")
						   );
			  }
			}
			if (!imageExistsOnPersistencyLayer && !imageShouldBeAvailable) {
			  if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128)
						   .append("Image for parameter \"")
						   .append(portalImageParam.getId())
						   .append("\" in browser section \"")
						   .append(portalImageParam.getBrowserDescriptor().getId())
						   .append("\" and design \"")
						   .append(designs[k].getId())
						   .append("\" is not available. It was expected that the image is not available.")
						   );
			  }
			}
		  }
		}
	  }
	}
}
}

package com.torberel.portal.design.design;

import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

/**
 * Checks whether the default parameter values fit the designspecific values
 * defined for the parameters of a design.
 *
 * If both a default value and a designspecific value are defined for a
 * parameter then this is logged and the design is reported as modified.
 *
 * If for a parameter no default value is defined but a designspecific value
 * is then this parameter will be printed out to the logger for error.
 */
public class DefaultValueDesignSpecificValueConsistencyCheck {

  private static final ILogger logger =
      LogManager.getLogger("designManagerLogger");

  private final IPortalDesignDataManager dataManager;

  DefaultValueDesignSpecificValueConsistencyCheck(
      final IPortalDesignDataManager dataManager) {

    if (dataManager == null) {
      throw new IllegalArgumentException("dataManager was null.");
    }

    this.dataManager = dataManager;
  }

  /**
   * Checks the ruling parameters of the specified design for every browser
   * and logs the parameters that have both a default value and a
   * designspecific value defined.
   *
   * @param design The design to be checked.
   */
  public void check(final Design design) {

    // Timing starts before the null check, so the debug duration covers the whole call.
    final long start = System.currentTimeMillis();
    boolean modified = false;

    if (design == null) {
      throw new IllegalArgumentException("design was null.");
    }

    // SAP template designs are left untouched unless the configuration runs in inhouse mode; in
    // inhouse mode they are checked like any other design.
    if (design.getDesignInfo().isSapTemplate() && (!Configuration.getInstance().
        getInhouse())) {

      /* Nothing to do because the design cannot be modified outside
       * inhouse mode; cause it is a sap template. */

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer().append("Design \"").append(design.
            getId()).append(
            "\" is sap template design and cannot be modified on customer side.").
                     toString());
      }
      return;
    }

    // Every browser known to the data manager is visited, last index first. The order does not
    // matter because each pass only logs and sets the flag.
    final IBrowserDescriptor[] browsers = dataManager.getBrowsers();
    int i = browsers.length;

    while (--i >= 0) {
      final IPortalCssDeclarationParameter[] params =
          dataManager.getDesignParameterPool().
          getRulingParameters(browsers[i], false);

      // Parameters come from the ruling pool for this browser, without fallback. Both loops count
      // down from the array length, so an empty array skips the body.
      int j = params.length;

      while (--j >= 0) {

        // Design.getParameter with includeFallbackSection false creates and adds an empty
        // parameter when the design has none. That call also marks the design as modified, even
        // when nothing is logged here. The check fires only when both strings are non-empty.
        if (params[j].getDefaultCssValue() != null
            && params[j].getDefaultCssValue().toString().length() != 0 & design.
            getParameter(params[j], false).getCssValue().length() != 0) {

          if (logger.doLog(LogLevel.INFO)) {
            logger.info(new StringBuffer().
                        append("Default value (").
                        append(params[j].getDefaultCssValue().toString()).
                        append(") and designspecific value (").
                        append(design.getParameter(params[j], false).
                               getCssValue()).
                        append(
                            ") is defined for parameter \"").
                        append(params[j].getId()).
                        append("/").
                        append(params[j].getBrowserDescriptor().getId()).
                        append("\" in design \"").
                        append(design.getId()).
                        append("\". Designspecific value will be removed.").
                        toString());
          }

          // This flag only drives the summary log after the loops. Nothing is removed in this
          // method.
          modified = true;
        }

        // The same getParameter call is repeated here, so the on-demand creation described above
        // also happens in this condition.
        if (params[j].getDefaultCssValue() == null & design.getParameter(
            params[j], false).getCssValue().length() != 0) {

          if (logger.doLog(LogLevel.ERROR)) {
            logger.error(new StringBuffer().
                         append(
                             "No default value and no designspecific value defined for parameter \"").
                         append(params[j].getId()).
                         append("/").
                         append(params[j].getBrowserDescriptor().getId()).
                         append("\" in design \"").
                         append(design.getId()).
                         append("\".").
                         toString());
          }
        }
      }
    }

    // The summary is logged once per design, however many parameters matched.
    if (modified) {

      if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
        logger.importantInfo(new StringBuffer().append("Design \"").append(
            design.getId()).append(
            "\" has been modified by the default value / design specific value consistency check.").
                             toString());
      }
    }

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer().append("Design \"").append(design.getId()).
                   append(
                       "\" checked for default value / design specific value consistency in ").
                   append(System.currentTimeMillis() - start).append(
                       "\" ms.").
                   toString());
    }
  }
}

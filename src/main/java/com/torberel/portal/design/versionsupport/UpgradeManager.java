/*
 * Upgrades customer designs to the version of the current parameter pool by applying the rules of
 * an upgrade document and then saving the changed designs. The public upgrade entry point can run
 * once per instance. It loads the document, picks the outdated customer designs and walks the
 * version sections twice. The first pass applies value-parameter rules; the second applies
 * standard and image parameter rules. After each pass, pool parameters that no rule touched are
 * filled from each design's origin template design. The handlers share the processed-parameter
 * sets and an error flag, which stop the loops and end the run with an UpgradeException before the
 * save loop is reached.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.ConflictWithValueParameterException;
import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.CssDeclarationPortalImageParameter;
import com.torberel.portal.design.CssDeclarationTextParameter;
import com.torberel.portal.design.DefaultValueExistsException;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameterPool;
import com.torberel.portal.design.IPortalCssValue;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalCssValueParameterPool;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.IUpgradeDocumentPersistencyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Each instance holds per-run state: the used flag, the two processed sets, the error flag and the
 * template design registry. A separate instance is therefore needed for every upgrade run.
 */
public class UpgradeManager {

  /**
   * Set under the instance lock by the four-argument upgrade method. A second call on the same
   * instance, from any overload, throws IllegalStateException before any work is done.
   */
  private boolean used = false;

  /**
   * All progress and error messages go to the logger named upgradeLogger. Most calls are guarded
   * by doLog, so the StringBuffer messages are only built when that level is enabled.
   */
  private static final ILogger logger = LogManager.getLogger("upgradeLogger");

  private final IPortalDesignDataManager dataManager;
  private final IUpgradeDocumentPersistencyManager upgradeDocumentPersistencyManager;
  /**
   * Taken from the data manager once in the constructor, which throws UpgradeException if either
   * pool is null. Later handlers can therefore dereference valuePool and parameterPool without
   * further checks.
   */
  private final IPortalCssValueParameterPool valuePool;
  private final IPortalCssDeclarationParameterPool parameterPool;
  /**
   * Fixed list used by getBrowserDescriptor to turn browser ids read from the upgrade document
   * into descriptors. The constructor guarantees it is non-null and non-empty.
   */
  private final IBrowserDescriptor[] browsers;
  /**
   * Stored exactly as passed. Abstract entries are skipped wherever images are looked up, copied
   * or transferred.
   */
  private final TextDirection[] textDirections;

  /**
   * Registry of all designs the data manager flags as templates, filled before customer designs
   * are selected. The image rules look up their optional source theme here by id.
   */
  private final TemplateDesignManager templateDesignManager = new TemplateDesignManager();
  /**
   * Shared by all handlers. A handler records a failure with setFlag, and every rule loop and
   * section loop tests getFlag to stop early. The upgrade method tests it again before saving, so
   * a flagged run never reaches the save loop.
   */
  private final ErrorFlag errorFlag = new ErrorFlag();

  /**
   * information about the current template design to be used.
   */
  private IPortalDesignInfo templateDesign;

  /**
   * Value parameters named by value-parameter rules that carried at least one css value item.
   * processUnprocessedValueParameters skips these. Membership is decided by the comparator built
   * in the constructor, so two objects with the same browser id and parameter id count as one
   * entry.
   */
  private final Set processedValueParameters;
  /**
   * Declaration parameters handled by a standard rule, plus the target parameters of all image
   * rules. processUnprocessedParameters skips every member and fills only the remaining pool
   * parameters from the origin template.
   */
  private final Set processedParameters;

  /**
   * Keeps the no-argument form private, so outside code must supply a data manager, a persistency
   * manager and text directions.
   */
  private UpgradeManager() {
    this(null, null, new TextDirection[0]);
  }

  /**
   * Creates an instance of this class that can be used for
   * upgrading existing customer designs to the version of the current
   * parameter pool.
   * The upgrade manager depends on the following properties:
   * <ul>
   * <li>dataManager: used in order to read and write parameter and CSS
   * content of the designs.</li>
   * <li>upgradeDocumentPersistencyManager: used in order to give access
   * to the upgrade document.</li>
   * <li>textDirections: A set of text directions. Any text direction
   * provided via this set will be used when searching for images.
   * Abstract text directions are skipped.</li>
   * </ul>
   *
   * @param dataManager                           data manager used for reading and saving designs.
   * @param upgradeDocumentPersistencyManager     gives access to the upgrade document.
   * @param textDirections                        text directions to be processed. Must not be empty.
   */
  public UpgradeManager(final IPortalDesignDataManager dataManager,
                        final IUpgradeDocumentPersistencyManager upgradeDocumentPersistencyManager,
                        final TextDirection[] textDirections) {
    // Orders value parameters by browser id first, then by parameter id. For example (b1, p9)
    // sorts before (b2, p1), and (b1, p1) before (b1, p2). A result of zero makes the TreeSet
    // treat two parameters as equal, whatever their equals methods return.
    processedValueParameters = new TreeSet(new Comparator() {

      public int compare(Object o1, Object o2) {
        final IPortalCssValueParameter param1 = (IPortalCssValueParameter) o1;
        final IPortalCssValueParameter param2 = (IPortalCssValueParameter) o2;
        if (!param1.getBrowserDescriptor().getId().equals(param2.getBrowserDescriptor().getId())) {
          return param1.getBrowserDescriptor().getId().compareTo(param2.getBrowserDescriptor().getId());
        }
        return param1.getId().compareTo(param2.getId());
      }
    });
    // Same ordering as the value-parameter set, applied to declaration parameters. Image
    // parameters added by handleImageParameter share this set with standard ones.
    processedParameters = new TreeSet(new Comparator() {

      public int compare(Object o1, Object o2) {
        final IPortalCssDeclarationParameter param1 = (IPortalCssDeclarationParameter) o1;
        final IPortalCssDeclarationParameter param2 = (IPortalCssDeclarationParameter) o2;
        if (!param1.getBrowserDescriptor().getId().equals(param2.getBrowserDescriptor().getId())) {
          return param1.getBrowserDescriptor().getId().compareTo(param2.getBrowserDescriptor().getId());
        }
        return param1.getId().compareTo(param2.getId());
      }
    });
    // A null data manager or persistency manager is rejected with IllegalArgumentException.
    // Missing pools, browsers or text directions raise UpgradeException instead. The comparator
    // sets are already built at that point, but the instance is never handed out.
    if (dataManager == null) {
      throw new IllegalArgumentException("dataManager must not be null.");
    }
    if (upgradeDocumentPersistencyManager == null) {
      throw new IllegalArgumentException("upgradeDocumentPersistencyManager must not be null.");
    }
    this.dataManager = dataManager;
    this.upgradeDocumentPersistencyManager = upgradeDocumentPersistencyManager;
    // Both pools are read here once and reused for the whole run. The value pool serves
    // value-parameter rules; the parameter pool serves standard and image rules.
    this.valuePool = this.dataManager.getDesignValueParameterPool();
    if (this.valuePool == null) {
      throw new UpgradeException("No valuePool available.");
    }
    this.parameterPool = this.dataManager.getDesignParameterPool();
    if (this.parameterPool == null) {
      throw new UpgradeException("No parameterPool available.");
    }
    // Read once here for id lookups. The two passes that fill untouched parameters call
    // getBrowsers on the data manager again rather than using this field.
    browsers = this.dataManager.getBrowsers();
    if (browsers == null || browsers.length == 0) {
      throw new UpgradeException("No browsers available.");
    }
    // An empty or null array is refused, since image copying iterates over these directions and
    // would otherwise have nothing to process.
    this.textDirections = textDirections;
    if (this.textDirections == null || this.textDirections.length == 0) {
      throw new UpgradeException("No text directions available.");
    }
    if (logger.doLog(LogLevel.INFO)) {
      logger.info("UpgradeManager is always running in single thread mode.");
    }
  }

  /**
   * Equivalent to upgrade(null, null).
   *
   * @return array of updated designs or empty array if no upgrade has been performed. Never returns null.
   * @throws UpgradeException
   * @throws NoTemplateDesignIdAvailableException
   */
  public IPortalDesignInfo[] upgrade() {
    // Passes a null single design, which the next overload turns into a null filter. All outdated
    // customer designs are then upgraded, with the lowest of their versions as the lower bound.
    return upgrade(null);
  }

  /**
   * Equivalent to upgrade(singleDesignInfo, null).
   *
   * @param singleDesignInfo
   * @return array of updated designs or empty array if no upgrade has been performed. Never returns null.
   * @throws UpgradeException
   * @throws NoTemplateDesignIdAvailableException
   */
  public IPortalDesignInfo[] upgrade(final IPortalDesignInfo singleDesignInfo) {
    // A null fromVersion lets the four-argument method take the lowest version among the selected
    // designs as the lower bound.
    return upgrade(singleDesignInfo, null);
  }

  /**
   * <p>This method can be used to upgrade a single design. There may be other
   * customer designs available. These designs won't be upgraded, no matter
   * what is provided via the fromVersion parameter.
   * </p><p>
   * A design is only touched if its version is lower than the version of
   * the parameterPool.
   * </p>
   *
   * @param singleDesignInfo the design to be upgraded.
   * @param fromVersion      theme/design version as lower restriction.
   * @return array of updated designs or empty array if no upgrade has been performed. Never returns null.
   * @throws UpgradeException
   * @throws NoTemplateDesignIdAvailableException
   */
  public IPortalDesignInfo[] upgrade(final IPortalDesignInfo singleDesignInfo, final IPortalDesignVersionInfo fromVersion) {
    // A null single design becomes a null filter. getThemesThatNeedsToBeUpgraded treats a null
    // filter as "select all outdated customer designs".
    return upgrade(singleDesignInfo == null ? null : new IPortalDesignInfo[]{singleDesignInfo}, fromVersion);
  }

  /**
   * Returns an empty array when no upgrade was done or an array of designs that have been upgraded.
   * If an exception is thrown the modifications are not saved.
   * Rules: customer designs will be upgraded with the upgrade sections having a version not lower
   * than fromVersion and not higher than the version of the parameterPool. Other upgrade sections
   * are skipped with a log entry.
   *
   * @throws UpgradeException                     combines several problems that occured during upgrading.
   * @throws NoTemplateDesignIdAvailableException no template design id available.
   * @throws IllegalStateException                if this instance has already been used.
   * @return  array of updated designs or empty array if no upgrade has been performed. Never returns null.
   */
  public IPortalDesignInfo[] upgrade(final IPortalDesignInfo[] designs, final IPortalDesignVersionInfo fromVersion) {

    // Single usage only.
    synchronized (this) {
      // The check and the set happen under the instance lock, so of two concurrent calls only one
      // gets past. The rest of the run holds no lock.
      if (used) {
        throw new IllegalStateException("UpgradeManager is designed for single usage. This instance has already been used.");
      }
      used = true;
    }

    // Designs flagged as templates are refused before any document is read. The loop walks the
    // array from its end, so if several are flagged, the last one in the array is named in the
    // message.
    if (designs != null) {
      for (int i = designs.length; --i >= 0;) {
        if (designs[i].isSapTemplate()) {
          throw new UpgradeException(
              new StringBuffer(128).append("Design \"").append(designs[i].getId()).append(
              "\" is SAP template design and cannot be upgraded.").toString());
        }
      }
    }

    if (logger.doLog(LogLevel.INFO)) {
      logger.info("Starting with design upgrade.");
    }
    // Start time for the parse-duration debug message. It is reset later to time the section
    // passes.
    long currentTime = System.currentTimeMillis();

    Element upgradeDocRoot = null;
    try {
      // Any RuntimeException while building or reading the upgrade document is wrapped into
      // UpgradeException. A document without a root element ends the run the same way.
      UpgradeDocument60Manager upgradeDocument60Manager =
          new UpgradeDocument60Manager(upgradeDocumentPersistencyManager);
      upgradeDocRoot = upgradeDocument60Manager.getUpgradeDocument().getDocumentElement();
    }
    catch (RuntimeException ex) {
      throw new UpgradeException("Unable to get upgrade document.", ex);
    }
    if (upgradeDocRoot == null) {
      throw new UpgradeException("No upgrade document available.");
    }

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer(128).append("Upgrade document parsed in ").append(
          System.currentTimeMillis() - currentTime).append(" milliseconds."));
    }

    // The template design id stored at the document root is resolved through the data manager.
    // NoTemplateDesignIdAvailableException reaches callers as its own type. Other runtime
    // failures, including the UpgradeException thrown for a null result, are rewrapped as
    // UpgradeException with the same message.
    try {
      // get template design from upgrade document. Will be used for all operations.
      templateDesign = dataManager.getDesignInfo(UpgradeDocument60Manager.UPGRADE_DOCUMENT_ROOT_HANDLER.getTemplateDesignId(upgradeDocRoot));
      if (templateDesign == null) {
        throw new UpgradeException("Unable to get template design");
      }
    }
    catch (NoTemplateDesignIdAvailableException ex) {
      throw ex;
    }
    catch (RuntimeException ex) {
      throw new UpgradeException(ex.getMessage(), ex);
    }

    // Template designs are registered before the customer designs are chosen, because image rules
    // look up their source design in that registry during the second pass.
    currentTime = System.currentTimeMillis();

    // prepare a collection containing all SAP template designs
    prepareSapTemplateDesigns();

    // list containing all customer themes that have to be upgraded
    final IPortalDesignInfo[] customerDesignsToBeUpgraded = getThemesThatNeedsToBeUpgraded(dataManager, designs);

    // none of the designs found for upgrading => no upgrade to be performed.
    if (customerDesignsToBeUpgraded.length == 0) {
      // An empty selection returns an empty array at once. No section is processed and no design
      // is saved.
      if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
        logger.importantInfo("No designs found for upgrading.");
      }
      return new IPortalDesignInfo[0];
    }

    // Sections apply only when their version lies between fromVersion0 and toVersion, both
    // inclusive. Example: designs at 5.0, pool at 7.0, sections 4.0, 6.0, 7.0 and 8.0. Section 4.0
    // is skipped as older than the designs, 6.0 and 7.0 are processed, and 8.0 is skipped as newer
    // than the pool.
    final IPortalDesignVersionInfo toVersion = parameterPool.getVersion();
    IPortalDesignVersionInfo fromVersion0 = fromVersion;
    // Without an explicit lower bound, the oldest selected design sets it. Designs at 6.0 and 5.0
    // give 5.0, so every section from 5.0 on is applied to both designs, including the one already
    // at 6.0.
    if (fromVersion0 == null) {
      fromVersion0 = getLowestCustomerDesignVersion(customerDesignsToBeUpgraded);
    }
    // If the pool is not newer than the lower bound, for example fromVersion 7.0 and pool 7.0,
    // nothing is changed and an empty array is returned.
    if (toVersion.compareTo(fromVersion0) <= 0) {
      // No upgrade needed.
      if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
        logger.importantInfo(new StringBuffer(128).append("fromVersion ").append(fromVersion0).append(
            " not higher than that toVersion \"").append(toVersion).append("\". No upgrade needed."));
      }
      return new IPortalDesignInfo[0];
    }

    currentTime = System.currentTimeMillis();

    // need version of upgrade section to check correct order
    IPortalDesignVersionInfo previousVersion = null;
    IPortalDesignVersionInfo currentVersion;

    final UpgradeDocument60Manager.UpgradeDocumentRootHandler rootHandler = UpgradeDocument60Manager.UPGRADE_DOCUMENT_ROOT_HANDLER;
    // The section elements are read once and walked twice below. Both passes use the same version
    // window and the same ordering rule.
    final Element[] upgradeSections = UpgradeDocument60Manager.UpgradeDocumentRootHandler.getUpgradeSectionElements(upgradeDocRoot);
    try {
      int length = upgradeSections.length;

      //============================================================================
      for (int ii = 0; ii < length; ii++) {
        // Each section is compared with the last processed one, because previousVersion only
        // advances in the processing branch. An equal or older version throws UpgradeException.
        // Sections met before the first processed one are not compared at all.
        currentVersion = UpgradeDocument60Manager.UpgradeSectionHandler.getVersionInfo(upgradeSections[ii]);
        // order already ok ?
        if (previousVersion != null) {
          final int comparedVersion = previousVersion.compareTo(currentVersion);
          if (comparedVersion >= 0) {
            throw new UpgradeException(new StringBuffer(128).append(
                "Cannot process older upgradeSection version. Upgrade section ").append(ii).append(
                " is older than version \"").append(currentVersion).append("\".").toString());
          }
        }

        // A section equal to fromVersion0 is still processed, because only a strictly greater
        // lower bound skips it.
        if (fromVersion0.compareTo(currentVersion) > 0) {
          if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
            logger.importantInfo(new StringBuffer(128).append("UpgradeSection with version \"").append(
                currentVersion).append("\" will be skipped. Customer designs are on newer version \"").append(
                fromVersion0).append("\"."));
          }
        }
        else
        if (toVersion.compareTo(currentVersion) < 0) {
          if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
            logger.importantInfo(new StringBuffer(128).append("UpgradeSection with version \"").append(
                currentVersion).append("\" will be skipped. ParameterPool is on older version \"").append(toVersion).
                append("\"."));
          }
        }
        else {
          if (logger.doLog(LogLevel.INFO)) {
            logger.info(new StringBuffer(128).append("UpgradeSection with version \"").append(currentVersion).append(
                "\" will be processed. ParameterPool is newer or at the corresponding version \"").append(toVersion).
                append("\". Customer designs are on older version \"").append(fromVersion0).append("\"."));
          }

          final UpgradeDocument60Manager.UpgradeSectionHandler parameterSectionHandler = UpgradeDocument60Manager.
              UPGRADE_SECTION_HANDLER;
          // Pass one applies only the value-parameter rules of each section. The standard and
          // image rules of the same sections run in the second pass, after all value parameters
          // have been settled.
          handleValueParameters(customerDesignsToBeUpgraded,
                                UpgradeDocument60Manager.UpgradeSectionHandler.getValueParameterElements(upgradeSections[ii]),
                                currentVersion);
          previousVersion = currentVersion;
          // A flag set by any value-parameter handler ends this loop at once. The remaining
          // sections stay unprocessed and the flag check further down ends the run.
          if (errorFlag.getFlag()) {
            break;
          }
        }
      }
      //============================================================================

      // Before handling parameters that are not contained in the upgrade document
      // we have to process the unprocessed value parameters.
      if (!errorFlag.getFlag()) {
        // Pool value parameters that no rule touched get their origin template value for every
        // selected design before the second pass starts.
        if (logger.doLog(LogLevel.INFO)) {
          logger.info("Processing unprocessed parameters.");
        }
        processUnprocessedValueParameters(customerDesignsToBeUpgraded);
      }

      // A failure recorded in pass one stops the run here. Because this throw is inside the try
      // block, the catch below logs it, records it again and wraps it in a new UpgradeException.
      if (errorFlag.getFlag()) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error("An error occured during upgrading. Data modified by this upgrade session will not be saved.");
        }
        throw new UpgradeException("Something went wrong during upgrading. Please check log for details.");
      }

      // The second pass restarts the ordering check from scratch over the same section list.
      previousVersion = null;
      for (int i = 0, sectionCount = upgradeSections.length; i < sectionCount; i++) {
        currentVersion = UpgradeDocument60Manager.UPGRADE_SECTION_HANDLER.getVersionInfo(upgradeSections[i]);
        // order already ok ?
        if (previousVersion != null) {
          final int comparedVersion = previousVersion.compareTo(currentVersion);
          if (comparedVersion >= 0) {
            throw new UpgradeException(new StringBuffer(128).append(
                "Cannot process older upgradeSection version. Upgrade section ").append(i).append(
                " is older than version \"").append(currentVersion).append("\".").toString());
          }
        }

        if (fromVersion0.compareTo(currentVersion) > 0) {
          if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
            logger.importantInfo(new StringBuffer(128).append("UpgradeSection with version \"").append(
                currentVersion).append("\" will be skipped. Customer designs are on newer version \"").append(
                fromVersion0).append("\"."));
          }
        }
        else
        if (toVersion.compareTo(currentVersion) < 0) {
          if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
            logger.importantInfo(new StringBuffer(128).append("UpgradeSection with version \"").append(
                currentVersion).append("\" will be skipped. ParameterPool is on older version \"").append(toVersion).
                append("\"."));
          }
        }
        else {
          if (logger.doLog(LogLevel.INFO)) {
            logger.info(new StringBuffer(128).append("UpgradeSection with version \"").append(currentVersion).append(
                "\" will be processed. ParameterPool is newer or at the corresponding version \"").append(toVersion).
                append("\". Customer designs are on older version \"").append(fromVersion0).append("\"."));
          }

          // first of all handle normal css parameters
          final UpgradeDocument60Manager.UpgradeSectionHandler parameterSectionHandler = UpgradeDocument60Manager.
              UPGRADE_SECTION_HANDLER;
          // Standard parameter rules of a section run before its image rules. A flag set by them
          // skips that section's image rules and all later sections.
          handleParameters(customerDesignsToBeUpgraded,
                           UpgradeDocument60Manager.UpgradeSectionHandler.getStandardParameterElements(upgradeSections[i]),
                           currentVersion);
          if (errorFlag.getFlag()) {
            break;
          }

          // afterwards handle image parameters
          final UpgradeDocument60Manager.UpgradeSectionHandler imageSectionHandler = UpgradeDocument60Manager.
              UPGRADE_SECTION_HANDLER;
          // Image rules are applied for the directions given to the constructor; abstract ones are
          // skipped inside the handler.
          handleImageParameters(customerDesignsToBeUpgraded, this.textDirections,
                                UpgradeDocument60Manager.UpgradeSectionHandler.getImageParameterElements(upgradeSections[i]),
                                currentVersion);
          previousVersion = currentVersion;
          if (errorFlag.getFlag()) {
            break;
          }
        }
      }

      // Parameters and image parameters conained in the upgrade document have been
      // processed now. Next step is processing all remaining parameters.
      if (!errorFlag.getFlag()) {
        if (logger.doLog(LogLevel.INFO)) {
          logger.info("Processing unprocessed parameters.");
        }
        // Runs only when neither pass set the flag. It fills the remaining pool text and image
        // parameters of each design from its origin template.
        processUnprocessedParameters(customerDesignsToBeUpgraded);
      }

    }
    catch (RuntimeException ex) {
      // Any RuntimeException from either pass, including UpgradeException and
      // InvalidValueException from the handlers, is logged, recorded in the flag and rethrown
      // inside a new UpgradeException. In that case the save loop below is never reached.
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Exception caught while upgrading: ").append(ex.getMessage()), ex);
      }
      errorFlag.setFlag(ex.getMessage());
      throw new UpgradeException("Exception caught while upgrading: " + ex.getMessage(), ex);
    }

    // Catches failures that set the flag without throwing. For example, a standard rule whose
    // parameter is missing from the pool sets the flag and returns, which ends pass two quietly.
    if (errorFlag.getFlag()) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            "An error occured during upgrading. Data modified by this upgrade session will not be saved.");
      }
      throw new UpgradeException("Something went wrong during upgrading. Please check log for details.");
    }

    if (logger.doLog(LogLevel.INFO)) {
      logger.info(new StringBuffer(128).append("Upgrade performed in ").append(
          System.currentTimeMillis() - currentTime).append(" milliseconds."));
    }

    // Designs are saved from the end of the array. In multi data manager mode the version stays
    // unchanged. Otherwise it is set to the pool version first, so later runs skip the design,
    // because selection only picks designs below the pool version. If one save fails, designs
    // saved earlier in this loop are not rolled back here.
    try {
      // If this point is reached the upgrade was successful. Save all modified
      // customer designs afterwards. Set the version parameter for all
      // saved designs.
      for (int ii = customerDesignsToBeUpgraded.length; --ii >= 0;) {
        // in multi mode the version is not changed here
        if (dataManager.getMultiDataManagerMode()) {
          saveDesign(customerDesignsToBeUpgraded[ii]);
        }
        else {
          this.setVersionAndSave(customerDesignsToBeUpgraded[ii], parameterPool.getVersion());
        }
      }
    }
    catch (UpgradeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Cannot save customer designs due to: ").append(ex.getMessage()));
      }
      throw ex;
    }

    // The returned array is the selection itself. Its order comes from a HashSet and is therefore
    // unspecified.
    return customerDesignsToBeUpgraded;
  }

  // ================
  // === Privates ===
  // ================

  private void processUnprocessedValueParameters(final IPortalDesignInfo[] customerDesignsToBeUpgraded) {
    // For every browser, each ruling value parameter not in processedValueParameters is filled per
    // design from the origin template. The flag check after each browser turns any failure
    // recorded so far into UpgradeException.
    final IBrowserDescriptor[] browsers = dataManager.getBrowsers();
    for (int ii = browsers.length; --ii >= 0;) {
      final IPortalCssValueParameter[] valParams = dataManager.getDesignValueParameterPool().getRulingParameters(
          browsers[ii], false);
      for (int jj = valParams.length; --jj >= 0;) {
        // Lookup uses the comparator, so a pool parameter counts as processed when a rule named
        // the same browser id and parameter id.
        if (processedValueParameters.contains(valParams[jj])) {
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Value parameter \"").append(valParams[jj]).append(
                "\" has been processed via upgrade document ").append(
                "processing and will not be supplied with the ").append("corresponding value from origin design."));
          }
        }
        else {
          // process this value parameter. Get css value from origin design
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Value parameter \"").append(valParams[jj]).append(
                "\" has not been processed via upgrade document ").append("processing."));
          }
          processUnprocessedValueParameter(customerDesignsToBeUpgraded, valParams[jj]);
        }
      }
      if (errorFlag.getFlag()) {
        throw new UpgradeException("Error occured while processing unprocessed parameters.");
      }
    }
  }

  private void processUnprocessedValueParameter(final IPortalDesignInfo[] customerDesignsToBeUpgraded,
                                                final IPortalCssValueParameter valParam) {
    // Applies the same value parameter to each selected design in turn. An exception for one
    // design stops the remaining designs for this parameter.
    for (int ii = customerDesignsToBeUpgraded.length; --ii >= 0;) {
      processUnprocessedValueParameter(customerDesignsToBeUpgraded[ii], valParam);
    }
  }

  /**
   * Copies the origin template value only when three conditions hold: the parameter has no
   * default, the design has no own value, and the template has a value. The first condition that
   * fails returns without change. Example: no default, empty design value and template value
   * '#000' give the design '#000'.
   */
  private void processUnprocessedValueParameter(final IPortalDesignInfo customerDesignToBeUpgraded,
                                                final IPortalCssValueParameter valParam) {

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer(128).append("Processing value parameter \"").append(valParam).append("\"."));
    }
    try {
      // If there is a default value no value is set within the corresponding design.
      // Such parameters have to be ignored.
      final String defaultCssValue = valParam.getDefaultCssValue();
      if (defaultCssValue != null && defaultCssValue.length() > 0) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Value parameter \"").append(valParam).append(
              "\" has default value. No design specific value could ").append("be set."));
        }
        return;
      }

      // The origin template comes from each design's own source template id. Designs derived from
      // different templates can therefore receive different values for the same parameter.
      final IPortalDesignInfo originTemplateDesign =
          dataManager.getDesignInfo(customerDesignToBeUpgraded.getSourceTemplateDesignId());
      final String templateCssValue = valParam.getCssValue(originTemplateDesign);
      final String designSpecificCssValue = valParam.getDesignSpecificCssValue(customerDesignToBeUpgraded);

      // design has already design specific value. Do not overwrite this values !
      if (designSpecificCssValue != null && designSpecificCssValue.length() > 0) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Customer design \"").append(customerDesignToBeUpgraded.getId())
              .append("\" has already a value for value parameter \"").append(valParam).append("\" (").append(
              designSpecificCssValue.toString()).append(")."));
        }
        return;
      }

      if (templateCssValue == null) {
        if (logger.doLog(LogLevel.INFO)) {
          logger.info(new StringBuffer(128).append("Template value parameter \"").append(valParam).append(
              "\" has no value for design \"").append(originTemplateDesign.getId()).append("\""));
        }
        return;
      }

      valParam.setCssValue(customerDesignToBeUpgraded, templateCssValue);

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("TemplateValue \"").append(templateCssValue).append(
            "\" has been set on value parameter \"").append(valParam).append("\"."));
      }
    }
    catch (RuntimeException ex) {
      // Errors are logged and rethrown unchanged. The catch in upgrade then records them in the
      // flag and wraps them.
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error("Excption caught while setting css value from origin desgin: " + ex.getMessage(), ex);
      }
      throw ex;
    }
  }

  /**
   * Counterpart of the value-parameter fill for declaration parameters. It walks every browser's
   * ruling parameters and skips those in processedParameters, which also holds the image rule
   * targets.
   */
  private void processUnprocessedParameters(final IPortalDesignInfo[] customerDesignsToBeUpgraded) {
    final IBrowserDescriptor[] browsers = dataManager.getBrowsers();
    for (int i = browsers.length; --i >= 0;) {
      final IPortalCssDeclarationParameter[] params = dataManager.getDesignParameterPool().getRulingParameters(
          browsers[i], false);
      for (int j = params.length; --j >= 0;) {
        if (processedParameters.contains(params[j])) {
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(
                new StringBuffer(128).
                append("Parameter \"").
                append(params[j]).
                append(" has been processed via upgrade document processing and will not be supplied with the corresponding value from origin design."));
          }
        }
        else {
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Parameter \"").append(params[j]).append(
                " has not been processed via upgrade document processing."));
          }
          // Image parameters are tested first. Any parameter that is neither an image nor a text
          // parameter is left untouched.
          if (params[j] instanceof CssDeclarationPortalImageParameter) {
            processUnprocessedImageParameter(customerDesignsToBeUpgraded,
                                             (CssDeclarationPortalImageParameter) params[j]);
          }
          else
          if (params[j] instanceof CssDeclarationTextParameter) {
            processUnprocessedTextParameter(customerDesignsToBeUpgraded,
                                            (CssDeclarationTextParameter) params[j]);
          }
        }
      }
      if (errorFlag.getFlag()) {
        throw new UpgradeException("Error occured while processing unprocessed parameters.");
      }
    }
  }

  /**
   * Applies one text parameter to each design. The first exception ends the loop and propagates to
   * upgrade.
   */
  private void processUnprocessedTextParameter(final IPortalDesignInfo[] customerDesignsToBeUpgraded,
                                               final CssDeclarationTextParameter param) {
    try {
      for (int k = customerDesignsToBeUpgraded.length; --k >= 0;) {
        processUnprocessedTextParameter(customerDesignsToBeUpgraded[k], param);
      }
    }
    catch (UpgradeException ex) {
      throw ex;
    }
  }

  /**
   * Same rules as the value-parameter fill, with one more skip condition: a text parameter that
   * holds a reference to a value parameter never receives a design value.
   */
  private void processUnprocessedTextParameter(final IPortalDesignInfo customerDesignToBeUpgraded,
                                               final CssDeclarationTextParameter param) {

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer(128).append("Processing parameter \"").append(param).append("\"."));
    }

    try {
      // If there is a default value it is not allowed to be set within the
      // corresponding design! Such parameters have to be ignored.
      final IPortalCssValue defaultCssValue = param.getDefaultCssValue();
      // A default counts only when its string form is non-empty. A default whose toString is empty
      // is treated like no default at all.
      if (defaultCssValue != null && defaultCssValue.toString().length() > 0) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Parameter \"").append(param)
                       .append("\" has default value. No design specific value could be set."));
        }
        return;
      }

      // if parameter is reference to value parameter just return
      if (param.getReference() != null) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Parameter \"").append(param).append(
              "\" owns a reference to a value parameter.").append(
              " No design specific value could be set."));
        }
        return;
      }

      final IPortalDesignInfo originTemplateDesign =
          dataManager.getDesignInfo(customerDesignToBeUpgraded.getSourceTemplateDesignId());
      // The template value is read from the origin design, and the design's own value from the
      // customer design. Only a non-empty own value stops the copy.
      final IPortalCssValue templateCssValue = param.getCssValue(originTemplateDesign, false);
      final IPortalCssValue designSpecificCssValue = param.getDesignSpecificCssValue(customerDesignToBeUpgraded, false);

      // design has already a design specific value. Do not overwrite this values!
      if (designSpecificCssValue != null && designSpecificCssValue.toString().length() > 0) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Customer design \"").append(customerDesignToBeUpgraded.getId()).
              append("\" has already a value for parameter \"").append(param)
              .append("\" (").append(designSpecificCssValue.toString()).append(")."));
        }
        return;
      }

      if (templateCssValue == null) {
        if (logger.doLog(LogLevel.INFO)) {
          logger.info(new StringBuffer(128).append("Template parameter \"").append(param).append(
              "\" has no value for design \"").append(originTemplateDesign.getId()).append("\""));
        }
        return;
      }

      // The template value is written in its string form.
      param.setCssValue(customerDesignToBeUpgraded, templateCssValue.toString());

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("TemplateValue \"").append(templateCssValue).append(
            "\" has been set on parameter \"").append(param).append("\"."));
      }
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error("Excption caught while setting css value from origin desgin: " + ex.getMessage(), ex);
      }
      throw ex;
    }
  }

  /**
   * Logs once per parameter, then handles every design. The per-design method decides for each
   * text direction separately.
   */
  private void processUnprocessedImageParameter(final IPortalDesignInfo[] customerDesignsToBeUpgraded,
                                                final CssDeclarationPortalImageParameter param) {

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer().
                   append("Processing image parameter \"").
                   append(param).
                   append("\". This image parameter has not been processed so far.").
                   toString());
    }

    try {
      for (int k = customerDesignsToBeUpgraded.length; --k >= 0;) {
        processUnprocessedImageParameter(customerDesignsToBeUpgraded[k], param);
      }
    }
    catch (UpgradeException ex) {
      throw ex;
    }
  }

  private void processUnprocessedImageParameter(final IPortalDesignInfo customerDesignToBeUpgraded,
                                                final CssDeclarationPortalImageParameter param) {
    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer(128).append("Processing parameter \"").append(param).append("\"."));
    }

    IPortalDesignInfo originTemplateDesign;

    // For each concrete text direction, an image is copied only if the customer design lacks it
    // and the origin template has it. Example: two concrete directions A and B, an origin that
    // only has A, and a customer design with neither. Only A is copied.
    for (int ii = textDirections.length; --ii >= 0;) {
      // skip abstract text directions
      if (textDirections[ii].isAbstract()) {
        continue;
      }

      // Image exists in target design => do not transfer image from origin design
      if (dataManager.existsImage(customerDesignToBeUpgraded, textDirections[ii], param)) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Image for parameter \"").append(param).append(
              "\" is already available in target design \"").append(customerDesignToBeUpgraded.getId()).
              append("\". Image will not be transfered from origin design."));
        }
        continue;
      }

      // The origin template is looked up inside the loop, once for each direction that still lacks
      // an image.
      originTemplateDesign = dataManager.getDesignInfo(customerDesignToBeUpgraded.getSourceTemplateDesignId());

      // image is not available in origin template design => nothing to transfer
      if (!dataManager.existsImage(originTemplateDesign, textDirections[ii], param)) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("No Image available in source template design \"").append(
              originTemplateDesign.getId()).append("\" for text direction \"").append(textDirections[ii]).append(
              "\". Could not set image for parameter \"").append(param).append("\" in design \"").append(
              customerDesignToBeUpgraded.getId()).append("\"."));
        }
        continue;
      }

      transferImage(originTemplateDesign, customerDesignToBeUpgraded, param, textDirections[ii]);
    }
  }

  /**
   * Streams the origin image straight into the customer design. The input stream is closed in the
   * finally block after putImageResource returns, and a close failure is only logged. A null
   * stream, despite existsImage, only produces a warning and nothing is written.
   */
  private void transferImage(final IPortalDesignInfo originTemplateDesign,
                             final IPortalDesignInfo customerDesignToBeUpgraded,
                             final IPortalCssDeclarationImageParameter imageParameter,
                             final TextDirection textDirection) {
    InputStream is = null;
    try {
      is = dataManager.getImageResource(originTemplateDesign, textDirection, imageParameter);
      if (is != null) {
        dataManager.putImageResource(customerDesignToBeUpgraded, textDirection, imageParameter, is);
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).
                       append("Image for imageParameter \"").append(imageParameter).append("\" has been transfered from design \"").
                       append(originTemplateDesign.getId()).append("\" into design \"").append(customerDesignToBeUpgraded.
                       getId()).append("\"."));
        }
      }
      else {
        if (logger.doLog(LogLevel.WARNING)) {
          logger.warning(new StringBuffer(128).
                         append("No InputStream available for imageparameter \"").append(imageParameter).append(
                         "\" in design \"").append(customerDesignToBeUpgraded.getId()).append(
                         "\". Image should be available since existsImage returns true."));
        }
      }
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException ex) {
          if (logger.doLog(LogLevel.WARNING)) {
            logger.warning("Cannot close input stream", ex);
          }
        }
      }
    }
  }

  /**
   * Walks from the end of the array. The first version seen is taken, and any strictly lower one
   * replaces it. Example: versions 6.0, 5.0, 7.0 are visited as 7.0, 5.0, 6.0, giving 5.0. An
   * empty array yields null, but upgrade only calls this with a non-empty selection.
   */
  private static IPortalDesignVersionInfo getLowestCustomerDesignVersion(
      final IPortalDesignInfo[] customerDesignsToBeUpgraded) {

    IPortalDesignVersionInfo lowestVersion = null;
    IPortalDesignVersionInfo version = null;

    for (int i = customerDesignsToBeUpgraded.length; --i >= 0;) {
      version = customerDesignsToBeUpgraded[i].getVersion();
      if (lowestVersion == null) {
        lowestVersion = version;
      }
      if (lowestVersion.compareTo(version) > 0) {
        lowestVersion = version;
      }
    }
    return lowestVersion;
  }

  /**
   * Registers every design the data manager flags as a template, whatever its version. Only the
   * registry in templateDesignManager is filled here.
   */
  private void prepareSapTemplateDesigns() {
    final IPortalDesignInfo[] designInfos = dataManager.getDesignInfos();
    final IPortalDesignVersionInfo parameterPoolVersion = parameterPool.getVersion();

    for (int i = designInfos.length; --i >= 0;) {
      if (!designInfos[i].isSapTemplate()) {
        continue;
      }
      templateDesignManager.putTemplateDesignInfo(designInfos[i]);

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("SAP template design \"").append(designInfos[i].getId()).append(
            "\" detected and added to the list of SAP template designs."));
      }
    }
  }

  // =================
  // === Callables ===
  // =================

  /**
   * Optional designs array filter.
   * @param dataManager    components datamanager
   * @param designs array of designs to efficently filter out non-process-neccessary designs
   * this method takes the designs already fetched by other using components to minimize overhead
   * if not given then all designs are processed
   * @return list of all customer design infos that have to be upgraded.
   */
  public static IPortalDesignInfo[] getThemesThatNeedsToBeUpgraded(final IPortalDesignDataManager dataManager,
                                                                   final IPortalDesignInfo[] designs) {
    // Only designs listed by the data manager are candidates, and template designs are never
    // selected. A design is outdated when the pool version compares greater than its own version.
    final Set customerThemesToBeUpgraded = new HashSet(16);
    final IPortalDesignInfo[] designInfos = dataManager.getDesignInfos();
    final IPortalDesignVersionInfo parameterPoolVersion = dataManager.getDesignParameterPool().getVersion();

    // Create a set containing the customer designs to be upgraded (may be a subset of available customer designs)
    Set filter = designs != null ? Collections.unmodifiableSet(new HashSet(Arrays.asList(designs))) : null;
    // With a filter, membership uses the designs' equals and hashCode. Filter entries must
    // therefore equal the data manager's instances, and filter entries unknown to the data manager
    // are ignored.
    for (int i = designInfos.length; --i >= 0;) {
      if (!designInfos[i].isSapTemplate()) {
        if (filter != null && filter.contains(designInfos[i])) {
          // Example: pool 7.0 and design 6.5 select the design; a design at 7.0 is only logged as
          // up to date.
          if (parameterPoolVersion.compareTo(designInfos[i].getVersion()) > 0) {
            customerThemesToBeUpgraded.add(designInfos[i]);
            if (logger.doLog(LogLevel.INFO)) {
              logger.info(new StringBuffer(128).append("Customer design \"").append(designInfos[i].getId()).append(
                  "\" found on version \"").append(designInfos[i].getVersion()).append(
                  "\". This design will be processed by this upgrade."));
            }
          }
          else {
            if (logger.doLog(LogLevel.INFO)) {
              logger.info(new StringBuffer(128).append("Customer design \"").append(designInfos[i].getId()).append(
                  "\" found on version \"").append(designInfos[i].getVersion()).append(
                  "\". This design is up to date. No upgrade will be performed for that theme."));
            }
          }
        }
        else {
          // With no filter, every outdated customer design is selected. With a filter, designs
          // outside it are only logged at DEBUG.
          if (filter == null) {
            if (parameterPoolVersion.compareTo(designInfos[i].getVersion()) > 0) {
              customerThemesToBeUpgraded.add(designInfos[i]);
              if (logger.doLog(LogLevel.INFO)) {
                logger.info(new StringBuffer(128).append("Customer design \"").append(designInfos[i].getId()).append(
                    "\" found on version \"").append(designInfos[i].getVersion()).append(
                    "\" and added into the list of customer designs that are processed by this upgrade."));
              }
            }
            else {
              if (logger.doLog(LogLevel.INFO)) {
                logger.info(new StringBuffer(128).append("Customer design \"").append(designInfos[i].getId()).append(
                    "\" is up to date on version \"").append(designInfos[i].getVersion()).append("\"."));
              }
            }
          }
          else {
            if (logger.doLog(LogLevel.DEBUG)) {
              logger.debug(new StringBuffer(128).append("Customer design \"").append(designInfos[i].getId()).append(
                  "\" will be ignored by this upgrade."));
            }
          }
        }
      }
    }
    // The HashSet drops duplicates, and the resulting array has no defined order.
    return (IPortalDesignInfo[]) customerThemesToBeUpgraded.toArray(
        new IPortalDesignInfo[customerThemesToBeUpgraded.size()]);
  }

  /**
   * Applies the image rules in document order and stops after the first rule that sets the flag.
   */
  private void handleImageParameters(
      final IPortalDesignInfo[] customerDesignsToBeUpgraded, final TextDirection[] textDirections,
      final Element[] imageParameterElements, final IPortalDesignVersionInfo version) {
    for (int ii = 0, length = imageParameterElements.length; ii < length; ++ii) {
      handleImageParameter(customerDesignsToBeUpgraded,
                           textDirections,
                           imageParameterElements[ii],
                           version);
      if (errorFlag.getFlag()) {
        break;
      }
    }
  }

  /**
   * Reads source and target browser and parameter ids from the rule element. Each must be
   * non-empty, or InvalidValueException is thrown. The source theme id is optional.
   */
  private void handleImageParameter(
      final IPortalDesignInfo[] customerDesignsToBeUpgraded, final TextDirection[] textDirections,
      final Element imageParameterElement, final IPortalDesignVersionInfo version) {

    final long currentTime = System.currentTimeMillis();
    final String sourceDesignId = UpgradeDocument60Manager.IMAGE_PARAMETER_HANDLER.getSourceTheme(
        imageParameterElement);

    final String sourceBrowserId = UpgradeDocument60Manager.IMAGE_PARAMETER_HANDLER.getSourceBrowser(
        imageParameterElement);
    final String sourceParameterId = UpgradeDocument60Manager.IMAGE_PARAMETER_HANDLER.getSourceParameterName(
        imageParameterElement);
    final String targetBrowserId = UpgradeDocument60Manager.IMAGE_PARAMETER_HANDLER.getTargetBrowser(
        imageParameterElement);
    final String targetParameterId = UpgradeDocument60Manager.IMAGE_PARAMETER_HANDLER.getTargetParameterName(
        imageParameterElement);

    if (sourceBrowserId == null ||
        sourceBrowserId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid sourceBrowserId \"").
                                      append(sourceBrowserId).
                                      append("\".").
                                      toString());
    }
    if (sourceParameterId == null ||
        sourceParameterId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid sourceParameterId \"").
                                      append(sourceParameterId).
                                      append("\".").
                                      toString());
    }
    if (targetBrowserId == null ||
        targetBrowserId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid targetBrowserId: \"").
                                      append(targetBrowserId).
                                      append("\".").
                                      toString());
    }
    if (targetParameterId == null ||
        targetParameterId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid targetParameterId: \"").
                                      append(targetParameterId).
                                      append("\".").
                                      toString());
    }

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(
          new StringBuffer(128).
          append("* Processing imageParameter. Source parameterId is \"").
          append(sourceParameterId).
          append("\", targetParameterID is \"").
          append(targetParameterId).
          append("\"."));
    }

    // getBrowserDescriptor throws InvalidValueException for an unknown id, so both lookups either
    // succeed or end the run.
    final IBrowserDescriptor sourceBrowser = getBrowserDescriptor(sourceBrowserId);
    final IBrowserDescriptor targetBrowser = getBrowserDescriptor(targetBrowserId);

    if (sourceBrowser == null) {
      throw new InvalidValueException(new StringBuffer().
                                      append("No browser defined for browserId \"").
                                      append(sourceBrowserId).
                                      append("\".").
                                      toString());
    }
    if (targetBrowser == null) {
      throw new InvalidValueException(new StringBuffer().
                                      append("No browser defined for browserId \"").
                                      append(targetBrowserId).
                                      append("\".").
                                      toString());
    }

    // A non-empty source theme id is looked up among the registered template designs. An empty or
    // missing id leaves sourceDesign null, and the per-design overload then copies within each
    // customer design, from the source parameter to the target parameter.
    final IPortalDesignInfo sourceDesign;
    if (sourceDesignId != null &&
        sourceDesignId.length() != 0) {
      sourceDesign = templateDesignManager.getTemplateDesignInfo(sourceDesignId);
    }
    else {
      sourceDesign = null;
    }
    IPortalCssDeclarationImageParameter sourceImageParameter = null;
    IPortalCssDeclarationImageParameter targetImageParameter = null;

    // A pool parameter that is not an image parameter turns the ClassCastException into
    // UpgradeException. A missing parameter fails the same way just below.
    try {
      sourceImageParameter = (IPortalCssDeclarationImageParameter) parameterPool.getRulingParameter(
          sourceBrowser, sourceParameterId, false);
    }
    catch (ClassCastException ex) {
      throw new UpgradeException(
          new StringBuffer(128).
          append("Parameter \"").
          append(sourceParameterId).
          append("\" in browserSection \"").
          append(sourceBrowserId).
          append("\" was expected to be an image parameter but this parameter is not an image parameter.").
          toString(),
          ex);
    }
    if (sourceImageParameter == null) {
      throw new UpgradeException(new StringBuffer(128).
                                 append("Image parameter \"").
                                 append(sourceParameterId).
                                 append("\" in browser section \"").
                                 append(sourceBrowserId).
                                 append("\" is not available. This parameter should be used as source image parameter.").
                                 toString());
    }

    // The target parameter is resolved the same way. Both must exist before any design is touched.
    try {
      targetImageParameter = (IPortalCssDeclarationImageParameter) parameterPool.getRulingParameter(
          targetBrowser, targetParameterId, false);
    }
    catch (ClassCastException ex) {
      throw new UpgradeException(
          new StringBuffer(128).
          append("Parameter \"").
          append(targetParameterId).
          append("\" in browserSection \"").
          append(sourceBrowserId).
          append("\" was expected to be an image parameter but this parameter is not an image parameter.").
          toString(),
          ex);
    }
    if (targetImageParameter == null) {
      throw new UpgradeException(new StringBuffer(128).
                                 append("Image parameter \"").
                                 append(targetParameterId).
                                 append("\" in browser section \"").
                                 append(sourceBrowserId).
                                 append("\" is not available. This parameter should be used as target image parameter.").
                                 toString());
    }

    // Mark the target parameter of the upgrade document as processed (used at the end of upgrading in
    // order to identify parameters that have not been handled (processed) within the upgrade document).
    processedParameters.add(targetImageParameter);

    // Each customer design gets one copy per concrete text direction. Any runtime failure from the
    // inner call leaves both loops and reaches the catch in upgrade.
    try {
      for (int i = customerDesignsToBeUpgraded.length; --i >= 0;) {
        for (int jj = textDirections.length; --jj >= 0;) {
          // skip abstract text directions
          if (textDirections[jj].isAbstract()) {
            continue;
          }
          handleImageParameter(sourceDesign, customerDesignsToBeUpgraded[i], textDirections[jj],
                               sourceImageParameter, targetImageParameter);
        }
      }
    }
    // RuntimeException is handled above by calling function
    catch (UpgradeException ex) {
      throw ex;
    }
  }

  /**
   * Overwrite a image parameter from source design into target design
   * for a specific text direction.
   *
   * @param sourceDesign                  design information of source template design.
   * @param customerDesignToBeUpgraded    design information of customer design.
   * @param textDirection                 text direction to be processed by this method.
   * @param sourceImageParameter          image parameter of source template design.
   * @param targetImageParameter          image parameter of customer design.
   */
  private void handleImageParameter(
      IPortalDesignInfo sourceDesign, final IPortalDesignInfo customerDesignToBeUpgraded,
      final TextDirection textDirection,
      final IPortalCssDeclarationImageParameter sourceImageParameter,
      final IPortalCssDeclarationImageParameter targetImageParameter) {

    // With no source theme, the customer design is both source and target, so the image moves from
    // the source parameter to the target parameter inside that design.
    if (sourceDesign == null) {
      sourceDesign = customerDesignToBeUpgraded;
      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(
            new StringBuffer().
            append("Source design is null. Using current design \"").
            append(sourceDesign.getId()).
            append("\".").
            toString());
      }
    }

    // A missing source stream throws UpgradeException inside getImageData unless the direction is
    // right-to-left. An empty result in any other direction sets the flag and throws
    // IllegalStateException. For right-to-left the method returns and no image is written.
    final byte[] imageResource = getImageData(sourceDesign, textDirection, sourceImageParameter);

    if (imageResource == null || imageResource.length == 0) {
      // A missing image is an error, except for the RTL text direction where it is ignored.
      if (!textDirection.equals(TextDirection.RIGHT_TO_LEFT)) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(
              new StringBuffer(128).
              append("No image found in design \"").
              append(sourceDesign).
              append("\" for parameter \"").
              append(sourceImageParameter.getId()));
        }
        errorFlag.setFlag("43");
        throw new IllegalStateException(
            new StringBuffer(128).
            append("No Image resource available for parameter \"").
            append(sourceImageParameter.getId()).
            append("/").
            append(sourceImageParameter.getBrowserDescriptor().getId()).
            append("\" in design \"").
            append(sourceDesign.getId()).
            append("\".").
            toString());
      }
      return;
    }
    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(
          new StringBuffer(128).
          append("Image parameter \"").
          append(targetImageParameter.getId()).
          append("\" and corresponding image resource has been set for design \"").
          append(customerDesignToBeUpgraded.getId()).
          append("\"."));
    }

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(
          new StringBuffer(128).
          append("Processing image parameter \"").
          append(targetImageParameter.getId()).
          append("/").
          append(targetImageParameter.getBrowserDescriptor().getId()).
          append("\"."));
    }
    try {
      // The bytes are wrapped in a fresh stream for putImageResource. A RuntimeException from the
      // write is recorded in the flag, logged and rethrown.
      final InputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(imageResource));
      dataManager.putImageResource(customerDesignToBeUpgraded, textDirection, targetImageParameter, inputStream);

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(
            new StringBuffer(128).
            append("Image for image parameter \"").
            append(targetImageParameter.getId()).
            append("\" in browser section \"").
            append(targetImageParameter.getBrowserDescriptor().getId()).
            append("\" has been processed."));
      }
    }
    catch (RuntimeException ex) {
      errorFlag.setFlag(ex.getMessage());
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Exception caught while copying image for image parameter \"").
            append(targetImageParameter.getId()).
            append("\" in browser section \"").
            append(targetImageParameter.getBrowserDescriptor().getId()).
            append("\": ").
            append(ex.getMessage()),
            ex);
      }
      throw ex;
    }
  }

  /**
   * Copies the source image into memory byte by byte through buffered streams, starting from a
   * 2048-byte buffer that grows as needed. The finally block closes all three streams, and a
   * failed close throws IllegalStateException.
   */
  private byte[] getImageData(
      final IPortalDesignInfo sourceDesign, final TextDirection textDirection,
      final IPortalCssDeclarationImageParameter sourceImageParameter) {

    InputStream is = dataManager.getImageResource(sourceDesign, textDirection, sourceImageParameter);
    final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
    OutputStream os = new BufferedOutputStream(bos);

    if (is != null) {
      int byteValue;
      is = new BufferedInputStream(is);
      try {
        while ( (byteValue = is.read()) != -1) {
          os.write(byteValue);
        }
        // The flush pushes the buffered bytes into bos; without it, toByteArray could miss the
        // tail of the image.
        os.flush();
        return bos.toByteArray();
      }
      catch (IOException ex) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(
              new StringBuffer(128).
              append("IOException caught while getting image data: ").
              append(ex.getMessage()),
              ex);
        }
      }
      finally {
        try {
          is.close();
        }
        catch (IOException ioex) {
          throw new IllegalStateException("Cannot close inputStream");
        }
        try {
          bos.close();
        }
        catch (IOException ioex) {
          throw new IllegalStateException("Cannot close outputStream");
        }
        try {
          os.close();
        }
        catch (IOException ioex) {
          throw new IllegalStateException("Cannot close outputStream");
        }
      }
      // Reached only after an IOException while reading. The error has been logged and an empty
      // array is returned, which the caller treats like a missing image.
      return new byte[0];
    }
    else {
      if (textDirection.equals(TextDirection.RIGHT_TO_LEFT)) {
        logger.info(
            new StringBuffer(128).
            append("No image resource available for image parameter \"").
            append(sourceImageParameter.getId()).
            append("\" in design \"").
            append(sourceDesign.getId()).
            append("\" and for text direction \"RTL\"").
            toString());
        // A missing RTL image is tolerated; processing continues with an empty result.
        return new byte[0];
      }
      // For every direction other than right-to-left, a missing source stream is fatal and ends
      // the run.
      throw new UpgradeException(
          new StringBuffer(128).
          append("No image resource available for image parameter \"").
          append(sourceImageParameter.getId()).
          append("\" in design \"").
          append(sourceDesign.getId()).
          append("\". This image in this design should be used as source image parameter and must therefore be available.").
          toString());
    }
  }

  /**
   * Applies the value-parameter rules of one section in document order and stops after the first
   * rule that sets the flag.
   */
  private void handleValueParameters(
      final IPortalDesignInfo[] customerDesignsToBeUpgraded, final Element[] valueParameterElements,
      final IPortalDesignVersionInfo version) {

    Element valueParameterElement;
    for (int ii = 0, length = valueParameterElements.length; ii < length; ii++) {
      valueParameterElement = valueParameterElements[ii];
      handleValueParameter(customerDesignsToBeUpgraded, valueParameterElement, version);
      if (errorFlag.getFlag()) {
        break;
      }
    }
  }

  /**
   * The name and browser must be non-empty, or InvalidValueException is thrown. A failed pool
   * lookup or an absent parameter sets the flag and returns without throwing, so the caller loop
   * stops at its next flag check.
   */
  private void handleValueParameter(final IPortalDesignInfo[] customerDesignsToBeUpgraded,
                                    final Element valueParameterElement,
                                    final IPortalDesignVersionInfo versionInfo) {
    final long currentTime = System.currentTimeMillis();

    final String parameterId = UpgradeDocument60Manager.ValueParameterHandler.getName(valueParameterElement);
    final String browserId = UpgradeDocument60Manager.ValueParameterHandler.getBrowser(valueParameterElement);

    if (parameterId == null ||
        parameterId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid valueParameterId \"").
                                      append(parameterId).
                                      append("\".").
                                      toString());
    }

    if (browserId == null ||
        browserId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid browserId \"").
                                      append(browserId).
                                      append("\".").
                                      toString());
    }
    final IBrowserDescriptor browserDescriptor = getBrowserDescriptor(browserId);

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(
          new StringBuffer(64).
          append("Processing value parameter \"").
          append(parameterId).
          append("\" in browser section \"").
          append(browserDescriptor.getId()).
          append("\"."));
    }
    IPortalCssValueParameter valParam = null;
    try {
      valParam = valuePool.getRulingParameter(browserDescriptor, parameterId, false);
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Exception caught during getting value parameter from valuePool: ").
            append(ex.getMessage()),
            ex);
      }
      errorFlag.setFlag(ex.getMessage());
      return;
    }

    if (valParam == null) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Value parameter with id \"").
            append(parameterId).
            append("\" not found in browser section \"").
            append(browserDescriptor.getId()).
            append("\" in valuePool. Cannot process this value parameter."));
      }
      errorFlag.setFlag("Value parameter not in valuePool");
      return;
    }
    CssValueItem[] cssValueItems = null;
    // A rule with an empty css value list is ignored and not marked processed. That parameter is
    // later filled from the origin template like any untouched one.
    cssValueItems = UpgradeDocument60Manager.CssValueListHandler.getCssValueListItems(
        UpgradeDocument60Manager.ValueParameterHandler.getCssValueListElement(valueParameterElement));

    if (cssValueItems.length == 0) {
      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(
            new StringBuffer(128).
            append("Value parameter \"").
            append(valParam).
            append("\" does not contain upgrade descriptions.").
            append("Value parameter will not be processed by upgrade manager."));
      }
      return;
    }

    // Mark the upgrade document parameter as processed.
    processedValueParameters.add(valParam);

    // The parameter is marked processed before any design is written, then the rule is applied to
    // each design in turn.
    for (int ii = customerDesignsToBeUpgraded.length; --ii >= 0; ) {
      handleValueParameter(customerDesignsToBeUpgraded[ii], valParam, cssValueItems);
    }
  }

  /**
   * Builds the value first, then writes it unless the parameter has a non-empty default.
   * DefaultValueExistsException from the write is only logged. Any other runtime failure is
   * logged, recorded in the flag and rethrown.
   */
  private void handleValueParameter(final IPortalDesignInfo customerDesignToBeUpgraded,
                                    final IPortalCssValueParameter valParam,
                                    final CssValueItem[] cssValueItems) {
    try {
      String cssValue = null;
      try {
        cssValue = getCssValue(customerDesignToBeUpgraded, cssValueItems, valParam);
      }
      catch (RuntimeException ex) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(
              new StringBuffer(128).
              append("Unable to extract css value for value parameter \"").
              append(valParam.getId()).
              append("\" in browser section \"").
              append(valParam.getBrowserDescriptor().getId()).
              append("\" and design \"").
              append(customerDesignToBeUpgraded.getId()).
              append("\" due to: ").
              append(ex.getMessage()));
        }
        throw ex;
      }

      try {
        // The default is tested again here, so a parameter with a default is never written even if
        // the rule named it.
        if (valParam.getDefaultCssValue() != null && valParam.getDefaultCssValue().toString().length() != 0) {
          if (logger.doLog(LogLevel.INFO)) {
            logger.info(
                new StringBuffer(128).
                append("Value parameter \"").
                append(valParam.getId()).
                append("\" cannot be updated. Default value exists."));
          }
        }
        else {
          valParam.setCssValue(customerDesignToBeUpgraded, cssValue);
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(
                new StringBuffer(128).
                append("Value parameter \"").
                append(valParam.getId()).
                append("\" has been updated with value \"").
                append(cssValue).
                append("\" for design \"").
                append(customerDesignToBeUpgraded.getId()).
                append("\"."));
          }
        }
      }
      catch (DefaultValueExistsException ex) {
        if (logger.doLog(LogLevel.WARNING)) {
          logger.warning(
              new StringBuffer(128).
              append("Cannot update value parameter \"").append(valParam).
              append("\". Default value is available for this value parameter."));
        }
      }
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Exception caught while setting css value for parameter \"").
            append(valParam.getId()).
            append("\" in browserSection \"").
            append(valParam.getBrowserDescriptor().getId()),
            ex);
      }
      errorFlag.setFlag(ex.toString());
      throw ex;
    }
  }

  /**
   * Joins the items with one blank. For example, fixed '1px', fixed 'solid' and a variable item
   * resolving to '#fff' give '1px solid #fff'. Fixed items add their own text, and variable items
   * read another value parameter from the value pool.
   */
  private String getCssValue(final IPortalDesignInfo customerDesignToBeUpgraded,
                             final CssValueItem[] cssValueItems,
                             final IPortalCssValueParameter valParam) {
    final StringBuffer cssString = new StringBuffer(128);

    CssValueItem item;
    for (int ii = 0, length = cssValueItems.length; ii < length; ii++) {
      if (ii > 0 ) {
        cssString.append(ICssConstants.BLANK);
      }
      item = cssValueItems[ii];
      // type 1 denotes a fixed css value item
      if (item.getType() == CssValueItem.FIXED) {
        handleFixedCssValueItem(cssString, (FixedCssValueItem) item);
      }
      else {
        handleVariableCssValueItem(customerDesignToBeUpgraded, cssString, (VariableCssValueItem) item, valuePool);
      }
    }
    return cssString.toString();
  }

  /**
   * Reads the referenced value parameter's default and falls back to its value in the customer
   * design. An empty result throws UpgradeException, so a value rule never produces a partial
   * string.
   */
  private void handleVariableCssValueItem(final IPortalDesignInfo customerDesignToBeUpgraded,
                                          final StringBuffer cssString,
                                          final VariableCssValueItem item,
                                          final IPortalCssValueParameterPool valuePool) {
    final String browserId = item.getBrowserId();
    final String parameterId = item.getParameterId();

    if (browserId == null || browserId.length() == 0) {
      throw new InvalidValueException("Error ! No browserId provided !");
    }
    if (parameterId == null || parameterId.length() == 0) {
      throw new InvalidValueException("Error ! No parameterId provided !");
    }

    IBrowserDescriptor browser = null;
    IPortalCssValueParameter valParam = null;

    // An unknown id already throws inside getBrowserDescriptor.
    browser = getBrowserDescriptor(browserId);
    if (browser == null) {
      throw new InvalidValueException(new StringBuffer().
                                      append("No browserDescriptor available for id \"").
                                      append(browserId).
                                      append("\".").toString());
    }

    // getting value parameter
    try {
      valParam = valuePool.getRulingParameter(browser, parameterId, false);
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Exception caught while getting value parameter \"").
            append(parameterId).
            append("\" in browser section \"").
            append(browser.getId()).
            append("\": ").
            append(ex.getMessage()),
            ex);
      }
      throw new UpgradeException(
          new StringBuffer(128).
          append("Exception caught while getting value parameter \"").
          append(parameterId).
          append("\" in browser section \"").
          append(browser.getId()).
          append("\": ").
          append(ex.getMessage()).
          toString(),
          ex);
    }
    if (valParam == null) {
      throw new InvalidValueException(
          new StringBuffer(128).
          append("Value parameter \"").
          append(parameterId).
          append("\" in browser section \"").
          append(browser.getId()).
          append("\" is not contained in valuePool.").
          toString());
    }

    String cssValue = null;
    try {
      // The default wins over the design's own value. The customer design is only asked when the
      // default is null or empty.
      cssValue = valParam.getDefaultCssValue();
      if (cssValue == null || cssValue.length() == 0) {
        cssValue = valParam.getCssValue(customerDesignToBeUpgraded);
      }
    }
    catch (RuntimeException ex) {
      throw new UpgradeException(
          new StringBuffer(128).
          append("Exception caught while resolving css value for value parameter \"").
          append(valParam.getId()).
          append("\" in browser section \"").
          append(valParam.getBrowserDescriptor().getId()).
          append("\": ").
          append(ex.getMessage()).
          toString(),
          ex);
    }
    if (cssValue == null || cssValue.length() == 0) {
      throw new UpgradeException(new StringBuffer(128)
          .append("No css value available for value parameter \"")
          .append(valParam.getId()).append("\" in browser section \"")
          .append(valParam.getBrowserDescriptor().getId()).append("\".").toString());
    }
    cssString.append(cssValue);
  }

  /**
   * Applies the standard rules of one section in document order and stops after the first rule
   * that sets the flag.
   */
  private void handleParameters(
      final IPortalDesignInfo[] customerDesignsToBeUpgraded, final Element[] parameterElements,
      final IPortalDesignVersionInfo version) {
    for (int i = 0, length = parameterElements.length; i < length; i++) {

      handleParameter(customerDesignsToBeUpgraded, parameterElements[i], version);
      if (errorFlag.getFlag()) {
        break;
      }
    }
  }

  /**
   * Follows the value-rule pattern: ids must be non-empty, and lookup failures or an absent
   * parameter set the flag and return instead of throwing.
   */
  private void handleParameter(final IPortalDesignInfo[] customerDesignsToBeUpgraded,
                               final Element parameterElement,
                               final IPortalDesignVersionInfo version) {
    final long currentTime = System.currentTimeMillis();
    final String parameterId = UpgradeDocument60Manager.ParameterHandler.getName(parameterElement);
    final String browserId = UpgradeDocument60Manager.ParameterHandler.getBrowser(parameterElement);

    if (parameterId == null ||
        parameterId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid parameterId \"").
                                      append(parameterId).
                                      append("\".").
                                      toString());
    }

    if (browserId == null || browserId.length() == 0) {
      throw new InvalidValueException(new StringBuffer().
                                      append("Invalid browserId \"").
                                      append(browserId).
                                      append("\".").
                                      toString());
    }
    final IBrowserDescriptor browserDescriptor = getBrowserDescriptor(browserId);

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(
          new StringBuffer(64).
          append("Processing parameter \"").
          append(parameterId).
          append("\" in browser section \"").
          append(browserDescriptor.getId()).
          append("\"."));
    }
    IPortalCssDeclarationParameter parameter = null;
    try {
      parameter = parameterPool.getRulingParameter(browserDescriptor, parameterId, false);
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Exception caught during getting parameter from parameterPool: ").
                     append(ex.getMessage()), ex);
      }
      errorFlag.setFlag(ex.getMessage());
      return;
    }

    if (parameter == null) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Parameter with id \"").append(parameterId).
            append("\" not found in browser section \"").
            append(browserDescriptor.getId()).
            append("\" in parameterPool. Cannot process this parameter."));
      }
      errorFlag.setFlag("Parameter not in parameterPool");
      return;
    }

    CssValueItem[] cssValueItems = null;
    // A standard rule carries a single css value element, read with the plain value handler
    // instead of the list handler used for value parameters. An empty item array skips the rule
    // without marking the parameter processed.
    cssValueItems = UpgradeDocument60Manager.CssValueHandler.getCssValueItems(
        UpgradeDocument60Manager.ParameterHandler.getCssValueElement(parameterElement));

    if (cssValueItems.length == 0) {
      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(
            new StringBuffer(128).
            append("Parameter \"").
            append(parameter).
            append("\" does not contain upgrade descriptions. ").
            append("Parameter will not be processed by upgrade manager."));
      }
      return;
    }

    // Mark the upgrade document parameter as processed.
    processedParameters.add(parameter);

    // Applies the rule to each design in turn. A rethrown failure for one design stops the
    // remaining designs.
    for (int ii = customerDesignsToBeUpgraded.length; --ii >= 0; ) {
      handleParameter(customerDesignsToBeUpgraded[ii], parameter, cssValueItems);
    }
  }

  /**
   * Return mapping of browserDescriptor object for given ID.
   * @param browserId
   * @return IBrowserDescriptor browser
   * @throws InvalidValueException if no browser with this id is available.
   */
  private IBrowserDescriptor getBrowserDescriptor(final String browserId) {
    // Scans the browser array from its end. Ids are compared with equals, so a null id never
    // matches and ends in InvalidValueException.
    for (int i = browsers.length; --i >= 0; ) {
      if (browsers[i].getId().equals(browserId)) {
        return browsers[i];
      }
    }
    throw new InvalidValueException(new StringBuffer().append("BrowserId \"").append(browserId).
                                    append("\" read from upgrade document. No browser with this id available.")
                                    .toString());
  }

  /**
   * Writing is skipped when the parameter has a non-empty default or holds a reference to a value
   * parameter. The cast requires every pool parameter to be a CssDeclarationParameter.
   * DefaultValueExistsException and ConflictWithValueParameterException from the write are only
   * logged, while other runtime failures are recorded in the flag and rethrown.
   */
  private void handleParameter(final IPortalDesignInfo customerDesignToBeUpgraded,
                               final IPortalCssDeclarationParameter parameter,
                               final CssValueItem[] cssValueItems) {

    try {
      String cssValue = null;
      try {
        cssValue = getCssValue(customerDesignToBeUpgraded, cssValueItems, parameter);
      }
      catch (RuntimeException ex) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(
              new StringBuffer(128).
              append("Unable to extract css value for parameter \"").
              append(parameter.getId()).
              append("\" in browser section \"").
              append(parameter.getBrowserDescriptor().getId()).
              append("\" and design \"").
              append(customerDesignToBeUpgraded.getId()).
              append("\" due to: ").
              append(ex.getMessage()));
        }
        throw ex;
      }

      try {

        // default value found. Do not set a design specific value
        if (parameter.getDefaultCssValue() != null && parameter.getDefaultCssValue().toString().length() > 0) {
          if (logger.doLog(LogLevel.INFO)) {
            logger.info(
                new StringBuffer(128).
                append("Parameter \"").
                append(parameter.getId()).
                append("\" cannot be updated. Default value exists."));
          }
        }
        // reference found. Do not set design specific value
        else if (((CssDeclarationParameter) parameter).getReference() != null) {
          if (logger.doLog(LogLevel.INFO)) {
            logger.info(
                new StringBuffer(128).
                append("Parameter \"").
                append(parameter.getId()).
                append("\" cannot be updated. Reference to a ").
                append("value parameter exists."));
          }
        }
        else {
          parameter.setCssValue(customerDesignToBeUpgraded, cssValue);
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(
                new StringBuffer(128).
                append("Parameter \"").
                append(parameter.getId()).
                append("\" has been updated with value \"").
                append(cssValue).
                append("\" for design \"").
                append(customerDesignToBeUpgraded.getId()).
                append("\"."));
          }
        }
      }
      catch (DefaultValueExistsException ex) {
        if (logger.doLog(LogLevel.WARNING)) {
          logger.warning(
              new StringBuffer(128).
              append("Cannot update parameter \"").
              append(parameter).
              append("\". Default value is available for this parameter."));
        }
      }
      catch (ConflictWithValueParameterException ex) {
        if (logger.doLog(LogLevel.WARNING)) {
          logger.warning(
              new StringBuffer(128).
              append("Cannot update parameter \"").
              append(parameter).
              append("\". Value parameter is available for this parameter."));
        }
      }
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Exception caught while setting css value for parameter \"").
            append(parameter.getId()).
            append("\" in browserSection \"").
            append(parameter.getBrowserDescriptor().getId()),
            ex);
      }
      errorFlag.setFlag(ex.toString());
      throw ex;
    }
  }

  /**
   * Builds the css value for the target parameter from the given css value items.
   * Variable items are resolved from the default value of the referenced parameter,
   * then from its design specific value and finally from the value of the target
   * parameter in the source template design of the customer design.
   *
   * @param customerDesignToBeUpgraded
   * @param cssValueItems
   * @param targetParameter
   * @return the css value built from all items.
   */
  private String getCssValue(final IPortalDesignInfo customerDesignToBeUpgraded,
                             final CssValueItem[] cssValueItems,
                             final IPortalCssDeclarationParameter targetParameter) {
    // Items are joined with a blank even when a variable item adds nothing. For example, fixed
    // 'solid' followed by a variable item that resolves nowhere gives 'solid ' with a trailing
    // blank.
    final StringBuffer cssString = new StringBuffer(128);

    for (int ii = 0, length = cssValueItems.length; ii < length; ii++) {
      if (ii > 0) {
        cssString.append(ICssConstants.BLANK);
      }
      // type 1 denotes a fixed css value item
      if (cssValueItems[ii].getType() == CssValueItem.FIXED) {
        handleFixedCssValueItem(cssString, (FixedCssValueItem) cssValueItems[ii]);
      }
      else {
        handleVariableCssValueItem(customerDesignToBeUpgraded,
                                   cssString,
                                   (VariableCssValueItem) cssValueItems[ii],
                                   parameterPool,
                                   targetParameter);
      }
    }
    return cssString.toString();
  }

  /**
   * Fixed items are copied as they are.
   */
  private void handleFixedCssValueItem(final StringBuffer cssString, final FixedCssValueItem item) {
    cssString.append(item.getCssValue());
  }

  // Null-safe string form of a css value.
  private static String toCssString(final Object cssValue) {
    return cssValue != null ? cssValue.toString() : null;
  }

  private void handleVariableCssValueItem(final IPortalDesignInfo customerDesignToBeUpgraded,
                                          final StringBuffer cssString,
                                          final VariableCssValueItem item,
                                          final IPortalCssDeclarationParameterPool parameterPool,
                                          final IPortalCssDeclarationParameter targetParameter) {

    // A variable item names a parameter by browser id and parameter id. Both must be non-empty,
    // and the browser must be known.
    final String browserId = item.getBrowserId();
    final String parameterId = item.getParameterId();

    if (browserId == null || browserId.length() == 0) {
      throw new InvalidValueException("Error ! No browserId provided !");
    }
    if (parameterId == null || parameterId.length() == 0) {
      throw new InvalidValueException("Error ! No parameterId provided !");
    }

    final IBrowserDescriptor browser = getBrowserDescriptor(browserId);
    if (browser == null) {
      throw new InvalidValueException(new StringBuffer().
                                      append("No browserDescriptor available for id \"").
                                      append(browserId).
                                      append("\".").toString());
    }

    // getting parameter
    IPortalCssDeclarationParameter parameter = null;
    try {
      // A failed lookup is logged and wrapped into UpgradeException. A parameter missing from the
      // pool throws InvalidValueException.
      parameter = parameterPool.getRulingParameter(browser, parameterId, false);
    }
    catch (RuntimeException ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(
            new StringBuffer(128).
            append("Exception caught while getting parameter \"").
            append(parameterId).
            append("\" in browser section \"").
            append(browser.getId()).
            append("\": ").
            append(ex.getMessage()),
            ex);
      }
      throw new UpgradeException(
          new StringBuffer(128).
          append("Exception caught while getting parameter \"").
          append(parameterId).
          append("\" in browser section \"").
          append(browser.getId()).
          append("\": ").
          append(ex.getMessage()).
          toString(),
          ex);
    }
    if (parameter == null) {
      throw new InvalidValueException(
          new StringBuffer(128).
          append("Parameter \"").
          append(parameterId).
          append("\" in browser section \"").
          append(browser.getId()).
          append("\" is not contained in parameterPool.").
          toString());
    }

    String cssValue = null;
    try {
      // The third fallback reads the target parameter, not the referenced one, in the customer
      // design's origin template. Any runtime failure while resolving, including a failed cast,
      // becomes UpgradeException.
      final CssDeclarationParameter declParam = (CssDeclarationParameter) parameter;
      cssValue = toCssString(declParam.getDefaultCssValue());
      if (cssValue == null || cssValue.length() == 0) {
        cssValue = toCssString(declParam.getCssValue(customerDesignToBeUpgraded, false));
      }
      if (cssValue == null || cssValue.length() == 0) {
        cssValue = toCssString(targetParameter.getCssValue(dataManager.getDesignInfo(customerDesignToBeUpgraded.
            getSourceTemplateDesignId())));
      }
    }
    catch (RuntimeException ex) {
      throw new UpgradeException(
          new StringBuffer(128).
          append("Exception caught while resolving css value for parameter \"").
          append(parameter.getId()).
          append("\" in browser section \"").
          append(parameter.getBrowserDescriptor().getId()).
          append("\": ").
          append(ex.getMessage()).
          toString(),
          ex);
    }
    // An empty final value is only logged at INFO, without a doLog guard, and nothing is appended
    // for this item.
    if (cssValue != null && cssValue.length() > 0) {
      cssString.append(cssValue);
    }
    else {
      logger.info(new StringBuffer().
                  append("It was not possible to assign a value for parameter \"").
                  append(targetParameter.getId()).
                  append("\" and browser \"").
                  append(targetParameter.getBrowserDescriptor().getId()).
                  append("\" based on parameter \"").
                  append(parameter.getId()).
                  append("\" as it is defined in an upgrade rule.").toString());
    }
  }

  /**
   * Used in multi data manager mode. The design is saved with its version unchanged.
   */
  private void saveDesign(final IPortalDesignInfo designInfo) {
    dataManager.saveDesign(designInfo);
    if (logger.doLog(LogLevel.INFO)) {
      logger.info(
          new StringBuffer(128).
          append("Design \"").append(designInfo.getId()).
          append("\" has been saved."));
    }
  }

  /**
   * The version is stored as the string form of the pool version before saving. Later runs then
   * see the design as up to date.
   */
  private void setVersionAndSave(final IPortalDesignInfo designInfo,
                                 final IPortalDesignVersionInfo versionInfo) {
    designInfo.setVersion(versionInfo.toString());
    dataManager.saveDesign(designInfo);
    if (logger.doLog(LogLevel.INFO)) {
      logger.info(
          new StringBuffer(128).
          append("Design \"").append(designInfo.getId()).
          append("\" has been saved."));
    }
  }

  // Privates :: CSS Constants ::

  private static interface ICssConstants {
    /**
     * Separator placed between consecutive css value items by both getCssValue methods.
     */
    public static final String BLANK = " ";
    public static final String COLON = ":";
    public static final String IMPORTANT = "!important";

  }
}

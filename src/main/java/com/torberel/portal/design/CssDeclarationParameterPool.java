package com.torberel.portal.design;

import com.torberel.portal.design.browser.BrowserDescriptor;
import com.torberel.portal.design.design.Design;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.design.DesignParameter;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Cascading definition of the basic types:
 * <ul>
 * <li>CssDeclarationParameterPool = DesignDocument + CssDeclarationParameterPoolKernel + DataManager
 *  </ul>
 */
public class CssDeclarationParameterPool extends DesignDocument
  implements IPortalCssDeclarationParameterPool {
  final protected ILogger initializationLogger = LogManager.getLogger("initializationLogger");
  final protected ILogger parameterpoolLogger = LogManager.getLogger("parameterPoolLogger");

  // required components
  private final CssDeclarationParameterPoolKernel cssDeclarationParameterPoolKernel;
  private final DataManager dataManager;
 /**
  * Constructs a new <code>ParameterPool</code>, which is part of a portal
  * design.
  *
  * @param	cssDeclarationParameterPoolKernel
  * @param	dataManager
  */
 public CssDeclarationParameterPool(CssDeclarationParameterPoolKernel cssDeclarationParameterPoolKernel, DataManager dataManager) {
  // The ready state is raised once after the mandatory components are checked and once more after
  // the image parameters are initialized; a failure in between leaves it at the first step.
  super();
  // mandatory parameters
  if (cssDeclarationParameterPoolKernel == null)
   throw new IllegalArgumentException("cssDeclarationParameterPoolKernel must not be null.");
  if (dataManager == null)
   throw new IllegalArgumentException("dataManager must not be null.");
  // Both mandatory components must be checked before any state is set, because
  // initializeImageParameters below reads the kernel and the data manager.
  incrementReadyState();
  // The kernel is assigned before initializeImageParameters runs, since getAllImageParameters
  // reads its parameter container.
  this.cssDeclarationParameterPoolKernel = cssDeclarationParameterPoolKernel;
  this.dataManager = dataManager;
  //
  initializeImageParameters();
  incrementReadyState();
 }
    ///////////////////////////////////////////////////////////////////////////////////77
    /**
     * Returns all <code>ImageParameter</code>s that are defined for the
     * specified <code>BrowserDescriptor</code>.
     *
     * <p> <strong>Important:</strong> Inherited <code>ImageParameter</code>s
     * will be excluded from the result, so you have to take care of cascading
     * your self. </p>
     *
     * @param	browser
     * @return	All <code>ImageParameter</code>s for this
     *		<code>browser</code>.
     */
    private CssDeclarationPortalImageParameter[] getImageParameters(IBrowserDescriptor browser)
    {
	// Only parameters defined directly in this browser's section are scanned (fallback flag
	// false), so inherited image parameters never appear here.
	List imageParams = new ArrayList(64);
        GenericDesignParameter[] params = cssDeclarationParameterPoolKernel.getParameters(browser, false);
	for (int i = 0; i < params.length; i++) {
	    if (params[i] instanceof CssDeclarationPortalImageParameter)
		imageParams.add(params[i]);
	}

	CssDeclarationPortalImageParameter[] result =
	    new CssDeclarationPortalImageParameter[imageParams.size()];
	imageParams.toArray(result);
	return result;
    }

    /**
     * ToDo: This method is ugly because it uses getImageParameters(...) in a
     * very inefficient way. Should be optimized.
     *
     * @return	All <code>ImageParameter</code>s of this
     *		<code>ParameterPool</code>.
     */
    private CssDeclarationPortalImageParameter[] getAllImageParameters() {
	// The result is one pass over every browser section, each contributing only its own image
	// parameters, so an id defined in several sections appears once per section.
	List imageParams = new ArrayList(256);

	IBrowserDescriptor[] browsers =
	    getParameterContainer().getBrowserDescriptors();
	for (int i = 0; i < browsers.length; i++) {
	    CssDeclarationPortalImageParameter[] imageP =
		getImageParameters(browsers[i]);
	    for (int j = 0; j < imageP.length; j++)
		imageParams.add(imageP[j]);
	}

	CssDeclarationPortalImageParameter[] result =
	    new CssDeclarationPortalImageParameter[imageParams.size()];
	imageParams.toArray(result);
	return result;
    }

    /**
     * Returns an <code>ImageParameter</code> which holds the
     * <code>path</code> as its css value.
     *
     * @param	path	The path to the image mapped to the
     *				<code>ImageParameter</code> that will be
     *				returned.
     * @return	The <code>ImageParameter</code> corresponding to the
     *		<code>path</code>, <code>null</code> if the
     *		corresponding <code>ImageParameter</code> does not exist.
     */
    public CssDeclarationPortalImageParameter getImageParameterForPath(String path) {
	CssDeclarationPortalImageParameter[] iParams =
	    getAllImageParameters();
	// The scan runs backwards, so when several sections hold the same css value, the match from
	// the last-listed section wins. A null path makes equals return false for every entry, so null
	// is returned; a parameter whose css value is null would throw instead.
	for (int i = iParams.length; --i >= 0; ) {
	    if (iParams[i].getCssValue().equals(path))
		return iParams[i];
	}
	return null;
    }

    /**
     * Initializes the <code>ImageParameter</code>s by placing the objects
     * implementing the corresponding <code>DesignPart</code>s at them,
     * according to their externalized designpart id.
     */
    private final void initializeImageParameters() {
	// Every image parameter of every section gets its own lookup, so the same designpart id may be
	// resolved several times.
	CssDeclarationPortalImageParameter[] imageParams = getAllImageParameters();
	for (int i = 0; i < imageParams.length; i++) {
	    String designpartId = imageParams[i].getDesignpartId();
	    // A null or empty designpart id marks a common image parameter; it is only logged and is
	    // left without designpart info.
	    if (designpartId != null && designpartId.length() > 0) {
		IPortalDesignPartInfo designpartInfo =
		    dataManager.getDesignpartManager().getDesignPartInfo(designpartId);
		// An unknown designpart id is only logged as a warning; the parameter stays unlinked and
		// construction goes on.
		if (designpartInfo != null) {
		    if (parameterpoolLogger.doLog(LogLevel.DEBUG))
			parameterpoolLogger.debug((new StringBuffer(128)).append("Setting designpart \"").append(designpartInfo.getId()).append("\" for parameter \"").append(imageParams[i].getId()).append("\"."));
		    imageParams[i].setDesignpartInfo(designpartInfo);
		} else {
		    if (initializationLogger.doLog(LogLevel.WARNING))
			initializationLogger.warning((new StringBuffer(128)).append("ImageParameter \"").append(imageParams[i].getId()).append("\" holds reference to designpart \"").append(imageParams[i].getDesignpartId()).append("\" which doesn't exist."));
		}
	    } else {
		if (initializationLogger.doLog(LogLevel.INFO))
		    initializationLogger.info((new StringBuffer(128)).append("ImageParameter \"").append(imageParams[i].getId()).append("\". does not belong to any designpart. This parametes will be considered as common image parameter."));
	    }
	}
    }
    ///////////////////////////////////////////////////////////////////////////////////77
    /**
     * Adds an <code>ImageParameter</code> to this
     * <code>ParameterPool</code>.
     *
     * @param	browser			The <code>BrowserDescriptor</code> of
     *					this <code>ImageParameter</code>.
     * @param	parameterId		The externalized id of this
     *					<code>ImageParameter</code>.
     * @param	designpartId		The externalized designpart id of the
     *					<code>DesignPart</code> that is associated
     *					with this <code>ImageParameter</code>.
     * @param	imageCssProperty		The <code>CSS Property</code> of this
     *					<code>ImageParameter</code>.
     * @return	The added <code>ImageParameter</code>.
     */
    public IPortalCssDeclarationImageParameter addImageParameter(IBrowserDescriptor browser, String parameterId, String designpartId, ImageCssProperty imageCssProperty) {
	// short positions
	final IdManager lIdManager = dataManager.getIdManager();

	// the new ImageParameter object
	final String internalId = lIdManager.determineInternalId(parameterId);
	// The parameter is built with an internal id derived from the external one, then added to the
	// container and read back through the kernel, so the returned object is whatever the container
	// stores for that browser and id.
	final CssDeclarationParameter newParam =
	    CssDeclarationParameter.createCssDeclarationImageParameter(parameterId, internalId, browser, designpartId, dataManager, imageCssProperty);

	// add parameter to ParameterPool
	getParameterContainer().addParameter(newParam);

	// The lookup ignores fallback sections, so only a parameter stored in this exact browser
	// section is returned.
	return (IPortalCssDeclarationImageParameter) cssDeclarationParameterPoolKernel.getParameter(browser, parameterId, false);
    }



    ////////////////////////////////////////////////////////////////////////
    /**
     * Adds a new <code>TextParameter</code> to this
     * <code>ParameterPool</code> for the specified
     * <code>BrowserDescriptor</code>.
     */
    public IPortalCssDeclarationParameter addParameter(IBrowserDescriptor browser, String parameterId) {
	// The check has an empty body, so the deprecation warning below is written whatever the log
	// level.
	if(LogManager.getLogger().doLog(LogLevel.WARNING)){
	}
        LogManager.getLogger().warning("addParameter(browser, id) is deprecated. Use "+
                "addParameter(browsre, id, cssProperty) instead");
        // The literal "dummy css property" is passed as the css property.
        return addParameter(browser,parameterId,"dummy css property");
    }//addParameter

    public IPortalCssDeclarationParameter addParameter(IBrowserDescriptor browser, String parameterId, String cssProperty) {
        // Sequence rewiring, design updates and insertion all run under the container's lock, so
        // no other caller using the same lock sees a half-added parameter.
        synchronized (getParameterContainer()) {
            setModified();

            // short positions
            final IdManager lIdManager = dataManager.getIdManager();

            final String internalId = lIdManager.determineInternalId(parameterId);
            final CssDeclarationParameter newParam =  CssDeclarationParameter.createCssDeclarationTextParameter(parameterId, internalId, browser, dataManager, cssProperty);

            // Check if same parameter exists in the fallback sections and if it is referenced by a sequence
            // if YES, update the references to the new parameter
            if (browser.getFallbackBrowser() != null) {
                // Looked up with fallback included, this finds the closest less specific
                // definition of the same id, which sequences of this browser may point at now.
                final CssDeclarationParameter oldParam = getParameter(browser.getFallbackBrowser(), parameterId, true);
                if (oldParam != null) {
                    if (parameterpoolLogger.doLog(LogLevel.DEBUG))
                        parameterpoolLogger.debug((new StringBuffer(128)).append("Parameter exists in less specific sections ").append(oldParam.getId()).append("/").append(oldParam.getBrowserDescriptor().getId()).append("\"."));
                    final IPortalCssDeclarationSequence[] seq = oldParam.getAllReferencingSequences();
                    if (seq.length == 0 && parameterpoolLogger.doLog(LogLevel.DEBUG))
                        parameterpoolLogger.debug("Less specific parameter is not used by sequences.");
                    for (int i = seq.length; --i >= 0; ) {
                        if (parameterpoolLogger.doLog(LogLevel.DEBUG))
                            parameterpoolLogger.debug((new StringBuffer(128)).append("Checking sequence ").append(seq[i].getId()).append("/").append(seq[i].getBrowserDescriptor().getId()).append("/").append(seq[i].getDesignpart().getDesignpartInfo().getId()));
                        // Only sequences belonging to exactly this browser, compared by identity,
                        // are rewired; sequences of other browsers keep the inherited parameter.
                        if (seq[i].getBrowserDescriptor() == browser) {
                            final IPortalCssDeclaration[] decls = seq[i].getDeclarations();
                            for (int j = decls.length; --j >= 0; ) {
                                // only parameter declarations (type 2) are replaced; parameters
                                // referenced by a style's value are not considered
                                if (decls[j].getType() != IPortalCssDeclaration.PORTAL_CSS_DESIGN_PARAMETER) {
                                    continue;
                                }
                                if (!((IPortalCssDeclarationParameter) decls[j]).getId().equals(parameterId))
                                    continue;
                                // The old declaration is removed at index j and the new one is put
                                // back at the same index, keeping the declaration order. The
                                // backward scan keeps lower indexes stable while the list changes.
                                seq[i].deleteCssDeclaration(j);
                                seq[i].add(newParam, j);
                                if (parameterpoolLogger.doLog(LogLevel.DEBUG))
                                    parameterpoolLogger.debug((new StringBuffer(128)).append("Less specific parameter replaced in sequence \"").append(seq[i].getId()).append("/").append(seq[i].getBrowserDescriptor().getId()).append("\"."));
                                // Only the last matching declaration in a sequence is replaced;
                                // any other matches stay as they are.
                                break;
                            }
                        }
                    }
                } // end of ------------------ oldPar could be found<----------------
                else {
                    if (parameterpoolLogger.doLog(LogLevel.DEBUG))
                        parameterpoolLogger.debug("Parameter does not exist in a less specific section.");
                }
            }

            //create one "DesignParameter" for every "Design"
            //(from DesignManager)
            final String[] designIds = getDesignManager().getAvailableDesigns();
            // Every available design is loaded before the parameter is inserted, so a failing
            // design lookup happens before the container is changed.
            final Design[] designs = new Design[designIds.length];
            for (int i = designIds.length; --i >= 0; ) {
                designs[i] = (Design) getDesignManager().getDesign(getDesignManager().getDesignInfo(designIds[i]));
            }

            // Now it is time to insert the new CSSDeclarationParameter
            // into the ParameterPool..
            // (don't forget to create instances of type "DesignParameter"
            //and put them to the corresponding Designs (from DesignManager))
            getParameterContainer().addParameter(newParam);
            for (int i = 0; i < designs.length; i++) {
                // Each design gets its own DesignParameter for this browser and id. The cast needs
                // a concrete BrowserDescriptor.
                designs[i].addParameter(DesignManager.createDesignParameter((BrowserDescriptor) browser, parameterId, designs[i]));
            }

        } //sync
        // The return value is read outside the lock, so it shows whatever the container holds at
        // that moment.
        return cssDeclarationParameterPoolKernel.getParameter(browser, parameterId, false);
    } //addParameter


    /**
     * Deletes a <code>CSSDeclarationParameter</code> from this
     * <code>ParameterPool</code>. If the Parameter is referenced by the internal structur(sequences) the
     * referencing parameter will be replaced by the less specific Parameter.
     *
     * @return	<code>true</code> on success
     * @throws ExistingReferenceException if there are references to the parameter that is about to be deleted and
     *         there is no less specific parameter in the fallback-chain of the specified parameter.
     */
    public boolean deleteParameter(IPortalCssDeclarationParameter p) {
	if (p == null)
	    throw new IllegalArgumentException("Parameter p was null.");

	// The whole delete runs under the container lock, the same lock addParameter uses.
	synchronized (getParameterContainer()) {
        final IBrowserDescriptor browser = p.getBrowserDescriptor();
	    // A parameter without a fallback browser has no replacement, so it can only be deleted
	    // while no sequence references it.
	    IBrowserDescriptor fallbackbrowser = browser.getFallbackBrowser();
	    CssDeclarationParameter replacingParameter = null;
        if (fallbackbrowser != null) {
		replacingParameter =
		    getParameter(fallbackbrowser, p.getId(), true);

		if (parameterpoolLogger.doLog(LogLevel.DEBUG) && replacingParameter != null)
		    parameterpoolLogger.debug((new StringBuffer(128)).append("Less specific parameter found: ").append(replacingParameter.getId()).append("/").append(replacingParameter.getBrowserDescriptor().getId()).append("\"."));
	    }
		final IPortalCssDeclarationSequence[] seq = p.getAllReferencingSequences();
	    // Referencing sequences with no less specific parameter to take their place make the
	    // delete fail before anything has been changed.
	    if (seq.length != 0 && replacingParameter == null)
            throw new ExistingReferenceException("There are references to parameter \"" + p.getId() + "\". " + "No less specific parameter with same id is available. " + "Unable to delete parameter.");
        setModified();
        if (replacingParameter != null) {
            //Looking in Sequence if the "Reference" is gone.
		    if (seq.length == 0 && parameterpoolLogger.doLog(LogLevel.DEBUG))
			parameterpoolLogger.debug((new StringBuffer(128)).append("Parameter \"").append(p.getId()).append("/").append(p.getBrowserDescriptor().getId()).append("\" is not used by sequences."));
		    // Unlike addParameter, sequences of every browser that reference p are rewired here,
		    // not only those of p's own browser.
		    for (int i = seq.length; --i >= 0; ) {
			final IPortalCssDeclaration[] decls = seq[i].getDeclarations();
			if (parameterpoolLogger.doLog(LogLevel.DEBUG))
			    parameterpoolLogger.debug((new StringBuffer(128)).append("Checking sequence \"").append(seq[i].getId()).append("/").append(seq[i].getDesignpart().getDesignpartInfo().getId()).append("/").append(seq[i].getBrowserDescriptor().getId()).append("\"."));
			for (int j = decls.length; --j >= 0; ) {

			    if (decls[j].getType() != IPortalCssDeclaration.PORTAL_CSS_DESIGN_PARAMETER)
				continue;

			    if (!((IPortalCssDeclarationParameter) decls[j]).getId().equals(p.getId()))
				continue;

			    //going to replace the deleted reference with the
			    //less specific one.
			    seq[i].deleteCssDeclaration(decls[j]);

			    // The replacement goes in at the index of the removed declaration, so the order of
			    // declarations is kept.
			    seq[i].add(replacingParameter, j);

			    if (parameterpoolLogger.doLog(LogLevel.DEBUG))
				parameterpoolLogger.debug((new StringBuffer(128)).append("Parameter \"").append(p.getId()).append("/").append(p.getBrowserDescriptor().getId()).append("\" has been replaced by parameter \"").append(replacingParameter.getId()).append("/").append(replacingParameter.getBrowserDescriptor().getId()).append("\" in sequence \"").append(seq[i].getId()).append("/").append(seq[i].getDesignpart().getDesignpartInfo().getId()).append("/").append(seq[i].getBrowserDescriptor().getId()).append("\"."));
			    break;
			}
		    }
		}
	    //each design has designparameters under some sections,
	    //delete the corresponding designparameter of each design if
	    //present!
        final String[] designIds = getDesignManager().getAvailableDesigns();
	    for (int i = 0; i < designIds.length; i++) {
		final Design d = (Design) getDesignManager().getDesign(getDesignManager().getDesignInfo(designIds[i]));
		// Designs without a matching design parameter are skipped; the other designs lose theirs
		// before p leaves the container.
		final DesignParameter dParam = d.getParameter(p, false);

		if (dParam != null) {
		    if (parameterpoolLogger.doLog(LogLevel.DEBUG))
			parameterpoolLogger.debug((new StringBuffer(128)).append("Deleting corresponding designparameter \"").append(dParam.getId()).append("/").append(dParam.getBrowserDescriptor().getId()).append("/").append(dParam.getDesign().getDesignInfo().getId()).append("\"."));
		    d.deleteParameter(dParam);
		}
	    } // end for-cycle

	    /////////////////////////////
	    //all referencing are gone, so we can (at least) delete
	    //the Parameter from the parameterpool!
	    getParameterContainer().deleteParameter((CssDeclarationParameter) p);
	    if (parameterpoolLogger.doLog(LogLevel.DEBUG))
		parameterpoolLogger.debug((new StringBuffer(128)).append("Parameter \"").append(p.getId()).append("/").append(p.getBrowserDescriptor().getId()).append("\" deleted from parameterPool."));
	    ////////////////////////////////////////////
	    //If the parameter is not defined in another section,
	    //its description and name are deleted as well.
	    CssDeclarationParameter[] allParams = cssDeclarationParameterPoolKernel.getAllParameters();
	    int cntAllParams = allParams.length;
	    boolean fParamFound = false;
	    for (int ii=0; ii<cntAllParams; ii++) {
		// Another definition is one with the same id in a section whose browser id differs; p
		// itself was already removed from the container.
		if (Objects.equals(allParams[ii].getId(), ((CssDeclarationParameter)p).getId()) && (!allParams[ii].getBrowserDescriptor().getId().equals(((CssDeclarationParameter)p).getBrowserDescriptor().getId()))) {
		    fParamFound = true;
		    break;
		}
	    }
	    // The description and name are shared by the id, so they are dropped only when no other
	    // section still defines it.
	    if (!fParamFound) {
		((CssDeclarationParameter)p).deleteDescription();
		((CssDeclarationParameter)p).deleteName();
	    }
	    return true;
	} //sync
    }//deleteParameter


    public IPortalCssDeclarationParameter[] getCascade(IPortalCssDeclarationParameter p) {
	// The list starts with the given parameter, followed by each less specific definition along
	// the fallback chain.
	final List dpds = getCascade((CssDeclarationParameter)p, new ArrayList(8));

	final IPortalCssDeclarationParameter[] result =
	    new IPortalCssDeclarationParameter[dpds.size()];
	for (int i = 0; i < dpds.size(); i++)
	    result[i] = (CssDeclarationParameter) dpds.get(i);

	return result;
    }

    /**
     * Returns the cascade for the specified
     * <code>CssDeclarationParameter</code>.
     *
     * @return The cascade of <code>CssDeclarationParameter</code>s, may
     *		contain only one element!
     * @see #getCascade
     */
    private List getCascade(CssDeclarationParameter dpd, List result) {
	if (dpd == null)
	    throw new IllegalArgumentException("dpd must not be null");

	result.add(dpd);
	// Each step looks up the fallback browser with fallback included, so sections that lack the id
	// are skipped. If the chain reaches a null parameter, the cascade ends.
	IBrowserDescriptor browser = dpd.getBrowserDescriptor().getFallbackBrowser();
	if (browser != null) {
	    CssDeclarationParameter next =
		cssDeclarationParameterPoolKernel.getParameter((BrowserDescriptor)browser, dpd.getId(), true);
	    if (next != null)
		getCascade(next, result);
	}
	return result;
    }
    /////////////////////////////////////////////////////////////////////////////////////////

    public IPortalCssDeclarationParameter[] getParameters(String id) {
        // One entry per section defining the id, with no inheritance; an id that is nowhere
        // defined gives an empty array.
        final IBrowserDescriptor[] browsers = getParameterContainer().getBrowserDescriptors();
	final List params = new ArrayList(browsers.length);

	for (int i = 0; i < browsers.length; i++) {
            final CssDeclarationParameter p = cssDeclarationParameterPoolKernel.getParameter(browsers[i], id, false);
	    if (p != null)
		params.add(p);
	}
	final IPortalCssDeclarationParameter[] result =
	    new IPortalCssDeclarationParameter[params.size()];
	params.toArray(result);
	return result;
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    // inherited methods
    public IPortalCssDeclarationParameter getRulingParameter(IBrowserDescriptor browserDescriptor, String parameterId, boolean includeFallbackSection) {
        // This returns the kernel result unchanged; null comes back when no section matches.
        final CssDeclarationParameter parameter = cssDeclarationParameterPoolKernel.getParameter((BrowserDescriptor) browserDescriptor, parameterId, includeFallbackSection);

        return parameter != null ? parameter : null;
    }

    public IPortalCssDeclarationParameter[] getRulingParameters(IBrowserDescriptor browser, boolean includeFallbackSection) {
        GenericDesignParameter[] parameters = cssDeclarationParameterPoolKernel.getParameters((BrowserDescriptor) browser, includeFallbackSection);
        CssDeclarationParameter[] result = new CssDeclarationParameter[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            result[i] = (CssDeclarationParameter) parameters[i];
        return result;
    }// end of getRulingParameters(IBrowserDescriptor browser, boolean includeFallbackSection)

   public void setVersion(String versionString)
   ///////////////setVersion
		{
			// The in-house check runs first, so on customer side the version is left unchanged.
			setModified();
			cssDeclarationParameterPoolKernel.setVersion(versionString);
		} // end of setVersion(String versionString)


   public IPortalDesignVersionInfo getVersion()
   {
			return  cssDeclarationParameterPoolKernel.getVersion();
   } // end of getVersion()


    /////////////////////////////////////////////////////////////////////////////////////////
    // Perfect-forwarder inline methods
    DesignManager getDesignManager() {return dataManager.getDesignManager();}
    public BrowserSection[] getBrowserSections()                      {return cssDeclarationParameterPoolKernel.getBrowserSections();}
    public BrowserSection getBrowserSection(IBrowserDescriptor browser){ return cssDeclarationParameterPoolKernel.getBrowserSection(browser); }
    public void deleteBrowserSection(IBrowserDescriptor browser)      {cssDeclarationParameterPoolKernel.deleteBrowserSection(browser); }

    public CssDeclarationParameter[] getAllParameters()                           {return cssDeclarationParameterPoolKernel.getAllParameters();}

    public CssDeclarationParameter[] getParameters(IBrowserDescriptor browserDescriptor, boolean includeFallbackSection)
    {
        return cssDeclarationParameterPoolKernel.getParameters(browserDescriptor, includeFallbackSection);
    }

    public CssDeclarationParameter getParameter(IBrowserDescriptor browserDescriptor, String parameterId, boolean includeFallbackSection)
    {
        return cssDeclarationParameterPoolKernel.getParameter( browserDescriptor,  parameterId,  includeFallbackSection);
    }
    private ParameterContainer getParameterContainer() { return cssDeclarationParameterPoolKernel.getParameterContainer(); }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Sets the <code>modified</code> state of this
     * <code>ParameterPool</code> to <code>true</code>.
     *
     * <p> The <code>ParameterPool</code> cannot be modified on customer
     * side; an <code>IllegalStateException</code> is thrown there. </p>
     */
    protected void setModified() {
	// Every mutator in this class ends up here; outside in-house mode modification is refused.
	if (!Configuration.getInstance().getInhouse())
        throw new IllegalStateException("ParameterPool cannot be modified on customer side.");
        super.setModified();
    }
}

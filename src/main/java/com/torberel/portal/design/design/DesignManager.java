/*
 * Keeps a map from design info to design object, seeded at construction with one null-valued key
 * per design id the marshaller reports, and loads a design from the persistency layer the first
 * time getDesign asks for it. In that map a key with a null value means the design is known but
 * not loaded, and a non-null value is the cached design. Lookups, copies, reloads, saves and
 * browser changes all read or update that map, while stored data, locks and info writes go through
 * the marshaller created in the constructor. copyDesign clones a template's sections, values and
 * images into a new design. reloadDesign rereads a design and pushes changed values into the
 * shared parameter pools.
 */
package com.torberel.portal.design.design;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.DefaultValueExistsException;
import com.torberel.portal.design.DesignAlreadyExistsException;
import com.torberel.portal.design.DesignInfoNotFoundException;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameterPool;
import com.torberel.portal.design.IPortalCssValue;
import com.torberel.portal.design.IPortalCssValueItem;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalCssValueParameterPool;
import com.torberel.portal.design.IPortalDesign;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.InvalidDesignIdException;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.images.ImageManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.marshaller.MarshallerException;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.persistency.IDesignPersistencyManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * Controlling class for handling PortalDesign objects.
 */
public class DesignManager {
	// - members	
	/**
	 * Logging instance
	 */
	final private ILogger 	logger = LogManager.getLogger ("designManagerLogger");
	
     /**
	* Cache of designs keyed by their design info; a null value means the design has not been loaded yet.
	*/
	private final Map	designs = new HashMap(32);

	/**
	* marshals designs into designTables.
	*/
	private IDesignMarshaller	designMarshaller;

    /**
     * Reference to the design data manager.
     */
    private final IPortalDesignDataManager dataManager;
    
    /**
     * Only copyDesign uses this, to read each image resource of the template design and store it
     * under the new design's info.
     */
    private final ImageManager imageManager;
	
	// -- constructor
/**
 * Constructor for DesignManager.
 */
public DesignManager (IDesignPersistencyManager persistencyManager, IBrowserDescriptorHandler browsers, IPortalDesignDataManager dataManager, ImageManager imageManager){
    // All four collaborators are checked before any field is assigned, so a null argument fails
    // with IllegalArgumentException before the marshaller is created or any design info is read.
    if ( persistencyManager == null ) {
        throw new IllegalArgumentException("persistencyManager must not be null.");
    }
    if (browsers == null ) {
        throw new IllegalArgumentException("browsers must not be null" );
    }
    if ( dataManager == null ) {
        throw new IllegalArgumentException("dataManager must not be null.");
    }
    if ( imageManager == null ){
        throw new IllegalArgumentException("imageManager must not be null.");
    }
    this.dataManager = dataManager;
    this.imageManager = imageManager;
	try {
		// The marshaller is built from the persistency manager and browser handler; every later
		// read or write of stored designs, design infos and locks in this class goes through it.
		designMarshaller = DesignMarshallerFactory.getDesignMarshaller (persistencyManager, browsers);
		
		// check if designMarshaller is available.
		if (designMarshaller == null){
			throw new IllegalStateException ("DesignMarshaller is not available.");
		}
		
		// Only design infos are registered at startup; each design stays null in the map until
		// getDesign loads it, so construction costs one info read per stored id.
		final String[] designIds = designMarshaller.getAvailableDesigns ();
		
		// insert designinfos into the designManager.
		for ( int i = 0, length = designIds.length; i < length; ++i ){
			// insertDesignInfo ignores an info that is already a key, so a repeated id adds no
			// second entry when its infos compare equal.
			insertDesignInfo (designMarshaller.getDesignInfo(designIds[i]));
		}
        
        // The consistency pass below only writes log lines; no design info is changed, removed or
        // rejected, whatever it finds.
        IPortalDesignInfo[] designInfos = getAvailableDesignInfos();
        // check SAP template designs. Write warning to log file if inconsistency is detected.
        int i = designInfos.length;
        // Walks the snapshot backwards from the last index; order does not matter because each
        // info is checked on its own.
        while ( --i >= 0 ) {
            // A design whose isSapTemplate is true must name itself as its source template; for
            // example a template "a" whose source id is "b" produces a warning.
            if ( designInfos[i].isSapTemplate() ){
                if ( !designInfos[i].getSourceTemplateDesignId().equals( designInfos[i].getId() ) ){
                    logger.warning( new StringBuffer().append( "Template design \"" ).append( designInfos[i].getId() )
                                        .append( "\" has wrong source template designId \"" )
                                        .append( designInfos[i].getSourceTemplateDesignId() ).append( "\"." )
                                        .toString() );
                }
                // This debug line is written whenever debug logging is on, whether or not the
                // warning above was written.
                if ( logger.doLog( LogLevel.DEBUG )) {
                    logger.debug( new StringBuffer().append( "Design \"" ).append( designInfos[i].getId() )
                                      .append( "\" is template design and reports correct source template designId \"" )
                                      .append( designInfos[i].getSourceTemplateDesignId() ).append( "\"." ).toString() );
                }
            }
            else {
                // For any other design the source template id is resolved through getDesignInfo
                // with persistence search on, matching ignoring case, so an id not yet registered
                // may be read from the marshaller and added to the map as a null-valued key.
                try {
                    final IPortalDesignInfo templateDesignInfo
                        = getDesignInfo( designInfos[i].getSourceTemplateDesignId() );
                    // Null means neither the registered keys nor the persistency layer know the
                    // source template id.
                    if ( templateDesignInfo == null ){
                        logger.warning( new StringBuffer().append( "Invalid source template design \"" )
                                            .append( designInfos[i].getSourceTemplateDesignId() ).append( "\" found for design \"" )
                                            .append( designInfos[i].getId() ).append( "\". The source template design does not exist." )
                                            .toString() );
                    }
                    else if ( !templateDesignInfo.isSapTemplate() ){
                        // The named source template exists but does not report itself as a
                        // template.
                        logger.warning( new StringBuffer().append( "Invalid source template design \"" )
                                            .append( designInfos[i].getSourceTemplateDesignId() ).append( "\" found for design \"" )
                                            .append( designInfos[i].getId() )
                                            .append( "\". The source template design is not a sap template design." )
                                            .toString() );
                    }
                    else if ( logger.doLog( LogLevel.DEBUG )) {
                        logger.debug( new StringBuffer().append( "Design \"" ).append( designInfos[i].getId() )
                                          .append( "\" reports available template design \"" ).append( designInfos[i].getSourceTemplateDesignId() )
                                          .append( "\"." ).toString() );
                    }
                }
                catch ( DesignInfoNotFoundException ex ) {
                    // A lookup failure is logged the same way as a null result, so it never aborts
                    // construction.
                    logger.warning( new StringBuffer().append( "Invalid source template design \"" )
                                        .append( designInfos[i].getSourceTemplateDesignId() ).append( "\" found for design \"" )
                                        .append( designInfos[i].getId() ).append( "\". The source template design does not exist." )
                                        .toString() );
                }
            }
        }
	}
	catch ( MarshallerException ex ){
		// A marshaller failure is logged as fatal and rethrown unchanged, so construction fails
		// and no manager is returned.
		this.logger.fatalError("Exception caught during initializing DesignManager: " + ex.getMessage(), ex);
		throw ex;
	}

	
}

    /**
     * Factory method for creating design parameters.
     */
    public static DesignParameter createDesignParameter( final IBrowserDescriptor browser, final String id,
                                                          final Design design ){
        // Every parameter built in copyDesign comes from here, bound to the given design and
        // browser, with the id passed through as given.
        return new DesignParameter( browser, id, design );
    }

/**
* Returns a IPortalDesign object for IPortalRenderSystem. For performance reasons the data
* must be avaliable before the renderSystem begins with his rendering process. 
* This Method checks if the design is already cached; if not, it is loaded
* from the persistency layer.
*
* @param designInfo describes the requested design
* @return IPortalDesign the loaded Designdata
*/
public synchronized IPortalDesign getDesign (final IPortalDesignInfo designInfo){
	IPortalDesign result = null;

	// check if no design is requested.
	if (designInfo == null){
		// A null info gives null rather than an exception; every non-null path below either
		// returns a design or throws.
		return result;
	}
    if (LogManager.getLogLevel() == LogLevel.DEBUG) {
        logger.debug(new StringBuffer(128).append("Request for design \"")
                            .append(designInfo.getId()).append("\" received."));
    }

    // check if designInfo is known by designManager.
    if (designs.keySet().contains(designInfo) == false){
		// Only registered infos can be loaded; matching uses the key's equals and hashCode, unlike
		// getDesignInfo(String), which compares ids ignoring case. An unregistered info is not
		// read from storage.
		throw new PortalDesignException (new StringBuffer(128).append ("DesignInfo \"")
									.append (designInfo.getId())
									.append ("\" is not known by design manager.").toString());
	}

    // get Design object of cache
	result = (Design) this.designs.get (designInfo);



	// A null map value marks a known but unloaded design; the first request reads it, runs the
	// default value consistency check and caches it, so later requests return the same instance
	// without reading storage again.
	if (result == null){
		// Get Design (if any) from persistencyLayer.
		result = designMarshaller.getDesign (designInfo);

		if (result == null){
			// in this case there is something wrong since designInfos have already been inserted
			// into designManager. Log fatal error and throw exception.
			logger.fatalError(new StringBuffer(128).append("Design \"")
								  .append(designInfo.getId()).append("\" could not be found in cache and in persistency layer."));
			throw new PortalDesignException ("Design \"" + designInfo.getId()
							 + "\" could not be found in cache and in persistency layer.");
		}
        if (LogManager.getLogLevel() == LogLevel.DEBUG) {
            logger.debug(new StringBuffer(128).append("Design \"")
                                .append(designInfo.getId()).append("\" has been found in persistency layer."));
        }

        // make design data consistent
        final DefaultValueDesignSpecificValueConsistencyCheck defaultValueConsistencyCheck
            = new DefaultValueDesignSpecificValueConsistencyCheck( dataManager );
        // The check runs before the design is put into the cache, and the method is synchronized,
        // so no caller can obtain this design before it has been checked.
        defaultValueConsistencyCheck.check( (Design) result );
        insertDesign( result ); // will make unconditioned put, because design doesn't
                                // exist in cache
	}
    else if ( LogManager.getLogLevel() == LogLevel.DEBUG ) {
        logger.debug( new StringBuffer(128).append("Design \"").append(designInfo.getId())
                           .append("\" has been found in cache.") );
    }
	return result;
}

	/**
	 * Rereads the info for the same id from the marshaller and copies name, version, visibility
	 * and default flag into the given object in place, so every holder of that instance sees the
	 * new values. Nothing changes when the marshaller returns null.
	 */
	public void updateDesignInfoAttributes (final IPortalDesignInfo designInfo){
		final IPortalDesignInfo interimDesignInfo
			= this.designMarshaller.getDesignInfo (designInfo.getId());
		if (interimDesignInfo == null){
			return;
		}
		designInfo.setName (interimDesignInfo.getName());
		// The version is passed on as its string form, which is what setVersion accepts here.
		designInfo.setVersion (interimDesignInfo.getVersion().toString());
		designInfo.setVisibility (interimDesignInfo.isVisible());
		designInfo.setDefault (interimDesignInfo.isDefault());

		if (this.logger.doLog (LogLevel.INFO)){
			this.logger.info (new StringBuffer()
				.append("DesignInfo has been reread from peristency layer. Version: ")
				.append (designInfo.getVersion()).toString());
		}
	}

    /**
     * Same as the two-argument form with persistence search on, so an unknown id may be read from
     * storage and registered as a new key.
     */
    public DesignInfo getDesignInfo(String designId) {
        return getDesignInfo( designId, true );
    }
    
    /**
     * Scans the registered keys in a linear loop and returns the first whose id equals designId
     * ignoring case; for example "MyDesign" finds a key with id "mydesign". If none matches and
     * searchInPersistence is true, the marshaller is asked, but only for ids persistent for the
     * preferred server type. Returns null when nothing is found.
     */
    public DesignInfo getDesignInfo(String designId, boolean searchInPersistence) {
        if (LogManager.getLogLevel()==LogLevel.DEBUG) {
            logger.debug (new StringBuffer(128)
                              .append("Request for designinfo \"")
                              .append(designId).append("\" received."));
        }
        Iterator it = this.designs.keySet().iterator();
        DesignInfo currentDesignInfo;
        while (it.hasNext()) {
            // Every key must be a DesignInfo, since each one is cast before its id is compared.
            currentDesignInfo = (DesignInfo)(it.next());
            if (currentDesignInfo.getId().equalsIgnoreCase(designId)) {
                if (logger.doLog(LogLevel.DEBUG)) {
                    logger.debug(new StringBuffer(128).append("DesignInfo \"")
                                      .append(
                        currentDesignInfo.getId()).append(
                        "\" has been found in designManager."));
                }
                // design has been found -> return designInfo
                return(currentDesignInfo);
            }
        }
        // With persistence search off, an id that no registered key matches gives null without
        // asking the marshaller.
        if ( searchInPersistence ) {
            /* If the designId is persistent for the preferred server type,
             * the designInfo is queried from the designMarshaller, else we return null.
             */
            DesignInfo designInfo = (designMarshaller.isPersistentForPreferredServerType(designId)) 
                ? (DesignInfo)designMarshaller.getDesignInfo(designId) 
                : null;
            // Did we find anything in persistency layer
            if (designInfo == null) {
                if (logger.doLog(LogLevel.WARNING)) {
                    logger.warning(new StringBuffer(128).append("DesignInfo for design \"")
                                       .append(designId).append("\" was requested but could not be found."));
                }
                return(null);
            } else {
                // The found info is added with a null design, which makes its id visible to
                // getAvailableDesigns and saveDesigns and lets getDesign load it later.
                if (logger.doLog(LogLevel.DEBUG)) {
                    logger.debug(new StringBuffer(128).append("DesignInfo for design \"")
                                      .append(designInfo.getId()).append("\" has been found in persistencyLayer."));
                }
                // put designInfo in container
                this.designs.put(designInfo, null);
                return(designInfo);
            }
        }
        // If we didn't search in persistence, we return null
        return null;
    }

	/**
	 * Returns a new array of all registered infos, loaded or not. The array is typed DesignInfo[],
	 * so every key must be a DesignInfo or toArray throws ArrayStoreException.
	 */
	public IPortalDesignInfo[] getDesignInfos () {
		return (IPortalDesignInfo[]) this.designs.keySet ()
			.toArray(new DesignInfo [0]);
	}

	/**
	 * Clears the default flag on every registered info and then sets it on the given one, which is
	 * cast to DesignInfo and need not be registered. Nothing is written to the persistency layer
	 * here.
	 */
	public void setDefaultDesign (final IPortalDesignInfo designInfo) {
		final IPortalDesignInfo[] designInfos = this.getAvailableDesignInfos ();
		for (int i = 0, length = designInfos.length; i < length; ++i){
			((DesignInfo) designInfos[i]).setDefault (false);
		}
		((DesignInfo) designInfo).setDefault (true);
	}

    /**
     * Copies using the template's own version.
     */
    public IPortalDesignInfo copyDesign(final String         designId,
                                        final String         designName,
                                        final IPortalDesignInfo templateDesignInfo)
        throws CannotPersistItemException {
        return copyDesign( designId, designName, templateDesignInfo, templateDesignInfo.getVersion() );
    }

    /**
     * Validates the id, refuses an id that already exists, loads the template through getDesign,
     * copies each browser section and parameter value into a new design, inserts that design
     * through the marshaller, copies image resources, then caches the new design. The new info
     * takes the template's source template id and visibility, with its other two flags false.
     */
    public IPortalDesignInfo copyDesign(final String         designId,
                                        final String         designName,
                                        final IPortalDesignInfo templateDesignInfo,
                                        final IPortalDesignVersionInfo version)
        throws CannotPersistItemException {

        // check design id validity
        if (!this.designIdValidityCheck (designId)){
            // An id containing a space or a backslash is refused before anything is read.
            throw new InvalidDesignIdException (designId);
        }

        // check if design already exists.
        try {
            // The lookup also asks storage, so an id that is stored for the preferred server type
            // but not yet registered also counts as existing, compared ignoring case.
            if (this.getDesignInfo (designId) != null){
                throw new DesignAlreadyExistsException (designId);
            }
        }
        catch (DesignInfoNotFoundException ex){
            if (logger.doLog(LogLevel.INFO))
            logger.info(new StringBuffer().append("Design doesn't exist").append(ex.getMessage()).toString(),ex);
        }
        
        // Loading the template through getDesign throws PortalDesignException if its info is not
        // registered; a null template info makes getDesign return null, which the next check
        // reports.
        final Design templateDesign = (Design)this.getDesign (templateDesignInfo);
        if (templateDesign == null){
            throw new IllegalArgumentException ("Template design must not be null.");
        }
        // version is checked only after the template has been loaded, so a null version still
        // causes that load.
        if ( version == null ) {
            throw new IllegalArgumentException( "version must not be null." );
        }
        
        // create new design
        final Design newDesign = new Design (DesignInfo.createDesignInfo (designId, designName, templateDesignInfo.getSourceTemplateDesignId(),
                                                              version.toString(), false, templateDesignInfo.isVisible(), false));

        logger.info(new StringBuffer(128)
                                .append("Creating new Design. DesignId: \"")
                                .append(newDesign.getDesignInfo().getId())
                                .append("\", DesignName: \"")
                                .append(newDesign.getDesignInfo().getName())
                                .append("\", isSAPDesign: \"")
                                .append(newDesign.getDesignInfo().isSapTemplate())
                                .append("\"."));
        // make defensive copy of all parameters
        newDesign.incrementReadyState ();
        // Each template browser section is recreated on the new design, and each of its parameters
        // is rebuilt with the same browser and id, bound to the new design and given the
        // template's value. The ready state is raised once before this copy and once after it.
        final BrowserSection[] browserSections = templateDesign.getBrowserSections ();
        for (int i = 0; i < browserSections.length; ++i){
            newDesign.addBrowserSection (browserSections[i].getBrowserDescriptor());
            final GenericDesignParameter[] parameters
				= browserSections[i].getParameters (false);
            for (int j = 0; j < parameters.length; ++j){
                final DesignParameter p = DesignManager.createDesignParameter (parameters[j].getBrowserDescriptor(), parameters[j].getId(), newDesign); 
                // The cast requires every template parameter to be a DesignParameter.
                p.setCssValue (((DesignParameter) parameters[j]).getCssValue());
                newDesign.addParameter (p);
            }
        }

        // initialize design
        newDesign.incrementReadyState ();
        // The new design is persisted before its images are copied and before it enters the cache;
        // the template info is passed along and preview is false, the argument saveDesigns fills
        // with its preview flag.
        designMarshaller.insertDesign (newDesign, templateDesignInfo, false);
        
        // copy all images
        final IBrowserDescriptor[] browsers = dataManager.getBrowsers();
        final TextDirection[] textDirections = TextDirection.getAllTextDirections();
        final IPortalCssDeclarationParameterPool parameterPool = dataManager.getDesignParameterPool();
        for ( int i = 0; i < browsers.length; ++i ){
            final IPortalCssDeclarationParameter[] params = parameterPool.getRulingParameters( browsers[i], false );
            for ( int j = 0; j < params.length; ++j ){
                if ( params[j] instanceof IPortalCssDeclarationImageParameter ) {
                    // Counts down through the text directions; UNKNOWN is skipped.
                    int k = textDirections.length;
                    while ( --k >= 0 ) {
                        if ( textDirections[k] == TextDirection.UNKNOWN ){
                            continue;
                        }
                        InputStream is = null;
                        // An IllegalArgumentException from getMimeResource is treated as no value
                        // and moves on to the next direction; a null stream is also treated as no
                        // image.
                        try {
                            is = imageManager.getMimeResource( templateDesignInfo, textDirections[k], 
                                                               (IPortalCssDeclarationImageParameter) params[j] );
                        }
                        catch ( IllegalArgumentException exp ){
                            // no input stream available
                            if ( logger.doLog( LogLevel.INFO ) ){
                                logger.info( new StringBuffer( 128 )
                                                 .append( "No value for image parameter \"" )
                                                 .append( params[j].getId() )
                                                 .append( "\" in design \"" )
                                                 .append( templateDesign.getId() )
                                                 .append( " found \"." ) );
                            }
                            continue;
                        }
                        // The stream read from the template is handed straight to putMimeResource
                        // under the new design's info, for the same direction and parameter.
                        if ( is != null ){
                            imageManager.putMimeResource( newDesign.getDesignInfo(), textDirections[k], 
                                                          (IPortalCssDeclarationImageParameter) params[j], is, false        );
                            if ( logger.doLog( LogLevel.INFO ) ){
                                logger.info( new StringBuffer( 128 )
                                                 .append( "Image for parameter \"" )
                                                 .append( params[j].getId() )
                                                 .append( "\" and textDirection \"" )
                                                 .append( textDirections[k] )
                                                 .append( "\" transfered into new design \"" )
                                                 .append( newDesign.getId() )
                                                 .append( "\"." ) );
                            }
                        }
                        else {
                            if ( logger.doLog( LogLevel.INFO ) ){
                                logger.info( new StringBuffer( 128 )
                                                 .append( "No image found for image parameter \"" )
                                                 .append( params[j].getId() )
                                                 .append( "\" and textDirection \"" )
                                                 .append( textDirections[k] )
                                                 .append( "\" in design \"" )
                                                 .append( templateDesign.getId() )
                                                 .append( "\"." ) );
                            }
                        }
                    }
                }
            }
        }
        logger.info( "All images processed." );
        
		// insert design into designManager
		if (this.insertDesign (newDesign)){
			// insertDesign returns true in every case, so the caller receives the new design's
			// info and the design is now cached under it.
			return newDesign.getDesignInfo();
		}
		return null;

    }

	/**
	 * Rereads a design from storage and pushes changed values into the shared value and
	 * declaration parameter pools under the cached design's info, then refreshes version, name,
	 * default flag and visibility on the passed info. The cached design stays in the map; the
	 * freshly read design is returned but not cached. Returns null if rereading fails or yields
	 * nothing.
	 */
	public IPortalDesign reloadDesign (final IPortalDesignInfo designInfo){
		if (designInfo == null){
			throw new IllegalArgumentException ("designInfo must not be null.");
		}

        logger.info( new StringBuffer( 128 )
                         .append( "Request for reloading design \"" )
                         .append( designInfo.getId() ).append( "\" received." )
                         .toString() );
        
		// get cached design and new design (reloaded from persistency layer)
		final Design cachedDesign = (Design) this.getDesign (designInfo);
		Design reloadedDesign = null;
		// Any exception from the marshaller is logged and leaves reloadedDesign null, which
		// returns null below instead of propagating.
		try {
			reloadedDesign = designMarshaller.getDesign (designInfo);
		}
		catch (Exception ex){
			logger.error(new StringBuffer(128)
							.append("Exception caught during reloading design \"")
								.append(ex.getMessage()).toString(), ex);
		}

		// check reloadedDesign
		if (reloadedDesign == null){
			logger.error (new StringBuffer(128)
							.append("Unable to reload design \"")
								.append (designInfo.getId()).append("\".").toString());
			return null;
		}
		
		// make consistency check. cachedDesign must not be null
		if (cachedDesign == null){
			// With no cached design nothing is pushed into the pools, but the info refresh after
			// this block still runs.
			logger.error (new StringBuffer(128)
								.append("Error during reloading design. ")
									.append("No design data available for design \"")
										.append(designInfo.getId()).append("\"."));
		}
		else {
			// reload value parameters
			final IBrowserDescriptor[] browsers = this.dataManager.getBrowsers ();
			final IPortalCssDeclarationParameterPool dpp
				= this.dataManager.getDesignParameterPool ();
			final IPortalCssValueParameterPool vpp
				= this.dataManager.getDesignValueParameterPool ();
			// First pass, for each browser: a value parameter with a non-empty default is counted
			// as needing no update. Otherwise the reloaded design's value is compared, after
			// trimming, with the design-specific value held for the cached info and is written
			// only when they differ. For example, a stored "10px " and a reloaded "10px" trim to
			// the same text, so nothing is written.
			for (int ii = 0; ii < browsers.length; ++ii){
				final IPortalCssValueParameter[] valParams = vpp.getRulingParameters (browsers[ii], false);
				// The counters restart for each browser and only feed the summary log lines after
				// the inner loop.
				int parameterNotFoundCounter = 0;
				int noUpdateNeededCounter = 0;
				int parameterUpdatedCounter = 0;
				for (int jj = 0, length = valParams.length; jj < length; ++jj){
					// no update necessary since there is a default value
					final String cssValue = valParams[jj].getDefaultCssValue ();
					if (cssValue != null && cssValue.length() > 0){
						if (this.logger.doLog (LogLevel.INFO)){
							this.logger.info (new StringBuffer(128)
								.append("Default value available for value parameter \"")
									.append (valParams[jj])
										.append ("\". It is not necessary to update design specific values."));
						}
						// update counter
						++noUpdateNeededCounter;
						// continue with next parameter
						continue;
					}

					// Looks up the same parameter id for this browser in the reloaded design.
					final DesignParameter reloadedParameter = reloadedDesign.getParameter (browsers[ii], valParams[jj].getId(), false);
					if (reloadedParameter == null){
						this.logger.warning (new StringBuffer(128)
												.append ("Value parameter \"")
													.append (valParams[jj].getId())
														.append ("\" in browser section \"")
															.append (valParams[jj].getBrowserDescriptor().getId())
																.append ("\" could not be found in reloaded design \"")
                                                                    .append(designInfo.getId()).append("\"."));
						++parameterNotFoundCounter;
					}
					else {
						String oldCssValue = null;
						String newCssValue = null;
						try {
							// Any exception while reading or trimming either value counts the
							// parameter as not found and skips it.
							oldCssValue = valParams[jj].getDesignSpecificCssValue (cachedDesign.getDesignInfo()).trim();
							newCssValue = reloadedParameter.getCssValue().trim();
						}
						catch (Exception ex){
							this.logger.error (new StringBuffer(128)
												.append ("Unable to extract value of design parameter \"")
													.append (reloadedParameter.getId()).append ("\"."));
							++parameterNotFoundCounter;
							continue;
						}

						if (oldCssValue == null || newCssValue == null){
							continue;
						}

						if (oldCssValue.equals(newCssValue)){
							this.logger.info (new StringBuffer(128)
								.append ("No update needed for value parameter \"")
									.append (valParams[jj].getId())
										.append ("\" in browser section \"")
											.append (valParams[jj].getBrowserDescriptor().getId())
												.append ("\". Value \"")
													.append (oldCssValue)
														.append ("\" has not changed.").toString());
							++noUpdateNeededCounter;
							continue;
						}
						try {
							// The untrimmed reloaded value is stored, although the comparison
							// above used trimmed strings.
							valParams[jj].setCssValue (cachedDesign.getDesignInfo(), reloadedParameter.getCssValue());
							this.logger.info (new StringBuffer(128)
												.append ("Value Parameter \"")
													.append (valParams[jj].getId())
														.append ("\" in browser section \"")
															.append (valParams[jj].getBrowserDescriptor().getId())
																.append ("\" has been updated (old value was \"")
																	.append (oldCssValue).append ("\", new value is \"")
																		.append (newCssValue).append ("\").").toString());
							++parameterUpdatedCounter;
						}
						catch (DefaultValueExistsException ex){
							// A DefaultValueExistsException is only logged; no counter changes.
							this.logger.warning (new StringBuffer(128)
								.append ("DefaultValueExistsException caught while updating value parameter \"")
									.append (valParams[jj])
										.append ("\" (").append (ex.getMessage()).append ("\")."), ex);
						}
                    }
                }
				this.logger.info (new StringBuffer(128)
									.append (valParams.length)
										.append (" value parameters have been processed for browser section \"")
											.append (browsers[ii].getId()).append ("\".")
                                                .toString());
				this.logger.info (new StringBuffer(128)
									.append (parameterUpdatedCounter)
										.append (" value parameters have been updated for browser section \"")
											.append (browsers[ii].getId()).append ("\".")
                                                .toString());
				this.logger.info (new StringBuffer(128)
									.append ("No update needed for ")
										.append (noUpdateNeededCounter)
											.append (" value parameters in browser section \"")
												.append (browsers[ii].getId())
													.append ("\" (Value has not changed).")
                                                        .toString());
			}
			
			// Second pass, over declaration parameters for each browser: image parameters are
			// never updated, a parameter whose default is a value item with non-empty text needs
			// no update, and the rest follow the same compare-then-write rule as value parameters,
			// using the property value held for the cached info.
			for (int i = 0; i < browsers.length; ++i){
				final IPortalCssDeclarationParameter[] parameters = dpp.getRulingParameters (browsers[i], false);
				int imageParameterCounter = 0;
				int parameterNotFoundCounter = 0;
				int noUpdateNeededCounter = 0;
				int parameterUpdatedCounter = 0;
				for (int j = 0, length = parameters.length; j < length; ++j){
					// images may not be reloaded
					if (parameters[j] instanceof IPortalCssDeclarationImageParameter){
						this.logger.info (new StringBuffer(128)
							.append ("No update needed for parameter \"")
							.append (parameters[j].getId())
							.append ("\" in browser section \"")
							.append (parameters[j].getBrowserDescriptor().getId())
							.append ("\". Parameter is image parameter.").toString());
						++imageParameterCounter;
						continue;
					}

					// no update necessary since there is a default value
					final IPortalCssValue cssValue = parameters[j].getDefaultCssValue ();
					// Only an IPortalCssValueItem default is inspected; a default of any other
					// IPortalCssValue type does not prevent the update.
					if (cssValue instanceof IPortalCssValueItem && ((IPortalCssValueItem) cssValue).getCssValue().length() > 0){
						if (this.logger.doLog (LogLevel.INFO)){
							this.logger.info (new StringBuffer(128)
								.append ("Default value available for parameter \"")
									.append (parameters[j])
										.append ("\". It is not necessary to update design specific values."));
						}
						// update counter
						++noUpdateNeededCounter;
						// continue with next parameter
						continue;
					}

					// proceed with updating parameter values
					final DesignParameter reloadedParameter = reloadedDesign.getParameter (browsers[i], parameters[j].getId(), false);
					// parameter is not in reloaded design
					if (reloadedParameter == null){
						// When the reloaded design lacks the parameter, a non-empty default string
						// gives a warning and none gives an error; either way it counts as not
						// found and nothing is written.
						String cssDefaultValue = null;
						try {
							cssDefaultValue = parameters[j].getDefaultCssValue().toString();
						}
						catch (Exception ex){
							this.logger.error (ex.getMessage(), ex);
						}
						if (cssDefaultValue != null && cssDefaultValue.length() > 0){
							this.logger.warning (new StringBuffer(128)
								.append ("Parameter \"")
								.append (parameters[j].getId())
								.append ("\" in browser section \"")
								.append (parameters[j].getBrowserDescriptor().getId())
								.append ("\" could not be found in reloaded design \"")
									.append (designInfo.getId())
								.append ("\". Default value \"")
									.append (cssDefaultValue)
								.append ("\" is available.").toString());
						}
						else {
							this.logger.error (new StringBuffer(128)
								.append ("Parameter \"")
									.append (parameters[j].getId())
										.append ("\" in browser section \"")
											.append (parameters[j].getBrowserDescriptor().getId())
												.append ("\" could not be found in reloaded design \"")
												.append (designInfo.getId())
												.append ("\". There is no default value available for this parameter.")
													.toString());
						}
						++parameterNotFoundCounter;
						continue;
					}
					String oldCssValue = null;
					String newCssValue = null;
					try {
						// getCssValueOfProperty returns an object whose trimmed string form is
						// compared; any exception counts the parameter as not found.
						oldCssValue = parameters[j].getCssValueOfProperty (cachedDesign.getDesignInfo()).toString().trim();
						newCssValue = reloadedParameter.getCssValue().trim();
					}
					catch (Exception ex){
						this.logger.error (new StringBuffer(128)
												.append ("Unable to reload parameter \"")
													.append (reloadedParameter.getId())
														.append ("\"."));
						++parameterNotFoundCounter;
						continue;
					}

					if (oldCssValue == null || newCssValue == null){
						continue;
					}

					if (oldCssValue.equals (newCssValue)){
						this.logger.info (new StringBuffer(128)
							.append ("No update needed for parameter \"")
								.append (parameters[j].getId())
									.append ("\" in browser section \"")
										.append (parameters[j].getBrowserDescriptor().getId())
											.append ("\". Value \"")
												.append (oldCssValue)
													.append ("\" has not changed.").toString());
						++noUpdateNeededCounter;
						continue;
					}
					try {
						// Writes the untrimmed reloaded value as the property value for the cached
						// design's info.
						parameters[j].setCssValueOfProperty (
                            cachedDesign.getDesignInfo(), reloadedParameter.getCssValue());
						this.logger.info (new StringBuffer(128)
							.append ("Parameter \"")
								.append (parameters[j].getId())
									.append ("\" in browser section \"")
										.append (parameters[j].getBrowserDescriptor().getId())
											.append ("\" has been updated (old value was \"")
												.append (oldCssValue)
													.append ("\", new value is \"")
														.append (newCssValue)
														.append ("\").")
                                                            .toString());
						++parameterUpdatedCounter;
					}
					catch (DefaultValueExistsException ex){
						this.logger.warning (new StringBuffer(128)
							.append ("DefaultValueExistsException caught while updating parameter \"")
								.append (parameters[j])
									.append ("\" (").append (ex.getMessage())
										.append ("\")."), ex);
					}
				}
				this.logger.info (new StringBuffer(128)
									.append (parameters.length)
										.append (" parameters has been processed for browser section \"")
											.append (browsers[i].getId()).append ("\".")
                                                .toString());
				this.logger.info (new StringBuffer(128)
									.append (imageParameterCounter)
										.append (" image parameters occured on browser section \"")
											.append (browsers[i].getId())
										    .append ("\" (No update needed for image parameters).")
                                                .toString());
				this.logger.info (new StringBuffer(128)
									.append (parameterUpdatedCounter)
										.append (" parameters has been updated for browser section \"")
											.append (browsers[i].getId()).append ("\".")
                                                .toString());
				this.logger.info (new StringBuffer(128)
									.append ("No update needed for ")
										.append (noUpdateNeededCounter)
											.append (" parameters in browser section \"")
												.append (browsers[i].getId())
													.append ("\" (Value has not changed).")
                                                        .toString());
			}
		}
		
		// the version of the design may have been updated -> update designInfo
		final IPortalDesignInfo newDesignInfo = designMarshaller.getDesignInfo (designInfo.getId());
		// The info is reread from the marshaller because storage may hold a newer version; the
		// passed object, which may be a map key, is updated in place.
		designInfo.setVersion (newDesignInfo.getVersion().toString());
		designInfo.setName (newDesignInfo.getName());
		designInfo.setDefault (newDesignInfo.isDefault());
		designInfo.setVisibility (newDesignInfo.isVisible());

        // Flushes the logger after the reload report.
        logger.flush();
		return reloadedDesign;
	}
	
	
    /**
     * Removes the design from both the cache and storage.
     */
    public void deleteDesign(IPortalDesignInfo designInfo) throws CannotDeleteItemException {
        deleteDesign(designInfo, true);
    }
    
	/**
	 * The cache entry goes first; then, only when deleteFromPersistency is true, the marshaller
	 * deletes the stored design. With false the design is only dropped from memory, and a later
	 * getDesignInfo(String) with persistence search can register it again.
	 */
	public void deleteDesign(IPortalDesignInfo designInfo, boolean deleteFromPersistency) throws CannotDeleteItemException{
		// check precondition
		if (designInfo == null){
			throw new IllegalArgumentException ("designInfo was null.");
		}
		
		// Removing an info that is not a key leaves the map unchanged.
		this.designs.remove (designInfo);
		if (logger.doLog (LogLevel.INFO)){
			this.logger.info (new StringBuffer()
								.append ("Design \"")
								.append (designInfo.getId())
								.append ("\" removed from internal design cache.").toString());
		}
        if ( deleteFromPersistency ) {
            this.designMarshaller.deleteDesign (designInfo);
            if ( logger.doLog( LogLevel.INFO) ) {
                logger.info( new StringBuffer().append( "Design \"" )
                                  .append( designInfo.getId() )
                                  .append( "\" removed from persistency layer." )
                                  .toString() );
            }
        }
        else if ( logger.doLog( LogLevel.INFO ) ) {
            logger.info( new StringBuffer().append( "Design \"" )
                              .append( designInfo.getId() )
                              .append( "\" not removed from persistency layer since this was not requested." )
                              .toString() );
        }
	}
	
	/**
	 * Writes only the info through the marshaller; the cached design and its parameters are not
	 * touched.
	 */
	public void updateDesignInfo (final IPortalDesignInfo designInfo, boolean preview)
		throws CannotPersistItemException{
		// updates the designInfo on the persistency layer
		this.designMarshaller.updateDesignInfo (designInfo, preview);
	}
	
/*
 * 	Updates the design on the persistency layer; used by saveDesigns.
 */
	private void updateDesign (final IPortalDesignInfo designInfo, final boolean preview)	throws CannotPersistItemException{
		// getDesign loads a registered but unloaded design before it is written back, and throws
		// for an unregistered info.
		this.designMarshaller.updateDesign ((Design) this.getDesign (designInfo), preview);
	}

	/**
	 * Unconditional put under the design's own info: a design already cached under an equal key is
	 * replaced. The return value is true in every case.
	 */
	private boolean insertDesign (final IPortalDesign design){
		this.designs.put (((Design) design).getDesignInfo(), design);
        if (LogManager.getLogLevel() == LogLevel.DEBUG) {
            this.logger.debug(new StringBuffer(128).append("Design \"")
                 .append(((Design)design).getDesignInfo().getId()).append("\" has been inserted into cache."));
        }
		return true;
	}

	/**
	 * Adds the info with a null design only if it is not yet a key, so registering an info again
	 * never clears a design that is already loaded. Returns whether it was added.
	 */
	private boolean insertDesignInfo (final IPortalDesignInfo designInfo){
		if (this.designs.keySet ().contains (designInfo) == false){
			this.designs.put (designInfo, null);
            if (LogManager.getLogLevel() == LogLevel.DEBUG) {
            	this.logger.debug(new StringBuffer(128)
                 .append("DesignInfo \"")
                 .append(designInfo.getId())
                 .append("\" has been inserted into the key set of design container object."));
            }
			return true;
		}
		return false;
	}

	/**
	 * Makes the same marshaller call as updateDesignInfo, then logs the update.
	 */
	public void saveDesignInfo(final IPortalDesignInfo designInfo, boolean preview) throws CannotPersistItemException {
		this.designMarshaller.updateDesignInfo(designInfo, preview);
		if (logger.doLog(LogLevel.INFO)) {
			this.logger.info(new StringBuffer().append("DesignInfo \"")
			 .append(designInfo.getId()).append("\" has been updated.").toString ());
		}
	}
	
	/**
	 * Saves one design only if its id is among the marshaller's available ids, matched exactly
	 * including case; otherwise it throws PortalDesignException. getDesign loads the design first
	 * if it is not cached.
	 */
	public void saveDesign(final IPortalDesignInfo designInfo, boolean preview) throws CannotPersistItemException {
		final Collection designIds = Arrays.asList (this.designMarshaller.getAvailableDesigns ());
		if (designIds.contains(designInfo.getId())) {
			this.designMarshaller.updateDesign ((Design) this.getDesign (designInfo), preview);
		}
		else {
			throw new PortalDesignException(
			 new StringBuffer().append ("called save for non persisted design ")
				.append (designInfo.getId()).toString());
		}
	}

	/**
	 * Returns a new array of all registered infos, loaded or not; the array type is the interface,
	 * so any info implementation fits.
	 */
	public final IPortalDesignInfo[] getAvailableDesignInfos (){
		return (IPortalDesignInfo[]) this.designs.keySet().toArray(new IPortalDesignInfo [0]);
	}

    /**
     * Returns the ids of all registered infos in the map's iteration order, which a HashMap does
     * not fix; the array is sized from the map before the loop.
     */
    public String[] getAvailableDesigns () {
        String[] result = new String [this.designs.size()];
        final Iterator it = this.designs.keySet().iterator();
        int i = 0;
		while (it.hasNext()){
			final DesignInfo designInfo = (DesignInfo) it.next();   
            result[i++] = designInfo.getId();
        }
        return result;
    }

	// add this browser to all designs.
	public void addBrowser (IBrowserDescriptor browser){
		// Each registered design is loaded through getDesign so its browser section can be added,
		// which reads every not-yet-loaded design from storage.
		final IPortalDesignInfo[] designInfos = this.getAvailableDesignInfos();
		for (int i = 0; i < designInfos.length; i++){
			final Design design = (Design) this.getDesign (designInfos[i]);
			design.addBrowserSection (browser);
		}
	}

	// delete browserSection in all designs.
	public void deleteBrowser (IBrowserDescriptor browser){
		// As in addBrowser, each registered design is loaded before its browser section is
		// removed.
		final IPortalDesignInfo[] designInfos = this.getAvailableDesignInfos();
		for (int i = 0; i < designInfos.length; i++){
			final Design design = (Design) this.getDesign (designInfos[i]);
			design.deleteBrowserSection (browser);
		}
	}



	/**
	 * Walks all registered ids. A loaded design is skipped when isSAPDesign is true and the
	 * configuration is not inhouse; otherwise it is updated if the marshaller lists its id and
	 * inserted with its source template info if not. For an unloaded design only the info is
	 * written, and only when hasModified is true. Example: a (loaded, stored), b (loaded, not
	 * stored), c (unloaded, modified) give update a, insert b, updateDesignInfo c.
	 */
	public void saveDesigns (boolean preview) throws CannotPersistItemException {
        if ( LogManager.getLogLevel() == LogLevel.DEBUG ){
            logger.debug(
                new StringBuffer()
                    .append ("Request for saving design received. Preview: \"")
                        .append(preview)
                            .append("\".").toString());
        }
		final String[] designIds = getAvailableDesigns();
		final Collection designIdsContainedInPersistencyLayer;
		try {
			// The stored id list is read once before the loop, and each id is checked against that
			// snapshot.
			designIdsContainedInPersistencyLayer = Arrays.asList (this.designMarshaller.getAvailableDesigns ());
		}
        catch (MarshallerException ex) {
            // The failure is rethrown as PortalDesignException with the original exception as
            // cause.
            throw new PortalDesignException(
                new StringBuffer().append ("Unable to get available designs from designMarshaller: ")
                    .append (ex.getMessage()).toString(), ex);
        }
		// iterate over all designs an save
		for (int i = 0; i < designIds.length; ++i){
			// Each id came from a registered key, so the lookup by id, ignoring case, finds a key
			// without asking storage.
			if (isLoaded (getDesignInfo(designIds[i]))) {
				Design design = (Design) getDesign (getDesignInfo(designIds[i]));
				// SAP designs are only saved in inhouse mode
				if (!Configuration.getInstance().getInhouse() && design.isSAPDesign()){
					if (this.logger.doLog (LogLevel.INFO)){
						this.logger.info (new StringBuffer(128)
											.append ("Unable to save design \"")
												.append (design.getId())
													.append ("\". Design is no customer design"));
					}
				}
				else if (designIdsContainedInPersistencyLayer.contains (designIds[i])) {
					if (logger.doLog(LogLevel.INFO)) {
						logger.info(new StringBuffer (64).append("Updating design \"")
							.append (designIds[i]).append("\".").toString());
					}
					updateDesign(design.getDesignInfo(), preview);
				}
                else {
                    if ( logger.doLog( LogLevel.INFO)) {					
                        logger.info (new StringBuffer(64).append ("Inserting design \"")
                                         .append (designIds[i]).append ("\".").toString());
                    }
                    // The design is not persisted yet, so it is inserted with its source template info.
                    designMarshaller.insertDesign (design,
                        getDesignInfo (design.getDesignInfo().getSourceTemplateDesignId()), preview);
                }
			}
			else {
				IPortalDesignInfo designInfo = getDesignInfo (designIds[i]);
				if (designInfo.hasModified() == true) { // design not loaded -> only a modified designInfo is persisted
					updateDesignInfo (designInfo, preview);						
				}
			}
		}
	}

	/**
	 * True only when a design object is cached for this info; a registered but unloaded info and
	 * an unknown info both give false.
	 */
	private boolean isLoaded (IPortalDesignInfo design) {
		return this.designs.get (design) != null;
	}
    
	/**
	 * Locking is left entirely to the marshaller; a failed lock reaches the caller as
	 * CannotLockDesignException.
	 */
	public void setLock (String designId, String userId, String sessionId) throws CannotLockDesignException{
		designMarshaller.setLock (designId, userId, sessionId);
	}
	
	/**
	 * Returns the marshaller's result unchanged.
	 */
	public boolean releaseLock (String designId, String userId, String sessionId){
		return designMarshaller.releaseLock (designId, userId, sessionId);
	}
	
/**
	 * This method does check if the passed in designId contains invalid characters such as &quot; &quot; or &quot;\&quot;
	 * and returns &quot;false&quot; if so.
	 * @param 	designId designId to be checked for validity
	 * @return	true - if designId is valid
			
	 */
	 private boolean designIdValidityCheck (final String designId){
		// Example: "my design" and "my\design" are refused and "my_design" passes; no other
		// character is checked, and a null id throws NullPointerException.
		if (designId.indexOf (" ") > -1 ){
			return false;
		}
		if (designId.indexOf ("\\") > -1 ){
			return false;
		}
			
		return true;
	}

    /**
     * Passes only the id to the marshaller; this manager's map is left unchanged, so a design
     * cached here stays cached.
     */
    public void clearCache (IPortalDesignInfo designInfo){
        designMarshaller.clearCache (designInfo.getId());
    }
}

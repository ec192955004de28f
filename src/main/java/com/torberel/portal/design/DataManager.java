/*
 * Acts as the single entry point for the portal design data: browsers, CSS declaration and value
 * parameter pools, designs, design parts, images and text resources. The constructor obtains one
 * persistency manager from the configuration and builds every sub-manager on top of it, in an
 * order fixed by their dependencies. Most public methods delegate to DesignManager,
 * DesignpartManager or ImageManager and turn their checked exceptions into runtime exceptions.
 * Upgrade, generation, import and export are handed to helper objects created per call and given
 * this instance. Saving writes every store twice, first with the preview flag set to true and then
 * with it set to false.
 */
package com.torberel.portal.design;

import com.torberel.portal.design.browser.BrowserXmlMarshaller;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.design.Design;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.designpart.CssDeclarationItem;
import com.torberel.portal.design.designpart.DesignPart;
import com.torberel.portal.design.designpart.DesignPartInfo;
import com.torberel.portal.design.designpart.DesignpartManager;
import com.torberel.portal.design.designpart.Subdesignpart;
import com.torberel.portal.design.generator.DesignGenerator;
import com.torberel.portal.design.generator.DesignGeneratorFactory;
import com.torberel.portal.design.images.ImageManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.marshaller.MarshallerException;
import com.torberel.portal.design.parameterpool.DesignParameterPoolXmlMarshaller;
import com.torberel.portal.design.parameterpool.IDesignParameterPoolMarshaller;
import com.torberel.portal.design.persistency.IBrowserPersistencyManager;
import com.torberel.portal.design.persistency.IDesignPersistencyManager;
import com.torberel.portal.design.persistency.IDesignpartPersistencyManager;
import com.torberel.portal.design.persistency.IImagePersistencyManager;
import com.torberel.portal.design.persistency.IParameterpoolPersistencyManager;
import com.torberel.portal.design.persistency.IPersistencyManager;
import com.torberel.portal.design.persistency.IUpgradeDocumentPersistencyManager;
import com.torberel.portal.design.persistency.IValuePoolPersistencyManager;
import com.torberel.portal.design.valuepool.CssValueParameterPool;
import com.torberel.portal.design.valuepool.DesignValuePoolXmlMarshaller;
import com.torberel.portal.design.valuepool.IDesignValuePoolXmlMarshaller;
import com.torberel.portal.design.versionsupport.ExportManager;
import com.torberel.portal.design.versionsupport.ImportManager;
import com.torberel.portal.design.versionsupport.UpgradeDocument50Manager;
import com.torberel.portal.design.versionsupport.UpgradeDocument60Manager;
import com.torberel.portal.design.versionsupport.UpgradeException;
import com.torberel.portal.design.versionsupport.UpgradeManager;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipInputStream;

/**
 * Implements IPortalDesignDataManager. Every sub-manager created here shares the one persistency
 * manager held in persistencyManager, seen through a different narrow interface each time.
 */
public class DataManager implements IPortalDesignDataManager {
    /**
     * Moves forward twice in the constructor through ReadyState.getNextState: once after the
     * persistency manager is set and once after every sub-manager and pool exists.
     */
    private ReadyState readyState = ReadyState.UNINITIALIZED;

    /**
     * Set only by setPersistencyManager. The constructor and several methods cast this one object
     * to IBrowserPersistencyManager, IParameterpoolPersistencyManager,
     * IValuePoolPersistencyManager, IImagePersistencyManager, IDesignPersistencyManager and
     * IDesignpartPersistencyManager. An implementation that lacks any of these interfaces makes
     * construction fail with a ClassCastException.
     */
    protected IPersistencyManager persistencyManager;

    /**
     * Loaded by browserXmlMarshaller and then shared with both pool marshallers, DesignManager and
     * DesignpartManager, so a browser added or removed here is the same object they see.
     */
    private IBrowserDescriptorHandler browsers;

    /**
     * Used twice: in the constructor to read the browser descriptors, and in saveBrowserData to
     * write them back.
     */
    private BrowserXmlMarshaller browserXmlMarshaller;

    /**
     * Provides the declaration pool kernel at construction and persists the declaration pool in
     * saveParameterPool.
     */
    private IDesignParameterPoolMarshaller designParameterPoolMarshaller;

    /**
     * Builds the value pool kernel from the declaration kernel and persists the value pool in
     * saveValuePool.
     */
    private IDesignValuePoolXmlMarshaller designValuePoolMarshaller;

    /**
     * saveValuePool casts this to CssValueParameterPool, so it must keep the instance created in
     * the constructor.
     */
    private IPortalCssValueParameterPool valueParameterPool;

    /**
     * Written by save through saveTextManager; its hasModified result backs
     * isParameterNameOrDescriptionModified.
     */
    private TextManager        mTextManager        = null;
    /**
     * One IdManager is handed to both pool marshallers, so they draw from the same id source.
     */
    private IdManager        mIdManager                = null;
    /**
     * Only setMultiDataManagerMode changes this. It is read when importDesign passes it on to
     * ImportManager.
     */
    private boolean                mfMultiDataManagerMode = false;

    // sub managers
    protected DesignManager designManager;

    protected DesignpartManager designpartManager;

    protected ImageManager imageManager;

    protected ILogger logger = LogManager.getLogger( "dataManagerLogger");

    /**
     * Declared as the interface, but addBrowser, deleteBrowser and saveParameterPool cast it to
     * CssDeclarationParameterPool, so it must stay the instance built in the constructor.
     */
    private IPortalCssDeclarationParameterPool cssDeclarationParameterPool;

    /**
     * A null config is replaced by an empty Properties. The order of the steps below is required:
     * browsers come before the pool marshallers that take them, the declaration kernel comes
     * before the value kernel built from it, and imageManager comes before the DesignManager that
     * receives it.
     */
    public DataManager(Properties config) {
        if (config == null) {
            config = new Properties();
        }

        try {
            // Protected, so a subclass can supply its own persistency manager before anything else
            // is built.
            setPersistencyManager(config);
            readyState = ReadyState.getNextState(readyState);

            browserXmlMarshaller = new BrowserXmlMarshaller((IBrowserPersistencyManager) persistencyManager);
            browsers = browserXmlMarshaller.getBrowserDescriptorHandler();
            // Each null kernel or handler check stops construction at once with
            // IllegalStateException, before any dependent manager is built on a missing part.
            if (browsers == null) {
                throw new IllegalStateException("browsers must not be null.");
            }

            mTextManager = new TextManager( persistencyManager);
            mIdManager   = new IdManager( );

            // Both marshallers receive this instance and the shared IdManager.
            designParameterPoolMarshaller = new DesignParameterPoolXmlMarshaller((IParameterpoolPersistencyManager) persistencyManager, browsers, this, mIdManager);
            designValuePoolMarshaller = new DesignValuePoolXmlMarshaller((IValuePoolPersistencyManager) persistencyManager, browsers, this, mIdManager);

            CssDeclarationParameterPoolKernel cssDeclarationParameterPoolKernel = designParameterPoolMarshaller.getDesignParameterPoolKernel();
            if (cssDeclarationParameterPoolKernel == null) {
                throw new IllegalStateException("cssDeclarationParameterPoolKernel must not be null.");
            }

            // The value kernel is derived from the declaration kernel, so the two pools stay
            // linked.
            CssValueParameterPoolKernel cssValueParameterPoolKernel = designValuePoolMarshaller.getDesignValuePoolKernel(cssDeclarationParameterPoolKernel);
            if (cssValueParameterPoolKernel == null) {
                throw new IllegalStateException("cssValueParameterPoolKernel must not be null.");
            }

            imageManager = new ImageManager((IImagePersistencyManager) persistencyManager);
            designManager = new DesignManager((IDesignPersistencyManager) persistencyManager, browsers, this, imageManager);

            // DesignpartManager works from the declaration kernel itself, not from the
            // CssDeclarationParameterPool wrapper created on the next line.
            designpartManager = new DesignpartManager((IDesignpartPersistencyManager) persistencyManager, cssDeclarationParameterPoolKernel, browsers);
            cssDeclarationParameterPool = new CssDeclarationParameterPool(cssDeclarationParameterPoolKernel, this);
            valueParameterPool = new CssValueParameterPool(cssValueParameterPoolKernel, this);

            // Reached only when every earlier step has succeeded, so the second state change marks
            // full initialisation.
            readyState = ReadyState.getNextState(readyState);
        }
        catch (RuntimeException ex) {
            // Any RuntimeException is logged when ERROR is enabled and rethrown unchanged.
            // LogManager.flush below runs only on success.
            if (logger.doLog( LogLevel.ERROR)) {
                logger.error(new StringBuffer(128).append("Exception caugth during initailizing dataManager: ").append(ex.getMessage()), ex);
            }
            throw ex;
        }
        LogManager.flush();
    }

    protected void setPersistencyManager(Properties config) {
        // Uses a fresh PersistencyManagerFactory for each call; config is never null here because
        // the constructor has already replaced null.
        persistencyManager = PersistencyManagerFactory.newInstance().getPersistencyManager(config);
    }

    /**
     * Returns an UpgradeDocument60Manager instance based on DataManager.
     */
    public UpgradeDocument60Manager getUpgradeDocument60Manager() {
        // Creates a new manager on every call. The cast throws ClassCastException if the
        // persistency manager does not implement IUpgradeDocumentPersistencyManager.
        return new UpgradeDocument60Manager((IUpgradeDocumentPersistencyManager) this.persistencyManager);
    }

    /**
     * Returns an UpgradeDocument50Manager instance based on DataManager.
     */
    public UpgradeDocument50Manager getUpgradeDocument50Manager() {
        return new UpgradeDocument50Manager((IUpgradeDocumentPersistencyManager) this.persistencyManager);
    }

    /**
     * Builds a descriptor from the handler and sets its name, CSS file extension, fallback and
     * abstract flag. It then calls getBrowserSection on the declaration pool, discarding the
     * result, and registers the descriptor with DesignManager and DesignpartManager.
     */
    public IBrowserDescriptor addBrowser(String browserName, String browserAppendix, boolean isAbstract, IBrowserDescriptor fallbackBrowser) {
        IBrowserDescriptor newBrowser = browsers.createBrowserDescriptor();
        newBrowser.setBrowserName(browserName);
        newBrowser.setBrowserCssFileExtension(browserAppendix);
        newBrowser.setFallbackBrowser(fallbackBrowser);
        newBrowser.setAbstract(isAbstract);
        ((CssDeclarationParameterPool)cssDeclarationParameterPool).getBrowserSection(newBrowser);
        designManager.addBrowser(newBrowser);
        designpartManager.addBrowserSection(newBrowser);
        return newBrowser;
    }

    /**
     * Three checks run before anything is removed: no browser may use this one as its fallback,
     * the declaration pool may hold no parameters for it, and no design part may have declaration
     * sequences for it. A failed check throws PortalDesignException and leaves all stores
     * untouched. Only after all checks pass is the browser removed from the handler, the pool,
     * DesignManager and DesignpartManager, in that order.
     */
    public void deleteBrowser(IBrowserDescriptor browser) {
        // This local array hides the browsers field, which is why the handler is reached later
        // through this.browsers.
        IBrowserDescriptor[] browsers = getBrowsers();
        for (int i = 0; i < browsers.length; i++) {
            // Compares by reference, so the check finds only a fallback that is the same
            // descriptor object.
            if (browsers[i].getFallbackBrowser() == browser) {
                throw new PortalDesignException(new StringBuffer().append("Browser \"").append(browser.getBrowserName()).append("\" can't be deleted. It is used as default for browser \"").append(browsers[i].getBrowserName()).append("\".").toString());
            }
        }
        if (((CssDeclarationParameterPool)cssDeclarationParameterPool).getParameters(browser, false).length > 0) {
            throw new PortalDesignException(new StringBuffer().append("There are design parameters defined for browser \"").append(browser.getId()).append("\". Unable to delete this browser section.").toString());
        }
        DesignPart[] designparts = designpartManager.getDesignparts();
        for (int i = 0; i < designparts.length; i++) {
            if (designparts[i].getCssDeclarationSequences(browser, false).length > 0) {
                throw new PortalDesignException(new StringBuffer().append("BrowserSection \"").append(browser.getId()).append("\" is used by design part \"").append(designparts[i].getId()).append("\" and can't be deleted.").toString());
            }
        }
        this.browsers.deleteBrowserDescriptor(browser);
        ((CssDeclarationParameterPool)cssDeclarationParameterPool).deleteBrowserSection(browser);
        designManager.deleteBrowser(browser);
        designpartManager.deleteBrowserSection(browser);
    }

    /**
     * The checked CannotPersistItemException from DesignManager is wrapped in
     * CannotPersistItemRuntimeException with the same message; the other copy overloads do the
     * same.
     */
    public IPortalDesignInfo copyDesign(IPortalDesignInfo templateDesign, String designId, String designName) {
        if (templateDesign == null) {
            throw new IllegalArgumentException("templateDesignInfo must not be null.");
        }
        try {
            return designManager.copyDesign(designId, designName, templateDesign);
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    public IPortalDesignInfo copyDesign(IPortalDesignInfo templateDesign, String designId, String designName, IPortalDesignVersionInfo version) {
        try {
            return designManager.copyDesign(designId, designName, templateDesign, version);
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Copies by the template's design info, then loads the new design from the returned info so
     * the caller gets a full IPortalDesign.
     */
    public IPortalDesign copyDesign(IPortalDesign templateDesign, String designId, String designName, IPortalDesignVersionInfo version) {
        try {
            return designManager.getDesign(designManager.copyDesign(designId, designName, templateDesign.getDesignInfo(), version));
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    public IPortalDesign copyDesign(IPortalDesign templateDesign, String designId, String designName) {
        // Keeps the template's own version for the copy.
        return copyDesign(templateDesign, designId, designName, templateDesign.getVersion());
    }

    /**
     * Runs three steps in this order: the design's cache is cleared, its info attributes are
     * updated, and then it is reloaded. The method returns true when DesignManager.reloadDesign
     * returns a non-null result.
     */
    public boolean reloadDesign(IPortalDesignInfo designInfo) {
        if (designInfo == null) {
            throw new IllegalArgumentException("designInfo must not be null.");
        }
        this.designManager.clearCache(designInfo);
        this.designManager.updateDesignInfoAttributes(designInfo);
        return designManager.reloadDesign(designInfo) != null;
    }

    public IPortalDesign reloadDesign(IPortalDesign design) {
        // The cast means only Design instances are accepted; any other IPortalDesign causes
        // ClassCastException. The same cast appears in deleteDesign, updateDesignInfo,
        // updateItsDeployment and saveDesign.
        IPortalDesignInfo designInfo = ((Design) design).getDesignInfo();
        if (reloadDesign(designInfo)) {
            return designManager.getDesign(designInfo);
        }
        else {
            return null;
        }
    }


    public void deleteDesign(IPortalDesignInfo designInfo) {
        // Defaults to removing the design from persistency as well.
        deleteDesign(designInfo, true);
    }
    
    public void deleteDesign(IPortalDesignInfo designInfo, boolean deleteFromPersistency) {
        try {
            // A design whose info reports the template flag can be deleted only when Configuration
            // reports inhouse mode; otherwise PortalDesignException is thrown before DesignManager
            // is called.
            if (designInfo.isSapTemplate() && !Configuration.getInstance().getInhouse()) {
                throw new PortalDesignException(new StringBuffer().append("Design \"").append(designInfo.getId()).append("\" is sap template design. Unable to delete.").toString());
            }
            designManager.deleteDesign(designInfo, deleteFromPersistency);
        }
        catch (CannotDeleteItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    public void deleteDesign(IPortalDesign design) {
        deleteDesign(((Design) design).getDesignInfo());
    }

    public IPortalDesignpart createDesignpart(String id) {
        try {
            return designpartManager.createDesignpart(id);
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    public IPortalSubdesignpart createSubdesignpart(String subdesignpartId) {
        // This one-argument form always throws; a subdesign part needs a parent, which the
        // two-argument overload takes.
        throw new UnsupportedOperationException("Use createSubdesignpart(final String subdesignpartId, final DesignPart parent) instead.");
    }

    public IPortalSubdesignpart createSubdesignpart(String subdesignpartId, IPortalDesignPartInfo parent) {
        // The parent must be a DesignPartInfo, or the cast throws ClassCastException.
        return Subdesignpart.createSubdesignpart(subdesignpartId, false, (DesignPartInfo) parent);
    }

    public void deleteDesignpart(IPortalDesignpart designpart) {
        // A false result from DesignpartManager is turned into PortalDesignpartException.
        if (!designpartManager.deleteDesignpart(designpart)) {
            throw new PortalDesignpartException(new StringBuffer().append("Unable to delete designpart \"").append(designpart).append("\".").toString());
        }
    }

    public final IPortalDesignInfo[] upgrade() {
        return upgrade(false);
    }

    public final IPortalDesignInfo[] upgrade(boolean singleThreadMode) {
        // With (null, false) this resolves to upgrade(IPortalDesignInfo, boolean). Tracing
        // upgrade() through it reaches the array form with designs null, every non-abstract text
        // direction, and fromVersion null.
        return upgrade(null, false);
    }

    // todo: singleThreadMode not used
    public final IPortalDesignInfo[] upgrade(boolean singleThreadMode, IPortalDesignInfo[] designs) {
        // Upgrade takes only non-abstract text directions, while generate uses
        // getAllTextDirections.
        return upgrade( designs, TextDirection.getAllNotAbstractTextDirections( ), null);
    }

    public final IPortalDesignInfo[] upgrade(IPortalDesignInfo design) {
        return upgrade(design, false);
    }

    				
    public final IPortalDesignInfo[] upgrade( IPortalDesignInfo design, IPortalDesignVersionInfo fromVersion)	{
        // This is the only public path that passes a fromVersion, through the private overload
        // below.
        return upgrade( design,  fromVersion, false);
    }								

    public IPortalDesignInfo[] upgrade( IPortalDesignInfo design, boolean singleThreadMode) {
        return upgrade( design, TextDirection.getAllNotAbstractTextDirections( ), null);			
    }

    private IPortalDesignInfo[] upgrade(IPortalDesignInfo design,  IPortalDesignVersionInfo fromVersion, boolean singleThreadMode){
    return upgrade( design, TextDirection.getAllNotAbstractTextDirections( ), fromVersion);			
    }

    // todo: singleThreadMode not used
    public final IPortalDesignInfo[] upgrade(IPortalDesignInfo design, TextDirection[] textDirections, boolean singleThreadMode) {
        // A null design is passed on as a null array, not as an array holding one null element.
        return upgrade(design == null ? null : new IPortalDesignInfo[] { design }, textDirections, null);
    }

    private final IPortalDesignInfo[] upgrade(IPortalDesignInfo design, TextDirection[] textDirections, IPortalDesignVersionInfo fromVersion) {
        return upgrade(design == null ? null : new IPortalDesignInfo[] { design }, textDirections, fromVersion);
    }

    /**
     * Each call builds a new UpgradeManager given this instance, the persistency manager and the
     * text directions. UpgradeException becomes PortalDesignException with the cause kept. If the
     * persistency manager lacks the upgrade interface, PortalDesignException is thrown naming its
     * class, and nothing is upgraded.
     */
    private final IPortalDesignInfo[] upgrade(IPortalDesignInfo[] designs, TextDirection[] textDirections, IPortalDesignVersionInfo fromVersion) {
        if (this.persistencyManager instanceof IUpgradeDocumentPersistencyManager) {
            try {
                return new UpgradeManager(this, (IUpgradeDocumentPersistencyManager) this.persistencyManager, textDirections).upgrade(designs, fromVersion);
            }
            catch (UpgradeException ex) {
                throw new PortalDesignException(new StringBuffer().append("Cannot perform upgrade: ").append(ex.getMessage()).toString(), ex);
            }
        }
        else {
            throw new PortalDesignException(new StringBuffer().append("Cannot perform upgrade. Current persistencyManager \"").append(this.persistencyManager.getClass().getName()).append("\" is not instance of IUpgradeDocumentPersistencyManager").toString());
        }
    }

    public void generate() {
        generate(false);
    }

    public void generate(boolean singleThreadMode) {
        // Uses every text direction, generates subdesign parts, and writes to the persistency
        // manager's preferred server-type base directory.
        generate(TextDirection.getAllTextDirections(), true, singleThreadMode, this.persistencyManager.getPreferredServerTypeBaseDir());
    }

    public void generate(TextDirection[] directions) {
        generate(directions, true);
    }

    public void generate(TextDirection[] directions, boolean generateSubdesignparts) {
        generate(directions, generateSubdesignparts, false, this.persistencyManager.getPreferredServerTypeBaseDir());
    }

    public void generate(TextDirection[] directions, boolean generateSubdesignparts, boolean singleThreadMode, File outputBaseDirLaf) {

        logger.info("DataManager.generate(directions, generateSubdesignparts) has been invoked.");
        // Gets a new generator for each call from getDesignGenerator, then flushes the log after
        // generation finishes.
        getDesignGenerator().generate(this, directions, generateSubdesignparts, singleThreadMode, outputBaseDirLaf);
        LogManager.flush();
    }

    public void generate(IPortalDesignInfo[] designInfos, IPortalDesignPartInfo[] designparts) {
        generate(designInfos, designparts, true);
    }


    public void generate(IPortalDesignInfo[] designInfos, IPortalDesignPartInfo[] designparts, boolean generateSubdesignparts) {
        generate(designInfos, designparts, TextDirection.getAllTextDirections(), generateSubdesignparts);
    }

    public void generate(IPortalDesignInfo[] designInfos, IPortalDesignPartInfo[] designparts, TextDirection[] directions) {
        generate(designInfos, designparts, directions, true);
    }

    public void generate(IPortalDesignInfo[] designInfos, IPortalDesignPartInfo[] designparts, TextDirection[] directions, boolean generateSubdesignparts) {
        // Fills in every browser currently held by the handler.
        generate(designInfos, designparts, getBrowsers(), directions, generateSubdesignparts);
    }

    public void generate(IPortalDesignInfo[] designInfos, IPortalDesignPartInfo[] designparts, IBrowserDescriptor[] browsers, TextDirection[] directions, boolean generateSubdesignparts) {
        generate(designInfos, designparts, browsers, directions, generateSubdesignparts, false);
    }

    // todo: singleThreadMode not used
    public void generate(IPortalDesignInfo[] designInfos, IPortalDesignPartInfo[] designparts, IBrowserDescriptor[] browsers, TextDirection[] directions, boolean generateSubdesignparts, boolean singleThreadMode) {
        // The generator call takes the output directory from the persistency manager rather than
        // from an argument.
        getDesignGenerator().generate(this, designInfos, designparts, browsers, directions, generateSubdesignparts, this.persistencyManager.getPreferredServerTypeBaseDir());
        LogManager.flush();
    }

    public void generate(IPortalDesign design) {
        generate(design.getDesignInfo());
    }

    public void generate(IPortalDesignInfo designInfo) {
        generate(designInfo, TextDirection.getAllTextDirections());
    }

    public void generate(IPortalDesignInfo designInfo, TextDirection[] directions) {
        generate(designInfo, directions, true);
    }

    public void generate(IPortalDesignInfo designInfo, TextDirection[] directions, boolean generateSubdesignparts) {
        // Sends every single-design generate overload to the private generate with
        // incrementVersion set to true.
        generate(designInfo, true, directions, generateSubdesignparts, false);
    }

    // todo: singleThreadMode not used
    public void generate(IPortalDesignInfo designInfo, TextDirection[] directions, boolean generateSubdesignparts, boolean singleThreadMode) {
        generate(designInfo, true, directions, generateSubdesignparts, singleThreadMode);
    }

    public void regenerate(IPortalDesignInfo designInfo) {
        regenerate(designInfo, true);
    }

    public void regenerate(IPortalDesignInfo designInfo, boolean generateSubdesignparts) {
        // Same as generate with all text directions; the only choice left to the caller is whether
        // subdesign parts are generated.
        generate(designInfo, TextDirection.getAllTextDirections(), generateSubdesignparts);
    }

    public IPortalDesign getDesign(String designId) {
        // Returns null when DesignManager knows no info for the id; the design itself is loaded
        // only when an info exists.
        IPortalDesignInfo designInfo = designManager.getDesignInfo(designId);
        if (designInfo != null) {
            return getDesign(designInfo);
        }
        else {
            return null;
        }
    }

    public IPortalDesign getDesign(IPortalDesignInfo designInfo) {
        return designManager.getDesign(designInfo);
    }
    
    public boolean loadDesign(String designId) {
        // Unlike getDesign(String), this passes the looked-up info to getDesign even when it is
        // null.
        IPortalDesign design = designManager.getDesign(designManager.getDesignInfo(designId));
        return (design != null);
    }

    public void setDefaultDesign(String designId) {
        designManager.setDefaultDesign(designManager.getDesignInfo(designId));
    }

    /**
     * Returns the first info marked default. If none is marked, it falls back to the first info;
     * for example, with infos A, B(default), C(default) it returns B, and with none marked it
     * returns A. An empty array makes designInfos[0] throw ArrayIndexOutOfBoundsException.
     */
    public IPortalDesignInfo getDefaultDesignInfo() {
        final IPortalDesignInfo[] designInfos = getDesignInfos();
        final int length = designInfos.length;
        for (int i = 0; i < length; i++) {
            if (designInfos[i].isDefault()) {
                return designInfos[i];
            }
        }
        return designInfos[0];
    }

    public IPortalDesign getDefaultDesign() {
        // Loads the design for the info chosen by getDefaultDesignInfo, so the same fallback to
        // the first design applies.
        return getDesign(getDefaultDesignInfo());
    }

    public String[] getDesignIds() {
        return designManager.getAvailableDesigns();
    }

    public IPortalDesignInfo getDesignInfo(String designId) {
        return getDesignInfo(designId, true);
    }

    private IPortalDesignInfo getDesignInfo(String designId, boolean searchInPersistency) {
        // Private; the public getDesignInfo always passes true here, so it always allows a search
        // in persistency.
        return designManager.getDesignInfo(designId, searchInPersistency);
    }

    public IPortalDesignInfo[] getDesignInfos() {
        return designManager.getDesignInfos();
    }

    public IPortalDesign[] getDesigns() {
        // The result has the same length and order as getDesignInfos, with one getDesign load per
        // info.
        final IPortalDesignInfo[] designInfos = getDesignInfos();
        final IPortalDesign[] designs = new IPortalDesign[designInfos.length];
        final int length = designs.length;
        for (int i = 0; i < length; i++) {
            designs[i] = getDesign(designInfos[i]);
        }
        return designs;
    }

    public IPortalDesignpart getDesignpart(String designpartId) {
        return designpartManager.getDesignPart(getDesignpartInfo(designpartId));
    }

    public IPortalDesignpart getDesignpart(IPortalDesignPartInfo designpartInfo) {
        return designpartManager.getDesignPart(designpartInfo);
    }

    public IPortalDesignPartInfo getDesignpartInfo(String designpartId) {
        return designpartManager.getDesignPartInfo(designpartId);
    }

    public String[] getDesignpartIds() {
        // Ids are taken from the available design part infos in the order DesignpartManager
        // returns them.
        final IPortalDesignPartInfo[] designpartInfos = designpartManager.getAvailableDesignparts();
        final String[] designpartIds = new String[designpartInfos.length];
        for (int i = 0; i < designpartIds.length; i++) {
            designpartIds[i] = designpartInfos[i].getId();
        }
        return designpartIds;
    }

    public IPortalDesignpart[] getDesignparts() {
        final String[] designpartIds = getDesignpartIds();
        final IPortalDesignpart[] designparts = new IPortalDesignpart[designpartIds.length];
        for (int i = 0; i < designpartIds.length; i++) {
            // Each id goes through getDesignpartInfo and then getDesignPart, so every part costs
            // two lookups.
            designparts[i] = getDesignpart(designpartIds[i]);
        }
        return designparts;
    }


    /**
     * Returns the same object as getCssValueParameterPool.
     */
    public IPortalCssValueParameterPool getDesignValueParameterPool() {
        return valueParameterPool;
    }

    /**
     * Returns the same object as getCssDeclarationParameterPool.
     */
    public IPortalCssDeclarationParameterPool getDesignParameterPool() {
        return cssDeclarationParameterPool;
    }

    /**
     * Use a single CssDeclarationItem instance for all browser sequences to apply
     *
     * @param cssProperty
     * @param cssValue
     * @return  Returns IPortalCssDeclarationItem not added to a sequence or associated to a browser.
     */
    public IPortalCssDeclarationItem createCssDeclarationItem(String cssProperty, String cssValue) {
        return createCssDeclarationItem(cssProperty, cssValue, null);
    }

    public IPortalCssDeclarationItem createCssDeclarationItem(String cssProperty, String cssValue, IPortalDesignPartInfo designpart) {
        // Each item takes a content id from DesignpartManager.getNextContentId. When no design
        // part info is given, the item belongs to no design part.
        return new CssDeclarationItem(designpartManager.getNextContentId(), (designpart != null ? designpartManager.getDesignPart(designpart) : null), cssProperty, cssValue);
    }

    public IPortalCssValueItem createCssValueItem(String cssValue) {
        return new CssValueItem(cssValue);
    }

    public IPortalCssDeclarationSequence getCssDeclarationSequence(String designpartId, String browserId, String sequenceId, boolean includeFallbackSection) {
        // Both lookups run before any check. When both the design part and the browser are
        // missing, the design part error is the one thrown.
        final IPortalDesignpart designpart = getDesignpart(designpartId);
        final IBrowserDescriptor browser = getBrowser(browserId);
        if (designpart == null) {
            throw new PortalDesignpartException(new StringBuffer().append("No designpart with id \"").append(designpartId).append("\" available.").toString());
        }
        if (browser == null) {
            throw new PortalDesignException(new StringBuffer().append("No browser with id \"").append(browserId).append("\" available.").toString());
        }
        return designpart.getCssDeclarationSequence(browser, sequenceId, includeFallbackSection);
    }

    public boolean putImageResource(IPortalDesignInfo design, IPortalCssDeclarationImageParameter imageParameter, InputStream imageResource) {
        // The overloads without a text direction use LEFT_TO_RIGHT.
        return putImageResource(design, TextDirection.LEFT_TO_RIGHT, imageParameter, imageResource);
    }

    public boolean putImageResource(IPortalDesignInfo design, TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter, InputStream imageResource) {
        try {
            // The result is true whenever no exception is thrown; a persistency failure comes out
            // as CannotPersistItemRuntimeException.
            imageManager.putMimeResource(design, textDirection, imageParameter, imageResource, false);
            return true;
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    public boolean putImageResource(IPortalDesign design, IPortalCssDeclarationImageParameter imageParameter, InputStream imageResource) {
        return putImageResource(design.getDesignInfo(), imageParameter, imageResource);
    }

    public boolean existsImage(IPortalDesignInfo designInfo, IPortalCssDeclarationImageParameter imageParameter) {
        return existsImage(designInfo, TextDirection.LEFT_TO_RIGHT, imageParameter);
    }

    public boolean existsImage(IPortalDesignInfo designInfo, TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter) {
        // ImageManager takes the image parameter first and the design info second.
        return imageManager.imageExists(imageParameter, designInfo, textDirection);
    }
    
    public String imageExistsWithType(IPortalDesignInfo designInfo, TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter) {
        return imageManager.imageExistsWithType(imageParameter, designInfo, textDirection);    	
    }

    public InputStream getImageResource(IPortalDesignInfo designInfo, IPortalCssDeclarationImageParameter imageParameter) {
        return getImageResource(designInfo, TextDirection.LEFT_TO_RIGHT, imageParameter);
    }

    public InputStream getImageResource(IPortalDesignInfo designInfo, TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter) {
        return imageManager.getMimeResource(designInfo, textDirection, imageParameter);
    }

    public InputStream getImageResource(String designId, IPortalCssDeclarationImageParameter imageParameter, TextDirection textDirection, String imageLocation ) {
        // Looks up the image by design id and an explicit image location rather than by design
        // info.
        return imageManager.getMimeResource(designId, imageParameter, textDirection, imageLocation);
    }
		   			
    public String getRelativeImagePath( TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter) {	
	return imageManager.getRelativeMimePath( textDirection, imageParameter);
    }

    public InputStream getImageResource(IPortalDesign design, IPortalCssDeclarationImageParameter imageParameter) {
        return getImageResource(design.getDesignInfo(), imageParameter);
    }

    public InputStream getImageResource(String path) {
        // Reads a portal resource straight from a path, with no design or text direction involved.
        return imageManager.getPortalMimeResource(path);
    }

    public IPortalCssDeclarationItsImageParameter createItsImageParameter(IBrowserDescriptor browser, short applicationType) {
        // Builds the parameter with fixed string values in the first and third constructor
        // positions, together with the given browser, the application type and this manager.
        return new CssDeclarationItsImageParameter("egal", browser, "egal", applicationType, this);
    }

    public IPortalCssDeclarationParameterPool getCssDeclarationParameterPool() {
        return cssDeclarationParameterPool;
    }

    public IPortalCssValueParameterPool getCssValueParameterPool() {
        return valueParameterPool;
    }

    public DesignManager getDesignManager() {
        return designManager;
    }

    public DesignpartManager getDesignpartManager() {
        return designpartManager;
    }

    public IBrowserDescriptor[] getBrowsers() {
        // The handler's result is cast to IBrowserDescriptor[].
        return (IBrowserDescriptor[]) browsers.getBrowserDescriptors();
    }

    public IBrowserDescriptor getBrowser(String browserId) {
        return browsers.getBrowserDescriptor(browserId);
    }

    public void actualizeVersion(IPortalDesignInfo[] upgradedCustomerDesigns, String version) {
        // Sets the version string on each given info. This method makes no persistency call of its
        // own, and a null array throws NullPointerException.
        final int designCount = upgradedCustomerDesigns.length;
        for (int i = 0; i < designCount; i++) {
            upgradedCustomerDesigns[i].setVersion(version);
        }
    }

    public void updateDesignInfo(IPortalDesignInfo[] upgradedCustomerDesigns) {
        final int designCount = upgradedCustomerDesigns.length;
        // An empty array is logged at IMPORTANT_INFO and ignored.
        if (designCount == 0) {
            if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
                logger.importantInfo("No designs are to be updated.");
            }
            return;
        }
        for (int i = 0; i < designCount; i++) {
            updateDesignInfo(upgradedCustomerDesigns[i]);
        }
    }

    public void updateDesignInfo(IPortalDesignInfo designInfo) {
        // Writes the info twice, first with the preview flag set to true and then set to false,
        // matching the two passes of save.
        try {
            designManager.updateDesignInfo(designInfo, true);
            designManager.updateDesignInfo(designInfo, false);
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
        catch (PortalDesignException ex) {
            // PortalDesignException is rethrown unchanged so the generic catch below does not wrap
            // it again. Any other exception becomes PortalDesignException. The catch order
            // matters: the specific types must come before Exception.
            throw ex;
        }
        catch (Exception ex) {
            throw new PortalDesignException(ex.getMessage(), ex);
        }
    }

    public void updateDesignInfo(IPortalDesign design) {
        updateDesignInfo(((Design) design).getDesignInfo());
    }

    /**
     * Two passes over the same six stores in the same order: value pool, parameter pool, design
     * parts, designs, browser data, text resources. The first pass runs with the preview flag set
     * to true and the second with it set to false. A failure during the first pass stops before
     * any of the second pass runs.
     */
    public void save() {
        try {
            saveValuePool(true);
            saveParameterPool(true);
            saveDesignparts(true);
            saveDesigns(true);
            saveBrowserData(true);
            saveTextManager(true);

            saveValuePool(false);
            saveParameterPool(false);
            saveDesignparts(false);
            saveDesigns(false);
            saveBrowserData(false);
            saveTextManager(false);
        }
        catch (PortalDesignException ex) {
            // PortalDesignException and the checked persistency exceptions all come out as
            // CannotPersistItemRuntimeException. Runtime exceptions from saveBrowserData and
            // saveParameterPool are already of that type and pass through unchanged.
            // LogManager.flush runs only when both passes succeed.
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
        catch (CannotDeleteItemException ex) {
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
        LogManager.flush();
    }

    public void updateItsDeployment(IPortalDesignInfo designInfo) {
        // In this class updateItsDeployment always throws, and the IPortalDesign overload below
        // reaches the same throw.
        throw new UnsupportedOperationException("method updateItsDeployment not available for core DataManager");
    }

    public void updateItsDeployment(IPortalDesign design) {
        updateItsDeployment(((Design) design).getDesignInfo());
    }

    /**
     * A MarshallerException here is logged and rethrown as CannotPersistItemRuntimeException, so
     * save stops if browser data was not written.
     */
    protected void saveBrowserData(boolean preview) throws CannotPersistItemException {
        try {
            // Writes the shared handler, so browsers added or deleted through this class are
            // included.
            this.browserXmlMarshaller.putBrowserDescriptorHandler(this.browsers, preview);
        }
        catch (MarshallerException ex) {
            if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer(128).append("Exception caught during saving browser data: ").append(ex.getMessage()), ex);
            }
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    protected void saveValuePool(boolean preview) throws CannotPersistItemException {
        // Has no catch of its own; CannotPersistItemException propagates to save.
        designValuePoolMarshaller.putDesignValuePool(((CssValueParameterPool)this.valueParameterPool), preview);
    }

    /**
     * As with browser data, a marshaller failure is logged and rethrown, which stops save.
     */
    protected void saveParameterPool(boolean preview) throws CannotPersistItemException {
        try {
            designParameterPoolMarshaller.putDesignParameterPool(((CssDeclarationParameterPool)this.cssDeclarationParameterPool), preview);
        }
        catch (MarshallerException ex) {
            if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer(128).append("Exception caugth during saving parameterPool: ").append(ex.getMessage()), ex);
            }
            throw new CannotPersistItemRuntimeException(ex.getMessage(), ex);
        }
    }

    protected void saveDesignparts(boolean preview) throws CannotPersistItemException, CannotDeleteItemException {
        // Declares CannotDeleteItemException as well, which is why save catches that type.
        designpartManager.saveDesignparts(preview);
    }

    protected void saveDesigns(boolean preview) throws CannotPersistItemException {
        if (logger.doLog(LogLevel.INFO)) {
            logger.info("Request for saving designs received.");
        }
        designManager.saveDesigns(preview);
    }

    protected void saveTextManager(boolean preview) throws CannotPersistItemException, PortalDesignException {
        if (logger.doLog(LogLevel.INFO)) {
            logger.info("Request for saving text resources for descriptions and names received.");
        }

        // Runs last in each pass of save.
        mTextManager.save(preview);
    }

    public void saveDesign(IPortalDesignInfo designInfo) {
        if (logger.doLog(LogLevel.INFO)) {
            logger.info(new StringBuffer(128).append("Request for saving design \"").append(designInfo.getId()).append("\"received.").toString());
        }
        try {
            // Saves with the preview flag set to true and then set to false; a failure in either
            // write is reported with the design id in the message.
            designManager.saveDesign(designInfo, true);
            designManager.saveDesign(designInfo, false);
        }
        catch (CannotPersistItemException ex) {
            throw new CannotPersistItemRuntimeException(new StringBuffer().append("Cannot persist design \"").append(designInfo.getId()).append("\".").toString(), ex);
        }
    }

    /**
     * setDesignLock: Locks Design with given id to given owner
     *
     * @param designId String, id of design to lock
     * @param userId String, id of user
     * @param sessionId String, id of session
     */
    public void setDesignLock(String designId, String userId, String sessionId) throws CannotLockDesignException {
        this.designManager.setLock(designId, userId, sessionId);
    }

    /**
     * Releases Lock on Designs with particular owner
     *
     * @param designId String, id of design to release lock for given user
     * @param userId String, id of user
     * @param sessionId String, id of session
     */
    public boolean releaseDesignLock(String designId, String userId, String sessionId) {
        return this.designManager.releaseLock(designId, userId, sessionId);
    }

    public void saveDesign(IPortalDesign design) {
        saveDesign(((Design) design).getDesignInfo());
    }

    /**
     * Only designInfo, directions, generateSubdesignparts and the preferred base directory are
     * passed to the generator. The debug log line is written on every call, without a log level
     * check.
     */
    private void generate(IPortalDesignInfo designInfo, boolean incrementVersion, TextDirection[] directions, boolean generateSubdesignparts, boolean singleThreadMode) {
        logger.debug(new StringBuffer(128).append("Request for generating design \"").append(designInfo.getId()).append("\" received.").toString());

        getDesignGenerator().generate(this, designInfo, directions, generateSubdesignparts, this.persistencyManager.getPreferredServerTypeBaseDir());
        LogManager.flush();
    }

    /**
     * Static, and returns a new generator on every call. The factory gets one constructor
     * parameter of primitive boolean type and the value false.
     */
    private static DesignGenerator getDesignGenerator() {
        final Class[] parameterTypes = { Boolean.TYPE };
        final Object[] arguments = { Boolean.FALSE };
        return DesignGeneratorFactory.getNewInstance(parameterTypes, arguments);
    }

    public void setMultiDataManagerMode(boolean multiDataManagerMode){
        mfMultiDataManagerMode = multiDataManagerMode;
    }

    public boolean getMultiDataManagerMode( ){
        return mfMultiDataManagerMode;
    }


    public ILogEntry[] importDesign(byte[] designData, boolean overwriteExistingDesign) {
        try {
            // Passing null user and session ids means no lock owner is given. Any
            // CannotLockDesignException is turned into the unchecked PortalDesignException.
            return importDesign(designData, overwriteExistingDesign, null, null);
        }
        catch (CannotLockDesignException ex) {
            throw new PortalDesignException(new StringBuffer().append("Cannot Import design due to : ").append(ex).toString(), ex);
        }
    }

    public ILogEntry[] importDesign(byte[] designData, boolean overwriteExistingDesign, String designId) {
        try {
            return importDesign(designData, overwriteExistingDesign, designId, null, null);
        }
        catch (CannotLockDesignException ex) {
            throw new PortalDesignException(new StringBuffer().append("Cannot Import design due to : ").append(ex).toString(), ex);
        }
    }

    public ILogEntry[] importDesign(byte[] designData, boolean overwriteExistingDesign, String userId, String sessionId) throws CannotLockDesignException {
        return importDesign(designData, overwriteExistingDesign, null, userId, sessionId);
    }

    public ILogEntry[] importDesign(byte[] designData, boolean overwriteExistingDesign,String designId, String userId, String sessionId) throws CannotLockDesignException {
        // Each import uses a new ImportManager given this instance, and forwards the
        // multi-DataManager flag.
        return new ImportManager(this).importDesign(designData, overwriteExistingDesign, designId, userId, sessionId, getMultiDataManagerMode( ));
    }

    public void reloadUpgradeGenerateSaveDesign(IPortalDesignInfo design) {
        // The boolean result of the reload is ignored; ImportManager then runs upgradeGenerateSave
        // on the same info whatever that result is.
        reloadDesign(design);
        new ImportManager(this).upgradeGenerateSave(design);
    }

    public byte[] exportDesign(IPortalDesignInfo design) {
        if (design == null) {
            throw new IllegalArgumentException("design must not be null.");
        }
        // Each export uses a new ExportManager given this instance; a null design is rejected
        // before it is created.
        return new ExportManager(this).exportDesign(design);
    }

    public ZipInputStream getAllItsMimeResources(IPortalDesignInfo design) {
        // The two zip methods differ only in the server type constant passed to ImageManager.
        return imageManager.getAllMimeResources(IImagePersistencyManager.ITS_SERVER_TYPE, design);
    }

    public ZipInputStream getAllPortalMimeResources(IPortalDesignInfo design) {
        return imageManager.getAllMimeResources(IImagePersistencyManager.PORTAL_SERVER_TYPE, design);
    }

    public ReadyState getReadyState() {
        // Holds the value reached during construction.
        return readyState;
    }

    public TextManager getTextManager(){
	return mTextManager;
    }
			  		
    public IdManager getIdManager() {
	return mIdManager;
    }
			  			
    public void suspendDesignpartCacheCleaning() {
        // Delegates to DesignpartManager; unsuspendDesignpartCacheCleaning below calls the
        // matching method.
        designpartManager.suspendCacheCleaning();
    }

    public void unsuspendDesignpartCacheCleaning() {
        designpartManager.unsuspendCacheCleaning();
    }

    public File getPreferredServerTypeBaseDir() {
        return persistencyManager.getPreferredServerTypeBaseDir();
    }

    public boolean isParameterNameOrDescriptionModified() {
        return mTextManager.hasModified();
    }

    public boolean hasAnyBrowserChanged() {
        // Reads the modified flag from the shared handler.
        return browsers.getModified();
    }
}

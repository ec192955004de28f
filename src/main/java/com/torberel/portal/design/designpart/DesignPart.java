/*
 * Holds one design part: a parameter container with a section per browser, each holding CSS
 * declaration sequences, plus a DesignPartInfo that stores its id, name, flags and subdesignparts.
 * The constructor creates a section for every descriptor the browser handler reports. Each mutator
 * first asks checkModificationAllowed. Once the ready state is COMPLETED, this refuses changes to
 * an SAP design part unless the configuration is inhouse. Permitted changes then call setModified,
 * which also stamps the info's access time. Cascades are built by following each browser's
 * fallback chain.
 */
package com.torberel.portal.design.designpart;

import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.DesignDocument;
import com.torberel.portal.design.ExistingReferenceException;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclaration;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.LinkableGenericDesignParameter;
import com.torberel.portal.design.ParameterConnector;
import com.torberel.portal.design.PortalDesignpartException;
import com.torberel.portal.design.ReadyState;
import com.torberel.portal.design.SequenceAlreadyContainedException;
import com.torberel.portal.design.SubdesignpartIsUsedException;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterContainer;

import java.util.Arrays;
import java.util.Vector;

/**
 * <p/>
 * This is the designpart implementation.<br>
 */

public class
		DesignPart
		extends DesignDocument
		implements IPortalDesignpart
{

	/**
	 * Logger name shared with DesignPartInfo, so both classes write to the same log.
	 */
	private static final ILogger logger = LogManager.getLogger("designPartManagerLogger");

	/**
	 * Labelled "DESIGNPART:" plus the info id in the constructor; an id of "main" gives
	 * "DESIGNPART:main".
	 */
	private final ParameterContainer parameterContainer = new ParameterContainer();
	private final DesignpartManager designpartManager;
	private final IBrowserDescriptorHandler browsers;
	private DesignPartInfo designpartInfo;
	/**
	 * Not final: it may stay null from the three-argument constructor and can be set later through
	 * setDesignParameterPoolKernel.
	 */
	private CssDeclarationParameterPoolKernel cssDeclParamPoolKernel;




	/**
	 * Delegates with a null pool kernel, which must be supplied by setDesignParameterPoolKernel
	 * before initializeParameters if the connector needs one.
	 */
	DesignPart(DesignPartInfo designpartInfo,                                 
			   DesignpartManager designpartManager,
			   IBrowserDescriptorHandler browsers) {
		this(designpartInfo, designpartManager, browsers, null);
	}


	DesignPart(DesignPartInfo designpartInfo,                                 
			   DesignpartManager designpartManager,
			   IBrowserDescriptorHandler browsers,
			   CssDeclarationParameterPoolKernel cssDeclParamPoolKernel) {

		if(designpartInfo == null) {
			throw new IllegalArgumentException("desingpartInfo must not be null.");
		}
		if(designpartManager == null) {
			throw new IllegalArgumentException("designpartManager must not be null.");
		}
		if(browsers == null) {
			throw new IllegalArgumentException("browsers must not be null.");
		}

		// designpartInfo was null-checked above, so reading its id here cannot throw for that
		// reason.
		parameterContainer.setLabel(new StringBuffer().append("DESIGNPART:").append(designpartInfo.getId()).toString());

		
		this.designpartInfo = designpartInfo;
		this.designpartManager = designpartManager;
		this.browsers = browsers;
		this.cssDeclParamPoolKernel = cssDeclParamPoolKernel;

		// Each descriptor gets an empty section through addBrowserSection. That call still goes
		// through checkModificationAllowed and setModified, so both depend on the ready state at
		// construction.
		IBrowserDescriptor[] browserDescriptors = browsers.getBrowserDescriptors();

		for(int i = 0; i < browserDescriptors.length; i++) {
			addBrowserSection(browserDescriptors[i]);
		}
	}


	public boolean isSAPDesignpart() {
		return getDesignpartInfo().isSapDesignPart();
	}


	public IPortalCssDeclarationSequence[] getCascade(IPortalCssDeclarationSequence rootCssDeclarationSequence) {
		return getCascade(rootCssDeclarationSequence.getBrowserDescriptor(), rootCssDeclarationSequence.getId());
	}


	/**
	 * Returns the sequences with this id along the fallback chain, from the requested browser
	 * first to the last fallback. If A falls back to B and only B has the id, the result is just
	 * B's sequence. If none has it, the result is empty, never null.
	 */
	public IPortalCssDeclarationSequence[] getCascade(final IBrowserDescriptor browser, final String id) {

		class CascadeManager {
			private Vector cascadingParams = new Vector(8);

			IPortalCssDeclarationSequence[] getCascade(final IBrowserDescriptor browser, final String id) {
				findCascadeParameter(browser, id);
				return prepareResult();
			}


			private void findCascadeParameter(final IBrowserDescriptor browser, final String id) {
				// Looked up without fallback, so each step sees only its own browser's section and
				// the chain itself supplies the fallback order.
				IPortalCssDeclarationSequence seq = (IPortalCssDeclarationSequence)parameterContainer.getParameter(browser, id, false);
				if(seq != null) {
					cascadingParams.add(seq);
				}

				IBrowserDescriptor fallbackBrowser = browser.getFallbackBrowser();
				if(fallbackBrowser != null) {
					findCascadeParameter(fallbackBrowser, id);
				}
			}


			private IPortalCssDeclarationSequence[] prepareResult() {
				IPortalCssDeclarationSequence[] result = new IPortalCssDeclarationSequence[cascadingParams.size()];
				cascadingParams.toArray(result);
				return result;
			}

		}
		return new CascadeManager().getCascade(browser, id);
	}



	/**
	 * The lookup happens before the permission check, so a missing id throws even when changes
	 * would be refused. A refused change returns false, and a sequence still referenced by others
	 * throws. Only an unreferenced sequence is deleted.
	 */
	public boolean deleteCssDeclarationSequence(IBrowserDescriptor browser, String id) {

		final CssDeclarationSequence seq = (CssDeclarationSequence)parameterContainer.getParameter(browser, id, false); 
		if(seq == null) {
			throw new PortalDesignpartException(new StringBuffer().append("Unable to delete sequence with id \"").append(id).append("\". No such sequence found.").toString());
		}
		if(!checkModificationAllowed()) {
			return false;
		}
		
		if(seq.getAllReferencingSequences().length == 0) {

			setModified();
			IPortalCssDeclaration[] decls = seq.getDeclarations();

			// Walks the declarations from last to first, detaching this sequence from each before
			// the sequence itself is removed from the container.
			for(int i=decls.length;--i>= 0;) {
				((LinkableGenericDesignParameter)decls[i]).deleteDescendant(browser, designpartInfo.getId(), seq);
			}
			parameterContainer.deleteParameter(seq);
			return true;
		}
		else {

			throw new ExistingReferenceException(new StringBuffer().append("Sequence \"").append(seq.getId()).append("\" is referenced by other sequences and can not be deleted.").toString());
		}
	}


	/**
	 * One entry per parameter the container reports, each fetched again by id with the same
	 * fallback flag.
	 */
	public IPortalCssDeclarationSequence[] getCssDeclarationSequences(IBrowserDescriptor browser, boolean includeFallbackSections) {

		GenericDesignParameter[] parameters = parameterContainer.getParameters(browser, includeFallbackSections);
		IPortalCssDeclarationSequence[] result = new IPortalCssDeclarationSequence[parameters.length];

		for(int i = 0; i < parameters.length; i++) {

			result[i] = getCssDeclarationSequence(browser, parameters[i].getId(), includeFallbackSections);
		}

		return result;
	}


	public IPortalCssDeclarationSequence getCssDeclarationSequence(IBrowserDescriptor browser, String sequenceId, boolean includeFallbackSection) {
		return (IPortalCssDeclarationSequence)parameterContainer.getParameter(browser, sequenceId, includeFallbackSection);
	}



	/**
	 * An index of -1 is passed as the default position for the container.
	 */
	public IPortalCssDeclarationSequence addCssDeclarationSequence(IBrowserDescriptor browser, String id) {
		return addCssDeclarationSequence( browser, id, -1 );
	}

	/**
	 * Returns null when modification is refused and throws SequenceAlreadyContainedException when
	 * the browser's own section, fallbacks excluded, already holds the id. Otherwise it returns
	 * the stored sequence as read back from the container.
	 */
	public IPortalCssDeclarationSequence addCssDeclarationSequence(IBrowserDescriptor browser, String id, int index) {

		// Collected before the permission check; it is used only for the duplicate test below.
		IPortalCssDeclarationSequence[] sequences = getCssDeclarationSequences(browser, false);

		if(!checkModificationAllowed()) {
			return null;
		}
		for(int i = 0; i < sequences.length; i++) {
			if(((CssDeclarationSequence)sequences[i]).getId().equals(id)) {
				throw new SequenceAlreadyContainedException("Sequence with id \"" + id + "\" already contained.");
			}
		}
		setModified();

		if(logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128).append("Adding sequence \"").append(id)
									   .append("/").append(browser.getId()).append("\" to designpart \"").append(getId()).append("\".")
						);
		}

		// The new sequence starts with no subdesignparts.
		parameterContainer.addParameter( new CssDeclarationSequence(browser, this, id, new Subdesignpart[0], true), index );

		return (CssDeclarationSequence)parameterContainer.getParameter(browser, id, false);
	}


	public void setHasBrowserDependancy(boolean hasBrowserDependancy) {
		getDesignpartInfo().setHasBrowserDependancy( hasBrowserDependancy );
	}


	public boolean isAutoload() {
		return getDesignpartInfo().isAutoload();
	}


	public void setAutoload(boolean autoload) {

		if(!checkModificationAllowed()) return;
    
		setModified();
		getDesignpartInfo().setAutoload(autoload);

	}


	/**
	 * Always true here, regardless of the flag stored through setHasBrowserDependancy.
	 */
	public boolean hasBrowserDependancy() {
		return true;
	}

	/**
	 * 
	 * gets the description of a design part.
	 * 
	 * @return string with description 
	 */
	public String getDescription() {
		return getDesignpartInfo().getDescription();
	}

	/**
	 * 
	 * sets the description
	 * 
	 * @param description 
	 */
	public void setDescription(String description) {

		if(!checkModificationAllowed()) return;

		// A null description is stored as an empty string.
		if(description == null) {
			description = new String();
		}
		setModified();

		getDesignpartInfo().setDescription(description);
	}


	public IPortalDesignPartInfo getDesignpartInfo() {
		return designpartInfo;
	}

	public String getId() {
		return getDesignpartInfo().getId();
	}

	public IPortalDesignVersionInfo getVersion() {
		return getDesignpartInfo().getVersion();
	}

	/**
	 * not supported
	 * 
	 *
	 */
	public void setCssFileBaseDir(String baseDir) {

	}

	/**
	 * not supported
	 * 
	 */
	public String getCssFileBaseDir() {
		return new String();
	}


	final void setIsSAPDesignpart(boolean isSAPDesignpart) {

		if(!checkModificationAllowed()) return;

		setModified();

		getDesignpartInfo().setSAPDesignPart(isSAPDesignpart);

	}


	final void setDesignParameterPoolKernel(CssDeclarationParameterPoolKernel cssDeclParamPoolKernel) {
		this.cssDeclParamPoolKernel = cssDeclParamPoolKernel;
	}

	/**
	 * 
	 * returns the name of this design part.
	 */
	public String getName() {
		return getDesignpartInfo().getName();
	}


	/**
	 * Unlike the other setters, this one does not call setModified directly.
	 */
	public void setName(String name) {
		if(!checkModificationAllowed()) return;
		getDesignpartInfo().setName(name);
	}


	/**
	 * Package-private entry for an already built sequence. It does no duplicate check of its own
	 * and returns the container's result, or false if modification is refused.
	 */
	boolean addCssDeclarationSequence(CssDeclarationSequence seq) {
    
		if(!checkModificationAllowed()) {
			return false;
		}
		setModified();

		if(logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128).append("Adding sequence \"").append(seq.getId())
									   .append("/").append(seq.getBrowserDescriptor().getId())
									   .append("\" to designpart \"").append(getId()).append("\".")
						);
		}
    
		return parameterContainer.addParameter(seq);
	}



	/**
	 * Asking the container for the section with create set to true adds it if absent.
	 */
	public final void addBrowserSection(IBrowserDescriptor browser) {

		if(!checkModificationAllowed()) {
			return;
		}
		setModified();

		parameterContainer.getBrowserSection(browser, true);
	}


	public void deleteBrowserSection(IBrowserDescriptor browser) {
		if(!checkModificationAllowed()) {
			return;
		}
		setModified();

		parameterContainer.deleteBrowserSection(browser);
	}





	public BrowserSection[] getBrowserSections() {
		return parameterContainer.getBrowserSections();
	}



	/**
	 * Only the design part id and a line separator are written.
	 */
	public String toString() {

		class StringSerializer {
			private StringBuffer sb = new StringBuffer(10000);

			private String	lineSeparator = 	System.getProperty("line.separator");
			private String  ident =  			"  ";
			private String  notAvailable = 	"n/a";

			public String toString() {
				sb.append("designpartId: ");    
				sb.append( getId() );
				sb.append( lineSeparator );

				return sb.toString();
			}


			private void processParameter(GenericDesignParameter p) {
				String selector = null;
				selector = ((CssDeclarationSequence)p).getSelector();
				
				if(selector == null) {
					selector = notAvailable;
				}
				sb.append(ident);
				sb.append(ident);
				sb.append(ident);
				sb.append(p.getId());
				sb.append(": selector: ");
				sb.append(selector);
				sb.append(lineSeparator);
			}
		}
		return new StringSerializer().toString();
	}


	/**
	 * Connects parameters through the pool kernel held at call time, so
	 * setDesignParameterPoolKernel must come first when the kernel was not passed to the
	 * constructor.
	 */
	final void initializeParameters() {
		new ParameterConnector().connect(cssDeclParamPoolKernel, this);
	}



	/**
	 * Before COMPLETED every change is allowed, so loading can fill the part. After COMPLETED an
	 * SAP design part is locked unless the configuration reports inhouse.
	 */
	private final boolean checkModificationAllowed() {
    
		if(getReadyState() != ReadyState.COMPLETED) {
			return true;
		}

		if(!Configuration.getInstance().getInhouse()) {
			return !isSAPDesignpart();
		}

		return true;
	}


	/**
	 * Ignored before COMPLETED, so changes made while loading never mark the document modified.
	 * After that it marks the document and refreshes the info's last-access time.
	 */
	public final void setModified() {
    
		if(getReadyState() != ReadyState.COMPLETED) {
    
			if(logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Ready state is not equal \"COMPLETED\". Cannot set \"setModified\"");
			}
			return;
		}
		super.setModified();

		designpartInfo.setAccessTime();

		if(logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128).append("\"setModified\" of designpart \"").append( getId() ).append("\" has been set.") );
		}

	}


	public IPortalSubdesignpart[] getSubdesignparts() {
		return designpartInfo.getSubdesignparts();
	}


	public IPortalSubdesignpart getSubdesignpart(String subdesignpartId) {
		return designpartInfo.getSubdesignpart(subdesignpartId);
	}


	public void addSubdesignpart( IPortalSubdesignpart subdesignpart ){
		designpartInfo.addSubdesignpart( subdesignpart );
	}


	/**
	 * Scans each browser section's own sequences. It throws SubdesignpartIsUsedException if any of
	 * them lists the subdesignpart; otherwise it defers to the info, which returns false when the
	 * subdesignpart is absent.
	 */
	public boolean removeSubdesignpart( IPortalSubdesignpart subdesignpart ){
		BrowserSection[] browsers = getBrowserSections();
		
		int i = browsers.length;
		while( --i >= 0 ){

			int j;
			IPortalCssDeclarationSequence[] sequences = getCssDeclarationSequences( browsers[ i ].getBrowserDescriptor(), false );
			
			j = sequences.length;			
			while( --j >= 0 ){
				if( Arrays.asList( sequences[ j ].getSubdesignparts() ).contains( subdesignpart ) ){

					if( logger.doLog( LogLevel.WARNING ) )
					{
						logger.warning( new StringBuffer( 128 ).append( "Cannot delete subdesignpart \"" )
															   .append( subdesignpart.getId() ).append( "\". Subdesignpart is used." ));
					}
					throw new SubdesignpartIsUsedException(  "Subdesignpart \"" + subdesignpart.getId()+"\" is used by at least one CssDeclarationSequence and can not be deleted."  );
				}
			}
		}
		return designpartInfo.removeSubdesignpart( subdesignpart );		
	}




	public void incrementReadyState() {
		super.incrementReadyState();
		if( logger.doLog( LogLevel.DEBUG ) ){
			logger.debug( new StringBuffer( 128 ).append("ReadyState of designpart \"" )
							.append( getId() )
							.append("\" incremented.")
			);
		}
	}

}

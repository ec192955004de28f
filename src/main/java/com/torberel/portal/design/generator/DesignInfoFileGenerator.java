package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.log.LogManager;

import java.util.Properties;

/**
 * Base class for generators creating the design info files, either for a
 * single design or for each design of a design manager.
 * 
 */

public abstract class DesignInfoFileGenerator extends Generator implements Runnable {

	/**
	 * Exactly one of designManager and design may be non-null; the other constructor leaves the
	 * remaining field null.
	 */
	protected DesignManager designManager = null;
	protected IPortalDesignInfo design = null;

	protected static final String NAME = "name";
	protected static final String IS_SAP_TEMPLATE = "isSapTheme";
	protected static final String VERSION = "version";
	
	protected DesignInfoFileGenerator(IOutputManager outputManager, Properties config, String genId, DesignManager designManager) {
		super(outputManager, genId);
		this.designManager = designManager;
	}

	protected DesignInfoFileGenerator(IOutputManager outputManager, Properties config, String genId, IPortalDesignInfo design) {
		super(outputManager, genId);
		this.design = design;
	}

	/**
	 * Uses the field as the argument, so a generator built for a single design passes null and
	 * takes the single-design path.
	 */
	public void run() {
		logger.debug("thread start:" + Thread.currentThread().getName());
		generate(designManager);
		logger.debug("thread end:" + Thread.currentThread().getName());
	}

	void generate(DesignManager designManager) {

		// Having both a manager and a single design is rejected before anything is generated.
		if(this.designManager != null && design != null) {
			throw new IllegalStateException("designManager and design cannot be simultanously not equal null.");
		}

		long start = System.currentTimeMillis();
		if (this.designManager == null) {
			// Runs with a null design if neither field was set.
			generate(design);
		}
		else {
			IPortalDesignInfo[] designs = designManager.getAvailableDesignInfos();
			for (int i = 0; i < designs.length; i++) {
				// The byte arrays returned per design are discarded here; subclasses must deal
				// with the output themselves.
				generate(designs[i]);
			}
		}
		
		LogManager.getLogger("generatorLogger").info("DesignInfo files generated in " +  (System.currentTimeMillis() - start) + " milliseconds.");
	}

	/**
	 * Generates the design info data of a single design.
	 * 
	 * @param designInfo The IPortalDesignInfo containing all the data available for
	 * this design (e.g. names, theme id, etc...).
	 * @return The generated data.
	 */
	protected abstract byte[] generate(IPortalDesignInfo designInfo);
}

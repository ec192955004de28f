package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class DesignInfoPropertiesFileGenerator extends DesignInfoFileGenerator {
	/**
	 * Logger.
	 */
	private ILogger logger = LogManager.getLogger("generatorLogger");

	/**
	 * Creates a instance of <code>DesignInfoPropertiesFileGenerator</code> using <code>IOutputManager</code>,
	 * configuration <code>Properties</code> and generator Id.
	 * 
	 * @param	outputManager  The <code>IOutputManager</code> to be used for sending output streams.
	 * @param	configuration The <code>Properties</code> containing the configuration values.
	 * @param	genId  The name of the generator for logging purposes.
	 * @param	designManager The <code>DesignManager</code> used for design information.
	 */
	DesignInfoPropertiesFileGenerator(IOutputManager outputManager, Properties configuration, String genId, DesignManager designManager) {
		super(outputManager, configuration, genId, designManager);
	}
	/**
	 * Creates a instance of <code>DesignInfoPropertiesFileGenerator</code> using <code>IOutputManager</code>,
	 * configuration <code>Properties</code> and generator Id.
	 * 
	 * @param	outputManager The <code>IOutputManager</code> to be used for sending output streams.
	 * @param	configuration The <code>Properties</code> containing the configuration values.
	 * @param	genId The name of the generator for logging purposes.
	 * @param	design The <code>IPortalDesignInfo</code> used for theme information.
	 */
	public DesignInfoPropertiesFileGenerator(IOutputManager outputManager, Properties configuration, String genId, IPortalDesignInfo design) {
		super(outputManager, configuration, genId, design);
	}

	/**
	 * (non-Javadoc)
	 * @see com.torberel.portal.design.generator.DesignInfoFileGenerator#generate(IPortalDesignInfo)
	 * 
	 */
	public byte[] generate(IPortalDesignInfo design) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStream os = new BufferedOutputStream(bos);
		Properties designInfo = new Properties();
		byte[] result = null;
		designInfo.setProperty("isSapTheme", String.valueOf(design.isSapTemplate()));
		designInfo.setProperty("name", design.getName());
		// getVersion() must be non-null, and Properties.setProperty rejects a null name, so a
		// design without name or version fails here with an exception rather than being logged.
		designInfo.setProperty("version", design.getVersion().toString());
		try {
			designInfo.store(os, getComment());
			// The buffered stream holds unwritten bytes until flushed; without this flush
			// toByteArray could return a truncated file.
			os.flush();
			byte[] bytes = bos.toByteArray();
			IOutputManager outputManager = getOutputManager();
			// With no output manager, the bytes are still returned, so the generator also works as
			// a pure builder.
			if (outputManager != null)
				outputManager.putDesignInfoFile(design, new BufferedInputStream(new ByteArrayInputStream(bytes)));
			// Only reached when store and flush succeed; on IOException the method returns null
			// and nothing is sent to the output manager.
			result = bytes;
		}
		catch (IOException ex) {
			if (logger.doLog(LogLevel.ERROR))
				logger.error(new StringBuffer(128).append("Exception caugth during generating designInfoPropertiesFile: ").append(ex.getMessage()),ex);
		}
		finally {
			// Closing the buffered stream also closes the byte array stream; a close failure is
			// only logged and does not change the returned bytes.
			try {
				os.close();
				bos.close();
			}
			catch (IOException ex) {
				if (logger.doLog(LogLevel.ERROR))
					logger.error(new StringBuffer(128).append("Exception caught during closing inputStream of designInfoFile: ").append(ex.getMessage()),ex);
			}
		}
		return result;
	}
}

package com.torberel.portal.transport.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines an output format that does NOT output any package content, i.e. content files, but only the 
 * structural PACKAGE-INF section containing the package descriptor.
 */
public class PackageInfEpaOutput extends DiscreteEpaOutput {
	/**
	 * Constructs a package output instance on top of the specified destination directory.
	 *
	 * @param aDestination the package's file system directory.
	 */
	public PackageInfEpaOutput(File aDestination) {
		super(aDestination);
	}


	/**
	 * Adds the specified entry to the package descriptor without writing any content.
	 *
	 * @param aEntry the entry to add
	 * @return null
	 */
	@Override
	public OutputStream putNextEntry(IPackageEntry aEntry) throws IOException {
		// Entries cannot be added after the output was closed.
		ensureOpen();
		init();
		packageDesc.addEntry(aEntry);
		// No content stream is returned, so callers must handle null and write no file content.
		return null;
	}


	/**
	 * Initializes this output instance, removing an existing PACKAGE-INF directory.
	 */
	@Override
	protected void init() throws IOException {
		// Initialization runs once per instance; later entries keep the freshly created
		// PACKAGE-INF.
		if (!initialized) {
			File packageInfDir = new File(destination, "PACKAGE-INF");
			if (packageInfDir.exists()) {
				// Any existing PACKAGE-INF is removed so the new descriptor does not mix with old
				// files.
				FileUtils.delTree(packageInfDir);
			}

			// The check runs before mkdirs so an existing directory is not treated as a failure.
			if (!destination.exists() && !destination.mkdirs()) {
				throw new IOException("Failed to create destination directory " + destination);
			}
			initialized = true;
		}
	}
}

/*
 * Shared string constants describing a package layout: the transport directory and extension, the
 * PACKAGE-INF folder with its descriptor and version files, and several key names; interface
 * fields are implicitly public static final.
 */
package com.torberel.portal.transport.app;

import java.io.File;

public interface IPackageFileConstants {
    
    final String TRANSPORTFILE_DIR         = "EPT";
    
    final String TRANSPORTFILE_EXT        = ".ept";

    final String PACKAGE_INF_DIR          = "PACKAGE-INF";

    final String PACKAGE_DESC_NAME       = "package.xml";

    final String VERSION_DATA_NAME      = "version.dat";

    /**
     * Built with the platform separator for local file paths, whereas the entry-name forms below
     * always use '/'.
     */
    final String PACKAGE_DESC_FILENAME       = PACKAGE_INF_DIR+File.separator+PACKAGE_DESC_NAME;

    final String PACKAGE_DESC_ENTRYNAME      = PACKAGE_INF_DIR+"/"+PACKAGE_DESC_NAME;

    final String VERSION_DATA_ENTRYNAME  = PACKAGE_INF_DIR+"/"+VERSION_DATA_NAME;

    final String DC_NAME         = "DC-Name";

    final String DC_VENDOR       = "DC-Vendor";

    final String DC_LOCATION     = "DC-Location";

    final String DC_COUNTER      = "DC-Counter";

    final String OVERWRITE     = "overwrite";
}

package com.torberel.portal.transport;

/**
 * An interface that defines the names of the reserved
 * files in the EPT format (<code>META-INF</code>,
 * <code>TRANSPORT-INF</code>). 
 *
 */
public interface IEptFileConstants {
	/** directory name for META-INF files */
	static final String METAINF = "META-INF";
	/** directory name for TRANSPORT-INF files */
	static final String TRANSPORTINF = "TRANSPORT-INF";
    /** name of Object Descriptor entry */
    static final String OBJECTDESCRIPTOR_ENTRYNAME = "TRANSPORT-INF/ObjectDescriptor.properties";
	/** name of Dependency Descriptor entry */
	static final String DEPENDENCIESDESCRIPTOR_ENTRYNAME = "TRANSPORT-INF/Dependencies";
	/** name of Catalog entry */
	static final String CATALOG_ENTRYNAME = "TRANSPORT-INF/Catalog";
}

/*
 * Stores a design part's identity and metadata: a fixed id, name and description, four boolean
 * flags, a parsed version, a set of known versions and a set of subdesignparts. Every setter goes
 * through setModified0, which marks the document modified only once its ready state is COMPLETED.
 * The constructor fills the fields between two incrementReadyState calls, so initial values do not
 * count as changes unless the first increment already reaches COMPLETED. Equality and hashing use
 * the id alone.
 */
package com.torberel.portal.design.designpart;

import com.torberel.portal.design.DesignDocument;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.PortalDesignVersionInfo;
import com.torberel.portal.design.ReadyState;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class 
		DesignPartInfo  
		extends DesignDocument 	
		implements IPortalDesignPartInfo 
{


	private static final ILogger logger = LogManager.getLogger("designPartManagerLogger");

	private final String id;
	/**
	 * Indexed by NAME and DESCRIPTION; the setters never store null here.
	 */
	private String[] data = new String[2];
	/**
	 * Indexed by AUTOLOAD, HAS_BROWSER_DEPENDANCY, IS_SAP_DESIGNPART and HAS_PREVIEW_NAMESPACE.
	 */
	private boolean[] booleanData = new boolean[4];

	/**
	 * Starts at construction time and is refreshed by setAccessTime, which DesignPart.setModified
	 * calls.
	 */
	private long lastAccess = System.currentTimeMillis();

	/**
	 * Guarded by its own monitor in getVersions, addVersion and removeVersion; the constructor
	 * fills it without locking.
	 */
	private Set versions = new HashSet();

	private		static final int AUTOLOAD					= 0;
	private		static	final int HAS_BROWSER_DEPENDANCY 	= 1;
	private		static	final int IS_SAP_DESIGNPART 		= 2;
	private		static	final int HAS_PREVIEW_NAMESPACE	   = 3;

	private		static	final int NAME							= 0;
	private		static	final int DESCRIPTION					= 1;

	private final IPortalDesignVersionInfo version;
	private final Set 	subdesignparts = new HashSet();

	public DesignPartInfo(
						String id, 
						String name,
						String description,
						String version,
						boolean autoload,
						boolean hasBrowserDependancy,
						boolean isSapDesignpart,
						boolean hasPreviewNamespace,
						IPortalSubdesignpart[] subdesignparts,
						IPortalDesignVersionInfo[] versions)
	{
		// A null or empty id is rejected before any state is set.
		if( id == null || id.length() == 0 )
		{
			throw new IllegalArgumentException( "Invalid id: \""+ id +"\"."  );
		}

		incrementReadyState();

		this.id = id;
		
		setName( name );
		setDescription( description );
		setAutoload( autoload );
		setHasBrowserDependancy( hasBrowserDependancy );
		setSAPDesignPart( isSapDesignpart );
		setHasPreviewNamespace( hasPreviewNamespace );

		// A null versions array throws here; an empty one leaves the set empty.
		this.versions.addAll( Arrays.asList( versions ));

		this.version = new PortalDesignVersionInfo( version );

		// Walks the array from the end and skips null entries. Each remaining entry must be a
		// Subdesignpart, or the cast throws. It is given this info as parent before it is added.
		for( int i = subdesignparts.length; --i >= 0; ){
			if( subdesignparts[ i ] == null ){
				continue;
			}
			((Subdesignpart)subdesignparts[ i ]).setParent( this );
			addSubdesignpart( subdesignparts[ i ] );
		}
		     
		incrementReadyState();
	}


	public String getId() {
		return id;
	}


	/**
	 * A null name is stored as an empty string.
	 */
	public final void setName(String name) {		

		if( name == null ){
			name =  new String(); 
		}
		setModified0();
		data[ NAME ] = name;
	}


	public String getName() {
		return data[NAME];
	}


	public final void setDescription(String description) {

		if( description == null ){
			description =  new String(); 
		}
		setModified0();
      
		data[DESCRIPTION] = description;
	}


	public String getDescription() {
		return data[DESCRIPTION];
	}


	public final void setAutoload(boolean autoload) {

		setModified0();
      
		booleanData[AUTOLOAD] = autoload;
	}


	public boolean isAutoload() {
		return booleanData[AUTOLOAD];
	}



	public final void setHasPreviewNamespace(boolean previewNamespace) {
		setModified0();
		booleanData[HAS_PREVIEW_NAMESPACE] = previewNamespace;
	}


	public final void setHasBrowserDependancy(boolean browserDependancy) {
		setModified0();
		booleanData[HAS_BROWSER_DEPENDANCY] = browserDependancy;
	}


	public boolean hasPreviewNamespace() {
		return booleanData[HAS_PREVIEW_NAMESPACE];
	}


	public boolean hasBrowserDependancy() {
		return booleanData[HAS_BROWSER_DEPENDANCY];
	}


	public final void setSAPDesignPart(boolean sapDesignpart) {
		setModified0();
		booleanData[IS_SAP_DESIGNPART] = sapDesignpart;
	}


	public boolean isSapDesignPart() {      
		return booleanData[IS_SAP_DESIGNPART];
	}


	public IPortalDesignVersionInfo getVersion() {
		return version;
	}


	/**
	 * Linear search by id over the set; returns null when nothing matches.
	 */
	public IPortalSubdesignpart getSubdesignpart( String subdesignpartId ){

		if( subdesignpartId == null || subdesignpartId.length() == 0){
			throw new IllegalArgumentException( "Invalid subdesignpartId: \""+ subdesignpartId +"\"."  );
		}
		for( Iterator it = subdesignparts.iterator(); it.hasNext(); ){
			IPortalSubdesignpart subdesignpart = ( IPortalSubdesignpart )it.next();      
			if( subdesignpart.getId().equals( subdesignpartId ) ){
				return subdesignpart;
			}
		}

		return null;
	}


	/**
	 * The array follows the hash set's iteration order, which is unspecified.
	 */
	public IPortalSubdesignpart[] getSubdesignparts() {      
		return ( IPortalSubdesignpart[] )subdesignparts.toArray( new IPortalSubdesignpart[ subdesignparts.size() ] );
	}


	public final void addSubdesignpart( IPortalSubdesignpart subdesignpart ){
		
		setModified0();
		if( subdesignpart == null ){
			throw new IllegalArgumentException( "subdesignpart must not be null." );
		}
		// The set ignores a subdesignpart equal to one already present.
		subdesignparts.add( subdesignpart);
		if( logger.doLog( LogLevel.DEBUG ) ){
			logger.debug( "Subdesignpart \""+ subdesignpart.getId()+ "\" added."  );
		}
	}



	/**
	 * Returns false without marking the document modified when the subdesignpart is not in the
	 * set.
	 */
	boolean removeSubdesignpart( IPortalSubdesignpart subdesignpart ){

		if( subdesignpart == null ){
			throw new IllegalArgumentException( "Subdesignpart was null." );
		}
		if( !subdesignparts.contains( subdesignpart ) ){
			if( logger.doLog( LogLevel.WARNING ) ){
				logger.warning( new StringBuffer( 128 ).append( "Subdesignpart \"" )
													.append( subdesignpart.getId())
													.append( "\" is not contained in designpart \"" )
													.append( getId() )
													.append( "\"."));
			}
			return false;
		}
		setModified0();
		boolean removed = subdesignparts.remove( subdesignpart );
		if( removed ){
			if( logger.doLog( LogLevel.DEBUG ) ){
				logger.debug( new StringBuffer( 128 ).append( "Subdesignpart \"" )
													.append( subdesignpart.getId())
													.append( "\" removed from designpart \"" )
													.append( getId() )
													.append( "\"."));
			}
		}
		else{
			if( logger.doLog( LogLevel.WARNING ) ){
				logger.warning( new StringBuffer( 128 ).append( "Cannot remove subdesignpart \"" )
													   .append( subdesignpart.getId())
													   .append( "\" from designpart \"" )
													   .append( getId() )
													   .append( "\"."));
			}
		}
		return removed;
		
	}		
	/**
	 * Each element is a clone made by cloneVersionInfo, so changing the returned objects leaves
	 * the stored ones untouched.
	 */
	public IPortalDesignVersionInfo[] getVersions() {
		synchronized(versions) {

			IPortalDesignVersionInfo[] result = (IPortalDesignVersionInfo[])versions.toArray(new IPortalDesignVersionInfo[versions.size()]);
			for(int i = result.length;--i >= 0;) {
				result[i] = result[i].cloneVersionInfo();
			}
			return result;
		}
	}


	public void addVersion(IPortalDesignVersionInfo version) {
		setModified0();
		synchronized(versions) { versions.add(version); }
	}


	public void removeVersion(IPortalDesignVersionInfo version) {
		setModified0();
		synchronized(versions) { versions.remove(version); }
	}


	/**
	 * Any non-DesignPartInfo argument gives false through the caught ClassCastException; two infos
	 * with the same id are equal whatever their other fields.
	 */
	public boolean equals(Object otherObject)
	{
		if(otherObject == null) {
			return false;
		}
		try {
      
			return ((DesignPartInfo)otherObject).getId().equals(getId());
		}
		catch(ClassCastException ex) {
      
			return false;
		}
	}


	public int hashCode() {
		return getId().hashCode();
	}


	public String toString() {
		return new StringBuffer(256)
		.append("DesignPartInfo id: \"").append(getId())
		.append("\" name: \"").append(getName())
		.append("\" description: \"").append(getDescription())
		.append("\" isAutoload: \"").append(isAutoload())
		.append("\" isSapDesignPart: \"").append(isSapDesignPart())
		.append("\" hasBrowserDependancy: \"").append(hasBrowserDependancy())
		.append("\" version: \"").append(getVersion())
		.append("\".").toString();
	}

	long getLastAccess() {
		return lastAccess;
	}

	void setAccessTime() {
		lastAccess = System.currentTimeMillis();
	}

	public void setModified() {
		setModified0();
	}

	/**
	 * Calls made while the ready state is not yet COMPLETED are ignored, so the constructor's
	 * setters do not count as edits.
	 */
	private void setModified0(){
		if( getReadyState() != ReadyState.COMPLETED ){
			return;
		}
		super.setModified();
	}

}

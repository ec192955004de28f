package com.torberel.portal.prt.service.clusterinformation;

/**
 * Node IDs passed to the per-node queries are meant to be ones returned by getIDClusterElements().
 * For dispatcher nodes, the manifest, core version and OS name queries return "" rather than a
 * value, so callers comparing versions should test isDispatcher first. isVersionsCompatible
 * returns no value: it reports a mismatch only by throwing ClusterVersionException, so a normal
 * return means the versions were accepted. Each getJarsReferenceIRJ entry splits on "###" into
 * four fields in a fixed order: directory, EAR name, JAR name, MD5.
 */
public interface IClusterInformation
{
  /**
   * the global key for this service
   */
  public final static String KEY = "com.sap.portal.runtime.system.clusterinformation.clusterinformation";

  /**
   * Returns the ids of all cluster elements
   */
  public int[] getIDClusterElements();

  /**
   * Returns the node id.
   * 
   * @return	id of current node
   */
  public int getNodeId();

  /**
   * Returns the hostname of the cluster element named nodeID
   *
   * @param nodeID	the ID of a cluster element of the current cluster
   * @return	String	the name/alias of the node were the cluster element named nodeID is running
   */
  public String getServerName( int nodeID );

  /**
   * Returns the http port of the cluster element named nodeID
   *
   * @param nodeID	the ID of a cluster element of the current cluster
   * @return	int	the http port of the node were the cluster element named nodeID is running
   */
  public int getServerPort( int nodeID );
  
  /**
   * Returns the IP of the cluster element named nodeID
   *
   * @param nodeID	the ID of a cluster element of the current cluster
   * @return	String	the IP of the node were the cluster element named nodeID is running
   */
  public String getServerIP( int nodeID );

  /**
   * @param 	nodeID	the Id of a cluster element of this cluster
   * @return	boolean	true if the cluster element nodeID is a dispatcher, false otherwise.
  */
  public boolean isDispatcher( int nodeID );

  /**
   * @param 	nodeID	the Id of a cluster element of this cluster
   * @return	String	the Manifest of the com.torberel.portal.prt.runtime.jar of the specified 
   * 			cluster element, or "" if the node is a dispatcher.
   */
  public String getPRTBridgeVersionManifest( int nodeID );
  
  /**
   * @param 	nodeID	the Id of a cluster element of this cluster
   * @return	String	the version of the prtcore.jar of the specified cluster element, 
   *			or "" if the node is a dispatcher.
   */
  public String getCoreVersion( int nodeID );
  
  /**
   * @param 	nodeID	the Id of a cluster element of this cluster
   * @return	String containing the output of System.getProperty("os.name") on the specified cluster element, 
   *			or "" if the node is a dispatcher.
   */
  public String getOSName( int nodeID );

  /**
   * checks the versions of prtcore and prtbridge on all servers in the cluster and compares
   * them to the version of the current portal runtime.
   * throws a ClusterVersionException, if versions are not compatible
   * 
   * @param 	nodeID	the Id of a cluster element of this cluster
   * 				the IClusterInformation is not used to represent the implementation of 
   *		   		IClusterInformation in the remote node, but for the implementation configured 
   *	 			in this local node.
   * @return	no return. throws an exception in case of non consistent versions, 
   *			and returns silently in case of consistent versions across all servers
   *			in the cluster
   */
  public void isVersionsCompatible( int nodeID, String p_coreVersion ) throws ClusterVersionException;
  
  /**
   * returns a list with all JARs (EAR and standalone) installed in this cluster element 
   * 
   * @return	an array of compound strings "<dir>###<earName>###<jarname>###<md5>" per JAR found 
   * 
   */
  public String[] getJarsReferenceIRJ();
  
  /**
   * returns the value of the SAPJ2EEServer directory (where the IRJ of the node is stored)
   * 
   * @return a String with the name of the SAPJ2EEServer directory of this node
   */
  public String getSAPJ2EEServerDirectory();
}

/*
 * Records the units changed by a portal content transaction as change entries, and later applies
 * such entries again on the replicating side. Before a transaction completes, beforeCompletion
 * asks getModifiedUnits to reduce its modification entries to one UnitModification per unit.
 * recordTransaction then orders them, builds a transport URL for each, exports every non-deleted
 * unit into bytes, and records a row tagged TRANSPORT_PROCESSING_INO. replicateChange reads the
 * tag of an incoming entry and either destroys the named context, imports the exported bytes, or
 * recomputes a short name for rows tagged URL_CONVERSION_PROCESSING_INFO.
 */
package com.torberel.portal.pcd.gl.nzdm;

import com.torberel.jndi.providers.ucdroot.UcdRootURLContext;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.nzdm.api.ChangeEntryWrapper;
import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionModificationEntry;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.TransportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Acts as a transaction listener, so recording runs inside the completing transaction and any
 * exception it throws reaches that transaction's caller.
 */
public class PcdRecordingManager extends AbstractTransactionListener{
  

  /**
   * Processing-info tags written into each change entry; replicateChange compares the incoming tag
   * against these two constants to choose how to apply the entry.
   */
  protected static final String	TRANSPORT_PROCESSING_INO		= "TRANSPORT_INO";
  protected static final String  URL_CONVERSION_PROCESSING_INFO = "URL_CONVERSION_INFO";
  
  /* columns names */
  protected static final String	UNIT_EXPORT_DATA_COLUMN	= "UNIT_EXPORT_DATA";
  protected static final String	UNIT_OPERATION_COLUMN			= "UNIT_OPERATION";
  /**
   * Holds the URL from createUnitURL4Transport, which replicateTransportEntry later splits at ":"
   * to find the root context and the name to destroy.
   */
  protected static final String	UNIT_URL_COLUMN						= "UNIT_NAME";  
  /**
   * Columns of the short/long string mapping rows; only the short string column is set with true
   * as its third argument.
   */
  private static final String SHORT_STRING_COLNAME = "SHORT_STR";
  private static final String LONG_STRING_COLNAME  = "LONG_STR";

  
   	
 @Override
  public void beforeCompletion(TransactionHandle transactionHandle) throws Exception{
	    // A transaction without modification entries records nothing.
	    if(transactionHandle.hasModificationEntries()){
	    	recordTransaction(getModifiedUnits(transactionHandle), transactionHandle.getReportingUserId());
	    }
  }
  
  /**
   * Writes one change entry per unit, in the order given by convertSet2List. Each entry is
   * recorded as soon as it is built, so an exception part way through leaves the earlier entries
   * recorded and propagates to beforeCompletion.
   */
  public void recordTransaction(SortedSet<UnitModification> modifiedUnits, String reportingUser)throws Exception{
  	
	  	ITrace trace = PlFactory.getInstance().getTrace();
	  	ILocation location  = PlFactory.getInstance().getTraceLocation();
	  	
	  	if(trace.levelIsActive(4, location)){
	  		trace.message(4, location, " record transaction started... ");
	  	}	  	
		LinkedList<UnitModification> modifiedUnitsList  = convertSet2List(modifiedUnits);
    	ByteArrayOutputStream bos = null;
    	byte[] transportByteArray = null;
    	String unitUrl = null;
    	
    	for(UnitModification modifiedUnit : modifiedUnitsList){
      	  unitUrl = createUnitURL4Transport(modifiedUnit);
      	  /* export unit*/	  
      	  bos = new ByteArrayOutputStream();
        try{
	      	  // A delete exports nothing, so its entry carries a zero-length byte array instead of
	      	  // unit data.
	      	  if(modifiedUnit.getTransactionOperation() != 3){
	      		  exportObject(bos, unitUrl);
	      	}
	
	      	// keep the export data for the change entry
	      	transportByteArray = bos.toByteArray();
	      	bos.flush();
      	} finally{
      		bos.close();
      	}      	
      	
      	
      	// insert nzdm entry
      	ChangeEntryWrapper.RowWrapper row = new ChangeEntryWrapper.RowWrapper();
      	row.setColumnString(UNIT_URL_COLUMN, unitUrl, false);
        row.setColumnInt(UNIT_OPERATION_COLUMN, modifiedUnit.getTransactionOperation(), false);
		row.setColumnBytes(UNIT_EXPORT_DATA_COLUMN, transportByteArray, false);
		// The reporting user goes into each row so that replication can pass it as an environment
		// entry when deleting or importing.
		row.setColumnString("com.torberel.portal.pcd.gl.reporting_principal", reportingUser, false);
		
		// The TRANSPORT_PROCESSING_INO tag routes this entry to replicateTransportEntry on the
		// replicating side.
		ChangeEntryWrapper newGenericEntry = ChangeEntryWrapper.newGenericEntry(row, TRANSPORT_PROCESSING_INO);
		IPcdRecordingApplication recordingApplication = PlFactory.getInstance().getRecordingApplication();
		recordingApplication.recordChangeEntry(newGenericEntry);
		if(trace.levelIsActive(3, location)){
			trace.message(3, location, " Transaction was recorded successfully.");
		}		
    	}
  }
  
  
  /**
   * Puts every non-delete first, in set order, and then the deletes in reverse set order, because
   * addFirst prepends each one. For a set A(update), B(delete), C(update), D(delete) the result is
   * A, C, D, B.
   */
  private LinkedList<UnitModification> convertSet2List(SortedSet<UnitModification> modifiedUnits){  	
		LinkedList<UnitModification> updatedUnits = new LinkedList<UnitModification>();
		LinkedList<UnitModification> deletedUnits = new LinkedList<UnitModification>();
		for(UnitModification modifiedUnit : modifiedUnits){
			if(modifiedUnit.getTransactionOperation() == 3){
				deletedUnits.addFirst(modifiedUnit);
			}else{
				updatedUnits.addLast(modifiedUnit);
				}
			}
		
		updatedUnits.addAll(deletedUnits);
		return updatedUnits;
  }
  
  /**
   * Writes the exported bytes to a file whose name is built from the unit URL and the current
   * time. Write or close failures are only traced, so the caller never sees an exception.
   */
  private void traceRecording(byte[] transportByteArray, String unitUrl){
		ITrace trace = PlFactory.getInstance().getTrace();
	  	ILocation location  = PlFactory.getInstance().getTraceLocation();		        

		
  		trace.message(4, location, " Unit was exported successfully: " + unitUrl);
		String dateString = new SimpleDateFormat("ddMMyyyy-HHmmss").format(new Date());		
		StringBuffer fileNameBuffer = new StringBuffer();
		// Colons and slashes become underscores so the URL can be part of a file name; for example
		// "pcd:a/b" becomes "pcd_a_b".
		String unitNameFile = unitUrl.replaceAll(":", "_").replaceAll("/", "_");
		fileNameBuffer.append("C://tmp//").append(unitNameFile).append("_").append(dateString).append(".zip");
		
      	
      	FileOutputStream fos = null;
      	try{      		
			fos = new FileOutputStream(fileNameBuffer.toString());
			fos.write(transportByteArray);
			fos.flush();
      	}catch (IOException e) {
      		trace.message(4, location, " Could not write file... " + fileNameBuffer.toString());
		}finally{
			try{
				if(fos != null){
					fos.close();
				}
			}catch (IOException e) {
				trace.message(4, location, " Can not close file: " + fileNameBuffer.toString());
			}
		}

		trace.message(4, location, " Unit was successfully stored in " + fileNameBuffer.toString());
  }
  
  /**
   * Exports the unit at url into os, running as the portal service user, which is passed as the
   * security principal in the options.
   */
  protected void exportObject(OutputStream os, String url) throws IOException, NamingException{
		Hashtable<String, Object> exportOptions = new Hashtable<String, Object>(1);
		exportOptions.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());

		ITransport transport = Pcd.getInstance().getBasicTransport();
		transport.exportObject(url, exportOptions, os);
	  
  }
  
	/**
	 * @param modUnit - modified unit
	 * @return URL in format: append(schema + ":").append(unitId of library, unit, page, etc.)
	 * @throws NamingException
	 */
	private String createUnitURL4Transport(UnitModification modUnit) throws NamingException {		
		// Tree 3 gives the ucdroot prefix plus the unit name, and tree 1 gives "pcd:" plus the
		// unit name. Tree 2 gives the pers prefix followed by the user name rather than the unit
		// name. Any other tree id yields an empty string.
		StringBuffer unitUrl = new StringBuffer();
		switch (modUnit.getTreeId()) {

		case 3:
			unitUrl.append(UcdRootURLContext.UCDROOT_SCHEMA_PREFIX);
			unitUrl.append(modUnit.getUnitName().toString());
			break;			
		case 2:
			unitUrl.append(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX);
			// The user name comes from the attributes held in the UnitModification. For a delete
			// these are the object's own attributes; otherwise they are the attributes of the
			// cached unit object.
			String userName = (String)modUnit.getPlAttributes().get("com.sap.pcd.gl.UserName").get();  
			unitUrl.append(userName);							
			break;
		case 1:
			unitUrl.append("pcd:");
			unitUrl.append(modUnit.getUnitName().toString());
		default:
			break;
		}

		return unitUrl.toString();
	}
 
	/**
	 * Applies one transport entry, using an environment that carries both the service user and the
	 * reporting principal from the row.
	 */
	private void replicateTransportEntry(ChangeEntryWrapper changeEntry) throws Exception {
		
		ChangeEntryWrapper.RowWrapper row = changeEntry.getRow();
		Hashtable<Object,Object> env = new Hashtable<Object,Object>();
		env.put(javax.naming.Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
		env.put("com.torberel.portal.pcd.gl.reporting_principal", row.getColumn("com.torberel.portal.pcd.gl.reporting_principal").getValueString());
		
		// Operation 3 removes the unit instead of importing it. For "pcd:x/y", the lookup of
		// "pcd:" returns the root context, and "x/y" is destroyed beneath it.
		if(row.getColumn(UNIT_OPERATION_COLUMN).getValueInt() == 3){
			
			String unitUrl= row.getColumn(UNIT_URL_COLUMN).getValueString();
			String[] splittedUrl = unitUrl.split(":");
			InitialContext initialContext = new InitialContext(env);
			
			// Personalization URLs use the plain JNDI destroySubcontext. All other URLs are cast
			// to IPcdContext and use its two-argument form, which is given true.
			if(unitUrl.startsWith(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX)){
				Context persRootContext = (Context)initialContext.lookup(splittedUrl[0] + ":" );
				persRootContext.destroySubcontext(splittedUrl[1]);
			}
			else{
				IPcdContext rootContext = (IPcdContext)initialContext.lookup(splittedUrl[0] + ":");
				rootContext.destroySubcontext(splittedUrl[1], true);
			}
		}
		else{
			// Every other operation imports the bytes that recordTransaction exported for the
			// unit.
			importObject(env, row.getColumn(UNIT_EXPORT_DATA_COLUMN).getValueBytes());		
		}		
	}

	private void importObject(Hashtable<Object,Object> env, byte[] objectBytes)throws TransportException {
		ByteArrayInputStream bis = null;                    			
		ITransport transport = Pcd.getInstance().getBasicTransport();
		try {
			bis = new ByteArrayInputStream(objectBytes);					 				
			// A failure to import propagates as TransportException. A failure to close the stream
			// is only traced at level 1.
			transport.importObject(bis, env, true);
		}
		finally{
			try{ bis.close(); } 
			catch(IOException e){ 
				ITrace trace = PlFactory.getInstance().getTrace();
				ILocation location = PlFactory.getInstance().getTraceLocation();
				trace.message(1, location, "Failed to close input stream." +e.getMessage() ,e);
			}
		}
	}

  
  /**
   * Records a short/long string pair as its own change entry, tagged so that replicateChange
   * routes it to replicateShortStrTableUpdate.
   */
  public void recordShortStrTableUpdate(String shortStr, String longStr) throws Exception 
  {
    ChangeEntryWrapper.RowWrapper row = new ChangeEntryWrapper.RowWrapper();
    row.setColumnString(SHORT_STRING_COLNAME, shortStr, true);
    row.setColumnString(LONG_STRING_COLNAME, longStr, false);        
    ChangeEntryWrapper newEntry = ChangeEntryWrapper.newGenericEntry(row, URL_CONVERSION_PROCESSING_INFO);
    IPcdRecordingApplication recordingApplication = PlFactory.getInstance().getRecordingApplication();
    recordingApplication.recordChangeEntry(newEntry);
  }
  
  /**
   * On replication the short name is derived again from the long string through
   * convertNameToShortName, passing true.
   */
  private void replicateShortStrTableUpdate(ChangeEntryWrapper changeEntry)
  {
    ChangeEntryWrapper.RowWrapper row = changeEntry.getRow();
    row.getColumn(SHORT_STRING_COLNAME).getValueString();
    String longString  = row.getColumn(LONG_STRING_COLNAME).getValueString();
    PlFactory.getInstance().convertNameToShortName(longString, true);    
  }
  
  /**
   * Entries with an unknown or null processing info are traced and then rejected with an
   * exception.
   */
  public void replicateChange(ChangeEntryWrapper changeEntry) throws Exception {
      	      
      	String processingInfo = changeEntry.getProcessingInfo();
      	
    	if(URL_CONVERSION_PROCESSING_INFO.equals(processingInfo))
    	{
    	  replicateShortStrTableUpdate(changeEntry);
    	}
    	else if(TRANSPORT_PROCESSING_INO.equals(processingInfo))
    	{
    	  replicateTransportEntry(changeEntry);      	  		      		
    	}
        else
    	{
    	  ITrace trace = PlFactory.getInstance().getTrace();
    	  ILocation location = PlFactory.getInstance().getTraceLocation();
    	  trace.message(2, location, "Unknown replication entry!");    	      
    	  throw new Exception("Unknown replication entry!");
    	}
      }
  
  
  /**
   * Collects one UnitModification per unit touched by the transaction. The set is ordered by unit
   * name and tree id. For several entries of the same unit, a delete replaces an earlier entry,
   * otherwise the first one added is kept.
   */
  public SortedSet<UnitModification> getModifiedUnits(TransactionHandle transactionHandle) throws NamingException{
  	
  	PcdName parentName;
  	String atomicName;
  	PlObject plObj;
  	int treeId;    
  	UnitModification unitMod = null;	  
	PcdName unitName = null;
  	Object unitObj = null;
  	boolean subUnit;
	SortedSet<UnitModification> modifiedUnitsSet = new TreeSet<UnitModification>();
  
	for (TransactionModificationEntry modifEntry : transactionHandle.getModificationEntries()) {
		plObj = modifEntry.getPlObject();
        // The loop below removes trailing segments from parentName, so the parent name is taken as
        // a clone.
        parentName = (PcdName) plObj.getParentName().clone();
        atomicName = plObj.getAtomicName();
        treeId = XfsFactory.getInstance().getTreeId(plObj.getNamespace());

        // filter system folder
        if(treeId == 0){
        	continue;
        }       
        
        // filter NonUnitPersCleanupQueue
        if(plObj.getName().startsWith(new PcdName("com.sap.portal.pcd.gl.NonUnitPersCleanupQueue"))){
        	PlFactory.getInstance().getTrace().message(
        			4,
        			PlFactory.getInstance().getTraceLocation(),
        			transactionHandle.getTraceHeader() + " Personalization cleanup queue update. Ignore... ");
        	continue;
        }
        
        
        unitMod = null;
        unitName = null;
        // Looks up the modified object itself in the transaction cache by tree id, parent name and
        // atomic name.
        unitObj = transactionHandle.getFromCache(treeId, parentName, atomicName);
        subUnit = true;
        
        // An object inside a subtree segment that is not the segment root belongs to an enclosing
        // unit, and that unit is what gets recorded.
        if (plObj.isInSubtreeSegment() && !plObj.isSubtreeSegmentRoot()) { //sub unit
      	  
      	    // navigate in the folder path upwards till we get unitObj
      	  while (unitObj == null) { 
            // Moves up one level per pass. With parent [a,b,c] and atomic name d, a cache miss
            // makes the atomic name c and the parent [a,b], and the walk stops at the first cached
            // ancestor.
            atomicName = (String) parentName.remove(parentName.size() - 1);
            unitObj = transactionHandle.getFromCache(treeId, parentName, atomicName);
            }
      	  
	      // The recorded name is the namespace name of the cached ancestor's unit, not the name of
	      // the modified object.
	      unitName = ((XfsObject) unitObj).getUnit().getPcdNameInNamespace(transactionHandle);
        }
        else{
        	// unit
        	subUnit = false;			        	
        	unitName = plObj.getName();
        }

	    if (unitName == null) {
	      throw new PcdRuntimeException("Unit name not found for object: " + modifEntry.getPlObject().getName());
	    }
      	  
	    // A delete is recorded only when the whole unit is deleted or the deleted object is itself
	    // a unit. Deleting a node inside a unit records that unit as operation 2, with its current
	    // attributes.
	    if (modifEntry.getHeaderModOp() == 3 &&
	   		  (modifEntry.isDeleteWholeUnit() || !subUnit))
	    {			        	  
      		  
	        unitMod = new UnitModification(
	        		unitName, 
					treeId, 
					3,
					plObj.getAttributes(0));        	  
	    }
      	else
    	{
    	  unitMod = new UnitModification(
    			  unitName, 
    			  treeId, 
    			  2,    			                  
    			  ((XfsObject) unitObj).getAttributesDL(0));
    	}
      	      	
        // TreeSet.add keeps an element that is already present and compares equal, so the earlier
        // entry is removed first to let the delete replace it.
        if (unitMod.getTransactionOperation() == 3) {
        	modifiedUnitsSet.remove(unitMod);
        }
        modifiedUnitsSet.add(unitMod);      	      	
      	    
	}
	
    return modifiedUnitsSet;

  }

  /**
   * Identifies a unit by name and tree id, and carries the operation to record plus the attributes
   * that are used to build pers URLs.
   */
  public class UnitModification implements Comparable<UnitModification> {
	    private PcdName unitName;
	    private int treeId;
	    private int transactionOperation;
		private PlAttributes plAttributes;			

	    /**
	     * Stores its arguments as given, with no null checks.
	     */
	    public UnitModification( PcdName unitName, int treeId, int transactionOperation, PlAttributes plAttributes) {			      
	      this.treeId = treeId;
	      this.unitName = unitName;
	      this.transactionOperation = transactionOperation;
	      this.plAttributes = plAttributes;
	    }			    

	    /**
	     * Compares names, then tree ids. Two modifications of the same unit in the same tree are
	     * equal to a sorted set even if their operations differ.
	     */
	    public int compareTo(UnitModification obj) {
	      int result = unitName.compareTo(obj.getUnitName());
	      if (result == 0) {
	        // Comparing the tree ids directly, instead of subtracting them, keeps the sign of the
	        // result correct for any int values.
	        result = treeId < obj.getTreeId() ? -1 : (treeId == obj.getTreeId() ? 0 : 1);
	      }
	      return result;
	    }

	    public PcdName getUnitName() {
	      return this.unitName;
	    }
	    
	    public int getTreeId() {
	      return this.treeId;
	    }
	    
	    public int getTransactionOperation(){
	    	return transactionOperation;
	    }
	    
	    public PlAttributes getPlAttributes(){
	    	return this.plAttributes;
	    }		    
	  }

}

package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.xfs.IXfsAttributesFilter;
import com.torberel.portal.pcd.gl.xfs.XfsEnumeration;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

/**      
 *  Interface descriptor for PCD access layer context object.    
 */        

public interface IBasicContext extends IBasicObject {
		
		/** Scheme name of the schema tree. */
    public static final String SCHEMA_SCHEME = "schema";
    /** Scheme name of the data tree. */
    public static final String DATA_SCHEME = "data";
	
  /** Scheme name of the principal tree. */
    public static final String PRINCIPAL_SCHEME = "principal";
	
	
	  /**
	   * Position a child.
	   */

	  public void setChildPosition(
		TransactionHandle transactionHandle,
	    String name,	   
	    int position
	    ) throws NamingException;

      /**
		 * Get the position of a child.
		 */

		  public int getChildPosition(
			TransactionHandle transactionHandle,
		    String name
		    ) throws NamingException;
	
    /**
     * Basic create subcontext request.
     * @param transactionHandle
     * @param name
     * @param attributes
     * @param type
     * @param treeId
     * @return the IBasicContext representation of the newly created subcontext.
     * @throws NamingException
     */
    public IBasicContext createBasicSubcontext(TransactionHandle transactionHandle,
                                               String name, IPcdAttributes attributes,
                                               String type, int treeId)
    throws NamingException;

    /**
     * Basic create deltalink request.
     * @param transactionHandle
     * @param name
     * @param attributes
     * @param source
     * @param treeId
     * @return the IBasicDeltaLink representation.
     * @throws NamingException 
     */
    public IBasicDeltaLink createBasicDeltaLink(TransactionHandle transactionHandle,
                                               String name, IPcdAttributes attributes,
                                               RelationAnchor source, int treeId)
    throws NamingException;
    
        /**
         * Basic create relation request.
         * @param transactionHandle
         * @param name
         * @param attributes
         * @param source
         * @param target
         * @param type
         * @param treeId
         * @return the IBasicRelation representation
         * @throws NamingException
         */	 
          public IBasicRelation createBasicRelation(TransactionHandle transactionHandle,
                                                    String name, IPcdAttributes attributes,
                                                    RelationAnchor source, RelationAnchor target,
                                                    String type, int treeId)
           throws NamingException;
      
    /**
     * 	 Basic create linkref request.
    	 * 	 @param transactionHandle
    	 * 	 @param name
    	 * 	 @param target
    	 *	     @param treeId
    	 *   @return the IBasicLinkRef representation	
    	 *	   @throws NamingException
     */
      public IBasicLinkRef createLinkRef(TransactionHandle transactionHandle, String name, RelationAnchor target, int treeId)
           throws NamingException;

    /**
     * Frees a previously bound object from current context
     * and optionally destroys it physically.
     * @param delete true means physical delete of the child node
     * @exception NamingException due to delete problems
     */
     public void destroySubobject(TransactionHandle transactionHandle,
                              String name, boolean delete, NotificationLevel notificationLevel)
              throws NamingException;
	 
	 /**
	  * Performs a search request.
	  * @param filterArguments filter attributes
	  * @param filter filter expression
	  * @param arguments filter arguments
	  * @param controls search controls
	  * @return enumeration with the matching objects.
	  * @throws NamingException
	  */
	 public XfsEnumeration basicSearch(TransactionHandle transactionHandle, PlAttributes filterArguments, 
	     	                              String filter, Object[] arguments,  
	                                       SearchControls controls
	         ) throws NamingException;

		  /**
		   * Looks up a subobject of current context.
		   */
			  public IBasicObject lookup(
				  TransactionHandle transactionHandle,
				  String name
				  ) throws NamingException;

    /**
     * Rename object with name in current context to newname in newRoot.
     */
      public void rename(TransactionHandle transactionHandle,
                                String name, IBasicContext newRoot, String newname,
        int treeId, boolean flag, PlAttributes attributes)
     throws NamingException;
	       	
	/**
	 * Generate a duplicate within current context or in
	 * another IBasicContext (newRoot).
	 */
	public void copy(
		TransactionHandle transactionHandle,
		String name,
		IBasicContext newRoot,
		String newname,
		int treeId,
		boolean flag1,
		boolean flag2,
		PlAttributes attributes,
		IXfsAttributesFilter attributesFilter)
	throws NamingException;
	
    /**
     * Lists current context's bindings.
     * @return enumeration of the bindings
     * @throws NamingException
     */
      public Enumeration list(TransactionHandle transactionHandle) 
              throws NamingException;
   
	  /**
	   * Lists count bindings starting at position start.
	   */
	  public Enumeration list(TransactionHandle transactionHandle, int start, int count) 
		  throws NamingException;

         
    /**
     * Lists current context's binding size.
     * @return binding size count
     * @throws NamingException
     */
    
      public int listSize(TransactionHandle transactionHandle) 
              throws NamingException;
     
    
    /**
     * Withdraw all modifications as done in this transaction on a child object.
     * @param childname
     * @throws NamingException
     */
    public void withdrawModifications(TransactionHandle transactionHandle, 
    		                          String childname)
             throws NamingException;
    
    
    /**
     * Gets the object class of a child object.
     * @param ident  name of the child object
     * @return the object class
     */
    public String getObjectClass(TransactionHandle transactionHandle, 
    		                   String ident) 
    throws NamingException;

    /**
     * Checks whether the named child exists within current context.
     */
    public boolean hasChild(TransactionHandle transactionHandle, String childName) throws NamingException;
    
    // Check if current direct child or object is cached in the transactionhandle
    public boolean isCachedInTransactionHandle(TransactionHandle transactionHandle, String childname) throws NamingException;

} //IBasicContext

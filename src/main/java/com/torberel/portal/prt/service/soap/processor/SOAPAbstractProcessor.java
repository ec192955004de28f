/*
 * Base for ISOAPServiceProcessor implementations that returns name, namespace and in-process flag
 * from protected fields; subclasses assign these fields and must implement invokeWebServiceMethod.
 */
package com.torberel.portal.prt.service.soap.processor;

public abstract class SOAPAbstractProcessor implements ISOAPServiceProcessor{
    
    protected boolean mm_inProcess = false;
	protected String mm_name = null;
	protected String mm_namespace = null;
	
	/** 
	 * {@inheritDoc}
	 */
	public String getName(){
    	return mm_name;
    }
    /** 
     * {@inheritDoc}
     */ 
    public String getNamespace(){
    	return mm_namespace;
    }
    
    /** 
     * {@inheritDoc}
     */ 
  public boolean isInProcess(){
  	return mm_inProcess;
  }
}

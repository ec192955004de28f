/*
 * Bundles what is needed to call a web service method: the reflective Method, its parameter
 * classes, the argument values and the IPortalWebServiceMethod configuration. Each is a plain
 * getter/setter pair starting at null, and nothing checks that the four agree with each other.
 */
package com.torberel.portal.prt.service.soap.processor;

import com.torberel.portal.prt.service.soap.webserviceconfig.description.IPortalWebServiceMethod;

import java.lang.reflect.Method;

public class MethodContainer {
	
  /**
   * Fields have no access modifier, so other classes in this package can read and write them
   * without the accessors.
   */
  Class[] mm_classParam = null;
   
  public Class[] getClassParam(){
  	return mm_classParam;
  }   
  public void setClassParam(Class[] inClassParam){
  	mm_classParam = inClassParam;	
  }  
          
    Method mm_method = null;
    
    public Method getMethod(){
    	return mm_method;
    }
    
    public void setMethod(Method inMethod){
    	mm_method = inMethod;
    }
    
    
    Object[] mm_params = null;
    
    public Object[] getParams(){
    	return mm_params;
    }
    
    public void setParams(Object[] inParams){
    	mm_params = inParams;
    }
    
    IPortalWebServiceMethod mm_webserviceMethod_config = null;
    
    public IPortalWebServiceMethod getWebserviceMethod_config(){
    	return mm_webserviceMethod_config;
    }
    
    public void setWebserviceMethod_config(IPortalWebServiceMethod inWebserviceMethod_config){
    	mm_webserviceMethod_config = inWebserviceMethod_config;
    }
}

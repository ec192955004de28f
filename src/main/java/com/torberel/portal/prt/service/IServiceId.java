package com.torberel.portal.prt.service;

/**
 * Identifies a service independently of its factory key; two Ids that are equal must name
 * functionally equivalent services.
 */
public interface IServiceId 
{
    /**
     * Return the unique Id of the service. The Id must be globally unique, i.e. 
     * any two services that return the same Id (this means by calling equals()) 
     * must be functionally equivalent.
     *
     * When returning the Id, the format is a yet to be defined convention. A 
     * uniquely define Id must look like a scheme + an unambiguously defined 
     * string.
     */    
    public String getId();   
}

package com.torberel.portal.prt.component;

/**
 * Read-only view of one named, typed property and its extra attributes.
 */
public interface IPropertyDescriptor {
   
    /**
     * @return the value of that property 
     */
    public abstract String getValue();

    /**
     * @return the name of that parameter 
     */
    public abstract String getName();

    /**
     * @return the type of that parameter, see PortalResources.LITERAL and others. 
     */
    public abstract String getType();
    
    /**
     * @param name name of the attribute
     * @return the value of the attribute
     */
    public abstract String getAttributeValue(String name);

}

package com.sap.portal.genericsemantic;

/**
 * Stand-in for the interface of the portal's generic semantic service (another portal
 * application): descriptors for creating content objects of an object class.
 */
public interface IGenericSemanticService {
    IGenericSemanticDescriptor instantiateDescriptor(String objectClass);
}

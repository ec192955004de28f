package com.sap.portal.pcm.admin;

/**
 * Stand-in for the portal content model's administration object: hands out the implementation
 * of an aspect interface by its name (e.g. "com.sap.portal.pcm.admin.IAttributeSet").
 */
public interface IAdminBase {
    Object getImplementation(String interfaceName);
}

package com.torberel.portal.prt.deployment.descriptor;

import java.util.jar.Manifest;

/**
 * Provides an application's descriptor, manifest and GUID.
 */
public interface IDescriptorProvider {
	public IDescriptor getDescriptor();
   public Manifest getManifest ();
    /**
     * Identifier of the application the descriptor belongs to.
     */
    String getGUID();
}

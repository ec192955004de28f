package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentRequest;

/**
 * Hook to allow alternative request parameters. The service can also be used
 * to modify the transferred information as needed.
 */
public interface IParameterMappingHook extends IHook 
{
    /**
     * Checked first; getParameter is meant to be used only when this returns true for the same
     * name and request.
     */
    public boolean isMappingNeeded(String name, IPortalComponentRequest request);

    /**
     * Returns the mapped value that stands in for the named request parameter.
     */
    public  String getParameter(String name, IPortalComponentRequest request);
}

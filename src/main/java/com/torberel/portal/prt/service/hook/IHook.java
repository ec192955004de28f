package com.torberel.portal.prt.service.hook;

/**
 * Hooks are lightweight entities that add a small but significant functionality
 * to portal services. Such hooklets typically do not use a lot of functionality 
 * themselves but must operate quite robustly. Also the management efforts should 
 * be as minimal as possible, ideally be automatically managed. 
 *
 * Other than the regular services with their descriptions, hooks are added 
 * straight to the lists which are maintained by the hook super service. 
 * The hook-service itself is added by a descriptor. Individual hooks "live" 
 * (ie. are hooked in) from the sun the same as their super service is loaded.
 */
public interface IHook 
{
    /**
     * Tells the hook service which list to file the hook in, and so which callback interface it
     * must implement.
     */
    public HookType getType();
}

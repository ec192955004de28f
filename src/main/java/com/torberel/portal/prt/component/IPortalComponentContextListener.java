package com.torberel.portal.prt.component;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponentContextListener
// ----------------------------------------------------------------------

/**
 * IPortalComponentContextListener<br>
 * <br>
 */
public interface IPortalComponentContextListener {
    /**
     * get a notification initializing context.<br>
     *
     * @param ctx
     */
    public void contextInit(IPortalComponentContext ctx);

    /**
     * get a notification that context is gonna be destroyed.<br>
     *
     * @param ctx
     */
    public void contextDestroy(IPortalComponentContext ctx);
}

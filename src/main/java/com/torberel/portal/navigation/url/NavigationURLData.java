/*
 * Carries the inputs for building a navigation URL: target, portal alias, query string and
 * headerless flag, which INavigationURLBuilder.getNavigationURL takes together with the servlet
 * request. The string fields stay null until set, and the flag starts false.
 */
package com.torberel.portal.navigation.url;

public class NavigationURLData {
    private String navigationTarget = null;
    private String portalAlias = null;
    private String queryString = null;
    private boolean isHeaderlessMode = false;

    public NavigationURLData() {
    }

    public String getNavigationTarget() {
        return navigationTarget;
    }

    public void setNavigationTarget(String navigationTarget) {
        this.navigationTarget = navigationTarget;
    }

    public String getPortalAlias() {
        return portalAlias;
    }

    public void setPortalAlias(String portalAlias) {
        this.portalAlias = portalAlias;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public boolean isHeaderlessMode() {
        return isHeaderlessMode;
    }

    public void setHeaderlessMode(boolean isHeaderlessMode) {
        this.isHeaderlessMode = isHeaderlessMode;
    }

    /**
     * Lists all four fields as name=value pairs separated by tabs, with unset strings printed as
     * the word null, e.g. a fresh instance gives navigationTarget=null, portalAlias=null,
     * queryString=null, isHeaderlessMode=false joined by tab characters.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("navigationTarget=").append(navigationTarget); //$NON-NLS-1$
        sb.append("\tportalAlias=").append(portalAlias); //$NON-NLS-1$
        sb.append("\tqueryString=").append(queryString); //$NON-NLS-1$
        sb.append("\tisHeaderlessMode=").append(isHeaderlessMode); //$NON-NLS-1$
        return sb.toString();
    }
}

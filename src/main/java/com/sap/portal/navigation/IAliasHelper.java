package com.sap.portal.navigation;

import javax.servlet.http.HttpServletRequest;

/**
 * The navigation alias service as the reverse-proxy filter sees it: tells whether a request
 * came in through one of the portal's proxy hosts.
 */
public interface IAliasHelper {
    /**
     * Judged from the servlet request alone; no navigation request is needed.
     */
    boolean isProxy(HttpServletRequest request);
}

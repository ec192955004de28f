/*
 * Stand-in for the application server's content deployment service ("tc~je~content"): a handler that deploys
 * content archives of the software sub types it names.
 */
package com.sap.engine.services.content.handler.api;

public interface ContentHandler {

    public ContentHandlerInfo getInfo();
}

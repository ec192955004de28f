/*
 * Stand-in for the application server's content deployment service: one deployment, begun with its item and
 * then committed, or rolled back when it failed.
 */
package com.sap.engine.services.content.handler.api;

import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerWarning;

public interface ContentTransaction {

    public ContentOperationInfo begin(ContentDeployItem item) throws ContentHandlerException, ContentHandlerWarning;

    public void commit() throws ContentHandlerWarning;

    public void rollback() throws ContentHandlerWarning;
}

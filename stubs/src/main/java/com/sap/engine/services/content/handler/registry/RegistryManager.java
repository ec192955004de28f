/*
 * Stand-in for the application server's content deployment service: the registered content handlers, by name.
 * deploy hands an item to the handler of its software sub type in one transaction, committed when
 * it succeeds and rolled back when it fails.
 */
package com.sap.engine.services.content.handler.registry;

import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.engine.services.content.handler.api.ContentHandler;
import com.sap.engine.services.content.handler.api.ContentOperationInfo;
import com.sap.engine.services.content.handler.api.ContentTransaction;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerWarning;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegistryManager {

    private final Map<String, ContentHandler> handlers = new LinkedHashMap<String, ContentHandler>();

    public synchronized void registerContentHandler(ContentHandler handler) {
        String name = handler.getInfo().getName();
        if (handlers.containsKey(name)) {
            throw new IllegalStateException("Content handler " + name + " is already registered.");
        }
        handlers.put(name, handler);
    }

    public synchronized void unregisterContentHandler(String name) {
        handlers.remove(name);
    }

    public ContentOperationInfo deploy(String softwareSubType, ContentDeployItem item) throws ContentHandlerException, ContentHandlerWarning {
        ContentHandler handler = null;
        synchronized (this) {
            for (ContentHandler candidate : handlers.values()) {
                if (Arrays.asList(candidate.getInfo().getSupportedSoftwareSubTypes()).contains(softwareSubType)) {
                    handler = candidate;
                }
            }
        }
        if (handler == null) {
            throw new ContentHandlerException("No content handler for software sub type " + softwareSubType);
        }
        ContentTransaction transaction = handler.getInfo().getDeployTransactionFactory().getTransactionInstance(new TransactionContext());
        ContentOperationInfo info;
        try {
            info = transaction.begin(item);
        } catch (ContentHandlerException e) {
            transaction.rollback();
            throw e;
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        }
        transaction.commit();
        return info;
    }
}

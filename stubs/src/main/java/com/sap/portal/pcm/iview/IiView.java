package com.sap.portal.pcm.iview;

import com.sap.portal.pcm.OperationFailedException;
import com.sap.portal.pcm.admin.ValidationException;

import java.io.IOException;

/**
 * Stand-in for the portal content model's iView, as a content directory lookup with the
 * semantics aspect returns it.
 */
public interface IiView {
    void putAttribute(String id, String value);

    void save() throws ValidationException, IOException, OperationFailedException;
}

package com.sap.portal.pcm.page;

import com.sap.portal.pcm.OperationFailedException;
import com.sap.portal.pcm.admin.ValidationException;

import java.io.IOException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Stand-in for the portal content model's page, as a content directory lookup with the
 * semantics aspect returns it: its iViews, bound by name.
 */
public interface IPage {
    NamingEnumeration getiViews() throws NamingException;

    void removeiView(String name) throws NamingException, OperationFailedException;

    void save() throws ValidationException, IOException, OperationFailedException;
}

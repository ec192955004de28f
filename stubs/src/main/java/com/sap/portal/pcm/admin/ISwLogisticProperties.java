package com.sap.portal.pcm.admin;

import java.util.Locale;

/**
 * Stand-in for the portal content model's logistic properties of a content object.
 */
public interface ISwLogisticProperties {
    Locale getOriginalLocale();
}

package com.sap.portal.core.utils;

import java.util.Locale;

/**
 * Stand-in for the interface of the portal's locale list service: the locale of a technical
 * locale name such as "de_CH".
 */
public interface ILocalesListService {
    Locale getLocaleForTechnicalName(String technicalName);
}

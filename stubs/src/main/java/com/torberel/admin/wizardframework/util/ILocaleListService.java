package com.torberel.admin.wizardframework.util;

import java.util.Locale;

/**
 * Stand-in for the interface of the administration wizards' locale list service: the locale of
 * a technical locale name such as "de_CH".
 */
public interface ILocaleListService {
    Locale getLocaleForTechnicalName(String technicalName);
}

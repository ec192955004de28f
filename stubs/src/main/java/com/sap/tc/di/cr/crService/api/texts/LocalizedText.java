/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A text in one locale.
 */
package com.sap.tc.di.cr.crService.api.texts;

import java.util.Locale;

public class LocalizedText {

    private final String text;
    private final Locale locale;

    public LocalizedText(String text, Locale locale) {
        this.text = text;
        this.locale = locale;
    }

    public String getText() {
        return text;
    }

    public Locale getLocale() {
        return locale;
    }
}

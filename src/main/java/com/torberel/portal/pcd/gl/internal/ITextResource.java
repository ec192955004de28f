/*
 * Read-only view of one localized text, giving its key, text, type, name, locale and translation
 * flag.
 */
package com.torberel.portal.pcd.gl.internal;

import java.util.Locale;

public interface ITextResource {
	
	public Locale getLocale();
    public String getKey();
	public String getText();
	public String getTextType();
	public String getName();
	public boolean isTranslationRelevant();
	
}

/*
 * Writes a stylesheet either to a stream or into a String. Its accept overloads each render one
 * element kind, from the whole sheet down to a single declaration, media list or comment. The
 * stream form comes in two variants, one of which takes a named character encoding and declares
 * UnsupportedEncodingException for a name the platform does not know.
 */
package com.torberel.portal.css.stylesheet.serializer;

import com.torberel.portal.css.stylesheet.ICSSCharsetRule;
import com.torberel.portal.css.stylesheet.ICSSComment;
import com.torberel.portal.css.stylesheet.ICSSFontFaceRule;
import com.torberel.portal.css.stylesheet.ICSSImportRule;
import com.torberel.portal.css.stylesheet.ICSSMediaRule;
import com.torberel.portal.css.stylesheet.ICSSPageRule;
import com.torberel.portal.css.stylesheet.ICSSSingleDeclaration;
import com.torberel.portal.css.stylesheet.ICSSStyleDeclaration;
import com.torberel.portal.css.stylesheet.ICSSStyleRule;
import com.torberel.portal.css.stylesheet.ICSSStyleSheet;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.stylesheets.MediaList;

/**
 * Writes a stylesheet object tree, or one of its elements, as CSS text.
 */
public interface ICSSSerializer {

	void serialize(ICSSStyleSheet styleSheet, OutputStream out);

	void serialize(ICSSStyleSheet styleSheet, OutputStream out, String encoding) throws UnsupportedEncodingException;

	String accept(ICSSStyleSheet styleSheet);

	String accept(ICSSSingleDeclaration declaration);

	/**
	 * Takes the plain DOM value list and media list types rather than this package's own
	 * interfaces.
	 */
	String accept(CSSValueList valueList);

	String accept(ICSSStyleRule styleRule);

	String accept(ICSSMediaRule mediaRule);

	String accept(ICSSImportRule importRule);

	String accept(ICSSCharsetRule charsetRule);

	String accept(ICSSFontFaceRule fontFaceRule);

	String accept(ICSSPageRule pageRule);

	String accept(ICSSStyleDeclaration styleDeclaration);

	String accept(MediaList mediaList);

	String accept(ICSSComment comment);
}

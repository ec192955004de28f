/*
 * Turns a stylesheet object tree into CSS text. Each public accept overload wraps a StringWriter
 * in a PrintWriter, calls the matching private overload, flushes and returns the text. serialize
 * does the same against an OutputStream. The private overloads recurse from the stylesheet to its
 * rules. They dispatch on CSSRule.getType, and for UNKNOWN_RULE by instanceof, to comments and
 * SGML markers. Indentation travels as an ident level worth IDENT_WIDTH spaces each, and only
 * style rules nested in a media rule are written at level 1. Output is newline-led: rules print a
 * line break before their own text.
 */
package com.torberel.portal.css.stylesheet.serializer;

import com.torberel.portal.css.stylesheet.ICSSCharsetRule;
import com.torberel.portal.css.stylesheet.ICSSComment;
import com.torberel.portal.css.stylesheet.ICSSFontFaceRule;
import com.torberel.portal.css.stylesheet.ICSSImportRule;
import com.torberel.portal.css.stylesheet.ICSSMediaRule;
import com.torberel.portal.css.stylesheet.ICSSPageRule;
import com.torberel.portal.css.stylesheet.ICSSProperty;
import com.torberel.portal.css.stylesheet.ICSSSelector;
import com.torberel.portal.css.stylesheet.ICSSSingleDeclaration;
import com.torberel.portal.css.stylesheet.ICSSStyleDeclaration;
import com.torberel.portal.css.stylesheet.ICSSStyleRule;
import com.torberel.portal.css.stylesheet.ICSSStyleSheet;
import com.torberel.portal.css.stylesheet.ISGMLEndComment;
import com.torberel.portal.css.stylesheet.ISGMLStartComment;
import com.torberel.portal.css.stylesheet.ISelectorHandler;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.stylesheets.MediaList;

public class CSSSerializer
	implements ICSSSerializer {

	
    /**
     * Number of spaces written per ident level.
     */
    private static final int IDENT_WIDTH = 2; 

	/**
	 * A null encoding selects the platform default charset, whose writer constructor does not
	 * throw UnsupportedEncodingException. The catch only satisfies the checked signature of the
	 * three-argument form.
	 */
	public void serialize(ICSSStyleSheet styleSheet, OutputStream out) {
		try {
			serialize(styleSheet, out, null);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	public void serialize(ICSSStyleSheet styleSheet, OutputStream out, String encoding) throws UnsupportedEncodingException {
		// The writer is flushed but not closed, so the caller still owns out and must close it.
		PrintWriter pw = new PrintWriter((encoding != null) ? new OutputStreamWriter(out, encoding) : new OutputStreamWriter(out));
		accept(styleSheet, pw);
		pw.flush();
	}

	public String accept(ICSSStyleSheet styleSheet) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(styleSheet, pw);
		pw.flush();
		return sw.getBuffer().toString();
	}

	/**
	 * Top-level rules are written in list order at ident level 0.
	 */
	private void accept(ICSSStyleSheet styleSheet, PrintWriter pw) {
		// write rules ...
		CSSRuleList rules = styleSheet.getCssRules();
		int length = rules.getLength();
		for (int i = 0; i < length; i++) {
			accept(rules.item(i), pw);
		}
	}

	public String accept(ICSSSingleDeclaration declaration) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(declaration, pw);
		pw.flush();
		return sw.getBuffer().toString();	}

	private void accept(ICSSSingleDeclaration declaration, PrintWriter pw) {
		pw.write(declaration.getProperty());
		pw.write(": ");
		pw.write(declaration.getValue());
		if (declaration.isImportant()) {
			pw.write(" !important");
		}
		if (declaration.getCommentAfter() != null) {
			accept(declaration.getCommentAfter(), pw);
		}
	}

	public String accept(CSSValueList valueList) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(valueList, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	/**
	 * Items are joined by single spaces. Each one goes back through the CSSValue dispatcher, so
	 * nested lists flatten into the same text: three items give "1px solid red".
	 */
	private void accept(CSSValueList valueList, PrintWriter pw) {
		int elementCount = valueList.getLength();
		for (int i = 0; i < elementCount; i++) {
			if (i > 0) {
				pw.print(" ");
			}
			accept(valueList.item(i), pw);
		}
	}

	public String accept(CSSPrimitiveValue primitiveValue) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(primitiveValue, pw);
		pw.flush();
		return sw.getBuffer().toString();	}

	private void accept(CSSPrimitiveValue primitiveValue, PrintWriter pw) {
		pw.print(primitiveValue.getCssText());
	}

	public String accept(CSSValue value) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(value, pw);
		pw.flush();
		return sw.getBuffer().toString();	}

	/**
	 * A value whose type is neither primitive nor list writes nothing.
	 */
	private void accept(CSSValue value, PrintWriter pw) {
		short valueType = value.getCssValueType();
		if (valueType == CSSValue.CSS_PRIMITIVE_VALUE) {
			accept((CSSPrimitiveValue)value, pw);
		} else if (valueType == CSSValue.CSS_VALUE_LIST) {
			accept((CSSValueList)value, pw);
		}
	}

	public String accept(ICSSProperty property) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(property, pw);
		pw.flush();
		return sw.getBuffer().toString();	}

	private void accept(ICSSProperty property, PrintWriter pw) {
		pw.write(property.getProperty());
	}

	public String accept(CSSRule rule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(rule, pw);
		pw.flush();
		return sw.getBuffer().toString();
	}

	private void accept(CSSRule rule, PrintWriter pw) {
		accept(rule, pw, 0);
	}

	/**
	 * Only style rules receive the ident level; every other rule type is written unindented. An
	 * UNKNOWN_RULE that is neither a comment nor an SGML marker writes nothing.
	 */
	private void accept(CSSRule rule, PrintWriter pw, int ident) {
		short type = rule.getType();
		if (type == CSSRule.STYLE_RULE) {
			accept((ICSSStyleRule)rule, pw, ident);
		} else if (type == CSSRule.MEDIA_RULE) {
			accept((ICSSMediaRule)rule, pw);
		} else if (type == CSSRule.IMPORT_RULE) {
			accept((ICSSImportRule)rule, pw);
		} else if (type == CSSRule.CHARSET_RULE) {
			accept((ICSSCharsetRule)rule, pw);
		} else if (type == CSSRule.FONT_FACE_RULE) {
			accept((ICSSFontFaceRule)rule, pw);
		} else if (type == CSSRule.PAGE_RULE) {
			accept((ICSSPageRule)rule, pw);
		} else if (type == CSSRule.UNKNOWN_RULE) {
			if (rule instanceof ICSSComment) {
				accept((ICSSComment)rule, pw);
			} else if (rule instanceof ISGMLStartComment) {
				accept((ISGMLStartComment)rule, pw);
			} else if (rule instanceof ISGMLEndComment) {
				accept((ISGMLEndComment)rule, pw);
			}
		}
	}

	public String accept(ICSSStyleRule styleRule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(styleRule, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	private void accept(ICSSStyleRule styleRule, PrintWriter pw) {
		accept(styleRule, pw, 0);
	}

	/**
	 * Layout is an optional comment line, a line break, the selectors, then the brace block. At
	 * ident 1, selectors "h1, h2" with one declaration trace to "\n  h1, h2\n  {\n    color: red\n
	 * }\n".
	 */
	private void accept(ICSSStyleRule styleRule, PrintWriter pw, int ident) {
		ICSSComment commentBefore = styleRule.getCommentBefore();
		ICSSComment commentAfter = styleRule.getCommentAfter();
		if (commentBefore != null) {
			pw.println();
			
			insertIdent(pw, ident); 
			accept(commentBefore, pw);
		}
		pw.println();
		insertIdent(pw, ident);
		accept(styleRule.getSelectorHandler(), pw);
		pw.println();
		accept(styleRule.getStyleDeclaration(), pw, ident);
		if (commentAfter != null) {
			pw.println();
			insertIdent(pw, ident);
			accept(commentAfter, pw);
		}
	}

	public String accept(ICSSMediaRule mediaRule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(mediaRule, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	/**
	 * The media list is followed by a line break and an unbroken "{". Each nested rule opens with
	 * its own line break and is passed ident 1, and a closing "}" and line break end the block.
	 */
	private void accept(ICSSMediaRule mediaRule, PrintWriter pw) {
		CSSRuleList rules = mediaRule.getCssRules();
		pw.println();
		pw.print("@media ");
		accept(mediaRule.getMedia(), pw);
		pw.println();
		pw.print('{');
		for (int i = 0, length = rules.getLength(); i < length; i++) {
			accept(rules.item(i), pw, 1);
		}
		pw.println('}');
	}

	public String accept(ICSSImportRule importRule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(importRule, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	private void accept(ICSSImportRule importRule, PrintWriter pw) {
		pw.println();
		pw.print("@import url('");
		pw.print(importRule.getHref());
		pw.print("') ");
		accept(importRule.getMedia(), pw);
		pw.println(';');
	}

	public String accept(ICSSCharsetRule charsetRule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(charsetRule, pw);
		pw.flush();
		return sw.getBuffer().toString();
	}

	private void accept(ICSSCharsetRule charsetRule, PrintWriter pw) {
		pw.println();
		pw.print("@charset ");
		String encoding = charsetRule.getEncoding();
		// A null or empty encoding writes a placeholder comment in place of the quoted name, so
		// the rule still ends with ';'.
		if ((encoding == null) || (encoding.length() == 0)) {
			pw.print(" /* no encoding has been set */ ");
		} else {
			pw.print("\"");
			pw.print(encoding);
			pw.print("\"");
		}
		pw.println(';');
	}

	public String accept(ICSSFontFaceRule fontFaceRule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(fontFaceRule, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	private void accept(ICSSFontFaceRule fontFaceRule, PrintWriter pw) {
		pw.println();
		// println puts the brace block of the font-face rule on the next line, at ident level 0.
		pw.println("@font-face ");
		accept(fontFaceRule.getStyleDeclaration(), pw);
	}

	public String accept(ICSSPageRule pageRule) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(pageRule, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	private void accept(ICSSPageRule pageRule, PrintWriter pw) {
		pw.println();
		pw.print("@page ");
		pw.println(pageRule.getSelectorText());
		accept(pageRule.getStyleDeclaration(), pw);
		pw.println();
	}

	public String accept(ICSSStyleDeclaration styleDeclaration) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(styleDeclaration, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	private void accept(ICSSStyleDeclaration styleDeclaration, PrintWriter pw) {
		accept(styleDeclaration, pw, 0);
	}

	/**
	 * The ';' is printed before each later line break, so the last declaration has none. Each
	 * declaration sits one level deeper than the braces. At ident 0, items "a: 1" and "b: 2" give
	 * "{\n  a: 1;\n  b: 2\n}\n", and an empty declaration gives "{\n}\n".
	 */
	private void accept(ICSSStyleDeclaration styleDeclaration, PrintWriter pw, int ident) {
		insertIdent(pw, ident);
		pw.print('{');
		for (int i = 0, length = styleDeclaration.getLength(); i < length; i++) {
			if (i > 0) {
				pw.print(';');
			}
			pw.println();
			insertIdent(pw, ident);
			insertIdent(pw, 1);
			pw.print(styleDeclaration.item(i));
		}
		pw.println();
		insertIdent(pw, ident);
		pw.println('}');
	}

	public String accept(ISelectorHandler selectorHandler) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(selectorHandler, pw);
		pw.flush();
		return sw.getBuffer().toString();						
	}	

	/**
	 * Selectors are joined with ", " in handler order.
	 */
	private void accept(ISelectorHandler selectorHandler, PrintWriter pw) { 
		int length = selectorHandler.getLength();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				pw.print(", ");
			}
			accept(selectorHandler.item(i), pw);
		}
	}

	public String accept(ICSSSelector selector) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(selector, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	public void accept(ICSSSelector selector, PrintWriter pw) {
		pw.print(selector.getCssText());
	}
	
	public String accept(MediaList mediaList) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(mediaList, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	/**
	 * An empty list prints "all"; otherwise the entries are joined with ", ", for example "screen,
	 * print".
	 */
	public void accept(MediaList mediaList, PrintWriter pw) {
		int length = mediaList.getLength();
		if (length == 0) {
			pw.print("all");
		}
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				pw.print(", ");
			}
			pw.print(mediaList.item(i));
		}
	}

	public String accept(ISGMLStartComment startComment) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(startComment, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	/**
	 * Writes the opening SGML marker on its own line after a line break.
	 */
	private void accept(ISGMLStartComment startComment, PrintWriter pw) {
		pw.println();
		pw.println("<!-- ");
	}

	public String accept(ISGMLEndComment endComment) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(endComment, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	/**
	 * Writes the closing SGML marker on its own line after a line break.
	 */
	private void accept(ISGMLEndComment endComment, PrintWriter pw) {
		pw.println();
		pw.println("--> ");
	}

	public String accept(ICSSComment comment) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		accept(comment, pw);
		pw.flush();
		return sw.getBuffer().toString();	
	}

	private void accept(ICSSComment comment, PrintWriter pw) {
		pw.print(" /* ");
		pw.print(comment.getComment());
		pw.print(" */");
	}

	/**
	 * Writes IDENT_WIDTH spaces for each of the given indentation levels.
	 */
	private void insertIdent(PrintWriter pw,int length) {
		// Both loops count down, so a level of 0 or below writes nothing; level 2 writes 2 *
		// IDENT_WIDTH = 4 spaces.
		for(int i = length; --i>=0;){
			for (int j= IDENT_WIDTH;--j>=0;){
				pw.write(" ");
			}
		}
	}

}

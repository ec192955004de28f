/*
 * Writes a parsed CSS style sheet back out as compact text, with no line breaks or indentation, by
 * walking its rules and choosing a writer from each node's DOM type code. Each public String
 * overload renders one node into its own StringWriter and returns the text. The private
 * PrintWriter overloads do the writing and call one another, so a sheet flows from its rule list
 * to each rule, then to selectors, declaration blocks, media lists and comments. The serialize
 * methods send the same output to an OutputStream in the named charset or the platform default,
 * and flush it without closing it.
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

public class OptimizedCSSSerializer
    implements ICSSSerializer
{
    public void serialize(ICSSStyleSheet styleSheet, OutputStream out)
    {
        try {
            // A null encoding makes the three-argument overload use the platform default writer,
            // which does not throw UnsupportedEncodingException, so the checked exception is only
            // rethrown as unchecked to meet the signature.
            serialize(styleSheet, out, null);
        }
        catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    public void serialize(ICSSStyleSheet styleSheet, OutputStream out, String encoding)
        throws UnsupportedEncodingException
    {
        // An unknown charset name makes the OutputStreamWriter constructor throw
        // UnsupportedEncodingException before anything is written.
        PrintWriter pw = new PrintWriter(encoding != null ? new OutputStreamWriter(out, encoding)
                                                          : new OutputStreamWriter(out));
        accept(styleSheet, pw);
        // The PrintWriter and OutputStreamWriter buffer their text, so without this flush some
        // output could stay unwritten; the caller's stream is left open.
        pw.flush();
    }

    public String accept(ICSSStyleSheet styleSheet)
    {
        // The same pattern runs through every public String overload: write into a fresh
        // StringWriter, then flush the PrintWriter before reading the buffer, so the returned text
        // is complete.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(styleSheet, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSStyleSheet styleSheet, PrintWriter pw)
    {
        // Rules are written back to back with no separator, so two style rules give text such as
        // a{color:red}b{margin:0}.
        CSSRuleList rules = styleSheet.getCssRules();
        int length = rules.getLength();
        for (int i = 0; i < length; i++) {
            accept(rules.item(i), pw);
        }
    }

    public String accept(ICSSSingleDeclaration declaration)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(declaration, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSSingleDeclaration declaration, PrintWriter pw)
    {
        // A declaration with a null or empty value writes nothing at all, not even its property
        // name, so a dangling color: is never produced.
        if (declaration.getValue() == null || declaration.getValue().length() == 0) {
            return;
        }
        // No space follows the colon: property color, value red and the important flag set give
        // color:red !important.
        pw.write(declaration.getProperty());
        pw.write(":");
        pw.write(declaration.getValue());

        if (declaration.isImportant()) {
            pw.write(" !important");
        }
        if (declaration.getCommentAfter() != null) {
            accept(declaration.getCommentAfter(), pw);
        }
    }

    public String accept(CSSValueList valueList)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(valueList, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(CSSValueList valueList, PrintWriter pw)
    {
        // Items are joined by one space, so three items render as 1px solid red; an empty list
        // renders as the empty string.
        int elementCount = valueList.getLength();
        for (int i = 0; i < elementCount; i++) {
            if (i > 0) {
                pw.print(" ");
            }
            accept(valueList.item(i), pw);
        }
    }

    public String accept(CSSPrimitiveValue primitiveValue)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(primitiveValue, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(CSSPrimitiveValue primitiveValue, PrintWriter pw)
    {
        pw.print(primitiveValue.getCssText());
    }

    public String accept(CSSValue value)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(value, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(CSSValue value, PrintWriter pw)
    {
        // The codes are the DOM CSSValue constants: 1 is a primitive value and 2 is a value list;
        // any other type, such as inherit (0) or custom (3), writes nothing.
        short valueType = value.getCssValueType();
        if (valueType == 1) {
            accept((CSSPrimitiveValue)value, pw);
        }
        else if (valueType == 2) {
            accept((CSSValueList)value, pw);
        }
    }

    public String accept(ICSSProperty property)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(property, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSProperty property, PrintWriter pw)
    {
        // Only the property name is written, with no value or colon.
        pw.write(property.getProperty());
    }

    public String accept(CSSRule rule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(rule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(CSSRule rule, PrintWriter pw)
    {
        // Top-level rules start at nesting depth 0; rules inside a media block are dispatched with
        // depth 1.
        accept(rule, pw, 0);
    }

    private void accept(CSSRule rule, PrintWriter pw, int ident)
    {
        // The codes are the DOM CSSRule constants: 1 style, 2 charset, 3 import, 4 media, 5
        // font-face, 6 page and 0 unknown. Unknown rules are told apart by interface, and a rule
        // matching none of the three, or any other code, writes nothing.
        short type = rule.getType();
        if (type == 1) {
            // Only style rules receive the depth; the other rule kinds are written the same way at
            // any nesting level.
            accept((ICSSStyleRule)rule, pw, ident);
        }
        else if (type == 4) {
            accept((ICSSMediaRule)rule, pw);
        }
        else if (type == 3) {
            accept((ICSSImportRule)rule, pw);
        }
        else if (type == 2) {
            accept((ICSSCharsetRule)rule, pw);
        }
        else if (type == 5) {
            accept((ICSSFontFaceRule)rule, pw);
        }
        else if (type == 6) {
            accept((ICSSPageRule)rule, pw);
        }
        else if (type == 0) {
            if (rule instanceof ICSSComment) {
                accept((ICSSComment)rule, pw);
            }
            else if (rule instanceof ISGMLStartComment) {
                accept((ISGMLStartComment)rule, pw);
            }
            else if (rule instanceof ISGMLEndComment) {
                accept((ISGMLEndComment)rule, pw);
            }
        }
    }

    public String accept(ICSSStyleRule styleRule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(styleRule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSStyleRule styleRule, PrintWriter pw)
    {
        accept(styleRule, pw, 0);
    }

    private void accept(ICSSStyleRule styleRule, PrintWriter pw, int ident)
    {
        ICSSComment commentBefore = styleRule.getCommentBefore();
        ICSSComment commentAfter = styleRule.getCommentAfter();

        if (commentBefore != null) {
            accept(commentBefore, pw);
        }
        // The selector list is followed immediately by the declaration block, with no space before
        // the brace.
        accept(styleRule.getSelectorHandler(), pw);
        accept(styleRule.getStyleDeclaration(), pw, ident);
        if (commentAfter != null) {
            accept(commentAfter, pw);
        }
    }

    public String accept(ICSSMediaRule mediaRule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(mediaRule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSMediaRule mediaRule, PrintWriter pw)
    {
        CSSRuleList rules = mediaRule.getCssRules();

        // A media list of screen and print around one style rule gives @media
        // screen,print{a{color:red}}; an empty media list writes all.
        pw.print("@media ");
        accept(mediaRule.getMedia(), pw);
        pw.print("{");
        int length = rules.getLength();
        for (int i = 0; i < length; i++) {
            // Nested rules go through the depth-aware dispatcher, so a nested style rule receives
            // depth 1.
            accept(rules.item(i), pw, 1);
        }
        pw.print("}");
    }

    public String accept(ICSSImportRule importRule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(importRule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSImportRule importRule, PrintWriter pw)
    {
        pw.print("@import url('");
        pw.print(importRule.getHref());
        pw.print("')");
        // The shared media-list writer prints all when the list is empty, so some medium text is
        // always written before the semicolon.
        accept(importRule.getMedia(), pw);
        pw.print(";");
    }

    public String accept(ICSSCharsetRule charsetRule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(charsetRule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSCharsetRule charsetRule, PrintWriter pw)
    {
        // One space is written before the quoted name, so encoding UTF-8 gives @charset "UTF-8";.
        pw.print("@charset");
        String encoding = charsetRule.getEncoding();
        // A null or empty encoding writes a CSS comment in place of the quoted name, so the
        // statement still ends with a semicolon.
        if (encoding != null && encoding.length() != 0) {
            pw.print(" \"");
            pw.print(encoding);
            pw.print("\"");
        }
        else {
            pw.print(" /* no encoding has been set */ ");
        }
        pw.print(";");
    }

    public String accept(ICSSFontFaceRule fontFaceRule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(fontFaceRule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSFontFaceRule fontFaceRule, PrintWriter pw)
    {
        // The trailing space puts the block one space after the keyword, as in @font-face
        // {src:url(f.woff)}.
        pw.print("@font-face ");
        accept(fontFaceRule.getStyleDeclaration(), pw);
    }

    public String accept(ICSSPageRule pageRule)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(pageRule, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSPageRule pageRule, PrintWriter pw)
    {
        pw.print("@page ");
        // The selector text is printed as given, directly before the block, so :first gives @page
        // :first{margin:0}.
        pw.print(pageRule.getSelectorText());
        accept(pageRule.getStyleDeclaration(), pw);
    }

    public String accept(ICSSStyleDeclaration styleDeclaration)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(styleDeclaration, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSStyleDeclaration styleDeclaration, PrintWriter pw)
    {
        accept(styleDeclaration, pw, 0);
    }

    private void accept(ICSSStyleDeclaration styleDeclaration, PrintWriter pw, int ident)
    {
        pw.print("{");
        // A semicolon is written only before the second and later non-empty items, so there is
        // never a trailing one. Items color:red, an empty string and margin:0 give
        // {color:red;margin:0}. A declaration with no items gives {}. Each item must be non-null,
        // because its length is read.
        boolean appendSemicolon = false;

        int length = styleDeclaration.getLength();
        for (int i = 0; i < length; i++) {
            String cssDeclText = styleDeclaration.item(i);

            if (cssDeclText.length() > 0) {
                if (appendSemicolon) {
                    pw.print(";");
                }
                pw.print(cssDeclText);
                appendSemicolon = true;
            }
        }
        pw.print("}");
    }

    public String accept(ISelectorHandler selectorHandler)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(selectorHandler, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ISelectorHandler selectorHandler, PrintWriter pw)
    {
        // Selectors are joined by a comma with no space, so h1 and h2 give h1,h2; an empty handler
        // writes nothing.
        int length = selectorHandler.getLength();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                pw.print(",");
            }
            accept(selectorHandler.item(i), pw);
        }
    }

    public String accept(ICSSSelector selector)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(selector, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    /**
     * Unlike most writers here, this one is public. It prints the selector's own CSS text
     * unchanged.
     */
    public void accept(ICSSSelector selector, PrintWriter pw)
    {
        pw.print(selector.getCssText());
    }

    public String accept(MediaList mediaList)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(mediaList, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    public void accept(MediaList mediaList, PrintWriter pw)
    {
        int length = mediaList.getLength();
        // With zero media the word all is written and the loop below does not run; otherwise the
        // media names are joined by commas, as in screen,print.
        if (length == 0) {
            pw.print("all");
        }
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                pw.print(",");
            }
            pw.print(mediaList.item(i));
        }
    }

    public String accept(ISGMLStartComment startComment)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(startComment, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ISGMLStartComment startComment, PrintWriter pw)
    {
        // The start marker carries a trailing space, while the end marker below has no leading
        // space.
        pw.print("<!-- ");
    }

    public String accept(ISGMLEndComment endComment)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(endComment, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ISGMLEndComment endComment, PrintWriter pw)
    {
        pw.print("-->");
    }

    public String accept(ICSSComment comment)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        accept(comment, pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    private void accept(ICSSComment comment, PrintWriter pw)
    {
        pw.print("/*");
        pw.print(comment.getComment());
        pw.print("*/");
    }
}

/*
 * Holds the element tree of one HTML page and renders it with an optional leading declaration. The
 * constructor builds html, head, title, body and meta elements and links them by key with
 * addUniqueObject. Each setter replaces both the field and the keyed child, so the getters and the
 * rendered tree agree. Rendering chooses the declaration from a per-thread XHTML flag, writes the
 * html element, and then clears that flag. destroy must be the last call, since it nulls fields
 * that output and the setters use.
 */
package com.torberel.portal.prt.util.html;

import java.io.IOException;
import java.io.Writer;

public class HtmlDocument
{
    private Html mm_html;
    private HtmlHead mm_head;
    private HtmlBody mm_body;
    private HtmlTitle mm_title;
    private HtmlMeta mm_meta;
    private String mm_codeset = null;
    /**
     * Null by default, so no declaration is written unless one is set or the thread's XHTML flag
     * is on.
     */
    private HtmlDocType mm_docType = null ;    

    public HtmlDocument() {
        mm_html = new Html();
        mm_head = new HtmlHead();
        mm_title = new HtmlTitle();
        mm_body = new HtmlBody();
        mm_docType = null;
        mm_meta = new HtmlMeta();
        // Title and meta are keyed children of the head, and head and body are keyed children of
        // the html element. The setters use these same keys to swap a child in place.
        mm_head.addUniqueObject("title", mm_title);
        mm_html.addUniqueObject("head", mm_head);
        mm_html.addUniqueObject("body", mm_body);
        mm_head.addUniqueObject("meta", mm_meta);
    }
    
    public HtmlDocType getDocType() {
        return mm_docType ; 
    }

    public HtmlDocument setDocType(HtmlDocType doctype) {
        mm_docType = doctype ;
        return this;
    }

    public Html getHtml() {
        return mm_html;
    }

    public HtmlDocument setHtml(Html html) {
        mm_html = html;
        return this;
    }

    public HtmlHead getHead() {
        return mm_head;
    }

    public HtmlDocument setHead(HtmlHead head) {
        // Replaces the head by key, so the getter returns the head that is rendered.
        mm_html.addUniqueObject("head", head);
        mm_head = head;
        return this;
    }

    public HtmlBody getBody() {
        return mm_body;
    }

    public HtmlDocument setBody(HtmlBody body) {
        // Replaces the body in the html element and the field, so getBody returns the new body.
        mm_html.addUniqueObject("body", body);
        mm_body = body;
        return this;
    }

    public HtmlTitle getTitle() {
        return mm_title;
    }

    /**
     * Registers the title on whichever head is current. If both head and title are replaced, call
     * setHead first, or the new title stays in the old head.
     */
    public HtmlDocument setTitle(HtmlTitle title) {
        mm_head.addUniqueObject("title", title);
        mm_title = title;
        return this;
    }

    public HtmlMeta getMeta() {
        return mm_meta;
    }

    /**
     * Like setTitle, this registers the meta only on the current head, so the same ordering rule
     * applies.
     */
    public HtmlDocument setMeta(HtmlMeta meta) {
        mm_head.addUniqueObject("meta", meta);
        mm_meta = meta;
        return this;
    }

    /**
     * When the XHTML flag is on, the fixed XHTML declaration is written instead of any set
     * doctype, with no newline after it. Otherwise the set doctype, if there is one, is written
     * followed by a newline.
     */
    public void output(StringBuffer out) {
        if (HtmlAttributeContainer.isThreadXHTMLCompliant())
            out.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        else
			if (mm_docType != null)
			{
				mm_docType.output(out);
				out.append('\n');
			}
        mm_html.output(out);
        // Clears the per-thread flag after every render, so a later render on the same thread does
        // not inherit the setting unless it is set again.
        HtmlAttributeContainer.removeIsThreadXHTMLCompliant();
    }

    /**
     * Follows the same order as the StringBuffer overload, but an IOException from the writer
     * reaches the caller unwrapped.
     */
    public void output(java.io.Writer writer)
       throws IOException{
        if (HtmlAttributeContainer.isThreadXHTMLCompliant())
            writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        else if (mm_docType != null)
		{
			mm_docType.output(writer);
			writer.write("\n");
		}
        mm_html.output(writer);
        HtmlAttributeContainer.removeIsThreadXHTMLCompliant();
    }

    /**
     * Calls destroy on the html element, then drops every reference except the doctype. A later
     * output or setter call would dereference the nulled html or head field.
     */
    public void destroy() {
        mm_html.destroy();
        mm_html = null;
        mm_head = null;
        mm_body = null;
        mm_title = null;
        mm_meta = null;
    }




}

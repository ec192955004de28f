package com.torberel.portal.prt.util.html;

/**
 * An element that takes inline script handlers for the client events.
 */
public interface IHtmlEventListener {

	public IHtmlEventListener setOnKeyPress(HtmlInlineScript v);

	public IHtmlEventListener setOnKeyDown(HtmlInlineScript v);

	public IHtmlEventListener setOnKeyUp(HtmlInlineScript v);

	public IHtmlEventListener setOnClick(HtmlInlineScript v);

	public IHtmlEventListener setOnMouseOver(HtmlInlineScript v);
}

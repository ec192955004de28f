package com.torberel.portal.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.util.html.HtmlAttributeContainer;
import com.torberel.portal.prt.util.html.HtmlBody;

import org.junit.Test;

/**
 * The page builder's layout, tags and helper components in the running portal: the page
 * (com.sap.portal.pagebuilder.pageBuilder) lays out its iViews with PageLayout and layoutTemplate.jsp.
 */
public class PageBuilderHttpTest {

    private static String get(String component) throws Exception {
        return PortalServer.fetch(PortalServer.portal() + "/prtroot/" + component, null).body;
    }

    @Test
    public void pageLaysOutItsIViewsWithTraysTitlesAndContent() throws Exception {
        String page = get("com.sap.portal.pagebuilder.pageBuilder");
        // first container: the masthead embedded without a tray, the help iView in an htmlb tray with its menu
        assertTrue(page.contains("<div class=\"prtlHeader\" id=\"prtlHeader\">"));
        assertTrue(page.contains("<span class=\"urTrayTtl\">Help</span>"));
        assertTrue(page.contains("onclick=\"me.pageSupport._ivuHelp('page0ivu1');return false;\">Help</a>"));
        assertTrue(page.contains("<iframe") && page.contains("/prtroot/com.sap.portal.pagebuilder.emptyDocument"));
        // second container: title, conditional refresh and remove links, embedded and closed iframe content
        assertTrue(page.contains("<span class=\"prtlTrayTitle\">Welcome</span>"));
        assertTrue(page.contains("pageSupport._ivuRemove('page0ivu2')"));
        assertFalse(page.contains("pageSupport._ivuRemove('page0ivu3')"));
        assertTrue(page.contains("<div class=\"prtlHeader prtlLightHeader\""));
        assertTrue(page.contains("<span id=\"page0ivu3Content\" style=\"display:none\">"));
        assertTrue(page.contains("pageSupport._setSrc(\"page0ivu3\""));
        // the template's page script and message templates
        assertTrue(page.contains("pageSupport.addPageId('com.sap.portal.pagebuilder.pageBuilder'"));
        assertTrue(page.contains("<span id=\"pageMsgTimeoutNoCacheContent\" ><div class=\"urMsgBarError\">"));
    }

    @Test
    public void removeConfirmationAndEmptyDocument() throws Exception {
        assertTrue(get("com.sap.portal.pagebuilder.removeIViewConfirmMsg?title=News")
            .contains("Do you want to remove &quot;News&quot; from the page?"));
        PortalServer.Response empty = PortalServer.fetch(PortalServer.portal() + "/prtroot/com.sap.portal.pagebuilder.emptyDocument", null);
        assertTrue(empty.body.startsWith("<!DOCTYPE html") && empty.body.contains("<title>Empty Document</title>"));
        // the component took the response over: its document only, nothing of the portal's page after it
        assertTrue(empty.body, empty.body.endsWith("</body></html>") && empty.body.indexOf("<html") == empty.body.lastIndexOf("<html"));
        int nextYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        assertTrue(empty.header("Expires").contains(" " + nextYear + " "));
    }

    /** In XHTML the body's colour joins the style the caller set, which the body keeps for its next output. */
    @Test
    public void bodyColourInXhtmlKeepsTheCallersStyle() throws Exception {
        HtmlBody body = new HtmlBody().setBackgroundColor("white");
        body.setStyle("margin:0");
        HtmlAttributeContainer.addIsThreadXHTMLCompliant(true);
        try {
            StringBuffer xhtml = new StringBuffer();
            body.outputAttributes(xhtml);
            assertEquals(" style=\" background-color:white; margin:0\"", xhtml.toString());
        } finally {
            HtmlAttributeContainer.removeIsThreadXHTMLCompliant();
        }
        StringBuffer html = new StringBuffer();
        body.outputAttributes(html);
        assertEquals(" style=\"margin:0\" BGCOLOR=\"white\"", html.toString());
    }
}

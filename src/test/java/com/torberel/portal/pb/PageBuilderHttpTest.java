package com.torberel.portal.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.layout.containerdef.ContainerOrientation;
import com.torberel.portal.pb.layout.taglib.ContainerTag;
import com.torberel.portal.pb.layout.taglib.ContainerWithLayoutTag;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.util.html.HtmlAttributeContainer;
import com.torberel.portal.prt.util.html.HtmlBody;
import com.torberel.portal.prt.util.html.HtmlCell;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.jsp.tagext.TagSupport;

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
        assertEquals(" style=\" background-color:white; margin:0\"", attributes(body, true));
        assertEquals(" style=\"margin:0\" BGCOLOR=\"white\"", attributes(body, false));
    }

    /** In XHTML a cell's width and its row colour join the style the caller set, which the cell keeps. */
    @Test
    public void cellWidthInXhtmlKeepsTheCallersStyle() throws Exception {
        HtmlCell cell = new HtmlCell().setWidth("50%");
        cell.setBgColor("red");
        cell.setStyle("color:blue");
        assertEquals(" style=\" background-color:red;  width:50%; color:blue\"", attributes(cell, true));
        assertEquals(" BGCOLOR=\"red\"  style=\"color:blue\" WIDTH=\"50%\" ", attributes(cell, false));
    }

    /** A horizontal container (with or without its own layout) whose iViews show no tray writes each iView into a cell of its row. */
    @Test
    public void horizontalContainerWithoutTraysWritesItsIViews() throws Exception {
        final StringBuilder out = new StringBuilder();
        // stand-ins for the request, response, parent node and content storage, and all they hand out
        InvocationHandler page = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "write": out.append(args[0]); return null;
                    case "getIviewID": return "masthead";
                    case "getIsolationMode": return IviewIsolationMode.EMBEDDED;
                    case "getIncludeStatus": return PBIncludeStatus.CONTENT;
                    case "getContent": return "<b>Masthead</b>";
                    case "getValue": return stub(IPortalComponentProfile.class, this);
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType().isInterface() ? stub(method.getReturnType(), this) : null;
                }
            }
        };
        for (TagSupport row : new TagSupport[] {new ContainerTag(), new ContainerWithLayoutTag()}) {
            out.setLength(0);
            row.setId("row");
            Object[] fields = {"mm_req", stub(IPortalComponentRequest.class, page), "mm_resp", stub(IPortalComponentResponse.class, page),
                "mm_parentNode", stub(INode.class, page), "mm_mainStorage", stub(IContentStorage.class, page),
                "mm_orientation", ContainerOrientation.HORIZONTAL, "mm_iViewsList", Collections.singletonList("masthead"),
                "mm_pageIViewsIDs", Collections.singletonMap("masthead", "page0ivu1")};
            for (int i = 0; i < fields.length; i += 2) {
                Field field = row.getClass().getDeclaredField((String) fields[i]);
                field.setAccessible(true);
                field.set(row, fields[i + 1]);
            }
            row.getClass().getMethod("doNoHtmlb").invoke(row);
            assertTrue(out.toString(), out.toString().contains(
                "top\"><td><b>Masthead</b></td><td style=\"width:1000px\"></td></tr>"));
        }
    }

    /** The element's attributes as it writes them in XHTML, or in HTML. */
    private static String attributes(HtmlAttributeContainer element, boolean xhtml) {
        if (xhtml) HtmlAttributeContainer.addIsThreadXHTMLCompliant(true);
        try {
            StringBuffer out = new StringBuffer();
            element.outputAttributes(out);
            return out.toString();
        } finally {
            if (xhtml) HtmlAttributeContainer.removeIsThreadXHTMLCompliant();
        }
    }

    private static Object stub(Class<?> type, InvocationHandler answers) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, answers);
    }
}

/*
 * Renders a configuration view by nesting a child component node inside an HTML table whose header
 * shows the configuration root item. addConfigComponent opens the table and its body cell and
 * includes the child, and addFootComponent must run after it to close them, so the two always
 * appear as a pair. doConfig also writes a Close link that raises the closeConfig request event,
 * and doCloseConfig returns the node to default mode.
 */
package com.torberel.portal.prt.component;

import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.IPortalNode;
import com.torberel.portal.prt.pom.NodeMode;

public class ConfigComponent extends AbstractPortalComponent
{
  private final String CONFIG_UI = "com.sap.portal.runtime.config.component.ConfigUI";
  private final String CONFIG_ROOT_ITEM = "RootItem";
  private final String PORTAL_ROOT_FOLDER = "ConfigRootFolder";

  public void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
  {
    addConfigComponent(request, response);
    addFootComponent(request, response);
  }

  /**
   * Same table as doContent, but the Close button is written inside the still-open body cell
   * before the table is closed.
   */
  public synchronized void doConfig(IPortalComponentRequest request, IPortalComponentResponse response)
  {
    addConfigComponent(request, response);
    response.write(createButton(request, "Close", "closeConfig"));
    addFootComponent(request, response);
  }

  public void doCloseConfig(IPortalComponentRequest request, IPortalRequestEvent event)
  {
    request.getNode().setNodeMode(NodeMode.DEFAULT_MODE);
  }

  private void addConfigComponent(IPortalComponentRequest request, IPortalComponentResponse response)
  {
    IPortalNode portalNode = request.getNode().getPortalNode();
    IPortalComponentContext defaultContext = request.getComponentContext(NodeMode.DEFAULT_MODE);
    IPortalComponentProfile defaultProfile = defaultContext.getProfile();
    // The root item comes from the default-mode profile property ConfigRootFolder. When that
    // property is unset it falls back to /portal/ plus the application name, so an application
    // named app gives /portal/app.
    String rootItem = defaultProfile.getProperty(PORTAL_ROOT_FOLDER);
    if (rootItem == null)
    {
      rootItem = "/portal/" + defaultContext.getApplicationName();
    }
    IPortalComponentContext configContext =
        request.getComponentContext(CONFIG_UI);

    IPortalComponentProfile configProfile = configContext.getProfile();
    // The child node is named config and is bound to the CONFIG_UI component context. It receives
    // the root item under the key RootItem before it is attached under the current node.
    INode configNode = portalNode.createComponentNode("config", configContext);
    configNode.putValue(CONFIG_ROOT_ITEM, rootItem);
    request.getNode().addChildNode(configNode);

    response.write("<table>");
    response.write("<tr>");
    response.write("<td class=\"urGrpTtlBox\">");
    response.write("Configuration UI > " + rootItem);
    response.write("</td>");
    response.write("</tr>");

    response.write("<tr>");
    response.write("<td class=\"urGrpBdyBox\">");
    // Output ends inside an open td, tr and table, so addFootComponent has to be called
    // afterwards.
    response.include(request, configNode);
  }

  private String createButton(IPortalComponentRequest request, String buttonName,
      String eventName)
  {
    IPortalComponentURI uri = request.createPortalComponentURI();
    uri.setPortalRequestEvent(request.createRequestEvent(eventName));
    return "<a href=\"" + uri + "\" class=\"urBtnStd\"><nobr>" + buttonName
        + "</nobr></a>";
  }

  private void addFootComponent(IPortalComponentRequest request,
      IPortalComponentResponse response)
  {
    response.write("</td>");
    response.write("</tr>");
    response.write("</table>");
  }
}

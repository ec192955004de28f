package com.torberel.portal.pb.layout;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Bound in the portal registry under "com.sap.portal.pb.tagsupport" by the page editor: hands
 * out the container tag that renders a container in page editor mode.
 */
public interface ITagSupport {
    /**
     * ContainerTag sets the id and page context on the returned tag and forwards both tag phases
     * to it. A null result makes rendering fail and be logged.
     */
    TagSupport getTagSupport();
}

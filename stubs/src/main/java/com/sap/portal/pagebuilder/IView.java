package com.sap.portal.pagebuilder;

import com.torberel.htmlb.enums.TrayDesign;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.iviewdef.IviewAvailabilityMode;
import com.torberel.portal.pb.iviewdef.IviewHeightScaleType;
import com.torberel.portal.pb.iviewdef.IviewHeightType;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;
import com.torberel.portal.pb.iviewdef.IviewWidthScaleType;
import com.torberel.portal.pb.iviewdef.IviewWidthType;
import com.torberel.portal.prt.component.CachingLevel;
import com.torberel.portal.prt.component.IPortalComponentProfile;

/**
 * Stand-in for an iView on a page of the page builder (another portal application): the page
 * profile's property "iview.&lt;id&gt;" and its attributes Title, IsolationMode (EMBEDDED, URL,
 * PUMPED; EMBEDDED when not set), TrayExpansionMode (OPEN, CLOSE; OPEN), Availability
 * (MANDATORY, AVAILABLE; neither when not set), HeightType (FIXED, AUTOMATIC, FULL_PAGE;
 * AUTOMATIC), Height (300), ShowTray and ShowTitle (true) and ShowRefresh, ShowExpand,
 * ShowPersonalize, ShowRemove, ShowHelp, ShowAbout (false).
 */
public class IView implements IiView {
    private final String id;
    private final String property;
    private final IPortalComponentProfile page;

    IView(String id, IPortalComponentProfile page) {
        this.id = id;
        this.property = "iview." + id;
        this.page = page;
    }

    private String attr(String name, String defaultValue) {
        String value = page.getPropertyAttribute(property, name);
        return value == null ? defaultValue : value;
    }

    private boolean flag(String name, boolean defaultValue) {
        return Boolean.parseBoolean(attr(name, String.valueOf(defaultValue)));
    }

    public String getIviewID() { return id; }
    public String getTitle() { return attr("Title", id); }
    public String getTitleLink() { return null; }
    public String getEditorUrl() { return null; }
    public String getHelpUrl() { return null; }
    public IviewHeightType getHeightType() { return IviewHeightType.getEnumByString(attr("HeightType", "AUTOMATIC")); }
    public IviewHeightScaleType getHeightScale() { return null; }
    public int getHeight() { return Integer.parseInt(attr("Height", "300")); }
    public int getMinAutoHeight() { return 0; }
    public int getMaxAutoHeight() { return 0; }
    public IviewWidthType getWidthType() { return null; }
    public IviewWidthScaleType getWidthScale() { return null; }
    /**
     * The width is fixed at 100, the width type and scale are null and the tray is always BORDER,
     * whatever the page profile holds, where the page builder takes these from the iView's
     * properties.
     */
    public int getWidth() { return 100; }
    public TrayDesign getTrayType() { return TrayDesign.BORDER; }
    public boolean showTitle() { return flag("ShowTitle", true); }
    public boolean showRefresh() { return flag("ShowRefresh", false); }
    public boolean showExpand() { return flag("ShowExpand", false); }
    public boolean showPersonalize() { return flag("ShowPersonalize", false); }
    public boolean showRemove() { return flag("ShowRemove", false); }
    public boolean showHelp() { return flag("ShowHelp", false); }
    public boolean showAbout() { return flag("ShowAbout", false); }
    public boolean showTray() { return flag("ShowTray", true); }
    public IviewIsolationMode getIsolationMode() { return IviewIsolationMode.getEnumByString(attr("IsolationMode", "EMBEDDED")); }

    public IviewAvailabilityMode getAvailability() {
        String value = attr("Availability", null);
        return value == null ? null : IviewAvailabilityMode.getEnumByString(value);
    }

    public String getParamList() { return null; }
    public boolean userAgentOK() { return true; }
    public boolean getRedirect() { return false; }
    public boolean hideiView() { return false; }
    public String getRequiredConnectionPoint() { return null; }
    public boolean newConnectionPointRequired() { return false; }
    public String getNodeName() { return id; }
    public IviewTrayExpansionMode getTrayExpansionMode() { return IviewTrayExpansionMode.getEnumByString(attr("TrayExpansionMode", "OPEN")); }
    /**
     * Always NONE in this stub, unlike the page builder, which takes the caching level from the
     * iView's settings.
     */
    public CachingLevel getCachingLevel() { return CachingLevel.NONE; }
    public boolean isPage() { return false; }
    public boolean hasContentPadding() { return true; }
    public String getFamilyTitle() { return null; }
    public String getTrayColor() { return null; }
}

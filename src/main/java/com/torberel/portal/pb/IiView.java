/*
 * Read-only settings of one view: title, title link, editor and help URLs, sizing, tray design,
 * color and expansion, which frame controls show, isolation and availability modes, caching level
 * and connection-point needs. Height comes as a type, a scale, a value and an automatic minimum
 * and maximum; width comes as a type, a scale and a value, so callers read these getters together.
 */
package com.torberel.portal.pb;

import com.torberel.htmlb.enums.TrayDesign;
import com.torberel.portal.pb.iviewdef.IviewAvailabilityMode;
import com.torberel.portal.pb.iviewdef.IviewHeightScaleType;
import com.torberel.portal.pb.iviewdef.IviewHeightType;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;
import com.torberel.portal.pb.iviewdef.IviewWidthScaleType;
import com.torberel.portal.pb.iviewdef.IviewWidthType;
import com.torberel.portal.prt.component.CachingLevel;

public abstract interface IiView
{
  public abstract String getIviewID();

  public abstract String getTitle();

  public abstract String getTitleLink();

  public abstract String getEditorUrl();

  public abstract String getHelpUrl();

  public abstract IviewHeightType getHeightType();

  public abstract IviewHeightScaleType getHeightScale();

  public abstract int getHeight();

  public abstract int getMinAutoHeight();

  public abstract int getMaxAutoHeight();

  public abstract IviewWidthType getWidthType();

  public abstract IviewWidthScaleType getWidthScale();

  public abstract int getWidth();

  public abstract TrayDesign getTrayType();

  /**
   * Each show method reports whether one element is displayed; showTray is a separate switch from
   * the design returned by getTrayType.
   */
  public abstract boolean showTitle();

  public abstract boolean showRefresh();

  public abstract boolean showExpand();

  public abstract boolean showPersonalize();

  public abstract boolean showRemove();

  public abstract boolean showHelp();

  public abstract boolean showAbout();

  public abstract boolean showTray();

  public abstract IviewIsolationMode getIsolationMode();

  public abstract IviewAvailabilityMode getAvailability();

  /**
   * The parameter list arrives as a single String, not split into entries.
   */
  public abstract String getParamList();

  public abstract boolean userAgentOK();

  public abstract boolean getRedirect();

  public abstract boolean hideiView();

  public abstract String getRequiredConnectionPoint();

  /**
   * Read together with getRequiredConnectionPoint, which returns the point's name as a String.
   */
  public abstract boolean newConnectionPointRequired();

  public abstract String getNodeName();

  public abstract IviewTrayExpansionMode getTrayExpansionMode();

  public abstract CachingLevel getCachingLevel();

  public abstract boolean isPage();

  public abstract boolean hasContentPadding();

  public abstract String getFamilyTitle();

  public abstract String getTrayColor();
}

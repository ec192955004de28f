/*
 * Per-view holder pairing an IiView with its content, include resources and include status, the
 * URLs and request parameters for first load and refresh, the method string and form flag,
 * page-level data, JSP component and file names, and loading-animation settings.
 */
package com.torberel.portal.pb;

import com.torberel.portal.pb.utils.RequestParamsContainer;

public abstract interface IiViewStorage
{
  public abstract IiView getIiView();

  public abstract String getContent();

  public abstract IPBIncludeResources getResources();

  /**
   * Unlike the other URLs here, this one is typed as a mutable StringBuffer.
   */
  public abstract StringBuffer getURL();

  public abstract String getRefreshURL();

  public abstract String getPreviewURL();

  public abstract String getReloadURL();

  public abstract PBIncludeStatus getIncludeStatus();

  public abstract String getPersonalizationURL();

  public abstract String getHelpURL();

  public abstract RequestParamsContainer getRequestParameters();

  public abstract RequestParamsContainer getRefreshRequestParameters();

  public abstract String getMethod();

  public abstract boolean isUseForm();

  public abstract String getPageLevelData();

  public abstract String getJspComponentName();

  public abstract String getJspFileName();

  public abstract boolean isLoadingAnimationNeeded();

  public abstract int getLoadingAnimationDelayTime();
}

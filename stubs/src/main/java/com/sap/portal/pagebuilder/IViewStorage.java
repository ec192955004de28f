package com.sap.portal.pagebuilder;

import com.torberel.portal.pb.IPBIncludeResources;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.PBIncludeStatus;
import com.torberel.portal.pb.utils.RequestParamsContainer;
import com.torberel.portal.prt.resource.IResource;

import java.util.Collections;

import javax.servlet.http.Cookie;

/**
 * Stand-in for what the page builder (another portal application) keeps of an iView while it
 * builds a page: the iView, the content it rendered when embedded, and its URL.
 */
public class IViewStorage implements IiViewStorage {
    private static final IPBIncludeResources NO_RESOURCES = new IPBIncludeResources() {
        public Cookie[] getCookies() { return new Cookie[0]; }
        public IResource[] getResources() { return new IResource[0]; }
    };

    private final IiView iView;
    private final String url;
    private String content;

    IViewStorage(IiView iView, String url) {
        this.iView = iView;
        this.url = url;
    }

    void setContent(String content) {
        this.content = content;
    }

    public IiView getIiView() { return iView; }
    public String getContent() { return content; }
    /**
     * Always reports no cookies and no resources, unlike the page builder, which collects those an
     * iView adds while it renders.
     */
    public IPBIncludeResources getResources() { return NO_RESOURCES; }
    public StringBuffer getURL() { return new StringBuffer(url); }
    public String getRefreshURL() { return url; }
    public String getPreviewURL() { return url; }
    public String getReloadURL() { return url; }
    public PBIncludeStatus getIncludeStatus() { return content == null ? null : PBIncludeStatus.CONTENT; }
    public String getPersonalizationURL() { return url + "/prtmode/edit"; }
    public String getHelpURL() { return null; }
    public RequestParamsContainer getRequestParameters() { return new RequestParamsContainer(Collections.EMPTY_MAP); }
    public RequestParamsContainer getRefreshRequestParameters() { return getRequestParameters(); }
    public String getMethod() { return "get"; }
    public boolean isUseForm() { return false; }
    public String getPageLevelData() { return null; }
    public String getJspComponentName() { return null; }
    public String getJspFileName() { return null; }
    public boolean isLoadingAnimationNeeded() { return false; }
    public int getLoadingAnimationDelayTime() { return 0; }
}

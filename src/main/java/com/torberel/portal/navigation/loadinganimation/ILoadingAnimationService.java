package com.torberel.portal.navigation.loadinganimation;

import com.torberel.portal.prt.component.IPortalComponentRequest;

/**
 * The service that shows a loading animation while an iView loads: the URL of its component.
 */
public interface ILoadingAnimationService {
    /**
     * LayoutHelper puts the returned URL into an iframe src attribute exactly as it comes back.
     */
    String getLoadingAnimationComponentURL(IPortalComponentRequest request);
}

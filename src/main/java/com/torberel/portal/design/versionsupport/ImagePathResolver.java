/*
 * Static helper, never instantiated, that builds a backslash-separated image path from an image
 * parameter's design part id and image location.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalDesignpart;

class ImagePathResolver {

    private static final String BACK_SLASH = "\\";
    private static final String COMMON = "common";

    private ImagePathResolver() {
    }

    static String getImagePath(final IPortalCssDeclarationPortalImageParameter iParam) {
        if (iParam == null) {
            throw new IllegalArgumentException("iParam must not be null.");
        }
        
        final IPortalDesignpart designpart = iParam.getDesignpart();
        final String imageLocation = iParam.getImageLocation();

        // A null or empty image location yields null rather than a path.
        if (imageLocation == null || imageLocation.length() == 0) {
            return null;
        }
        // Parameters without a design part are filed under common.
        String designpartId = COMMON;
        if (designpart != null) {
            designpartId = designpart.getId();
        }
        
        // Example: design part dp1 and location img/a.gif give \dp1\img/a.gif, which
        // adustSeparator turns into \dp1\img\a.gif.
        return adustSeparator(new StringBuffer(64)
        .append(BACK_SLASH)
        .append(designpartId)
        .append(BACK_SLASH)
        .append(imageLocation).toString());
    }

    /**
     * Converts Internet separators (slashes) into Windows backslashes.
     * @param str  to replace the slashes.
     * @return str  where the slashes have been replaced by backslashes.
     */
    static String adustSeparator(final String str) {
        return str.replace('/', '\\');
    }
}

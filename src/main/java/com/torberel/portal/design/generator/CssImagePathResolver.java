package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.TextDirection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class can be used to resolve a logical path of an image file defined in a css
 * (represented by an <code>IPortalCssDeclarationPortalImageParameter</code>) to a css url.
 * When creating a CssImagePathResolver instance you can set the path identifiers of the
 * ltr and rtl directory to the according text direction <em>seen from the perspective of the css content</em>.
 */
public class CssImagePathResolver {

    private static final String URL = "url";
    private static final String PARENT_DIR = "..";
    private static final String SLASH = "/";
    private static final String OPENING_BRACKET = "(";
    private static final String CLOSING_BRACKET = ")";
    private static final String QUESTION_MARK = "?";

    private final String commonAreaIdentifier;
    /**
     * Maps each TextDirection to its directory identifier; it cannot be changed after
     * construction.
     */
    private final Map pathIdentifiers;

    private static final Map inverseTextDirections;
    
    static {
        // Lets a direction look up the directory of the other direction.
        inverseTextDirections = new HashMap(2);
        inverseTextDirections.put(TextDirection.LEFT_TO_RIGHT, TextDirection.RIGHT_TO_LEFT);
        inverseTextDirections.put(TextDirection.RIGHT_TO_LEFT, TextDirection.LEFT_TO_RIGHT);
    }
    
    /**
     * 
     * Creates a new CssImagePathResolver instance.
     * 
     * @param ltrPathId The identifier of the path within the filesystem which stands for the css content of a ltr 
     *        theme.
     *      
     * @param rtlPathId The identifier of the path within the filesystem which stands for the css content of a rtl 
     *        theme.
     *      
     * @param commonAreaIdentifier The identifier for common area (design images).
     */
    CssImagePathResolver(String ltrPathId, String rtlPathId, String commonAreaIdentifier) {
        this.commonAreaIdentifier = commonAreaIdentifier;
        Map pathIdentifiers = new HashMap(2);
        pathIdentifiers.put(TextDirection.LEFT_TO_RIGHT, ltrPathId);
        pathIdentifiers.put(TextDirection.RIGHT_TO_LEFT, rtlPathId);
        this.pathIdentifiers = Collections.unmodifiableMap(pathIdentifiers);
    }
    
    /**
     * This method returns the according path identifier for a given text direction.
     * 
     * @param td Text direction for which the path identifier should be returned.
     * 
     * @return The path identifier.
     */
    String getTextDirectionPathLabel(TextDirection td) {
        return (String) pathIdentifiers.get(td);
    }

    
    /**
     * This method creates a String containing a link to an image file (value for the css url).<br>
     * 
     * The pathes are built as follows:<br>
     * 
     * URL( ../&lt;ltr&gt;/&lt;theme_id or css_format_id or "common"&gt; &lt;imagefile&gt; )
     * 
     * @param imageDecl THe image declaration.
     * 
     * @param ownTextDirection 
     * 
     * @return the path to the image.
     */
    String getImageUrlForInverseTextDirection(IPortalCssDeclarationPortalImageParameter imageDecl, TextDirection ownTextDirection) {
        return getImageUrlForInverseTextDirection(imageDecl, ownTextDirection, null);
    }

    
    /**
     * This method creates a String containing a link to an image file (value for the css url).<br>
     * 
     * The pathes are built as follows:<br>
     * 
     * URL( ../&lt;ltr&gt;/&lt;theme_id or css_format_id or "common"&gt; &lt;imagefile&gt; )
     * 
     * @param imageDecl THe image declaration.
     * 
     * @param ownTextDirection 
     * 
     * @return the path to the image.
     */
    String getImageUrlForInverseTextDirection(IPortalCssDeclarationPortalImageParameter imageDecl, TextDirection ownTextDirection, String version) {
        IPortalDesignPartInfo designpart = imageDecl.getDesignpartInfo();
        StringBuffer imagePath = new StringBuffer(256);

        // The first ".." leaves the directory holding the generated css.
        imagePath.append("url(").append(PARENT_DIR).append(SLASH);

        // An unknown direction gives null for both identifiers, so neither is added.
        String ownPathIdentifier = (String) pathIdentifiers.get(ownTextDirection);
        String otherPathIdentifier = (String) pathIdentifiers.get(inverseTextDirections.get(ownTextDirection));

        // A non-empty own identifier means the css sits one level deeper, so one more ".." is
        // needed. With ltr "", rtl "rtl", own direction rtl, id "t1" and image "a.gif", the result
        // is url(../../t1/a.gif); with own direction ltr it is url(../rtl/t1/a.gif).
        if (ownPathIdentifier != null && ownPathIdentifier.length() != 0) {
            // Get out of text direction directory (e.g. "rtl")
            imagePath.append(PARENT_DIR).append(SLASH);
        }

        if (otherPathIdentifier != null && otherPathIdentifier.length() != 0) {
            imagePath.append(otherPathIdentifier).append("/");
        }
        
        // Append directory for area in which the css is located (theme id in case of theme, "common" in case of design).
        imagePath.append( (designpart != null) ? designpart.getId() : this.commonAreaIdentifier).append(SLASH);

        // Append relative path to the image.
        imagePath.append(imageDecl.getImageLocation());

        // Append the version, if any.
        appendVersion(imagePath, version);

        return imagePath.append(CLOSING_BRACKET).toString();
    }

    
    /**
     * This method creates a String containing a link to an image file (value for the css url).<br>
     * 
     * The pathes are built as follows:<br>
     * 
     * URL( &lt;imagefile&gt; ) or, for images without designpart, URL( ../&lt;"common"&gt;/&lt;imagefile&gt; )
     * 
     * @param imageDecl The image declaration.
     * 
     * @param ownTextDirection 
     * 
     * @return the path to the image.
     */
    String getImageUrlForOwnTextDirection(IPortalCssDeclarationPortalImageParameter imageDecl, TextDirection ownTextDirection) {
        return getImageUrlForOwnTextDirection(imageDecl, ownTextDirection, null);
    }


    /**
     * This method creates a String containing a link to an image file (value for the css url).<br>
     * 
     * The pathes are built as follows:<br>
     * 
     * URL( &lt;imagefile&gt; ) or, for images without designpart, URL( ../&lt;"common"&gt;/&lt;imagefile&gt; )
     * 
     * @param imageDecl The image declaration.
     * 
     * @param ownTextDirection 
     * 
     * @return The path to the image.
     */
    String getImageUrlForOwnTextDirection(IPortalCssDeclarationPortalImageParameter imageDecl, TextDirection ownTextDirection, String version) {
        StringBuffer sb = new StringBuffer();

        sb.append(URL).append(OPENING_BRACKET);

        // Images with a design part are resolved relative to the css itself; only common images
        // need the ".." step.
        boolean hasDesignPartInfo = (imageDecl.getDesignpartInfo() != null);
        if (!hasDesignPartInfo) {
            sb.append(PARENT_DIR).append(SLASH).append(commonAreaIdentifier).append(SLASH);
        }

        sb.append(imageDecl.getImageLocation());
        appendVersion(sb, version);
        return sb.append(CLOSING_BRACKET).toString();
    }

    
    /**
     * add the given version to the imagePath, use "?" instead of "/"
     *
     * @param sb filePath
     * @param version version to add
     */
    private static void appendVersion(StringBuffer sb, String version) {
        // The version is added as a query string, so a missing or empty version leaves the url
        // unchanged; "a.gif" with version "5" becomes a.gif?5.
        if (version != null && version.length() != 0) {
            sb.append(QUESTION_MARK).append(version);
        }
    }
}

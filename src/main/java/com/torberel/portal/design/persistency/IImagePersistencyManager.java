/*
 * Stores and reads mime resources. Each one is addressed by server type, text direction, design
 * id, design part id and image location, or directly by a resource path.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.TextDirection;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public interface IImagePersistencyManager extends IPersistencyManager {

    /**
     * Interface fields are implicitly static and final, so these three server types are constants
     * shared by all callers.
     */
    public final ServerType ITS_SERVER_TYPE = new ServerType("its");
    public final ServerType PORTAL_SERVER_TYPE = new ServerType("portal");
    public final ServerType UR_SERVER_TYPE = new ServerType("ur");

    public void putMimeResource(ServerType serverType, TextDirection textDirection, String designId, String designpartId, String imageLocation, InputStream mimeResource, boolean recoveryMode) throws  CannotPersistItemException;
    public InputStream getMimeResource(ServerType serverType, TextDirection textDirection, String designId, String designpartId, String imageLocation);
    public InputStream getMimeResource(String resourcePath);
    /**
     * Returns every resource for one server type and id, bundled as a zip stream.
     */
    public ZipInputStream getAllMimeResources(ServerType serverType, String id);
    public void copyMimeResources(ServerType serverType, String sourceID, String targetID);
    public boolean existsMimeResource(ServerType serverType, TextDirection textDirection, String designId, String designpartId, String imageLocation);
    public String getRelativePortalMimePath(TextDirection direction, String id, String imageName);

}

package com.torberel.portal.design.images;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationItsImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.IImagePersistencyManager;
import com.torberel.portal.design.persistency.MimeResourceNotFoundException;
import com.torberel.portal.design.persistency.ServerType;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Responsible for retreiving image resources needed by the desing manager on persisting/loading of design parts
 */
public class ImageManager {

  /**
   * Image area used when an image parameter has no design part.
   */
  private static final String SAP_COMMON_IMAGE_AREA = "common";

  private static final boolean DEBUG = false;

  // the image persistency manager delegated to
  private IImagePersistencyManager persistencyManager = null;

  // image manager logger
  private ILogger logger = LogManager.getLogger("imageManagerLogger");

  /**
   * The persistency manager is mandatory because every lookup and store is delegated to it.
   */
  public ImageManager(final IImagePersistencyManager persistencyManager) {
    if (persistencyManager == null) {
      throw new IllegalArgumentException("PersistencyManager must not be null.");
    }

    this.persistencyManager = persistencyManager;
  }

  /**
   * Puts a mime resource according to the passed parameter.
   * 
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param imageResource
   *          the mime resource as InputStream
   * @throws CannotPersistItemException
   *           if the specified mime resource cannot be persisted
   */
  public void putMimeResource(final IPortalDesignInfo designInfo,
                              final TextDirection textDirection,
                              final IPortalCssDeclarationImageParameter imageParameter,
                              final InputStream imageResource,
                              boolean preview) throws CannotPersistItemException {

    if (designInfo == null) {
      throw new IllegalArgumentException("design must not be null.");
    }

    if (imageParameter == null) {
      throw new IllegalArgumentException("imageParameter must not be null.");
    }

    // Server type 2 is handled as a portal parameter and 1 as an ITS parameter. The casts assume
    // the runtime type matches the server type, otherwise a ClassCastException is thrown. Text
    // direction is passed on for portal resources only.
    if (imageParameter.getServerType() == IPortalCssDeclarationImageParameter.SERVER_TYPE_PORTAL) {
      putPortalMimeResource(designInfo, textDirection, (IPortalCssDeclarationPortalImageParameter) imageParameter, imageResource, preview);
    } else if (imageParameter.getServerType() == IPortalCssDeclarationImageParameter.SERVER_TYPE_ITS) {
      putItsMimeResource(designInfo, (IPortalCssDeclarationItsImageParameter) imageParameter, imageResource, preview);
    } else {
      throw new IllegalStateException("Unknown server type received.");
    }

  }

  /**
   * Gets all mime resources according to the passed design.
   * 
   * @param serverType
   *          the server type of the resource
   * @param designInfo
   *          the design
   * @return a ZipInputStream containing all resources
   */
  public ZipInputStream getAllMimeResources(ServerType serverType, IPortalDesignInfo designInfo) {

    // Compared by reference against the two constants. Any other ServerType instance leads to
    // IllegalStateException.
    if (serverType == IImagePersistencyManager.ITS_SERVER_TYPE) {
      return persistencyManager.getAllMimeResources(IImagePersistencyManager.ITS_SERVER_TYPE, designInfo.getId());
    } else if (serverType == IImagePersistencyManager.PORTAL_SERVER_TYPE) {
      return persistencyManager.getAllMimeResources(IImagePersistencyManager.PORTAL_SERVER_TYPE, designInfo.getId());
    } else {
      throw new IllegalStateException("Unknown server type received.");
    }

  }

  /**
   * Gets a portal mime resource according to the complex image locator string delivered by the property file.
   * 
   * @param path the complex image locator the resource referenced by
   * @return the mime resource as InputStream
   */
  public InputStream getPortalMimeResource(String path) {
    // The path is passed to the persistency manager unchanged.
    return persistencyManager.getMimeResource(path);
  }

  /**
   * Gets a relative mime path according to the passed parameter. The relative path determines the location of the related mime
   * resource on server side.
   * 
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @return the relative mime path. null if the requested mime resource cannot be found
   */
  public String getRelativeMimePath(final TextDirection textDirection,
                                    final IPortalCssDeclarationImageParameter imageParameter) {

    if (logger.doLog(LogLevel.INFO)) {
      logger.info(new StringBuffer(128).append("Request for image path for image parameter \"").append(imageParameter.getId()).append(
          "\" in browser section \"").append(imageParameter.getBrowserDescriptor().getId()).append("\" received.").toString());
    }

    if (imageParameter == null) {
      throw new IllegalArgumentException("imageParameter must not be null.");
    }

    if (textDirection == null) {
      throw new IllegalArgumentException("textDirection must not be null.");
    }

    String mimePath = null;

    // Portal paths are resolved by the persistency manager using text direction and design part
    // id. ITS paths are the image location itself, without any lookup.
    if (imageParameter.getServerType() == IPortalCssDeclarationImageParameter.SERVER_TYPE_PORTAL) {
      IPortalCssDeclarationPortalImageParameter portalImageParameter = (IPortalCssDeclarationPortalImageParameter) imageParameter;
      mimePath = persistencyManager.getRelativePortalMimePath(textDirection, getDesignpartId(portalImageParameter),
          portalImageParameter.getImageLocation());
    } else if (imageParameter.getServerType() == IPortalCssDeclarationImageParameter.SERVER_TYPE_ITS) {
      IPortalCssDeclarationItsImageParameter itsImageParameter = (IPortalCssDeclarationItsImageParameter) imageParameter;
      mimePath = itsImageParameter.getImageLocation();
    } else {
      throw new IllegalStateException("Unknown server type received.");
    }

    // A missing path is only logged. Null or "" is returned unchanged, so callers must handle
    // both.
    if ((mimePath == null || mimePath.equals(""))) {

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("No path found for image parameter  \"").append(imageParameter.getId()).append(
            "\" in browser section \"").append(imageParameter.getBrowserDescriptor().getId()).append("\".").toString());
      }
    }

    return mimePath;
  }

  /**
   * Always treats the parameter as a portal parameter and uses it only to derive the design part
   * id. The design id and location are taken from the arguments. Returns null when nothing is
   * found.
   */
  public InputStream getMimeResource(final String designId,
                                     final IPortalCssDeclarationImageParameter imageParameter,
                                     final TextDirection textDirection,
                                     final String imagelocation) {

    if (textDirection == null) {
      throw new IllegalArgumentException("textDirection must not be null.");
    }

    InputStream is = null;

    // get the portal image resource
    try {
      is = getPortalMimeResource(designId, (IPortalCssDeclarationPortalImageParameter) imageParameter, textDirection, imagelocation);

      // The persistency manager may report a missing resource either by returning null or by
      // throwing MimeResourceNotFoundException. Both cases end with null being returned.
      if ((is == null)) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("No image resource found for image  \"").append(designId).append(
              "\" location \"").append(imagelocation).append("\".").toString());
        }
      }

    } catch (MimeResourceNotFoundException ex) {

      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("No image resource found for image  \"").append(designId).append(
            "\" location \"").append(imagelocation).append("\" due to: ").append(ex.getMessage()).toString());
      }

    }
    return is;
  }

  /**
   * Gets a mime resource according to the passed parameter. The resource is the serialized instance of the IPortalMimeObject.
   * 
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @return the mime resource as InputStream, null if the requested mime resource cannot be found
   */

  public InputStream getMimeResource(IPortalDesignInfo designInfo,
                                     final TextDirection textDirection,
                                     final IPortalCssDeclarationImageParameter imageParameter) {

    if (logger.doLog(LogLevel.INFO)) {
      logger.info(new StringBuffer(128).append("Request for image resource for image parameter \"").append(imageParameter.getId())
          .append("\" in browser section \"").append(imageParameter.getBrowserDescriptor().getId()).append("\" received.")
          .toString());
    }

    if (imageParameter == null) {
      throw new IllegalArgumentException("imageParameter must not be null.");
    }

    if (designInfo == null) {
      throw new IllegalArgumentException("designInfo must not be null.");
    }

    if (textDirection == null) {
      throw new IllegalArgumentException("textDirection must not be null.");
    }

    InputStream is = null;

    // determine server type and get parameter accordingly
    try {
      // Same dispatch on server type as putMimeResource. The portal lookup uses the text
      // direction, while the ITS lookup ignores it.
      if (imageParameter.getServerType() == IPortalCssDeclarationImageParameter.SERVER_TYPE_PORTAL) {
        is = getPortalMimeResource(designInfo, textDirection, (IPortalCssDeclarationPortalImageParameter) imageParameter);
      } else if (imageParameter.getServerType() == IPortalCssDeclarationImageParameter.SERVER_TYPE_ITS) {
        is = getItsMimeResource(designInfo, (IPortalCssDeclarationItsImageParameter) imageParameter);
      } else {
        throw new IllegalStateException("Unknown server type received.");
      }

      if ((is == null)) {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("No image resource found for image parameter  \"").append(imageParameter.getId())
              .append("\" in browser section \"").append(imageParameter.getBrowserDescriptor().getId()).append("\".").toString());
        }
      }

    } catch (MimeResourceNotFoundException ex) {

      // A missing resource is not treated as an error. It is logged at debug level and null is
      // returned.
      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("No image resource found for image parameter  \"").append(imageParameter.getId())
            .append("\" in browser section \"").append(imageParameter.getBrowserDescriptor().getId()).append("\" due to: ").append(
                ex.getMessage()).toString());
      }

    }
    return is;
  }

  /**
   * Checks if an image or icon exists
   * 
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param designInfo the design info
   * @param textDirection the text direction
   * @return a boolean
   */
  public boolean imageExists(final IPortalCssDeclarationImageParameter imageParameter,
                             final IPortalDesignInfo designInfo,
                             final TextDirection textDirection) {

    if (imageParameter == null) {
      throw new IllegalArgumentException("imageParameter must not be null");
    }

    if (designInfo == null) {
      throw new IllegalArgumentException("designInfo must not be null.");
    }

    // Chooses the kind by the parameter's runtime type rather than by getServerType. ITS lookups
    // use no design part id.
    if (imageParameter instanceof IPortalCssDeclarationPortalImageParameter) { // Portal mode
      return persistencyManager.existsMimeResource(IImagePersistencyManager.PORTAL_SERVER_TYPE, textDirection, designInfo.getId(),
          getDesignpartId((IPortalCssDeclarationPortalImageParameter) imageParameter), imageParameter.getImageLocation());
    } else if (imageParameter instanceof IPortalCssDeclarationItsImageParameter) { // ITS LAFs
      return persistencyManager.existsMimeResource(IImagePersistencyManager.ITS_SERVER_TYPE, textDirection, designInfo.getId(),
          null, imageParameter.getImageLocation());
    } else {
      throw new IllegalStateException("This situation must not occure.");
    }
  }

  /**
   * Replaces the first occurrence of a value in the source string.
   * 
   * @return the resulting string, null if the value is not contained in the source
   */
  private String myReplace(final String source, String valueToBeReplaced, String replacingValue) {
    // Only the first occurrence is replaced. For example, "img/x.gif" with ".gif" → ".png" gives
    // "img/x.png". Null is returned when the value does not occur.
    int index = source.indexOf(valueToBeReplaced);
    if (index == -1) {
      return null;
    }

    return new StringBuffer(32).append(source.substring(0, index)).append(replacingValue).append(
        source.substring(index + valueToBeReplaced.length())).toString();
  }

  /**
   * Checks if an image or icon exists.
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param designInfo the design info
   * @param textDirection the text direction
   * @return the found image type
   */
  public String imageExistsWithType(final IPortalCssDeclarationImageParameter imageParameter,
                                    final IPortalDesignInfo designInfo,
                                    final TextDirection textDirection) {

    if (imageParameter == null) {
      throw new IllegalArgumentException("imageParameter must not be null");
    }

    if (designInfo == null) {
      throw new IllegalArgumentException("designInfo must not be null.");
    }

    if (imageParameter instanceof IPortalCssDeclarationPortalImageParameter) { // Portal mode
      String imageLocation = imageParameter.getImageLocation();
      // Reports the type of the location as configured, if that resource exists.
      if (true == persistencyManager.existsMimeResource(IImagePersistencyManager.PORTAL_SERVER_TYPE, textDirection,
          designInfo.getId(), getDesignpartId((IPortalCssDeclarationPortalImageParameter) imageParameter), imageLocation)) {
        if (imageLocation.endsWith(".gif")) {
          return "gif";
        } else if (imageLocation.endsWith(".png")) {
          return "png";
        } else {
          // Returns the text after the last dot, e.g. "a.jpeg" gives "jpeg". A location without a
          // dot is returned whole, since lastIndexOf gives -1.
          return imageLocation.substring(imageLocation.lastIndexOf('.') + 1); // other types: the file suffix
        }

      } else {
        // try the alternative suffix: gif <-> png
        if (imageLocation.endsWith(".gif")) {
          imageLocation = myReplace(imageLocation, ".gif", ".png");
        } else if (imageLocation.endsWith(".png")) {
          imageLocation = myReplace(imageLocation, ".png", ".gif");
        } // for other suffixes: "" is returned below
        // For suffixes other than gif and png the location is unchanged here. Even if this check
        // succeeds, nothing is returned inside it and "" follows.
        if (true == persistencyManager.existsMimeResource(IImagePersistencyManager.PORTAL_SERVER_TYPE, textDirection,
            designInfo.getId(), getDesignpartId((IPortalCssDeclarationPortalImageParameter) imageParameter), imageLocation)) {
          if (imageLocation.endsWith(".gif")) {
            return "gif";
          } else if (imageLocation.endsWith(".png")) {
            return "png";
          }
        }

      }
      // "" means neither the configured location nor its gif/png alternative exists.
      return "";

    } else {
      // Only portal parameters are supported here. ITS parameters end up in this branch.
      throw new IllegalStateException("This situation must not occure.");
    }
  }

  /**
   * Gets a portal mime resource according to the passed parameter. The resource is the serialized instance of the IPortalMimeObject.
   * @param designId the design id as a string.
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param textDirection
   *          the portal text direction
   * @param imageLocation
   *          the image location
   * @return the mime resource as InputStream
   * @throws MimeResourceNotFoundException if the requested mime resource cannot be found
   */
  private InputStream getPortalMimeResource(final String designId,
                                            final IPortalCssDeclarationPortalImageParameter imageParameter,
                                            final TextDirection textDirection,
                                            final String imageLocation) {

    // The design part id falls back to "common" when the parameter has no design part.
    return persistencyManager.getMimeResource(IImagePersistencyManager.PORTAL_SERVER_TYPE, textDirection, designId,
        getDesignpartId(imageParameter), imageLocation);
  }

  /**
   * Gets a portal mime resource according to the passed parameter. The resource is the serialized instance of the IPortalMimeObject.
   * 
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param textDirection
   *          the portal text direction
   * @return the mime resource as InputStream
   * @throws MimeResourceNotFoundException if the requested mime resource cannot be found
   */
  private InputStream getPortalMimeResource(IPortalDesignInfo design,
                                            final TextDirection textDirection,
                                            final IPortalCssDeclarationPortalImageParameter imageParameter) {

    return persistencyManager.getMimeResource(IImagePersistencyManager.PORTAL_SERVER_TYPE, textDirection, design.getId(),
        getDesignpartId(imageParameter), imageParameter.getImageLocation());
  }

  /**
   * Gets a ITS mime resource according to the passed parameter. The resource is the serialized instance of the IPortalMimeObject.
   * 
   * @param designInfo
   *          the design info
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @return the mime resource as InputStream
   * @throws MimeResourceNotFoundException if the requested mime resource cannot be found
   */
  private InputStream getItsMimeResource(IPortalDesignInfo designInfo, final IPortalCssDeclarationItsImageParameter imageParameter) {

    // ITS resources are addressed by design id and location only, with no text direction and no
    // design part.
    return persistencyManager.getMimeResource(IImagePersistencyManager.ITS_SERVER_TYPE, null, designInfo.getId(), null, imageParameter
        .getImageLocation());
  }

  /**
   * Puts a portal mime resource according to the passed parameter.
   * 
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param textDirection
   *          the portal text direction
   * @param imageResource
   *          the mime resource as serialized IPortalMimeObject
   * @throws CannotPersistItemException
   *           if the specified mime resource cannot be persisted
   */
  private void putPortalMimeResource(IPortalDesignInfo designInfo,
                                     final TextDirection textDirection,
                                     final IPortalCssDeclarationPortalImageParameter imageParameter,
                                     final InputStream imageResource,
                                     boolean preview) throws CannotPersistItemException {

    // The preview flag is passed through unchanged to the persistency manager.
    persistencyManager.putMimeResource(IImagePersistencyManager.PORTAL_SERVER_TYPE, textDirection, designInfo.getId(),
        getDesignpartId(imageParameter), imageParameter.getImageLocation(), imageResource, preview);
  }

  /**
   * Puts an ITS mime resource according to the passed parameter.
   * 
   * @param designInfo
   *          the design info
   * @param imageParameter
   *          the parameter the mime resource referenced by
   * @param imageResource
   *          the mime resource as serialized IPortalMimeObject
   * @throws CannotPersistItemException
   *           if the specified mime resource cannot be persisted
   */
  private void putItsMimeResource(IPortalDesignInfo designInfo,
                                  final IPortalCssDeclarationItsImageParameter imageParameter,
                                  final InputStream imageResource,
                                  boolean preview) throws CannotPersistItemException {

    // Stored without text direction or design part, matching the lookup in getItsMimeResource.
    persistencyManager.putMimeResource(IImagePersistencyManager.ITS_SERVER_TYPE, null, designInfo.getId(), null, imageParameter
        .getImageLocation(), imageResource, preview);
  }

  /**
   * Determines the image resource area based on the designpart id of the given image parameter.
   * 
   * @param imageParameter
   *          the image parameter to retreive the image area from
   * @return the image area
   */
  private String getDesignpartId(final IPortalCssDeclarationPortalImageParameter imageParameter) {

    // get designpart info
    IPortalDesignPartInfo designpartInfo = imageParameter.getDesignpartInfo();

    // determine image area according to designpart
    String designpartId = ImageManager.SAP_COMMON_IMAGE_AREA;
    // Without a design part the image is looked up in the common area.
    if (designpartInfo != null) {
      designpartId = designpartInfo.getId();
    }

    return designpartId;
  }

}

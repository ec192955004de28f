package com.sap.portal.directory;

/**
 * Interface Constants. This interface defines constants for aspects and control
 * data.
 */
public interface Constants
{
    /** Requested aspect. */
    String REQUESTED_ASPECT = "com.sap.portal.jndi.requested_aspect";

    /** Runtime aspect. */
    String ASPECT_RUNTIME = "com.sap.portal.jndi.Runtime";

    /** Navigation aspect. */
    String ASPECT_NAVIGATION = "com.sap.portal.jndi.Navigation";

    /** Directory Operations aspect. */
    String ASPECT_DIROPERATIONS = "com.sap.portal.jndi.DirOperations";

    /** search aspect. */
    String ASPECT_SEARCH = "com.sap.portal.jndi.Search";

    /** landscape_access aspect. */
    String ASPECT_LANDSCAPE_ACCESS = "com.sap.portal.jndi.Landscape_Access";

    /** used to apply a context wrapper that has the same aspect */
    String APPLY_ASPECT_TO_CONTEXTS =
            "com.sap.portal.jndi.ApplyAspectsToContext";

}

package com.torberel.portal.security.usermanagement;

import java.util.Properties;

/**
 * A way to log in on a request, set up from the user management's settings.
 */
public interface IInitialLogin {
    /**
     * The settings arrive as one Properties object, so every setting this login needs must come
     * from its keys.
     */
    public void initialize(Properties props);
}

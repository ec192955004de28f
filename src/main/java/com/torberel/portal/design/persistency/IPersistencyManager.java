/*
 * Common base of the manager interfaces in this package: a read-only flag, cache clearing for one
 * design, and the base directory of the preferred server type.
 */
package com.torberel.portal.design.persistency;

import java.io.File;

public interface IPersistencyManager {

    public void setReadonly(boolean readonly);
    public boolean getReadonly();
    public void clearCache(String designId);
    public File getPreferredServerTypeBaseDir();

}

/*
 * Stand-in for the application server's content deployment service: the item to deploy, a component's
 * archive files and its properties (application_name, provider_name).
 */
package com.sap.engine.services.content.handler.api;

import java.io.File;
import java.util.Properties;

public class ContentDeployItem {

    private final String componentName;
    private final Properties properties;
    private final File[] archiveFiles;

    public ContentDeployItem(String componentName, Properties properties, File[] archiveFiles) {
        this.componentName = componentName;
        this.properties = properties;
        this.archiveFiles = archiveFiles;
    }

    public String getComponentName() {
        return componentName;
    }

    public Properties getProperties() {
        return properties;
    }

    public File[] getArchiveFiles() {
        return archiveFiles;
    }
}

/*
 * Holds the logger ids as string constants; LogManager.getKnownLoggers reads every field declared
 * here by reflection and returns their values, so any field added here shows up in that list.
 */
package com.torberel.portal.design.log;

public interface ILoggers {

    /**
     * In selected mode an id gets a real logger only when it is named in the selectedLoggers
     * configuration entry, so these values are the names to list there; any other id is answered
     * with the do-nothing null logger.
     */
    String  GENERATOR_LOGGER =  "generatorLogger";
	String  CSS_FILE_GENERATOR_LOGGER =  "cssFileGeneratorLogger";
	String  JAVA_SCRIPT_FILE_GENERATOR_LOGGER =  "javaScriptFileGeneratorLogger";
	String  DESIGN_DEFINITION_GENERATOR_LOGGER =  "designDefinitionFileGeneratorLogger";
	String  DESIGN_FILE_GENERATOR_LOGGER =  "designFileGeneratorLogger";
	String  DESIGN_INFO_FILE_GENERATOR_LOGGER =  "designInfoFileGeneratorLogger";
	String  RESOURCE_PROCESSOR_LOGGER =  "resourceProcessorLogger";
	String  IMAGE_MANAGER_LOGGER =  "imageManagerLogger";
	String  OUTPUT_MANAGER_LOGGER =  "outputManagerLogger";
	String  PERSISTENCY_LOGGER =  "persistencyLogger";
	String  INITIALIZATION_LOGGER =  "initializationLogger";
	String  DESIGN_PART_MARSHALLER_LOGGER =  "designPartMarshallerLogger";
	String  DESIGN_MARSHALLER_LOGGER =  "designMarshallerLogger";
	String  DESIGN_PARAMETER_POOL_MARSHALLER_LOGGER =  "designParameterPoolMarshallerLogger";
	String  DESIGN_VALUE_POOL_MARSHALLER_LOGGER =  "designValuePoolMarshallerLogger";
	String  DESIGN_MANAGER_LOGGER =  "designManagerLogger";
	String  DESIGN_PART_MANAGER_LOGGER =  "designPartManagerLogger";
	String  NOTIFICATION_LOGGER =  "notificationLogger";
	String  DESIGN_SERVICE_LOGGER =  "designServiceLogger";
	String  PARAMETER_CONTAINER_LOGGER =  "parameterContainerLogger";
	String  PARAMETERPOOL_LOGGER = "parameterPoolLogger";
	String  JNDI_LAYER_LOGGER = "jndiLayerLogger";
	String  DATA_MANAGER_LOGGER = "dataManagerLogger";
    String  UPGRADE_LOGGER = "upgradeLogger";
    String IMPORT_EXPORT_LOGGER = "importExportLogger";
    String IMAGE_AVAILABILITY_LOGGER = "imageAvailabilityLogger";
}

/*
 * Collects the keys of generator configuration entries as shared string constants; the interface
 * declares no methods and only holds these names.
 */
package com.torberel.portal.design.generator;

interface IConfigFileEntries {

  String OUTPUT_MANAGER = "outputManager";
  String DEBUG_MODE = "debugMode";
  String DEFAULT_DESIGN = "defaultDesign";
  String PREPARE_STYLESHEET_COMMAND = "prepareStyleSheetCommand";
  String STYLE_ARRAY = "styleArrayName";
  String STYLE_SHEET_SERIALIZER = "styleSheetSerializer";
  String LOGGING_DISABLED = "loggingDisabled";
  String GENERATE_ASYNCHON = "generateAsychron";
  String ENCODING = "encoding";

}

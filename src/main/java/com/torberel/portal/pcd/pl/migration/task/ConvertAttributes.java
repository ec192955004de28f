/*
 * Combines five attribute conversion tasks into one multi-task, adding them in the order their
 * constructors are called below.
 */
package com.torberel.portal.pcd.pl.migration.task;

public class ConvertAttributes extends MigrationMultiTask {
  public ConvertAttributes() {
    addTask(new ConvertNonStringNonTextAttrs());
    addTask(new ConvertStringAndTextAttrs());
    addTask(new ConvertAttrs1Table());
    addTask(new ConvertUnitAttributes());
    addTask(new ConvertAttrsSemantically());
  }
}

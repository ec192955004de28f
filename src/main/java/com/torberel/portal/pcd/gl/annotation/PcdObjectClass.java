package com.torberel.portal.pcd.gl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the PCD object class under which objects of the annotated class are stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PcdObjectClass {

  /**
   * Kept at runtime so the object class name can be read by reflection from the annotated type.
   */
  String value();
}

/*
 * Exception type for generator code that passes an optional message and cause on to
 * DesignException through its three package-private constructors.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.DesignException;

/**
 * Exception to be used by generators
 */
class GeneratorException extends DesignException {

  GeneratorException() {
  }

  GeneratorException(String message) {
    super(message);
  }

  GeneratorException(String message, Exception cause) {
    super(message, cause);
  }
}

/*
 * Checked exception with no fields and no constructors of its own.
 */
package com.torberel.portal.design.generator;

class BaseDirNotFoundExceptionI extends Exception {
}

package com.torberel.portal.prt.test;

/**
 * A component that the test launcher can run.
 */
public interface ITestable {
}

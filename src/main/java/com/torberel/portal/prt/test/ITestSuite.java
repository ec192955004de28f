package com.torberel.portal.prt.test;

/**
 * A named group of tests.
 */
public interface ITestSuite {
}

package com.torberel.portal.prt.test;

/**
 * Collects the outcome of a test run.
 */
public interface ITestResult {
}

package com.torberel.portal.prt.test;

/**
 * Runs test suites.
 */
public interface ITestLauncher {
}

package com.torberel.portal.prt.test;

/**
 * Creates the test objects; registered as "ITestFactory" in the AbstractFactoryManager.
 */
public interface ITestFactory {
	ITestLauncher newTestLauncher();

	ITestSuite newTestSuite(String name);

	ITestResult newTestResult();
}

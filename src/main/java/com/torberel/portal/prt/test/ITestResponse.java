/*
 * Declares where a test reports its outcome: assertions, verifications with an optional exception
 * or method name, log lines and timings. Every call carries a message and sSelfDesc, a description
 * of the caller.
 */
package com.torberel.portal.prt.test;

public interface ITestResponse  {
	void assertTrue(boolean bResult,
			                          String message,
			                          String sSelfDesc);

	void verify(boolean bResult, String message,
												Exception e,
												String sSelfDesc);

	void verify(boolean bResult, String message, String sSelfDesc);

	void log(String message, String sSelfDesc);

	void timing(long nTime,
			              String message,
			              String sSelfDesc);

	void verifyMethod(String sMethod,
													 boolean bResult,
													 String message,
													 String sSelfDesc,
													 Exception e);

	void verifyMethod(String sMethod,
													 boolean bResult,
													 String message,
													 String sSelfDesc);

}

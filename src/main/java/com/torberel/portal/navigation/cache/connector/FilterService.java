package com.torberel.portal.navigation.cache.connector;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

import java.lang.reflect.Method;

public class FilterService {
	private static PPLogger logger = new PPLogger("/Server",
			"com.sap.portal.navigation.cache");

	// regular expression filter for get friendly representation
	String filterExpression = null;

	private Object patternObj = null;

	//	 handles for regular expression search
	private static Class patternClass = null;
	private static Method compileMethod = null;
	private static Method matcherMethod = null;
	private static Method matchesMethod = null;

	static {
		try {
			String className = "java.util.regex.Pattern";
			patternClass = Class.forName(className);
			Class[] methodArgsClass = {String.class, int.class};
			compileMethod = patternClass.getMethod("compile", methodArgsClass);
			methodArgsClass = new Class[] {Class.forName("java.lang.CharSequence")};
			matcherMethod = patternClass.getMethod("matcher", methodArgsClass);
			className = "java.util.regex.Matcher";
			patternClass = Class.forName(className);
			methodArgsClass = new Class[] {};
			matchesMethod = patternClass.getMethod("matches", methodArgsClass);
		} catch (Exception e) {
			logger.traceThrowableT(TracingConsts.DEBUG,
					"static initialization of regular expressions search failed.", e);
		}
	}

	public FilterService(String filterExpression) {
		this.filterExpression = finetuneExpression(filterExpression);
	}

	public boolean matches(String expression) {
		boolean result = false;
		try {
			// flags: CASE_INSENSITIVE | MULTILINE | DOTALL
			Object[] methodArgs = new Object[] {filterExpression, new Integer(42)};
			// The pattern is compiled once per instance and then reused. This lazy caching is
			// unsynchronized.
			if (patternObj == null) {
				patternObj = compileMethod.invoke(patternClass, methodArgs);
			}
			methodArgs = new Object[] {expression};
			Object matcherObj = matcherMethod.invoke(patternObj, methodArgs);
			methodArgs = new Object[] {};
			// Matcher.matches requires the whole input to match, not just a substring.
			Object resultObj = matchesMethod.invoke(matcherObj, methodArgs);
			result = ((Boolean) resultObj).booleanValue();
		} catch (Exception e) {
			logger.traceThrowableT(TracingConsts.DEBUG, "matches failed. objectRep:"
					+ expression + ", filter:" + filterExpression, e);
			result = false;
		}
		return result;
	}

	/**
	 * This method tune the regular expression. If it starts with * or has * and it is not
	 * preceded by a dot then it appends a dot before * so it will be according to
	 * regular expression format
	 */
	private String finetuneExpression(String regularExpression) {

		int index = -1;
		int currentLocation = 0;

		// Example: "*ab*" becomes ".*ab.*", while an existing ".*" is left as is. A null argument
		// throws NullPointerException.
		while ((index = regularExpression.indexOf("*", currentLocation)) > -1) {
			// found * in regular expression
			if (index == 0) { // if * located at beginning of expr --> * -> .*
				// it is equal to .* in regulat expression format
				regularExpression = "." + regularExpression;
				// Skips past the inserted ".*" so the same star is not processed again.
				currentLocation = currentLocation + 2;
			} else if (regularExpression.charAt(index - 1) != '.') {
				regularExpression = regularExpression.substring(0, index) + '.'
						+ regularExpression.substring(index);
				currentLocation = currentLocation + 2;
			} else {
				currentLocation++;
			}
		}
		return regularExpression;
	}
}

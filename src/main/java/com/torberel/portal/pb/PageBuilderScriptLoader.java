/*
 * Emits JavaScript for page components either immediately or deferred, depending on the profile's
 * optimization level. When that level is set and at least the required value, script tags collect
 * in two StringBuilders stored as request values: one of external script tags and one single open
 * inline script block. Otherwise the script goes straight into the response.
 * writeInlineAndExteranlScripts writes both buffers, external first, and resets each to a shared
 * empty sentinel, so within this class deferred scripts reach the output only if it runs after the
 * loads.
 */
package com.torberel.portal.pb;

import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.resource.IResource;

public class PageBuilderScriptLoader
{
	private static final String PAGE_BUILDER_SCRIPT_LOADER_INLINE_SCRIPTS = "pb_inline_scripts";

	private static final String PAGE_BUILDER_SCRIPT_LOADER_EXTERNAL_SCRIPTS = "pb_external_scripts";

	/**
	 * Sentinel marking a flushed or unused buffer. StringBuilder does not override equals, so the
	 * equals checks below are identity tests against this object, not content comparisons; this
	 * class never appends to it.
	 */
	private static final StringBuilder EMPTY_SCRIPTS_VALUE = new StringBuilder("");

	public static void writeInlineAndExteranlScripts(IPortalComponentRequest a_request, IPortalComponentResponse a_response)
	{
		// Locking the request serializes this read-and-reset with the two add methods, which lock
		// the same object.
		synchronized (a_request)
		{
			StringBuilder extScrptToWrite = (StringBuilder) a_request.getValue(PAGE_BUILDER_SCRIPT_LOADER_EXTERNAL_SCRIPTS);
			if (extScrptToWrite != null && !extScrptToWrite.equals(EMPTY_SCRIPTS_VALUE))
			{
				a_response.write(extScrptToWrite.toString());
				a_request.putValue(PAGE_BUILDER_SCRIPT_LOADER_EXTERNAL_SCRIPTS, EMPTY_SCRIPTS_VALUE);
			}
			StringBuilder inlineScrptToWrite = (StringBuilder) a_request.getValue(PAGE_BUILDER_SCRIPT_LOADER_INLINE_SCRIPTS);
			if (inlineScrptToWrite != null && !inlineScrptToWrite.equals(EMPTY_SCRIPTS_VALUE))
			{
				// addInlineScript opened the block with a script tag, so the closing tag is added
				// only here, at flush time.
				inlineScrptToWrite.append("</script>");
				a_response.write(inlineScrptToWrite.toString());
				a_request.putValue(PAGE_BUILDER_SCRIPT_LOADER_INLINE_SCRIPTS, EMPTY_SCRIPTS_VALUE);
			}
		}
	}

	private static void addInlineScript(StringBuilder a_inlineScripts, IPortalComponentRequest a_request)
	{
		synchronized (a_request)
		{
			StringBuilder prevScripts = (StringBuilder) a_request.getValue(PAGE_BUILDER_SCRIPT_LOADER_INLINE_SCRIPTS);
			// A fresh block starts with the opening tag; later calls append to that same open
			// block until the next flush.
			if (prevScripts == null || prevScripts.equals(EMPTY_SCRIPTS_VALUE))
			{
				prevScripts = new StringBuilder();
				prevScripts.append("<script type=\"text/javascript\">");
			}
			prevScripts.append(a_inlineScripts);
			a_request.putValue(PAGE_BUILDER_SCRIPT_LOADER_INLINE_SCRIPTS, prevScripts);
		}
	}

	private static void addExternalscript(String a_resName, IPortalComponentRequest a_request)
	{
		synchronized (a_request)
		{
			StringBuilder prevScripts = (StringBuilder) a_request.getValue(PAGE_BUILDER_SCRIPT_LOADER_EXTERNAL_SCRIPTS);
			if (prevScripts == null || prevScripts.equals(EMPTY_SCRIPTS_VALUE))
			{
				prevScripts = new StringBuilder();
			}
			IResource resExternalScript = a_request.getResource("script", a_resName);
			prevScripts.append("<script type=\"text/javascript\"src=\"");
			prevScripts.append(resExternalScript.getResourceInformation().getURL(a_request));
			prevScripts.append("\"></script>");
			a_request.putValue(PAGE_BUILDER_SCRIPT_LOADER_EXTERNAL_SCRIPTS, prevScripts);
		}
	}

	public static void loadExternalScriptByOptimizationLevel(String a_scriptRes, IPortalComponentRequest a_request, IPortalComponentResponse a_response, int levelRequired)
	{
		// Any afpDebugMode parameter selects the .org.js file. Example: "pb/x" becomes
		// "pb/x.org.js" in debug mode, otherwise "pb/x.js".
		boolean debugMode = a_request.getParameter("afpDebugMode") != null;
		String scriptSuffix = (debugMode) ? ".org.js" : ".js";
		a_scriptRes += scriptSuffix;
		IPortalComponentProfile profile = a_request.getComponentContext().getProfile();
		String pageOptimizationLevel = profile.getProperty("com.sap.portal.page.builder.optimization.level");
		// A missing property means an immediate include; a non-numeric one makes parseInt throw
		// NumberFormatException. Example: level "2" with levelRequired 1 defers the script, with
		// levelRequired 3 includes it now.
		if (pageOptimizationLevel != null && Integer.parseInt(pageOptimizationLevel) >= levelRequired)
		{
			addExternalscript(a_scriptRes, a_request);
		}
		else
		{
			IResource resExternalScript = a_request.getResource("script", a_scriptRes);
			a_response.include(a_request, resExternalScript);

		}
	}

	public static void loadInlineScriptByOptimizationLevel(StringBuilder aInlineScript, IPortalComponentRequest a_request, IPortalComponentResponse a_response, int aLevelRequired)
	{
		IPortalComponentProfile profile = a_request.getComponentContext().getProfile();
		String pageOptimizationLevel = profile.getProperty("com.sap.portal.page.builder.optimization.level");
		if (pageOptimizationLevel != null && Integer.parseInt(pageOptimizationLevel) >= aLevelRequired)
		{
			addInlineScript(aInlineScript, a_request);
		}
		else
		{
			// The immediate path wraps each script in its own tag pair; the deferred path shares
			// one block.
			a_response.write("\n<script type=\"text/javascript\">" + aInlineScript.toString() + "</script>\n");
		}
	}
}

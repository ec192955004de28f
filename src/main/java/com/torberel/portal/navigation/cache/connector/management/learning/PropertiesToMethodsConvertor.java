/*
 * Reads one property of a navigation node, chosen by a property identifier string, by calling the
 * matching getter and throwing the returned value away. Each of the two static callMethod
 * overloads holds the same if-else chain over fixed identifiers: some identifiers map to dedicated
 * getters, a few read named attributes, and any other identifier is read as an attribute of that
 * name. Failures never reach the caller as exceptions; they are written to the shared trace
 * location at DEBUG severity. The class keeps no state apart from that logger, so calls can come
 * in any order.
 */
package com.torberel.portal.navigation.cache.connector.management.learning;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.navigation.AbstractNavigationConnectorNode;
import com.torberel.portal.navigation.INavigationNode;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.directory.NoSuchAttributeException;

/**
 * Holds only static members; each call works solely on the node, identifier and locale list it is
 * handed.
 */
public class PropertiesToMethodsConvertor
{
	/**
	 * Every failure trace from both overloads goes through this single static location at DEBUG
	 * severity, so the traces only appear when that level is enabled for it.
	 */
	private static Location logger = Location.getLocation(PropertiesToMethodsConvertor.class.getName());

	/**
	 * The constructor is private, so the class cannot be instantiated and is used only through its
	 * static methods.
	 */
	private PropertiesToMethodsConvertor() {
		//do nothing
	}

	/**
	 * Invokes the getter named by getterId on an INavigationNode and discards what it returns. The
	 * identifier is compared with equals, so matching is exact and case-sensitive. For example,
	 * "com.sap.portal.navigation.node.title" with a lower-case t misses the Title branch and ends
	 * in the final else, where it is read as an attribute of that name. Locales are used only by
	 * the Title and Description branches.
	 */
	public static void callMethod(String getterId, INavigationNode node, String conntecotrNodeName, List<Locale> defaultLocales)
	{
		// This outer try catches any Exception the branches do not handle, so the method never
		// throws one to its caller. A null getterId, for instance, fails on the first equals and
		// is traced as "Failed to find attribute  null".
		try
		{


			if (getterId.equals("com.sap.portal.navigation.node.isLaunchable"))
			{
				node.isLaunchable();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.launchURL"))
			{
				node.getLaunchURL();
			}
			else if (getterId.equals("com.sap.portal.navigation.ShowAddToFavorites"))
			{
				// Reads the ShowAddToFavorites value through the generic attribute lookup rather
				// than a dedicated getter. A NoSuchAttributeException is traced and the method
				// returns normally.
				try
				{
					@SuppressWarnings("unused")
					Object addtofavoritesAttriboute = node.getAttributeValue("com.sap.portal.navigation.ShowAddToFavorites");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute ShowAddToFavorites ", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.showType"))
			{
				// The window getters below are called only when the show type is non-zero. With a
				// show type of 0 the branch ends after this single call.
				int showtype = node.getShowType();
				if (showtype != 0)
				{
					// Each window getter has its own try, so an UnsupportedOperationException from
					// getWindowName is traced and the height, width and WinFeatures reads still
					// run. Any other exception from one of them goes to the outer catch, and the
					// remaining reads are skipped.
					try
					{
						@SuppressWarnings("unused")
						String windowName = node.getWindowName();
					}
					catch (UnsupportedOperationException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get window name", e);
					}
					try
					{
						@SuppressWarnings("unused")
						int winow_height = node.getExtWindowHeight();
					}
					catch (UnsupportedOperationException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get window parameter getExtWindowHeight", e);
					}
					try
					{
						@SuppressWarnings("unused")
						int window_width = node.getExtWindowWidth();
					}
					catch (UnsupportedOperationException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get window parameter getExtWindowWidth", e);
					}

					// WinFeatures is read under a com.torberel prefix, unlike the com.sap
					// identifiers that select the branches, so the name passed here does not come
					// from getterId.
					try
					{
						@SuppressWarnings("unused")
						Object windowFeatures = node.getAttributeValue("com.torberel.portal.navigation.WinFeatures");
					}
					catch (NoSuchAttributeException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute WinFeatures ", e);
					}
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.sortPriority"))
			{
				node.getPriority();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.visualizationType"))
			{
				node.getVisualizationType();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.DragRelate"))
			{
				node.getDragRelate();
			}

			else if (getterId.equals("com.sap.portal.navigation.node.isMergible"))
			{
				node.isMergible();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.mergeID"))
			{
				// On this interface the merge ID, drag-and-drop script, script ID and PRT event
				// getters take no arguments. An unsupported operation is traced and not rethrown.
				try
				{ // merge ID
					@SuppressWarnings("unused")
					String mergeID = node.getMergeID();
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get merge ID parameter", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.jScript") )
			{
				try
				{ // js
					@SuppressWarnings("unused")
					String jScript = node.getDropJScript();
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get JScript parameters", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.jScriptID") )
			{
				try
				{ // jScriptID
					@SuppressWarnings("unused")
					String jId = node.getDropJScriptId();
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get JScript parameters", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.prtEvent"))
			{
				try
				{ // prtEvent
					@SuppressWarnings("unused")
					String prtEvet = node.getDropPRTEvent();
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get PRTEvent parameters", e);
				}

			}

			else if (getterId.equals("com.sap.portal.navigation.node.Title"))
			{
				// Title is read once for each locale, in list order. With two locales the getter
				// runs twice, and with an empty list it never runs. A null list throws a
				// NullPointerException, which the outer catch traces.
				Iterator<Locale> localesIter = defaultLocales.iterator();
				while (localesIter.hasNext())
				{
					Locale locale = localesIter.next();
					node.getTitle(locale);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.Description"))
			{
				// Description follows the same per-locale loop as Title, with the same empty and
				// null list behaviour.
				Iterator<Locale> localesIter = defaultLocales.iterator();
				while (localesIter.hasNext())
				{
					Locale locale = localesIter.next();
					node.getDescription(locale);
				}
			}

			else if (getterId.equals("com.sap.portal.navigation.externalConnectorKey"))
			{
				// The external connector key, invisible flag and merge priority are read through
				// getAttributeValue with the same fixed name that selected the branch. Only
				// NoSuchAttributeException is caught here; other failures go to the outer catch.
				try
				{
					@SuppressWarnings("unused")
					Object attributeValue = node.getAttributeValue("com.sap.portal.navigation.externalConnectorKey");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute com.sap.portal.navigation.externalConnectorKey", e);
				}
			}

			else if (getterId.equals("navigation.attributes.invisible"))
			{
				try
				{
					@SuppressWarnings("unused")
					Object attributeValue = node.getAttributeValue("navigation.attributes.invisible");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  navigation.attributes.invisible", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.MergePriority"))
			{
				try
				{
					@SuppressWarnings("unused")
					Object attributeValue = node.getAttributeValue("com.sap.portal.navigation.MergePriority");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  com.sap.portal.navigation.MergePriority", e);
				}
			}

			else
			{
				// The fallback branch passes the identifier itself as the attribute name, so an
				// identifier that matches none of the branches above is always tried as an
				// attribute. A missing attribute is traced with the identifier appended to the
				// message.
				try { // including User Defined Attributes
					@SuppressWarnings("unused")
					Object attribute = node.getAttributeValue(getterId);
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  " + getterId, e);
				}
			}
		}
		catch (Exception e)
		{
			// Catches everything the inner catches miss, including runtime exceptions from the
			// getters. Errors are not Exceptions and still propagate to the caller.
			logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  " + getterId, e);
		}
	}

	/**
	 * Holds the same identifier chain as the INavigationNode overload, but for an
	 * AbstractNavigationConnectorNode. This overload differs in two places. The launch URL getter
	 * receives the connector node name. The drag-and-drop script, script ID and PRT event are read
	 * by passing the handler name "OnDragEventHandler" instead of through argument-free drop
	 * getters.
	 */
	public static void callMethod(String getterId, AbstractNavigationConnectorNode node, String conntecotrNodeName, List<Locale> defaultLocales)
	{
		// As in the first overload, every Exception is caught and traced, so the caller sees no
		// failure beyond the trace output.
		try
		{

			if (getterId.equals("com.sap.portal.navigation.node.isLaunchable"))
			{
				node.isLaunchable();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.launchURL"))
			{
				// The connector node name matters only in this branch; every other identifier
				// ignores it.
				node.getLaunchURL(conntecotrNodeName);
			}
			else if (getterId.equals("com.sap.portal.navigation.ShowAddToFavorites"))
			{
				try
				{
					@SuppressWarnings("unused")
					Object addtofavoritesAttriboute = node.getAttributeValue("com.sap.portal.navigation.ShowAddToFavorites");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute ShowAddToFavorites ", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.showType"))
			{
				// Follows the same rule as the interface overload. The four window reads happen
				// only for a non-zero show type, and each one recovers from its own
				// UnsupportedOperationException.
				int showtype = node.getShowType();
				if (showtype != 0)
				{
					try
					{
						@SuppressWarnings("unused")
						String windowName = node.getWindowName();
					}
					catch (UnsupportedOperationException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get window name", e);
					}
					try
					{
						@SuppressWarnings("unused")
						int winow_height = node.getExtWindowHeight();
					}
					catch (UnsupportedOperationException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get window parameter getExtWindowHeight", e);
					}
					try
					{
						@SuppressWarnings("unused")
						int window_width = node.getExtWindowWidth();
					}
					catch (UnsupportedOperationException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get window parameter getExtWindowWidth", e);
					}

					try
					{
						@SuppressWarnings("unused")
						Object windowFeatures = node.getAttributeValue("com.torberel.portal.navigation.WinFeatures");
					}
					catch (NoSuchAttributeException e)
					{
						logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute WinFeatures ", e);
					}
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.sortPriority"))
			{
				node.getPriority();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.visualizationType"))
			{
				node.getVisualizationType();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.DragRelate"))
			{
				node.getDragRelate();
			}

			else if (getterId.equals("com.sap.portal.navigation.node.isMergible"))
			{
				node.isMergible();
			}
			else if (getterId.equals("com.sap.portal.navigation.node.mergeID"))
			{
				try
				{ // merge ID
					@SuppressWarnings("unused")
					String mergeID = node.getMergeID();
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get merge ID parameter", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.jScript") )
			{
				// The script, script ID and PRT event branches all pass the same event name, so
				// they read the data registered for the drag event handler only.
				try
				{ // js
					@SuppressWarnings("unused")
					String jScript = node.getJScript("OnDragEventHandler");
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get JScript parameters", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.jScriptID") )
			{
				try
				{ // jScriptID
					@SuppressWarnings("unused")
					String jId = node.getJScriptId("OnDragEventHandler");
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get JScript parameters", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.prtEvent"))
			{
				try
				{ // prtEvent
					@SuppressWarnings("unused")
					String prtEvet = node.getPRTEvent("OnDragEventHandler");
				}
				catch (UnsupportedOperationException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to get PRTEvent parameters", e);
				}

			}

			else if (getterId.equals("com.sap.portal.navigation.node.Title"))
			{
				// Title lookups run once per locale, in list order. An empty list makes no calls,
				// and a null list ends in the outer catch.
				Iterator<Locale> localesIter = defaultLocales.iterator();
				while (localesIter.hasNext())
				{
					Locale locale = localesIter.next();
					node.getTitle(locale);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.node.Description"))
			{
				// Description lookups loop over the same locale list in the same way as Title.
				Iterator<Locale> localesIter = defaultLocales.iterator();
				while (localesIter.hasNext())
				{
					Locale locale = localesIter.next();
					node.getDescription(locale);
				}
			}

			else if (getterId.equals("com.sap.portal.navigation.externalConnectorKey"))
			{
				try
				{
					@SuppressWarnings("unused")
					Object attributeValue = node.getAttributeValue("com.sap.portal.navigation.externalConnectorKey");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute com.sap.portal.navigation.externalConnectorKey", e);
				}
			}

			else if (getterId.equals("navigation.attributes.invisible"))
			{
				try
				{
					@SuppressWarnings("unused")
					Object attributeValue = node.getAttributeValue("navigation.attributes.invisible");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  navigation.attributes.invisible", e);
				}
			}
			else if (getterId.equals("com.sap.portal.navigation.MergePriority"))
			{
				try
				{
					@SuppressWarnings("unused")
					Object attributeValue = node.getAttributeValue("com.sap.portal.navigation.MergePriority");
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  com.sap.portal.navigation.MergePriority", e);
				}
			}

			else
			{
				// An unmatched identifier, including one for a user-defined attribute, is read as
				// an attribute of the same name. When it is absent, the trace names the
				// identifier.
				try { // including User Defined Attributes
					@SuppressWarnings("unused")
					Object attribute = node.getAttributeValue(getterId);
				}
				catch (NoSuchAttributeException e)
				{
					logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  " + getterId, e);
				}
			}
		}
		catch (Exception e)
		{
			// This final catch logs with the same message text as the attribute lookups, so a
			// failure raised from a dedicated getter is traced under that text too.
			logger.traceThrowableT(Severity.DEBUG, "CacheNavigationConnectorNode.extractConnectorNodeDataToMemory", "Failed to find attribute  " + getterId, e);
		}
	}
}

/*
 * Writes a report on one PCD object, named by the URL in the first parameter, to TestLogger. It
 * looks the object up from the initial PCD context and logs each attribute with its value by type,
 * then the where-used list, and last a section chosen by the object's unit role: the content of a
 * unit it roots, the unit it belongs to, or its direct children. The report goes only to the log;
 * the returned list holds at most the missing-parameter message.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.gl.ILocaleTextPair;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.pcd.pl.PcdName;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * This class implements a handler for a given command object
 */
public class ObjectDetails implements CommandExecutable {

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable#execute(com.torberel.portal.pcd.admintools.standalone.console.Command)
	 */
	public List<String> execute(Command aCommandObject) {
		List<String> result = new ArrayList<String>();
		TestLogger log = TestLogger.getInstance();

		String parm1 = aCommandObject.getParameter(0);
		// An empty string counts as missing, so no lookup runs with an empty URL.
		if ((parm1==null)||(parm1.length()<1)) {
			result.add("No parameter specified. Please put a PCD Url as parameter.");
			return result;
		}
		else {
			IPcdContext iCtx = null;
			try {
				iCtx = Init.getInstance().getInitialPcdContext(null);
				iCtx.addToEnvironment(javax.naming.Context.OBJECT_FACTORIES, "__IPcdContext__");

			}
			catch (NamingException e1) {
				TestLogger.getInstance().severe("There was a NamingException while getting the InitialContext of PCD",e1);
				// When no initial context can be obtained the command returns null rather than a
				// list, which callers must handle.
				return null;
			}	
				try {
					IPcdContext reqCtx = (IPcdContext) iCtx.lookup(parm1);
					// Ids come from the object's own attributes (empty name); the attribute set is
					// fetched again for each id.
					NamingEnumeration attsKeys = reqCtx.getAttributes("").getIDs();
					while (attsKeys.hasMore()) {
						String attKey = (String)attsKeys.next();
						log.writeln("AttributeKey: "+attKey);
						IPcdAttribute att =(IPcdAttribute) reqCtx.getAttributes("").get(attKey);
						// Only the listed types print a value; an attribute of any other type is
						// logged by key alone. TEXT attributes print one line per locale with its
						// display name.
						if (att.getType() == PcdAttributeValueType.STRING) {
							String val = (String)att.get();
							log.writeln("           Value: "+val);
						}
						if (att.getType() == PcdAttributeValueType.BINARY_STREAM) {
							log.writeln("           Value: <Binary Stream>");
						}
						if (att.getType() == PcdAttributeValueType.LONG) {
							String val = String.valueOf(att.getLong());
							log.writeln("           Value: "+val);
						}
						if (att.getType() == PcdAttributeValueType.INTEGER) {
							String val = String.valueOf(att.getInt());
							log.writeln("           Value: "+val);
						}
						if (att.getType() == PcdAttributeValueType.BOOLEAN) {
							String val = String.valueOf(att.getBoolean());
							log.writeln("           Value: "+val);
						}
						if (att.getType() == PcdAttributeValueType.DOUBLE) {
							String val = String.valueOf(att.getDouble());
							log.writeln("           Value: "+val);
						}
						if (att.getType() == PcdAttributeValueType.TEXT) {
							NamingEnumeration neAll = att.getAll();
							log.writeln("           Values: ");
							while (neAll.hasMore()){
								ILocaleTextPair iltp = (ILocaleTextPair)neAll.next();
								log.writeln("                   Locale: "+iltp.getLocale().getDisplayName()+" - Value: "+iltp.getText());
								
							}
						}
					}
					log.writeln("");
					NamingEnumeration wul = reqCtx.getWhereUsedList(new PcdName());
					log.writeln("");
					log.writeln("WhereUsed Analysis");
					log.writeln("");
					while (wul.hasMore()) {
						SearchResult wu = (SearchResult)wul.next();
						// Each where-used result is marked as not relative before its name is
						// logged.
						wu.setRelative(false);
						log.writeln("WhereUsed: "+wu.getName());
					}
					// The branches are exclusive: a unit root dumps every object the search
					// returns, a unit member names its unit, and anything else is listed as a
					// plain context with its direct children and their class names.
					if (reqCtx.isRootOfUnit("")) {
						log.writeln("");
						log.writeln("Content Dump");
						log.writeln("");
						String searchStringRoleInternal = "";
						PcdSearchControls searchControlsUnitInternal = new PcdSearchControls();
						searchControlsUnitInternal.setSearchScope(6);
						NamingEnumeration unitInternalObjects = reqCtx.search("", searchStringRoleInternal, searchControlsUnitInternal);
						while (unitInternalObjects.hasMore()){
							SearchResult intObject = (SearchResult)unitInternalObjects.next();
							String className = intObject.getClassName();
							// A result carrying a context is logged by its namespace name, one
							// without an object by its result name; both are followed by the class
							// name.
							IPcdContext intObjectInstance = (IPcdContext)intObject.getObject();
							if (intObjectInstance!=null) {
								String url = intObjectInstance.getNameInNamespace();
								log.writeln(url+";"+className);
							}
							else {
								intObject.setRelative(false);
								log.writeln(intObject.getName()+";"+className);
							}
						}
					}
					else if (reqCtx.isPartOfUnit("")) {

						log.writeln("");
						log.writeln("This object is part of unit: "+reqCtx.getUnit("").getNameInNamespace());
						log.writeln("");
					}
					else if ((!reqCtx.isPartOfUnit(""))&&(!reqCtx.isRootOfUnit(""))) {

						log.writeln("");
						log.writeln("This object is a context object");
						log.writeln("");
						log.writeln("Direct children of this object");
						log.writeln("");
						NamingEnumeration ne = reqCtx.list("");
						while (ne.hasMore()){
							NameClassPair ncp = (NameClassPair)ne.next();
							log.writeln("   ["+ncp.getClassName()+"] "+ncp.getName());
						}
						
					}
				}
				catch (NamingException e) {
					// A naming failure stops the report where it is; the error is logged and the
					// empty result is still returned.
					log.severe("A NamingException occured",e);
				}
				return result;
			}
		
	}

}

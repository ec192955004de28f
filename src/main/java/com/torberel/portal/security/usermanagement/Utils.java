package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.ume.PopulateAttributes;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.Vector;

/**
 * Utility Class which offers a lot of Utils methods
 * 
 */
public class Utils {

	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/Utils.java#2 $ from $DateTime: 2010/05/18 16:08:42 $ ($Change: 25310 $)";

	public static final String DN_NAMESPACE = "com.sap.security.core.bridge";

	public static final String DN_ATTRIBUTENAME = "dn";

	private String nameOfEveryone;

	private String nameOfAnonymousGroup;

	private String nameOfAuthGroup;

	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Resolves the unique names of the three built-in groups once; if a lookup fails the trace
	 * logs it and the remaining names stay null, so later comparisons against them never match.
	 */
	public Utils() {
		nameOfEveryone = null;
		nameOfAnonymousGroup = null;
		nameOfAuthGroup = null;
		IGroupFactory gFactory = UMFactory.getGroupFactory();
		try {
			synchronized (this) {
				nameOfEveryone = gFactory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")
						.getUniqueName();
				nameOfAnonymousGroup = gFactory.getGroup(
						"GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users").getUniqueName();
				nameOfAuthGroup = gFactory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS")
						.getUniqueName();
			}
		} catch (UMException ex) {
		    mTrace.infoT("Utils", ex);
		}
	}

	/**
	 * Base64 encode a byte array and return the BASE64 encoded String.
	 */
	public String encode(byte[] buf) {
		return new String(encodeAsArray(buf));
	}

	private char[] encodeAsArray(byte[] buf) {
		// Output length is rounded up to whole 4-char groups, e.g. 4 bytes give ((4+2)/3)*4 = 8
		// chars, the last group padded with '='.
		char[] out = new char[((buf.length + 2) / 3) * 4];

		// 3 bytes encode to 4 chars. Output is always an even multiple of 4
		// characters.
		for (int i = 0, index = 0; i < buf.length; i += 3, index += 4) {
			// quad and trip record whether the 3rd and 2nd bytes of the group exist; a missing
			// byte yields index 64, the '=' pad at the end of b64code.
			boolean quad = false;
			boolean trip = false;

			// Masking with 0xFF stops sign extension of negative bytes, so each byte adds exactly
			// 8 bits to the 24-bit group.
			int val = (0xFF & (int) buf[i]);
			val <<= 8;
			if ((i + 1) < buf.length) {
				val |= (0xFF & (int) buf[i + 1]);
				trip = true;
			}
			// The shift is done even when the 3rd byte is absent, keeping the first byte in bits
			// 16-23 so the four 6-bit slices line up.
			val <<= 8;
			if ((i + 2) < buf.length) {
				val |= (0xFF & (int) buf[i + 2]);
				quad = true;
			}
			// Characters are filled from the end of the group backwards, taking the low 6 bits and
			// then shifting right by 6 each time.
			out[index + 3] = b64code[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = b64code[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = b64code[val & 0x3F];
			val >>= 6;
			out[index + 0] = b64code[val & 0x3F];
		}
		return out;
	}

	/**
	 * 64 alphabet characters followed by '=' at index 64, which the encoder uses for padding.
	 */
	private final static char[] b64code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
			.toCharArray();

	/**
	 * Convert an Iterator to a Vector.
	 * 
	 * @return Vector
	 */
	public Vector convertIteratorToVector(Iterator it) {
		Vector objects = new Vector();
		if (it == null)
			return objects;
		while (it.hasNext()) {
			objects.add(it.next());
		}
		return objects;
	}

	/**
	 * Convert an Iterator to a StringArray.
	 * 
	 * @return String []
	 */
	public String[] convertIteratorToStringArray(Iterator it) {
		Vector v = convertIteratorToVector(it);
		return convertVectorToStringArray(v);
	}

	/**
	 * Convert a Vector into a String Array.
	 * 
	 * @return String []
	 */
	public String[] convertVectorToStringArray(Vector v) {
		// A null vector yields an empty array rather than null; each element must be a String or
		// the cast throws ClassCastException.
		if (v == null) // all null vectors will be converted to an empty String
					   // Array
			return new String[0];
		String[] result = new String[v.size()];
		int vSize = v.size();
		int i = 0;
		for (i = 0; i < vSize; i++) {
			result[i] = (String) v.elementAt(i);
		}
		return result;
	}

	/**
	 * Check if specified Object is contained in the Iterator.
	 * 
	 * @return boolean
	 */
	public boolean iteratorContainsObject(Iterator it, Object obj) {
		// The iterator is consumed up to the first match; a null iterator or a null element throws
		// NullPointerException.
		while (it.hasNext()) {
			if (it.next().equals(obj))
				return true;
		}
		return false;
	}

	/**
	 * If Infotrace is set, the Method writes a TraceMessage It is used for
	 * tracing sucessful UME API calls.
	 * 
	 * 
	 */
	public void traceInfo(String convertFrom, String convertTo,
			int principalType, Throwable ume, String methodName) {
		// The message is only built when info tracing is on, so disabled tracing costs nothing.
		if (mTrace.beInfo()) {
			StringBuffer buf = new StringBuffer().append("convertFrom: \"")
					.append(convertFrom != null ? convertFrom : "").append(
							"\" convertTo: \"").append(
							convertTo != null ? convertTo : "").append(
							"\" PrincipalType: ").append(principalType);
			if (ume != null)
				mTrace.infoT(methodName, buf.toString(), ume);
			else
				mTrace.infoT(methodName, buf.toString());
		}
	}

	/**
	 * It always writes a Trace message. It is used for tracing errors of UME
	 * API calls.
	 * 
	 * 
	 */
	public void traceError(String convertFrom, String convertTo,
			int principalType, Throwable ume, String methodName) {
		// Unlike traceInfo, this builds the message regardless of trace level, but writes it at
		// info level too.
		StringBuffer buf = new StringBuffer()
				.append("convertFrom: \"")
				.append(convertFrom != null ? convertFrom : "")
				.append("\" convertTo: \"")
				.append(convertTo != null ? convertTo : "")
				.append("\" PrincipalType: ").append(principalType);
		if (ume != null)
			mTrace.infoT(methodName, buf.toString(), ume);
		else
			mTrace.infoT(methodName, buf.toString());
	}

	/**
	 * Takes over an Iterator of unique IDs as an IN Parameter and exports an
	 * equivalent String Array with the UniqueNames of the same type. The
	 * principal type selects how the IDs are resolved.
	 * 
	 * @return String []
	 */
	public String[] convertUniqueIDsToUniqueNames(Iterator ids, int principalType) {
		final String METHOD_NAME = "convertUniqueIDsToUniqueNames";
		Vector uniqueNames = new Vector();
		String iterVal = null;
		String un = null;
		// Types 0-3 map to user, group, role and user account; any other value passes the IDs
		// through unchanged.
		switch (principalType) {
		case 0: // user
			while (ids.hasNext()) {
				try {
					iterVal = (String) ids.next();
					un = UMFactory.getUserFactory().getUser(iterVal)
							.getUniqueName();
					uniqueNames.add(un);
				} catch (UMException ume) {
					traceError(iterVal, un, principalType, ume,
							"convertUniqueIDsToUniqueNames");
					throw new RuntimeException(ume.getMessage());
				}
			}
			break;
		case 1: // group
			while (ids.hasNext()) {
				try {
					iterVal = (String) ids.next();
					un = UMFactory.getGroupFactory().getGroup(iterVal)
							.getUniqueName();
					uniqueNames.add(un);
				} catch (UMException ume) {
					traceError(iterVal, un, principalType, ume,
							"convertUniqueIDsToUniqueNames");
					throw new RuntimeException(ume.getMessage());
				}
			}
			break;
		case 2: // role
			while (ids.hasNext()) {
				try {
					iterVal = (String) ids.next();
					un = UMFactory.getRoleFactory().getRole(iterVal)
							.getUniqueName();
					uniqueNames.add(un);
				} catch (UMException ume) {
					traceError(iterVal, un, principalType, ume,
							"convertUniqueIDsToUniqueNames");
					throw new RuntimeException(ume.getMessage());
				}
			}
			break;
		case 3: // user account
			while (ids.hasNext()) {
				try {
					iterVal = (String) ids.next();
					// For type 3 the input is a user account unique ID and the result is the logon
					// uid, not a unique name.
					un = UMFactory.getUserAccountFactory()
							.getUserAccount(iterVal).getLogonUid();
					uniqueNames.add(un);
				} catch (UMException ume) {
					traceError(iterVal, un, principalType, ume,
							"convertUniqueIDsToUniqueNames");
					throw new RuntimeException(ume.getMessage());
				}
			}
			break;
		default: // unknown type: IDs are taken over unchanged
			while (ids.hasNext()) {
				try {
					un = (String) ids.next();
					uniqueNames.add(un);
					traceInfo(iterVal, un, principalType, null,
							"convertUniqueIDsToUniqueNames");
				} catch (UMRuntimeException ume) {
					traceError(iterVal, un, principalType, ume,
							"convertUniqueIDsToUniqueNames");
					throw new RuntimeException(ume.getMessage());
				}
			}
		}
		return (String[]) uniqueNames.toArray(new String[uniqueNames.size()]);
	}

	/**
	 * Takes over a UniqueID of the Principal that is given as an parameter
	 * principalType (see PrincipalType class). Transforms the UniqueID to the
	 * internal used UME format and exports it as return value
	 * 
	 * @return String
	 */
	public String convertPortalIDintoUMEID(String pid, int type) {
		final String METHOD_NAME = "convertPortalIDintoUMEID";
		if (pid == null)
			return null;
		try {
			switch (type) {
			case 0: // user
				return ((IPrincipal) UMFactory.getUserFactory()
						.getUserByLogonID(pid)).getUniqueID();
			case 1: // group
				String id = null;
				// the special groups are mapped to their fixed ids
				if (pid.equalsIgnoreCase("everybody")
						|| pid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")
						|| pid.equalsIgnoreCase(nameOfEveryone)) {
					return "GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE";
				} else if (pid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS")
						|| pid.equalsIgnoreCase(nameOfAuthGroup)) {
					return "GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS";
				} else if (pid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users")
						|| pid.equalsIgnoreCase(nameOfAnonymousGroup)) {
					return "GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users";
				}
				// A group whose dn attribute equals pid takes precedence; otherwise pid is treated
				// as a group unique name.
				id = this.convertDNintoUMEId(pid);
				if (id != null) {
					traceInfo(pid, id, type, null,
							"convertPortalIDintoUMEID");
					return id;
				} else {
					id = pid;
				}
				
				traceInfo(pid, id, type, null, "convertPortalIDintoUMEID");
				// look the group up by its unique name
				return ((IPrincipal) UMFactory.getGroupFactory()
						.getGroupByUniqueName(id)).getUniqueID();
			case 2: // role
				// A role name lacking the PCD tag is first tried with the PCD prefix; only if that
				// lookup fails is the bare name tried.
				if (pid.startsWith(RoleFactory.getEp5PcdTag()))
					return ((IPrincipal) UMFactory.getRoleFactory()
							.getRoleByUniqueName(pid)).getUniqueID();
				else {
					StringBuffer buf = new StringBuffer().append(
							RoleFactory.getEp5PcdPrefix()).append(pid);
					try {
						return ((IPrincipal) UMFactory.getRoleFactory()
								.getRoleByUniqueName(buf.toString()))
								.getUniqueID();
					} catch (UMException ex) {
						traceInfo(pid, buf.toString(), type, ex,
								"convertPortalIDintoUMEID");
					} catch (UMRuntimeException ex) {
						traceInfo(pid, buf.toString(), type, ex,
								"convertPortalIDintoUMEID");
					}
					// the lookup with the prefix failed, so process the
					// original name
					return ((IPrincipal) UMFactory.getRoleFactory()
							.getRoleByUniqueName(pid)).getUniqueID();
				}
			case 3: // user account
				return ((IPrincipal) UMFactory.getUserAccountFactory()
						.getUserAccountByLogonId(pid)).getUniqueID();
			default:
				traceInfo(pid, null, type, null,
						"convertPortalIDintoUMEID");
				return null;
			}
		} catch (UMException ume) {
			traceError(pid, null, type, ume, "convertPortalIDintoUMEID");
			return null;
		}
	}

	/**
	 * Takes over a UME Unique ID and transforms it to a portal specific ID
	 * 
	 * @return String
	 */
	public String convertUMEIDintoPortalID(String umeid) {
		try {
			String princType = UMFactory.getPrincipalFactory().getPrincipalType(
					umeid);
			if (princType.equalsIgnoreCase("IUser")) {
				return convertUMEIDintoPortalID(umeid,
						0);
			} else if (princType.equalsIgnoreCase("IUserAccount")) {
				return convertUMEIDintoPortalID(umeid,
						3);
			} else if (princType.equalsIgnoreCase("IGroup")) {
				return convertUMEIDintoPortalID(umeid,
						1);
			} else if (princType.equalsIgnoreCase("IRole")) {
				return convertUMEIDintoPortalID(umeid,
						2);
			} else {
				// Principal types other than user, account, group and role fall to type 4, which
				// returns null.
				return convertUMEIDintoPortalID(umeid,
						4);
			}
		} catch (UMException ex) {
		    mTrace.infoT("convertUMEIDintoPortalID", umeid, ex);
		}
		return null;
	}

	/**
	 * Takes over a UME Unique ID and transforms it to a portal specific ID
	 * 
	 * @return String
	 */
	public String convertUMEIDintoPortalID(String umeid, int type) {
		final String METHOD_NAME = "convertUMEIDintoPortalID";
		String result = null;

		try {
			switch (type) {
			case 0: // user
				IUserAccountFactory accountFactory = UMFactory.getUserAccountFactory();
				IUserAccount[] accounts = accountFactory
						.getUserAccounts(umeid);
				// A user with several accounts is reported by the logon uid of the first; a user
				// without accounts keeps its UME ID.
				if (accounts.length > 0)
					result = accounts[0].getLogonUid();
				else
					result = umeid;
				traceInfo(umeid, result, type, null,
						"convertUMEIDintoPortalID");
				return result;
			case 1: // group
				// Reverse of the special-group mapping in convertPortalIDintoUMEID: Everyone
				// becomes "everybody", the other two their resolved unique names.
				if (umeid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"))
					return "everybody";
				else if (umeid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS"))
					return nameOfAuthGroup;
				else if (umeid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users"))
					return nameOfAnonymousGroup;
				// The dn attribute must be requested explicitly so the group is loaded with it; if
				// present, its first value is the portal ID.
				PopulateAttributes populateAttributes = new PopulateAttributes();
				populateAttributes.addAttribute(Utils.DN_NAMESPACE,
						Utils.DN_ATTRIBUTENAME);
				IGroup group = UMFactory.getGroupFactory().getGroup(umeid,
						populateAttributes);
				String[] values = ((IPrincipal) group).getAttribute(
						Utils.DN_NAMESPACE, Utils.DN_ATTRIBUTENAME);
				if (values != null && values.length > 0)
					result = values[0];
				else
					result = group.getUniqueName();
				traceInfo(umeid, result, type, null,
						"convertUMEIDintoPortalID");
				return result;
			case 2: // role
				result = UMFactory.getRoleFactory().getRole(umeid)
						.getUniqueName();
				traceInfo(umeid, result, type, null,
						"convertUMEIDintoPortalID");
				return result;
			case 3: // user account
				result = UMFactory.getUserAccountFactory().getUserAccount(
						umeid).getLogonUid();
				traceInfo(umeid, result, type, null,
						"convertUMEIDintoPortalID");
				return result;
			default:
				traceInfo(umeid, result, type, null,
						"convertUMEIDintoPortalID");
				return null;
			}
		} catch (UMException ume) {
			traceError(umeid, result, type, ume, "convertUMEIDintoPortalID");
			return null;
		}
	}

	/**
	 * This method iterates a list of internal unique IDs of groups and returns
	 * an array of unique names of the same groups
	 * 
	 * @param ids
	 * @return String[]
	 */
	public String[] convertUniqueIDsToGroupNames(Iterator ids) {
		Vector names = new Vector();

		while (ids.hasNext()) {
			try {
				String umeGroupId = (String) ids.next();
				// portal groups must be mapped
				if (umeGroupId.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")
						|| umeGroupId.equalsIgnoreCase(nameOfEveryone)) {
					names.add("everybody");
				} else if (umeGroupId.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS")
						|| umeGroupId.equalsIgnoreCase(nameOfAuthGroup)) {
					names.add(nameOfAuthGroup);
				} else if (umeGroupId.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users")
						|| umeGroupId.equalsIgnoreCase(nameOfAnonymousGroup)) {
					names.add(nameOfAnonymousGroup);
				} else {
					PopulateAttributes populateAttributes = new PopulateAttributes();
					populateAttributes.addAttribute(Utils.DN_NAMESPACE,
							Utils.DN_ATTRIBUTENAME);
					IGroup group = UMFactory.getGroupFactory().getGroup(
							umeGroupId, populateAttributes);
					String[] values = ((IPrincipal) group).getAttribute(
							Utils.DN_NAMESPACE, Utils.DN_ATTRIBUTENAME);
					// Unlike convertUMEIDintoPortalID, a group without dn falls back to its unique
					// ID, not its unique name.
					if (values != null && values.length > 0)
						names.add(values[0]);
					else
						names.add(((IPrincipal) group)
								.getUniqueID());
				}
			} catch (UMException ume) {
	            mTrace.infoT("convertUniqueIDsToGroupNames", ume);
				throw new RuntimeException(ume.getMessage());
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * Takes over an LDAP distinguished name as an IN Parameter and exports an
	 * equivalent String which represent the unique name of a group. It returns
	 * null if the name conversion was not successfull
	 * 
	 * @return String
	 */
	public String convertDNintoUniqueName(String dn) {
		final String METHOD_NAME = "convertDNintoUniqueName";
		String name = null;
		// Null input and failed lookups both give null; a non-null dn is first resolved to a UME
		// ID, then to that group's unique name.
		if (dn == null)
			name = null;
		else {
			try {
				name = convertDNintoUMEId(dn);
				if (name != null)
					name = UMFactory.getGroupFactory().getGroup(name)
							.getUniqueName();
			} catch (UMException ex) {
				traceError(dn, name, 1, ex, "convertDNintoUniqueName");
			}
		}
		if (mTrace.beInfo()) {
			StringBuffer buf = new StringBuffer().append("DN is: \"").append(
					dn).append("\" name is: \"").append(name).append("\"");
            mTrace.infoT("convertDNintoUniqueName", buf.toString());
		}
		return name;
	}

	/**
	 * Takes over an LDAP distinguished name as an IN Parameter and exports an
	 * equivalent String which represent the UME id of a group. It returns null
	 * if the name conversion was not successfull
	 * 
	 * @return String
	 */
	public String convertDNintoUMEId(String dn) {
		final String methodName = "convertDNintoUMEId";
        mTrace.entering(methodName, new Object[] { dn });
		String name = null;
		if (dn == null) {
			name = null;
		} else {
			// Only strings containing '=' are treated as DNs; anything else yields null without
			// searching.
			int index = dn.indexOf('=');
			if (index == -1) {
				name = null;
			} else {
				//cut off possible databag id and only use unique id
				String upperCaseDN = dn.toUpperCase();
				// A prefixed principal ID is reduced to element 2 of the split, its unique ID
				// part; if splitting fails the original string is searched as is.
				if (upperCaseDN.startsWith("GRUP") || 
					upperCaseDN.startsWith("ROLE") ||
					upperCaseDN.startsWith("USER") ||
					upperCaseDN.startsWith("UACC")) {
					try { dn = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(dn)[2]; }
					catch (PersistenceException pe) { 
					    mTrace.warningT(methodName, pe.getMessage(), pe);
					}
				}
				// ask for groups whose dn attribute equals dn
				try {
					IGroupSearchFilter gFilter = UMFactory.getGroupFactory()
							.getGroupSearchFilter();
					// Searches groups whose dn attribute matches; only the first hit is returned
					// even if several groups match.
					gFilter.setSearchAttribute(DN_NAMESPACE, DN_ATTRIBUTENAME,
							dn, 0, false);
					ISearchResult iter = UMFactory.getGroupFactory()
							.searchGroups(gFilter);
					if (iter != null) {
						if (iter.hasNext())
							name = (String) iter.next();
					}
				} catch (UMException ex) {
					traceError(dn, name, 1, ex, "convertDNintoUMEId");
				}
			}
		}
		if (mTrace.beInfo()) {
			StringBuffer buf = new StringBuffer();
			buf.append("DN is: \"").append(dn).append("\" name is: \"").append(
					name).append("\"");
            mTrace.infoT(methodName, buf.toString());
		}
		return name;
	}

	/**
	 * Convert all UME userIDs to their logon Uids
	 */
	public String[] convertUniqueIDsOfUserToUserLogonIds(Iterator ids) {
		Vector names = new Vector();

		while (ids.hasNext()) {
			try {
				// The inner loop drains the iterator, so the outer loop runs once; any lookup
				// failure aborts the whole conversion.
				while (ids.hasNext()) {
					String umeId = (String) ids.next();
					String result = null;
					IUserAccount[] accounts = com.sap.security.api.UMFactory
							.getUserAccountFactory().getUserAccounts(umeId);
					// A user without accounts is returned under its UME ID; with several, the
					// first account's logon uid is used.
					if (accounts != null && accounts.length > 0) {
						result = accounts[0].getLogonUid();
					} else {
						result = umeId;
					}
					names.add(result);
				}
			} catch (UMException ume) {
	            mTrace.infoT("convertUniqueIDsOfUserToUserLogonIds", ume);
				throw new RuntimeException(ume.getMessage());
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}
}

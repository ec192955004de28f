/*
 * Static helpers shared by the change recording proxy classes. getUserId resolves users to the IDs
 * stored in change records and reads the shared configuration through
 * ChangeRecordingProxy.getInstance, so ChangeRecordingProxy.init must have run before it. Other
 * helpers convert between portal and change recording types: modification types, change operation
 * and changelist keys, and exceptions. Two helpers fill the display name, last-change data and
 * original locale of transport items, taken from the portal context for existing objects or from
 * the recorded object version for deleted ones. The rest turn streams into byte-array streams and
 * ID strings into object keys.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.guid.GUIDFormatException;
import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.PublicEntityFactory;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeListNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.service.IObjectAccessService;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.transport.app.IExtendedTransportObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;

public class CrUtils
{	
	private static final String FILENAME_UNALLOWED_CHARS = "[^a-zA-Z\\d\\.\\-\\_]";
	public static final String DUMMY_CHANGE_OPERATION_ID = "DummyChangeOperationID";

	
	/**
	 * Encodes the parameter string to a string that can be used as a file name or portion of a file name
	 */
	public static String encodeForFileName(String aStringToEncode)
	{
		try
		{
			// UTF-8 URL encoding keeps letters, digits, '.', '-', '*' and '_', turns spaces into
			// '+' and encodes other characters as %XX. Dots are then replaced, so "a.b c" gives
			// "a_b+c".
			String encoded = URLEncoder.encode(aStringToEncode, "UTF-8");
			return encoded.replaceAll("\\.", "_");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < aStringToEncode.length(); i++)
			{
				char currentChar = aStringToEncode.charAt(i);
				if (FILENAME_UNALLOWED_CHARS.indexOf(currentChar) == -1)
				{
					sb.append(currentChar);
				}
				else
				{
					sb.append("_");
				}
			}
			
			return sb.toString();
		}
	}
	

	/**
	 * Return unique ID of user represented by parameter
	 * 
	 * @param user
	 *            e.g. an IPrincipal or IUser
	 */
	public static String getUserId(Object user, boolean mapToDefault)
	{
		// The null check comes before the default-user shortcut, so null is rejected even when
		// every user would map to the default.
		if (user == null)
			throw new PcdRuntimeException("parameter 'user' must not be null");
		
		String userId = null;

		IUser umeUser = null;
		// When mapping is requested and the default user is enabled, the default ID is returned
		// for any user, with no lookup and no type check.
		if (mapToDefault && ChangeRecordingProxy.getInstance().getConfiguration().isUseDefaultUserEnabled()) {
			return ChangeRecordingProxy.getInstance().getConfiguration().getDefaultUserId();
		}
		if (user instanceof String)
		{
			// A string is tried first as a portal principal ID, then as a logon ID. If both
			// lookups throw, the string itself is returned as the ID, skipping the anonymous and
			// service user checks.
			try
			{
				IPortalPrincipal portalPrincipal = Pcd.getInstance().getPrincipalFactory()
						.getPrincipalById((String) user);
				umeUser = (IUser) portalPrincipal.getUmObject();
				
			} catch (Exception e) {
				try {
					umeUser = UMFactory.getUserFactory().getUserByLogonID((String) user);
				} catch (Exception e1) {
					return (String) user;
				}			
				
			} 
			
		}
		else if (user instanceof IUser)
		{
			umeUser = (IUser) user;
		}
		else if (user instanceof IPortalPrincipal)
		{
			umeUser = (IUser) ((IPortalPrincipal) user).getUmObject();
		}
		else
		{
			// Only strings, user objects and portal principals are accepted.
			throw new PcdRuntimeException("CrUtils#getUserId failed: unknown user type for user " + user.toString());
		}

		// Anonymous and service users are recorded under the configured default user ID; everyone
		// else is recorded under their user name.
		if (isAnonymousUser(umeUser) || isServiceUser(umeUser))
		{
			userId = ChangeRecordingProxy.getInstance().getConfiguration().getDefaultUserId();
		}
		else
		{
			userId = umeUser.getName();
		}

		return userId;
	}
	
	
	/**
	 * Package-private shorthand that always allows mapping to the default user.
	 */
	static String getUserId(Object user)
	{
		return getUserId(user, true);
	}
	
	

	private static boolean isServiceUser(IUser user)
	{
		try
		{
			return UMFactory.getServiceUserFactory().isServiceUser(user);
		}
		catch (UMException e)
		{
			// A failing service-user check counts as "not a service user", so the user's own name
			// is used.
			return false;
		}
	}


	private static boolean isAnonymousUser(IUser user)
	{
		return UMFactory.getAnonymousUserFactory().isAnonymousUser(user.getUniqueID());
	}
	
	
	public static EChangeType getChangeType(IPcdObjectVersion.ModificationType modifType)
	{
		switch (modifType)
		{
			case CREATE:
				return EChangeType.CREATION;
			case DELETE:
				return EChangeType.DELETION;
			case UPDATE:
				return EChangeType.MODIFICATION;
			// Any other modification type yields null. A null modifType fails in the switch with a
			// NullPointerException.
			default:
				return null;
		}
	}
	

	/**
	 * Get {@link IChangeOperationKey} from loadOptions.
	 * Returns null in case of a missing or dummy change operation ID.
	 */
	public static IChangeOperationKey getChangeOperationKey(Map<String, Object> options) throws GUIDFormatException
	{
		String bundleId = (String) options.get("com.sap.portal.pcd.cr.changeOperationId");
		
		// A missing ID and the dummy marker both mean "no change operation". Any other value must
		// parse as a GUID, or GUIDFormatException is thrown.
		if (!CrUtils.DUMMY_CHANGE_OPERATION_ID.equals(bundleId) && (bundleId != null))
		{
			return PublicEntityFactory.createChangeOperationKey(bundleId);
		}
		
		return null;
	}
	
	
	public static IChangeListKey getChangelistKey(IPcdChangeList changelist)
	{
		// A null changelist gives a null key rather than an error.
		if (changelist != null)
		{
			String changelistId = changelist.getChangeListId();
			return getChangelistKey(changelistId);
		}
		
		return null;
	}
	
	
	public static IChangeListKey getChangelistKey(String changelistId)
	{		
		return PublicEntityFactory.createChangelistKey(changelistId);
	}
	
	
	public static PcdChangeRecordingException wrapByPcdCrException(ChangeRecordingException e)
	{
		// The not-found case maps to the portal's own ChangeListNotFoundException subtype so
		// callers can catch it separately. Every other failure becomes the generic PCD change
		// recording exception.
		if (e instanceof ChangeListNotFoundException)
			return new com.sap.portal.pcd.cr.exceptions.ChangeListNotFoundException(e);
		else
			return new PcdChangeRecordingException(e);
	}
	
	
	public static String removePcdPrefix(String name)
	{
		// Strips one leading "pcd:" only, so "pcd:a/b" becomes "a/b"; other names come back
		// unchanged.
		if (name.startsWith("pcd:"))
			return name.substring("pcd:".length());
		else
			return name;
	}
	
	
	public static void initExportObjectProperties(IExtendedTransportObject item, IPcdContext pcdCtx) throws NamingException
	{		
        // The empty name addresses the context's own unit, whose attributes hold the last-change
        // and locale data read below.
        IPcdAttributes unitAttrs = pcdCtx.getUnit("").getUnitAttributes();
        		
		// set modified by property
		IPcdAttribute lastModifiedBy = (IPcdAttribute) unitAttrs.get("com.sap.portal.pcd.unit.LastChangedBy");
		if (lastModifiedBy != null)
		{
			String lastModifiedByStr = (String) lastModifiedBy.get();
			
			try
			{
				// The stored value is a user ID. It is replaced by the user's unique name when one
				// is found; otherwise the raw ID is kept, including when the lookup throws
				// UMException.
				IUser user = UMFactory.getUserFactory().getUser(lastModifiedByStr);

				String name = user.getUniqueName();

				if (name != null)
				{
					lastModifiedByStr = name;
				}

			}
			catch (UMException e)
			{
				// no user: do nothing!
			}
			
			item.setLastChangedBy(lastModifiedByStr);
		}
		
		IPcdAttribute lastModifiedAt = (IPcdAttribute) unitAttrs.get("com.sap.portal.pcd.unit.LastChangedAt");
		if (lastModifiedAt != null)
		{
			// The attribute is expected to hold a Date, and the item takes it as milliseconds
			// since the epoch.
			item.setLastChangedAt(((Date)lastModifiedAt.get()).getTime());
		}
		
		// set original locale
		Locale origLocale = null;

		IPcdAttribute originalLocaleAttr = (IPcdAttribute) unitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale"); 
		if (originalLocaleAttr != null)
		{
			if (originalLocaleAttr.getType().equals(PcdAttributeValueType.LOCALE))
			{
				origLocale = (Locale) originalLocaleAttr.get();
				item.setOriginalLocale(origLocale);
			} 
			else if (originalLocaleAttr.getType().equals(PcdAttributeValueType.STRING))
			{
				// a locale stored as STRING must be manually converted to Locale
				String originalLocaleStr = (String)originalLocaleAttr.get();
				if (originalLocaleStr != null) {
					// Splits on underscores into language, country and variant, so "en_US" gives
					// two parts and Locale("en","US"). Four or more parts fall back to the empty
					// locale. A null string sets no locale and leaves origLocale null.
					String[] localeParts = originalLocaleStr.split("_");
					switch (localeParts.length) {
					
						case 1: origLocale = new Locale(localeParts[0]);
								break;
						case 2: origLocale = new Locale(localeParts[0],localeParts[1]);
								break;
						case 3:	origLocale = new Locale(localeParts[0],localeParts[1],localeParts[2]);
								break;
						default: 
								origLocale = new Locale("");
								break;					
					}						
					item.setOriginalLocale(origLocale);
				}						
			} 
			else
			{
				// An attribute of any other type sets the empty locale on the item, but origLocale
				// stays null, so no title lookup follows.
				item.setOriginalLocale(new Locale(""));			
			}
		}
		
		String title = null;
		IPcdAttributes objectAttrs = (IPcdAttributes) pcdCtx.getAttributes("");
		
		if (objectAttrs != null) 
		{
			IPcdAttribute titleAttr = (IPcdAttribute) objectAttrs.get("com.sap.portal.pcm.Title");
			
			// A localized title is read only when the original locale is known: first in that
			// locale, then in the portal default locale. Failing that, the object's atomic name
			// becomes the display name.
			if ((titleAttr != null) && (titleAttr.getType().equals(PcdAttributeValueType.TEXT)) && origLocale != null)
			{
				 title = titleAttr.get(origLocale);
				 if (title == null)
					 title = titleAttr.get(PcdAccess.getPcdUtils().getDefaultLocale());
			}
		}
		
		if (title == null) {
			title = pcdCtx.getAtomicName();
		}
		item.setDisplayName(title);
		
		
		
	}
	
		
	public static void initDeletedObjectProperties(IExtendedTransportObject item, IObjectVersionLink objLink, IObjectAccessService objAccess) throws ChangeRecordingException
	{		
        // There is no portal context for a deleted object, so everything comes from the recorded
        // version. The name comes from the link; the change data and master language come from the
        // version read through objAccess.
        IObjectVersion objVersion = objAccess.readObjectVersion(objLink.getObjectVersionId());
        
        item.setDisplayName(objLink.getName());
        item.setLastChangedAt(objVersion.getAdminInfo().getLastModifiedAt().getTime());
        item.setLastChangedBy(objVersion.getAdminInfo().getLastModifiedBy().getName());
        item.setOriginalLocale(objVersion.getObjectInfo().getMasterLanguage());
	}
	
	
	public static ByteArrayInputStream getByteArrayInputStream(InputStream is)
			throws IOException
	{
		// An existing ByteArrayInputStream is returned as is, at its current position, without
		// copying.
		if (is instanceof ByteArrayInputStream) {
			return (ByteArrayInputStream) is;
		}

		ByteArrayOutputStream out = 
			new ByteArrayOutputStream();

		BufferedOutputStream destination = 
			new BufferedOutputStream(out, 1024);

		int len;
		byte input_buffer[] = new byte[1024];
		// Reads to the end in chunks of up to 1024 bytes. The input stream is not closed here, so
		// the caller still owns it.
		while((len = is.read(input_buffer, 0, 1024)) != -1) {
			destination.write(input_buffer, 0, len);
		}
		// Flushing moves bytes still held by the buffered stream into out before toByteArray;
		// without it, the tail of the data could be lost.
		destination.flush();
		out.close();
		return new ByteArrayInputStream(out.toByteArray());
	}
	
	
	public static Collection<IObjectKey> convertObjectIdsToObjectKeys(Collection<String> objectIds)
	{
		// The list is presized to the number of IDs, and the keys keep the iteration order of
		// objectIds.
		ArrayList<IObjectKey> objectKeys = new ArrayList<IObjectKey>(objectIds.size());		
		for (String objectId : objectIds) {
			objectKeys.add(PublicEntityFactory.createObjectKey(objectId));
		}
		return objectKeys;
	}
}

package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.ModificationItem;

public class PcdNotificationAttributesFilter extends PcdNotificationAbstractFilter  {

	protected static XfsConfiguration config = XfsConfiguration.getInstance();
	protected static ITrace trace = Pcd.getInstance().getTrace();
	protected static ILocation loc = config.getXfsNotifLocation();
	/**
	 * Maps each object class to regular expressions of attribute ids. An empty set means any
	 * change on that class matches.
	 */
	private HashMap<String,HashSet<String> > oClassToAttributeIds;
	
	public PcdNotificationAttributesFilter(String filterId, HashMap<String,HashSet<String> > oClassToAttributeIdsParam)
							throws NamingException   {
		super(filterId);
		
		// Regexes are compiled here only to reject bad input early. They are compiled again on
		// every match.
		Set<String> oClasses = oClassToAttributeIdsParam.keySet();
		
		for (String curOclass : oClasses)   {
			if (oClassToAttributeIdsParam.get(curOclass) == null)   {
				throw new NamingException("Attribute ids of object class should not be null. " +
											"Use IPcdNotificationFilterManager.EMPTY_ATTRIBUTEIDS " + 
											"for creating a filter without attrbiutes ids.");
			}
			
			HashSet<String> attrIds = oClassToAttributeIdsParam.get(curOclass);
			
			for (String attrId : attrIds)   {
				//make sure that the expression in the filter is a valid regular expression
				try   {
					Pattern.compile(attrId);
				}
				catch (PatternSyntaxException e)   {
					throw new NamingException(attrId + " is not a valid regular expression");
				}
			}
		}
		
		this.oClassToAttributeIds = oClassToAttributeIdsParam;
	}
	
	@Override
	/**
	 * When this filter is used the change will be tested against the attributes of the change.
	 * A change that is not XfsOperation.OBJECT_CHANGED (modifyAttributes) is always considered a match.
	 * 
	 * Ignores parameters newUnit and oldUnit.
	 * Checks if the change occurred in attributes that match the filter (based on the specified object classes and attributes)
	 * It is enough to have a single attribute of a specific type to match the filter.
	 * If none of the change's attributes match the filter will return false
	 */
	public boolean match(NotifItems notifItems, Object newUnit, Object oldUnit, EventSummary.EventType eventType)  {

		// This base call always returns false in the shown code, so matching falls through to the
		// loop.
		if (super.match(notifItems, newUnit, oldUnit, eventType))   {
			return true;
		}

		Set<NotifItem> items = notifItems.getEntries();

		// Items are tested in turn; the first match or the first error returns true.
		for (NotifItem notifItem : items)   {
			try   {
				XfsOperation curOp = notifItem.getOp();
				String notifItemObjectClass = notifItem.getObjectClass();

				if (curOp == XfsOperation.OBJECT_CHANGED)   {
					HashSet<String> filterAttributeIds = this.oClassToAttributeIds.get(notifItemObjectClass);

					if (filterAttributeIds != null)   {

						if (filterAttributeIds.size() > 0)   {
							if (isChangedAttrsMatchFilterAttrs(notifItem, filterAttributeIds))   {
								return true;
							}
						}
						else //no attribute ids for this object class - this also count as a match.
						{
							return true;
						}
					}
				}
				else   {

					// Any operation other than OBJECT_CHANGED counts as a match, so such changes
					// are never filtered out.
					trace.message(2, loc, "[PcdNotificationAttributesFilter.match] In case of a change that is not XfsOperation.OBJECT_CHANGED (modifyAttributes) filter shold be ignore and not be tested!!! ",
							notifItem);
					return true;
				}
			}
			catch (NamingException e)   {

				//just return true because when there is a problem we prefer to trigger the notification.
				trace.message(1, loc, "[PcdNotificationAttributesFilter.match] Failed while tyring to determine match filter and notif item: "
						+ notifItem, e);

				// On failure the notification is still sent, since a missed notification is worse
				// than an extra one.
				return true;
			}
		}

		// No item matched, or no item's object class is known to this filter.
		return false;
	}

	private boolean isChangedAttrsMatchFilterAttrs(NotifItem notifItem, HashSet<String> attributeIds) throws NamingException   {
		ModificationItem[] changedAttributes = null;
		if (notifItem.getAdditionalInfo() instanceof ModificationItem[])   {

			changedAttributes = (ModificationItem[])notifItem.getAdditionalInfo();

			if (changedAttributes != null)   {
				//go over the filter's attributes and check if one of them is included in the changed attributes
				for (String filterAttrId : attributeIds)   {
					try    {
						Pattern p = Pattern.compile(filterAttrId);
						// A filter expression must match the entire attribute id, because
						// matches() is used rather than find(). For example "desc.*" matches
						// "description" but not "mydesc".
						for (int ii = 0; ii < changedAttributes.length; ii++)   {
							ModificationItem modifItem = changedAttributes[ii];

							if (modifItem != null)   {
								Attribute attr = modifItem.getAttribute();
								if (attr != null)   {
									String attrId = attr.getID();
									if (attrId != null)   {
										Matcher m = p.matcher(attrId);

										//did a match occur?
										if (m.matches())    {
											return true;
										}
									}
								}
							}
						}
					}
					catch (PatternSyntaxException e)   {

						if (trace.levelIsActive(2, loc))   {

							trace.message(2, loc, "[PcdNotificationAttributesFilter.isChangedAttrsMatchFilterAttrs] Compile operation failed. filter id:  ",
									filterId ," filter attribute id: " , filterAttrId, e);
						}

						//just continue to the next filter's attribute id.
					}
				}
			}

			return false;
		}
		
		// When there is no modification array there is nothing to compare, so it counts as a
		// match.
		return true;

	}

}

package com.torberel.portal.navigation.cache.connector.management;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.cache.util.CacheEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class represents cache information for an entry.<br>
 * It is used for displaying cached information about node property or attributes of
 * property.<br>
 * The decorator contains two keys, one which is easy to read and
 * not used for going into cache and one which is used for going into cache.
 */

public class CacheEntryDecorator implements Comparable {

	private static PPLogger logger = new PPLogger("/Server",
			"com.sap.portal.navigation.cache");

	/**
	 * type for entry detail which is of type text to display on the management UI
	 */
	public static final short DETAIL_TYPE_TEXT = 1;
	/**
	 * type for entry detail which is of type link to display on the management UI
	 */
	public static final short DETAIL_TYPE_LINK = 2;

	/**
	 * parameters for parsing decorator content
	 */

	private static final String DECORATOR_MEMBER_DELIMITER = "---";
	private static final String DECORATOR_MEMBER_VALUE_DELIMITER = "==";
	/**
	 * DETAIL_DELIMITER is used as a StringTokenizer character set, not a literal string. Any '*'
	 * inside a value will split it when parsing.
	 */
	private static final String DETAIL_MEMBER_DELIMITER = "+++";
	private static final String DETAIL_MEMBER_VALUE_DELIMITER = "~~";
	private static final String DETAIL_DELIMITER = "***";

	// key used for entering information to cache
	protected String hashedKey;

	// key easy to read,and not preffered to use for going into cache
	protected String friendlyKey;

	// Title for display of entry on the management UI
	protected String title;

	protected String expandTitle;

	protected boolean isEntryValid = true;

	/**
	 * The getter hands out this list directly, and the add methods append to it.
	 */
	protected List entryDetailsList = new ArrayList();

	/**
	 * perform initialization of decorator
	 * 
	 * @param entry
	 */
	public CacheEntryDecorator(CacheEntry entry) {
		initCacheEntryDecorator(entry);
	}

	/**
	 * Used only by parseDecorator, which fills fields from a string instead of a CacheEntry.
	 */
	private CacheEntryDecorator() {

	}

	protected void initCacheEntryDecorator(CacheEntry entry) {
		hashedKey = entry.getKey();
		title = "";
		expandTitle = "";
	}

	/** @return String the hashed object key. */
	public String getHashedKey() {
		return hashedKey;
	}

	/** @return String the friendly formatted key for user view. */
	public String getFriendlyKey() {
		return friendlyKey;
	}

	/**
	 * used to diplay information on entry details
	 * 
	 * @return List of details
	 */
	public List getEntryDetails() {
		return entryDetailsList;
	}

	// inner class EntryDetail
	public class EntryDetail {

		public String detail = null;

		public short detailType;

		public EntryDetail(String detail, short detailType) {
			this.detail = detail;
			this.detailType = detailType;
		}

		/* returns the string to be displayed on the management UI */
		public String toString() {
			return detail;
		}

		/**
		 * Produces "detail~~X+++detailType~~N", the format parseEntryDetail reads.
		 */
		public String convertDetail() {
			StringBuffer detailBuffer = new StringBuffer();
			detailBuffer.append("detail" + DETAIL_MEMBER_VALUE_DELIMITER + detail);
			detailBuffer.append(DETAIL_MEMBER_DELIMITER);
			detailBuffer.append("detailType" + DETAIL_MEMBER_VALUE_DELIMITER + detailType);
			return detailBuffer.toString();
		}
	}

	protected String cutString(String string) {
		int len = 0;
		// Strings of 50 or more characters keep the first 15 and last 35 characters around "...".
		// For example, a 60-character string becomes 53 characters.
		if (string != null && (len = string.length()) >= 50) {
			string = string.substring(0, 15) + "..."
					+ string.substring(len - 35, len - 0);
			return string;
		} else {
			return string;
		}
	}

	/**
	 * determines whether the entry is valid
	 * 
	 * @return boolean
	 */
	public boolean isEntryValid() {
		return isEntryValid;
	}

	/**
	 * add to the list of entry details data to be displayed as detail of the enrty on the
	 * management UI generic method to display text details
	 * 
	 * @param detailHeader
	 *            string to be displayed
	 * @param detailValue
	 */
	protected void addTextEntryDetail(String detailHeader, String detailValue) {
		String detailForDisplay = detailHeader + ": " + detailValue;

		EntryDetail detail = new EntryDetail(detailForDisplay, DETAIL_TYPE_TEXT);
		entryDetailsList.add(detail);
	}

	/**
	 * add to the list of entry details data to be displayed as hyper link on the management
	 * UI to the detail object of the enrty
	 * 
	 * @param link
	 *            string which the UI disply as hyper link
	 */
	protected void addLinkEntryDetail(String link) {
		EntryDetail detail = new EntryDetail(link, DETAIL_TYPE_LINK);
		entryDetailsList.add(detail);
	}

	/**
	 * used for sorting decorators <p/>
	 * <b>WARNING:</b> This class's natural ordering is inconsistent with <i>equals</i>.
	 * This means that the decorator can not be contained properly in a <i>SortedSet</i>
	 * and other collections sorted on the natural order. The method compares the
	 * hashed keys.
	 * 
	 * @param obj
	 * @return 0,positive,negative numbers based on alphabetical order
	 */
	public int compareTo(Object obj) {
		int compareResult = 0;
		if (obj != null) {
			CacheEntryDecorator other = (CacheEntryDecorator) obj;
			// Orders by hashedKey only, and a null argument compares as equal. A null hashedKey
			// throws NullPointerException.
			compareResult = this.hashedKey.compareTo(other.hashedKey);
		}
		return compareResult;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Key |" + getHashedKey() + "|");
		sb.append("FriendlyKey |" + getFriendlyKey() + "|");
		sb.append("Title |" + getTitle() + "|");
		return sb.toString();
	}

	/**
	 * @return the entry decorator title to be displayed on the management UI
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the expanded title of the entry decorator to be displayed as the extended
	 *         title on the management UI
	 */
	public String getExpandTitle() {
		return expandTitle;
	}

	/* convert decorator to string */
	public String convertDecorator() {

		StringBuffer decoratorBuffer = new StringBuffer();
		decoratorBuffer.append("hashedKey" + DECORATOR_MEMBER_VALUE_DELIMITER
				+ getHashedKey());
		decoratorBuffer.append(DECORATOR_MEMBER_DELIMITER);
		decoratorBuffer.append("friendlyKey" + DECORATOR_MEMBER_VALUE_DELIMITER
				+ getFriendlyKey());
		decoratorBuffer.append(DECORATOR_MEMBER_DELIMITER);
		decoratorBuffer.append("title" + DECORATOR_MEMBER_VALUE_DELIMITER + getTitle());
		decoratorBuffer.append(DECORATOR_MEMBER_DELIMITER);
		decoratorBuffer.append("expandTitle" + DECORATOR_MEMBER_VALUE_DELIMITER
				+ getExpandTitle());
		decoratorBuffer.append(DECORATOR_MEMBER_DELIMITER);
		decoratorBuffer.append("isEntryValid" + DECORATOR_MEMBER_VALUE_DELIMITER
				+ isEntryValid());
		decoratorBuffer.append(DECORATOR_MEMBER_DELIMITER);
		decoratorBuffer.append("entryDetailsList" + DECORATOR_MEMBER_VALUE_DELIMITER
				+ convertEntryDetailsList());

		String decoratorString = decoratorBuffer.toString();
		logger.trace(TracingConsts.DEBUG, "CacheEntryDecorator.convertDecorator",
				"decorator after convert {0}", decoratorString);

		return decoratorString;
	}

	/*
	 * this static method builds type CacheEntryDecorator from its string representation
	 */
	public static CacheEntryDecorator parseDecorator(String decoratorContentStr) {

		// Missing members stay null, except that isEntryValid defaults to true and the details
		// list defaults to empty.
		CacheEntryDecorator decorator = new CacheEntryDecorator();
		Map decoratorMembersMap = getMembersContent(decoratorContentStr,
				DECORATOR_MEMBER_DELIMITER, DECORATOR_MEMBER_VALUE_DELIMITER);

		decorator.hashedKey = (String) decoratorMembersMap.get("hashedKey");
		decorator.friendlyKey = (String) decoratorMembersMap.get("friendlyKey");
		decorator.title = (String) decoratorMembersMap.get("title");
		decorator.expandTitle = (String) decoratorMembersMap.get("expandTitle");
		String isEntryValidStr = (String) decoratorMembersMap.get("isEntryValid");
		if (isEntryValidStr != null) {
			decorator.isEntryValid = Boolean.valueOf(isEntryValidStr).booleanValue();
		}

		String entryDetailsListStr = (String) decoratorMembersMap.get("entryDetailsList");
		if (entryDetailsListStr != null) {
			decorator.entryDetailsList = decorator.parseEntryDetailsList(entryDetailsListStr);
		}
		logger.trace(TracingConsts.DEBUG, "CacheEntryDecorator.parseDecorator",
				"decorator after parseDecorator {0}", decorator.toString());
		return decorator;
	}

	/**
	 * @param entryDetailContentStr
	 * @return EntryDetail built from parsing the string entryDetailContentStr
	 */
	private EntryDetail parseEntryDetail(String entryDetailContentStr) {

		EntryDetail entryDetail = null;

		Map membersMap = getMembersContent(entryDetailContentStr, DETAIL_MEMBER_DELIMITER,
				DETAIL_MEMBER_VALUE_DELIMITER);

		String detail = (String) membersMap.get("detail");
		String detailType = (String) membersMap.get("detailType");
		if (detail != null && detailType != null) {
			// A non-numeric detailType throws NumberFormatException out of parseDecorator.
			entryDetail = new EntryDetail(detail, Short.parseShort(detailType));

		} else {
			logger
					.trace(TracingConsts.DEBUG, "CacheEntryDecorator.parseEntryDetail",
							"Failed to get all members of EntryDetail, ignore this content ");
		}
		return entryDetail;
	}

	/**
	 * this method builds a List of entry details from string representation.
	 */
	private List parseEntryDetailsList(String entryDetailsListStr) {

		List entryDetailsList = new ArrayList();

		StringTokenizer listTokenizer = new StringTokenizer(entryDetailsListStr,
				DETAIL_DELIMITER);
		while (listTokenizer.hasMoreTokens()) {
			String entryDetailToken = listTokenizer.nextToken();
			EntryDetail entrDetailObj = parseEntryDetail(entryDetailToken);
			if (entrDetailObj != null) {
				entryDetailsList.add(entrDetailObj);
			}
		}
		logger.trace(TracingConsts.DEBUG, "CacheEntryDecorator.parseEntryDetailsList",
				"After parsing content entryDetailsList is {0}", entryDetailsList.toString());
		return entryDetailsList;
	}

	private String convertEntryDetailsList() {

		StringBuffer entryDetailsBuffer = new StringBuffer();
		Iterator entryDetailsIter = getEntryDetails().iterator();
		while (entryDetailsIter.hasNext()) {

			EntryDetail entryDetail = (EntryDetail) entryDetailsIter.next();
			String entryDetailStr = entryDetail.convertDetail();
			entryDetailsBuffer.append(entryDetailStr);
			// Each detail is followed by a trailing delimiter. The tokenizer drops the resulting
			// empty tokens when parsing.
			entryDetailsBuffer.append(DETAIL_DELIMITER);
		}
		return entryDetailsBuffer.toString();
	}

	/** generic method to parse content string ,build a map of member names and values */
	private static Map getMembersContent(String content, String memberDelimiter,
			String memberValueDelimiter) {

		Map membersMap = new HashMap();
		int start = 0;
		while (start <= content.length()) {
			int end = content.indexOf(memberDelimiter, start);
			if (end < 0) {
				end = content.length();
			}
			String member = content.substring(start, end);
			start = end + memberDelimiter.length();

			// if a member has a name and no value just ignore this token,
			// it is not put in the map

			int valueIndex = member.indexOf(memberValueDelimiter);
			if (valueIndex > 0) {
				String memberName = member.substring(0, valueIndex);
				String memberValue = member.substring(valueIndex
						+ memberValueDelimiter.length());
				if (memberValue.length() > 0) {
					membersMap.put(memberName, memberValue);
				}
			}
		}

		logger.trace(TracingConsts.DEBUG, "CacheEntryDecorator.getMembersContent",
				"After parsing content membersMap {0} ",
				membersMap.toString());
		return membersMap;
	}
}

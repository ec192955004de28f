/*
 * Renders and processes a personalization form for a component's profile. doEdit lists each
 * personalizable property of the default-mode profile as a table row, sorted case-insensitively by
 * its display text. A row holds a drop-down for select[...] and boolean types, or a text field
 * otherwise, and the form posts with the handleEditData request event. doHandleEditData reads the
 * submitted attributes and either resets them to defaults, or passes changed values through a
 * profile validation event and stores those without errors. Labels come from the portal bundle and
 * the component's own bundle, falling back to raw keys or values when a lookup fails.
 */
package com.torberel.portal.prt.component;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.event.IProfileValidationEvent;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.prt.util.html.HtmlBr;
import com.torberel.portal.prt.util.html.HtmlCell;
import com.torberel.portal.prt.util.html.HtmlCol;
import com.torberel.portal.prt.util.html.HtmlColGroup;
import com.torberel.portal.prt.util.html.HtmlContainer;
import com.torberel.portal.prt.util.html.HtmlDiv;
import com.torberel.portal.prt.util.html.HtmlForm;
import com.torberel.portal.prt.util.html.HtmlOption;
import com.torberel.portal.prt.util.html.HtmlRow;
import com.torberel.portal.prt.util.html.HtmlSelect;
import com.torberel.portal.prt.util.html.HtmlSpan;
import com.torberel.portal.prt.util.html.HtmlString;
import com.torberel.portal.prt.util.html.HtmlTable;
import com.torberel.portal.prt.util.html.HtmlTextInput;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

public class StandardEditDialog extends AbstractPortalComponent {

	/**
	 * Prefix of a type attribute that lists choices, as in select[a,b]; doEdit strips it along
	 * with the closing bracket.
	 */
	private final String PROPERTY_TYPE_SELECT = "select[";
	private final String PROPERTY_TYPE_BOOLEAN = "boolean";

	private static Location mm_logger = SAPLogger.LOC_PRTSYSTEM;

	/**
	 * Parameter types of a request-event handler: a request plus the event, the signature
	 * doHandleEditData has.
	 */
	private static final Class[] RequestEventHandlerFormalParams = { IPortalComponentRequest.class, IPortalRequestEvent.class };

	/**
	 * Pairs a property name with display text, chosen in this order: the component bundle entry
	 * named by the property's description attribute, then its plainDescription attribute, then the
	 * name itself.
	 */
	private class BeautifulPropertyName {
		String mm_propertyName = null;
		String mm_description = null;

		BeautifulPropertyName(IPortalComponentProfile profile, ResourceBundle bundle, String propertyName) {
			mm_propertyName = propertyName;
			String descToken = profile.getPropertyAttribute(mm_propertyName, "description");
			// A missing bundle key or any other lookup failure is only traced at INFO level, so
			// the fallbacks below still apply.
			try {
				if (bundle != null && descToken != null)
					mm_description = bundle.getString(descToken);

			} catch (Exception e) {
				mm_logger.traceThrowableT(Severity.INFO, "caught Exception while retrieving " + descToken + " from resource bundle", e);
			}
			if (mm_description == null) {
				mm_description = profile.getPropertyAttribute(mm_propertyName, "plainDescription");
			}
			if (mm_description == null) {
				mm_description = mm_propertyName;
			}
		}

		/**
		 * After the constructor runs, mm_description already holds the property name when no
		 * description was found.
		 */
		public String getBeautifulName() {
			if (mm_description != null)
				return mm_description;
			else
				return mm_propertyName;
		}

		public String getPropertyName() {
			return mm_propertyName;
		}
	}

	/**
	 * Orders BeautifulPropertyName entries by display text, ignoring case; the stored profile
	 * takes no part in the comparison.
	 */
	private class NameComparator implements Comparator {
		IPortalComponentProfile mm_profile = null;

		public NameComparator(IPortalComponentProfile profile) {
			mm_profile = profile;
		}

		public int compare(Object o1, Object o2) {
			return ((BeautifulPropertyName) o1).getBeautifulName().compareToIgnoreCase(((BeautifulPropertyName) o2).getBeautifulName());
		}

		public boolean equals(Object obj) {
			return false;
		}

		public int hashCode() {
			return super.hashCode();
		}
	}

	protected void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
		doEdit(request, response);
	} // end of method

	/**
	 * Builds the whole page as a tree of HTML helpers and writes it once at the end. The output
	 * depends on two tests: a user id must be present, and at least one personalizable property
	 * must exist. Otherwise only a message and Cancel are shown.
	 */
	protected void doEdit(IPortalComponentRequest request, IPortalComponentResponse response) {

		String lsUser = request.getUser().getUserId(); // null for guest

		// Each portal-bundle string stays null if the bundle is missing. Because the lookups share
		// one try block, a failed getString leaves that key and every later one null.
		ResourceBundle portalBundle = null;
		try {
			portalBundle = PortalRuntime.getRuntimeResources().getPortalBundle(request.getLocale());
		} catch (Exception e) {
			mm_logger.traceThrowableT(Severity.INFO, "caught Exception while retrieving portal bundle", e);
		}

		String headMessage = null;
		String explanation = null;
		String descHead = null;
		String valueHead = null;
		String noAuthMsg = null;
		String noPropMsg = null;
		String saveButton = null;
		String defaultButton = null;
		String cancelButton = null;

		if (portalBundle != null) {
			try {
				headMessage = portalBundle.getString("STD_PERS_HEAD_MESSAGE");
				explanation = portalBundle.getString("STD_PERS_EXPLANATION");
				descHead = portalBundle.getString("STD_PERS_DESCRIPTIONHEAD");
				valueHead = portalBundle.getString("STD_PERS_VALUEHEAD");
				noAuthMsg = portalBundle.getString("STD_PERS_NO_AUTH");
				noPropMsg = portalBundle.getString("STD_PERS_NO_PROP");
				saveButton = portalBundle.getString("STD_PERS_SAVE");
				defaultButton = portalBundle.getString("STD_PERS_DEFAULT");
				cancelButton = portalBundle.getString("STD_PERS_CANCEL");
			} catch (Exception e) {
				mm_logger.traceThrowableT(Severity.INFO, "caught Exception while retrieving Strings from portal bundle", e);
			}
		}

		// Properties, and the bundle used for their labels, are read from the default-mode
		// component context.
		IPortalComponentProfile profile = request.getComponentContext(INode.DEFAULT_MODE).getProfile();

		HtmlContainer topContainer = new HtmlContainer();
		topContainer.setClass("prtlBody");

		HtmlSpan titlespan = new HtmlSpan();
		topContainer.addElement(titlespan);
		titlespan.setClass("gSAPGroupHeader");
		titlespan.setStyle("width: 100%");
		titlespan.addElement("<LEFT>");

		// get the original I-View title
		String iviewtitle = "";
		String title = "";
		ResourceBundle bundle = null;

		try {
			bundle = request.getComponentContext(INode.DEFAULT_MODE).getResourceBundle(request.getLocale());
		} catch (Exception e) {
			mm_logger.traceThrowableT(Severity.INFO, "caught Exception while retrieving resource bundle", e);
		}

		// The title property is tried first, then Title. Its value is used as a bundle key, so
		// title=MY_TITLE shows the bundle's MY_TITLE text, or MY_TITLE itself when there is no
		// such entry. With neither property set, the title stays empty.
		if ((title = profile.getProperty("title")) != null) {
			iviewtitle = getResourceBundleValue(bundle, title);
		} else if ((title = profile.getProperty("Title")) != null) {
			iviewtitle = getResourceBundleValue(bundle, title);
		}
		titlespan.addElement(iviewtitle);
		titlespan.addElement("</LEFT>");

		HtmlDiv propDiv = new HtmlDiv();
		topContainer.addElement(propDiv);

		// The explanation span is built here but attached only when properties are listed.
		HtmlSpan helpspan = new HtmlSpan();
		helpspan.setClass("gSAPP");
		helpspan.addElement(explanation);
		propDiv.addElement(new HtmlBr());

		HtmlForm editForm = new HtmlForm();
		editForm.setMethod(HtmlForm.FormMethod.POST);

		IPortalComponentURI uri = request.createPortalComponentURI();
		// The form action carries a handleEditData request event; doHandleEditData reads the
		// fields and button names from that event's data.
		uri.setPortalRequestEvent(request.createRequestEvent("handleEditData"));
		editForm.setAction(uri.toString());

		HtmlDiv innerDiv = new HtmlDiv();
		editForm.addElement(innerDiv);
		innerDiv.setStyle("width: 100%");

		// Set only inside the row loop, so it stays false when no property is personalizable or no
		// user is present.
		boolean hasAtLeastOnePropertyToCustomize = false;
		Enumeration propEnum = profile.getProperties();
		HtmlTable propTable = null;

		// Guests get no table; propTable stays null and is used below only when this flag and the
		// user test both hold.
		if (propEnum != null && lsUser != null) {
			propTable = new HtmlTable();
			propTable.setWidth("100%");
			propTable.addElement("<LEFT>");

			// table columns formatting
			propTable.addElement(new HtmlColGroup().addElement(new HtmlCol().setWidth("35%")).addElement(new HtmlCol().setWidth("65%")));

			// table column header
			HtmlRow headRow = new HtmlRow();
			propTable.addElement(headRow);

			// add column headers
			headRow.addElement("<td class=gsapb>" + descHead + "</td><td class=gsapb>" + valueHead + "</td>");

			// declare vars
			HtmlRow proprow = null;
			HtmlCell propCellName = null, propCellValue = null;

			NameComparator comparator = new NameComparator(profile);
			Vector properties = new Vector();

			// add all customizable properties to vector
			while (propEnum.hasMoreElements()) {
				String name = (String) propEnum.nextElement();
				if (profile.isPersonalizableProperty(name)) {
					properties.add(new BeautifulPropertyName(profile, bundle, name));
				}
			}

			// sort vector according to the property's beautiful names (description attribute or property name)
			Collections.sort(properties, comparator);
			propEnum = properties.elements(); // propEnum is now an "ordered" property enumeration

			while (propEnum.hasMoreElements()) {
				BeautifulPropertyName bpn = (BeautifulPropertyName) propEnum.nextElement();

				String name = bpn.getPropertyName();
				String desc = bpn.getBeautifulName();
				String value = profile.getProperty(name);

				proprow = new HtmlRow();
				propTable.addElement(proprow);
				propTable.addElement("</LEFT>");

				propCellName = new HtmlCell();
				propCellName.setClass("gSAPP");
				proprow.addElement(propCellName);
				propCellName.addElement(DeprecatedStringUtils.escapeToHTML(desc));

				hasAtLeastOnePropertyToCustomize = true;

				propCellValue = new HtmlCell();
				proprow.addElement(propCellValue);

				// A missing type attribute is treated as string and gets a text field.
				String propertyType = profile.getPropertyAttribute(name, "type");
				if (propertyType == null)
					propertyType = "string";

				// selection for property values
				if (propertyType.startsWith(PROPERTY_TYPE_SELECT)) {
					// Strips the prefix and the last character, so select[red,green] gives
					// red,green, which generateSelectBox then splits on commas.
					String values = propertyType.substring(PROPERTY_TYPE_SELECT.length(), propertyType.length() - 1);
					HtmlSelect htmlSelect = generateSelectBox(bundle, name, value, values);
					propCellValue.addElement(htmlSelect);
				} else if (propertyType.equals(PROPERTY_TYPE_BOOLEAN)) {
					// Boolean labels come from the portal bundle, not the component bundle.
					HtmlSelect htmlSelect = generateBooleanSelectBox(portalBundle, name, value);
					propCellValue.addElement(htmlSelect);
				} else {
					// text entry (default)
					HtmlTextInput textInput = new HtmlTextInput();
					propCellValue.addElement(textInput);
					textInput.setClass("gSAPInputText");
					textInput.setStyle("width: 100% ; ");
					textInput.setName(name);
					// The current value is shown through the component bundle and HTML-escaped, so
					// a value that is also a bundle key displays that entry's text.
					textInput.setValue(getResourceBundleValue(bundle, value));
				}
			}
		}

		// build output
		if (hasAtLeastOnePropertyToCustomize && lsUser != null) {

			// doHandleEditData tests for the name of the Save button, save, to choose saving.
			propDiv.addElement(helpspan);
			propDiv.addElement(editForm);
			innerDiv.addElement(propTable);
			innerDiv.addElement("<br><br>" + "<input class=gsapinputbutton type=\"submit\" name=\"save\" value=\"" + saveButton + "\">");
		} else if (lsUser != null) {
			propDiv.addElement(editForm);
			innerDiv.addElement("<br><br>" + "<span class=gsapb style=\"color: blue\">" + noPropMsg + "</span><br><br>");
		} else {
			// A guest sees the no-authorization message, and the form still holds Cancel.
			propDiv.addElement(editForm);
			innerDiv.addElement("<br><br>" + "<span class=gsapb style=\"color: blue\">" + noAuthMsg + "</span><br><br>");
		}

		innerDiv.addElement("&nbsp;&nbsp;" + "<input class=gsapinputbutton type=\"submit\" name=\"cancel\" value=\"" + cancelButton + "\">");

		// Reset to defaults is offered only alongside Save.
		if (hasAtLeastOnePropertyToCustomize && lsUser != null)
			innerDiv.addElement("&nbsp;&nbsp;" + "<input class=gsapinputbutton type=\"submit\" name=\"default\" value=\"" + defaultButton + "\">");
		innerDiv.addElement(" </DIV>");

		response.write(topContainer.toString());

	}

	/**
	 * Returns the node to default mode whichever button was pressed, Cancel included. Default
	 * takes precedence when both the default and save attributes arrive.
	 */
	public void doHandleEditData(IPortalComponentRequest request, IPortalRequestEvent event) {
		request.getNode().setNodeMode(INode.DEFAULT_MODE);

		// get all form values that are relevant for the base I-View
		IPortalRequestEventData data = event.getData();
		boolean doSave = data.getAttribute("save") != null;
		boolean doDefault = data.getAttribute("default") != null;

		// set default values
		if (doDefault) {
			// Only properties present as form fields are reset, and the profile is stored only
			// when the form carried at least one attribute.
			Enumeration allProps = data.getAttributesEnumeration();

			if (allProps != null && allProps.hasMoreElements()) {
				IPortalComponentProfile profile = request.getComponentContext().getProfile();

				while (allProps.hasMoreElements()) {
					String name = (String) allProps.nextElement();
					if (profile.isPersonalizableProperty(name)) {
						profile.resetProperty(name);
					}
				}
				profile.store();
			}

		} else if (doSave) {

			Enumeration allProps = data.getAttributesEnumeration();
			Properties newProps = new Properties();

			if (allProps != null && allProps.hasMoreElements()) {
				IPortalComponentProfile profile = request.getComponentContext().getProfile();

				while (allProps.hasMoreElements()) {
					String name = (String) allProps.nextElement();
					String value = data.getAttribute(name);
					String oldValue = profile.getProperty(name);

					// A value is queued only when it was submitted, differs from the stored value
					// and belongs to a personalizable property, so unchanged fields are left out.
					if (value != null && !value.equals(oldValue) && profile.isPersonalizableProperty(name)) {
						newProps.setProperty(name, value);
					}
				}

				// inquires validation dialog for new values
				IProfileValidationEvent validationEvent = ((IComponentNode) request.getNode()).createProfileValidationEvent();
				Enumeration names = newProps.propertyNames();
				while (names.hasMoreElements()) {
					String propertyName = (String) names.nextElement();
					validationEvent.setPropertyValue(propertyName, newProps.getProperty(propertyName));
				}
				request.getNode().getPortalNode().fireEventOnNode(validationEvent, request.getNode());

				// updates profile with valid settings
				names = validationEvent.getPropertyNames();
				while (names.hasMoreElements()) {
					String propertyName = (String) names.nextElement();
					// Only properties without an error message are written, using the value the
					// event holds after firing; rejected properties keep their stored value.
					if (validationEvent.getPropertyErrorMessage(propertyName) == null) {
						profile.setProperty(propertyName, validationEvent.getPropertyValue(propertyName));
					}
				}
				// Stored even when nothing changed, as long as the form had attributes.
				profile.store();
			}
		}

	}

	/**
	 * Looks the value up as a key in the bundle and falls back to the value itself on any failure,
	 * including a null bundle; the result is always HTML-escaped.
	 */
	public String getResourceBundleValue(ResourceBundle bundle, String value) {
		String v;
		try {
			v = bundle.getString(value);
		} catch (Exception e) {
			v = value;
		}

		return DeprecatedStringUtils.escapeToHTML(v);
	}

	/**
	 * Options follow the comma list in order. Each option submits the raw entry, while its label
	 * is that entry's bundle text, escaped.
	 */
	public HtmlSelect generateSelectBox(ResourceBundle bundle, String name, String currentValue, String listOfValues) {
		HtmlSelect selectInput = new HtmlSelect();
		selectInput.setClass("gsapinputtext");
		selectInput.setStyle("width: 100%");
		selectInput.setName(name);

		Vector values = getListOfValues(listOfValues);
		if (values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				String value = (String) values.get(i);
				HtmlOption option = new HtmlOption(value);
				// A null currentValue selects no option.
				if (value.equals(currentValue)) {
					option.setSelected(true);
				}
				selectInput.addElement(option);
				selectInput.addElement(new HtmlString(getResourceBundleValue(bundle, value)));
			}
		}

		return selectInput;
	}

	public HtmlSelect generateBooleanSelectBox(ResourceBundle portalBundle, String name, String value) {
		HtmlSelect selectInput = new HtmlSelect();
		selectInput.setClass("gsapinputtext");
		selectInput.setStyle("width: 100%");
		selectInput.setName(name);

		// Option values are the literal strings true and false; STD_PERS_TRUE and STD_PERS_FALSE
		// only supply labels, falling back to the same words.
		HtmlOption TRUE = new HtmlOption("true");
		HtmlOption FALSE = new HtmlOption("false");

		String trueMsg = null, falseMsg = null;
		try {
			trueMsg = portalBundle.getString("STD_PERS_TRUE");
		} catch (Exception e) {
			trueMsg = "true";
		}
		;

		try {
			falseMsg = portalBundle.getString("STD_PERS_FALSE");
		} catch (Exception e) {
			falseMsg = "false";
		}
		;

		// 1, or yes or true in any case, selects true; any other value selects false.
		if (value.equals("1") || value.equalsIgnoreCase("Yes") || value.equalsIgnoreCase("true")) {
			TRUE.setSelected(true);
		} else {
			FALSE.setSelected(true);
		}

		selectInput.addElement(TRUE);
		selectInput.addElement(new HtmlString(DeprecatedStringUtils.escapeToHTML(trueMsg)));

		selectInput.addElement(FALSE);
		selectInput.addElement(new HtmlString(DeprecatedStringUtils.escapeToHTML(falseMsg)));

		return selectInput;
	}

	/**
	 * Splits a comma list in which a backslash escapes the next character, so a\,b,c yields two
	 * entries, a,b and c. An empty middle entry is kept (a,,b gives a, an empty entry and b), but
	 * a trailing empty one is dropped (a, gives only a).
	 */
	public static Vector getListOfValues(String values) {
		Vector vector = new Vector();
		StringBuffer buffer = new StringBuffer(values.length());
		StringBuffer value = new StringBuffer();

		buffer.append(values);
		int pos = 0;
		boolean escapeMode = false;
		for (int i = 0; i < buffer.length(); i++) {
			// The backslash itself is not copied; the character after it is appended literally
			// even when it is a comma or a backslash, so a doubled backslash yields one backslash.
			if (!escapeMode && buffer.charAt(i) == '\\')
				escapeMode = true;
			else {
				if (!escapeMode && buffer.charAt(i) == ',') {
					vector.add(value.toString());
					value.setLength(0);
				} else {
					value.append(buffer.charAt(i));
					escapeMode = false;
				}
			}
		}
		// A trailing backslash with nothing after it is dropped.
		if (value.length() > 0)
			vector.add(value.toString());

		return vector;
	}

}

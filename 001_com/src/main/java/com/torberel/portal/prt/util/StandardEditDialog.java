package com.torberel.portal.prt.util;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.runtime.PortalRuntime;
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

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Edit-mode component that renders a personalization form for the profile's personalizable
 * properties. The form posts back as the "handleEditData" request event, which doHandleEditData
 * processes.
 */
public class StandardEditDialog extends AbstractPortalComponent {
	private final String PROPERTY_TYPE_SELECT = "select[";
	private final String PROPERTY_TYPE_BOOLEAN = "boolean";

	protected void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
		response.write("This component should only be used to generate personalization dialogues.");
	}

	/**
	 * Builds the form. Texts come from the portal bundle. A missing bundle or missing key is
	 * tolerated, and any text not read stays null.
	 */
	protected void doEdit(IPortalComponentRequest request, IPortalComponentResponse response) {
		String lsUser = request.getUser().getLogonUid();
		ResourceBundle portalBundle = null;
        try {
            portalBundle =
                PortalRuntime
                    .getRuntimeResources()
                    .getPortalBundle(request.getLocale());
        } catch (Exception e) { /* tolerate not found bundle */  }
        
        String headMessage = null;
        String explanation = null;
        String descHead = null;
        String valueHead  = null;
        String noAuthMsg = null;
        String noPropMsg = null;
        String saveButton = null;
        String defaultButton = null;
        String cancelButton = null;            
        
		if (portalBundle != null) {
            // All keys are read inside one try block. If one key is missing, that key and every
            // key after it stay null.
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
            } catch (Exception e) { /* tolerate missing texts */  }
        }

		IPortalComponentProfile profile = request.getComponentContext().getProfile();
		// The form action below carries this event, so a submit returns to the component as that
		// request event.
		IPortalRequestEvent event = request.createRequestEvent("handleEditData");

		HtmlContainer topContainer = new HtmlContainer();
		topContainer.setClass("prtlBody");
		
		HtmlSpan titlespan = new HtmlSpan();
		topContainer.addElement(titlespan);
		titlespan.setClass("gSAPGroupHeader");
		titlespan.setStyle("width: 100%");
		titlespan.addElement("<LEFT>");
		String iviewtitle =  "";
		
			// A lowercase "title" wins over "Title". If neither is set, the header stays empty.
			if (request.getComponentContext().getProfile().getProperty("title") != null)
				
				iviewtitle =  request.getComponentContext().getProfile().getProperty("title");
			else if (request.getComponentContext().getProfile().getProperty("Title") != null)
				iviewtitle =  request.getComponentContext().getProfile().getProperty("Title");
		
		titlespan.addElement(iviewtitle);
		titlespan.addElement("</LEFT>");
	
		HtmlDiv propDiv = new HtmlDiv();
		topContainer.addElement(propDiv);	
	
		// This help span is attached only further down, and only when at least one property row
		// was written.
		HtmlSpan helpspan = new HtmlSpan();
		helpspan.setClass("gSAPP");
		helpspan.addElement(explanation);
		propDiv.addElement(new HtmlBr());

		HtmlForm editForm = new HtmlForm();
		editForm.setMethod(HtmlForm.FormMethod.POST);
		IPortalComponentURI uri = request.createPortalComponentURI();
		uri.setPortalRequestEvent(event);
		editForm.setAction(uri.toString());		
		
		HtmlDiv innerDiv = new HtmlDiv();
		editForm.addElement(innerDiv);		
		innerDiv.setStyle("width: 100%");
		
		boolean hasAtLeastOnePropertyToCustomize = false;
		Enumeration propEnum = profile.getProperties();
		HtmlTable propTable = null;
		

        // Without a logon id no table is built, and the dialog falls through to the
        // no-authorization message.
        if (propEnum != null && lsUser != null) {
            propTable = new HtmlTable();
            propTable.setWidth("100%");
            propTable.addElement("<LEFT>");
            propTable.addElement(
                    new HtmlColGroup().addElement(new HtmlCol().setWidth("35%")).addElement(new HtmlCol().setWidth("65%")));
            HtmlRow headRow = new HtmlRow();
            propTable.addElement(headRow);
            headRow.addElement("<td class=gsapb>" + descHead + "</td><td class=gsapb>" + valueHead + "</td>");
            HtmlRow proprow = null;
            HtmlCell propCellName = null;
            HtmlCell propCellValue = null;
            
            ResourceBundle bundle = null;
            try {
                bundle = request.getResourceBundle();
            } catch (Exception e) { /* tolerate when not found */ }
            
			//Comparator to sort the personalizable property names according to their description
			//The description is coming from the description attribute of the property
        	Comparator comparator = new NameComparator(profile);
    		// Only personalizable properties are collected. They are then ordered by display name
    		// rather than by enumeration order.
    		Vector properties = new Vector();
        	
			while (propEnum.hasMoreElements()) {
				String name = (String) propEnum.nextElement();
				if (profile.isPersonalizableProperty(name)) {
	        		properties.add(new BeautifulPropertyName(profile, bundle, name));				
				}
			}
			// Collections.sort is stable, so properties with equal display names (ignoring case)
			// keep their enumeration order.
			Collections.sort(properties, comparator);
			propEnum =  properties.elements();
			
			while (propEnum.hasMoreElements()) {
				BeautifulPropertyName bpn = (BeautifulPropertyName)propEnum.nextElement();
				String name = bpn.getPropertyName();
				String desc = bpn.getBeautifulName();
				String value = profile.getProperty(name);                
                
				proprow = new HtmlRow();
				propTable.addElement(proprow);		
				propTable.addElement("</LEFT>");		
            
				propCellName = new HtmlCell();
				propCellName.setClass("gSAPP");
				proprow.addElement(propCellName);
				propCellName.addElement(StringUtils.escapeToHTML(desc));
            
				// This flag is set as soon as one row exists. It decides which of the three blocks
				// below runs and whether the default button appears.
				hasAtLeastOnePropertyToCustomize = true;
            
				propCellValue = new HtmlCell();
				proprow.addElement(propCellValue);
				String propertyType = profile.getPropertyAttribute(name, "type");
				// A property without a type attribute is edited as free text.
				if (propertyType == null) propertyType = "string";
    
				// The type has the form "select[a,b,c]". The substring removes the prefix and the
				// final character, so "select[red,green]" yields "red,green".
				if (propertyType.startsWith(PROPERTY_TYPE_SELECT)) {
					String values =
						propertyType.substring(PROPERTY_TYPE_SELECT.length(), propertyType.length() - 1);
    
					HtmlSelect htmlSelect = generateSelectBox(name, value, values);
					propCellValue.addElement(htmlSelect);
    
				} else if (propertyType.equals(PROPERTY_TYPE_BOOLEAN)) {
					HtmlSelect htmlSelect = generateBooleanSelectBox(name, value);
					propCellValue.addElement(htmlSelect);
				} else {
					HtmlTextInput textInput = new HtmlTextInput();
					propCellValue.addElement(textInput);
					textInput.setClass("gSAPInputText");
					textInput.setStyle("width: 100% ; ");
					textInput.setName(name);
					textInput.setValue(value);
				}
            
			}
        }
		// There are three outcomes: the editable table with save and default buttons, the
		// no-property message, or the no-authorization message. Cancel is added in every case.
		if (hasAtLeastOnePropertyToCustomize && lsUser != null) {
			propDiv.addElement(helpspan);	
			propDiv.addElement(editForm);
			innerDiv.addElement(propTable);
			innerDiv.addElement("<br><br><input class=gsapinputbutton type=\"submit\" name=\"save\" value=\"" + saveButton + "\">");
		}
		else if (lsUser != null) {
			propDiv.addElement(editForm);
			innerDiv.addElement("<br><br><span class=gsapb style=\"color: blue\">" + noPropMsg +"</span><br><br>");			
		}
		else {
			propDiv.addElement(editForm);
			innerDiv.addElement("<br><br><span class=gsapb style=\"color: blue\">"+ noAuthMsg +"</span><br><br>");
		}
		innerDiv.addElement("&nbsp;&nbsp;<input class=gsapinputbutton type=\"submit\" name=\"cancel\" value=\""+cancelButton+"\">");
		if (hasAtLeastOnePropertyToCustomize && lsUser != null) {
			innerDiv.addElement("&nbsp;&nbsp;<input class=gsapinputbutton type=\"submit\" name=\"default\" value=\""+defaultButton+"\">");
		}
			
		innerDiv.addElement(" </DIV>");

		response.write(topContainer.toString());
	}

	/**
	 * Handles the posted form. Cancel sets neither flag, so nothing is changed or stored. If both
	 * save and default are present, save takes precedence.
	 */
	public void doHandleEditData(IPortalComponentRequest request, IPortalRequestEvent event) {
		IPortalRequestEventData data = event.getData();

		boolean doSave = data.getAttribute("save") != null;
		boolean doDefault = data.getAttribute("default") != null;

		if (doSave || doDefault) {
			Enumeration allProps = data.getAttributesEnumeration();

			if (allProps != null && allProps.hasMoreElements()) {
				IPortalComponentProfile profile = request.getComponentContext().getProfile();

				while (allProps.hasMoreElements()) {
					String name = (String) allProps.nextElement();

					// The button names are skipped case-insensitively, so a property called "Save"
					// or "Default" cannot be changed here. Posted names that are not
					// personalizable are ignored.
					if (name != null
						&& !name.equalsIgnoreCase("save")
						&& !name.equalsIgnoreCase("default")
						&& profile.isPersonalizableProperty(name)) {
						if (doSave) {
							// A posted field without a value leaves the stored property unchanged.
							String value = (String) data.getAttribute(name);
							if (value != null)
								profile.setProperty(name, value);
						} else if (doDefault) {
							// Default resets only the properties that were posted with the form,
							// not every property of the profile.
							profile.resetProperty(name);
						}
					}
				}
				// The profile is stored once after the loop. This happens whenever at least one
				// attribute was posted, even if no property matched.
				profile.store();
				request.getNode().setNodeMode(NodeMode.REFRESH_MODE);
			}
		}
	}

	/**
	 * Builds a dropdown from a comma list as parsed by getListOfValues. currentValue must not be
	 * null, because equals is called on it.
	 */
	public HtmlSelect generateSelectBox(String name, String currentValue, String listOfValues) {
		HtmlSelect selectInput = new HtmlSelect();
		selectInput.setClass("gsapinputtext");
		selectInput.setStyle("width: 100%");
		selectInput.setName(name);
		//The current value is not checked against the list of available values
		Vector values = getListOfValues(listOfValues);
		if (values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				String value = (String) values.get(i);
				HtmlOption option = new HtmlOption(value);
				// Matching is exact and case-sensitive. If nothing matches, no option is marked
				// selected.
				if (currentValue.equals(value)) {
					option.setSelected(true);
				}
				selectInput.addElement(option);
				selectInput.addElement(new HtmlString(StringUtils.escapeToHTML(value)));
			}
		}
		return selectInput;
	}

	/**
	 * Builds a true/false dropdown. value must not be null. "1", or "yes" / "true" in any case,
	 * selects true; everything else, including an empty string, selects false.
	 */
	public HtmlSelect generateBooleanSelectBox(String name, String value) {
		HtmlSelect selectInput = new HtmlSelect();
		selectInput.setClass("gsapinputtext");
		selectInput.setStyle("width: 100%");
		selectInput.setName(name);
		HtmlOption TRUE = new HtmlOption("true");
		HtmlOption FALSE = new HtmlOption("false");
		TRUE.setValue("true");
		FALSE.setValue("false");

		if (value.equals("1")
			|| value.equalsIgnoreCase("Yes")
			|| value.equalsIgnoreCase("true")) {

			TRUE.setSelected(true);
		} else {
			FALSE.setSelected(true);
		}

		selectInput.addElement(TRUE);
		selectInput.addElement(new HtmlString(TRUE.getValue()));
		selectInput.addElement(FALSE);
		selectInput.addElement(new HtmlString(FALSE.getValue()));

		return selectInput;
	}

	/**
	 * Splits on unescaped commas, and a backslash takes the next character literally. Examples:
	 * "a\,b,c" gives ["a,b", "c"]. "a,,b" keeps the empty middle field. "a," gives ["a"], because
	 * a trailing empty field is dropped. An empty input gives an empty vector. values must not be
	 * null.
	 */
	public static Vector getListOfValues(String values) {
		Vector vector = new Vector();
		StringBuffer buffer = new StringBuffer(values.length());
		StringBuffer value = new StringBuffer();
		buffer.append(values);
		int pos = 0;
		boolean escapeMode = false;
		for (int i = 0; i < buffer.length(); i++) {
			//a backslash escapes the next character
			if (escapeMode == false && buffer.charAt(i) == '\\') {
				escapeMode = true;
				//an unescaped comma starts a new field
			} else if (escapeMode == false && buffer.charAt(i) == ',') {
				vector.add(value.toString());
				value.setLength(0);
			} else {
				value.append(buffer.charAt(i));
				escapeMode = false;
			}
		}
		//add the last field if it is not empty
		if (value.length() > 0) {
			vector.add(value.toString());
		}
		return vector;
	}
	
	/** This private class sorts the properties on the description of the properties 
	 * (which is coming from the description attribute of the Property).
	 * If there is none, the plain description or else the plain name of the property is used.
	 * 
	 * **/
	private class NameComparator implements Comparator {
		IPortalComponentProfile mm_profile = null;
		public NameComparator(IPortalComponentProfile profile) {
			this.mm_profile = profile;
		}

		/**
		 * Compares its two arguments for order.  Returns a negative integer,
		 * zero, or a positive integer as the first argument is less than, equal
		 * to, or greater than the second.<p>
		 *
		 * In the foregoing description, the notation
		 * <tt>sgn(</tt><i>expression</i><tt>)</tt> designates the mathematical
		 * <i>signum</i> function, which is defined to return one of <tt>-1</tt>,
		 * <tt>0</tt>, or <tt>1</tt> according to whether the value of
		 * <i>expression</i> is negative, zero or positive.<p>
		 *
		 * The implementor must ensure that <tt>sgn(compare(x, y)) ==
		 * -sgn(compare(y, x))</tt> for all <tt>x</tt> and <tt>y</tt>.  (This
		 * implies that <tt>compare(y, x)</tt> must throw an exception if and only
		 * if <tt>compare(x, y)</tt> throws an exception.)<p>
		 *
		 * The implementor must also ensure that the relation is transitive:
		 * <tt>((compare(x, y)&gt;0) && (compare(y, z)&gt;0))</tt> implies
		 * <tt>compare(x, z)&gt;0</tt>.<p>
		 *
		 * Finally, the implementer must ensure that <tt>compare(x, y)==0</tt>
		 * implies that <tt>sgn(compare(x, z))==sgn(compare(y, z))</tt> for all
		 * <tt>z</tt>.<p>
		 *
		 * It is generally the case, but <i>not</i> strictly required that
		 * <tt>(compare(x, y)==0) == (x.equals(y))</tt>.  Generally speaking,
		 * any comparator that violates this condition should clearly indicate
		 * this fact.  The recommended language is "Note: this comparator
		 * imposes orderings that are inconsistent with equals."
		 *
		 * @param o1 the first object to be compared.
		 * @param o2 the second object to be compared.
		 * @return a negative integer, zero, or a positive integer as the
		 * 	       first argument is less than, equal to, or greater than the
		 *	       second.
		 * @throws ClassCastException if the arguments' types prevent them from
		 * 	       being compared by this Comparator.
		 */
		public int compare(Object o1, Object o2) {
			// Case-insensitive comparison of display names. getBeautifulName falls back to the raw
			// property name when no description exists.
			return ((BeautifulPropertyName)o1).getBeautifulName().compareToIgnoreCase(((BeautifulPropertyName)o2).getBeautifulName());
		}
		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			return false;
		}
		/**
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return super.hashCode();
		}
	}
	
	/**
	 * Pairs a property name with its display name. Lookup order: the bundle text for the
	 * "description" attribute token, then the "plainDescription" attribute, then the name itself.
	 */
	private class BeautifulPropertyName {
		String mm_propertyName = null;
		String mm_description = null;
		
		BeautifulPropertyName(IPortalComponentProfile profile, ResourceBundle bundle, String propertyName) {
			this.mm_propertyName = propertyName;
			String descToken = profile.getPropertyAttribute(this.mm_propertyName, "description");
            try {
                if (bundle != null && descToken != null) {
                    mm_description = bundle.getString(descToken);
                }
            } catch (Exception e) {}
            if (mm_description == null)
                mm_description = profile.getPropertyAttribute(mm_propertyName, "plainDescription");
            if (mm_description == null)
                mm_description = this.mm_propertyName;
		}
		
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
}

/*
 * Renders and saves the personalizable properties of a portal component profile.
 * displayCurrentProfile writes a POST form whose action URI carries a "SaveCurrentProfile" request
 * event; each personalizable property of the profile found under request value
 * "SendEditedComponent" becomes an input named after its key, and other properties become
 * read-only cells. doSaveCurrentProfile then copies non-empty request parameters with matching
 * keys into the component context's profile and stores it. Both methods work from the same
 * property keys, so the input names must match the profile's property names.
 */
package com.torberel.portal.prt.util;

import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.runtime.ProfileNotFoundException;

import java.util.Enumeration;

public class EditProfile
{
    private final String sKey = "com.torberel.portal.prt.test.component.component.EditProfile";
    private final String SaveProfile = "SaveProfile";
    private final String SendEditedComponent = "SendEditedComponent";
    private static final String STRING_EDITCANCEL = "editcancel";
    
    public void displayCurrentProfile(final IPortalComponentRequest request, final IPortalComponentResponse response) {
        request.getNode().getNodeName();
        String lsEventMsg = null;
        String Save = null;
        Save = request.getParameter("Save");
        // The event is attached to the form's action URI, so posting the form raises the
        // SaveCurrentProfile request event.
        final IPortalRequestEvent loEvent = request.createRequestEvent("SaveCurrentProfile");
        response.write("<form method=\"POST\" ");
        final IPortalComponentURI uri = request.createPortalComponentURI();
        uri.setPortalRequestEvent(loEvent);
        response.write("action=\"" + uri.toString() + "?Save=Yes " + "\">\n");
        final String TestUser = request.getUser().getLogonUid();
        String UserConnected;
        // Falls back to "Default User" for the heading when the user has no logon id.
        if (TestUser == null) {
            UserConnected = "Default User";
        }
        else {
            UserConnected = request.getUser().getLogonUid();
        }
        response.write("<Table border=\"1\"><TR>");
        response.write("\n <B>" + "Profile of the component for " + UserConnected + ": </B>&nbsp;" + "<BR><BR>" + "<CENTER>");
        response.write("<input type=\"submit\" name=\"eventSubmit_doAdd\" value=\"Save\">&nbsp;");
        response.write("<input type=\"submit\" name=\"eventSubmit_doClose\" value=\"" + StringUtils.escapeToJS("cancel") + "\">" + "<BR><HR>" + "</CENTER>\n");
        response.write("\n<input type=\"hidden\" name=\"eventSubmit_doAdd\" value=\"Execute\">\n");
        response.write("\n<input type=\"hidden\" name=\"targetComponentName\" value=\"EventTestComponent\">\n");
        try {
            // The profile to render is read from request value "SendEditedComponent", not from the
            // component context that the save uses.
            final IPortalComponentProfile newprofile = (IPortalComponentProfile)request.getValue("SendEditedComponent");
            final Enumeration newenum = newprofile.getProperties();
            while (newenum.hasMoreElements()) {
                final String newattrName = (String)newenum.nextElement();
                String attrValue = newprofile.getProperty(newattrName);
                String oldattrName = newattrName;
                // Only personalizable properties become editable inputs; the label uses the
                // "description" attribute when present, else the key.
                if (newprofile.isPersonalizableProperty(newattrName)) {
                    if (newprofile.getPropertyAttribute(newattrName, "description") != null) {
                        oldattrName = newprofile.getPropertyAttribute(oldattrName, "description");
                    }
                    attrValue = newprofile.getProperty(newattrName);
                    // the input is named after the property key, which is what doSaveCurrentProfile reads
                    response.write("</tr><tr><td bgcolor=\"Aqua\" bordercolor=\"Black\">" + StringUtils.escapeToHTML(oldattrName) + "</td><td><input name=\"" + StringUtils.escapeToHTML(newattrName) + "\" value=\"" + StringUtils.escapeToHTML(attrValue) + "\"></td></tr>");
                }
                else {
                    // Non-personalizable properties are shown read-only in a silver cell with
                    // their escaped value.
                    response.write("</tr><tr><td bgcolor=\"Silver\" bordercolor=\"Black\">" + StringUtils.escapeToHTML(oldattrName) + " </td><td>&nbsp; " + StringUtils.escapeToHTML(attrValue) + "</td></tr>");
                }
            }
            response.write("</TD></TR></Table>");
        }
        catch (ProfileNotFoundException mye) {
            response.write(mye.toHTML());
        }
        catch (PortalComponentException comexc) {
            response.write(comexc.toHTML());
        }
        response.write("</Form>\n");
    }
    
    public void doSaveCurrentProfile(final IPortalComponentRequest request, final IEvent event) {
        request.getParameter("lsEventMsg");
        // The form sends eventSubmit_doAdd both as the Save button's name and as a hidden field;
        // its presence gates the store call.
        final String hiddenvalue = request.getParameter("eventSubmit_doAdd");
        try {
            final IPortalComponentProfile usedprofile = request.getComponentContext().getProfile();
            final Enumeration newenum = usedprofile.getProperties();
            while (newenum.hasMoreElements()) {
                final String attrNameEdit = (String)newenum.nextElement();
                if (attrNameEdit != null) {
                    final String newCompProf = request.getParameter(attrNameEdit);
                    // Empty or missing parameters leave a property unchanged, and
                    // non-personalizable keys are never overwritten even if posted.
                    if (newCompProf != null && newCompProf.length() != 0 && usedprofile.isPersonalizableProperty(attrNameEdit)) {
                        request.getComponentContext().getProfile().setProperty(attrNameEdit, newCompProf);
                    }
                    usedprofile.getProperty(attrNameEdit);
                }
            }
            if (hiddenvalue != null) {
                // Changes set above are persisted only here.
                usedprofile.store();
            }
        }
        catch (ProfileNotFoundException ex) {}
    }
}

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

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

// This class generates a generic edit dialog that allows to personalize (edit)
// all properties of the component profile that are marked as personalizable.
//
// Additionally, properties whose type is "select" or "boolean" are rendered
// as select boxes. (e.g. type=boolean or type=select[truth,beauty]).
//
// If the property has a "description" attribute, it is looked up as a key in
// the component's resource bundle and used as the displayed name; otherwise
// the "plainDescription" attribute or the property key is used.

public class StandardEditDialog extends AbstractPortalComponent {

  //----------------------------------------------------------------------------

  // internal class for beautifying attribute names
  //
  private class BeautifulPropertyName {

    String mm_propertyName = null;
    String mm_description = null;

    
    // --- constructor of a propertyname bean
    BeautifulPropertyName (  IPortalComponentProfile profile, 
                             ResourceBundle          bundle, 
                             String propertyName               ) {

      mm_propertyName = propertyName;

      // try to get translation token
      String descToken = profile.getPropertyAttribute ( mm_propertyName, "description" );
      // use it if it is available
      try {
        // When the bundle lookup throws, for example on a missing key, the exception is swallowed
        // and mm_description stays null, so the plain description is tried next.
        if ( ( bundle != null) && 
             ( descToken != null) ) {
  	      mm_description = bundle.getString ( descToken );
        }
      } catch ( Exception e ) { }
    
      // if the above doesn't work, try the plained version
      if ( mm_description == null )
        mm_description = profile.getPropertyAttribute ( mm_propertyName, "plainDescription" );
      
      // fall back to the property name
      if ( mm_description == null )	
        mm_description = mm_propertyName;
    }


    // --- returns the beautiful description
    public String getBeautifulName ( ) { 
      // The constructor always sets mm_description to a non-null value unless the property name
      // itself is null, so this normally returns the description.
      if ( mm_description != null ) return mm_description;     
      return mm_propertyName; 
    }


    // --- returns the real propertyname
    public String getPropertyName ( ) { return mm_propertyName; }
  }

  //----------------------------------------------------------------------------

  // internal class for sorting attributes by beautiful names
  //
  private class NameComparator implements Comparator {
    
    IPortalComponentProfile mm_profile = null;

    // --- constructor
    public NameComparator ( IPortalComponentProfile profile ) { mm_profile = profile; }

    // --- comparison function based on beautified names
    public int compare   ( Object o1, 
                           Object o2 ) {
      // The comparison ignores case and uses the displayed name, not the property key, so the rows
      // follow what the user reads in the current locale.
      return ( ( BeautifulPropertyName ) o1 ) . getBeautifulName ( ) . compareToIgnoreCase ( ( (BeautifulPropertyName) o2 ) . getBeautifulName ( ) );
    }
    
    // --- comparators are never considered equal
    public boolean equals ( Object obj ) { return false; }

    // --- fake implementation
    public int hashCode ( ) { return super.hashCode ( ); }
  } // class(NameComparator)

  //----------------------------------------------------------------------------

  private final String PROPERTY_TYPE_SELECT = "select[";
  private final String PROPERTY_TYPE_BOOLEAN = "boolean";
    


  // -------------------------------------------------------------

  protected void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
  {
    // The normal view only prints this notice. The dialog is rendered in edit mode.
    response.write("This component should only be used to generate personalization dialogues.");
  }

  // -------------------------------------------------------------

  protected void doEdit(IPortalComponentRequest request, IPortalComponentResponse response) {

    // get user
    String lsUser = request.getUser ( ).getLogonUid ( );

    // get required resource bundle
    ResourceBundle portalBundle = null;
    // When the portal bundle is unavailable, every text below stays null and is concatenated as
    // "null" into the page.
    try { portalBundle = PortalRuntime.getRuntimeResources ( ).getPortalBundle ( request.getLocale ( ) );
    } catch ( Exception e ) { ; }
    
    // initialize texts
    String headMessage =  null;
    String explanation =  null;
    String descHead =     null;
    String valueHead =    null;
    String noAuthMsg =    null;
    String noPropMsg =    null;
    String saveButton =   null;
    String defaultButton =null;
    String cancelButton = null;

    // get all required message bundle entries
    if ( portalBundle != null ) {
      // All texts are fetched in one try block, so a missing key leaves that text and every later
      // text null.
      try { 
        headMessage =   portalBundle.getString ( "STD_PERS_HEAD_MESSAGE" );
        explanation =   portalBundle.getString ( "STD_PERS_EXPLANATION" );
        descHead =      portalBundle.getString ( "STD_PERS_DESCRIPTIONHEAD" );
        valueHead =     portalBundle.getString ( "STD_PERS_VALUEHEAD" );
        noAuthMsg =     portalBundle.getString ( "STD_PERS_NO_AUTH" );
        noPropMsg =     portalBundle.getString ( "STD_PERS_NO_PROP" );
        saveButton =    portalBundle.getString ( "STD_PERS_SAVE" );
        defaultButton = portalBundle.getString ( "STD_PERS_DEFAULT" );
        cancelButton =  portalBundle.getString ( "STD_PERS_CANCEL" );
      } catch ( Exception e ) { ; }
    }

    // get profile of component
    IPortalComponentProfile profile = request.getComponentContext().getProfile ( );

    // create edit event
    IPortalRequestEvent event = request.createRequestEvent ( "handleEditData" );


    // **************************************
    // * TOPLEVEL CONTAINER AND SOME BASICS *
	  // **************************************
	  // container
  	HtmlContainer topContainer = new HtmlContainer ( );
    topContainer.setClass ( "prtlBody" );

    // title
    HtmlSpan titlespan = new HtmlSpan ( );
    topContainer.addElement ( titlespan );
    titlespan.setClass( "gSAPGroupHeader" );    
    titlespan.setStyle("width: 100%");
    titlespan.addElement("<LEFT>");

    String iviewtitle = "";
    // The lowercase "title" key wins over "Title". If neither is set, an empty title is written.
    if (request.getComponentContext().getProfile().getProperty("title") != null) {
      iviewtitle = request.getComponentContext().getProfile().getProperty("title");
    } else if (request.getComponentContext().getProfile().getProperty("Title") != null) {
      iviewtitle = request.getComponentContext().getProfile().getProperty("Title");
    }

    titlespan.addElement( iviewtitle );
    titlespan.addElement("</LEFT>");

    // content
    HtmlDiv propDiv = new HtmlDiv();
    topContainer.addElement( propDiv );
		
    HtmlSpan helpspan = new HtmlSpan ( );
    helpspan.setClass ( "gSAPP" );
    // helpspan is attached to the page only when properties are shown. In the other branches the
    // explanation never appears.
    helpspan.addElement ( explanation );
    propDiv.addElement( new HtmlBr() );

	  // ************
	  // * FORM     *
	  // ************
    // create form
    HtmlForm editForm = new HtmlForm ( );
    editForm.setMethod ( HtmlForm.FormMethod.POST );

    // set action of URI to the edit event 
    IPortalComponentURI uri = request.createPortalComponentURI ( );
    // The form posts to this component with the "handleEditData" event, which is dispatched to
    // doHandleEditData.
    uri.setPortalRequestEvent ( event );
    editForm.setAction ( uri.toString ( ) );

	  // div inside the form
    HtmlDiv innerDiv = new HtmlDiv ( );
    editForm.addElement ( innerDiv );
    innerDiv.setStyle("width: 100%");

    // ************
	  // * PROPERTY *
	  // * TABLE    *
	  // ************

    HtmlTable propTable = null;
    // This flag becomes true only when a personalizable property produces a row. Together with a
    // non-null user, it decides between the form with the table and a message.
    boolean hasAtLeastOnePropertyToCustomize = false;

    // get properties of the profile
    Enumeration propEnum = profile.getProperties ( );

    // initialize table and header if there are properties and a user
    if ( ( propEnum != null ) && ( lsUser != null ) ) {
    	
    	// table
      propTable = new HtmlTable ( );
      propTable.setWidth ( "100%" );
      propTable.addElement("<LEFT>");

      propTable.addElement ( new HtmlColGroup ( )
                                .addElement ( new HtmlCol ( ).setWidth ( "35%" ) )
                                .addElement ( new HtmlCol ( ).setWidth ( "65%" )  ) ); 
      // header
      HtmlRow headRow = new HtmlRow ( );
      propTable.addElement ( headRow );
      headRow.addElement ( "<td class=gsapb>" + descHead + "</td>" + "<td class=gsapb>" + valueHead + "</td>" );

      // ****************
	    // * PROPERTY ROW *
	    // ****************
      HtmlRow  proprow = null;
      HtmlCell propCellName  = null;
      HtmlCell propCellValue = null;

      // get the component's resource bundle
      ResourceBundle bundle = null;
      try { bundle = request.getResourceBundle ( ); } catch ( Exception e ) { ; }

      // create comparator for naming
      NameComparator comparator = new NameComparator( profile );

      // collect the personalizable properties
      Vector properties = new Vector();

      while (propEnum.hasMoreElements()) {
        // Only personalizable properties are shown. The save handler applies the same check, so a
        // posted field for any other property is ignored.
        String name  = (String)  propEnum.nextElement ( );
        if ( profile.isPersonalizableProperty ( name ) ) 
          properties.add(new BeautifulPropertyName(profile,bundle,name));
      }
      // Sorting has to happen before any row is built, because rows are appended to the table in
      // this order.
      Collections.sort(properties,comparator);
      propEnum = properties.elements();

      while ( propEnum.hasMoreElements ( ) ) {
        BeautifulPropertyName bpn = (BeautifulPropertyName) propEnum.nextElement ( );
        String name  = bpn.getPropertyName ( );
        String desc  = bpn.getBeautifulName ( );
        String value = profile.getProperty ( name );

        // insert a row
        proprow = new HtmlRow ( );
        propTable.addElement (proprow );
        propTable.addElement ("</LEFT>");
        
        // cell with name (plain string which is escaped)
        propCellName = new HtmlCell ( ); 
   	    propCellName.setClass ( "gSAPP" );
        proprow.addElement ( propCellName );
        // The description is escaped because it can come from a bundle, a profile attribute or the
        // raw key.
        propCellName.addElement(DeprecatedStringUtils.escapeToHTML(desc));
		    
        hasAtLeastOnePropertyToCustomize = true;

        // value cell with value and type
        propCellValue = new HtmlCell ( );
        proprow.addElement ( propCellValue );

        // check property type: we have select[] or boolean or var
        HtmlSelect htmlSelect;

        // A property with no type attribute is treated as "string" and gets a plain text input.
        String propertyType = profile.getPropertyAttribute ( name, "type" );
        if ( propertyType == null )
          propertyType = "string";

        if (  propertyType.startsWith ( PROPERTY_TYPE_SELECT ) ) {
          // The type has the form "select[a,b,c]": the prefix is cut off and the last character is
          // dropped on the assumption that it is "]". For "select[truth,beauty]" this yields
          // "truth,beauty".
          String values = propertyType.substring ( PROPERTY_TYPE_SELECT.length(), propertyType.length()-1 );
          htmlSelect = generateSelectBox ( name, 
                                           value, 
                                           values );
          propCellValue.addElement ( htmlSelect );
        } else if ( propertyType.equals ( PROPERTY_TYPE_BOOLEAN ) ) {
          htmlSelect = generateBooleanSelectBox ( name, 
                                                  value );
          propCellValue.addElement ( htmlSelect );
        } else {
          HtmlTextInput textInput = new HtmlTextInput ( );
          propCellValue.addElement ( textInput );
          textInput.setClass ( "gSAPInputText" );
          textInput.setStyle ( "width: 100% ; " );
          textInput.setName ( name );
          textInput.setValue ( value );
        }
      } // while
    }


    // **********************
	  // * NO DATA TO EDIT ?  *
	  // **********************

    // add property table and field/button if there are properties/user credentials are ok
    if( ( hasAtLeastOnePropertyToCustomize ) &&
        ( lsUser != null                   ) ) {
      propDiv.addElement( helpspan );
      propDiv.addElement( editForm );
      innerDiv.addElement( propTable );

      // add edit buttons
      innerDiv.addElement ( "<br><br><input class=gsapinputbutton type=\"submit\" name=\""
                          + "save" + "\" value=\"" + saveButton + "\">");      

    } else if ( lsUser != null ) {
    	// add no edit message
    	propDiv.addElement( editForm );
      innerDiv.addElement ( "<br><br><span class=gsapb style=\"color: blue\">"
                          + noPropMsg +  "</span><br><br>" );
    } else { 
    	// add no auth message
  		propDiv.addElement( editForm );
      innerDiv.addElement ( "<br><br><span class=gsapb style=\"color: blue\">"
                          + noAuthMsg +  "</span><br><br>" );
    }        


    // add cancel and default buttons
    innerDiv.addElement ( "&nbsp;&nbsp;<input class=gsapinputbutton type=\"submit\" name=\""
                        + "cancel" + "\" value=\"" + cancelButton  + "\">" );
    // The default button appears under the same condition as the save button, because reset needs
    // the property fields to be posted.
    if( ( hasAtLeastOnePropertyToCustomize ) &&
        ( lsUser != null                   ) )
      innerDiv.addElement ( "&nbsp;&nbsp;<input class=gsapinputbutton type=\"submit\" name=\""
                          + "default" + "\" value=\"" + defaultButton  + "\">" );
    innerDiv.addElement ( " </DIV>" );

    // write
    response.write ( topContainer.toString ( ) );
  }

  // -------------------------------------------------------------

  public void doHandleEditData ( IPortalComponentRequest request, 
                                 IPortalRequestEvent     event ) {

    IPortalRequestEventData data = event.getData();
    
    // check buttons
    boolean doSave  = ( data.getAttribute("save")  != null );
    boolean doDefault  = ( data.getAttribute("default")  != null );

    if ((doSave) || (doDefault)) {
      
      // get data for save or default
      Enumeration allProps = data.getAttributesEnumeration();
      
      if ( ( allProps != null                ) &&
           ( allProps.hasMoreElements ( )    )    ) {

        IPortalComponentProfile profile = request.getComponentContext().getProfile();
      
        while (allProps.hasMoreElements()) {
          String name = (String) allProps.nextElement();

          // The button names "save" and "default" come back as request attributes too. They are
          // skipped here so they never reach the profile as properties, even if a profile key has
          // the same name.
          if ( ( name != null ) &&
               ( ! name.equalsIgnoreCase ( "save"  ) ) &&
               ( ! name.equalsIgnoreCase ( "default" ) ) &&
               ( profile.isPersonalizableProperty ( name ) ) ) {
            // Save takes precedence when both buttons are present. A null value leaves the
            // property as it is, so a field missing from the post does not clear it.
            if (doSave) {
              String value = data.getAttribute(name);            
              if (value != null) profile.setProperty(name,value);
          	} else {
          		// Default resets only properties whose names were posted. Names the form did not
          		// submit keep their personalized values.
          		if (doDefault) profile.resetProperty(name);
          	}            
          }
        }

        // The profile is stored once, after all changes, and only when the post carried
        // attributes. Cancel, or an empty post, stores nothing and leaves the node mode unchanged.
        profile.store();
        // Refresh mode makes the node render again with the stored values.
        request.getNode ( ).setNodeMode ( NodeMode.REFRESH_MODE );
      }
    }
  }

  //----------------------------------------------------------------------------

  // generates the select box for comma-separated values
  public HtmlSelect generateSelectBox ( String name, 
                                        String currentValue, 
                                        String listOfValues  ) {


    HtmlSelect selectInput = new HtmlSelect ( );
    selectInput.setClass ( "gsapinputtext" );
    selectInput.setStyle ( "width: 100%" );
    selectInput.setName ( name );

    Vector values = getListOfValues ( listOfValues );
    if( ( values              != null ) &&
        ( values.size ( ) > 0         ) ) {
      for ( int i = 0; i < values.size ( ); i++ ) {
        String value = ( String ) values.get ( i );
        HtmlOption option = new HtmlOption ( value );
        // A select-typed property with no value yet selects no option.
        if ( value.equals ( currentValue ) ) option.setSelected ( true );
        selectInput.addElement ( option );
        // The option text is written as an escaped string after each option element. The option
        // itself is built from the raw value.
        selectInput.addElement ( new HtmlString ( DeprecatedStringUtils.escapeToHTML(value) ) );
      }
    }

    return selectInput;
  }

  //----------------------------------------------------------------------------

  // shall create a TRUE/FALSE select box
  public HtmlSelect generateBooleanSelectBox ( String name, String value ) {

    HtmlSelect selectInput = new HtmlSelect ( );
    // cosmetic
    selectInput.setClass("gsapinputtext");
    selectInput.setStyle("width: 100%");
    selectInput.setName( name );

    // new entries
    HtmlOption TRUE  = new HtmlOption ( "true"  );
    HtmlOption FALSE = new HtmlOption ( "false" );
    TRUE.setValue ( "true"  );
    FALSE.setValue( "false" );
    // selection
    if ( ( value.equals ( "1"     ) ) ||
         ( value.equalsIgnoreCase ( "Yes"   ) ) ||
         ( value.equalsIgnoreCase ( "true"  ) )    )
      TRUE.setSelected ( true );
    else
      FALSE.setSelected ( true );
    // mount options
    selectInput.addElement ( TRUE  );
    // The same visible text follows each option element, as in generateSelectBox.
    selectInput.addElement ( new HtmlString ( TRUE .getValue ( ) ) );
    selectInput.addElement ( FALSE );
    selectInput.addElement ( new HtmlString ( FALSE.getValue ( ) ) );

    return selectInput;
  }

  //----------------------------------------------------------------------------

  // returns a vector of stringvalues which are comma-separated
  public static Vector getListOfValues ( String values ) {

    // vector for return of string values
    Vector vector = new Vector ( );

    // buffers
    StringBuffer buffer = new StringBuffer ( values.length ( ) );
    StringBuffer value = new StringBuffer ( );

    // initialize buffer
    buffer.append ( values );
    // pos is never read.
    int pos = 0;
    boolean escapeMode = false;
    
    // A backslash makes the next character literal, so "a\,b,c" yields "a,b" and "c". A backslash
    // is itself dropped unless it is escaped, so "\\" yields one backslash.
    for ( int i = 0; i < buffer.length ( ); i++ ) {
      // enter escape mode if required
      if ( ( ! escapeMode ) &&
           ( buffer.charAt ( i ) == '\\' ) )
        escapeMode = true;
      else
        // add the value if there is a comma
        if ( ( ! escapeMode            ) &&
             ( buffer.charAt ( i ) == ',' ) ) {
          // Empty items between commas are kept, so "a,,b" yields "a", "", "b", while a trailing
          // comma adds nothing after it. A trailing lone backslash is dropped.
          vector.add ( value.toString ( ) );
          value.setLength ( 0 );
        } else {
          // append anything other
          value.append ( buffer.charAt ( i ) );
          escapeMode = false;
        }
    }
    // append last if not empty
    if ( value.length ( )  > 0 ) vector.add ( value.toString ( ) );

    // return
    return vector;
  }
}

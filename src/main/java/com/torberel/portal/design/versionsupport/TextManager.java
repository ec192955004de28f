package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * Retrieve texts required for the style archive.
 * </p>
 */
public class TextManager
{
   /**
    * Constant not read by any shown code.
    */
   private static final boolean DEBUG = true;
   
   /**
    * Resource bundle holding the required texts.
    */
   private ResourceBundle rb = null;
   
   private final static String NO_TEXT_ELEMENT_AVAILABLE = "ERROR: No text element available";
   
   /**
    * Create new instance.
    */
   public TextManager() 
   {
      try 
      {
         // On a missing bundle rb stays null and every lookup returns NO_TEXT_ELEMENT_AVAILABLE
         // instead of failing.
         rb = ResourceBundle.getBundle("stylearchive_localization");
         
      } 
      catch (MissingResourceException ex) 
      {
         
         ILogger logger = LogManager.getLogger("com.torberel.portal.design.versionsupport");
         logger.error("No resource bundle available. Text manager is not available.");
      }
   }
   
   /**
    * <p>
    * Return a text element for the submitted text key parameter.
    * </p>
    * 
    * @param textKey
    *           Text key for retrieval of text element. May be
    *           <code>null</code>.
    *           <p>
    *           If <code>null</code> or empty the defaults text stored for key
    *           "002" is returned.
    * 
    * @return Text element.
    */
   public String getText(String textKey) 
   {
      
      String result = null;
      
      if ((textKey == null) || (textKey.length() == 0)) 
      {
         textKey = "002";
      }
      
      if (rb != null) 
      {
         // ResourceBundle.getString throws MissingResourceException for an unknown key instead of
         // returning null, so the null check below only covers a missing bundle.
         result = rb.getString(textKey);
      }
      
      if (result == null) 
      {
         result = NO_TEXT_ELEMENT_AVAILABLE;
      }
      
      return result;
   }
   
   /**
    * <p>
    * Return a text element for the submitted text key parameter according to
    * the instructions on class <code>java.text.MessageFormat</code>.
    * </p>
    * 
    * @param textKey
    *           Text key for retrieval of text element. May be
    *           <code>null</code>.
    * 
    * @param variableTextElements
    *           Array of text information that is used to replace placeholders
    *           in the text according to the instructions on class
    *           <code>java.text.MessageFormat</code>.
    * 
    * @return Text element.
    */
   public String getText(String textKey, String[] variableTextElements) 
   {
      // MessageFormat treats single quotes in the text as escapes, so a literal quote must be
      // doubled in the bundle.
      return MessageFormat.format(getText(textKey), variableTextElements);
   }
}

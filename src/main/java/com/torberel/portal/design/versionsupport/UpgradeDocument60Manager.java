/*
 * Keeps one in-memory DOM of the 6.0 upgrade document, parsed from the persistency manager on
 * first access. The create methods build sections, parameters, image parameters and advice
 * comments against that same DOM, and saveUpgradeDocument serializes it back. The created nodes
 * are not attached, so callers must append them where they belong. The static handler classes read
 * the format back out: the root yields sections, sections yield standard, value and image
 * parameters, and css values yield fixed and variable items. parse and getOptionalText are also
 * used by the 5.0 manager.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.CannotPersistItemRuntimeException;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignVersionInfo;
import com.torberel.portal.design.persistency.IUpgradeDocumentPersistencyManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the 6.0 upgrade document of a data folder. It names the template design and
 * holds one upgrade section per version:
 * <pre>
 * &lt;upgradeDocument&gt;
 *   &lt;templateDesignId&gt;...&lt;/templateDesignId&gt;
 *   &lt;upgradeSection&gt;
 *     &lt;version&gt;6.0.1.0.0&lt;/version&gt;
 *     &lt;parameter&gt;&lt;name/&gt;&lt;browser/&gt;&lt;cssValue&gt;items&lt;/cssValue&gt;&lt;/parameter&gt;
 *     &lt;valueParameter&gt;&lt;name/&gt;&lt;browser/&gt;&lt;cssValueList&gt;items&lt;/cssValueList&gt;&lt;/valueParameter&gt;
 *     &lt;imageParameter&gt;&lt;sourceTheme/&gt;&lt;sourceBrowser/&gt;&lt;sourceParameterName/&gt;
 *       &lt;targetBrowser/&gt;&lt;targetParameterName/&gt;&lt;/imageParameter&gt;
 *   &lt;/upgradeSection&gt;
 * &lt;/upgradeDocument&gt;
 * </pre>
 * The items of a css value are &lt;fixed&gt;text&lt;/fixed&gt; and
 * &lt;variable&gt;&lt;name/&gt;&lt;browser/&gt;&lt;/variable&gt;, in the order they are joined.
 */
public class UpgradeDocument60Manager {

   /**
    * Element names of the format; the create methods and the handlers both use them, so a rename
    * changes writing and reading together.
    */
   static final String ROOT = "upgradeDocument", TEMPLATE_DESIGN_ID = "templateDesignId",
         UPGRADE_SECTION = "upgradeSection", VERSION = "version", PARAMETER = "parameter",
         VALUE_PARAMETER = "valueParameter", IMAGE_PARAMETER = "imageParameter", NAME = "name",
         BROWSER = "browser", CSS_VALUE = "cssValue", CSS_VALUE_LIST = "cssValueList", FIXED = "fixed",
         VARIABLE = "variable", SOURCE_THEME = "sourceTheme", SOURCE_BROWSER = "sourceBrowser",
         SOURCE_PARAMETER_NAME = "sourceParameterName", TARGET_BROWSER = "targetBrowser",
         TARGET_PARAMETER_NAME = "targetParameterName";

   /**
    * The shown handler classes declare only static methods, so these shared instances carry no
    * per-document state.
    */
   static final UpgradeDocumentRootHandler UPGRADE_DOCUMENT_ROOT_HANDLER = new UpgradeDocumentRootHandler();

   static final UpgradeSectionHandler UPGRADE_SECTION_HANDLER = new UpgradeSectionHandler();

   static final ImageParameterHandler IMAGE_PARAMETER_HANDLER = new ImageParameterHandler();

   private final IUpgradeDocumentPersistencyManager persistencyManager;

   /**
    * Null until the first getUpgradeDocument call. From then on every create and save call works
    * on this single instance.
    */
   private Document upgradeDocument;

   public UpgradeDocument60Manager(IUpgradeDocumentPersistencyManager persistencyManager)
   {
      if (persistencyManager == null)
      {
         throw new IllegalArgumentException("persistencyManager must not be null.");
      }
      this.persistencyManager = persistencyManager;
   }

   /**
    * Parses the upgrade document on first use; later calls return the same document.
    */
   public Document getUpgradeDocument()
   {
      if (upgradeDocument == null)
      {
         // The stored stream is read only once, and parse closes it. Later changes in storage are
         // not seen by this manager.
         upgradeDocument = parse(persistencyManager.getUpgradeDocument60());
      }
      return upgradeDocument;
   }

   /**
    * Writes the document, with the changes made to it, back through the persistency manager.
    */
   public void saveUpgradeDocument()
   {
      // Serializing into memory first means the persistency manager is called only with a complete
      // document, never with a half-written one.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try
      {
         // If the document was never loaded it is parsed here, so saving without changes rewrites
         // the stored content as indented UTF-8.
         XMLSerializerWrapper.serialize(getUpgradeDocument(), bos);
      }
      catch (IOException ex)
      {
         throw new UpgradeException("Unable to serialize upgrade document.", ex);
      }
      try
      {
         persistencyManager.updateUpgradeDocument60(new ByteArrayInputStream(bos.toByteArray()), false);
      }
      catch (CannotPersistItemException ex)
      {
         // The checked persistence exception is wrapped in a runtime one, so saving needs no
         // throws clause.
         throw new CannotPersistItemRuntimeException("Unable to save upgrade document.", ex);
      }
   }

   /**
    * A new upgrade section with an empty version, which is filled in before the section is used.
    */
   public Element createUpgradeElement()
   {
      // The section belongs to the document but is not attached; the caller appends it under the
      // root.
      Element section = getUpgradeDocument().createElement(UPGRADE_SECTION);
      // The version child must be filled before reading, because getVersionInfo throws on a blank
      // version.
      section.appendChild(getUpgradeDocument().createElement(VERSION));
      return section;
   }

   /**
    * A parameter element with an empty css value: the upgrade leaves it to the template until the
    * value is filled in.
    */
   public Element createParameterElement(String id, String browser)
   {
      Element parameter = createNamedElement(PARAMETER, id, browser);
      // An empty cssValue gives an empty item array when read back by getCssValueItems.
      parameter.appendChild(getUpgradeDocument().createElement(CSS_VALUE));
      return parameter;
   }

   /**
    * An image parameter element that copies the image of the same parameter from the template
    * design.
    */
   public Element createImageElement(String id, String browser)
   {
      Element image = getUpgradeDocument().createElement(IMAGE_PARAMETER);
      String templateDesignId = null;
      // Only the root's templateDesignId child is consulted. Without one, templateDesignId stays
      // null and sourceTheme is written as an empty element.
      Element[] ids = ElementHandler.getChildElementsByTagName(getUpgradeDocument().getDocumentElement(), TEMPLATE_DESIGN_ID, 1);
      if (ids.length == 1)
      {
         templateDesignId = ElementHandler.getElementTextContent(ids[0]);
      }
      appendTextElement(image, SOURCE_THEME, templateDesignId);
      // Source and target share browser and id: id "bgColor" with browser "ie6" gives
      // sourceBrowser and targetBrowser "ie6" and both parameter names "bgColor".
      appendTextElement(image, SOURCE_BROWSER, browser);
      appendTextElement(image, SOURCE_PARAMETER_NAME, id);
      appendTextElement(image, TARGET_BROWSER, browser);
      appendTextElement(image, TARGET_PARAMETER_NAME, id);
      return image;
   }

   public Node createParameterExistsAdvice(String id, String browser)
   {
      // The leading and trailing spaces pad the comment text. For example, id "a" with browser "b"
      // gives <!-- parameter "a" in browser "b" exists in both parameter pools -->. The node is
      // returned unattached.
      return getUpgradeDocument().createComment(new StringBuffer(64).append(" parameter \"").append(id).append("\" in browser \"")
            .append(browser).append("\" exists in both parameter pools ").toString());
   }

   public Node createErrorAdvice(String id, String browser)
   {
      // Same layout as the exists advice, with an ERROR prefix, for a parameter found in only one
      // pool.
      return getUpgradeDocument().createComment(new StringBuffer(64).append(" ERROR: parameter \"").append(id).append("\" in browser \"")
            .append(browser).append("\" is in one parameter pool only ").toString());
   }

   private Element createNamedElement(String tagName, String id, String browser)
   {
      Element element = getUpgradeDocument().createElement(tagName);
      // Writes name and browser as child elements; ParameterHandler finds them by tag name, not
      // position.
      appendTextElement(element, NAME, id);
      appendTextElement(element, BROWSER, browser);
      return element;
   }

   private void appendTextElement(Element parent, String tagName, String text)
   {
      // Uses the parent's owner document, so it works for any element, not only those of the
      // cached document.
      Element child = parent.getOwnerDocument().createElement(tagName);
      // Null text still appends the child, empty, so the element is always present for later
      // reads.
      if (text != null)
      {
         child.appendChild(parent.getOwnerDocument().createTextNode(text));
      }
      parent.appendChild(child);
   }

   static Document parse(InputStream is)
   {
      try
      {
         try
         {
            // Default factory settings: no namespace handling and no validation.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
         }
         finally
         {
            // The inner finally closes the stream even when parsing fails; an IOException from
            // close is caught by the outer catch too.
            is.close();
         }
      }
      catch (Exception ex)
      {
         // Every failure, including I/O and parser setup, becomes a format exception with the
         // cause kept.
         throw new InvalidUpgradeDocumentFormatException("Unable to parse upgrade document: " + ex.getMessage(), ex);
      }
   }

   /**
    * Text of the single child element with the given tag name, or null if there is none.
    */
   static String getOptionalText(Element parent, String tagName)
   {
      Element[] elements = ElementHandler.getChildElementsByTagName(parent, tagName, 1);
      // An absent child returns null without calling getElementTextContent.
      return elements.length == 0 ? null : ElementHandler.getElementTextContent(elements[0]);
   }

   static class UpgradeDocumentRootHandler extends ElementHandler
   {
      static String getTemplateDesignId(Element root)
      {
         String id = getOptionalText(root, TEMPLATE_DESIGN_ID);
         // Whitespace-only ids count as missing; the result is trimmed, so "  base  " returns
         // "base".
         if (id == null || id.trim().length() == 0)
         {
            throw new NoTemplateDesignIdAvailableException("The upgrade document names no template design.");
         }
         return id.trim();
      }

      static Element[] getUpgradeSectionElements(Element root)
      {
         return getChildElementsByTagName(root, UPGRADE_SECTION, 8);
      }
   }

   static class UpgradeSectionHandler extends ElementHandler
   {
      static IPortalDesignVersionInfo getVersionInfo(Element section)
      {
         // The version is trimmed and must not be blank, e.g. " 6.0.1.0.0 " becomes "6.0.1.0.0".
         String version = getElementTextContent(getSingleChildElementByTagName(section, VERSION));
         if (version == null || version.trim().length() == 0)
         {
            throw new InvalidUpgradeDocumentFormatException("Upgrade section without version.");
         }
         return new PortalDesignVersionInfo(version.trim());
      }

      static Element[] getStandardParameterElements(Element section)
      {
         return getChildElementsByTagName(section, PARAMETER, 64);
      }

      static Element[] getValueParameterElements(Element section)
      {
         return getChildElementsByTagName(section, VALUE_PARAMETER, 64);
      }

      static Element[] getImageParameterElements(Element section)
      {
         return getChildElementsByTagName(section, IMAGE_PARAMETER, 64);
      }
   }

   static class ParameterHandler extends ElementHandler
   {
      static String getName(Element parameter)
      {
         // Also reads the name child of a variable css value item, which has the same name and
         // browser layout.
         return getElementTextContent(getSingleChildElementByTagName(parameter, NAME));
      }

      static String getBrowser(Element parameter)
      {
         return getElementTextContent(getSingleChildElementByTagName(parameter, BROWSER));
      }

      static Element getCssValueElement(Element parameter)
      {
         return getSingleChildElementByTagName(parameter, CSS_VALUE);
      }
   }

   static class ValueParameterHandler extends ParameterHandler
   {
      static Element getCssValueListElement(Element valueParameter)
      {
         // Name and browser come from the inherited ParameterHandler methods; only the list
         // element is specific here.
         return getSingleChildElementByTagName(valueParameter, CSS_VALUE_LIST);
      }
   }

   static class CssValueHandler extends ElementHandler
   {
      /**
       * The fixed and variable items of a css value, in document order.
       */
      static CssValueItem[] getCssValueItems(Element cssValue)
      {
         List items = new ArrayList(4);
         NodeList children = cssValue.getChildNodes();
         for (int i = 0; i < children.getLength(); i++)
         {
            Node child = children.item(i);
            // Text and comment nodes between items are skipped, so the whitespace that the
            // indenting serializer adds does not break reading.
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
               continue;
            }
            if (FIXED.equals(child.getNodeName()))
            {
               items.add(new FixedCssValueItem(getElementTextContent((Element)child)));
            }
            else if (VARIABLE.equals(child.getNodeName()))
            {
               // A variable item reuses the parameter readers for its name and browser children.
               items.add(new VariableCssValueItem(ParameterHandler.getName((Element)child), ParameterHandler.getBrowser((Element)child)));
            }
            else
            {
               // Any other element stops the read of the whole value; no partial item list is
               // returned.
               throw new InvalidUpgradeDocumentFormatException("Unknown css value item \"" + child.getNodeName() + "\".");
            }
         }
         // An empty css value gives a zero-length array.
         return (CssValueItem[])items.toArray(new CssValueItem[items.size()]);
      }
   }

   static class CssValueListHandler extends CssValueHandler
   {
      static CssValueItem[] getCssValueListItems(Element cssValueList)
      {
         // A css value list uses the same fixed and variable item format as a single css value.
         return getCssValueItems(cssValueList);
      }
   }

   static class ImageParameterHandler extends ElementHandler
   {
      /**
       * Null or empty when each design is its own image source.
       */
      static String getSourceTheme(Element image)
      {
         return getOptionalText(image, SOURCE_THEME);
      }

      static String getSourceBrowser(Element image)
      {
         // Each image getter returns null when its child element is absent.
         return getOptionalText(image, SOURCE_BROWSER);
      }

      static String getSourceParameterName(Element image)
      {
         return getOptionalText(image, SOURCE_PARAMETER_NAME);
      }

      static String getTargetBrowser(Element image)
      {
         return getOptionalText(image, TARGET_BROWSER);
      }

      static String getTargetParameterName(Element image)
      {
         return getOptionalText(image, TARGET_PARAMETER_NAME);
      }
   }
}

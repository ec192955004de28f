/*
 * Static DOM helpers that collect direct child elements by tag name, require exactly one such
 * child, and read an element's text. Only immediate children are searched. Argument errors raise
 * IllegalArgumentException, and structural problems raise InvalidUpgradeDocumentFormatException.
 */
package com.torberel.portal.design.versionsupport;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class ElementHandler
{
   protected static final Element getSingleChildElementByTagName(Element parentElement, String tagName)
   {
      if (parentElement == null)
      {
         throw new IllegalArgumentException("parentElement must not be null");
      }
      if (tagName == null || tagName.length() == 0)
      {
         throw new IllegalArgumentException(new StringBuffer().append("Invalid tagName: \"").append(tagName).append("\".").toString());
      }

      // The size of 1 is only an initial list capacity; all matches are returned, so a second
      // match can be detected below.
      Element[] elements = getChildElementsByTagName(parentElement, tagName, 1);
      if (elements.length == 0)
      {
         throw new InvalidUpgradeDocumentFormatException(new StringBuffer().append("No element with tag name \"").append(tagName).append("\" found.").toString());
      }
      if (elements.length > 1)
      {
         throw new InvalidUpgradeDocumentFormatException(new StringBuffer().append("More than one element with tag name \"").append(tagName).append("\" found. First element value is \"").append(elements[0].getNodeValue()).append("\".").toString());
      }
      return elements[0];
   }


   protected static final Element[] getChildElementsByTagName(Element parentElement, String tagName, int size)
   {
      if (parentElement == null)
      {
         throw new IllegalArgumentException("parentElement must not be null.");
      }
      if (tagName == null || tagName.length() == 0)
      {
         throw new IllegalArgumentException(new StringBuffer().append("Invalid tag name: \"").append(tagName).append("\".").toString());
      }

      // size only presizes the list and never limits the result; values below 1 are raised to 1.
      if (size < 1)
      {
         size = 1;
      }
      List elements = new ArrayList(size);

      NodeList children = parentElement.getChildNodes();
      int length = children.getLength();
      for (int i = 0; i < length; i++)
      {
         Node currentNode = children.item(i);
         // getNodeName returns the qualified name, so "p:param" does not match the tag name
         // "param".
         if (currentNode.getNodeType() == Node.ELEMENT_NODE
               && currentNode.getNodeName().equals(tagName))
         {
            elements.add(currentNode);
         }
      }

      return (Element[])elements.toArray(new Element[elements.size()]);
   }

   protected static final String getElementTextContent(Element element)
   {
      if (element == null)
      {
         throw new IllegalArgumentException("element must not be null.");
      }
      // normalize merges adjacent text nodes, so the first child carries the full text. An element
      // with no children gives null. An element whose first child is an element or comment, e.g.
      // <a><b/></a>, throws IllegalStateException.
      element.normalize();
      Node textNode = element.getFirstChild();
      if (textNode == null)
      {
         return null;
      }
      else if (textNode.getNodeType() == Node.TEXT_NODE)
      {
         return textNode.getNodeValue();
      }
      else
      {
         throw new IllegalStateException("Node is not a text node.");
      }
   }
}

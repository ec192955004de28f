/*
 * Serializes a DOM node tree to XML text, optionally indented with tabs, and optionally names
 * prefixed elements and unprefixed namespaced attributes through a WSDL Definition. Every public
 * serializing method funnels into the recursive print method, which writes each node type as it
 * walks the tree; the nodeToString forms collect the text in a StringWriter. Prefixes seen so far
 * are tracked in a chain of ObjectRegistry scopes, one per element, and printNamespaceDecl adds an
 * xmlns declaration when a prefix is not yet bound to the node's URI. Indentation depth lives in a
 * static counter shared by all calls.
 */
package com.torberel.portal.prt.service.soap.wsdlImpl.util.xml;

import com.ibm.wsdl.util.ObjectRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOM2Writer {
    /**
     * Character constants.
     */
    private static final String CHAR_DOUBLEQUOTE = "\"", TAB_SEPARATOR = "\t";


    /**
     * Current indentation depth, static and so shared by every call and thread in the process; a
     * formatted start tag uses it as its tab count and then increments it, and each element
     * decrements it when closed, at either the self-closing tag or the end tag.
     */
    private static int offset = 0;

    /**
     * Default constructor.
     */
    public DOM2Writer() {
    }

    /**
     * Returns the specified node as a string.
     */
    public static String nodeToString(Node node) {
        // Collects the output in memory; this form indents and does no Definition-based naming.
        StringWriter sw = new StringWriter();
        serializeAsXML(node, sw, null, true);
        return sw.toString();
    } // nodeToString(Node):String

    /**
     * Returns the specified node as a string.
     */
    public static String nodeToString(Node node, Definition def) {
        // Like the single-argument form, but element and attribute names may be written through
        // the given Definition.
        StringWriter sw = new StringWriter();
        serializeAsXML(node, sw, def, true);
        return sw.toString();
    } // nodeToString(Node,Definition):String

    /**
     * Returns the specified node as a string.
     */
    public static String nodeToString(Node node, boolean formatedText) {
        StringWriter sw = new StringWriter();
        serializeAsXML(node, sw, null, formatedText);
        return sw.toString();
    } // nodeToString(Node,boolean):String

    /**
     * Returns the specified node as a string.
     */
    public static String nodeToString(Node node, Definition def, boolean formatedText) {
        StringWriter sw = new StringWriter();
        serializeAsXML(node, sw, def, formatedText);
        return sw.toString();
    } // nodeToString(Node,Definition,boolean):String

    /**
     * Prints the specified node, recursively.
     */
    public static void serializeAsXML(Node node, Writer writer, Definition def, boolean formatedText) {
        // The namespace stack starts null, so the first element opens a registry with no parent.
        // PrintWriter never throws IOException, so write failures on the given Writer are not
        // reported, and it is not flushed here, so a buffered Writer must be flushed by the
        // caller.
        print(node, null, new PrintWriter(writer), def, formatedText);
    } // serializeAsXML(Node,Writer,Definition,boolean)

    /**
     * Prints the specified node, recursively.
     */
    private static void print(Node node, ObjectRegistry namespaceStack,
                               PrintWriter out, Definition def, boolean formattedText) {

        // is there anything to do?
        if (node == null) {
            // A null node writes nothing.
            return;
        }

        boolean hasChildren = false;
        int type = node.getNodeType();
        // Node types without a case, such as document type and document fragment nodes, write
        // nothing and their children are not visited.
        switch (type) {
            case Node.DOCUMENT_NODE: {
                // The XML declaration is written only for a document node, so serializing an
                // element alone gives none.
                out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                NodeList children = node.getChildNodes();
                if (children != null) {
                    int numChildren = children.getLength();
                    for (int i = 0; i < numChildren; i++) {
                        print(children.item(i),
                                namespaceStack, out, def, formattedText);
                    } // for
                } // if
                break;
            }

            case Node.ELEMENT_NODE: {

                try {

                    // Each element gets a fresh registry chained to the one it received; prefixes
                    // registered while printing it go into this registry and are passed to its
                    // children, while siblings, which receive the parent's registry, do not see
                    // them.
                    namespaceStack = new ObjectRegistry(namespaceStack);

                    String space = "";
                    // Example: with offset 2 the tag starts on a new line after two tabs, and its
                    // children are then indented at depth 3.
                    if (formattedText) {
                        for (int i = 0; i < offset; i++) {
                            space += TAB_SEPARATOR;
                        }
                        offset++;
                        out.print("\n" + space + '<');
                    } else {
                        out.print('<');
                    } // if
                    String elPrefix = node.getPrefix();
                    String elNamespaceURI = node.getNamespaceURI();
                    // The Definition is used only for an element with a namespace URI and a
                    // non-empty prefix; the name is then built by DOMUtils.getQualifiedValue, and
                    // a WSDLException falls back to the DOM node name.
                    if (def != null && node.getNamespaceURI() != null && elPrefix != null && !elPrefix.equals("")) {
                        try {
                            out.print(DOMUtils.getQualifiedValue(node.getNamespaceURI(), node.getLocalName(), def));
                        } catch (WSDLException e) {
                            out.print(node.getNodeName());
                        }
                    } else {
                        out.print(node.getNodeName());
                    } // if

                    // Check if we must manually declare the prefix mapping
                    if (elPrefix != null && elNamespaceURI != null) {
                        // Check if the prefix mapping is currently valid.
                        boolean prefixIsDeclared = false;
                        try {
                            // A prefix already bound to the same URI in this scope chain needs no
                            // declaration; if the lookup fails with IllegalArgumentException, the
                            // Definition's knowledge of the prefix decides instead.
                            String namespaceURI = (String) namespaceStack.lookup(elPrefix);
                            if (elNamespaceURI.equals(namespaceURI)) {
                                prefixIsDeclared = true;
                            } // if
                        } catch (IllegalArgumentException e) {
                            // workaround to avoid namespace prefix printing when not needed
                            if (def != null && def.getNamespace(elPrefix) != null) prefixIsDeclared = true;
                        } // try catch
                        // Manually declare namespace prefix mapping.
                        if (!prefixIsDeclared) {
                            printNamespaceDecl(node, namespaceStack, out);
                        } // if
                    } // if

                    NamedNodeMap attrs = node.getAttributes();
                    int len = (attrs != null) ? attrs.getLength() : 0;
                    for (int i = 0; i < len; i++) {
                        Attr attr = (Attr) attrs.item(i);

                        // Print the attribute in a qualified name form
                        String attrPrefix = attr.getPrefix();
                        String attrNamespaceURI = attr.getNamespaceURI();
                        // Unlike the element name, the Definition is consulted here only for an
                        // attribute with a namespace but no prefix; prefixed attributes keep their
                        // DOM name. Values always pass through DOMUtils.normalize.
                        if (def != null && attr.getNamespaceURI() != null && (attrPrefix == null || attrPrefix.equals(""))) {
                            try {
                                out.print(' '
                                        + DOMUtils.getQualifiedValue(attr.getNamespaceURI(), attr.getLocalName(), def)
                                        + "=\"" + DOMUtils.normalize(attr.getValue())
                                        + '\"');
                            } catch (WSDLException e) {
                                out.print(' '
                                        + attr.getNodeName()
                                        + "=\"" + DOMUtils.normalize(attr.getValue())
                                        + '\"');
                            }
                        } else {
                            out.print(' '
                                    + attr.getNodeName()
                                    + "=\"" + DOMUtils.normalize(attr.getValue())
                                    + '\"');
                        } // if

                        // Check if we must manually declare the prefix mapping
                        if (attrPrefix != null && attrNamespaceURI != null) {
                            // Check if the prefix mapping is currently valid.
                            boolean prefixIsDeclared = false;
                            try {
                                String namespaceURI = (String) namespaceStack.lookup(attrPrefix);
                                if (attrNamespaceURI.equals(namespaceURI)) {
                                    prefixIsDeclared = true;
                                } // if
                            } catch (IllegalArgumentException e) {
                                // workaround to avoid namespace prefix printing when not needed
                                if (def != null && def.getNamespace(attrPrefix) != null) prefixIsDeclared = true;
                            } // try catch
                            // Manually declare namespace prefix mapping.
                            if (!prefixIsDeclared) {
                                printNamespaceDecl(attr, namespaceStack, out);
                            } // if
                        } // if
                    } // for

                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int numChildren = children.getLength();
                        // An element with any child, even a whitespace text node, gets a separate
                        // end tag; only a childless element is self-closing.
                        hasChildren = (numChildren > 0);
                        if (hasChildren) {
                            out.print(">");
                        } // if
                        for (int i = 0; i < numChildren; i++) {
                            print(children.item(i), namespaceStack, out, def, formattedText);

                        } // for
                    } else {
                        hasChildren = false;
                    }
                    if (!hasChildren) {
                        out.print("/>");
                        // The end-tag block after the switch is skipped for a self-closing
                        // element, so the depth taken at the start tag is given back here.
                        offset--;
                    }

                } catch (Exception ex) {
                    // An exception while writing an element is printed to standard error and
                    // swallowed, so the caller gets whatever was written so far, and no end tag is
                    // added while hasChildren is still false.
                    ex.printStackTrace();
                } // trycatch
                break;

            }

            case Node.TEXT_NODE: {
                // Text goes through DOMUtils.normalize before it is written.
                out.print(DOMUtils.normalize(node.getNodeValue()));
                break;
            }

            case Node.ENTITY_REFERENCE_NODE: {
                out.print('&');
                out.print(node.getNodeName());
                out.print(';');
                break;
            }

            case Node.CDATA_SECTION_NODE: {
                out.print("<![CDATA[");
                // CDATA content is written unchanged, and a line break always follows the section,
                // even in unformatted output.
                out.print(node.getNodeValue());
                out.print("]]>\n");
                break;
            }

            case Node.COMMENT_NODE: {
                out.print("<!--\n");
                out.print(node.getNodeValue());
                out.print("\n-->");
                break;
            }

            case Node.PROCESSING_INSTRUCTION_NODE: {
                out.print("<?");
                out.print(node.getNodeName());
                String data = node.getNodeValue();
                // The data is written after a space only when non-empty, and println ends the
                // instruction with a line separator.
                if (data != null && data.length() > 0) {
                    out.print(' ');
                    out.print(data);
                } // if
                out.println("?>");
                break;
            }
        } // switch

        // finish ELEMENT NODE
        if (type == Node.ELEMENT_NODE && hasChildren) {
            String space = "";
            // Decrementing first lines the end tag up with its start tag: a start tag written at
            // depth 2 raised offset to 3, and here it returns to 2, so two tabs precede the end
            // tag.
            offset--;
            if (formattedText) {
                for (int i = 0; i < offset; i++) {
                    space += TAB_SEPARATOR;
                }
                out.print("\n" + space + "</");
            } else {
                out.print("</");
            }
            String elPrefix = node.getPrefix();
            // Same test as the start tag, so both tags carry the same name.
            if (def != null && node.getNamespaceURI() != null && elPrefix != null && !elPrefix.equals("")) {
                try {

                    out.print(DOMUtils.getQualifiedValue(node.getNamespaceURI(), node.getLocalName(), def));
                } catch (Exception ex) {
                    // On failure the DOM name is written, as in the start tag.
                    out.print(node.getNodeName());
                }
            } else {
                out.print(node.getNodeName());
            } // if
            out.print('>');
        }

    } // print(Node)

    /**
     * Only element and attribute nodes are handled; for an attribute the owner element is taken so
     * its existing declarations can be checked.
     */
    private static void printNamespaceDecl(Node node,
                                           ObjectRegistry namespaceStack,
                                           PrintWriter out) {
        switch (node.getNodeType()) {

            case Node.ELEMENT_NODE: {
                Element el = (Element) node;
                printNamespaceDecl(el, node, namespaceStack, out);
                break;
            }

            case Node.ATTRIBUTE_NODE: {
                Element el = ((Attr) node).getOwnerElement();
                printNamespaceDecl(el, node, namespaceStack, out);
                break;
            }
        } // switch
    } // printNamespaceDecl(Node,ObjectRegistry,PrintWriter)

    private static void printNamespaceDecl(Element owner,
                                           Node node,
                                           ObjectRegistry namespaceStack,
                                           PrintWriter out) {
        String namespaceURI = node.getNamespaceURI();
        String prefix = node.getPrefix();
        // Example: for an attribute xmlns:foo with value urn:x, the prefix is xmlns and the URI is
        // the xmlns namespace, so foo is registered for urn:x without printing, because the
        // attribute loop already wrote it. Prefix and URI are non-null here because both callers
        // check them first.
        if (namespaceURI.equals("http://www.w3.org/2000/xmlns/") && prefix.equals("xmlns")) {
            prefix = node.getLocalName();
            namespaceURI = node.getNodeValue();
        } else {
            // check if namespace prefix declaration already exists as attribute
            Attr nsAttr = DOMUtils.getAttributeNS(owner, "http://www.w3.org/2000/xmlns/", prefix);
            // A prefix already declared as an xmlns attribute on the owner element is not written
            // again.
            if (nsAttr == null) {
                out.print(" xmlns:" + prefix + "=\"" + namespaceURI + '\"');
            }
        } // if
        // Registering in the current element's registry lets this element's later attributes and
        // its descendants find the prefix, so it is declared once per scope.
        namespaceStack.register(prefix, namespaceURI);


    } // printNamespaceDecl(Element,Node,ObjectRegistry,PrintWriter)


    /**
     * These overloads write straight to the caller's PrintWriter; those without a Definition do no
     * qualified naming, and those without a flag indent.
     */
    public static void serializeAsXML(Element e, PrintWriter pw) {
        print(e, null, pw, null, true);
    } // serializeAsXML(Element, PrintWriter)

    public static void serializeAsXML(Element e, PrintWriter pw, boolean formatedText) {
        print(e, null, pw, null, formatedText);
    } // serializeAsXML(Element, PrintWriter, boolean)

    public static void serializeAsXML(Element e, PrintWriter pw, Definition def) {
        print(e, null, pw, def, true);
    }

    public static void serializeAsXML(Element e, PrintWriter pw, Definition def, boolean formatedText) {
        print(e, null, pw, def, formatedText);
    }


} // class DOM2Writer

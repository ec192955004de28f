/*
 * Checks that SOAP parameter values survive a round trip through the portal's SOAP classes.
 * register starts the portal once and takes the message factory of its SOAP service, which every
 * test then depends on. readBack parses an XML envelope, wraps it as the service would see a call,
 * and processes the parameters of its first body element. One test encodes values with
 * PRTSOAPSerializator and decodes them again, and the others feed hand-written envelopes to test
 * references, prefixes and booleans.
 */
package com.torberel.portal.prt.service.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.soap.exception.PRTFaultInternalError;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Values written by XMLValueEncoder (through the serializator of outgoing calls) and read back by
 * XMLValueExtractor (through PRTSOAPMessage, as the service reads a call), in the started portal.
 */
public class XMLValueRoundTripTest
{
    /**
     * Set once by register and shared by the builder and by readBack.
     */
    private static MessageFactory factory;

    @BeforeClass
    public static void register() throws Exception
    {
        // Called only to start the portal, so that PortalRuntime can hand out the SOAP service;
        // the URL it returns is not used.
        PortalServer.contextUrl();
        factory = ((ISOAPService) PortalRuntime.getRuntimeResources().getService(ISOAPService.KEY)).getMsgFactory();
    }

    private static PRTSOAPMessage.BodyElement readBack(String xml) throws Exception
    {
        SOAPMessage message = factory.createMessage(null, new ByteArrayInputStream(xml.getBytes("UTF-8")));
        PRTSOAPMessage read = new PRTSOAPMessage(message, new SOAPMessageContext(new ServiceDescriptor("test"), null, null));
        // Only the first body element is read as the call; multiRef elements after it in the body
        // serve only as targets of references.
        PRTSOAPMessage.BodyElement call = (PRTSOAPMessage.BodyElement) read.getBodyElements().get(0);
        // processParams must report success; the exceptions it throws reach the callers, and
        // referencesAndPrefixesAreResolved relies on that.
        assertTrue(call.processParams(call.getElement(), call.getElement().getElementName()));
        return call;
    }

    @Test
    public void valuesArraysAndNullsComeBack() throws Exception
    {
        XMLAttributeHandler values = new XMLAttributeHandler();
        // Each parameter carries its declared type next to its value, so the encoder can write a
        // matching xsi type.
        values.addAttribute("count", new SOAPParameter(null, int.class, new Integer(-42)));
        values.addAttribute("flag", new SOAPParameter(null, boolean.class, Boolean.TRUE));
        values.addAttribute("words", new SOAPParameter(null, String[].class, new String[] { "x", "y < z" }));
        // A null value with a declared type; reading it back must keep String as its type and null
        // as its value.
        values.addAttribute("nothing", new SOAPParameter(null, String.class, null));
        ServiceDescriptor descriptor = new ServiceDescriptor("test");
        descriptor.setContextRequest(new SOAPMessageContext(descriptor, null, null));
        SOAPMessage message = new PRTSOAPSerializator().constructSOAPMessage(factory, new MessageDescriptor(values, "m", "urn:t"), descriptor);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        message.writeTo(xml);
        // An array of two strings must be written in SOAP encoding with its element type and
        // length; the whole XML is the failure message.
        assertTrue(xml.toString(), xml.toString().contains("SOAP-ENC:arrayType=\"xsd:string[2]\""));

        XMLAttributeHandler read = readBack(xml.toString("UTF-8")).getAttributeHandler();
        assertEquals(new Integer(-42), read.getAttributeValue("count").getValue());
        assertEquals(Boolean.TRUE, read.getAttributeValue("flag").getValue());
        // The "<" inside "y < z" must be escaped when written and unescaped when read.
        assertArrayEquals(new String[] { "x", "y < z" }, (String[]) read.getAttributeValue("words").getValue());
        assertEquals(String.class, read.getAttributeValue("nothing").getType());
        assertNull(read.getAttributeValue("nothing").getValue());
    }

    /**
     * Binds e to the SOAP envelope namespace, i to XML Schema instance and s to XML Schema, so
     * i:type="s:long" names the schema long type.
     */
    private static final String ENVELOPE = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xmlns:s=\"http://www.w3.org/2001/XMLSchema\"><e:Body>";

    @Test
    public void referencesAndPrefixesAreResolved() throws Exception
    {
        // The href "#id0" points to the multiRef with id id0, whose s:long type makes 12345678901,
        // larger than the int maximum 2147483647, come back as a Long.
        XMLAttributeHandler read = readBack(ENVELOPE + "<m xmlns=\"urn:t\"><a href=\"#id0\"/></m>"
            + "<multiRef id=\"id0\" i:type=\"s:long\">12345678901</multiRef></e:Body></e:Envelope>").getAttributeHandler();
        assertEquals(new Long(12345678901L), read.getAttributeValue("a").getValue());
        try {
            readBack(ENVELOPE + "<m><a href=\"#nowhere\"/></m></e:Body></e:Envelope>");
            fail("a reference to no element is refused");
        } catch (PRTFaultInternalError e) {
            // The fault string must name the id that could not be found.
            assertTrue(e.getFaultString(), e.getFaultString().contains("nowhere"));
        }
        try {
            // q is bound to no namespace in the envelope, so resolving the type fails with a
            // message naming the prefix.
            readBack(ENVELOPE + "<m><a i:type=\"q:int\">1</a></m></e:Body></e:Envelope>");
            fail("an undeclared type prefix is refused");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("prefix q"));
        }
    }

    @Test
    public void booleanWrittenAsDigitOneIsTrue() throws Exception
    {
        // XML Schema allows 1 and 0 as well as true and false for boolean, so both digits must map
        // to Boolean values.
        XMLAttributeHandler read = readBack(ENVELOPE + "<m><on i:type=\"s:boolean\">1</on><off i:type=\"s:boolean\">0</off></m></e:Body></e:Envelope>").getAttributeHandler();
        assertEquals(Boolean.TRUE, read.getAttributeValue("on").getValue());
        assertEquals(Boolean.FALSE, read.getAttributeValue("off").getValue());
    }
}

/*
 * Exercises the portal's SOAP endpoint over HTTP against the running server. The post helper wraps
 * a body element in a SOAP 1.1 envelope and sends it to /servlet/prt/soap/<key> under the server's
 * context URL. It returns the status and body as strings, which the tests then match. The tests
 * cover a normal response, a fault for a thrown exception, and refusals for a service that is not
 * web enabled, for unmatched parameter types and for an unreadable value. They also cover a fault
 * built while a client fault context is set on the test thread, and the last test goes through the
 * SOAP service's own call and proxy objects instead of raw HTTP.
 */
package com.torberel.portal.prt.service.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.soap.exception.PRTFault;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * SOAP in the running portal: the connection "soap" calls the portal service test.soap.calculator
 * (web enabled by its descriptor), and the SOAP service's outgoing call and proxy reach it.
 */
public class SOAPHttpTest
{
    /**
     * Namespace of the calculator service; both the method element of each raw request and the
     * client calls below use it.
     */
    private static final String NS = "urn:prt:service:test.soap.calculator";

    /**
     * Returns {status as text, body decoded as UTF-8}. The call text is placed as-is inside Body,
     * so it must be well-formed XML that uses only the xsi and xsd prefixes the envelope declares.
     */
    private static String[] post(String key, String call) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(PortalServer.contextUrl() + "/servlet/prt/soap/" + key).openConnection();
        // Needed before getOutputStream; without it HttpURLConnection refuses to write a request
        // body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Sends an empty quoted SOAPAction, since SOAP 1.1 over HTTP expects the header to be
        // present.
        connection.setRequestProperty("SOAPAction", "\"\"");
        connection.getOutputStream().write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><SOAP-ENV:Body>"
            + call + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8"));
        // getResponseCode sends the request and reads the status. Faults come back with 500, for
        // which getInputStream would throw, so the error stream is read for 400 and above.
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            body.write(b);
        return new String[] { String.valueOf(status), body.toString("UTF-8") };
    }

    @Test
    public void requestReachesTheMethodAndComesBackAsSOAPResponse() throws Exception
    {
        String[] reply = post("test.soap.calculator", "<m:greet xmlns:m=\"" + NS + "\"><name xsi:type=\"xsd:string\">Ada</name></m:greet>");
        assertEquals("200", reply[0]);
        // The prefix of greetResponse is optional and its attributes are skipped, so only the
        // element name and the typed return value are fixed.
        assertTrue(reply[1], reply[1].matches(".*<(\\w+:)?greetResponse[^>]*><response xsi:type=\"xsd:string\">Hello Ada</response>.*"));
    }

    @Test
    public void failingCallComesBackAsFault() throws Exception
    {
        String[] reply = post("test.soap.calculator", "<m:divide xmlns:m=\"" + NS + "\"><a xsi:type=\"xsd:int\">7</a><b xsi:type=\"xsd:int\">0</b></m:divide>");
        // A method that throws yields HTTP 500 with a Server fault carrying the exception message;
        // 7 / 0 in int arithmetic throws ArithmeticException with "/ by zero".
        assertEquals("500", reply[0]);
        assertTrue(reply[1], reply[1].contains("<faultcode>SOAP-ENV:Server</faultcode><faultstring>/ by zero</faultstring>"));
        assertTrue(reply[1], reply[1].contains("<type>java.lang.ArithmeticException</type>"));
    }

    @Test
    public void faultOfARequestIsBuiltWithoutTheFaultContextOfAnotherThread() throws Exception
    {
        // Sets a client-side fault context on this test thread with its own prt prefix
        // declaration. The server's reply must still declare the schema namespace on the detail
        // element itself, not borrow anything from this context.
        SOAPMessageContext elsewhere = new SOAPMessageContext(new ServiceDescriptor("elsewhere"), null, null);
        elsewhere.addNamespaceDeclaration("prt", "http://prt.java.soap/schemas");
        PRTFault.initializePRTFaultContextClientSide(elsewhere);
        try {
            String[] reply = post("test.soap.calculator", "<m:divide xmlns:m=\"" + NS + "\"><a xsi:type=\"xsd:int\">7</a><b xsi:type=\"xsd:int\">0</b></m:divide>");
            assertTrue(reply[1], reply[1].contains("<detail><error_ArithmeticException xmlns=\"http://prt.java.soap/schemas\">"));
        } finally {
            // Released in finally so this context does not stay on the thread for later tests.
            PRTFault.releasePRTFaultContextClientSide();
        }
    }

    @Test
    public void serviceNotWebEnabledUnknownMethodAndBadValueAreRefused() throws Exception
    {
        // test.soap.hidden is not web enabled, so the call is refused with a Security fault.
        String[] hidden = post("test.soap.hidden", "<m:greet xmlns:m=\"" + NS + "\"><name xsi:type=\"xsd:string\">Ada</name></m:greet>");
        assertEquals("500", hidden[0]);
        assertTrue(hidden[1], hidden[1].contains("<faultcode>SOAP-ENV:Security</faultcode>"));
        // Declaring a as xsd:string makes the parameter types match no divide method, so the
        // lookup by name and types fails.
        String[] wrongTypes = post("test.soap.calculator", "<m:divide xmlns:m=\"" + NS + "\"><a xsi:type=\"xsd:string\">7</a><b xsi:type=\"xsd:int\">2</b></m:divide>");
        assertEquals("500", wrongTypes[0]);
        assertTrue(wrongTypes[1], wrongTypes[1].contains("no method divide for these 2 parameters"));
        // The declared type is right but the text does not parse as an int, giving a data-encoding
        // fault that quotes the value.
        String[] badValue = post("test.soap.calculator", "<m:divide xmlns:m=\"" + NS + "\"><a xsi:type=\"xsd:int\">seven</a><b xsi:type=\"xsd:int\">2</b></m:divide>");
        assertEquals("500", badValue[0]);
        assertTrue(badValue[1], badValue[1].contains("<faultcode>SOAP-ENV:DataEncondingUnknowm</faultcode><faultstring>cannot read int from 'seven'"));
    }

    @Test
    public void outgoingCallAndProxyReachTheEndpoint() throws Exception
    {
        PortalServer.contextUrl();
        ISOAPService soap = (ISOAPService) PortalRuntime.getRuntimeResources().getService(ISOAPService.KEY);
        // Client call bound to the calculator's endpoint path; the third argument is left null.
        IPRTSOAPCall call = soap.getSOAPCallInstance(PortalServer.contextUrl(), "/servlet/prt/soap/test.soap.calculator", null);
        XMLAttributeHandler parameters = new XMLAttributeHandler();
        // Each parameter is named and typed on the client side; 7 divided by 2 as ints truncates
        // 3.5 to 3.
        parameters.addAttribute("dividend", new SOAPParameter(null, int.class, new Integer(7)));
        parameters.addAttribute("divisor", new SOAPParameter(null, int.class, new Integer(2)));
        assertEquals(new Integer(3), call.invokeMethod(NS, parameters, "divide"));

        XMLAttributeHandler byZero = new XMLAttributeHandler();
        byZero.addAttribute("dividend", new SOAPParameter(null, int.class, new Integer(7)));
        byZero.addAttribute("divisor", new SOAPParameter(null, int.class, new Integer(0)));
        // A fault reply surfaces as a thrown PRTFault carrying the server's fault string and
        // exception class name, so reaching fail means no fault came back.
        try {
            call.invokeMethod(NS, byZero, "divide");
            fail("a fault is thrown");
        } catch (PRTFault fault) {
            assertEquals("/ by zero", fault.getFaultString());
            assertEquals("java.lang.ArithmeticException", fault.getTypeJavaClassException());
        }

        // The proxy posts to the SOAP service's own key, and the target service and method travel
        // as parameters.
        IPRTSOAPProxy proxy = soap.getProxyInstance(PortalServer.contextUrl(), "/servlet/prt/soap/" + ISOAPService.KEY, null);
        XMLAttributeHandler generic = new XMLAttributeHandler();
        generic.addAttribute(ISOAPParamConstants.PARAM_SERVICE, new SOAPParameter(null, String.class, "test.soap.calculator"));
        generic.addAttribute(ISOAPParamConstants.PARAM_METHOD, new SOAPParameter(null, String.class, "count"));
        // A one-element Object[] wraps a String array of three items; the expected result 3 is the
        // length of that inner array.
        generic.addAttribute(ISOAPParamConstants.PARAM_ARRAY, new SOAPParameter(null, Object[].class, new Object[] { new String[] { "a", "b", "c" } }));
        assertEquals(new Integer(3), proxy.invokeMethod(NS, generic));
    }
}

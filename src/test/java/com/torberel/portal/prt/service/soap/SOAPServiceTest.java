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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOAP in the running portal: messages posted to the connection "soap" reach the methods of a
 * portal service whose descriptor enables it for the web (test application test.soap).
 */
public class SOAPServiceTest
{
    private static final String NS = "urn:prt:service:test.soap.calculator";
    private static String context;

    @BeforeClass
    public static void startPortal() throws Exception
    {
        context = PortalServer.contextUrl();
    }

    private static String[] post(String service, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(context + "/servlet/prt/soap/" + service).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        OutputStream out = connection.getOutputStream();
        out.write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8"));
        out.close();
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            answer.write(b);
        return new String[] {String.valueOf(status), answer.toString("UTF-8")};
    }

    @Test
    public void aSoapRequestReachesTheServiceMethod() throws Exception
    {
        String[] answer = post("test.soap.calculator", "<m:add xmlns:m=\"" + NS + "\"><a>2</a><b>40</b></m:add>");
        assertEquals(answer[1], "200", answer[0]);
        assertTrue(answer[1], answer[1].contains("addResponse") && answer[1].contains("<return>42</return>"));
    }

    @Test
    public void aFailingCallComesBackAsFault() throws Exception
    {
        String[] answer = post("test.soap.calculator", "<m:divide xmlns:m=\"" + NS + "\"><a>1</a><b>0</b></m:divide>");
        assertEquals("500", answer[0]);
        assertTrue(answer[1], answer[1].contains("Fault") && answer[1].contains("/ by zero"));
        answer = post("test.soap.hidden", "<m:add xmlns:m=\"" + NS + "\"><a>1</a><b>2</b></m:add>");
        assertEquals("500", answer[0]);
        assertTrue(answer[1], answer[1].contains("not web enabled"));
    }

    @Test
    public void outboundCallsReachTheEndpoint() throws Exception
    {
        ISOAPService soap = (ISOAPService) PortalRuntime.getRuntimeResources().getService(ISOAPService.KEY);
        XMLAttributeHandler arguments = new XMLAttributeHandler();
        arguments.addAttribute("name", "Ann");
        IPRTSOAPCall call = soap.getSOAPCallInstance(context, "/servlet/prt/soap", null);
        assertEquals("Hello Ann", call.invokeMethod(NS, arguments, "greet", null, "test.soap.calculator"));

        XMLAttributeHandler generic = new XMLAttributeHandler();
        generic.addAttribute(ISOAPParamConstants.PARAM_SERVICE, "test.soap.calculator");
        generic.addAttribute(ISOAPParamConstants.PARAM_METHOD, "add");
        generic.addAttribute(ISOAPParamConstants.PARAM_ARRAY, new Object[] {"5", "6"});
        assertEquals("11", soap.getProxyInstance(context, "/servlet/prt/soap/any", null).invokeMethod(NS, generic));

        XMLAttributeHandler zero = new XMLAttributeHandler();
        zero.addAttribute("a", "1");
        zero.addAttribute("b", "0");
        try {
            call.invokeMethod(NS, zero, "divide", null, "test.soap.calculator");
            fail("a failing call came back as an answer");
        } catch (PRTFault fault) {
            assertTrue(fault.getFaultString(), fault.getFaultString().contains("/ by zero"));
        }
    }
}

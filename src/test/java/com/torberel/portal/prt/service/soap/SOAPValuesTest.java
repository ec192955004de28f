package com.torberel.portal.prt.service.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.portal.prt.service.soap.types.Duration;
import com.torberel.portal.prt.service.soap.types.GYearMonth;
import com.torberel.portal.prt.service.soap.types.NMToken;
import com.torberel.portal.prt.service.soap.types.UnsignedInt;
import com.torberel.portal.prt.service.soap.util.CharTypeSolver;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.XMLValueEncoder;
import com.torberel.portal.prt.service.soap.util.XMLValueExtractor;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

/**
 * The XSD value types, and the type attributes the encoder writes and the extractor reads back.
 */
public class SOAPValuesTest
{
    private static final String XSD = ISOAPParamConstants.NS_URI_CURRENT_SCHEMA_XSD;

    @Test
    public void xsdTypesKeepTheirLexicalFormAndRefuseOthers()
    {
        CharTypeSolver.initCharTypes();
        assertEquals("P1Y25DT10H10S", new Duration("P1Y25DT10H10S").getRepresentation());
        assertEquals("2100-08+01:12", new GYearMonth("2100-08+01:12").getRepresentation());
        assertEquals("b.2:nbjk", new NMToken("b.2:nbjk").getRepresentation());
        assertEquals("4294967295", new UnsignedInt("4294967295").toString());
        for (String wrong : new String[] {"4294967296", "-1", "12a"}) {
            try {
                new UnsignedInt(wrong);
                fail("unsignedInt took " + wrong);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void encodedTypesAndNullsRoundTrip() throws Exception
    {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        SOAPMessageContext context = new SOAPMessageContext(new ServiceDescriptor("test"), null,
            ISOAPParamConstants.NS_URI_SOAP_ENC);

        SOAPElement amount = XMLValueEncoder.addSOAPElement(envelope, message.getSOAPBody(), "amount", "xsi", "type",
            XMLValueEncoder.constructValueforType(XSD, "int", context), Integer.valueOf(3), context);
        QName type = XMLValueExtractor.getQNameForElement(amount, context);
        assertEquals(XSD, type.getNamespaceURI());
        assertEquals("int", type.getLocalPart());

        // a namespace the context does not know yet gets a prefix of its own
        SOAPElement money = XMLValueEncoder.addSOAPElement(envelope, message.getSOAPBody(), "price", "xsi", "type",
            XMLValueEncoder.constructValueforType("urn:shop", "Money", context), null, context);
        assertEquals("urn:shop", XMLValueExtractor.getQNameForElement(money, context).getNamespaceURI());

        assertTrue(!XMLValueExtractor.isValueNull(money));
        XMLValueEncoder.AddNullAttribute(envelope, money, context);
        assertTrue(XMLValueExtractor.isValueNull(money));
    }
}

/*
 * Reads a base64-encoded X.509 certificate from the request header whose name is given at
 * construction.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.util.Base64InputStream;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.servlet.http.HttpServletRequest;

/**
 * Certificate reader for the "attribute" configuration; the base64 value
 * is taken from the request header of the given name.
 */
class CertReaderFromAttribute implements CertificateReader
{
	String attribute = null;
	public CertReaderFromAttribute(String attribute)
	{
		super();
		if (attribute ==null)
			throw new IllegalArgumentException("Attribute must not be null");
		else
			this.attribute = attribute;
	}

	public X509Certificate getCertificate(HttpServletRequest req) throws IllegalArgumentException, IOException, CertificateException, CertificateEncodingException
	{
		// The value comes from a request header, not a request attribute; a missing header raises
		// IllegalArgumentException, which callers can tell apart from parse errors.
		String attributeValue = (String)req.getHeader(attribute);
		if (attributeValue==null)
			throw new IllegalArgumentException("no attribute "+attribute+" in request");
		// The header text is base64-decoded as it streams into the certificate parser; bad input
		// surfaces as IOException or CertificateException.
		Base64InputStream bais = new Base64InputStream(new ByteArrayInputStream(attributeValue.getBytes()));
		return new X509Certificate(bais);
	}

}

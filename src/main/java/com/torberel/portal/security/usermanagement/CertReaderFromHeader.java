/*
 * Reads a base64-encoded X.509 certificate from a named request header.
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
 * Read certificate from request header.
 */
class CertReaderFromHeader implements CertificateReader
{
	String header = null;
	/**
	 * Null names are refused at construction, so getCertificate never looks up a null header.
	 */
	public CertReaderFromHeader(String header)
	{
		super();
		if (header ==null)
			throw new IllegalArgumentException("Header must not be null");
		else
			this.header = header;
	}

	public X509Certificate getCertificate(HttpServletRequest req) throws IllegalArgumentException, IOException, CertificateException, CertificateEncodingException
	{
		String headerValue = (String)req.getHeader(header);
		// A missing header is signalled as IllegalArgumentException, separate from decoding and
		// parsing failures.
		if (headerValue==null)
			throw new IllegalArgumentException("no header "+header+" in request");
		// The header text is decoded from base64 while the certificate parser reads it.
		Base64InputStream bais = new Base64InputStream(new ByteArrayInputStream(headerValue.getBytes()));
		return new X509Certificate(bais);
	}

}

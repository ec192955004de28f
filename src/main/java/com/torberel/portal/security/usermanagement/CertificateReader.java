/*
 * Common contract for pulling a client certificate out of an HTTP request;
 * ClientCertificateHandler picks a header-based or attribute-named implementation from its
 * configuration.
 */
package com.torberel.portal.security.usermanagement;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for reading certificate input from request
 */
interface CertificateReader
{
	public X509Certificate getCertificate(HttpServletRequest req) throws IllegalArgumentException, IOException, CertificateException, CertificateEncodingException;
}

/*
 * Authenticates a request by its client certificate and returns the name of another user to act
 * as, provided the certificate's holder may impersonate that user. initialize must run first: it
 * builds the PrivilegedUserManager, keeps the properties and chooses a CertificateReader. doLogin
 * then reads the certificate, forms an Identity from its subject and issuer DN strings, reads the
 * target user from a request parameter, and asks the manager for permission.
 */
package com.torberel.portal.security.usermanagement;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class performing the authentication of a client
 * via client authentication. Used for impersonation
 * by a user whose certificate is registered for this
 * purpose.
 */

class ClientCertificateHandler implements IInitialLogin {

	protected PrivilegedUserManager pum = null;

	public final static String HEADER_PREFIX = "header";
	public final static String ATTRIBUTE_PREFIX = "attribute";


	private Properties conf = null;
  private CertificateReader certReader = null;
  Logger mLog = new Logger(Logger.MSG_WARN, "ClientCertificateHandler");
	public void initialize(Properties props) {


    pum = new PrivilegedUserManager(props);

    this.conf = props;

    // The format is type:name; for example, "attribute:X_CERT" selects
    // CertReaderFromAttribute("X_CERT"), and any text after a second colon is ignored.
    String getCertFrom = props.getProperty("privilegeduser.certificate_alias","header:AUTH_CERT");


    mLog.log("certificate_alias is " + getCertFrom , Logger.MSG_INFO, "initialize");

    try {
      StringTokenizer st = new StringTokenizer(getCertFrom,":");
      String type=st.nextToken();
      String name=st.nextToken();
      if(type.equals(HEADER_PREFIX)) {

        mLog.log("using header reader" + getCertFrom , Logger.MSG_INFO, "initialize");

				certReader = new CertReaderFromHeader(name);
      } else if (type.equals(ATTRIBUTE_PREFIX)) {
        mLog.log("using attribute reader" + getCertFrom , Logger.MSG_INFO, "initialize");
        certReader = new CertReaderFromAttribute(name);
      } else {
        // Unknown types jump to the fallback below, as does a value with no name part, where
        // nextToken throws.
        throw new Exception("");
      }
    } catch (Exception e) {

			mLog.log("configuration data about certificate reader cannot be parsed. Using default." + getCertFrom , Logger.MSG_INFO, "initialize");
      // The fallback matches the default alias: header AUTH_CERT.
      certReader = new CertReaderFromHeader("AUTH_CERT");
    }
  }





	public String doLogin(HttpServletRequest req, HttpServletResponse resp) throws UserManagementException {
    System.out.println("Entering doLogin.");

    try {
        X509Certificate userCert = certReader.getCertificate(req);
        String subject = userCert.getSubjectDN().toString();
        String issuer = userCert.getIssuerDN().toString();
        System.out.println("subject="+subject+", issuer="+issuer);

        // The parameter name is itself configurable, with default IMPERSONATION_USER; its value is
        // returned unchanged once checkPrivileged approves.
        String user_to_impersonate = req.getParameter(conf.getProperty("login.impersonation_user_alias","IMPERSONATION_USER"));

        // A refusal ends the login with UserManagementException instead of returning a user.
        if(false == pum.checkPrivileged(new Identity(subject, issuer), user_to_impersonate))
          throw new UserManagementException("Unauthorized impersonation");

        return user_to_impersonate;

    } catch (IllegalArgumentException iae) {
			mLog.log("False invocation.", Logger.MSG_INFO, "doLogin");
      iae.printStackTrace();
			// Each failure is logged and converted to UserManagementException, so callers handle
			// one exception type.
			throw new UserManagementException("Illegal invocation of doLogin");
		} catch (IOException e) {
      e.printStackTrace();
      mLog.log("Error during certificate parsing", Logger.MSG_INFO, "doLogin");
      throw new UserManagementException("Could parse client certificate");
		} catch (CertificateException e) {

      e.printStackTrace();
			mLog.log("Error during certificate parsing", Logger.MSG_INFO, "doLogin");
			throw new UserManagementException("Could parse client certificate");
		}
	}
}

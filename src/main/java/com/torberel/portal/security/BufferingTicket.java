/*
 * Builds and signs tickets with a DSA key held in process-wide static state. The static init loads
 * the private key and certificate from a keystore and records issuer, client, validity and mode
 * settings. init must succeed before any instance can be constructed, and each constructor copies
 * those settings into the inherited Ticket configuration. signTicket hashes the inherited tbsData,
 * signs a DER-encoded set of authenticated attributes with SHA-1 and DSA, through either the JCA
 * or a native call. It then assembles a PKCS#7 SignedData structure by hand and stores its DER
 * bytes in derSignature.
 */
package com.torberel.portal.security;

import com.sap.security.ticket.InvalidSignParameterException;
import com.sap.security.ticket.JNIUtils;
import com.sap.security.ticket.Ticket;
import com.sap.security.ticket.TicketException;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class BufferingTicket extends Ticket
{
  /**
   * Signing key and certificate shared by every instance; signTicket signs with SKey and
   * identifies the signer through myCert's issuer and serial number.
   */
  protected static PrivateKey SKey = null;
  protected static X509Certificate myCert = null;
  /**
   * Only tested for null: null selects a JKS store from the SUN provider, and any other value
   * selects an IAIKKeyStore from the IAIK provider.
   */
  protected static String keystore_type = null;
  /**
   * Becomes true only once a private key was found, so a failed init leaves it false and a later
   * init call tries again.
   */
  private static boolean isInitialized = false;

  protected static String mm_keystore = null;
  protected static String mm_keyalias = null;
  protected static String mm_keypass = null;
  /** Type of ticket storage passed to init */
  protected static int mm_ticketStoretype = 0;
  /**
   * Settings copied by init and applied to each new instance by the constructor; the validity
   * values go unchanged to setValidTime and setValidTimeMin.
   */
  protected static String mm_iss = null;
  protected static String mm_cli = null;
  protected static int mm_validity = 0;
  protected static int mm_validmin = 0;
  protected static boolean mm_usenative = false;
  protected static boolean mm_includeowncert = false;

  public static synchronized void init(
    String keystore, char [] keypass, String keyalias, String storetype, int ticketStoretype,
    String iss, String cli, int validity, int validmin, boolean usenative, boolean includeowncert)
  {
    // Once a key has loaded, later calls return here and their arguments, including any new
    // settings, are ignored.
    if(isInitialized)
      return;

    mm_ticketStoretype = ticketStoretype;
    mm_iss=iss;
    mm_cli=cli;
    mm_validity = validity;
    mm_validmin = validmin;
    mm_usenative = usenative;
    mm_includeowncert = includeowncert;
    keystore_type = storetype;
    try {

      KeyStore keyStore = null; // The key store
      Certificate cert = null;

      keyStore = KeyStore.getInstance(
        null == keystore_type ? "JKS" : "IAIKKeyStore",
        null == keystore_type ? "SUN" : "IAIK"
		);
      keyStore.load(new FileInputStream(keystore), keypass);
      cert = keyStore.getCertificate(keyalias);
      // Other certificate types are re-parsed from their encoding so that myCert is an IAIK
      // X509Certificate, which IssuerAndSerialNumber takes.
      myCert = (cert instanceof X509Certificate) ? ((X509Certificate)cert) :
        (new X509Certificate(cert.getEncoded()));
      SKey = (PrivateKey) keyStore.getKey(keyalias, keypass);
      isInitialized = (SKey != null);
    }
    catch(KeyStoreException kse) {
      // Failures are only printed; init returns normally, and the caller learns of them when the
      // constructor throws.
      kse.printStackTrace();
    }
    catch (UnrecoverableKeyException uke)
    {
      uke.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Resets this ticket, so it can be reused (without disturbing the init's static values)
   */
  public void reset()
  {
    infoUnits = null;
  }


  public BufferingTicket()
  {
    if(!isInitialized)
      throw new RuntimeException("BufferingTicket not initialized");

    try
    {
      // Any exception from these setters is printed and the object is still returned.
      setMode(Ticket.MODE_CREATE);
      useNative(mm_usenative);
      setSystemID(mm_iss);
      setSystemClient(mm_cli);
      setIncludeOwnCert(mm_includeowncert);
      setValidTime(mm_validity);
      setValidTimeMin(mm_validmin);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

	/**
	 * 
	 * @throws InvalidSignParameterException
	 * @throws TicketException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws PKCSException
	 * @throws CodingException
	 */
	protected void signTicket() throws InvalidSignParameterException, TicketException,
			IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException,
			NoSuchProviderException, PKCSException, CodingException
	{
		IssuerAndSerialNumber ias = null;
		SignerInfo sinfo = null;
		AlgorithmID algID = null;
		String strAlgID = null;
		String KsFile = null;

		Attribute[] authAttribs = null;
		ChoiceOfTime cot = null;
		ContentInfo ci = null;

		ias = new IssuerAndSerialNumber(myCert);
		sinfo = new SignerInfo(ias, AlgorithmID.sha, SKey);

			// Three authenticated attributes: content type, signing time, and a message digest
			// that is filled in only inside the DSA branch once the tbsData hash is known.
			authAttribs = new Attribute[3];
			cot = new ChoiceOfTime();

			authAttribs[0] = new Attribute(ObjectID.contentType,
									   new ASN1Object[] {ObjectID.pkcs7_data});
			authAttribs[1] = new Attribute(ObjectID.signingTime,
						   new ASN1Object[] { cot.toASN1Object() });

		// Only DSA keys reach the code that assigns derSignature; for other key algorithms the
		// method returns after building the attributes.
		if ("DSA".equals(SKey.getAlgorithm ()))
		{
			MessageDigest md = null;
			byte[] firstDigest = null;
			byte[] secondDigest = null;
			byte[] signedRawData = null;
			ObjectID objID = null;
			Signature dsa = null;
			ASN1Object asnSignedInfoCpy = null;

			strAlgID = "SHA";

			// In the JCA, "SHA" names SHA-1, giving 20-byte digests.
			md = MessageDigest.getInstance(strAlgID);
			SEQUENCE signedData = new SEQUENCE(false);

//     calculate firstDigest = hash of the tbsData over this (tbsData is the payload!)
			md.update(tbsData);
			firstDigest = md.digest();

//   calculate secondDigest: hash of auth attributes
    authAttribs[2] = new Attribute(ObjectID.messageDigest,
                     new ASN1Object[] {new OCTET_STRING(firstDigest)});
    sinfo.setAuthenticatedAttributes(authAttribs);
 		// What gets signed is the DER encoding of the attributes as a SET OF, not tbsData itself;
 		// tbsData enters only through its digest in the third attribute.
 		secondDigest = DerCoder.encode(ASN.createSetOf(authAttribs));

//   calculate rawDSA signature of hash of auth attr.
    md.reset();
    // The attribute encoding is hashed again, and RawDSA or the native call signs this 20-byte
    // digest without hashing it a second time.
    md.update(secondDigest);

		if (!useNative)
		{
			dsa = Signature.getInstance("RawDSA");
		}
      try {
        byte[] b = md.digest();
       if (!useNative)
        {
          dsa.initSign (SKey);
          dsa.update (b);
          signedRawData = dsa.sign ();
        }
        else
        {
          signedRawData = JNIUtils.dsaNativeSign(b, SKey, myCert.getPublicKey());
        }

      }
      catch (SignatureException se)
      {
      	// Every signing failure is rethrown as a TicketException that carries only the original
      	// exception's text.
      	throw new TicketException(se.toString());
      }
      catch (java.security.InvalidKeyException ike)
      {
      	throw new TicketException(ike.toString());
      }
      catch(Exception e)
      {
      	throw new TicketException(e.toString());
      }

      sinfo.setEncryptedDigest(signedRawData);

//set dsa with sha as the signer info's algorithm identifier
			objID = new ObjectID("1.2.840.10040.4.3", "DSAwithSHA1");

			// The encoded SignerInfo holds version, issuerAndSerialNumber, digestAlgorithm,
			// authenticatedAttributes, digestEncryptionAlgorithm and encryptedDigest, so indexes 4
			// and 5 below replace the last two.
			asnSignedInfoCpy = (ConstructedType) sinfo.toASN1Object();

			OCTET_STRING osSignature = new OCTET_STRING(signedRawData);

			if (asnSignedInfoCpy instanceof ConstructedType) {
        ConstructedType ctSignedInfo = (ConstructedType) asnSignedInfoCpy;
        ctSignedInfo.setIndefiniteLength(false);
        SEQUENCE digestAlgorithmIdentifier = new SEQUENCE(false);
        digestAlgorithmIdentifier.addComponent(objID);
        digestAlgorithmIdentifier.setIndefiniteLength(false);
        // Index 4 becomes a sequence holding only the DSA-with-SHA1 identifier, with no
        // parameters.
        ctSignedInfo.setComponent(4, digestAlgorithmIdentifier);
        ctSignedInfo.setComponent(5, osSignature);
      }
      else {
        System.out.println("asnSI nicht konstruiert");
      }

      // The inner ContentInfo carries the data type but no content, so the output holds only the
      // signature and a verifier needs tbsData separately.
      ContentInfo content_info =
        new ContentInfo(ObjectID.pkcs7_data);

      try {
        SET oneSigner = new SET();

        // SignedData fields in order: version 1, the digest algorithm set, the content info,
        // optional certificates, and the signer infos.
        signedData.addComponent(new INTEGER(1));
        signedData.addComponent(ASN.createSetOf(new AlgorithmID[] {AlgorithmID.sha1}));
        signedData.addComponent(content_info.toASN1Object());

        if (includeOwnCert) {
          CON_SPEC myCerts = new CON_SPEC(0, myCert.toASN1Object());
          signedData.addComponent(myCerts);
        }

        oneSigner.addComponent(asnSignedInfoCpy);
        signedData.addComponent(oneSigner);
      }
      catch (CodingException ex)
      {
        throw new PKCSException(ex.toString());
      }

			SEQUENCE sqContentInfo = new SEQUENCE(false);
			sqContentInfo.addComponent(ObjectID.pkcs7_signedData);
			CON_SPEC cs = new CON_SPEC(0, signedData);
			// Definite lengths are forced here and above because DER does not allow
			// indefinite-length encoding.
			cs.setIndefiniteLength(false);
			sqContentInfo.addComponent(cs);

      derSignature = DerCoder.encode(sqContentInfo);

		}  // end if
	}
}

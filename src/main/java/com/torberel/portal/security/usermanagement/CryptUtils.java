/*
 * Encrypts and decrypts strings, mostly passwords, with a cipher object loaded when the singleton
 * is built, and carries the ciphertext as Base64 text. Each key comes from
 * KeyDerivation.deriveKeyAndMac applied to a passphrase and a user id. The passphrase is read from
 * configuration, either stored encrypted under a key derived from a fixed phrase or supplied by a
 * configured class. Every public method calls init, directly or through an overload, so the shared
 * static m_destool is set up before any cipher call. Short plaintexts are padded with FILLER
 * bytes, and decryption strips trailing FILLER bytes.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.util.Base64InputStream;
import com.sap.security.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CryptUtils {
  private static final Logger logger = new Logger(Logger.MSG_WARN, "CryptUtils");

  public static final String PROP_ENCODING = "crypt.encoding";
  public static final String PROP_PASSPHRASE = "crypt.passphrase";

  public static final int KEYSIZE = 24;
  /**
   * Plaintexts shorter than this many bytes are padded up to it before encryption.
   */
  public static final int MINDATASIZE = 8;
   
  public static final String DEFAULTENCODING = "UTF-8";
  
    private static final String DEFAULTPASSPHRASE = "SAP Portals";

  /**
   * Padding byte; tripleDESDecrypt removes every trailing byte equal to it, so a plaintext that
   * itself ends in zero bytes loses them on a round trip.
   */
  public static final byte FILLER = 0;

   /**
    * Fixed phrase from which, together with the user id "null", the key protecting the stored
    * passphrase is derived; see getPassphrase and generatePassphrase.
    */
   private static final String STATICPP = "This_is_a_famous_company_thats_gonna_have_success";
   /**
    * User id used for key derivation by the single-argument encryptPassword and decryptPassword.
    */
   private static final String STATICUID = "leonardo_davinci";

  private static CryptUtils _instance = null;

  private static  ScrambleClassLoader m_scrambleLoader = null;
  /**
   * Cipher object shared by all calls; it stays null if the constructor fails, and then the f and
   * d calls throw NullPointerException, which is caught, so encryption and decryption return null.
   */
  private static IUserInfo m_destool  = null;


  /**
   * Cached plaintext passphrase; it is filled only on the configured-property path, so a
   * class-supplied passphrase is fetched anew on each call.
   */
  private static String m_passPhrase;

  /**
   * Creates the singleton at most once; because the method is synchronized on the class,
   * concurrent first calls cannot both construct it.
   */
  private static synchronized void init() {
      if(_instance == null) {
         // cryptUtilsClass is filled lazily through classForName on first use.
         synchronized (cryptUtilsClass==null?cryptUtilsClass=classForName("com.torberel.portal.security.usermanagement.CryptUtils"):cryptUtilsClass) {
            if (_instance == null) {
              _instance = new CryptUtils();
            }
         }
      }
   }
   
   public static synchronized CryptUtils getInstance() {
     init();
     return _instance;
   }
   
   /**
    * UserInfo is resolved through a ScrambleClassLoader whose parent is this class's loader, so
    * the parent is asked first and the .clazz resource is read only if the parent cannot find it.
    * Any failure is just logged, leaving m_destool null.
    */
   private CryptUtils() {
       
       try{
            ScrambleClassLoader sl = new ScrambleClassLoader((cryptUtilsClass==null?(cryptUtilsClass=classForName("com.torberel.portal.security.usermanagement.CryptUtils")):cryptUtilsClass).getClassLoader());
            Class mycl = Class.forName("com.torberel.portal.security.usermanagement.UserInfo", true, sl);
            m_destool = (IUserInfo)mycl.newInstance();
        }
        catch(Exception e){
            logger.log("CryptUtils initializer: " + e.getMessage(), Logger.MSG_ERR);
        }

   }
   
   /**
    * Returns the configured charset name, or UTF-8 when the property is absent; returns null if
    * reading the properties throws.
    */
   public static String getEncoding() 
   {
      init();
      try
      {
         return Parameters.getProperties().getProperty(PROP_ENCODING, DEFAULTENCODING) ;
      }
      catch(Exception ex)
      {
         logger.log("IOException: could not read " + PROP_ENCODING,
             Logger.MSG_WARN);
         return null;
      }
   }
      
   /**
    * Returns the cached passphrase if present, otherwise resolves it from the crypt.passphrase
    * property or from a passphrase class, returning null on any failure.
    */
   static String getPassphrase()
   {
      init();
      if(m_passPhrase == null)
      {
         try
         {
            m_passPhrase = Parameters.getProperties().getProperty(PROP_PASSPHRASE);
         }
         catch(IOException ex)
         {
            logger.log("IOException: could not read " + PROP_PASSPHRASE,
               Logger.MSG_ERR);
         }
         // A missing or empty property means the passphrase comes from the class named by
         // crypt.passphrase_class, which must implement ICryptPassphrase. Its result is returned
         // without being cached.
         if(m_passPhrase == null || m_passPhrase.equals(""))
         {
	            try
	            {
                    String cryptClass = Parameters.getProperties().getProperty("crypt.passphrase_class");
                    if (cryptClass == null)
                    {
                        logger.log("crypt.passphrase_class not found",
                            Logger.MSG_ERR, "getPassphrase");
                        return null;
                    }
	                Class encClass = Class.forName(cryptClass);
	                
	                Object o = encClass.newInstance();
	                if (o instanceof ICryptPassphrase)
	                {
	                    ICryptPassphrase cp = (ICryptPassphrase)o;
	                    
	                    return cp.getPassphrase();
	                    
	                }
	                else
	                {
	                    logger.log("cryptClass has to implement com.torberel.portal.security.usermanagement.ICryptPassphrase",
	                        Logger.MSG_ERR, "getPassphrase");
	                    return null;
	                }
		        
	            }
	                     
	            catch(IOException ioex)
	            {
	                 logger.log("IOException: could not read " + PROP_PASSPHRASE + "_class"+": " + ioex.getMessage(),
	                     Logger.MSG_ERR);
	                 return null;
	            }
	            catch(ClassNotFoundException cnfex)
	            {
	                logger.log("Class not found : " + cnfex, Logger.MSG_ERR, "getPassphrase");
	                return null;
	            }
	            catch(IllegalAccessException iaccex)
	            {
	                logger.log("Illegal access : " + iaccex, Logger.MSG_ERR, "getPassphrase");
	                return null;
	            }
	            catch(InstantiationException iex)
	            {
	                logger.log("Instantiation exception : " + iex, Logger.MSG_ERR, "getPassphrase");
	                return null;
	            }
         }
         else
         {
           // A non-empty property holds the passphrase in the form generatePassphrase produces; it
           // is decrypted with the static key and cached. If decryption yields null, the cache
           // stays empty and the next call tries again.
           byte[] key = null;
           try
           {
              key = KeyDerivation.deriveKeyAndMac(STATICPP, "null");
           }
           catch(Exception ex)
           {
              logger.log("Failed to generate static key: " +  ex, Logger.MSG_ERR, "getPassphrase");
              return null;
           }
           m_passPhrase = tripleDESDecrypt(m_passPhrase, key);
         }
      }
      return m_passPhrase;
   }
      
   /**
    * Derives the key for userId from the passphrase; returns null when no passphrase is available
    * or derivation throws, and callers treat null as failure.
    */
   private static byte[] getGeneratedKey(String userId)
   {
      String passPhrase = getPassphrase();
      if(passPhrase == null) return null;
      try
      {
         return KeyDerivation.deriveKeyAndMac(passPhrase, userId);
      }
      catch(Exception ex)
      {
         logger.log("Failed to generate key: " +  ex, Logger.MSG_ERR, "getGeneratedKey");
         return null;
      }
   }


   
   /**
    * Encodes clearText with the configured charset, pads it, encrypts a copy in place with
    * m_destool.f and returns the result as Base64. Returns null on a charset, cipher or Base64
    * failure.
    */
   public static String tripleDESEncrypt(String clearText, byte[] key)
   {
      init();
      byte[] clearData = null;
      String enc = getEncoding();
      try
      {
         clearData = clearText.getBytes(enc);
      }
      catch(java.io.UnsupportedEncodingException ex)
      {
         logger.log("Unsupported character encoding: " + enc, Logger.MSG_ERR, "tripleDESEncrypt");
         return null;
      }

      //check if data is large enough
      if(clearData.length < MINDATASIZE)
      {
        if (logger.isDebug())logger.log("Data size must be at least " + MINDATASIZE + ", filling up with null", Logger.MSG_DEBUG, "tripleDESEncrypt");
        byte[] tmp = new byte[clearData.length];
        System.arraycopy(clearData, 0, tmp, 0, tmp.length);
        clearData = new byte[MINDATASIZE];
        System.arraycopy(tmp, 0, clearData, 0, tmp.length);
        Arrays.fill(clearData, tmp.length+1, clearData.length, FILLER);
      }
      
      //copy the data into the buffer that is encrypted in place
      byte[] encryptedData = new byte[clearData.length];
      System.arraycopy(clearData, 0, encryptedData, 0, clearData.length);
      
      // encrypt the raw data
        try {
            
            // The key length is passed as a short.
            m_destool.f(key, (short) key.length, encryptedData, encryptedData.length);
        }
        catch(Exception e){
            logger.log("encryption error: " + e.getMessage(), Logger.MSG_ERR);
            return null;
        }

      //now wrap it in base64 encoding
      String base64String = null;

      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         Base64OutputStream base64Os = new Base64OutputStream(baos);
         base64Os.write(encryptedData);
         base64Os.flush();
         base64String = baos.toString();  
         base64Os.close();
      }
      catch(java.io.IOException ex)
      {
         logger.log("Base64 encoding failed: " +  ex, Logger.MSG_ERR, "tripleDESEncrypt");
         return null;
      }
      return base64String;
   }
   

   /**
    * Reverses tripleDESEncrypt: it Base64-decodes byte by byte, decrypts a copy in place with
    * m_destool.d, strips trailing FILLER bytes and decodes with the configured charset. Returns
    * null on a decoding or cipher failure, and also when the charset is unsupported.
    */
   public static String tripleDESDecrypt(String encryptedText, byte[] key)
   {
      init();
      byte[] encryptedData = null;

      //decode base64
      try
      {
         ByteArrayInputStream bais = new ByteArrayInputStream(encryptedText.getBytes());
         Base64InputStream base64Is = new Base64InputStream(bais);
         
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         int actualByte = 0;
         while((actualByte = base64Is.read()) != -1)
         {
            baos.write(actualByte);
         }
         baos.flush();
         encryptedData = baos.toByteArray();
      }
      catch(java.io.IOException ex)
      {
         logger.log("Base64 decoding failed: " +  ex, Logger.MSG_ERR, "tripleDESDecrypt");
         return null;
      }
      
      byte[] decryptedData = new byte[encryptedData.length];
      System.arraycopy(encryptedData, 0, decryptedData, 0, encryptedData.length);
      
      try {
          m_destool.d(key, (short) key.length, decryptedData, decryptedData.length);
      }
      catch(Exception e){
          logger.log("decryption error: " + e.getMessage(), Logger.MSG_ERR);
          return null;
      }
      
      // strip the trailing filler bytes
      int i;
      // Scans back to the last non-FILLER byte. Example: 'a','b','c' followed by five zeros leaves
      // i = 2, so 3 bytes are kept; an all-zero buffer leaves i = -1 and yields an empty string.
      for (i = decryptedData.length - 1; i >= 0 && decryptedData[i] == FILLER; i--);
      if (i < decryptedData.length-1)
      {
        byte[] tmp = new byte[i+1];
        System.arraycopy(decryptedData, 0, tmp, 0, i+1);
        decryptedData = tmp;
      }
      String decryptedString = null; 
      String enc = getEncoding();
      try
      {
         decryptedString = new String(decryptedData, enc);
      }
      catch(java.io.UnsupportedEncodingException ex)
      {
         logger.log("Unsupported character encoding: " + enc, Logger.MSG_ERR, "tripleDESDecrypt");
      }
      return decryptedString;
   }

   /**
    * Encrypts with the key derived for userId and returns null if key derivation fails; decryption
    * needs the same userId.
    */
   public static String encryptPassword(String clearPassword, String userId)
   {
      init();
      byte[] key = getGeneratedKey(userId);
      
      if(key == null)
      {
         logger.log("Key generation failed", Logger.MSG_ERR, "decryptPassword");
         return null;
      }
      
      return tripleDESEncrypt(clearPassword, key);
   }

   /**
    * Counterpart of encryptPassword(String, String); it succeeds only with the same userId and
    * passphrase that were used to encrypt.
    */
   static String decryptPassword(String encryptedPassword, String userId)
   {
      byte[] key = getGeneratedKey(userId);
      
      if(key == null)
      {
         logger.log("Key generation failed", Logger.MSG_ERR, "decryptPassword");
         return null;
      }

      return tripleDESDecrypt(encryptedPassword, key);
   }
   
   public static String encryptPassword(String clearPassword)
   {
      return encryptPassword(clearPassword, STATICUID);
   }
   
   static String decryptPassword(String encryptedPassword)
   {
      return decryptPassword(encryptedPassword, STATICUID);
   }
   
   /**
    * Produces the encrypted form that getPassphrase expects in crypt.passphrase, using the key
    * derived from STATICPP and "null".
    */
   static String generatePassphrase(String clearText) 
   {
      byte[] key = KeyDerivation.deriveKeyAndMac(STATICPP, "null");
      return tripleDESEncrypt(clearText, key);
   }

   /**
    * Returns the derived key material for the passphrase and s as Base64, so equal inputs under
    * the same passphrase give equal output.
    */
   static String generateKeyedHash(String s)
   {
      byte[] key = KeyDerivation.deriveKeyAndMac(getPassphrase(), s);

      //now wrap it in base64 encoding
      String base64String = null;

      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         Base64OutputStream base64Os = new Base64OutputStream(baos);
         base64Os.write(key);
         base64Os.flush();
         base64String = baos.toString();  
         base64Os.close();
      }
      catch(java.io.IOException ex)
      {
         logger.log("Base64 encoding failed: " +  ex, Logger.MSG_ERR, "generateKeyedHash");
         return null;
      }
      return base64String;
   }

   static Class cryptUtilsClass;

   /**
    * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so the lookup can be
    * used inside the field-initialising expressions above.
    */
   static Class classForName(String className)
   {
	  try{
		 return Class.forName(className);
	  }catch(ClassNotFoundException e){
		 throw new NoClassDefFoundError(e.getMessage());
	  }
	}	



 // Loads classes from XOR-scrambled ".clazz" resources.
 private static class ScrambleClassLoader extends ClassLoader {
     /**
      * XOR mask applied to each byte read from a .clazz resource.
      */
     private static final byte SCRAMBLEVAL = (byte)(~0x69);
     public ScrambleClassLoader() {}

     public ScrambleClassLoader(ClassLoader parent) {
         super(parent);
     }
     /**
      * Reads the resource named after the class, with dots turned into slashes and a .clazz
      * suffix, XORing each byte with SCRAMBLEVAL. Returns null if the resource is missing or
      * reading fails.
      */
     private byte[] loadClassData(String  scrambledClass)
     {
         try{
             ClassLoader cl = ScrambleClassLoader.class.getClassLoader();
             String rsrc = scrambledClass.replace('.', '/')+".clazz";
             InputStream isScramblee = cl.getResourceAsStream(rsrc);
             ByteArrayOutputStream osScramblee = new ByteArrayOutputStream();
             int byteScramblee = 0;
             int byteScrambler = 0;
             while((byteScramblee = isScramblee.read()) != -1){
                 osScramblee.write(byteScramblee ^ SCRAMBLEVAL);
             }
             osScramblee.flush();
              return  osScramblee.toByteArray();
         }
         catch(Exception e){
             e.printStackTrace();
             return null;
         }
     }
     /**
      * Called only after the parent loader has failed to find the class; it defines the class from
      * the bytes that loadClassData returns.
      */
     public Class findClass(String  scrambledClass)
     {
         byte[] b = loadClassData(scrambledClass);
         Class newClass = null;
         try{
            newClass =  defineClass(scrambledClass, b, 0, b.length);
            return newClass;
         }
         catch(ClassFormatError cfe) {
             // not a valid class after unscrambling: retry with the original bytes
             for(int i=0; i<b.length; i++) {
                 b[i] ^= SCRAMBLEVAL;
             }
             newClass =  defineClass(scrambledClass, b, 0, b.length);
             return newClass;
         }
     }
 }    

}

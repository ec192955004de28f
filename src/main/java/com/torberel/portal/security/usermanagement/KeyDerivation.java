package com.torberel.portal.security.usermanagement;

import java.security.MessageDigest;

/**
 * Algorithm:<br>
 *   HashedUser = MD5(byte stream of userid)<br>
 *   HashedKey = MD5(byte stream of passphrase + HashedUser)<br>
 *   Key = MD5(byte stream of passphrase) XOR HashedKey<br>
 *   Mac = first 8 bytes of MD5(HashedKey + Key)<br>
 *<br>
 *   Return Concat(Key,Mac)
 *
 */
public class KeyDerivation
{
  static char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Two uppercase hex digits per byte, e.g. byte -1 gives "FF": masking with 0xF0 yields 240, and
   * dividing by 16 yields 15.
   */
  private static String byteToHexString(byte[] b)
  {
    StringBuffer sb = new StringBuffer();
    for (int index = 0; index < b.length; index++) {
      int high = (int) (b[index]&0xF0);
      high /= 16;
      int low = (int) (b[index]&0x0F);
      sb.append(hexDigits[high]);
      sb.append(hexDigits[low]);
    }
    return sb.toString();
  }

  /**
   * Derive key and mac from passphrase.
   *
   * @param passphrase  used for generating the key
   * @param uid username used for generating the key
   * @return created key and mac, or null on failure
   */
  public static byte[] deriveKeyAndMac(String passphrase,String uid) {
    try {
      MessageDigest ctx = java.security.MessageDigest.getInstance("MD5");

      // HashedUser = MD5(byte stream of userid)
      byte[] hash = ctx.digest(uid.getBytes("UTF8"));		// get digest encoded in UTF8
      // HashedKey = MD5(byte stream of passphrase + HashedUser)
      ctx.reset();
      ctx.update(passphrase.getBytes("UTF8"));		// get hash of passphrase encoded in UTF8
      byte[] firstKey = ctx.digest(hash);

      // Key = MD5(byte stream of passphrase) XOR HashedKey
      ctx.reset();
      byte[] secondKey = ctx.digest(passphrase.getBytes("UTF8"));		// get hash of passphrase encoded in UTF8
      // MD5 digests are 16 bytes, so this XORs every byte of both arrays.
      for ( int i=0; i<ctx.getDigestLength(); i++ ) {
          secondKey[i]=(byte) (secondKey[i] ^ firstKey[i]);
      }
      // Mac = first 8 bytes of MD5(HashedKey + Key)
      byte[] res = new byte[24];
      System.arraycopy(secondKey,0,res,0,16);
      ctx.reset();
      ctx.update(firstKey);
      ctx.update(secondKey);
      hash = ctx.digest();

      System.arraycopy(hash,0,res,16,8);

      // return Key + Mac
      return res;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
}

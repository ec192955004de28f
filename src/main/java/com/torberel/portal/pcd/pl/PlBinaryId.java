package com.torberel.portal.pcd.pl;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A binary id of the persistence layer: the SHA-1 digest of an object's name in its namespace,
 * or one of the fixed ids below. Usable as a map key.
 */
public final class PlBinaryId implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * This equals the SHA-1 digest length, so fixed ids and digests have the same size.
   */
  private static final int LENGTH = 20;

  /**
   * the ids of the roots of the four namespaces: 00..00, 00..01, 00..02, 00..03, as the namespace
   * ids (020's DbUtilities skips 00..00/01/02 as the roots of the data, user and schema areas)
   */
  public static final PlBinaryId DATA_AREA = fixedId(0);

  public static final PlBinaryId USER_AREA = fixedId(1);

  public static final PlBinaryId SCHEMA_AREA = fixedId(2);

  public static final PlBinaryId UCD_AREA = fixedId(3);

  /** subtree segment root id of an object that is in no unit (no object has this id) */
  public static final PlBinaryId NO_UNIT = fixedId(254);

  /** parent id of the namespace roots */
  public static final PlBinaryId NO_PARENT = fixedId(255);

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private final byte[] value;

  private final int hash;

  /**
   * The array is kept without copying, and the hash is computed once. Changing the array
   * afterwards breaks equals and hashCode for ids already used as map keys.
   */
  public PlBinaryId(byte[] value) {
    this.value = value;
    this.hash = Arrays.hashCode(value);
  }

  private static PlBinaryId fixedId(int last) {
    byte[] id = new byte[LENGTH];
    // All bytes are zero except the last. For example, fixedId(3) is nineteen zero bytes followed
    // by 03.
    id[LENGTH - 1] = (byte) last;
    return new PlBinaryId(id);
  }

  /**
   * Returns the internal array itself; callers must not modify it.
   */
  public byte[] getBinaryValue() {
    return value;
  }

  public boolean hasBinaryValue(byte[] other) {
    return Arrays.equals(value, other);
  }

  public boolean equals(Object other) {
    return other instanceof PlBinaryId && Arrays.equals(value, ((PlBinaryId) other).value);
  }

  public int hashCode() {
    return hash;
  }

  public String toString() {
    return byteArrayToString(value);
  }

  /**
   * True for the ids of the namespace roots.
   */
  public static boolean isAreaId(byte[] id) {
    return DATA_AREA.hasBinaryValue(id) || USER_AREA.hasBinaryValue(id) || SCHEMA_AREA.hasBinaryValue(id) || UCD_AREA.hasBinaryValue(id);
  }

  /**
   * The id of the object with the given name in the given namespace.
   */
  public static byte[] getDigest(PcdName name, int namespace) {
    // Hashes the string form of the name, so two names with equal toString output get the same id.
    return getDigestOptimizeAscii(name.toString(), namespace);
  }

  /**
   * SHA-1 digest of the name; other namespaces than 0 are put in front as one byte, so the same
   * name gives other ids in other namespaces. 7-bit names are hashed one byte per char, which
   * equals their UTF-8 bytes.
   */
  public static byte[] getDigestOptimizeAscii(String name, int namespace) {
    MessageDigest sha1;
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new PlRuntimeException("SHA-1 not available", e);
    }
    if (namespace != 0) {
      // Only the low 8 bits are hashed, so namespaces that differ by 256 give the same prefix, and
      // namespace 256 gives none.
      sha1.update((byte) namespace);
    }
    int length = name.length();
    for (int i = 0; i < length; i++) {
      char c = name.charAt(i);
      if (c > 127) {
        try {
          // The ASCII prefix has already been hashed one byte per char. Hashing the rest as UTF-8
          // therefore gives the digest of the whole name's UTF-8 bytes.
          return sha1.digest(name.substring(i).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
          throw new PlRuntimeException(e);
        }
      }
      sha1.update((byte) c);
    }
    return sha1.digest();
  }

  /**
   * Hex form of a binary id, as used in traces and tools.
   */
  public static String byteArrayToString(byte[] id) {
    if (id == null) {
      return "null";
    }
    // Two uppercase hex chars per byte, so a 20-byte id gives 40 chars.
    char[] chars = new char[id.length * 2];
    for (int i = 0; i < id.length; i++) {
      // The mask undoes sign extension. For example, byte 0xF0 is -16, -16 >> 4 is -1, and -1 &
      // 0xF is 15, which gives 'F'.
      chars[2 * i] = HEX[(id[i] >> 4) & 0xF];
      chars[2 * i + 1] = HEX[id[i] & 0xF];
    }
    return new String(chars);
  }

  /**
   * Inverse of byteArrayToString.
   */
  public static byte[] stringToByteArray(String hex) {
    // For an odd length the last char is ignored; a non-hex pair throws NumberFormatException.
    byte[] id = new byte[hex.length() / 2];
    for (int i = 0; i < id.length; i++) {
      id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return id;
  }
}

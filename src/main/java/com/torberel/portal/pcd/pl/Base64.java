package com.torberel.portal.pcd.pl;

/**
 * Base64 encoding (RFC 2045 alphabet, with padding) of digests for short names.
 */
final class Base64 {

  private Base64() {
  }

  /**
   * Output is 4 characters per 3 input bytes, rounded up and padded with '='. For example, a
   * 20-byte digest gives 28 characters.
   */
  static char[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
  }
}

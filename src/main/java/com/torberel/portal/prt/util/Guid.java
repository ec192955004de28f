/*
 * Holds a 128-bit identifier as two longs, with m_part1 as the high 64 bits and m_part2 as the low
 * 64 bits. It converts the identifier to and from three forms: a 32-character lowercase hex
 * string, a 16-byte big-endian byte array, and a binary char array with one byte value per char.
 * Every encoder writes m_part1 before m_part2, and every parser reads the first half into m_part1,
 * so each form round-trips through its matching parse method. Hex parsing relies on the
 * s_digitsForChar table that the static initializer fills once. Equality, hashing and ordering
 * look only at the two longs.
 */
package com.torberel.portal.prt.util;

import java.io.Serializable;
import java.util.Random;

/**
 * This class implements the portal global identifier, String presentation is
 * 32 digit hex string. The representation is the concatenation of the 16 digits string
 * representation of Long attributes m_part1 and m_part2
 */
public class Guid implements Serializable {

  protected long m_part1;
  protected long m_part2;
  /**
   * Transient, so it is 0 after deserialization and is recomputed on the next hashCode call.
   */
  private transient int m_hashCode;
  /**
   * Indexed by character code: only '0'-'9', 'a'-'f' and 'A'-'F' get their hex values, and every
   * other code below 255 stays 0.
   */
  static final int s_digitsForChar[] = new int[255];
  /**
   * Lowercase only, so toHexString always emits lowercase even though parsing accepts both cases.
   */
  static final char s_digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
      '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  static byte s_intbuffer[] = new byte[16];
  static Random s_rndm = new Random();

  static {
    // Fills three ranges so that upper- and lowercase letters decode alike, e.g. 'B' and 'b' both
    // map to 11.
    for (char i = '0'; i <= '9'; ++i) {
      s_digitsForChar[i] = Character.digit(i, 16);
    }

    for (char i = 'a'; i <= 'f'; ++i) {
      s_digitsForChar[i] = Character.digit(i, 16);
    }

    for (char i = 'A'; i <= 'F'; ++i) {
      s_digitsForChar[i] = Character.digit(i, 16);
    }
  }

  /**
   * constructor for given long number, e.g. 0xAAAAAAAABBBBBBBB
   * 
   */
  public Guid(long part1, long part2) {
    m_part1 = part1;
    m_part2 = part2;
  }

  /**
   * 
   * constructor a byte array of size 16 at offset
   * 
   */
  private Guid(byte[] array, int offset) {
    fillFromByteArray(array, offset);
  }

  /**
   * This method reads constructor for a given byte array at offset. This byte
   * array contains 16 bytes representing Guid in GuidSize(16) bytes
   * 
   */
  public static Guid readGuidFromBytes(byte[] array, int offset) {
    // Returns null instead of throwing when array is null; a non-null array goes through
    // fillFromByteArray, which zero-fills bytes past its end.
    Guid guid = null;
    if (array != null) {
      guid = new Guid(array, offset);
    }
    return guid;
  }

  // the default constructor
  public Guid() {
    // part1 is a random long; part2 ORs a random int shifted left 40 bits with the current time in
    // milliseconds, so the clock lands in its low bits.
    this(s_rndm.nextLong(), ((long) s_rndm.nextInt()) << 40
        | (System.currentTimeMillis()));
  }

  // constructor from the high and low 32-bit halves of both parts
  public Guid(int part1_high, int part1_low, int part2_high, int part2_low) {
    // Each low half is masked with 0xFFFFFFFFL so a negative int is not sign-extended over the
    // high half; e.g. (0, -1) gives 0x00000000FFFFFFFF, not -1.
    this(((long) part1_high) << 32 | (part1_low & 0xFFFFFFFFL),
        ((long) part2_high) << 32 | (part2_low & 0xFFFFFFFFL));
  }

  /**
   * String representation
   */
  public final String toString() {
    return toHexString();
  }

  /**
   * generates a hashcode
   */
  public final int hashCode() {
    // XORs the four 32-bit halves together; a guid whose result is 0 cannot be told apart from
    // "not yet computed", so it recomputes on every call.
    if (m_hashCode == 0) {
      m_hashCode = ((int) (m_part1)) ^
          ((int) (m_part1 >> 32)) ^
          ((int) (m_part2)) ^
          ((int) (m_part2 >> 32));
    }

    return m_hashCode;
  }

  /**
   * test for equality is performed by comparing the two parts of the guid
   */
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // A non-Guid argument fails the cast and a null one fails the field access; both exceptions
    // turn into false.
    try {
      Guid guid2 = (Guid) o;
      return ((guid2.m_part1 == m_part1) && (guid2.m_part2 == m_part2));
    } catch (Exception e) {
      return false;
    }
  }

  public final boolean equals(Guid guid2) {
    if (guid2 != null) {
      return ((guid2.m_part1 == m_part1) && (guid2.m_part2 == m_part2));
    } else {
      return false;
    }
  }

  /**
   * After the cast it delegates to compareTo(Guid), so a null argument reaches that overload and
   * also yields 1.
   */
  public final int compareTo(Object o) {
    if (this == o) {
      return 0;
    }

    try {
      Guid guid2 = (Guid) o;
      return compareTo(guid2);
    } catch (Exception e) {
      // a non-Guid object is always treated as a "greater" element
      return 1;
    }
  }

  /**
   * Orders by m_part1, then m_part2, using signed long comparison, so a part with its top bit set
   * sorts before one without; any guid sorts after null.
   */
  public final int compareTo(Guid guid2) {
    if (guid2 != null) {
      if (m_part1 < guid2.m_part1) {
        return -1;
      } else if (m_part1 > guid2.m_part1) {
        return 1;
      } else if (m_part2 == guid2.m_part2) {
        return 0;
      } else if (m_part2 < guid2.m_part2) {
        return -1;
      } else {
        return 1;
      }
    } else {
      return 1;
    }
  }

  /**
   * Each long fills exactly 16 chars, e.g. parts 1 and 2 give fifteen zeros and 1, then fifteen
   * zeros and 2.
   */
  public final String toHexString() {
    char buf[] = new char[32];
    copyHexStringIntoBuffer(buf, 0, m_part1);
    copyHexStringIntoBuffer(buf, 16, m_part2);
    return (new String(buf));
  }

  public final byte[] toByteArray(byte buf[], int offset) {
    copyBytesIntoBuffer(buf, offset, m_part1);
    copyBytesIntoBuffer(buf, offset + 8, m_part2);
    return buf;
  }

  public final byte[] toBytes() {
    byte buf[] = new byte[16];
    copyBytesIntoBuffer(buf, 0, m_part1);
    copyBytesIntoBuffer(buf, 8, m_part2);
    return buf;
  }

  /**
   * Writes nibbles from the right end back toward offset, taking the lowest nibble each time. The
   * unsigned shift keeps sign bits out, and the loop always writes exactly 16 chars, so small
   * values are padded with '0'.
   */
  private static final void copyHexStringIntoBuffer(char buf[], int offset,
      long l) {
    for (int i = offset + 16, j = 0; j < 16; ++j) {
      buf[--i] = s_digits[((int) l) & 0xF];
      l = l >>> 4;
    }
  }

  public final static String longToHexString(long l) {
    char buf[] = new char[16];
    copyHexStringIntoBuffer(buf, 0, l);
    return new String(buf);
  }

  /**
   * The call auto-unboxes l, so a null Long throws NullPointerException.
   */
  public final static String longToHexString(Long l) {
    char buf[] = new char[16];
    copyHexStringIntoBuffer(buf, 0, l);
    return new String(buf);
  }

  /**
   * Big-endian: each char holds one byte value from 0 to 255, most significant first, which
   * matches parseBinaryLong(char[], int).
   */
  private static final void copyBinaryStringIntoBuffer(char buf[], int offset,
      long l) {
    buf[offset++] = (char) ((l >>> 56) & 0xFF);
    buf[offset++] = (char) ((l >>> 48) & 0xFF);
    buf[offset++] = (char) ((l >>> 40) & 0xFF);
    buf[offset++] = (char) ((l >>> 32) & 0xFF);
    buf[offset++] = (char) ((l >>> 24) & 0xFF);
    buf[offset++] = (char) ((l >>> 16) & 0xFF);
    buf[offset++] = (char) ((l >>> 8) & 0xFF);
    buf[offset] = (char) ((l) & 0xFF);
  }

  /**
   * Same big-endian layout as copyBytesIntoBuffer, written with explicit shifts instead of a loop.
   */
  private static final void copyBinaryStringIntoBuffer(byte buf[], int offset,
      long l) {
    buf[offset++] = (byte) ((l >>> 56) & 0xFF);
    buf[offset++] = (byte) ((l >>> 48) & 0xFF);
    buf[offset++] = (byte) ((l >>> 40) & 0xFF);
    buf[offset++] = (byte) ((l >>> 32) & 0xFF);
    buf[offset++] = (byte) ((l >>> 24) & 0xFF);
    buf[offset++] = (byte) ((l >>> 16) & 0xFF);
    buf[offset++] = (byte) ((l >>> 8) & 0xFF);
    buf[offset] = (byte) ((l) & 0xFF);
  }

  /**
   * Needs 32 chars of room from offset; the only bounds check is the array's own.
   */
  public static final void copyGuidIntoBuffer(char buf[], int offset, Guid guid) {
    copyHexStringIntoBuffer(buf, offset, guid.m_part1);
    copyHexStringIntoBuffer(buf, offset + 16, guid.m_part2);

  }

  public static final void copyBinaryGuidIntoBuffer(char buf[], int offset,
      Guid guid) {
    copyBinaryStringIntoBuffer(buf, offset, guid.m_part1);
    copyBinaryStringIntoBuffer(buf, offset + 8, guid.m_part2);

  }

  public static final void copyBinaryGuidIntoBuffer(byte buf[], int offset,
      Guid guid) {
    copyBinaryStringIntoBuffer(buf, offset, guid.m_part1);
    copyBinaryStringIntoBuffer(buf, offset + 8, guid.m_part2);

  }

  /**
   * Fills 8 bytes from the last toward offset, so the most significant byte lands at offset.
   */
  private static final void copyBytesIntoBuffer(byte buf[], int offset, long l) {
    for (int i = offset + 8, j = 0; j < 8; ++j) {
      buf[--i] = (byte) (l & 0xFF);
      l = l >>> 8;
    }
  }

  public final static Guid parseHexString(String s) {
    return new Guid(parseLongHex(s, 0), parseLongHex(s, 16));
  }

  /**
   * endIndex is never read; the span is always the 32 chars starting at beginIndex.
   */
  public final static Guid parseHexCharArray(char[] s, int beginIndex,
      int endIndex) {
    return new Guid(parseLongHex(s, beginIndex), parseLongHex(s,
        beginIndex + 16));
  }

  /**
   * The 32 bytes must be hex digit characters, not raw binary; the 16-byte form is read by
   * parseBinaryCharArray(byte[], int).
   */
  public final static Guid parseHexByteArray(byte[] s, int beginIndex) {
    return new Guid(parseLongHex(s, beginIndex), parseLongHex(s,
        beginIndex + 16));
  }

  /**
   * Inverse of copyBinaryGuidIntoBuffer: 8 chars for part1, then 8 chars for part2.
   */
  public final static Guid parseBinaryCharArray(char[] s, int beginIndex) {
    long x1, x2;
    x1 = parseBinaryLong(s, beginIndex);
    x2 = parseBinaryLong(s, beginIndex + 8);
    return new Guid(x1, x2);
  }

  public final static Guid parseBinaryCharArray(byte[] s, int beginIndex) {
    long x1, x2;
    x1 = parseBinaryLong(s, beginIndex);
    x2 = parseBinaryLong(s, beginIndex + 8);
    return new Guid(x1, x2);
  }

  /**
   * Shifts in one nibble per character for 16 characters, so the first character ends in the top
   * nibble; e.g. "000000000000001f" gives 31.
   */
  private static long parseLongHex(String s, int beginIndex) {
    long result = 0;
    for (int i = beginIndex, imax = i + 16; i < imax;) {
      result <<= 4;
      result |= s_digitsForChar[s.charAt(i++)];
    }

    return result;
  }

  private static long parseLongHex(char s[], int beginIndex) {
    long result = 0;
    for (int i = beginIndex, imax = i + 16; i < imax;) {
      result <<= 4;
      result |= s_digitsForChar[s[i++]];
    }

    return result;
  }

  /**
   * Each byte is used directly as a table index, so the bytes must be ASCII hex characters.
   */
  private static long parseLongHex(byte s[], int beginIndex) {
    long result = 0;
    for (int i = beginIndex, imax = i + 16; i < imax;) {
      result <<= 4;
      result |= s_digitsForChar[s[i++]];
    }

    return result;
  }

  /**
   * Char values are added without masking, so each must be 0 to 255, as
   * copyBinaryStringIntoBuffer(char[], ...) writes them, for the value to round-trip.
   */
  private static long parseBinaryLong(char s[], int beginIndex) {
    return (((long) s[beginIndex]) << 56) +
        (((long) s[beginIndex + 1]) << 48) +
        (((long) s[beginIndex + 2]) << 40) +
        (((long) s[beginIndex + 3]) << 32) +
        (((long) s[beginIndex + 4]) << 24) +
        (((long) s[beginIndex + 5]) << 16) +
        (((long) s[beginIndex + 6]) << 8) +
        (((long) s[beginIndex + 7]));

  }

  /**
   * Each byte is masked with 0xff before the shift so negative bytes don't sign-extend; e.g. byte
   * -1 adds 0xFF, not all ones.
   */
  private static long parseBinaryLong(byte s[], int beginIndex) {
    return (((long) s[beginIndex] & 0xff) << 56) |
        (((long) s[beginIndex + 1] & 0xff) << 48) |
        (((long) s[beginIndex + 2] & 0xff) << 40) |
        (((long) s[beginIndex + 3] & 0xff) << 32) |
        (((long) s[beginIndex + 4] & 0xff) << 24) |
        (((long) s[beginIndex + 5] & 0xff) << 16) |
        (((long) s[beginIndex + 6] & 0xff) << 8) |
        (((long) s[beginIndex + 7] & 0xff));

  }

   // bytes beyond the end of the array are read as 0
   public static long fillLongFromByteArray(byte array[], int offset) {
      long l = 0;
    // A short array keeps its bytes in the high positions; e.g. just 0x12 0x34 at offset 0 gives
    // 0x1234000000000000.
    for (int i = 0; i < 8; i++) {
      int index = offset + i;
      if (index < array.length) {
      	l = ((l << 8) | ((long)array[ index ] & 0xff));
      } else {
        l = ((l << 8) | ((long)0 & 0xff));
      }
    }
    return l;
  }
  
  /**
   * Reads 16 bytes big-endian: offset to offset+7 go into m_part1 and the next 8 into m_part2.
   */
  protected void fillFromByteArray(byte array[], int offset) {    
    m_part1 = fillLongFromByteArray(array, offset);
    m_part2 = fillLongFromByteArray(array, offset + 8);
  }

  /**
   * Timing run: it encodes 100,000 guids as hex into one 3,200,000-char buffer, parses each one
   * back and prints the elapsed milliseconds.
   */
  public static void main(String args[]) {
    try {
      int IL = 100;
      int JL = 1000;
      int GL = 32;
      long time = System.currentTimeMillis();
      char buf[] = new char[IL * JL * GL];
      for (int i = 0, pos = 0; i < IL; i++)
        for (int j = 0; j < JL; j++) {
          // The ints widen to the (long, long) constructor, so each (i, j) pair gives a distinct
          // guid.
          Guid g = new Guid(i, j);
          Guid.copyGuidIntoBuffer(buf, pos, g);
          pos += GL;
        }

      for (int offset = 0; offset < buf.length; offset += GL) {
        Guid.parseHexCharArray(buf, offset, offset + GL);
      }

      System.out.println("TIME " + (System.currentTimeMillis() - time));

    } catch (Exception e) {
      e.printStackTrace();
    }
    while (true)
      ;

  }

  /**
   * Returns the part1.
   * 
   * @return long
   */
  public long part1() {
    return m_part1;
  }

  /**
   * Returns the part2.
   * 
   * @return long
   */
  public long part2() {
    return m_part2;
  }

}

/*
 * Growable char buffer that exposes its backing array and refuses to grow or reset while m_shared
 * is set, so SharedString readers never see the array replaced or cleared. Appends write in place
 * and call ensureCapacity only when the content would exceed the array.
 */
package com.torberel.portal.prt.util;

public class SmartBuffer {
  private static final int CAPACITY_THRESHOLD = 30 * 1024;
  private static final float CAPACITY_FACTOR = 1.2f;
  public boolean m_shared;
  private static final int INIT_SIZE = 32;
  protected char[] m_buff = null;
  protected int m_length = 0;

  SmartBuffer() {
    m_buff = new char[INIT_SIZE];
    m_length = 0;
    m_shared = false;
  }

  SmartBuffer(int initialSize) {
    m_buff = new char[initialSize];
    m_length = 0;
    m_shared = false;
  }

  public final SmartBuffer append(char ch) {
    if (m_length == m_buff.length) {
      ensureCapacity(m_length + 1);
    }
    m_buff[m_length] = ch;
    m_length++;
    return this;

  }

  public final SmartBuffer append(int i) {
    return append(String.valueOf(i));
  }

  public final void ensureCapacity(int minimumCapacity) {
    if (minimumCapacity <= m_buff.length) {
      // don't do anything if current capacity is enough
      return;
    }
    // Throws IllegalStateException on a shared buffer, since SharedString views read m_buff
    // directly.
    ensureNotShared();
    int newCapacity = m_buff.length;
    // Up to 30*1024 chars the capacity doubles plus two, e.g. 32 to 66; above that it grows by
    // 20%, e.g. 40000 to 48000.
    if (newCapacity > CAPACITY_THRESHOLD) {
      newCapacity = (int) (m_buff.length * CAPACITY_FACTOR);
    } else {
      newCapacity = (m_buff.length + 1) << 1;
    }
    // A negative result means the int overflowed, so the capacity caps at Integer.MAX_VALUE;
    // otherwise the requested minimum wins if it is larger.
    if (newCapacity < 0) {
      newCapacity = Integer.MAX_VALUE;
    } else if (minimumCapacity > newCapacity) {
      newCapacity = minimumCapacity;
    }

    char newValue[] = new char[newCapacity];
    System.arraycopy(m_buff, 0, newValue, 0, m_length);
    m_buff = newValue;
    m_shared = false;
  }

  public SmartBuffer append(char[] str, int o, int len) {
    int newcount = m_length + len;
    if (newcount > m_buff.length)
      ensureCapacity(newcount);
    System.arraycopy(str, o, m_buff, m_length, len);
    m_length = newcount;
    return this;
  }

  public SmartBuffer append(char[] c) {
    return append(c, 0, c.length);
  }

  public SmartBuffer append(String str) {
    // A null is appended as the four characters "null".
    if (str == null)
      str = String.valueOf(str);

    int len = str.length();
    int newcount = m_length + len;
    if (newcount > m_buff.length)
      ensureCapacity(newcount);
    str.getChars(0, len, m_buff, m_length);
    m_length = newcount;
    return this;
  }

  /**
   * The index is checked only against the array capacity, not against m_length.
   */
  public char charAt(int index) {
    return m_buff[index];
  }

  public void setCharAt(int index, char ch) {
    m_buff[index] = ch;
  }

  public SmartBuffer append(double d) {
    return append(String.valueOf(d));
  }

  public String toString() {
    return new String(m_buff, 0, m_length);
  }

  public final int length() {
    return m_length;
  }

  public final int capacity() {
    return m_buff.length;
  }

  public final void reset() {
    // Throws on a shared buffer; the array is kept and only m_length is cleared.
    ensureNotShared();
    m_length = 0;
  }

  private void ensureNotShared() {
    if (m_shared)
      throw new IllegalStateException();
  }
}

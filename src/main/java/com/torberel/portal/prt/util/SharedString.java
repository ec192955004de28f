/*
 * Read view of a RecyclableStringBuffer's characters that keeps the buffer marked shared until
 * released; repeated release calls lower the share count only once.
 */
package com.torberel.portal.prt.util;

public class SharedString {
  private RecyclableStringBuffer mm_rStringBuffer;
  private boolean mm_isReleased;

  SharedString(RecyclableStringBuffer buffer) {
    mm_rStringBuffer = buffer;
    mm_isReleased = false;
  }

  public void release() {
    if (mm_isReleased)
      return;
    mm_isReleased = true;
    mm_rStringBuffer.releaseSharedString();
  }

  public char[] getChars() {
    // Returns the backing array itself, which can be longer than length().
    return mm_rStringBuffer.getBuffer().m_buff;
  }

  public int length() {
    return mm_rStringBuffer.getBuffer().length();
  }
}

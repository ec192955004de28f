/*
 * Wraps a SmartBuffer and counts the SharedString views handed out on it; while any are
 * outstanding, the buffer's m_shared flag makes SmartBuffer refuse to reset or grow. release()
 * only marks the buffer releasable, and the release of the last SharedString after that hands it
 * back to mm_pool.
 */
package com.torberel.portal.prt.util;

public class RecyclableStringBuffer {
  StringBufferPool mm_pool;
  private SmartBuffer mm_strBuf;
  private int mm_nbSharedString = 0;
  boolean m_isReleasable = false;

  public RecyclableStringBuffer() {
    mm_strBuf = new SmartBuffer();
    m_isReleasable = false;
  }

  public RecyclableStringBuffer(int size) {
    mm_strBuf = new SmartBuffer(size);
    m_isReleasable = false;
  }

  public RecyclableStringBuffer(StringBufferPool pool) {
    this();
    mm_pool = pool;
    m_isReleasable = false;
  }

  public void reset() {
    mm_strBuf.reset();
  }

  public void realloc(int size) {
    mm_strBuf.reset();
    mm_strBuf.ensureCapacity(size);
  }

  public SmartBuffer getBuffer() {
    return mm_strBuf;
  }

  public String toString() {
    return mm_strBuf.toString();
  }

  public SharedString getSharedString() {
    mm_strBuf.m_shared = true;
    m_isReleasable = false;
    mm_nbSharedString++;
    return new SharedString(this);
  }

  void releaseSharedString() {
    mm_nbSharedString--;
    if (mm_nbSharedString <= 0)
      getBuffer().m_shared = false;
    // Goes back to the pool only if release() was called earlier; the pool constructor is what
    // sets mm_pool.
    if (mm_nbSharedString == 0 && m_isReleasable)
      mm_pool.release(this);
  }

  void release() {
    m_isReleasable = true;
  }

  boolean isReleasable() {
    return ((mm_nbSharedString == 0) && m_isReleasable) ||
        (!mm_strBuf.m_shared && m_isReleasable);
  }

}

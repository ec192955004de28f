/*
 * Wraps another DateFormat and caches its formatted text per whole second, so repeated format
 * calls within one second reuse that text; parse goes straight to the wrapped format. The static
 * formatms renders an elapsed millisecond count as hours:minutes:seconds,millis.
 */
package com.torberel.portal.prt.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

public class QuickDateFormat extends DateFormat {
  DateFormat m_dateFormat;
  transient FieldPosition m_fieldPosition;
  long m_lastSec;
  StringBuffer m_dateBuf;

  public QuickDateFormat(DateFormat df) {
    m_fieldPosition = new FieldPosition(DateFormat.MILLISECOND_FIELD);
    m_lastSec = -1;
    m_dateBuf = new StringBuffer();
    m_dateFormat = df;
  }

  /**
   * Parses text from a string to produce a <code>Date</code>.
   */
  public Date parse(String text, ParsePosition pos) {
    return m_dateFormat.parse(text, pos);
  }

  /**
   * Formats a date or a time, which is the standard millis since January 1,
   * 1970, 00:00:00 GMT.
   */
  public StringBuffer format(Date date, StringBuffer toAppendTo,
      FieldPosition fieldPosition) {
    long dt = date.getTime();
    // The cache key is the whole second, so every date in that second gets the text produced for
    // the first one; the caller's fieldPosition is not filled in.
    long ds = dt / 1000;
    if (ds != m_lastSec) {
      m_dateBuf.setLength(0);
      m_dateFormat.format(date, m_dateBuf, m_fieldPosition);
      m_lastSec = ds;
    }
    toAppendTo.append(m_dateBuf.toString());
    return toAppendTo;

  }

  // 09:06:12,910
  public static StringBuffer formatms(long timeInMillisec) {
    StringBuffer buf = new StringBuffer();
    // E.g. 3723004 gives 3723 s and 4 ms, then 1 h, 2 min and 3 s, printed as 01:02:03,004; hours
    // are not wrapped at 24 and can exceed two digits.
    long timeInSec = timeInMillisec / 1000;
    long ms = timeInMillisec - timeInSec * 1000;
    long h = timeInSec / 3600;
    if (h < 10) {
      buf.append('0');
    }
    buf.append(h);
    buf.append(':');
    timeInSec -= h * 3600;
    long m = timeInSec / 60;
    if (m < 10) {
      buf.append('0');
    }
    buf.append(m);
    buf.append(':');
    timeInSec -= m * 60;
    long s = timeInSec;
    if (s < 10) {
      buf.append('0');
    }
    buf.append(s);
    buf.append(',');
    if (ms < 100) {
      buf.append('0');
    }
    if (ms < 10) {
      buf.append('0');
    }
    buf.append(ms);
    return buf;
  }
}

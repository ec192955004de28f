package com.torberel.portal.pcd.gl;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Helpers for attribute values.
 */
public final class PcdAttributeValueUtil {

  private PcdAttributeValueUtil() {
  }

  /**
   * Cuts the binary rounding noise off a double (such as 0.30000000000000004) by keeping 15
   * significant digits; infinities and NaN stay as they are.
   */
  public static double trimDoubleValue(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return value;
    }
    // new BigDecimal(double) holds the exact binary value, so the rounding acts on every digit of
    // it before converting back.
    return new BigDecimal(value).round(new MathContext(15)).doubleValue();
  }
}

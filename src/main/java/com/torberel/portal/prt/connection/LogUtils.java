package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.logger.ILogger;

/**
 * Utility class for logging.
 *
 */
public class LogUtils {


  /**
   * True, if the logger allows the level "info". False otherwise.
   * <br>
   * Allowed levels: 3 and 4.
   *
   * @return boolean
   */
  public static boolean isAllowLevelInfo(ILogger logger) {

    // checks logger active
    if (logger == null) {
      return false;
    } else if (!logger.isActive()) {
      return false;
    }

    // The level is compared as a raw integer; only the values 3 and 4 count as info.
    int level = logger.getLevel().intValue();
    return (level == 3 || level == 4);
  }


  
}

package com.torberel.portal.prt.logger;

import java.util.Enumeration;

/**
 * Reading side of a log file, yielding its stored records.
 */
public interface ILoggerFile
{
    /**
     * get enumeration of all log records located within the current Logger
     * @return Enumeration[LoggerRecord]
     */
    public Enumeration getAllLoggerRecords();

};

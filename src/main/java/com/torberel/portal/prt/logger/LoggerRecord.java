package com.torberel.portal.prt.logger;

import java.io.Serializable;

/**
 * bean object for storing logger records
 *
 */
public class LoggerRecord implements Serializable
{
    /**
     * Every field starts as an empty string, so getters return "" rather than null until set;
     * setters accept null.
     */
    protected String m_date = "";
    protected String m_time = "";
    protected String m_message = "";
    protected String m_level = "";
    protected String m_threadId = "";
    protected String m_loggerName = "";


    public LoggerRecord()
    {
    }
    /**
     * get the date of logger record
     * @return String
     */
    public String getDate()
    {
      return m_date;
    }
    /**
     * set the date of logger record
     * @param date
     */
    public void setDate(String date)
    {
      m_date = date;
    }
    /**
     * get the time of logger record
     * @return String
     */
    public String getTime()
    {
      return m_time;
    }
    /**
     * set the time of logger record
     * @param time
     */
    public void setTime(String time)
    {
      m_time = time;
    }

    /**
     * get the message of logger record
     * @return String
     */
    public String getMessage()
    {
      return m_message;
    }
    /**
     * set the message of logger record
     * @param message
     */
    public void setMessage(String message)
    {
      m_message = message;
    }

    /**
     * get the level of logger record
     * @return String
     */
    public String getLevel()
    {
      return m_level;
    }
    /**
     * set the level of logger record
     * @param level
     */
    public void setLevel(String level)
    {
      m_level = level;
    }

    /**
     * Thread id is kept as text like the other fields, with no format check.
     */
    public String getThreadId()
    {
       return m_threadId;
    }
    public void setThreadId (String threadId)
    {
        m_threadId = threadId;
    }
    public String getLoggerName()
    {
        return m_loggerName;
    }
    public void setLoggerName(String loggerName)
    {
        m_loggerName = loggerName;
    }

}

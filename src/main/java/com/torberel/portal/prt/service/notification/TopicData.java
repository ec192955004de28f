package com.torberel.portal.prt.service.notification;

/**
 * Contains a the information , and the type belonging to a TopicData contianer
 */
public class TopicData
{
  /**
   * the value described by this class
   */
  protected String mm_value;

  /**
   * the type described by this class
   */
  protected TopicType mm_type;

  /**
   * Used by subclasses that set mm_type and mm_value themselves.
   */
  protected TopicData()
  {
    
  }
  /**
   * constructor
   * @param type TopicType
   * @param value String
   */
  public TopicData(TopicType type, String value)
  {
    mm_value = value;
    mm_type = type;
  }

  /**
   * returns the value described by this class
   * @return String the value
   */
  public String getTopicValue()
  {
    return mm_value;
  }

  /**
   * returns the type of the value
   * @return TopicType the type of the value
   */
  public TopicType getTopicType()
  {
    return mm_type;
  }

  }

package com.torberel.portal.prt.service.notification;

import java.io.InputStream;

/**
 * Topic data whose value is a stream; sent as its own part of the topic data container.
 */
public class StreamData extends TopicData
{
  protected InputStream mm_inputStream;

  /**
   * Sets neither the stream nor the type, so a subclass has to set both itself.
   */
  protected StreamData()
  {
  }

  public StreamData(InputStream inputStream)
  {
    mm_inputStream = inputStream;
    mm_type = TopicDataContainer.STREAM;
  }

  public InputStream getInputStream()
  {
    return mm_inputStream;
  }
}

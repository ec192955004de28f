package com.torberel.portal.prt.service.notification;

import com.torberel.portal.prt.util.RecyclableStringBuffer;
import com.torberel.portal.prt.util.SmartBuffer;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Container for all data that is to be transported from the portal runtime using the notification
 * service. The data that is to be transported is stored in the container by putting it into a
 * <b>hash map</b>.
 */
public class TopicDataContainer
{
	/**
	 * Name of the form part that carries the text block of string and int entries.
	 */
	private static final String HASH_PROPERTY = "hash";
	private static final char SPECIAL_CHARACTER = '#';
	private static final String VALUE_8859_1 = "8859_1";
	private static final char SAPCE_CHARACTER = ' ';
	private static final String CONTENT_TYPE_PROPERTY = "Content-Type: ";
	private static final String SIMPLE_EOF_CHARACTER = "\"\r\n";
	private static final String NAME_PROPERTY = "name=\"";
	private static final String CONTENT_DISPOSITION_PROPERTY = "content-disposition: ";
	private static final String DOUBLE_EOF_CHARACTER = "\r\n\r\n";
	private static final String FILENAME_TYPE_STRING = "\"; filename=\"";
	private static final String END_BRACKET_CHARACTER = "}";
	private static final String EQUAL_CHARACTER = "=";
	private static final String EQUALS_CHARACTER_AND_BRACKET = "={";

	/**
	 * The topic name.
	 */
	private String mm_topicName;

	/**
	 * The hash map with the data the container should transport to the given topic.
	 */
	private HashMap mm_topicDataList = new HashMap();

	/**
	 * String used by INotificationService to indicate in the POST data what type of topic type is represented.
	 * String.
	 * 
	 * @see TopicType
	 */
	public static final TopicType STRING = new TopicType("string");
	
	/**
	 * Integer used by INotificationService to indicate in the POST data what type of topic type is represented.
	 */
	public static final TopicType INT = new TopicType("int");
	
	/**
	 * Stream used by INotificationService to indicate in the POST data what type of topic type is represented.
	 * The input stream of the POST data is placed in a stream object.
	 * 
	 * @see StreamData
	 */
	public static final TopicType STREAM = new TopicType("stream");

	/**
	 * File used by INotificationService to indicate in the POST data what type of topic type is represented.
	 * The input stream of the POST data is placed in a stream object.
	 * 
	 * @see StreamData
	 */
	public static final TopicType FILE = new TopicType("file");

	/**
	 * The multipart boundary.
	 */
	public static final String BOUNDARY = "BOUNDARY";

	/**
	 * The name of the topic.
	 */
	public static final String TOPIC_NAME = "TOPICNAME";

	/**
	 * Boundary string.
	 */
	public static final String BOUNDARY_LINE = "--" + BOUNDARY + "\r\n";

	/**
	 * The END - OF LINE character used.
	 */
	private final byte[] END_LINE_BYTES = "\r\n".getBytes();
	
	/**
	 * The constant string used to describe inline body parts.
	 */
	private final String CONTENT_DIPOSITION_INLINE = "inline;";
	
	/**
	 * The constant string used to describe form body parts.
	 */
	private final String CONTENT_DIPOSITION_FORM = "form-data;";
	
	/**
	 * The content type to indicate a body part which is currently a ZIP file
	 */
	private final String CONTENT_TYPE_ZIP = "application/zip";
	
	/**
	 * The content type to indicate a body part which is currently a text string
	 */
	private final String CONTENT_TYPE_TEXT = "text/plain";
	
	/**
	 * The content type to indicate a body part which is currently a general binary file
	 */
	private final String CONTENT_TYPE_OCTET = "application/octet-stream";
	
	/**
	 * The delimiter to detach the hash values
	 */
	private final byte[] HASH_DELIMITER =  ", ".getBytes();
	
	/**
	 * The last (terminating)boundary line
	 */
	private final byte[] END_BOUNDARY_BYTES =  ("--" + BOUNDARY + "--").getBytes();
	
	/**
	 * Creates a TopicDataContainer with the given topic.
	 * 
	 * @param topicName the topic name.
	 */
	public TopicDataContainer(String topicName)
	{
		mm_topicName = topicName;
	}

	/**
	 * Adds a data to the container. If the key already exists, the old set value will be
	 * overwritten by the new set value.
	 * 
	 * @param key set the key to get the value again.
	 * @param data set the data to be transported, must be a type of string.
	 */
	public void addTopicData(String key, String data)
	{
		// Plain strings are always wrapped as STRING type.
		mm_topicDataList.put(key, new TopicData(STRING, data));
	}

	/**
	 * Adds a data to the container. If the key already exists, the old set value will be
	 * overwritten by the new set value.
	 * 
	 * @param key set the key to get the value again.
	 * @param data set the data to be transported, must be a type of TopicData.
	 */
	public void addTopicData(String key, TopicData data)
	{
		// Subclasses such as FileData and StreamData are stored as given, and their type decides
		// how convertContainer writes them.
		mm_topicDataList.put(key, data);
	}

	/**
	 * Removes a data from the container depending on the key set.
	 * 
	 * @param key set the key to get the values again.
	 */
	public void removeTopicData(String key)
	{
		mm_topicDataList.remove(key);
	}

	/**
	 * Updates the topic name.
	 * 
	 * @param topicName the new topic name.
	 */
	public void updateTopicName(String topicName)
	{
		mm_topicName = topicName;
	}

	/**
	 * Returns the byte array of the entire container with the set values that can be
	 * transported.
	 * 
	 * @return the byte array, or null if the conversion failed.
	 */
	public byte[] toByteArray()
	{
		// Any failure during conversion is swallowed, so null is the only sign of an error.
		ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream();
		byte[] dataContainer = null;

		try
		{
			convertContainer(byteOutPut);
			dataContainer = byteOutPut.toByteArray();
		}
		catch(Exception e)
		{
		}

		return dataContainer;
	}

	/**
	 * Gets the topic name.
	 * 
	 * @return a string with the topic name.
	 */
	public String getTopicName()
	{
		return mm_topicName;
	}

	/**
	 * Gets the Enumeration list of all keys in the data container.
	 * 
	 * @return an Enumeration list.
	 */
	public Enumeration getTopicDataKeys()
	{
		Vector v = new Vector();
		// Keys and values are copied from the same HashMap that has not changed in between.
		// Iterating both in step keeps each key paired with its value.
		Iterator iter = mm_topicDataList.keySet().iterator();

		while(iter.hasNext())
			v.add(iter.next());

		return v.elements();
	}

	/**
	 * Gets the Enumeration list of all values in the data container.
	 * 
	 * @return an Enumeration list.
	 */
	public Enumeration getTopicDataValues()
	{
		Vector v = new Vector();
		Iterator iter = mm_topicDataList.values().iterator();

		while(iter.hasNext())
			v.add(iter.next());

		return v.elements();
	}

	/**
	 * Gets the data based on the key set.
	 * 
	 * @param key the given key around the data.
	 * @return the data.
	 */
	public TopicData getTopicDataValue(String key)
	{
		return (TopicData)mm_topicDataList.get(key);
	}
	
	
	private void addPart(String name, String type, String contentdisposition, byte[] values, OutputStream outstream) throws IOException
	{
		// Part layout: boundary line, header lines, an empty line, the body bytes, then CRLF.
		writePartLine(name, type, contentdisposition, outstream);
		outstream.write(values);
		outstream.write(END_LINE_BYTES);
		outstream.flush();
	}
	

	
	private void writePartLine(String name, String type, String contentdisposition, OutputStream outstream) throws IOException
	{
		// The pooled buffer must be released after use so that the pool of SIZE_POOL entries is
		// not exhausted.
		RecyclableStringBuffer rbuffer = NotificationStringBufferPool.getInstance().get(8192);
		SmartBuffer buffer = rbuffer.getBuffer();
		buffer.append(BOUNDARY_LINE);
		buffer.append("content-disposition: ");
		buffer.append(contentdisposition);
		buffer.append(' ');
		buffer.append("name=\"");
		buffer.append(name);
		buffer.append("\"\r\n");
		buffer.append("Content-Type: ");
		buffer.append(type);
		// The blank line separates the part headers from the body, as multipart format requires.
		buffer.append("\r\n\r\n"); //Important: Empty line
		// getBytes uses the platform default charset for the header text.
		outstream.write(buffer.toString().getBytes());
		NotificationStringBufferPool.getInstance().release(rbuffer);
	}
	
	private void addPart(String name, String type, String contentdisposition, InputStream stream, OutputStream outstream) throws IOException
	{
		
		writePartLine(name, type, contentdisposition, outstream);
		
		//Write data
		byte[] buf = new byte[8192];
		int read = -1;
		// The input stream is read until it ends. Callers own that stream and it is not closed
		// here.
		while((read = stream.read(buf))!= -1)
		{
			outstream.write(buf, 0, read);
		}
		
		outstream.write(END_LINE_BYTES);
		outstream.flush();
	}
	
	
	/**
	 * Converts the topic container into a byte array that can be transported.
	 * 
	 * @param outPut2 receives the TopicDataContainer as bytes.
	 */
	public void convertContainer(ByteArrayOutputStream outPut2) throws IOException
	{
		// Collects the text block (a date line plus key={type=value} lines) that is later sent as
		// the "hash" part.
		ByteArrayOutputStream topicdatastream_ = new ByteArrayOutputStream(8192);
		BufferedOutputStream topicdataContainerstreamBuffered = new BufferedOutputStream(outPut2);

		BufferedOutputStream topicdatastreamBuffered = new BufferedOutputStream(topicdatastream_);
		// ISO-8859-1 maps each char to exactly one byte, so each character outside Latin-1 is
		// written below as a backslash, 'u' and its four hex digits, which MultiPartParser turns
		// back on reading.
		BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(topicdatastreamBuffered, "8859_1"));


		// The first line is '#' followed by the current date. This matches the comment-line form
		// of java.util.Properties.
		awriter.write('#');
		awriter.write(new Date().toString());
		awriter.newLine();

		Enumeration k = getTopicDataKeys();
		Enumeration v = getTopicDataValues();

		RecyclableStringBuffer rbuffer = NotificationStringBufferPool.getInstance().get(8192);
		SmartBuffer buffer = rbuffer.getBuffer();
		
		
		// STREAM and FILE entries go straight out as their own parts, while all other types are
		// gathered into the text block.
		while(k.hasMoreElements())
		{
			
			String key = k.nextElement().toString();
			TopicData data = (TopicData) v.nextElement();
			String type = data.getTopicType().toString();

			if(data.getTopicType().equals(STREAM))
			{
					StreamData stream = (StreamData) data;
					//Write data
					addPart(key, CONTENT_TYPE_ZIP, CONTENT_DIPOSITION_INLINE,  stream.getInputStream(), topicdataContainerstreamBuffered);
			}
			else if(data.getTopicType().equals(FILE))
			{
				FileData file = (FileData)data;
				//Write data with the file path as file name
				buffer.reset();
				// Builds a name such as key"; filename="/path. The quotes are closed by
				// writePartLine, which yields name="key"; filename="/path".
				buffer.append(key);
				buffer.append("\"; filename=\"");
				buffer.append(file.getFilePath());
				addPart(buffer.toString(), CONTENT_TYPE_ZIP, CONTENT_DIPOSITION_INLINE,  file.getInputStream(), topicdataContainerstreamBuffered);
			}
			else
			{
				buffer.reset();
				// Example: key "a" with type int and value 5 gives the line a={int=5}.
				buffer.append(key);
				buffer.append("={");
				buffer.append(type);
				buffer.append("=");
				buffer.append(data.getTopicValue());
				buffer.append("}");
				String line = buffer.toString();
				for(int i = 0; i < line.length(); i++)
				{
					char c = line.charAt(i);
					// A backslash before a 'u' is escaped too, so such text is not read as an escape.
					if(c > 0xFF || (c == '\\' && line.startsWith("u", i + 1)))
						awriter.write(String.format("\\u%04X", Integer.valueOf(c)));
					else
						awriter.write(c);
				}
				awriter.newLine();
			}
		}

		// Released before the remaining parts are written, which also calls the pool.
		NotificationStringBufferPool.getInstance().release(rbuffer);
		
		topicdataContainerstreamBuffered.flush();
		topicdatastreamBuffered.flush();
	
		//Add part for the topicname
		addPart(TOPIC_NAME, CONTENT_TYPE_TEXT, CONTENT_DIPOSITION_FORM, getTopicName().getBytes(), topicdataContainerstreamBuffered) ;
		
		
		//add now the hash value as text block
		awriter.flush();
		topicdatastreamBuffered.flush();

		//Add part for the hash
		addPart("hash", CONTENT_TYPE_OCTET, CONTENT_DIPOSITION_FORM, topicdatastream_.toByteArray(), topicdataContainerstreamBuffered) ;
		
		//Write terminating boundary to indicate the end of the mutliparts
		topicdataContainerstreamBuffered.write(END_BOUNDARY_BYTES);
		
		//Flush and close streams
		topicdataContainerstreamBuffered.flush();
		awriter.close();
		topicdatastream_.close();
		topicdatastreamBuffered.close();
		awriter = null;
		topicdatastreamBuffered = null;
		topicdatastream_ = null;
	}

	/**
	 * Converts the TopicDataContainer to a string.
	 * 
	 * @return a string with all the TopicDataContainer values.
	 */
	public String toString()
	{
		// Keys and values are paired through the same parallel enumeration used in
		// convertContainer.
		StringBuffer result = new StringBuffer(256);
		result.append("TopicName : " + getTopicName() + "\n");
		Enumeration k = getTopicDataKeys();
		Enumeration v = getTopicDataValues();

		while(k.hasMoreElements())
		{
			String key = k.nextElement().toString();
			TopicData topicData = (TopicData)v.nextElement();
			
			TopicType type = topicData.getTopicType();
			if(type.equals(FILE))
			{
				FileData f = (FileData)topicData;
				result.append(key + " : " + f.getFilePath() + " (" + type.toString() + ")\n");
			}
			else if(type.equals(STREAM))
				result.append(key + " (" + type.toString() + ")\n");
			else
				result.append(key + " : " + topicData.getTopicValue() + " (" + type.toString() + ")\n");
		}

		return result.toString();
	}
}

/*
 * Holds the keys needed to fetch one value of a text attribute on demand. getValue reads from the
 * attribute headers table when sortIndex is 0 and from the attribute values table otherwise, and
 * it wraps any SQLException in a PlRuntimeException.
 */
package com.torberel.portal.pcd.pl;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * This class holds the necessary database keys for a lazy getValue operation on
 * a text attribute (class PlText).
 */
final class TextLazyReadValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] objId;
	private final byte[] attrId;
	private final int dlType;
	private final short sortIndex;
	
	public TextLazyReadValue(byte[] objectId, byte[] attributeId,
								int deltalinkType, int sortIndex)
	{
		objId = objectId;
		attrId = attributeId;
		dlType = deltalinkType;
		// sortIndex is kept as a short, so any value of Short.MAX_VALUE (32767) or more is
		// rejected here instead of being truncated by the cast.
		if(sortIndex >= Short.MAX_VALUE)
		{
			throw new PlRuntimeException("text attributes cannot have more than " +
										 Short.MAX_VALUE + " values");
		}
		this.sortIndex = (short)sortIndex;
	}
	
	public String getValue() throws PlException
	{	
		PlFactory factory = PlFactory.getInstance();
		try
		{
			if(sortIndex == 0)
			{
				return (factory.getAttributeHeadersTable().selectText(objId, attrId, dlType));
			}
			else
			{
				return (factory.getAttributeValuesTable().
					selectText(objId, attrId, dlType, sortIndex));
			}
		}
		catch(SQLException e)
		{
			throw new PlRuntimeException("unexpected SQLException", e);
		}
	}
}

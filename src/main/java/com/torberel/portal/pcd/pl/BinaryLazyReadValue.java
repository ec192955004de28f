package com.torberel.portal.pcd.pl;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The BinaryLazyReadValue class serves as the lazy-read implementation for the
 * storage of binary attribute values.
 */
final class BinaryLazyReadValue implements Serializable {

    /**
     * SUID of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Transaction-time of the constructing transaction. This is a timestamp
     * to validate attribute values on read.
     */
    private final long timestamp;

    /**
     * Binary form of the id of the object to whom the attribute value is
     * related. This is a key for the retrieval of the binary attribute value.
     */
    private final byte[] id;

    /**
     * Binary form of the id of the attribute whose value has to be read. This
     * is a key for the retrieval of the binary attribute value.
     */
    private final byte[] attrBinaryId;

    /**
     * Delta-link-state to which this lazy-read cursor is related. This is a
     * key for the retrieval of the binary attribute value.
     */
    private final int deltaLinkType;

    /**
     * Sort-index of the value to which this lazy-read cursor is related. This
     * is a key for the retrieval of the binary attribute value.
     */
    private final int sortIndex;

    /***************************************************************************
     * Creates an instance of <code>BinaryLazyReadValue</code>.
     * 
     * @param timestamp
     *            transaction-time of the constructing transaction
     * @param objectId
     *            object id in binary format
     * @param attributeId
     *            attribute id in binary format
     * @param deltaLinkType
     *            attribute delta-link-state
     * @param sortIndex
     *            sort-index of the value to which this lazy-read cursor is
     *            related
     **************************************************************************/
    public BinaryLazyReadValue(long timestamp, byte[] objectId, byte[] attributeId,
            int deltaLinkType, int sortIndex)
    {
        this.timestamp = timestamp;
        id = objectId;
        attrBinaryId = attributeId;
        this.deltaLinkType = deltaLinkType;
        this.sortIndex = sortIndex;
    }

    /***************************************************************************
     * Retrieves the binary attribute's value.
     * 
     * @param checkValueConsistence
     *            consistence checking switch
     * @return attribute value
     * @exception PlException
     *                PLUG exception
     **************************************************************************/
    public byte[] getValue(boolean checkValueConsistence) throws PlException
    {
        final PlFactory factory = PlFactory.getInstance();
        // When checking is requested, the read is tied to the timestamp of the constructing
        // transaction. Otherwise the version 0 is passed to selectBlob.
        final long actVersion;
        if (checkValueConsistence)
          actVersion = timestamp;
        else
        	actVersion = 0;
        try
        {
            // Sort index 0 selects the blob from the attribute headers table. Any other sort index
            // selects it from the attribute values table, which also takes the index as a key.
            if (sortIndex == 0)
                return factory.getAttributeHeadersTable().selectBlob(actVersion, id,
                        attrBinaryId, deltaLinkType);
            else
                return factory.getAttributeValuesTable().selectBlob(actVersion, id,
                        attrBinaryId, deltaLinkType, sortIndex);
        } catch (SQLException e)
        {
            // SQLException is wrapped in an unchecked PlRuntimeException, so callers only declare
            // PlException.
            throw new PlRuntimeException("unexpected SQLException", e);
        }
    }

}

/*
 * Rebuilds the string (type 4) and text (type 6) attributes of migrated objects in the new header
 * and value tables, in three phases on one connection. First it deletes new rows of these types
 * whose id is in the temporary id mapping, then value rows left without a matching header. Then it
 * walks the old object ids range by range and writes each old header and its values as new rows
 * keyed by binary ids. Each string is rebuilt from its old short and large parts and split again
 * at the configured short size, and a text value with an empty locale may trade locale, length and
 * strings with its header.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlLocaleCache;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;
import com.torberel.portal.pcd.pl.migration.utils.StringSplitter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

/**
 * Migrates the string and text attributes from the old attribute header table and the old
 * attribute value table to the new tables, with binary ids and with the string values split
 * into short and large part.
 */
public class ConvertStringAndTextAttrs extends AbsMigrationTask {

    @Override
    protected void doExecute(PcdMigrationContext context) throws SQLException {
        Connection conn = context.getConnection();
        PcdMigrationConfig config = context.getConfig();

        // entries in the new tables for ids that are migrated have to be deleted
        // before the old entries are migrated again.
        PreparedStatement stmtSelectExisting = null;
        // Headers and values are both deleted by the full key of ID, ATTR_NAME_NUM and
        // DELTA_LINK_TYPE, so no value row of a re-migrated attribute is left behind by this
        // phase.
        PreparedStatement stmtDeleteExistingHeaders = null;
        PreparedStatement stmtDeleteExistingValues = null;
        ResultSet rsSelectExisting = null;
        String selectExisting =
                "SELECT ID,ATTR_NAME_NUM,DELTA_LINK_TYPE FROM "
                        + config.getEpAttrHeadersNew()
                        + " WHERE (ATTR_VAL_TYPE=4 OR ATTR_VAL_TYPE=6) AND ID IN (SELECT BINID FROM "+ config.getEpTmpIdMapping() + ")";
        String deleteExistingHeaders =
                "DELETE FROM " + config.getEpAttrHeadersNew()
                        + " WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?";
        String deleteExistingValues =
                "DELETE FROM " + config.getEpAttrValuesNew()
                        + " WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?";
        // One counter serves both delete statements, because each selected key is added to both
        // batches; the two batches therefore always run together.
        int deleteBatchSize = 0;
        try {
            stmtSelectExisting = conn.prepareStatement(selectExisting);
            stmtDeleteExistingHeaders = conn.prepareStatement(deleteExistingHeaders);
            stmtDeleteExistingValues = conn.prepareStatement(deleteExistingValues);
            rsSelectExisting = stmtSelectExisting.executeQuery();
            while(rsSelectExisting.next()){
                byte[] id = rsSelectExisting.getBytes(1);
                byte[] attrId = rsSelectExisting.getBytes(2);
                // The key parts are read as raw bytes and an int and bound back unchanged, so each
                // delete matches exactly the row that was selected.
                int deltaLinkType = rsSelectExisting.getInt(3);
                stmtDeleteExistingHeaders.setBytes(1, id);
                stmtDeleteExistingHeaders.setBytes(2, attrId);
                stmtDeleteExistingHeaders.setInt(3,deltaLinkType);
                stmtDeleteExistingHeaders.addBatch();
                stmtDeleteExistingValues.setBytes(1, id);
                stmtDeleteExistingValues.setBytes(2, attrId);
                stmtDeleteExistingValues.setInt(3,deltaLinkType);
                stmtDeleteExistingValues.addBatch();
                // Both batches run once 101 keys are queued. Any keys still queued when the loop
                // ends are sent by the block after it.
                if(++deleteBatchSize>100){
                    stmtDeleteExistingHeaders.executeBatch();
                    stmtDeleteExistingValues.executeBatch();
                    deleteBatchSize=0;
                }
            }
            if(deleteBatchSize>0){
                stmtDeleteExistingHeaders.executeBatch();
                stmtDeleteExistingValues.executeBatch();
                deleteBatchSize=0;
            }
        } finally {
            closeStatement(stmtSelectExisting, rsSelectExisting);
            closeStatement(stmtDeleteExistingHeaders);
            closeStatement(stmtDeleteExistingValues);
        }

        // delete values that do not belong to a header from the new value table
        PreparedStatement selectAttributelessValuesStmt = null;
        PreparedStatement deleteAttributelessValuesStmt = null;
        ResultSet rsSelectAttributelessValues = null;
        try {
            // The outer join leaves H.ID null only where no header has the same key, so this
            // selects value rows without a header. DISTINCT yields each key once, and a single
            // delete per key then removes all of that key's sort indexes.
            String selectAttributelessValues = "SELECT DISTINCT V.ID, V.ATTR_NAME_NUM, V.DELTA_LINK_TYPE FROM "+config.getEpAttrValuesNew()+
                    " AS V LEFT OUTER JOIN "+ config.getEpAttrHeadersNew() + " AS H ON H.ID=V.ID " +
                    "AND H.ATTR_NAME_NUM=V.ATTR_NAME_NUM AND H.DELTA_LINK_TYPE=V.DELTA_LINK_TYPE WHERE H.ID IS NULL";
            selectAttributelessValuesStmt = conn.prepareStatement(selectAttributelessValues);
            deleteAttributelessValuesStmt = conn.prepareStatement("DELETE FROM "+config.getEpAttrValuesNew()+" WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?");
            rsSelectAttributelessValues = selectAttributelessValuesStmt.executeQuery();
            while(rsSelectAttributelessValues.next()){
                byte[] id = rsSelectAttributelessValues.getBytes(1);
                byte[] attrNameNum = rsSelectAttributelessValues.getBytes(2);
                int deltaLinkType = rsSelectAttributelessValues.getInt(3);
                deleteAttributelessValuesStmt.setBytes(1, id);
                deleteAttributelessValuesStmt.setBytes(2, attrNameNum);
                deleteAttributelessValuesStmt.setInt(3,deltaLinkType);
                // Each orphaned key is deleted by its own statement as soon as it is read, without
                // batching.
                deleteAttributelessValuesStmt.executeUpdate();
            }
        } finally {
            closeStatement(selectAttributelessValuesStmt, rsSelectAttributelessValues);
            closeStatement(deleteAttributelessValuesStmt);
        }

        // in each step migrate the objects of one id range
        long minObjId  = getMinObjectId(conn);
        long maxObjId = getMaxObjectId(conn);
        trace("migrate the string values and text values, minObjId="+minObjId+", maxObjId="+maxObjId);

        // The old header is joined to the id mapping by LONGID and to the attribute id mapping by
        // INTID, so each row also carries the object's binary id, the binary attribute id and the
        // binary subtree root id. A header that lacks either mapping is not selected and so is not
        // migrated. The two placeholders bound H.ID to the current range.
        String selectAttrHeadersOld =
                "SELECT H.ID,H.ATTR_NAME_NUM,H.DELTA_LINK_TYPE,I.BIN_SUBTR_ROOT_ID,H.ORDERED,H.ATTR_VAL_TYPE," +
                        "H.INHERITANCE_TYPE,H.STORAGE_TYPE,H.VALUE_COUNT,H.VALUE_LENGTH,H.STR_SHORT_VALUE,H.TEXT_TYPE," +
                        "H.LOCALE_LANGUAGE,H.LOCALE_COUNTRY,H.STR_LARGE_VALUE,A.BINID,I.BINID FROM " + config.getEpAttrHeadersOld() +
                        " AS H, " + config.getEpTmpIdMapping() +" AS I, " + config.getEpTmpAttrIdMapping() + " AS A " +
                        "WHERE H.ID=I.LONGID AND H.ATTR_NAME_NUM=A.INTID AND (ATTR_VAL_TYPE=4 OR ATTR_VAL_TYPE=6) AND H.ID>=? AND H.ID<?";
        // Run once per header with the old numeric id, attribute number and delta link type, so
        // only that header's values are read.
        String selectAttrValuesOld =
                "SELECT SORT_INDEX,VALUE_LENGTH,STR_SHORT_VALUE,LOCALE_LANGUAGE," +
                        "LOCALE_COUNTRY,STR_LARGE_VALUE FROM " + config.getEpAttrValuesOld() +
                        " WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?";
        // INT_VALUE, DOUBLE_VALUE and BIN_VALUE are bound to null below, since only string and
        // text attributes are written here.
        String insertAttrHeadersNew =
                "INSERT INTO " + config.getEpAttrHeadersNew() + " (ID,ATTR_NAME_NUM,DELTA_LINK_TYPE,SUBTREE_ROOT_ID,ORDERED,ATTR_VAL_TYPE," +
                        "INHERITANCE_TYPE,STORAGE_TYPE,VALUE_COUNT,VALUE_LENGTH,INT_VALUE," +
                        "DOUBLE_VALUE,STR_SHORT_VALUE,TEXT_TYPE,BIN_VALUE,STR_LARGE_VALUE) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String insertAttrValuesNew =
                "INSERT INTO " + config.getEpAttrValuesNew() + " (ID,ATTR_NAME_NUM,DELTA_LINK_TYPE," +
                        "SORT_INDEX,SUBTREE_ROOT_ID,VALUE_LENGTH," +
                        "INT_VALUE,DOUBLE_VALUE,LOCALE," +
                        "STR_SHORT_VALUE,BIN_VALUE,STR_LARGE_VALUE) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement stmtSelectAttrHeadersOld = null;
        PreparedStatement stmtSelectAttrValuesOld = null;
        PreparedStatement stmtInsertAttrHeadersNew = null;
        PreparedStatement stmtInsertAttrValuesNew = null;
        ResultSet rsHeaders = null;
        ResultSet rsValues = null;
        // Header and value inserts use separate batches and counters. Both counters are reset to
        // zero at the end of each range, when their leftovers are flushed.
        int headerBatchSize = 0;
        int valuesBatchSize = 0;
        try {
            stmtSelectAttrHeadersOld = conn.prepareStatement(selectAttrHeadersOld);
            stmtSelectAttrValuesOld = conn.prepareStatement(selectAttrValuesOld);
            stmtInsertAttrHeadersNew = conn.prepareStatement(insertAttrHeadersNew);
            stmtInsertAttrValuesNew = conn.prepareStatement(insertAttrValuesNew);
            // Width of each id range. It has to be positive, or the loop bound never advances.
            int numObjPerAttrSel = config.getNumObjsPerAttrSelect();
            // Each range is half open, [currentMinId, currentMinId+numObjPerAttrSel). With min 0,
            // max 250 and a step of 100, the ranges are [0,100), [100,200) and [200,300); the last
            // range begins at or below maxObjId, so maxObjId is always covered.
            for(long currentMinId=minObjId;currentMinId<=maxObjId;currentMinId+=numObjPerAttrSel){
                long currentMaxId = currentMinId+numObjPerAttrSel;
                trace("step: currentMinId="+currentMinId+", currentMaxId="+currentMaxId);
                // The lower bound is inclusive and the upper bound exclusive, matching H.ID>=? AND
                // H.ID<? in the query.
                stmtSelectAttrHeadersOld.setLong(1,currentMinId);
                stmtSelectAttrHeadersOld.setLong(2,currentMaxId);
                rsHeaders = stmtSelectAttrHeadersOld.executeQuery();
                trace("migrate the string values and text values, write into new tables");
                while(rsHeaders.next()){
                    long id = rsHeaders.getLong(1);
                    int attrNameNum = rsHeaders.getInt(2);
                    int deltaLinkType = rsHeaders.getInt(3);
                    int ordered = rsHeaders.getInt(5);
                    int attrValType = rsHeaders.getInt(6);
                    int inheritanceType = rsHeaders.getInt(7);
                    int storageType = rsHeaders.getInt(8);
                    int valueCount = rsHeaders.getInt(9);
                    int headerValueLength = rsHeaders.getInt(10);
                    String headerStrShortValue = rsHeaders.getString(11);
                    String textType = rsHeaders.getString(12);
                    String headerLanguage = rsHeaders.getString(13);
                    // Null locale parts become empty strings, so a Locale can be built from them
                    // and emptiness can be tested by length further down.
                    if(headerLanguage==null){
                        headerLanguage="";
                    }
                    String headerCountry = rsHeaders.getString(14);
                    if(headerCountry==null){
                        headerCountry="";
                    }
                    // headerLocaleStr is not bound in the header insert. It reaches a table only
                    // when a text value swaps locales with its header and it is written into the
                    // value row.
                    PlLocaleCache lcache = getUtilities().getLocaleCache();
                    String headerLocaleStr = lcache.convertLocaleToString(new Locale(headerLanguage,headerCountry));
                    String headerStrLargeValue = rsHeaders.getString(15);
                    byte[] binAttrNameNum = rsHeaders.getBytes(16);
                    byte[] binId = rsHeaders.getBytes(17);
                    // Column 4 is the subtree root's binary id from the id mapping. It is written
                    // to both the header row and each of its value rows.
                    byte[] binSubtreeRootIt = rsHeaders.getBytes(4);
                    // split the string value to the new short and large value fields
                    String headerCompleteString = composeString(100,headerStrShortValue,headerStrLargeValue);
                    StringSplitter headerStringSplitter = new StringSplitter(config.getAttrShortStrSize(),headerCompleteString);
                    String headerNewStrShortValue = headerStringSplitter.getShortStr();
                    String headerNewStrLargeValue = headerStringSplitter.getAddStr();
                    // read the related value entries
                    stmtSelectAttrValuesOld.setLong(1,id);
                    stmtSelectAttrValuesOld.setInt(2,attrNameNum);
                    stmtSelectAttrValuesOld.setInt(3,deltaLinkType);
                    // Executing the statement again closes the result set of the previous header,
                    // as JDBC does for a re-executed statement. The last result set is closed in
                    // the finally block.
                    rsValues = stmtSelectAttrValuesOld.executeQuery();
                    while(rsValues.next()){
                        int sortIndex = rsValues.getInt(1);
                        int valuesValueLength = rsValues.getInt(2);
                        String valueStrShortValue = rsValues.getString(3);
                        String valueLanguage = rsValues.getString(4);
                        if(valueLanguage==null){
                            valueLanguage="";
                        }
                        String valueCountry = rsValues.getString(5);
                        if(valueCountry==null){
                            valueCountry="";
                        }
                        String valueLocaleStr = lcache.convertLocaleToString(new Locale(valueLanguage,valueCountry));
                        String valueStrLargeValue = rsValues.getString(6);
                        String valueCompleteString = composeString(100,valueStrShortValue,valueStrLargeValue);
                        StringSplitter valueStringSplitter = new StringSplitter(config.getAttrShortStrSize(),valueCompleteString);
                        String valueNewStrShortValue = valueStringSplitter.getShortStr();
                        String valueNewStrLargeValue = valueStringSplitter.getAddStr();
                        // text value with empty value locale: header and value are swapped if the header has a locale
                        if(attrValType==6){
                            if(valueLanguage.length()==0 && valueCountry.length()==0){
                                // If neither the value nor the header has a locale, only the value
                                // gets the locale built from language XX, and the header keeps its
                                // empty locale.
                                if(headerLanguage.length()==0
                                        && headerCountry.length()==0){
                                    trace("warning: found empty locale in old header table and in old values table, set value locale to 'XX'");
                                    valueLocaleStr = lcache.convertLocaleToString(new Locale("XX"));
                                }
                                else{
                                    // swap header and values
                                    int auxValueLength = valuesValueLength;
                                    valuesValueLength=headerValueLength;
                                    headerValueLength=auxValueLength;
                                    String auxLocaleStr = valueLocaleStr;
                                    valueLocaleStr=headerLocaleStr;
                                    headerLocaleStr=auxLocaleStr;
                                    // The new short and large values were already split before the
                                    // swap, so they are swapped below together with the raw
                                    // strings, the length and the locale.
                                    String auxStrShortValue = valueStrShortValue;
                                    valueStrShortValue=headerStrShortValue;
                                    headerStrShortValue=auxStrShortValue;
                                    String auxStrLargeValue = valueStrLargeValue;
                                    valueStrLargeValue=headerStrLargeValue;
                                    headerStrLargeValue=auxStrLargeValue;
                                    String auxNewStrShortValue = valueNewStrShortValue;
                                    valueNewStrShortValue=headerNewStrShortValue;
                                    headerNewStrShortValue=auxNewStrShortValue;
                                    String auxNewStrLargeValue = valueNewStrLargeValue;
                                    valueNewStrLargeValue=headerNewStrLargeValue;
                                    headerNewStrLargeValue=auxNewStrLargeValue;
                                }
                            }
                        }
                        // Value rows are queued before their header row. The binary ids from the
                        // mappings replace the old numeric id and attribute number, which served
                        // only for the lookup.
                        stmtInsertAttrValuesNew.setBytes(1,binId);
                        stmtInsertAttrValuesNew.setBytes(2,binAttrNameNum);
                        stmtInsertAttrValuesNew.setInt(3,deltaLinkType);
                        stmtInsertAttrValuesNew.setInt(4,sortIndex);
                        stmtInsertAttrValuesNew.setBytes(5,binSubtreeRootIt);
                        stmtInsertAttrValuesNew.setInt(6,valuesValueLength);
                        stmtInsertAttrValuesNew.setNull(7,Types.BIGINT);
                        stmtInsertAttrValuesNew.setNull(8,Types.DOUBLE);
                        // nullable fields
                        getUtilities().setNullableStringNonTracing(stmtInsertAttrValuesNew, 9, valueLocaleStr);
                        if(valueNewStrShortValue==null){
                            stmtInsertAttrValuesNew.setNull(10,Types.VARCHAR);
                        }
                        else{
                            stmtInsertAttrValuesNew.setString(10,valueNewStrShortValue);
                        }
                        stmtInsertAttrValuesNew.setNull(11,Types.BLOB);
                        if(valueNewStrLargeValue==null){
                            stmtInsertAttrValuesNew.setNull(12,Types.CLOB);
                        }
                        else{
                            stmtInsertAttrValuesNew.setString(12,valueNewStrLargeValue);
                        }
                        stmtInsertAttrValuesNew.addBatch();
                        // The value batch runs once 101 rows are queued, regardless of header
                        // boundaries. The remainder is flushed at the end of the range.
                        if(++valuesBatchSize>100){
                            stmtInsertAttrValuesNew.executeBatch();
                            valuesBatchSize=0;
                        }
                    }
                    // after writing values write header
                    stmtInsertAttrHeadersNew.setBytes(1,binId);
                    stmtInsertAttrHeadersNew.setBytes(2,binAttrNameNum);
                    stmtInsertAttrHeadersNew.setInt(3,deltaLinkType);
                    stmtInsertAttrHeadersNew.setBytes(4,binSubtreeRootIt);
                    stmtInsertAttrHeadersNew.setInt(5,ordered);
                    stmtInsertAttrHeadersNew.setInt(6,attrValType);
                    stmtInsertAttrHeadersNew.setInt(7,inheritanceType);
                    stmtInsertAttrHeadersNew.setInt(8,storageType);
                    stmtInsertAttrHeadersNew.setInt(9,valueCount);
                    stmtInsertAttrHeadersNew.setInt(10,headerValueLength);
                    stmtInsertAttrHeadersNew.setNull(11,Types.BIGINT);
                    stmtInsertAttrHeadersNew.setNull(12,Types.DOUBLE);
                    if(headerNewStrShortValue==null){
                        stmtInsertAttrHeadersNew.setNull(13,Types.VARCHAR);
                    }
                    else{
                        stmtInsertAttrHeadersNew.setString(13,headerNewStrShortValue);
                    }
                    // An empty text type is stored as null, just as a null one is.
                    if(textType==null || textType.length()==0){
                        stmtInsertAttrHeadersNew.setNull(14,Types.VARCHAR);
                    }
                    else{
                        stmtInsertAttrHeadersNew.setString(14,textType);
                    }
                    stmtInsertAttrHeadersNew.setNull(15,Types.BLOB);
                    if(headerNewStrLargeValue==null){
                        stmtInsertAttrHeadersNew.setNull(16,Types.CLOB);
                    }
                    else{
                        stmtInsertAttrHeadersNew.setString(16,headerNewStrLargeValue);
                    }
                    stmtInsertAttrHeadersNew.addBatch();
                    // The header batch runs at 101 queued rows, the same threshold as the value
                    // batch.
                    if(++headerBatchSize>100){
                        stmtInsertAttrHeadersNew.executeBatch();
                        headerBatchSize=0;
                    }
                }
                // Closed and set to null at the end of each range, so the finally block does not
                // close this result set a second time.
                rsHeaders.close();
                rsHeaders=null;
                // Leftover headers of the range are flushed before leftover values. For example,
                // 230 headers in a range go out as 101 and 101 in the loop and 28 here.
                if(headerBatchSize>0){
                    stmtInsertAttrHeadersNew.executeBatch();
                    headerBatchSize=0;
                }
                if(valuesBatchSize>0){
                    stmtInsertAttrValuesNew.executeBatch();
                    valuesBatchSize=0;
                }
            }
        } finally {
            // Statements and any result sets still open are closed even when a step throws;
            // rsValues is the last value result set read.
            closeStatement(stmtSelectAttrHeadersOld, rsHeaders);
            closeStatement(stmtInsertAttrHeadersNew);
            closeStatement(stmtSelectAttrValuesOld, rsValues);
            closeStatement(stmtInsertAttrValuesNew);
        }
    }
}

/*
 * Rewrites stored string values of selected attributes in the new attribute header and value
 * tables into their converted form. For each attribute id that AttributeValueMigration lists for
 * "7.00", it checks that the attribute's old type is string. It then scans that attribute's header
 * rows and its value rows, and asks for each composed string whether it needs conversion. For each
 * value that does, it batches an update that writes the new type (headers only) and the new value
 * columns. Header rows stored with a non-string type are left untouched and remembered by object
 * id and delta link type, so the matching value rows are skipped too. The header pass must
 * therefore run before the value pass, and the skipped ids and counts are traced at the end.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.migration.AttributeValueMigration;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConvertAttrsSemantically extends AbsMigrationTask {

	@Override
	protected void doExecute(PcdMigrationContext context)
			throws SQLException {

		Connection conn = context.getConnection();
		PcdMigrationConfig config = context.getConfig();
		
		// Collects attribute ids with at least one skipped row; being a set, an id appears once in
		// the final message however many of its rows were skipped.
		Set<String> nonmigratedIds = new HashSet<String>();
		// Counts skipped header rows and skipped value rows together; any nonzero total triggers
		// the summary at the end.
		long nonmigratedCounter = 0;

		// migrate Attributes semantically
		// we have to migrate all values belonging to a given attribute ID semantically
		// we go through all values of a given attribute id and do the following:
		// read the old string value, check whether it needs to be migrated 
		// if it has to be migrated, get the new value type and value and update the EP_ATTR_HEADERS and EP_ATTR_VALUES table
		trace("migrate the attributes semantically");

		Set<String> attributeIdSet = AttributeValueMigration.getAttributeIds("7.00", false);
		Iterator<String> it = attributeIdSet.iterator();
		while (it.hasNext()) {
			String attrId = it.next();
			// Old and new types are looked up per attribute, not per row, so newType decides the
			// ATTR_VAL_TYPE written to every converted header of this attribute.
			PcdAttributeValueType oldType = AttributeValueMigration.getOldValueType("7.00", false, attrId);
			PcdAttributeValueType newType = AttributeValueMigration.getNewValueType("7.00", false, attrId);
			// 4 is the string attribute value type
			if (oldType.getValue() != 4) {
				throw new PlRuntimeException("Only conversion from attributes with attribute value type string are supported. oldType: " + oldType.getName() + " Attribute ID: " + attrId);
			}
			// This binary id is what ATTR_NAME_NUM holds in the new tables; the same array is
			// bound to both selects and all updates, so the rows updated match the rows read.
			byte[] binaryAttrId = PlBinaryId.getDigestOptimizeAscii(attrId, 0);
			// Created anew for each attribute, so skips recorded for one attribute never affect
			// another.
			Set<String> skippedHeaderKeys = new HashSet<String>();
			PreparedStatement selectAttrHeaderStmt = null;
			PreparedStatement updateAttrHeaderStringValueStmt = null;
			PreparedStatement selectAttrValuesStmt = null;
			PreparedStatement updateAttrValuesStringValueStmt = null;
			ResultSet rsHeaders = null;
			ResultSet rsValues = null;
			// The finally block closes all four statements and both result sets, including when a
			// conversion throws.
			try {
				// select all values for a given attribute and update this values with the new value
				// in case that the value is not already successfully converted
				selectAttrHeaderStmt = conn.prepareStatement("SELECT ID,DELTA_LINK_TYPE,ATTR_VAL_TYPE,VALUE_LENGTH,INT_VALUE,DOUBLE_VALUE,STR_SHORT_VALUE,STR_LARGE_VALUE FROM " + config.getEpAttrHeadersNew() + " WHERE ATTR_NAME_NUM=?");
				// The update matches on ID, ATTR_NAME_NUM and DELTA_LINK_TYPE, the same columns
				// that identify the header row just read.
				updateAttrHeaderStringValueStmt = conn.prepareStatement("UPDATE " + config.getEpAttrHeadersNew() + " SET ATTR_VAL_TYPE=?,VALUE_LENGTH=?,INT_VALUE=?,STR_SHORT_VALUE=?,STR_LARGE_VALUE=? WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?");
				selectAttrHeaderStmt.setBytes(1, binaryAttrId);
				rsHeaders = selectAttrHeaderStmt.executeQuery();
				int batchCountHeaders = 0;
				while (rsHeaders.next()) {
					
					byte[] objectId = rsHeaders.getBytes(1);
					int deltaLinkType = rsHeaders.getInt(2);
					int attrValType = rsHeaders.getInt(3);
					int valueLength = rsHeaders.getInt(4);
					String strShortValue = rsHeaders.getString(7);
					String strLargeValue = rsHeaders.getString(8);
					
					// we have to check whether no values were phisically (by accident)
					// persisted with types different from STRING. 
					// Do not migrate this attributes in this case
					// and add an adequate warning to log file!
					if (attrValType != 4) {
						// do not migrate this attribute, keep it as it is
						nonmigratedIds.add(attrId);
						// Byte arrays compare by identity in a HashSet, so Arrays.toString builds
						// a content-based key; for example id bytes {1,2} with delta link type 3
						// give "[1, 2]:3", the same string the value pass builds.
						skippedHeaderKeys.add(Arrays.toString(objectId) + ":" + deltaLinkType);
						nonmigratedCounter++;
						continue;
					}
					
					// The value pass uses the same call, so headers and values are tested and
					// converted from the same composed form of the old string.
					String oldStrValue = getUtilities().composeAttributeString(valueLength, strShortValue, strLargeValue, 0);
					// Values that need no conversion get no update and stay as stored.
					if (AttributeValueMigration.isToBeConverted("7.00", false, attrId, oldStrValue)) {
						updateAttrHeaderStringValueStmt.setInt(1, newType.getValue());
						Object newValue = AttributeValueMigration.convertValue("7.00", false, attrId, oldStrValue);
						if (newValue instanceof String) {
							if (newType.getValue() != 4) {
								throw new PlRuntimeException("Value and type do not match, newValue: " + newValue + ", newType: " + newType.getName() + " Attribute ID: " + attrId);
							}
							String newStrValue = (String)newValue;
							// A string result stores its length in VALUE_LENGTH and clears
							// INT_VALUE.
							updateAttrHeaderStringValueStmt.setInt(2, newStrValue.length());
							updateAttrHeaderStringValueStmt.setNull(3,Types.BIGINT);							
							getUtilities().setNullableStringNonTracing(updateAttrHeaderStringValueStmt, 4, (getUtilities().getAttributeShortString(newStrValue, 1000 )));
							// For a 1500-character result, the 500 characters from index 1000 on
							// go into STR_LARGE_VALUE; at 1000 characters or fewer the large
							// column is set to NULL, so no part of the old value remains there.
							if ( newStrValue.length() > 1000 ) {
								String extValue = newStrValue.substring(1000,newStrValue.length());
								updateAttrHeaderStringValueStmt.setString(5, extValue);
							}
							else { 
								updateAttrHeaderStringValueStmt.setNull(5, Types.CLOB);
							}
						} else if (newValue instanceof Boolean) {
							// 0 is the boolean attribute value type
							if (newType.getValue() != 0) {
								throw new PlRuntimeException("Value and type do not match, newValue: " + newValue + ", newType: " + newType.getName() + " Attribute ID: " + attrId);
							}
							// A boolean is stored with length 0, as 1 or 0 in INT_VALUE, and with
							// both string columns set to NULL.
							updateAttrHeaderStringValueStmt.setInt(2, 0);
							Boolean newBooleanValue = (Boolean)newValue;
							if (newBooleanValue.booleanValue()) {
								updateAttrHeaderStringValueStmt.setLong(3, 1);
							} else {
								updateAttrHeaderStringValueStmt.setLong(3, 0);
							}
							updateAttrHeaderStringValueStmt.setNull(4, Types.VARCHAR);
							updateAttrHeaderStringValueStmt.setNull(5, Types.CLOB);
						} else {
							// Any other result type aborts the task, even though batches run
							// earlier for this attribute have already been executed.
							throw new PlRuntimeException("No such new value type supported, newValue: " + newValue + ", newType: " + newType.getName() + " Attribute ID: " + attrId);
						}
						updateAttrHeaderStringValueStmt.setBytes(6, objectId);
						updateAttrHeaderStringValueStmt.setBytes(7, binaryAttrId);
						updateAttrHeaderStringValueStmt.setInt(8, deltaLinkType);
						// The counter is raised before the check, so a batch runs after the 101st
						// addBatch; for example 250 converted rows are sent as 101, 101 and, in
						// the flush below, 48.
						++batchCountHeaders;
						updateAttrHeaderStringValueStmt.addBatch(); 
						if (batchCountHeaders > 100) {
							batchCountHeaders = 0;
							updateAttrHeaderStringValueStmt.executeBatch();
						}
					}
				}
				// Without this flush, the last rows added after the final full batch would never
				// be sent.
				if (batchCountHeaders > 0) {
					batchCountHeaders = 0;
					updateAttrHeaderStringValueStmt.executeBatch();
				}
				
				
				// Value rows are not checked for a non-string type as headers are; their type
				// comes from the header, so rows whose header was skipped are skipped as well.
				selectAttrValuesStmt = conn.prepareStatement("SELECT ID,DELTA_LINK_TYPE,SORT_INDEX,VALUE_LENGTH,INT_VALUE,DOUBLE_VALUE,STR_SHORT_VALUE,STR_LARGE_VALUE FROM " + config.getEpAttrValuesNew() + " WHERE ATTR_NAME_NUM=?");
				// No ATTR_VAL_TYPE is set on value rows, and SORT_INDEX is part of the match so
				// each value row under a header is updated on its own.
				updateAttrValuesStringValueStmt = conn.prepareStatement("UPDATE " + config.getEpAttrValuesNew() + " SET VALUE_LENGTH=?,INT_VALUE=?,STR_SHORT_VALUE=?,STR_LARGE_VALUE=? WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=? AND SORT_INDEX=?");
				selectAttrValuesStmt.setBytes(1, binaryAttrId);
				rsValues = selectAttrValuesStmt.executeQuery();
				int batchCountValues = 0;
				while (rsValues.next()) {
					
					byte[] objectId = rsValues.getBytes(1);
					int deltaLinkType = rsValues.getInt(2);
					int sortIndex = rsValues.getInt(3);
					int valueLength = rsValues.getInt(4);
					String strShortValue = rsValues.getString(7);
					String strLargeValue = rsValues.getString(8);
					// This relies on the header pass having filled skippedHeaderKeys; each skipped
					// value row is counted as well.
					if (skippedHeaderKeys.contains(Arrays.toString(objectId) + ":" + deltaLinkType)) {
						nonmigratedCounter++;
						continue;
					}
					
					String oldStrValue = getUtilities().composeAttributeString(valueLength, strShortValue, strLargeValue, 0);
					if (AttributeValueMigration.isToBeConverted("7.00", false, attrId, oldStrValue)) {
						Object newValue = AttributeValueMigration.convertValue("7.00", false, attrId, oldStrValue);
						// The same type checks as for headers apply, since value rows take their
						// type from newType.
						if (newValue instanceof String) {
							if (newType.getValue() != 4) {
								throw new PlRuntimeException("Value and Type do not match, newValue: " + newValue + ", newType: " + newType.getName() + " Attribute ID: " + attrId);
							}
							String newStrValue = (String)newValue;
							updateAttrValuesStringValueStmt.setInt(1, newStrValue.length());
							updateAttrValuesStringValueStmt.setNull(2,Types.BIGINT);
							getUtilities().setNullableStringNonTracing(updateAttrValuesStringValueStmt, 3, (getUtilities().getAttributeShortString(newStrValue, 1000 )));
							if ( newStrValue.length() > 1000 ) {
								String extValue = newStrValue.substring(1000,newStrValue.length());
								updateAttrValuesStringValueStmt.setString(4, extValue);
							}
							else { 
								updateAttrValuesStringValueStmt.setNull(4, Types.CLOB);
							}
						} else if (newValue instanceof Boolean) {
							if (newType.getValue() != 0) {
								throw new PlRuntimeException("Value and Type do not match, newValue: " + newValue + ", newType: " + newType.getName() + " Attribute ID: " + attrId);
							}
							updateAttrValuesStringValueStmt.setInt(1, 0);
							Boolean newBooleanValue = (Boolean) newValue;
							if (newBooleanValue.booleanValue()) {
								updateAttrValuesStringValueStmt.setLong(2, 1);
							} else {
								updateAttrValuesStringValueStmt.setLong(2, 0);
							}
							updateAttrValuesStringValueStmt.setNull(3, Types.VARCHAR);
							updateAttrValuesStringValueStmt.setNull(4, Types.CLOB);
						} else {
							throw new PlRuntimeException("No such new value type supported, newValue: " + newValue + ", newType: " + newType.getName() + " Attribute ID: " + attrId);
						}
						updateAttrValuesStringValueStmt.setBytes(5, objectId);
						updateAttrValuesStringValueStmt.setBytes(6, binaryAttrId);
						updateAttrValuesStringValueStmt.setInt(7, deltaLinkType);
						updateAttrValuesStringValueStmt.setInt(8, sortIndex);
						// Batches of value updates are sent at the same size of 101 as header
						// updates.
						++batchCountValues;
						updateAttrValuesStringValueStmt.addBatch(); 
						if (batchCountValues > 100) {
							batchCountValues = 0;
							updateAttrValuesStringValueStmt.executeBatch();
						}
					}
				}
				if (batchCountValues > 0) {
					batchCountValues = 0;
					updateAttrValuesStringValueStmt.executeBatch();
				}
			}			
			finally {
				closeStatement(selectAttrHeaderStmt, rsHeaders);
				closeStatement(updateAttrHeaderStringValueStmt);
				closeStatement(selectAttrValuesStmt, rsValues);
				closeStatement(updateAttrValuesStringValueStmt);
			}
		}

		// For example, skipped ids a and b produce a message ending in ": a, b".
		if (nonmigratedCounter > 0) {
			// notice in case of non-migrated IDs that were not migrated
			String message = "Some or all values for the following IDs were not migrated";
			message += " since they were not Strings before the migration: ";
			for (Iterator<String> nmit = nonmigratedIds.iterator(); nmit.hasNext(); ) {
				message += nmit.next();
				if (nmit.hasNext()) {
					message += ", ";
				}
			}
			trace(message);
			trace("Total number of non-migrated values: " + nonmigratedCounter);
		}
		trace("migrate the attributes semantically finished");

		
	}


}

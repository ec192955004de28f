/*
 * Moves unit-level attributes such as LastChangedAt, CreatedBy or Domain from the generic
 * attribute headers table into the unit attributes table, for objects in the temporary ID mapping
 * table and for folders whose subtree root is NO_UNIT. initializeUnitAttrConversion must run
 * first, because it fills the conversion list and the five special-conversion fields that every
 * later step reads. Ordinary attributes are copied row by row under new name numbers, while change
 * time and user, locale and template flag are derived per unit and written by writeUnitAttributes.
 * Units without a locale borrow one along their delta-link chain or take the default, and old
 * attribute rows are deleted last because the earlier steps read them.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlLocaleCache;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;
import com.torberel.portal.pcd.pl.migration.utils.SpecialUnitAttrConverter;
import com.torberel.portal.pcd.pl.migration.utils.StringSplitter;
import com.torberel.portal.pcd.pl.migration.utils.UnitAttributeConversion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;

/**
 * Holds per-run state: the conversion list and the five special-conversion fields are set during
 * initialization and then read by the copy, special-handling, locale-fallback and delete steps, so
 * they stay valid only after initializeUnitAttrConversion has run.
 */
public class ConvertUnitAttributes extends AbsMigrationTask {
	
    /**
     * These five names repeat entries of unitAttributesArray; initializeUnitAttrConversion
     * compares each found conversion's old name against them to pick out the conversions that get
     * special handling instead of a plain copy.
     */
    private static final String LAST_CHANGED_AT = "com.sap.portal.pcd.gl.LastChangedAt";
	private static final String LAST_CHANGED_BY = "com.sap.portal.pcd.gl.LastChangedBy";
	private static final String ORIGINAL_LANGUAGE = "com.sap.portal.pcd.gl.OriginalLanguage";
	private static final String ORIGINAL_COUNTRY = "com.sap.portal.pcd.gl.OriginalCountry";
	private static final String TEMPLATE_FLAG = "com.sap.portal.iview.IsTemplate";
    
    /**
     * Filled in unitAttributesArray order, but only with names that already have a row in the new
     * attribute names table, so it can hold fewer than ten entries.
     */
    private List<UnitAttributeConversion> unitAttrConversions = new ArrayList<UnitAttributeConversion>();
	/**
	 * Each of these points to the same object that sits in unitAttrConversions, which lets
	 * convertUnitAttrsTable skip them by identity; a field stays null when its old name was not
	 * found.
	 */
	private UnitAttributeConversion lastChangedAtConversion;
	private UnitAttributeConversion lastChangedByConversion;
	private UnitAttributeConversion originalLanguageConversion;
	private UnitAttributeConversion originalCountryConversion;
	private UnitAttributeConversion templateFlagConversion;

	/**
	 * Old attribute names, paired by index with newUnitAttributesNames: entry i here is renamed to
	 * entry i there, so both arrays must keep the same length and order.
	 */
	private String[] unitAttributesArray = {
		"com.sap.portal.pcd.gl.LastChangedAt",
		"com.sap.portal.pcd.gl.LastChangedBy",
		"com.sap.portal.pcd.gl.OriginalLanguage",
		"com.sap.portal.pcd.gl.OriginalCountry",
		"com.sap.portal.pcd.gl.CreatedAt",
		"com.sap.portal.pcd.gl.CreatedBy",
		"com.sap.portal.pcd.gl.Responsible",
		"com.sap.portal.pcd.gl.Domain",
		"com.sap.portal.pcd.gl.Collection",
		"com.sap.portal.iview.IsTemplate"
					        };
    
    /**
     * OriginalLanguage and OriginalCountry both map to the same OriginalLocale name, so they share
     * one new name number, and the combined locale is written under originalCountryConversion's
     * new number.
     */
    private String[] newUnitAttributesNames = {
        "com.sap.portal.pcd.unit.LastChangedAt",
        "com.sap.portal.pcd.unit.LastChangedBy",
        "com.sap.portal.pcd.unit.OriginalLocale",
        "com.sap.portal.pcd.unit.OriginalLocale",
        "com.sap.portal.pcd.unit.CreatedAt",
        "com.sap.portal.pcd.unit.CreatedBy",
        "com.sap.portal.pcd.unit.Responsible",
        "com.sap.portal.pcd.unit.Domain",
        "com.sap.portal.pcd.unit.Collection",
        "com.sap.portal.pcd.unit.IS_TEMPLATE"
    };

	/**
	 * The order is fixed: the assertion and the conversion both rely on the conversion state built
	 * by the first call.
	 */
	protected void doExecute(PcdMigrationContext context) throws SQLException {
		initializeUnitAttrConversion(context.getConnection(), context.getConfig());
		assertTextAttrsNoUnitAttrs(context.getConnection(), context.getConfig());
		convertUnitAttrsTable(context.getConnection(), context.getConfig());
	}
	
	/**
	 * Aborts the migration if any of the old unit attribute names is stored with value type 6 in
	 * the old headers table; the conversion below only handles value types 2, 4, 5 and 8 in its
	 * copy loop and writes the special attributes itself.
	 */
	private void assertTextAttrsNoUnitAttrs(Connection conn, PcdMigrationConfig config) throws SQLException {
		for (int i=0; i<unitAttributesArray.length; ++i) {
			String attrName = unitAttributesArray[i];
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// Uses the old headers and old names tables, unlike the other steps, which read
				// the new ones; one statement is prepared and closed per attribute name.
				stmt = conn.prepareStatement("SELECT DISTINCT ATTR_NAME_NUM FROM " + config.getEpAttrHeadersOld() + 
						" WHERE ATTR_VAL_TYPE=6 AND ATTR_NAME_NUM IN " +
						"(SELECT ATTR_NAME_NUM FROM " + config.getEpAttrNamesOld() + " WHERE ATTR_NAME=?)");
				stmt.setString(1,attrName);
				rs = stmt.executeQuery();
				// A single matching row is enough to throw, and the message names the attribute
				// whose old rows have value type 6.
				if(rs.next()) {
					throw new PlRuntimeException("unit attribute must not be a text attribute, found the following text attributes: " + attrName);
				}
			}
			finally {
				closeStatement(stmt,rs);
			}
		}
	}
	
	/**
	 * Looks up each old name in the new attribute names table and builds a conversion for it; a
	 * name without a row is skipped and produces no conversion at all, neither ordinary nor
	 * special.
	 */
	private void initializeUnitAttrConversion(Connection conn, PcdMigrationConfig config) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT ATTR_NAME_NUM FROM " + config.getEpAttrNamesNew() +
																" WHERE ATTR_NAME=?");
		for (int i=0; i<unitAttributesArray.length; ++i) {
			String oldUnitAttrName = unitAttributesArray[i];
			stmt.setString(1, oldUnitAttrName);			
			ResultSet rs = stmt.executeQuery();						
			// Only the first matching ATTR_NAME_NUM is used; this number is later bound as the old
			// name number in queries against the new headers and values tables.
			if (rs.next()) {		
				byte[] attrNameNum = rs.getBytes(1);
				// Index i ties the old name to its new name in the parallel array, for example
				// index 9 renames the IsTemplate flag to IS_TEMPLATE.
				UnitAttributeConversion unitAttributeConversion = new UnitAttributeConversion(oldUnitAttrName, attrNameNum, newUnitAttributesNames[i]);
				// insert the attr name num of the new attribute into the ep_attr_names_new table
				String newAttrName = unitAttributeConversion.getNewAttrName();
				// The new name number is a digest of the new name, so OriginalLanguage and
				// OriginalCountry, both renamed to OriginalLocale, get identical numbers.
				byte[] newAttrNameNum = PlBinaryId.getDigestOptimizeAscii(newAttrName, 0);
				// Idempotent: the helper first checks for an existing row, so the second locale
				// name and reruns of the migration insert nothing new.
				insertAttrNameNumIntoNewAttrNamesTable(conn, config, newAttrNameNum, newAttrName,null);
				
				unitAttributeConversion.setNewAttrNameNum(newAttrNameNum);
				unitAttrConversions.add(unitAttributeConversion);
				// Selection is by equals on the old name, and each name matches at most one of
				// these five checks.
				if (unitAttributeConversion.getOldAttrName().equals(LAST_CHANGED_AT)) {
					lastChangedAtConversion = unitAttributeConversion;
				}
				if (unitAttributeConversion.getOldAttrName().equals(LAST_CHANGED_BY)) {
					lastChangedByConversion = unitAttributeConversion;
				}
				if (unitAttributeConversion.getOldAttrName().equals(ORIGINAL_LANGUAGE)) {
					originalLanguageConversion = unitAttributeConversion;
				}
				if (unitAttributeConversion.getOldAttrName().equals(ORIGINAL_COUNTRY)) {
					originalCountryConversion = unitAttributeConversion;
				}
				if (unitAttributeConversion.getOldAttrName().equals(TEMPLATE_FLAG)) {
					templateFlagConversion = unitAttributeConversion;
				}
				rs.close();
			}
		}
		stmt.close();
	}
	
	/**
	 * Clears earlier results for the mapped IDs, copies the ordinary attributes, then runs the
	 * special handling steps and finally removes the old attribute rows; each step reads data the
	 * previous one wrote or left in place.
	 */
	private void convertUnitAttrsTable(Connection conn, PcdMigrationConfig config) throws SQLException {
		// delete all old already migrated unit attributes
		trace("delete old already migrated unit attributes");
		// Deleting every existing unit attribute row of the mapped IDs first means a repeated run
		// does not insert duplicate rows next to the ones written last time.
		PreparedStatement deleteAll = conn.prepareStatement("DELETE FROM " + config.getEpUnitAttrsNew() + " WHERE ID IN " +
                                                                        "(SELECT BINID FROM " + config.getEpTmpIdMapping() +")");
		deleteAll.executeUpdate();
		closeStatement(deleteAll);		
		
		trace("transfer all unit attributes, but not LastChangedAt, LastChangedBy, original locale, transport dependency and isTemplate flag");
		// Picks rows of the given old attribute for mapped IDs that are either unit roots
		// (SUBTREE_ROOT_ID equals ID) or objects whose subtree root is the NO_UNIT id, bound as
		// the first parameter.
		String select = new StringBuilder().append("SELECT ID,N.ATTR_NAME_NUM,ATTR_VAL_TYPE,INT_VALUE,STR_SHORT_VALUE,STR_LARGE_VALUE"
														)
														.append(" FROM ").append(config.getEpAttrHeadersNew())
														.append(" AS H, ")
														.append(config.getEpAttrNamesNew()).append(" AS N ")
														.append(" WHERE H.ATTR_NAME_NUM=N.ATTR_NAME_NUM ")
														.append(" AND ID IN (SELECT BINID FROM ")
														.append(config.getEpTmpIdMapping()).append(")")
				                                        .append(" AND (SUBTREE_ROOT_ID=ID OR SUBTREE_ROOT_ID=?)")
														.append(" AND N.ATTR_NAME=?").toString();

		// The same column layout is used by every insert into the unit attributes table in this
		// class.
		String insert = "INSERT INTO " + config.getEpUnitAttrsNew() +
																" (ID,ATTR_NAME_NUM,ATTR_VAL_TYPE,INT_VALUE,STR_SHORT_VALUE,STR_LARGE_VALUE) " +
																"values (?, ?, ?, ?, ?, ?)";	

		// read the old table and write the new table
		for (int i=0; i<unitAttrConversions.size(); ++i) {
			// Both statements are prepared for each conversion in the list, including the special
			// ones the condition below skips.
			PreparedStatement stmtSelect = conn.prepareStatement(select);
			PreparedStatement stmtInsert = conn.prepareStatement(insert);
			
			UnitAttributeConversion unitAttributeConversion = unitAttrConversions.get(i);			
			// Identity comparison against the five special fields; if one of them is null because
			// its name was missing, the comparison simply never excludes anything for it.
			if (unitAttributeConversion != lastChangedAtConversion &&
				    unitAttributeConversion != lastChangedByConversion && 
					unitAttributeConversion != originalLanguageConversion &&
					unitAttributeConversion != originalCountryConversion &&
					unitAttributeConversion != templateFlagConversion ) {

				// Second branch of the SUBTREE_ROOT_ID condition, so objects whose subtree root is
				// NO_UNIT are copied along with unit roots.
				stmtSelect.setBytes(1, PlBinaryId.NO_UNIT.getBinaryValue());
				stmtSelect.setString(2, unitAttributeConversion.getOldAttrName());
				ResultSet oldAttributeSet = stmtSelect.executeQuery();
				
				int insertBatchCount = 0;
				// Size of the short string column in the source rows, needed to rejoin short and
				// large parts before re-splitting.
				final int attrShortStrSize = config.getAttrShortStrSize();
				while(oldAttributeSet.next()) {
					stmtInsert.setBytes(1,oldAttributeSet.getBytes(1));
					stmtInsert.setBytes(2,unitAttributeConversion.getNewAttrNameNum());					
					int attrValType = oldAttributeSet.getInt(3);
					stmtInsert.setInt(3,attrValType);
					// Value types 2, 5 and 8 carry only INT_VALUE; type 4 carries a string split
					// across the short and large columns.
					switch(attrValType) {
					case 2 :
					case 5 :
					case 8 :
						stmtInsert.setLong(4,oldAttributeSet.getLong(4));
						stmtInsert.setNull(5,Types.VARCHAR);
						stmtInsert.setNull(6,Types.CLOB);
						stmtInsert.addBatch();
						break;
					case 4 : {
						String shortString = oldAttributeSet.getString(5);
						String longString = oldAttributeSet.getString(6);
						// Rebuilds the full string from the short and large columns so it can be
						// split again with the target table's limit.
						String completeString = composeString(attrShortStrSize,shortString,longString);
						// Re-splits the string at 100 characters: the first part goes into
						// STR_SHORT_VALUE and any rest into STR_LARGE_VALUE.
						StringSplitter sp = new StringSplitter(100,completeString);
						// set int value with complete string length and not the short string length which was set previously
						String newShortValue = sp.getShortStr();
						stmtInsert.setString(5, newShortValue);
						String newLargeValue = sp.getAddStr();
						// INT_VALUE holds the full string length, for example 130 for a
						// 130-character string split into 100 short and 30 large characters; a
						// null string stores 0.
						if (completeString != null) {
							stmtInsert.setLong(4, completeString.length());					
						} else {
							stmtInsert.setLong(4,0);
						}
						if (newLargeValue == null) {
							stmtInsert.setNull(6, Types.CLOB);
						} else {
							stmtInsert.setString(6, newLargeValue);
						}
						stmtInsert.addBatch();
						break;
					} 
					// Rows of any other value type are traced and not added to the batch, so they
					// are dropped from the new table.
					default:
						trace("Can not convert the attribute with name " + unitAttributeConversion.getOldAttrName() + " since it is not a String/Integer/Long/Date");
					}
					// The counter also rises for rows the default branch skipped, and the batch
					// runs once it passes 100, that is on the 101st row counted since the last
					// flush.
					if (++insertBatchCount>100) {
						try {
							stmtInsert.executeBatch();
							insertBatchCount=0;
						} catch (SQLException e) {
							throw e;
						}
					}
				}
				// Sends whatever is left after the loop, for example the last 50 of 151 rows.
				if (insertBatchCount > 0) {
					try {
						stmtInsert.executeBatch();
					} catch (SQLException e) {
						throw e;
					}
				}
				closeStatement(stmtInsert);
                closeStatement(stmtSelect);
			}
		}

		trace("special handling for LastChangedAt, LastChangedBy, original locale, transport dependencies and isTemplate flag");		
		// Must run before handleUnitWithNoLocale, because that step reads the locale rows this
		// call has just inserted for units whose locale was found.
		List<SpecialUnitAttrConverter> unitWithNoLocale = specialHandlingForUnitAttributes(conn, config);
        // Fills in a locale for every unit that had no original language row, using the delta-link
        // chain or the default locale.
        handleUnitWithNoLocale(unitWithNoLocale, conn, config);
        // Writes the special attributes for objects whose subtree root is NO_UNIT, read from the
        // old rows that are still present at this point.
        specialHandlingForPlainFolderAttributes(conn, config);

		trace("delete old unit attributes and their meta attributes");
		// Runs last because all special handling above still reads the old attribute rows by their
		// old name numbers.
		deleteOldUnitAttributes(conn, config);
		trace("migrate the EP_UNIT_ATTRS entries finished");
	}
	
	/**
	 * Same derivation as for units, but per object: each object whose subtree root is NO_UNIT
	 * takes its own LastChangedAt and LastChangedBy rather than the newest value in a subtree, and
	 * no template flag is read.
	 */
	private void specialHandlingForPlainFolderAttributes(Connection conn, PcdMigrationConfig config) throws SQLException {
		String originalLanguage = null;
		PlLocaleCache localeCache = new PlLocaleCache();
		List<SpecialUnitAttrConverter> specialPlainFolderAttrConverters = new ArrayList<SpecialUnitAttrConverter>();
		// No temporary ID mapping filter here, so every object in the new objects table whose
		// subtree root is NO_UNIT is processed.
		PreparedStatement selectPlainFolders = conn.prepareStatement("SELECT ID FROM " + config.getEpObjectsNew() +
																 " WHERE SUBTREE_ROOT_ID=?");
        selectPlainFolders.setBytes(1, PlBinaryId.NO_UNIT.getBinaryValue());
		ResultSet rs = selectPlainFolders.executeQuery();
		while (rs.next()) {
			byte[] id = rs.getBytes(1);
			specialPlainFolderAttrConverters.add(new SpecialUnitAttrConverter(id));
		}
		closeStatement(selectPlainFolders, rs);
		
		PreparedStatement selectIntByIdAndAttrNum = conn.prepareStatement("SELECT MAX(INT_VALUE) FROM " + 
																		  config.getEpAttrHeadersNew() + 
																		  " WHERE ID=? AND ATTR_NAME_NUM=?");
        PreparedStatement selectShortStrByIdAndAttrNum = conn.prepareStatement("SELECT STR_SHORT_VALUE FROM " + 
			  															  config.getEpAttrHeadersNew() + 
			  															  " WHERE ID=? AND ATTR_NAME_NUM=?");
		PreparedStatement selectHeaderString = 	conn.prepareStatement("SELECT VALUE_COUNT, VALUE_LENGTH, STR_SHORT_VALUE, STR_LARGE_VALUE FROM " +
				 																config.getEpAttrHeadersNew() + 
																				" WHERE ID=? AND ATTR_NAME_NUM=?");
		PreparedStatement selectValueString = 	conn.prepareStatement("SELECT VALUE_LENGTH, STR_SHORT_VALUE, STR_LARGE_VALUE FROM " +
							 										 config.getEpAttrValuesNew() + 
		 															" WHERE ID=? AND ATTR_NAME_NUM=? AND SORT_INDEX=?");
        
		for (SpecialUnitAttrConverter conv : specialPlainFolderAttrConverters) {
			boolean originalLocaleFound = false;
			String originalCountry = null;
			
			selectShortStrByIdAndAttrNum.setBytes(1, conv.getUnitId());				
			// Needs originalLanguageConversion, originalCountryConversion, lastChangedAtConversion
			// and lastChangedByConversion to have been set during initialization.
			selectShortStrByIdAndAttrNum.setBytes(2, originalLanguageConversion.getOldAttrNameNum());
			rs = selectShortStrByIdAndAttrNum.executeQuery();
			if (rs.next()) {
				originalLocaleFound = true;
				originalLanguage = rs.getString(1);
			} else {
				conv.setOriginalLocale(null);				
			}
			rs.close();
			// A found row with a null value becomes an empty language, so the locale is built from
			// "" rather than being dropped.
			if (originalLanguage == null) {
				originalLanguage = "";
			}
			if (originalLocaleFound) {
				selectShortStrByIdAndAttrNum.setBytes(1, conv.getUnitId());				
				selectShortStrByIdAndAttrNum.setBytes(2, originalCountryConversion.getOldAttrNameNum());
				rs = selectShortStrByIdAndAttrNum.executeQuery();
				if (rs.next()) {
					originalCountry = rs.getString(1);
				}
				rs.close();				
				if (originalCountry == null) {
					originalCountry = "";
				}				
				// A found language without a country row yields a locale with an empty country,
				// for example language "de" alone.
				Locale originalLocale = new Locale(originalLanguage, originalCountry);
				conv.setOriginalLocale(localeCache.convertLocaleToString(originalLocale));
			}
			
			selectIntByIdAndAttrNum.setBytes(1, conv.getUnitId());			
			// MAX over no rows gives SQL NULL, which getLong reads as 0, so an object without
			// LastChangedAt ends up with LastChangedAt 0 and no change rows are written for it.
			selectIntByIdAndAttrNum.setBytes(2, lastChangedAtConversion.getOldAttrNameNum());
			rs = selectIntByIdAndAttrNum.executeQuery();
			if (rs.next()) {
				long lastChangedAt = rs.getLong(1);
				rs.close();
				// Only a positive timestamp requires a LastChangedBy row on the same object; a
				// missing one aborts the migration.
				if (lastChangedAt>0) {
					selectShortStrByIdAndAttrNum.setBytes(1, conv.getUnitId());			
					selectShortStrByIdAndAttrNum.setBytes(2, lastChangedByConversion.getOldAttrNameNum());
					rs = selectShortStrByIdAndAttrNum.executeQuery();
					if (rs.next()) {
						String lastChangedBy = rs.getString(1);
						rs.close();
						if (lastChangedBy == null) {
							lastChangedBy = "";
						}
						conv.setLastChangedAt(lastChangedAt);
						conv.setLastChangedBy(lastChangedBy);
					} else {
						throw new PlRuntimeException("there is no LastChangedBy attribute to a LastChangedAt attribute, object id = " + PlBinaryId.byteArrayToString(conv.getUnitId()));						
					}
				} else {
					conv.setLastChangedAt(0);
				}
			} else {
				throw new PlRuntimeException("there is no LastChangedAt attribute at the folder " + PlBinaryId.byteArrayToString(conv.getUnitId()));
			}
		}
		closeStatement(selectIntByIdAndAttrNum);
		closeStatement(selectShortStrByIdAndAttrNum);
		closeStatement(selectHeaderString);
		closeStatement(selectValueString);
		
		// The statements are closed before the collected values are written in one batched pass.
		writeUnitAttributes(specialPlainFolderAttrConverters, conn, config);
	}

    /**
     * Write the retrieved unit attribute values into the 
     * new unit attributes table ("EP_UNIT_ATTRS_NEW"). 
     */
	private void writeUnitAttributes(List<SpecialUnitAttrConverter> specialUnitAttrConverters,
                                     Connection conn, PcdMigrationConfig config) throws SQLException {
                                     
		
		// Reset to false after each flush and set again at the start of the next converter, so the
		// final executeBatch runs only if converters were added after the last flush.
		boolean batchContainsData = false;
		
        // 1) prepare insert statement
        PreparedStatement insertUnitAttr = conn.prepareStatement("INSERT INTO " + config.getEpUnitAttrsNew()
                                                                 + " (ID,ATTR_NAME_NUM,ATTR_VAL_TYPE,INT_VALUE,STR_SHORT_VALUE,STR_LARGE_VALUE)"
                                                                 + " VALUES(?,?,?,?,?,?)");
                                                                 
        // 2) loop over converters
        for (int i = 0; i < specialUnitAttrConverters.size(); ++i) {                  
            batchContainsData = true;
            SpecialUnitAttrConverter conv = specialUnitAttrConverters.get(i);
            
            // write isTemplate flag
            if (conv.getIsTemplate() != null) {
                // Stored as an integer, 1 for true and 0 for false;
                // specialHandlingForUnitAttributes sets this flag only when templateFlagConversion
                // exists.
                long isTemplateIntVal = conv.getIsTemplate().booleanValue() ? 1 : 0; 
            
                insertUnitAttr.setBytes(1, conv.getUnitId());
                // Value type 0 with the flag in INT_VALUE.
                insertUnitAttr.setBytes(2, templateFlagConversion.getNewAttrNameNum());
                insertUnitAttr.setInt(3, 0);
                insertUnitAttr.setLong(4, isTemplateIntVal);
                insertUnitAttr.setNull(5, Types.VARCHAR);
                insertUnitAttr.setNull(6, Types.CLOB);
                insertUnitAttr.addBatch();
            }
            
            // write original locale
            String locale = conv.getOriginalLocale();
            // A null locale means no original language was found; such units are instead handled
            // later by handleUnitWithNoLocale.
            if (locale != null) {
                insertUnitAttr.setBytes(1, conv.getUnitId());
                // The country conversion's new number is the shared OriginalLocale number, so one
                // row holds the combined locale, with value type 9 and its length in INT_VALUE.
                insertUnitAttr.setBytes(2, originalCountryConversion.getNewAttrNameNum());
                insertUnitAttr.setInt(3, 9);
                insertUnitAttr.setLong(4, conv.getOriginalLocale().length());
                // An empty locale string is stored as NULL in STR_SHORT_VALUE with INT_VALUE 0.
                if (conv.getOriginalLocale().length()>0) {
                    insertUnitAttr.setString(5, conv.getOriginalLocale());
                } else {
                    insertUnitAttr.setNull(5, Types.VARCHAR);
                }
                insertUnitAttr.setNull(6, Types.CLOB);
                insertUnitAttr.addBatch();
            }
            
            // write last changed date and user
            if (conv.getLastChangedAt()>0) {
                // Written only for a positive timestamp: one value type 8 row for the date, then a
                // value type 4 row for the user.
                insertUnitAttr.setBytes(1, conv.getUnitId());
                insertUnitAttr.setBytes(2, lastChangedAtConversion.getNewAttrNameNum());
                insertUnitAttr.setInt(3, 8);
                insertUnitAttr.setLong(4, conv.getLastChangedAt());
                insertUnitAttr.setNull(5, Types.VARCHAR);
                insertUnitAttr.setNull(6, Types.CLOB);
                insertUnitAttr.addBatch();

                insertUnitAttr.setBytes(1, conv.getUnitId());
                insertUnitAttr.setBytes(2, lastChangedByConversion.getNewAttrNameNum());
                // An empty or null user is stored as length 0 with a NULL short value.
                insertUnitAttr.setInt(3, 4);
                String lastChangedBy = conv.getLastChangedBy();
                if (lastChangedBy != null && lastChangedBy.length() != 0) {
                    insertUnitAttr.setLong(4, lastChangedBy.length());
                    insertUnitAttr.setString(5, lastChangedBy);
                } else {
                    insertUnitAttr.setLong(4, 0);
                    insertUnitAttr.setNull(5, Types.VARCHAR);
                }
                insertUnitAttr.setNull(6, Types.CLOB);
                insertUnitAttr.addBatch();
            }
            // Flushes when i is 0, 30, 60 and so on: with 45 converters the batch runs at i=0, at
            // i=30, and once more after the loop for i=31 to 44.
            if (i % 30 == 0) {
                batchContainsData = false;
                insertUnitAttr.executeBatch();
            }
        } 
        if (batchContainsData) {
            insertUnitAttr.executeBatch();
        }
        closeStatement(insertUnitAttr);           
	}

    /**
	 * Delete the old unit attributes from the new attribute headers table and 
	 * all their value entries from the new attribute values table 
	 */
	private void deleteOldUnitAttributes(Connection conn, PcdMigrationConfig config) throws SQLException {
        
		// Collects every old attribute name number first and deletes afterwards, so the select
		// statement is closed before any delete runs; the deletes cover all IDs, not only mapped
		// ones.
		PreparedStatement selectAttrNums = null;
		PreparedStatement deleteOldUnitHeaders = null;
		PreparedStatement deleteOldUnitValues = null;	            
		ResultSet rs = null;
	    List <byte[]> oldAttrNums = new ArrayList<byte[]>();

        try {
            // Only names that produced a conversion are searched, each as a prefix, so variants
            // sharing the old name as a prefix are found as well.
            selectAttrNums = conn.prepareStatement("SELECT DISTINCT A.ATTR_NAME_NUM FROM " + config.getEpAttrHeadersNew()  + " AS A" +
                    ", " + config.getEpAttrNamesNew() + " AS N" +
                    " WHERE A.ATTR_NAME_NUM=N.ATTR_NAME_NUM AND N.ATTR_NAME LIKE ?");
            
            for (int i=0; i<unitAttrConversions.size(); ++i) {
                UnitAttributeConversion conv = unitAttrConversions.get(i);
                String oldAttrName = conv.getOldAttrName();
                selectAttrNums.setString(1, oldAttrName + "%"); // note that there might exist several old attributes,
                                                                // e.g. com.sap.portal.pcd.gl.LastChangedBy.HTML etc.
                int count = 0;
                rs = selectAttrNums.executeQuery();
                while (rs.next()) {
                    byte[] attrNameNum = rs.getBytes(1);
                    oldAttrNums.add(attrNameNum);
                    count++;
                }
                rs.close();
                rs = null;
            }
        } finally {
            closeStatement(selectAttrNums, rs);
        }
        
        try {
            // Each collected number is deleted from both the headers and the values table; a
            // number collected twice just deletes nothing the second time.
            deleteOldUnitHeaders = conn.prepareStatement("DELETE FROM " + config.getEpAttrHeadersNew() + " WHERE ATTR_NAME_NUM=?");
            deleteOldUnitValues = conn.prepareStatement("DELETE FROM " + config.getEpAttrValuesNew() + " WHERE ATTR_NAME_NUM=?");
            
            for(byte[] attrNameNum : oldAttrNums) {
                deleteOldUnitHeaders.setBytes(1,attrNameNum);
                deleteOldUnitHeaders.executeUpdate();
                deleteOldUnitValues.setBytes(1,attrNameNum);
                deleteOldUnitValues.executeUpdate();
            } 
        } finally {
            closeStatement(deleteOldUnitHeaders);
            closeStatement(deleteOldUnitValues);
        }
	}
	
	/**
	 * Derives the special attributes for each mapped unit root, writes them, and returns the units
	 * that had no original language row so their locale can be filled in afterwards.
	 */
	private List<SpecialUnitAttrConverter> specialHandlingForUnitAttributes(Connection conn, PcdMigrationConfig config) throws SQLException {
		String originalLanguage = null;
		PlLocaleCache localeCache = new PlLocaleCache();
		List<SpecialUnitAttrConverter> specialUnitAttrConverters = new ArrayList<SpecialUnitAttrConverter>();
		List<SpecialUnitAttrConverter> unitWithNoLocale = new ArrayList<SpecialUnitAttrConverter>();
		// A unit root is an object whose ID equals its SUBTREE_ROOT_ID; only IDs in the temporary
		// mapping are taken.
		PreparedStatement selectUnits = conn.prepareStatement("SELECT ID FROM " + config.getEpObjectsNew() +
															  " WHERE ID=SUBTREE_ROOT_ID" +
															  " AND ID IN (SELECT BINID FROM " + config.getEpTmpIdMapping() + ")");
		ResultSet rs = selectUnits.executeQuery();
		while (rs.next()) {
			byte[] id = rs.getBytes(1);
			specialUnitAttrConverters.add(new SpecialUnitAttrConverter(id));
		}
		closeStatement(selectUnits, rs);
		
		// Searches the whole subtree of the unit, considering only rows with DELTA_LINK_TYPE 0, so
		// the unit gets the newest change time of any object in it.
		PreparedStatement selectMaxDate = conn.prepareStatement("SELECT MAX(INT_VALUE) FROM " + 
																config.getEpAttrHeadersNew() + 
																" WHERE SUBTREE_ROOT_ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=0");
		// Finds which object carries that newest time so its LastChangedBy can be used for the
		// unit.
		PreparedStatement selectObjId = conn.prepareStatement("SELECT ID FROM " + 
															  config.getEpAttrHeadersNew() + 
															  " WHERE SUBTREE_ROOT_ID=? AND ATTR_NAME_NUM=? AND INT_VALUE=? AND DELTA_LINK_TYPE=0");

        PreparedStatement selectShortStrByIdAndAttrNum = conn.prepareStatement("SELECT STR_SHORT_VALUE FROM " + 
			  															       config.getEpAttrHeadersNew() + 
			  															       " WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=0");
		PreparedStatement selectHeaderString = 	conn.prepareStatement("SELECT VALUE_COUNT, VALUE_LENGTH, STR_SHORT_VALUE, STR_LARGE_VALUE FROM " +
				 																config.getEpAttrHeadersNew() + 
																				" WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=0");
		PreparedStatement selectValueString = 	conn.prepareStatement("SELECT VALUE_LENGTH, STR_SHORT_VALUE, STR_LARGE_VALUE FROM " +
							 										 config.getEpAttrValuesNew() + 
		 															" WHERE ID=? AND ATTR_NAME_NUM=? AND SORT_INDEX=? AND DELTA_LINK_TYPE=0");
		for (SpecialUnitAttrConverter conv : specialUnitAttrConverters) {
			// the isTemplate flag might not exist at all			
			if (templateFlagConversion != null) {
    			// The template value is read from the unit root itself, not from its subtree.
    			selectShortStrByIdAndAttrNum.setBytes(1, conv.getUnitId());				
    			selectShortStrByIdAndAttrNum.setBytes(2, templateFlagConversion.getOldAttrNameNum());
    			rs = selectShortStrByIdAndAttrNum.executeQuery();
    			if (rs.next()) {
    				// isTemplate was found, so take the value; 
    			    // even if it is 'false' we want to store the value explicitly
    			    String oldTemplateValue = rs.getString(1);
                    // Only the exact string "true" yields TRUE.
                    if (oldTemplateValue.equals("true")) {
                        // any other string, including 'foo' or 'False', will result in 'false' although that is a data error
				        conv.setIsTemplate(Boolean.TRUE);
                    } else {
				        conv.setIsTemplate(Boolean.FALSE);
                    }
    			}
                else {
                    // no isTemplate attribute at this unit
				    conv.setIsTemplate(null);     
                }
    			rs.close();
			}

			boolean originalLocaleFound = false;
			String originalCountry = null;
			
			// write original locale to wise root parents
			selectShortStrByIdAndAttrNum.setBytes(1, conv.getUnitId());				
			// Like the template flag, the locale comes from the unit root's own rows, filtered to
			// DELTA_LINK_TYPE 0.
			selectShortStrByIdAndAttrNum.setBytes(2, originalLanguageConversion.getOldAttrNameNum());
			rs = selectShortStrByIdAndAttrNum.executeQuery();
			if (rs.next()) {
				originalLocaleFound = true;
				originalLanguage = rs.getString(1);
			} else {
				conv.setOriginalLocale(null);				
			}
			rs.close();
			if (originalLanguage == null) {
				originalLanguage = "";
			}
			if (originalLocaleFound) {
				selectShortStrByIdAndAttrNum.setBytes(1, conv.getUnitId());				
				selectShortStrByIdAndAttrNum.setBytes(2, originalCountryConversion.getOldAttrNameNum());
				rs = selectShortStrByIdAndAttrNum.executeQuery();
				if (rs.next()) {
					originalCountry = rs.getString(1);
				}
				rs.close();				
				if (originalCountry == null) {
					originalCountry = "";
				}				
				Locale originalLocale = new Locale(originalLanguage, originalCountry);
				conv.setOriginalLocale(localeCache.convertLocaleToString(originalLocale));
			} else {
				// Units without an original language row get no locale row from
				// writeUnitAttributes and are collected here for the delta-link fallback.
				unitWithNoLocale.add(conv);
			}
			
			// create last changed at to wise roots
			selectMaxDate.setBytes(1, conv.getUnitId());			
			// As in the folder case, a subtree without LastChangedAt rows gives a NULL maximum,
			// read as 0.
			selectMaxDate.setBytes(2, lastChangedAtConversion.getOldAttrNameNum());
			rs = selectMaxDate.executeQuery();
			if (rs.next()) {
				long lastChangedAt = rs.getLong(1);
				rs.close();
				if (lastChangedAt>0) {
					// Example: with objects A at 100 and B at 250 in the subtree, the maximum is
					// 250, so B is selected and the unit gets 250 with B's LastChangedBy.
					selectObjId.setBytes(1, conv.getUnitId());
					selectObjId.setBytes(2, lastChangedAtConversion.getOldAttrNameNum());
					selectObjId.setLong(3, lastChangedAt);
					rs = selectObjId.executeQuery();
					// If several objects share the maximum time, the first row returned decides
					// whose user is taken.
					if (rs.next()) {
						byte[] objId = rs.getBytes(1);
						rs.close();
						selectShortStrByIdAndAttrNum.setBytes(1, objId);			
						selectShortStrByIdAndAttrNum.setBytes(2, lastChangedByConversion.getOldAttrNameNum());
						rs = selectShortStrByIdAndAttrNum.executeQuery();
						if (rs.next()) {
							String lastChangedBy = rs.getString(1);
							rs.close();
							if (lastChangedBy == null) {
								lastChangedBy = "";
							}
							conv.setLastChangedAt(lastChangedAt);
							conv.setLastChangedBy(lastChangedBy);
						} else {
							throw new PlRuntimeException("there is no LastChangedBy attribute to a LastChangedAt attribute, object id = " + PlBinaryId.byteArrayToString(objId));
						}
					} else {
						throw new PlRuntimeException("could not select object id to LastChangedAt attribute, unitId = " + PlBinaryId.byteArrayToString(conv.getUnitId()));
					}
				} else {
					conv.setLastChangedAt(0);
				}
			} else {
				throw new PlRuntimeException("there is no LastChangedAt attribute at the unit " + PlBinaryId.byteArrayToString(conv.getUnitId()));
			}
		}
		closeStatement(selectMaxDate);
		closeStatement(selectObjId);
		closeStatement(selectShortStrByIdAndAttrNum);
		closeStatement(selectHeaderString);
		closeStatement(selectValueString);
		
		// Writes the collected values for all units before the no-locale list is returned.
		writeUnitAttributes(specialUnitAttrConverters, conn, config);
		
		return unitWithNoLocale;
	}

	/**
	 * For each unit without a locale, follows delta-link targets one hop at a time until a target
	 * with a locale row is found, otherwise uses the default locale, and inserts the result as the
	 * unit's locale row.
	 */
	private void handleUnitWithNoLocale(List<SpecialUnitAttrConverter> unitWithNoLocale, Connection conn, PcdMigrationConfig config) throws SQLException {
		// Reads the target reference from the child object with the fixed delta-link target name
		// under the given parent: ATTR6 is a short key to the target name and ATTR4 is the
		// namespace passed to the digest.
		PreparedStatement statSelTarget = conn.prepareStatement(
                                                new StringBuilder()
                                                    .append("SELECT ATTR6, ATTR4 FROM ")
                                                    .append(config.getEpAttrs1New())
                                                    .append(" WHERE ID=")
                                                    .append("(SELECT ID FROM ")
                                                    .append(config.getEpObjectsNew())
                                                    .append(" WHERE PARENT_ID=?")
                                                    .append(" AND NAME='")
                                                    .append("com.sap.portal.pcd.gl.")
                                                    .append("xfs.dl.Target')")
                                                    .toString());
		// Resolves the short key from ATTR6 into the full target name string.
		PreparedStatement statSelUrl = conn.prepareStatement(
                                    "SELECT LONGSTR FROM " + config.getEpShortStrsNew() + " WHERE SHORTSTR=?");
		// Reads the locale rows already written to the unit attributes table, including those
		// inserted for earlier units in this same loop.
		PreparedStatement statSelLocale = conn.prepareStatement(
									"SELECT STR_SHORT_VALUE FROM " + config.getEpUnitAttrsNew() + " WHERE ID=? AND ATTR_NAME_NUM=?");
        PreparedStatement statInsertUnitAttr = conn.prepareStatement(
									new StringBuilder()
									.append("INSERT INTO ").append(config.getEpUnitAttrsNew())
									.append(" (ID,ATTR_NAME_NUM,ATTR_VAL_TYPE,INT_VALUE,STR_SHORT_VALUE,STR_LARGE_VALUE) ")
									.append("VALUES(?,?,?,?,?,?)")
                                    .toString());
			
		trace("processing units with no locale...");
		
        // find default locale
        String defaultLocale = new PlLocaleCache().convertLocaleToString(getUtilities().getDefaultLocale());
        trace("default locale:" + defaultLocale);

		// The default locale string is computed once before the loop and used for every unit whose
		// chain yields no locale.
		for (SpecialUnitAttrConverter conv : unitWithNoLocale) {
            String locale = null;
            byte[] id = conv.getUnitId();
			trace(1, "processing unit: " + PlBinaryId.byteArrayToString(id));

            // i is only the trace indent level, growing by one per hop along the chain.
            int i = 2;
            // Stops as soon as a locale is found or a hop finds no target; each found target id
            // becomes the next id to look up.
            while (locale == null && id != null) {
			    id = findDeltaLinkTargetId(conn, statSelTarget, statSelUrl, id);
                if (id != null) {
			        trace(i, "dl target found: " + PlBinaryId.byteArrayToString(id));
                    // A target whose locale row has a NULL short value counts as having no locale,
                    // so the search moves on to that target's own target.
                    locale = findUnitLocale(conn, statSelLocale, id);
                    if (locale != null) {
			            trace(i, "dl target locale:" + locale);
                    }
                    else { // repeat research for next dl target
			            trace(i, "dl target has no locale. continue locale search in dl chain");
                    }
                }
                else {
			        trace(i, "dl target not found");
                }
                i++;
            }
            if (locale == null) {
			    trace(2, "locale not found. creating locale unit attribute with default");
                locale = defaultLocale;
            }
            else {
			    trace(2, "creating locale unit attribute");
            }
            // Inserted right away rather than batched, so a later unit whose chain leads to this
            // one finds the locale.
            updateUnitLocale(conn, statInsertUnitAttr, conv.getUnitId(), locale);
		}
        
		closeStatement(statInsertUnitAttr);
		closeStatement(statSelLocale);
        closeStatement(statSelTarget);
        closeStatement(statSelUrl);
	}

    /**
     * Writes one locale row with value type 9 under the shared OriginalLocale name number, with
     * the locale's length in INT_VALUE.
     */
    private void updateUnitLocale(Connection conn, PreparedStatement insertUnitAttr, byte[] id, String locale) throws SQLException {
        insertUnitAttr.setBytes(1, id);
        insertUnitAttr.setBytes(2, originalCountryConversion.getNewAttrNameNum());
        insertUnitAttr.setInt(3, 9);
        insertUnitAttr.setLong(4, locale.length());
        insertUnitAttr.setString(5, locale);
        insertUnitAttr.setNull(6, Types.CLOB);
        insertUnitAttr.executeUpdate();
    }

    /**
     * Returns the first locale value of the id, or null when it has no locale row or the stored
     * value is NULL.
     */
    private String findUnitLocale(Connection conn, PreparedStatement statSelLocale, byte[] id) throws SQLException {
        statSelLocale.setBytes(1, id);
        statSelLocale.setBytes(2, originalCountryConversion.getNewAttrNameNum());
        ResultSet rs = statSelLocale.executeQuery();
        if (rs.next()) {
            return rs.getString(1);
        }
        return null;
    }
	
    /**
     * Returns null when the object has no target child, when the short key has no full name, or
     * when the name cannot be parsed; any of these ends the chain.
     */
    private byte[] findDeltaLinkTargetId(Connection conn, PreparedStatement statSelTarget, PreparedStatement statSelUrl, byte[] id) throws SQLException {
        byte[] dlTargetId = null;

        statSelTarget.setBytes(1, id);
        ResultSet rs = statSelTarget.executeQuery();
        if (rs.next()) {
            String dlTargetShort = rs.getString(1);
            int dlTargetNS = rs.getInt(2);
            
            statSelUrl.setString(1, dlTargetShort);
            rs = statSelUrl.executeQuery();
            if (rs.next()) {
                String dlTarget = rs.getString(1);
                try {
                    // The target id is the digest of the parsed name in the namespace from ATTR4,
                    // the same kind of id the unit attributes table is keyed by.
                    dlTargetId = PlBinaryId.getDigest(new PcdName(dlTarget), dlTargetNS);
                } catch (InvalidNameException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return dlTargetId;
    }
    
    /**
     * Inserts a name row only if its number is not yet present, so calling it twice with the same
     * number, as happens for the two locale names, leaves a single row.
     */
    private void insertAttrNameNumIntoNewAttrNamesTable(Connection conn, PcdMigrationConfig config,  byte[] attrNameNum, String attrName, String attrLargeName) throws SQLException {
		String select = "SELECT ATTR_NAME_NUM FROM " + config.getEpAttrNamesNew() + 
															" WHERE ATTR_NAME_NUM=?";		
		
		PreparedStatement stmtSelectAttrNamesNew = null; // checks whether the attr number already exists in the new table
		ResultSet rs = null; 		
		try {
			stmtSelectAttrNamesNew = conn.prepareStatement(select);			
			stmtSelectAttrNamesNew.setBytes(1, attrNameNum);
			rs = stmtSelectAttrNamesNew.executeQuery();
			// The existence check is by number only; an existing row is kept as it is.
			if (rs.next()) return; // attribute already exists
		} finally {
			closeStatement(stmtSelectAttrNamesNew, rs);
		}
		String insert = "INSERT INTO " + config.getEpAttrNamesNew() + 
												"(ATTR_NAME_NUM,ATTR_NAME,ATTR_LARGE_NAME) " + 
												"VALUES(?,?,?)";
		PreparedStatement stmtInsertEpAttrNamesNew = null; // inserts the converted attr names into the new table
		try {
			stmtInsertEpAttrNamesNew = conn.prepareStatement(insert);			
			stmtInsertEpAttrNamesNew.setBytes(1,attrNameNum);
			stmtInsertEpAttrNamesNew.setString(2,attrName);
			if (attrLargeName == null) {
				stmtInsertEpAttrNamesNew.setNull(3, Types.CLOB);				
			} else {
				stmtInsertEpAttrNamesNew.setString(3, attrLargeName);
			}
			stmtInsertEpAttrNamesNew.executeUpdate();
		} finally {
			closeStatement(stmtInsertEpAttrNamesNew);
		}				
	}
}

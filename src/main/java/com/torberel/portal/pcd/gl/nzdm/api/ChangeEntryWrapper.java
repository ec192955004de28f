/*
 * Holds one recorded data change: a ChangeType, a table name upper-cased at construction, a new
 * row, an optional old row and free-form processing text. Rows are RowWrapper maps from
 * upper-cased column names to ColumnWrapper cells. Each cell carries a DataType, a key flag and a
 * value, and its typed getters insist that the caller's DataType matches. Entries come from the
 * static new*Entry factories, which hand off to ChangeEntryWrapperImpl so that base validation,
 * setRow and setOldRow run in that order. The row, old row and processing text can still be
 * changed through setters afterwards, and no access is synchronized.
 */
package com.torberel.portal.pcd.gl.nzdm.api;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * <p>Title: ChangeEntryWrapper</p>
 * <p>Description: Container for recording data change events.</p>
 * 
 * <p>A ChangeEntryWrapper contains all data necessary for a recording server
 * to record a certain data change event which occurred in the portal database
 * (for use with Near Zero Downtime Migration).
 * </p>
 * 
 */
// Instances of this abstract class are not thread-safe!
public abstract class ChangeEntryWrapper
{

    /**
     * Never null, because the constructor rejects a null change type.
     */
    private final ChangeType changeType;

    /**
     * Upper-cased in the English locale. A null or empty name is rejected for every type but
     * GENERIC, and GENERIC entries from newGenericEntry carry null.
     */
    private final String     tableName;

    /**
     * The base constructor leaves this unset, so it is null until setRow runs; setRow itself
     * refuses null.
     */
    private RowWrapper       row;

    /**
     * Stays null for INSERT and DELETE, since setOldRow rejects a non-null value for those types.
     */
    private RowWrapper       oldRow;

    private String           processingInfo;

    /**
     * Overload resolution picks this version by static type for non-String arguments, so
     * changeType, a DataType and rows are checked here.
     */
    private static void checkNonNull(final Object obj, final String name)
    {
        if (obj == null)
        {
            throw new NullPointerException(name + " must not be null");
        }
    }

    /**
     * Chosen whenever the argument's static type is String, so table and column names must also be
     * non-empty; an empty value raises the same NullPointerException as null.
     */
    private static void checkNonNull(final String obj, final String name)
    {
        if ((obj == null) || (obj.length() == 0))
        {
            throw new NullPointerException(name + " must not be null and not empty!");
        }
    }

    /**
     * Holds one row's cells keyed by upper-cased column name, so each name appears once and a
     * later set for the same name replaces the earlier cell.
     */
    public static final class RowWrapper
    {

        // <UpperCaseColumnName>, <ColumnWrapper>
        private final HashMap<String, ColumnWrapper> data = new HashMap<String, ColumnWrapper>();

        // Normalizes column names by making them upper-case.
        private String normalize(final String columnName)
        {
            // Locale.ENGLISH keeps the key the same whatever the default locale is; under a
            // Turkish default, plain toUpperCase would turn "id" into "İD" rather than "ID". A
            // null name fails here with a NullPointerException.
            return columnName.toUpperCase(Locale.ENGLISH);
        }

        /**
         * Folds each column's hash as 31 * result + hash, in map iteration order; an empty row
         * hashes to 0. ColumnWrapper itself keeps Object's hashCode, so the result follows the
         * column instances, not their contents.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 0;
            for (final Iterator<ColumnWrapper> iter = iterateColumns(); iter.hasNext();)
            {
                final ColumnWrapper column = iter.next();
                result = (prime * result) + column.hashCode();
            }
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final RowWrapper other = (RowWrapper) obj;
            // Equal sizes, plus every name of this row being found in the other, make the two key
            // sets identical.
            if (this.data.size() != other.data.size())
            {
                return false;
            }
            for (final Iterator<ColumnWrapper> iter = iterateColumns(); iter.hasNext();)
            {
                final ColumnWrapper column = iter.next();
                // A name missing from the other row yields null, and equals(null) is false.
                final ColumnWrapper otherColumn = other.getColumn(column.getName());
                // ColumnWrapper itself does not override equals, so this passes only when both
                // rows hold the same column object under that name.
                if (!column.equals(otherColumn))
                {
                    return false;
                }
            }
            return true;
        }

        // Value setter methods.
        // Keep these methods in line with ColumnWrapper!

        public ColumnWrapper setColumnByte(String columnName, final byte value, final boolean isKey)
        {
            // Each setter boxes the value, builds a fresh column under the normalized name and
            // returns the column it replaced, or null. For example, setColumnInt("id", 5, true)
            // followed by setColumnInt("ID", 6, false) returns the first column and leaves only
            // the second.
            return setColumnImpl(columnName, DataType.BYTE, new Byte(value), isKey);
        }

        public ColumnWrapper setColumnShort(String columnName, final short value, final boolean isKey)
        {
            return setColumnImpl(columnName, DataType.SHORT, new Short(value), isKey);
        }

        public ColumnWrapper setColumnInt(String columnName, final int value, final boolean isKey)
        {
            return setColumnImpl(columnName, DataType.INT, new Integer(value), isKey);
        }

        public ColumnWrapper setColumnLong(String columnName, final long value, final boolean isKey)
        {
            return setColumnImpl(columnName, DataType.LONG, new Long(value), isKey);
        }

        public ColumnWrapper setColumnFloat(String columnName, final float value, final boolean isKey)
        {
            return setColumnImpl(columnName, DataType.FLOAT, new Float(value), isKey);
        }

        public ColumnWrapper setColumnDouble(String columnName, final double value, final boolean isKey)
        {
            return setColumnImpl(columnName, DataType.DOUBLE, new Double(value), isKey);
        }

        public ColumnWrapper setColumnString(String columnName, final String value, final boolean isKey)
        {
            // A null String is stored as a null value of type STRING, like setColumnNull(name,
            // DataType.STRING) except that the key flag is kept.
            return setColumnImpl(columnName, DataType.STRING, value, isKey);
        }

        public ColumnWrapper setColumnBytes(String columnName, final byte[] value, final boolean isKey)
        {
            // The array is stored as given, so later changes the caller makes to it show through
            // the column.
            return setColumnImpl(columnName, DataType.BYTES, value, isKey);
        }

        public ColumnWrapper setColumnNull(String columnName, final DataType type)
        {
            // Null cells are always stored with isKey false.
            return setColumnImpl(columnName, type, null, false);
        }

        private ColumnWrapper setColumnImpl(String columnName, final DataType type, final Object value,
                final boolean isKey)
        {
            // Normalizing first means an empty name reaches the ColumnWrapper check and fails
            // there, while a null name already fails inside normalize.
            columnName = normalize(columnName);
            final ColumnWrapper column = new ColumnWrapper(columnName, isKey, type, value);
            // HashMap.put returns the previous column for this name, and the public setters pass
            // it back.
            return this.data.put(columnName, column);
        }

        public ColumnWrapper setColumn(final ColumnWrapper column)
        {
            // The column's own name is used unchanged, so getColumn, which upper-cases its
            // argument, finds this column only if the name is already upper case.
            return this.data.put(column.getName(), column);
        }

        // This method also takes care of normalizing the column names.
        public ColumnWrapper getColumn(String columnName)
        {
            // Returns null when no column has this name; a null name throws from normalize.
            columnName = normalize(columnName);
            return this.data.get(columnName);
        }

        public Iterator<ColumnWrapper> iterateColumns()
        {
            // The iterator reads the live map in HashMap order, which is unspecified; removing
            // through it removes the column from the row.
            return this.data.values().iterator();
        }

        @Override
        public String toString()
        {
            // Lists one column per line via ColumnWrapper.toString, in the same unspecified order.
            final StringBuffer sb = new StringBuffer();
            final Iterator<ColumnWrapper> iter = this.data.values().iterator();
            while (iter.hasNext())
            {
                final ColumnWrapper column = iter.next();
                sb.append(column).append('\n');
            }
            return sb.toString();
        }

    }

    // Instances of this class are essentially immutable (except for the value,
    // which can be set after creation time).
    // Therefore we do not need to use RowWrapper.setColumn for overriding
    // an existing column.
    // All fields should be final and updating the value is allowed only
    // internally until the object is registered outside of the package scope.
    public static class ColumnWrapper
    {

        private final String   name;
        private final boolean  isKey;
        private final DataType type;
        /**
         * When this is null, the primitive getters return zero, so isValueNull is the only way to
         * tell a null value from 0.
         */
        private Object         value;                   // NOTE that this is
                                                         // NOT final!

        protected ColumnWrapper(final String name, final boolean isKey, final DataType type, final Object value)
        {
            // The name goes through the String overload and so must be non-empty; the type goes
            // through the Object overload.
            checkNonNull(name, "name");
            checkNonNull(type, "type");

            this.name = name;
            this.isKey = isKey;
            this.type = type;
            this.value = value;
        }

        // This method is only for internal use by other classes in this package.
        protected void internalSetValue(final Object value)
        {
            // Nothing ties the new value to the column's DataType, so a mismatched object surfaces
            // later as a ClassCastException in the typed getter.
            this.value = value;
        }

        // This method is only for internal use by other classes in this package.
        protected Object internalGetValue()
        {
            return this.value;
        }

        // Value getter methods.
        public final String getName()
        {
            return this.name;
        }

        public final DataType getType()
        {
            return this.type;
        }

        // Keep these methods in line with RowWrapper!

        public final byte getValueByte()
        {
            final Object obj = getValueImpl(DataType.BYTE);
            // The DataType check runs before the null test, so reading a null INT column with
            // getValueByte still throws IllegalStateException rather than returning 0.
            return (obj == null) ? (byte) 0 : ((Byte) obj).byteValue();
        }

        public final short getValueShort()
        {
            final Object obj = getValueImpl(DataType.SHORT);
            return (obj == null) ? (short) 0 : ((Short) obj).shortValue();
        }

        public final int getValueInt()
        {
            final Object obj = getValueImpl(DataType.INT);
            return (obj == null) ? 0 : ((Integer) obj).intValue();
        }

        public final long getValueLong()
        {
            final Object obj = getValueImpl(DataType.LONG);
            return (obj == null) ? 0 : ((Long) obj).longValue();
        }

        public final float getValueFloat()
        {
            final Object obj = getValueImpl(DataType.FLOAT);
            return (obj == null) ? 0.0f : ((Float) obj).floatValue();
        }

        public final double getValueDouble()
        {
            final Object obj = getValueImpl(DataType.DOUBLE);
            return (obj == null) ? 0.0 : ((Double) obj).doubleValue();
        }

        // Note: don't use java.util.Date here!
        public final Date getValueDate()
        {
            // The object getters return null for a null value instead of a default.
            return (Date) getValueImpl(DataType.DATE);
        }

        public final Time getValueTime()
        {
            return (Time) getValueImpl(DataType.TIME);
        }

        public final Timestamp getValueTimestamp()
        {
            return (Timestamp) getValueImpl(DataType.TIMESTAMP);
        }

        public final String getValueString()
        {
            return (String) getValueImpl(DataType.STRING);
        }

        public final byte[] getValueBytes()
        {
            return (byte[]) getValueImpl(DataType.BYTES);
        }

        private Object getValueImpl(final DataType type)
        {
            // DataType compares by identity, so the caller's constant must be the column's own.
            // For an INT column, getValueLong fails with "Caller type long differs from column
            // type int."
            if (!this.type.equals(type))
            {
                throw new IllegalStateException(MessageFormat.format(
                        "Caller type {0} differs from column type {1}.", type, this.type));
            }
            return this.value;
        }

        public final boolean isValueNull()
        {
            // Needed because the primitive getters map null to 0, which makes a null numeric value
            // look like a stored zero.
            return (this.value == null);
        }

        public final boolean isKey()
        {
            return this.isKey;
        }

        @Override
        public String toString()
        {
            final StringBuffer sb = new StringBuffer();
            sb.append(this.name);
            // With the key flag set, column ID holding int 5 prints as "ID (key)  : int = 5", with
            // two spaces before the colon.
            if (this.isKey)
                sb.append(" (key) ");
            sb.append(" : ").append(this.type).append(" = ").append(this.value);
            return sb.toString();
        }

    }

    /* Constructor methods. */

    public static ChangeEntryWrapper newInsertEntry(final String tableName, final RowWrapper row)
    {
        // The factories return the package-private ChangeEntryWrapperImpl. The table name must be
        // non-empty and the row non-null, or a NullPointerException follows.
        return ChangeEntryWrapperImpl.newInsertEntry(tableName, row);

    }

    public static ChangeEntryWrapper newUpdateEntry(final String tableName, final RowWrapper row,
            final RowWrapper oldRow)
    {
        // The old row may be null, because setOldRow accepts null for every change type.
        return ChangeEntryWrapperImpl.newUpdateEntry(tableName, row, oldRow);
    }

    public static ChangeEntryWrapper newDeleteEntry(final String tableName, final RowWrapper row)
    {
        return ChangeEntryWrapperImpl.newDeleteEntry(tableName, row);
    }

    public static ChangeEntryWrapper newGenericEntry(final RowWrapper row, final String processingInfo)
    {
        // No table name is passed, which the constructor allows only for GENERIC.
        return ChangeEntryWrapperImpl.newGenericEntry(row, processingInfo);
    }

    protected ChangeEntryWrapper(final ChangeType changeType, final String tableName, final String processingInfo)
    {
        checkNonNull(changeType, "changeType");
        // ChangeType.equals is identity, so this compares against the shared constant.
        if (!changeType.equals(ChangeType.GENERIC))
        {
            checkNonNull(tableName, "tableName");
        }

        this.changeType = changeType;
        // For example, "users" is stored as "USERS"; the null check covers GENERIC entries that
        // have no table.
        this.tableName = ((tableName == null) ? null : tableName.toUpperCase(Locale.ENGLISH));
        this.processingInfo = processingInfo;

    }

    /* Getter and setter methods. */

    public final ChangeType getChangeType()
    {
        return this.changeType;
    }

    public final String getTableName()
    {
        return this.tableName;
    }

    public final RowWrapper getRow()
    {
        return this.row;
    }

    public final void setRow(final RowWrapper row)
    {
        // A null row is refused with a NullPointerException, so an entry that has passed setRow
        // always has a row.
        checkNonNull(row, "row");
        this.row = row;
    }

    public final RowWrapper getOldRow()
    {
        return this.oldRow;
    }

    public final void setOldRow(final RowWrapper oldRow)
    {

        // Null always passes, so an old row can be cleared; a non-null old row on an INSERT or
        // DELETE entry throws IllegalArgumentException.
        if ((oldRow != null) && (ChangeType.INSERT.equals(this.changeType) || ChangeType.DELETE.equals(this.changeType)))
        {

            throw new IllegalArgumentException("An old row may only be specified" + " for update or generic operations.");
        }

        this.oldRow = oldRow;
    }

    public final String getProcessingInfo()
    {
        return this.processingInfo;
    }

    public final void setProcessingInfo(final String processingInfo)
    {
        // Any value is accepted, null included.
        this.processingInfo = processingInfo;
    }

    @Override
    public String toString()
    {
        // Lists the change type name, the table name when present and the row, then the old row
        // and processing text when present, separated by blank lines. A row that was never set
        // prints as null.
        final StringBuilder sb = new StringBuilder();
        sb.append(this.changeType);
        if (this.tableName != null)
        {
            sb.append('\n').append(this.tableName);
        }
        sb.append('\n').append('\n').append("Row data:\n").append(this.row);
        if (this.oldRow != null)
        {
            sb.append("\n\n\nOld row data:\n").append(this.oldRow);
        }
        if (this.processingInfo != null)
        {
            sb.append("\n\n").append(this.processingInfo);
        }
        return sb.toString();
    }

}

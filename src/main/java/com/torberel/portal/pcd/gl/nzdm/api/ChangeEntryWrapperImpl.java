/*
 * Concrete package-private entry type behind ChangeEntryWrapper's factories. Each factory pairs
 * one ChangeType with the arguments that type allows and calls the private constructor, which
 * validates through the base constructor, then calls setRow, then setOldRow.
 */
package com.torberel.portal.pcd.gl.nzdm.api;

/**
 * Package-local implementation of ChangeEntryWrapper.
 */
final class ChangeEntryWrapperImpl extends ChangeEntryWrapper
{

    public static ChangeEntryWrapperImpl newInsertEntry(final String tableName, final RowWrapper row)
    {
        return new ChangeEntryWrapperImpl(ChangeType.INSERT, tableName, row, null, null);
    }

    public static ChangeEntryWrapperImpl newUpdateEntry(final String tableName, final RowWrapper row,
            final RowWrapper oldRow)
    {
        return new ChangeEntryWrapperImpl(ChangeType.UPDATE, tableName, row, oldRow, null);
    }

    public static ChangeEntryWrapperImpl newDeleteEntry(final String tableName, final RowWrapper row)
    {
        return new ChangeEntryWrapperImpl(ChangeType.DELETE, tableName, row, null, null);
    }

    public static ChangeEntryWrapperImpl newGenericEntry(final RowWrapper row, final String processingInfo)
    {
        // The null table name is accepted only because the type is GENERIC.
        return new ChangeEntryWrapperImpl(ChangeType.GENERIC, null, row, null, processingInfo);
    }

    private ChangeEntryWrapperImpl(final ChangeType changeType, final String tableName, final RowWrapper row,
            final RowWrapper oldRow, final String processingInfo)
    {
        // Base validation runs first; then setRow rejects a null row and setOldRow rejects an old
        // row for INSERT or DELETE.
        this(changeType, tableName, processingInfo);
        setRow(row);
        setOldRow(oldRow);
    }

    public ChangeEntryWrapperImpl(final ChangeType changeType, final String tableName, final String processingInfo)
    {
        // Leaves the row null until setRow is called.
        super(changeType, tableName, processingInfo);
    }

    @Override
    public String toString()
    {
        // Adds two trailing newlines after the base text.
        return new StringBuilder().append(super.toString()).append('\n').append('\n').toString();
    }

}

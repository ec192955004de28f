package com.torberel.portal.navigation.tabset;

/**
 * This enum includes actions that can be executed on the tabset administrative
 *
 * <p>
 * Actions: 
 * <pre>
 * - READ is allowed to access tabsets and read them
 * - WRITE is allowed to create new, to edit and to copy tabsets
 * - DELETE is allowed to remove tabsets
 * </pre>
 * </p>
 */
public enum TabsetAdministrativeActions {
    /**
     * The order of constants fixes their ordinal values and the iteration order of values().
     */
    READ,
    WRITE,
    DELETE
};

package com.torberel.portal.security.usermanagement;

/**
 * <p/>
 * Thrown when the search result size exceeded some predefined limit
 */
public class SearchResultSizeLimitExceededException extends UserManagementException {

    /**
     * Default constructor
     */
    public SearchResultSizeLimitExceededException() {
        // Leaves the message null. A catch of UserManagementException also takes this one, so
        // catch it first to handle the limit on its own.
        super();
    }

    /**
     * Constructor with message
     * <p/>
     * @param err - error message
     */
    public SearchResultSizeLimitExceededException(String err) {
        super(err);
    }
}

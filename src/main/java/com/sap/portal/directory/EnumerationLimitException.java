package com.sap.portal.directory;

import javax.naming.NamingException;

/**
 * Exception thrown when the enumeration limit of {@link IExtendedList} is
 * reached.
 */
public class EnumerationLimitException extends NamingException
{
    /**
     * Index of the last element which was not accessible.
     */
    private int lastElementIndex;

    /**
     * Create a new EnumerationLimitException.
     */
    public EnumerationLimitException()
    {
        // Leaves the last element index at 0, so getLastIndex cannot tell this case from a limit
        // reached at index 0.
        super();
    }

    /**
     * Create a new EnumerationLimitException with explanation.
     * 
     * @param explanation
     *            explanation of the exception
     */
    public EnumerationLimitException(String explanation)
    {
        super(explanation);
    }

    /**
     * Create a new EnumerationLimitException with explanation and root cause.
     * 
     * @param explanation
     *            explanation of the exception
     * @param rootCause
     *            root cause of the exception
     */
    public EnumerationLimitException(String explanation, Exception rootCause)
    {
        super(explanation);
        // The root cause goes through setRootCause, which NamingException uses to report and chain
        // the underlying failure.
        setRootCause(rootCause);
    }

    /**
     * Create a new EnumerationLimitException with explanation, root cause and
     * last element index.
     * 
     * @param explanation
     *            explanation of the exception
     * @param rootCause
     *            root cause of the exception
     * @param lastElementIndex
     *            last element index before exception
     */
    public EnumerationLimitException(String explanation, Exception rootCause,
            int lastElementIndex)
    {
        super(explanation);
        setRootCause(rootCause);
        // This is the only constructor that sets the index; all others leave it at 0.
        this.lastElementIndex = lastElementIndex;
    }

    /**
     * Create a new EnumerationLimitException from a root cause, taking over
     * its message.
     * 
     * @param rootCause
     *            root cause of the exception
     */
    public EnumerationLimitException(Exception rootCause)
    {
        // Calls getMessage on the root cause, so a null cause throws NullPointerException before
        // the exception is built.
        super(rootCause.getMessage());
        setRootCause(rootCause);
    }

    /**
     * Return the last element index before the exception was thrown.
     * 
     * @return last element index
     */
    public int getLastIndex()
    {
        // Returns 0 unless the three-argument constructor with an index was used.
        return lastElementIndex;
    }
}

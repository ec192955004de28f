package com.torberel.portal.transport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *TransportException with details regarding import sequences.
 */
public class ImportSequenceException extends TransportException {
    /**
     * Fixed at 0; the detail map is transient and is not part of the serialized form.
     */
    private final static long serialVersionUID = 0L;

    /**
     * Some details regarding the sequence that caused the error.
     */
    public static class Item {
        /**
         * Never null; the constructor rejects null, which keeps it usable as a map key.
         */
        private String objectUrl;
        private String message;
        private Throwable errorCause;

        /**
         * Constructor.
         * @param aObjectUrl Name of the object: must not be null.
         */
        public Item( String aObjectUrl ) {
            // Checked first because every other constructor delegates here.
            if ( aObjectUrl == null ) {
                throw new IllegalArgumentException( "ImportSequenceException.Item.<init>: ObjectUrl must not be null." );
            }

            objectUrl = aObjectUrl;
        }

        /**
         * Constructor.
         * @param aObjectUrl Name of the object: must not be null.
         * @param aMessage Message for the exception.
         */
        public Item( String aObjectUrl, String aMessage ) {
            // Goes through the one-argument constructor so the null check always applies.
            this( aObjectUrl );
            message = aMessage;
        }

        /**
         * Constructor.
         * @param aObjectUrl Name of the object: must not be null.
         * @param aErrorCause The Throwable that caused the importException.
         */
        public Item( String aObjectUrl, Throwable aErrorCause ) {
            this( aObjectUrl );
            errorCause = aErrorCause;
        }

        /**
         * Get the Throwable that caused the importException.
         * @return The Throwable that caused the importException.
         */
        public Throwable getErrorCause() {
            return errorCause;
        }
        /**
         * Get the message for this detail item.
         * @return The message for this detail item.
         */
        public String getMessage() {
            return message;
        }
        /**
         * Get the objectUrl for this detail item.
         * @return The objectUrl.
         */
        public String getObjectUrl() {
            return objectUrl;
        }
        /**
         * Set the new errorCause for this Throwable that caused the importException.
         * @param aErrorCause The new errorCause for this detail item.
         */
        public void setErrorCause( Throwable aErrorCause ) {
            errorCause = aErrorCause;
        }
        /**
         * Set the new message for this detail item.
         * @param aMessage The new message for this detail item.
         */
        public void setMessage( String aMessage ) {
            message = aMessage;
        }
    }

    /**
     * Keyed by object URL; transient, so after deserialization it is null and every item method
     * would throw NullPointerException.
     */
    private transient Map<String, Item> itemMap = new HashMap<String, Item>();

    /**
     * Constructor
     */
    public ImportSequenceException() {
    }

    /**
     * Constructor
     */
    public ImportSequenceException(String aMessage) {
        super(aMessage);
    }

    /**
     * Constructor
     */
    public ImportSequenceException( Throwable aRootCause) {
        super(aRootCause);
    }

    /**
     * Constructor
     */
    public ImportSequenceException(String aMessage, Throwable aRootCause) {
        super(aMessage, aRootCause);
    }

    /**
     * Adding this detail item concerning the import exception.
     * A detail item is recognized by the objectUrl.
     */
    public void addDetailItem( Item aDetailItem ) {
        // A second item with the same object URL replaces the first.
        itemMap.put( aDetailItem.getObjectUrl(), aDetailItem );
    }

    /**
     * Getting the iterator with all detailItems as entry.
     * @return null if the iterator is empty(none item added)
     */
    public Iterator<Map.Entry<String, Item>> getItemIterator() {
        // Returns null rather than an empty iterator, so callers must test for null before
        // iterating.
        if ( itemMap.isEmpty() ) {
            return null;
        }
        // Iteration order follows HashMap and is not the order items were added.
        return itemMap.entrySet().iterator();
    }

    /**
     * Getting the detailItem for the objectUrl.
     * @param aObjectUrl to find the item.
     * @return The item or null.
     */
    public Item getDetailItem( String aObjectUrl ) {
        // Null when no item was added for this URL.
        return itemMap.get( aObjectUrl );
    }
}

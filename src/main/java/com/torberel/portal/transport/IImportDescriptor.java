package com.torberel.portal.transport;

/**
 * Class defining the import descriptor. An import descriptor is a kind of definition of the object being imported.
 */
public interface IImportDescriptor extends IObjectDescriptor {
    /**
     * Method getting overwrite mode.
     * @return The required overwrite mode.
     */
    public OverwriteMode getOverwriteMode();

    /**
     * Class defining the modes for overwrite.
     */
    public class OverwriteMode {
        /**
         * Shared counter numbering the constants in declaration order; it must stay above them, or
         * they would all get 0.
         */
        private static byte count = 0;

        /** Mode defining that the objects will be overwritten without check.*/
        public static final OverwriteMode FORCE = new OverwriteMode(count++);
        /** Mode defining that objects must not be overwritten if they already exists.*/
        public static final OverwriteMode NO_OVERWRITE = new OverwriteMode(count++);
        /** Mode defining that objects must be overwritten if they already exists but only newer versions are
         * overwritten.
         */
        public static final OverwriteMode UPDATE = new OverwriteMode(count++);

        /**
         * The only state; equality and hash code rest on it alone.
         */
        private byte type;

        private OverwriteMode() {
        }

        private OverwriteMode(byte aType) {
            type = aType;
        }

        /**
         * @return <b>true</b> if this object is equal to the parameter object else <b>false</b>.
         */
        public boolean equals(Object aObject) {
            // instanceof already fails for null, so the null test never decides the result.
            if (!(aObject instanceof OverwriteMode) || aObject == null) {
                return false;
            }
            return type == ((OverwriteMode)aObject).type;
        }
        /**
         * @return A integer describing object.
         */
        public int hashCode() {
            // Gives 0, 1 or 2 for the declared modes, matching equals.
            return type;
        }

        /**
         * @return A readable form for this Object.
         */
        public String toString() {
            if (FORCE.equals(this)) {
                return "FORCE";
            }
            if (UPDATE.equals(this)) {
                return "UPDATE";
            }
            if (NO_OVERWRITE.equals(this)) {
                return "NO_OVERWRITE";
            }
            // Only reached for an instance whose type matches none of the declared constants.
            return "UNDEFINED";
        }

        /**
         * Method for getting a <code>OverwriteMode</code> instance from a <code>OverwriteMode</code> description string.
         * @param aOverwriteMode String with overwrite mode.
         * @return The correct instance of the class or <b>null</b>.
         */
        public static OverwriteMode getOverwriteModeByString(String aOverwriteMode) {
            // Case is ignored; TRUE maps to FORCE, FALSE to NO_OVERWRITE, and the ITransport
            // VAL_OVERWRITE constants are accepted as well.
            if ("FORCE".equalsIgnoreCase(aOverwriteMode) || "TRUE".equalsIgnoreCase(aOverwriteMode)
                || ITransport.VAL_OVERWRITE_ALL.equalsIgnoreCase(aOverwriteMode)) {
                return OverwriteMode.FORCE;
            } else if ("UPDATE".equalsIgnoreCase(aOverwriteMode) ||
                ITransport.VAL_OVERWRITE_UPDATE.equalsIgnoreCase(aOverwriteMode)) {
                return OverwriteMode.UPDATE;
            } else if ("NO_OVERWRITE".equalsIgnoreCase(aOverwriteMode) || "FALSE".equalsIgnoreCase(aOverwriteMode)
                || ITransport.VAL_OVERWRITE_NONE.equalsIgnoreCase(aOverwriteMode)) {
                return OverwriteMode.NO_OVERWRITE;
            }
            // Returns null for null or unknown text, so callers must pick a default themselves.
            return null;
        }
    }
}

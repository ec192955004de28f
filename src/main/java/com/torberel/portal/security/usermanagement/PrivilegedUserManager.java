package com.torberel.portal.security.usermanagement;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Knows which certificate identities may log in as other users. Each identity is configured as
 * privilegeduser.N.subject, privilegeduser.N.issuer and privilegeduser.N.users (a comma-separated
 * list of the users it may act as, or "*" for all), for N = 1, 2, ...
 */
class PrivilegedUserManager {
    /**
     * Parallel to _users: index i in both vectors belongs to the same configured identity.
     */
    private final Vector _identities = new Vector();
    private final Vector _users = new Vector();

    PrivilegedUserManager(Properties props) {
        // Numbering must be contiguous from 1. The first N without a subject ends the scan, so
        // later entries are ignored. A missing issuer or users list defaults to empty.
        for (int n = 1; props.getProperty("privilegeduser." + n + ".subject") != null; n++) {
            _identities.add(new Identity(props.getProperty("privilegeduser." + n + ".subject"),
                props.getProperty("privilegeduser." + n + ".issuer", "")));
            _users.add(props.getProperty("privilegeduser." + n + ".users", ""));
        }
    }

    /**
     * Whether the identity may act as the user.
     */
    boolean checkPrivileged(Identity identity, String userToImpersonate) {
        if (userToImpersonate == null) {
            return false;
        }
        for (int i = 0; i < _identities.size(); i++) {
            // Every entry equal to the identity is checked, so one identity's users may be spread
            // over several entries.
            if (_identities.get(i).equals(identity)) {
                StringTokenizer st = new StringTokenizer((String) _users.get(i), ",");
                while (st.hasMoreTokens()) {
                    String user = st.nextToken().trim();
                    // User names match ignoring case. "*" matches any user, but a null user was
                    // already refused above.
                    if (user.equals("*") || user.equalsIgnoreCase(userToImpersonate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Knows the service users: technical users that no repository holds, listed comma-separated in the
 * property "service_users" of usermanagement.properties.
 */
public class ServiceUserFactory {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "ServiceUserFactory");
    private static Set _serviceUsers = null;

    /**
     * @return the IDs of the service users, in lower case
     */
    public static synchronized Set getServiceUsers() {
        // The set is built once and then cached for the life of the class, so later changes to the
        // property are not seen.
        if (_serviceUsers == null) {
            Set users = new HashSet();
            try {
                String list = Parameters.getProperties().getProperty("service_users");
                if (list != null) {
                    StringTokenizer st = new StringTokenizer(list, ",");
                    while (st.hasMoreTokens()) {
                        // Tokens are trimmed and lower-cased, so " Admin" in the list matches
                        // "admin". A blank entry between commas adds an empty string.
                        users.add(st.nextToken().trim().toLowerCase());
                    }
                }
            } catch (IOException e) {
                logger.log("IOException: could not read service_users", Logger.MSG_WARN);
            }
            // After a read failure the empty set is cached as well, so from then on no ID counts
            // as a service user.
            _serviceUsers = Collections.unmodifiableSet(users);
        }
        return _serviceUsers;
    }

    /**
     * Whether the ID, compared ignoring case, is a service user's.
     */
    public static boolean isServiceUser(String uid) {
        return uid != null && getServiceUsers().contains(uid.toLowerCase());
    }
}

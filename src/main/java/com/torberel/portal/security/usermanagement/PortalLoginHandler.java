package com.torberel.portal.security.usermanagement;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The portal login of the user management: checks a user's password with the repositories and
 * keeps the logged-in user's ID in the HTTP session. Logon tickets are not issued here. Also holds
 * the user cache and the settings it was initialized with.
 */
public class PortalLoginHandler implements IPortalLogin {
    /** The request name of the user management's monitor entries. */
    public static final String JARM_PREFIX = "EP:UM";

    /** The cookie that carries a logon ticket. */
    public static final String TICKET_COOKIE = "MYSAPSSO2";

    /** The session attribute that holds the ID of the logged-in user. */
    static final String SESSION_USER = "com.torberel.portal.security.usermanagement.user";

    private static final Logger logger = new Logger(Logger.MSG_WARN, "PortalLoginHandler");
    private static PortalLoginHandler _instance = null;

    private final Properties _properties;
    private final UMCache _userCache = new UMCache(logger);

    private PortalLoginHandler(Properties properties) {
        _properties = properties;
    }

    /**
     * Replaces any existing instance, along with its user cache. Callers that already hold the
     * previous instance keep using it.
     */
    public static synchronized void init(Properties properties) {
        _instance = new PortalLoginHandler(properties);
    }

    /**
     * Without a prior init, the handler gets empty properties. A later init still replaces it.
     */
    public static synchronized PortalLoginHandler getInstance() {
        if (_instance == null) {
            _instance = new PortalLoginHandler(new Properties());
        }
        return _instance;
    }

    public UMCache getUserCache() {
        return _userCache;
    }

    /**
     * @return the logon ticket the request carries, or null
     */
    public static String getTicket(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // getCookies gives null when the request has no cookies. If several ticket cookies are
        // sent, the first one wins.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (TICKET_COOKIE.equals(cookies[i].getName())) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    public static String base64Encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Logs in the user named by j_username when a repository accepts j_password for it.
     *
     * @throws UserManagementException if no repository accepts the password
     */
    public IUser login(HttpServletRequest request, HttpServletResponse response, String authScheme)
        throws UserManagementException {
        String login = request.getParameter("j_username");
        String password = request.getParameter("j_password");
        // A missing parameter fails before any repository is consulted.
        if (login == null || password == null) {
            throw new UserManagementException("User and password are required");
        }
        UserPersistenceManager upm = UserPersistenceManager.getInstance();
        Iterator it = upm.getPersistenceAdapters();
        // Repositories are tried in iteration order and the first that accepts the password wins.
        // A null iterator means no repository, so the logon fails.
        while (it != null && it.hasNext()) {
            IUserPersistence adapter = (IUserPersistence) it.next();
            if (upm.checkCredentials(adapter.getDataSourceId(), login, password)) {
                WPUserFactory factory = (WPUserFactory) UMFactory.getInstance().getDefaultFactory();
                // the cached user keeps the flag, so the users handed out from now on are
                // authenticated
                factory.getUserInternal(login).setAuthenticated(true);
                IUser user = factory.getUser(login);
                // Any session from before the logon is invalidated and a new one is created, so
                // the logged-in user is never stored in a session that existed before
                // authentication.
                HttpSession oldSession = request.getSession(false);
                if (oldSession != null) {
                    oldSession.invalidate();
                }
                // Only the ID is stored; getLoggedInUser loads the user again from it on each
                // call.
                request.getSession(true).setAttribute(SESSION_USER, user.getId());
                logger.log("user " + login + " logged in", Logger.MSG_INFO, "login");
                return user;
            }
        }
        throw new UserManagementException("Logon of " + login + " failed");
    }

    /**
     * @return the user logged in in the request's session, or null
     */
    public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response, String authScheme) {
        // false keeps this lookup from creating a session for anonymous requests.
        HttpSession session = request.getSession(false);
        String userId = session == null ? null : (String) session.getAttribute(SESSION_USER);
        if (userId == null) {
            return null;
        }
        try {
            return UMFactory.getInstance().getDefaultFactory().getUser(userId);
        } catch (UserManagementException e) {
            logger.log("logged-in user " + userId + " not found: " + e, Logger.MSG_ERR, "getLoggedInUser");
            return null;
        }
    }
}

package com.torberel.portal.security.usermanagement;

/* synthetic class */
class UserPersistenceJNDI$1
{
}

/*
 * Checks that a service-user connection to the tenant opens, closing it at once. It returns true
 * or throws what the connection raised, so false never comes back.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.perforce.connection.ConnectionSession;

public class PerforceAuthStatus
{
    public static boolean ok(Tenant tenant) throws P4JavaException, HSException
    {
        ConnectionSession.getServiceConnection(tenant).close();
        return true;
    }
}

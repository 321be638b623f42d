/*
 * Checks that the tenant's P4PORT answers by opening a connection built from the port alone and
 * closing it. Success returns true and failure throws, so false never comes back.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.perforce.connection.CloseableConnection;

public class PerforceStatus
{
    public static boolean ok(Tenant tenant) throws P4JavaException, HSException
    {
        new CloseableConnection(tenant.getP4Port(), null).close();
        return true;
    }
}

package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;

import java.util.List;

/**
 * This class serves mainly as a home for shared methods that sub-classes can utilize
 */
public abstract class AbstractController
{
    /**
     * Retrieves a permissions filter based on the connection.  The permission filter is then used to attach a
     * permission filter to an elastic search.
     *
     * @param ctx Context
     * @return A permission filter bases on the permission entry
     * @throws P4JavaException Caused by server exchange
     */
    public static ElasticPermissionFilter getPermissions(Context ctx) throws P4JavaException, HSException
    {
        // With permissions off, no Perforce connection is opened and the filter is built from null
        // instead of protection entries.
        if ( !SystemConfigurations.service().getPermissionRequired())
        {
            return new ElasticPermissionFilter(null);
        }

        // Try-with-resources closes the connection even when the protections call throws.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx))
        {
            GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
            // The caller's IP is passed as the host, so host-restricted protection lines apply to
            // the client's address.
            opts.setHostName(ctx.ip());

            // A null file list does not narrow the entries to particular paths.
            List<IProtectionEntry> permissions = p4.getProtectionEntries(null, opts);
            return new ElasticPermissionFilter(permissions);
        }
    }
}

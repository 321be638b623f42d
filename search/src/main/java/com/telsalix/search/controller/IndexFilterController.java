/*
 * Saves a tenant's index filter or content-type filter by delegating to that tenant's
 * TenantConfiguration. That class writes the Perforce key and refreshes its cache.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.FilterTypesModel;
import com.telsalix.search.model.IndexFilterModel;

import java.io.IOException;

public class IndexFilterController
{
    public static void saveIndexFilter(Tenant tenant, IndexFilterModel filter) throws IOException, HSException, P4JavaException
    {
        // Creates the TenantConfiguration on first use for this Tenant instance.
        SystemConfigurations.tenant(tenant).setIndexFilter(filter);
    }

    public static void saveTypeFilter(Tenant tenant, FilterTypesModel filter) throws IOException, HSException, P4JavaException
    {
        SystemConfigurations.tenant(tenant).setTypeFilter(filter);
    }
}

/*
 * Process-wide holder of settings. load builds the service configuration and the tenant list from
 * one Properties object, and must run before the getters return anything but null. tenant() lazily
 * creates one TenantConfiguration per Tenant.
 */
package com.telsalix.search.configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SystemConfigurations
{
    private static ServiceConfiguration service;
    private static List<Tenant> tenants;
    private static final Map<Tenant, TenantConfiguration> TENANTS = new ConcurrentHashMap<>();

    public static void load(Properties props)
    {
        service = new ServiceConfiguration(props);
        // The tenants key is a comma-separated id list, each id trimmed. For example, "a, b" gives
        // tenants a and b, and an unset key gives one tenant, default.
        tenants = Arrays.stream(props.getProperty("tenants", "default").split(","))
            .map(id -> new Tenant(id.trim(), props)).toList();
    }

    public static ServiceConfiguration service() { return service; }

    public static List<Tenant> getTenantList() { return tenants; }

    public static TenantConfiguration tenant(Tenant tenant)
    {
        // Tenant keeps Object's equals and hashCode, so there is one entry per Tenant instance,
        // created on first call and shared afterwards.
        return TENANTS.computeIfAbsent(tenant, TenantConfiguration::new);
    }
}

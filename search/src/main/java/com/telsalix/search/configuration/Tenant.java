package com.telsalix.search.configuration;

import java.util.Properties;

/**
 * One Perforce server served by this service; its settings are the keys prefixed by its id.
 */
public class Tenant
{
    private final String tenantID;
    private final Properties props;

    public Tenant(String tenantID, Properties props)
    {
        this.tenantID = tenantID;
        this.props = props;
    }

    public String getTenantID() { return tenantID; }

    public String getP4Port() { return get("p4port"); }

    public String getServiceUser() { return get("service.user"); }

    public String getServicePassword() { return get("service.password"); }

    public String getIndexUser() { return get("index.user"); }

    public String getIndexPassword() { return get("index.password"); }

    private String get(String key) { return props.getProperty(tenantID + "." + key); }
}

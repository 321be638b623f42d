/*
 * Typed getters over the service-wide properties, read afresh on each call rather than cached.
 */
package com.telsalix.search.configuration;

import java.util.Properties;

public class ServiceConfiguration
{
    private final Properties props;

    public ServiceConfiguration(Properties props)
    {
        this.props = props;
    }

    /**
     * Defaults to 1601. A non-numeric value throws NumberFormatException on every call.
     */
    public int getPort() { return Integer.parseInt(props.getProperty("service.port", "1601")); }

    /**
     * An unset key, or any text other than "true" in any case, gives false.
     */
    public boolean getPermissionRequired() { return Boolean.parseBoolean(props.getProperty("permission.required")); }

    /**
     * Defaults to 5000. Parsed with Long.parseLong, so a non-numeric value throws.
     */
    public long getSetupRetryInterval() { return Long.parseLong(props.getProperty("setup.retry.interval", "5000")); }

    /**
     * Unlike the getters below, this one is not trimmed, and an unset key gives null.
     */
    public String getElasticUrl() { return props.getProperty("elastic.url"); }

    public String getElasticUser() { return get("elastic.user"); }

    public String getElasticPassword() { return get("elastic.password"); }

    public String getXAuthToken() { return get("xauth.token"); }

    public String getRenderUrl() { return get("render.url"); }

    /**
     * A blank value counts as unset.
     */
    private String get(String key)
    {
        String value = props.getProperty(key, "").trim();
        return value.isEmpty() ? null : value;
    }
}

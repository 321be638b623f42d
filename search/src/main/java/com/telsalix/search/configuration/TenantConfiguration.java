/*
 * Caches a tenant's search.* Perforce keys in memory and converts them to and from JSON with
 * Jackson. upgrade fills the cache from 'keys -e search.*' and writes a default for each missing
 * key, so the getters return null until it has run. The getters read only the cache. Saving writes
 * the key to Perforce over a fresh index connection, then updates the cache.
 */
package com.telsalix.search.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.FilterTypesModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.PreviewTypes;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tenant's own configuration, kept as JSON in the Perforce keys search.*, which the index
 * user reads and writes.
 */
public class TenantConfiguration
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Tenant tenant;
    /**
     * Key names without the search. prefix, each mapped to its JSON text.
     */
    private final Map<String, String> keys = new ConcurrentHashMap<>();

    public TenantConfiguration(Tenant tenant)
    {
        this.tenant = tenant;
    }

    /**
     * Loads the keys, then writes the default of each one that is missing.
     */
    public void upgrade() throws IOException, HSException, P4JavaException
    {
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant))
        {
            for (Map<String, Object> key : p4.exec("keys", "-e", "search.*"))
            {
                // substring(7) drops the seven characters of "search.", so search.typeFilter is
                // cached as typeFilter.
                keys.put(((String) key.get("key")).substring(7), (String) key.get("value"));
            }
        }
        // A default is written only when its key is absent, so values already stored in Perforce
        // survive repeated upgrades.
        if (!keys.containsKey("indexFilter")) { setIndexFilter(IndexFilterModel.loadDefault()); }
        // merge(null) gives every content type set to true.
        if (!keys.containsKey("typeFilter")) { setTypeFilter(FilterTypesModel.merge(null)); }
        if (!keys.containsKey("previewFormat")) { save("previewFormat", PreviewTypes.JPG); }
    }

    public IndexFilterModel getIndexFilter() throws IOException { return get("indexFilter", IndexFilterModel.class); }

    public FilterTypesModel getTypeFilter() throws IOException { return get("typeFilter", FilterTypesModel.class); }

    public PreviewTypes getPreviewFormat() throws IOException { return get("previewFormat", PreviewTypes.class); }

    public void setIndexFilter(IndexFilterModel filter) throws IOException, HSException, P4JavaException { save("indexFilter", filter); }

    public void setTypeFilter(FilterTypesModel filter) throws IOException, HSException, P4JavaException { save("typeFilter", filter); }

    private <T> T get(String name, Class<T> type) throws IOException
    {
        // Parses the cached JSON on each call, so callers get a fresh object, and changes to it
        // persist only when passed to a setter.
        return keys.containsKey(name) ? MAPPER.readValue(keys.get(name), type) : null;
    }

    private void save(String name, Object value) throws IOException, HSException, P4JavaException
    {
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant))
        {
            // The cache holds exactly the JSON written. If the key command throws, the cache is
            // left unchanged.
            String json = MAPPER.writeValueAsString(value);
            p4.exec("key", "search." + name, json);
            keys.put(name, json);
        }
    }
}

package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticRestClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks to see if the ElasticSearch-Perforce protect plugin is enabled in ES (if permissions are being used)
 */
public class ElasticPluginStatus extends ServiceStatus
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticPluginStatus.class);

    /**
     * Creates a service status for the Elasticsearch Protect plugin and sets the description and state accordingly.
     *
     * @param tenant Tenant identifier
     */
    public ElasticPluginStatus(Tenant tenant)
    {
        super("es-plugin", "Elasticsearch Protect plugin");
        try
        {
            // When permissions are off the protect plugin isn't needed, so this reports a WARNING
            // and returns before contacting Elasticsearch.
            if ( !SystemConfigurations.service().getPermissionRequired())
            {
                this.description = "ElasticSearch plugin disabled: " + ElasticPermissionFilter.P4FILTER_PLUGIN;
                this.status = STATUS.WARNING;
                LOGGER.warn(this.description);
                return;
            }
            // If the plugin is absent, neither field is assigned here, so both keep whatever the
            // super constructor set.
            if (ElasticRestClient.getInstance(tenant).hasPlugin())
            {
                this.description = "Plugin: " + ElasticPermissionFilter.P4FILTER_PLUGIN + "(enabled)";
                this.status = STATUS.SUCCESS;
                LOGGER.info(this.description);
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from the configuration lookup, becomes FAIL carrying
            // its message.
            this.description =  e.getLocalizedMessage();
            this.status = STATUS.FAIL;
            LOGGER.error(this.description, e);
        }
    }
}

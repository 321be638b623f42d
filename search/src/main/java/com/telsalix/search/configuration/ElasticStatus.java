/*
 * Checks Elasticsearch for a tenant when constructed. A GET of the root gives the version number
 * and SUCCESS, while any exception's text becomes the description with FAIL.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticRestClient;

public class ElasticStatus extends ServiceStatus
{
    public ElasticStatus(Tenant tenant)
    {
        super("elastic", "ElasticSearch");
        try
        {
            this.description = "Version: " + ElasticRestClient.getInstance(tenant).send("GET", "/", null).path("version").path("number").asText();
            this.status = STATUS.SUCCESS;
        }
        catch (Exception e)
        {
            this.description = e.toString();
            this.status = STATUS.FAIL;
        }
    }
}

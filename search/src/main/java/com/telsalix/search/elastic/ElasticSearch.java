/*
 * Static helpers for the Elasticsearch URL, the Basic credentials and the tenant's index name. A
 * per-tenant instance applies partial updates to one revision's document through
 * ElasticRestClient.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.TenantModel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * The tenant's index: one document a revision, with the id {@code //path#rev}.
 */
public class ElasticSearch extends TenantModel {

	public ElasticSearch(Tenant tenant) {
		super(tenant);
	}

	public static URL getElasticUrl() throws MalformedURLException {
		return URI.create(SystemConfigurations.service().getElasticUrl()).toURL();
	}

	/**
	 * Null when no Elasticsearch user is set.
	 */
	public static String getElasticAuthorisation(Tenant tenant) {
		ServiceConfiguration service = SystemConfigurations.service();
		if (service.getElasticUser() == null) { return null; }
		String credentials = service.getElasticUser() + ":" + service.getElasticPassword();
		// Encoded as UTF-8, then Base64, as HTTP Basic expects; for example, user u with password
		// p gives "Basic dTpw".
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public static String getIndex(Tenant tenant) {
		// Lower-cased because Elasticsearch index names must be lower case; tenant Main gives
		// p4search-main.
		return "p4search-" + tenant.getTenantID().toLowerCase();
	}

	/**
	 * A partial update; a revision that is not indexed yet gets a new document.
	 */
	public void updateAssetAttributes(String depotFile, String rev, PartialAssetModel model) throws IOException, HSException {
		// URL-encoded so the id fits in the path; //depot/a.obj#3 travels as
		// %2F%2Fdepot%2Fa.obj%233.
		String id = URLEncoder.encode(depotFile + "#" + rev, StandardCharsets.UTF_8);
		// doc_as_upsert inserts the fields as a new document when the id is missing. Otherwise
		// only the listed fields change.
		ElasticRestClient.getInstance(getTenant()).send("POST", "/" + getIndex(getTenant()) + "/_update/" + id,
				Map.of("doc", model.getFields(), "doc_as_upsert", true));
	}
}

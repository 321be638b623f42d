/*
 * For each configured tenant, reads the index mapping and collects every field name, including
 * nested and multi-field ones. It then asks Elasticsearch, in one zero-size search, for up to 100
 * terms of each indexed keyword field. The resulting field-to-terms map replaces that tenant's
 * entry in a static map, which getSuggestions reads by tenant id. A tenant whose update fails
 * keeps its previous suggestions.
 */
package com.telsalix.search.dsl.autofill;

import com.fasterxml.jackson.databind.JsonNode;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads, for each tenant, the field names of its index and the terms of its keyword fields, which
 * the search suggestions offer. Failures are logged, never thrown.
 */
public class AutoCompleteUpdaterRunnable implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteUpdaterRunnable.class);
	/**
	 * Keyed by tenant id. Each value maps field names to sorted terms, and the set stays empty for
	 * fields that are not aggregated.
	 */
	private static final Map<String, Map<String, Set<String>>> SUGGESTIONS = new ConcurrentHashMap<>();

	public static Map<String, Set<String>> getSuggestions(Tenant tenant) {
		// Null until a run has succeeded for this tenant.
		return SUGGESTIONS.get(tenant.getTenantID());
	}

	@Override
	public void run() {
		for (Tenant tenant : SystemConfigurations.getTenantList()) {
			try {
				ElasticRestClient client = ElasticRestClient.getInstance(tenant);
				String index = ElasticSearch.getIndex(tenant);
				Map<String, Set<String>> fields = new TreeMap<>();
				Map<String, Object> aggs = new HashMap<>();
				addFields("", client.send("GET", "/" + index + "/_mapping", null).path(index).path("mappings").path("properties"), fields, aggs);
				int terms = 0;
				// Size 0 returns no hits, only aggregations. Each aggregation is named after its
				// field, so results are read back under the same name.
				JsonNode result = client.send("POST", "/" + index + "/_search", Map.of("size", 0, "aggs", aggs)).path("aggregations");
				for (String field : aggs.keySet()) {
					for (JsonNode bucket : result.path(field).path("buckets")) {
						// Counts only terms not already in the set, so the logged total counts
						// distinct terms.
						terms += fields.get(field).add(bucket.path("key").asText()) ? 1 : 0;
					}
				}
				// Stored only after every request succeeded, so readers never see a partly filled
				// map.
				SUGGESTIONS.put(tenant.getTenantID(), fields);
				LOGGER.info("AutoComplete: loaded {} fields and {} terms for tenant {}", fields.size(), terms, tenant.getTenantID());
			} catch (Exception e) {
				LOGGER.error("AutoComplete: update failed for tenant " + tenant.getTenantID(), e);
			}
		}
	}

	private static void addFields(String prefix, JsonNode properties, Map<String, Set<String>> fields, Map<String, Object> aggs) {
		properties.fields().forEachRemaining(property -> {
			String name = prefix + property.getKey();
			JsonNode mapping = property.getValue();
			fields.put(name, new TreeSet<>());
			// A missing index setting counts as true, so only keyword fields mapped with index
			// false are left out of aggregation.
			if ("keyword".equals(mapping.path("type").asText()) && mapping.path("index").asBoolean(true)) {
				aggs.put(name, Map.of("terms", Map.of("field", name, "size", 100)));
			}
			// Recurses into object properties and multi-fields with a dotted prefix; for example,
			// title then gives title.raw. A missing node yields nothing.
			addFields(name + ".", mapping.path("properties"), fields, aggs);
			addFields(name + ".", mapping.path("fields"), fields, aggs);
		});
	}
}

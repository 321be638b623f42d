/*
 * Manages a tenant's index against the JSON in the classpath resource /elastic/index-mapping.json,
 * reread on every call. create sends the whole resource as the index body, but only when the index
 * is absent. upgrade sends just its mappings to the existing index, and verifyTemplateMappings
 * compares top-level field types, warning once per mismatch. Each method logs every exception
 * instead of throwing it.
 */
package com.telsalix.search.elastic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.search.configuration.Tenant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, upgrades and checks the tenant's index from the mapping shipped with the service.
 * Failures are logged only.
 */
public class IndexHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexHelper.class);

	public static boolean create(Tenant tenant) {
		String index = "/" + ElasticSearch.getIndex(tenant);
		try {
			ElasticRestClient client = ElasticRestClient.getInstance(tenant);
			// False both when the index already exists and when creation fails, so true means this
			// call created it.
			if (client.exists(index)) { return false; }
			client.send("PUT", index, mapping());
			LOGGER.info("Created index: " + index);
			return true;
		} catch (Exception e) {
			LOGGER.error("Unable to create index " + index, e);
			return false;
		}
	}

	public static void upgrade(Tenant tenant) {
		String index = "/" + ElasticSearch.getIndex(tenant);
		try {
			// Only the mappings object goes to the _mapping endpoint; the index settings in the
			// resource are not sent.
			ElasticRestClient.getInstance(tenant).send("PUT", index + "/_mapping", mapping().get("mappings"));
			LOGGER.info("Upgraded index: " + index);
		} catch (Exception e) {
			LOGGER.error("Unable to upgrade index " + index, e);
		}
	}

	public static void verifyTemplateMappings(Tenant tenant) {
		String index = ElasticSearch.getIndex(tenant);
		try {
			JsonNode expected = mapping().path("mappings").path("properties");
			JsonNode actual = ElasticRestClient.getInstance(tenant).send("GET", "/" + index + "/_mapping", null)
					.path(index).path("mappings").path("properties");
			for (Iterator<String> fields = expected.fieldNames(); fields.hasNext();) {
				String field = fields.next();
				String type = expected.path(field).path("type").asText();
				// Elasticsearch omits the type of object fields, so a missing live type is read as
				// object. For example, title as text live but keyword in the resource logs a
				// warning.
				if (!actual.has(field) || !type.equals(actual.path(field).path("type").asText("object"))) {
					LOGGER.warn("Index " + index + " mapping differs for field: " + field);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Unable to verify mappings of " + index, e);
		}
	}

	private static JsonNode mapping() throws IOException {
		try (InputStream in = IndexHelper.class.getResourceAsStream("/elastic/index-mapping.json")) {
			return new ObjectMapper().readTree(in);
		}
	}
}

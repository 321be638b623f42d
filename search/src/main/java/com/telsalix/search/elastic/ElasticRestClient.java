/*
 * JSON-over-HTTP client for Elasticsearch, one per Tenant instance, created lazily and cached.
 * Each holds the base URL, an optional Basic authorization header, and a JDK HttpClient with a
 * ten-second connect timeout, plus the CertManager SSL context when one is set. send serialises
 * the body with Jackson and parses the reply, throwing HSException outside 2xx. exists and
 * isHealthy read the status instead.
 */
package com.telsalix.search.elastic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.security.CertManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticRestClient {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<Tenant, ElasticRestClient> CLIENTS = new ConcurrentHashMap<>();

	private final HttpClient http;
	private final String url;
	private final String auth;

	private ElasticRestClient(Tenant tenant) {
		url = SystemConfigurations.service().getElasticUrl().replaceAll("/+$", "");
		auth = ElasticSearch.getElasticAuthorisation(tenant);
		HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
		if (CertManager.getInstance().getSslContext() != null) { builder.sslContext(CertManager.getInstance().getSslContext()); }
		http = builder.build();
	}

	public static ElasticRestClient getInstance(Tenant tenant) {
		return CLIENTS.computeIfAbsent(tenant, ElasticRestClient::new);
	}

	public static boolean isHealthy(Tenant tenant) {
		try {
			// Green or yellow counts as healthy. Red, an unparsable reply, or any exception gives
			// false.
			return !"red".equals(getInstance(tenant).send("GET", "/_cluster/health", null).path("status").asText());
		} catch (Exception e) {
			return false;
		}
	}

	public boolean hasPlugin() throws IOException, HSException {
		// Returns true on the first row naming the filter plugin, and false after scanning every
		// row.
		for (JsonNode plugin : send("GET", "/_cat/plugins?format=json", null)) {
			if (ElasticPermissionFilter.P4FILTER_PLUGIN.equals(plugin.path("component").asText())) { return true; }
		}
		return false;
	}

	public boolean exists(String path) throws IOException {
		// Only 200 counts as existing. Other statuses give false, while network failures still
		// throw.
		return request("HEAD", path, null).statusCode() == 200;
	}

	/**
	 * An answer other than 2xx throws with Elasticsearch's reply.
	 */
	public JsonNode send(String method, String path, Object body) throws IOException, HSException {
		HttpResponse<String> response = request(method, path, body);
		// Integer division groups statuses by hundreds, so 201 passes while 404 or 500 throws.
		if (response.statusCode() / 100 != 2) {
			throw new HSException("Elasticsearch " + method + " " + path + ": " + response.statusCode() + " " + response.body());
		}
		return MAPPER.readTree(response.body());
	}

	private HttpResponse<String> request(String method, String path, Object body) throws IOException {
		// Every request declares a JSON content type, even a HEAD or GET without a body.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
		if (auth != null) { request.header("Authorization", auth); }
		try {
			return http.send(request.build(), BodyHandlers.ofString());
		} catch (InterruptedException e) {
			// Rethrown as an IOException subtype, so callers handle a single checked type.
			throw new InterruptedIOException(e.getLocalizedMessage());
		}
	}
}

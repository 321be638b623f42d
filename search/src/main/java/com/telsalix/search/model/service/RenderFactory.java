/*
 * Hands a render request to the HTTP render service named in the system configuration, for the
 * tenant given to the constructor. render posts the request's toString as a JSON body, with a new
 * HttpClient on each call, and reports only whether the service answered with a 2xx status.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.TenantModel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderFactory extends TenantModel {

	private static final Logger LOGGER = LoggerFactory.getLogger(RenderFactory.class);

	public RenderFactory(Tenant tenant) {
		super(tenant);
	}

	/**
	 * @return true when the render service accepted the request; false when none is set or it
	 *         refused
	 */
	public boolean render(RenderRequestModel request) throws IOException, InterruptedException {
		String url = SystemConfigurations.service().getRenderUrl();
		// With no render URL configured, no request is made; TestServers.settings removes
		// render.url, so tests reach this branch.
		if (url == null) { return false; }
		HttpRequest post = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(request.toString())).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
		LOGGER.info("Render service answered " + response.statusCode() + " for " + request.depotFile);
		// Integer division maps 200 to 299 onto 2, so 202 counts as accepted and 404 does not.
		return response.statusCode() / 100 == 2;
	}
}

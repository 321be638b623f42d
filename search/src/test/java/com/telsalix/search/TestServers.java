/*
 * Starts the Perforce and Elasticsearch servers from the stubs package on ports of this machine,
 * and loads the search settings against them. perforce copies the stubs/p4d tree into a test's own
 * directory, so edits there stay with that test. elastic starts one node lazily and reuses it.
 * settings reads search.properties, overrides the server addresses and loads the result into
 * SystemConfigurations.
 */
package com.telsalix.search;

import com.telsalix.search.configuration.SystemConfigurations;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.*;
import java.util.*;

import org.apache.commons.io.FileUtils;

import stubs.Elastic;
import stubs.P4d;

/**
 * The stand-ins the tests run against, on free ports of this machine, and the shipped settings
 * pointed at them.
 */
public final class TestServers {

	private static String elasticUrl;

	public static P4d perforce(Path dir) throws IOException {
		FileUtils.copyDirectory(new File("stubs/p4d"), dir.resolve("p4d").toFile());
		// Port 0 is passed to P4d.start, and callers read the port actually used back with
		// getPort.
		return P4d.start(0, dir.resolve("p4d"));
	}

	/**
	 * One node, with the protect plugin stand-in, for the whole run.
	 */
	public static synchronized String elastic() throws Exception {
		// The start is synchronized and lazy, so every test class in the run shares one node.
		if (elasticUrl == null) {
			elasticUrl = "http://127.0.0.1:" + Elastic.port(Elastic.start(0, Files.createTempDirectory("elastic"), true));
		}
		return elasticUrl;
	}

	public static String elastic(String method, String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(elastic() + path)).method(method, BodyPublishers.noBody()).build();
		return HttpClient.newHttpClient().send(request, BodyHandlers.ofString()).body();
	}

	public static Properties settings(P4d p4d, String elasticUrl) throws IOException {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of("search.properties"))) {
			props.load(reader);
		}
		props.setProperty("setup.retry.interval", "100");
		props.setProperty("elastic.url", elasticUrl);
		props.setProperty("default.p4port", "127.0.0.1:" + p4d.getPort());
		// Without render.url, RenderFactory.render returns false without posting anything.
		props.remove("render.url");
		SystemConfigurations.load(props);
		// Callers may change the returned object: UpdateControllerTest sets permission.required on
		// it and expects the running app to see the change.
		return props;
	}
}

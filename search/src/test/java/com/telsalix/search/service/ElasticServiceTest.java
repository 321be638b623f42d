/*
 * Checks ElasticService and the plugin status against the shared node from TestServers, loading a
 * fresh minimal configuration for each case. Indexes are named p4search- plus the tenant id, and
 * the node lives for the whole run, so indexes made by one test remain for the others.
 */
package com.telsalix.search.service;

import static org.junit.jupiter.api.Assertions.*;

import com.telsalix.search.TestServers;
import com.telsalix.search.configuration.ElasticPluginStatus;
import com.telsalix.search.configuration.ServiceStatus.STATUS;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.dsl.autofill.AutoCompleteUpdaterRunnable;

import java.util.*;

import org.junit.jupiter.api.*;

class ElasticServiceTest {

	static final String FIELD = "\"depotFile\":{\"type\":\"keyword\"}";

	@Test
	void startupCreatesAMissingIndexAndUpgradesAnExistingOne() throws Exception {
		// Creating p4search-old first, without mappings, makes it the existing index that startup
		// must upgrade.
		TestServers.elastic("PUT", "/p4search-old");
		settings(TestServers.elastic(), false, "fresh,old");
		ElasticService.waitFor();
		assertTrue(TestServers.elastic("GET", "/p4search-fresh/_mapping").contains(FIELD));
		assertTrue(TestServers.elastic("GET", "/p4search-old/_mapping").contains(FIELD));
	}

	@Test
	void autoCompleteLoadsTheFieldsOfTheIndex() throws Exception {
		Tenant tenant = settings(TestServers.elastic(), false, "fresh");
		ElasticService.waitFor();
		new AutoCompleteUpdaterRunnable().run();
		// custom is expected among the suggestions loaded from the fresh index's fields.
		assertTrue(AutoCompleteUpdaterRunnable.getSuggestions(tenant).containsKey("custom"));
	}

	@Test
	void pluginStatusWarnsWhenOffSucceedsWhenListedAndFailsWhenUnreachable() throws Exception {
		// Permissions off gives WARNING, permissions on with a reachable node gives SUCCESS, and
		// an unreachable port 1 gives FAIL.
		assertEquals(STATUS.WARNING, new ElasticPluginStatus(settings(TestServers.elastic(), false, "fresh")).getStatus());
		assertEquals(STATUS.SUCCESS, new ElasticPluginStatus(settings(TestServers.elastic(), true, "fresh")).getStatus());
		assertEquals(STATUS.FAIL, new ElasticPluginStatus(settings("http://127.0.0.1:1", true, "fresh")).getStatus());
	}

	private static Tenant settings(String elasticUrl, boolean permissions, String tenants) {
		Properties props = new Properties();
		// Only these three keys are set; unlike TestServers.settings, search.properties is not
		// read.
		props.putAll(Map.of("elastic.url", elasticUrl, "permission.required", "" + permissions, "tenants", tenants));
		SystemConfigurations.load(props);
		return SystemConfigurations.getTenantList().get(0);
	}
}

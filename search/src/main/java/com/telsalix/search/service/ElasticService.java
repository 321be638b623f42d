/*
 * Blocks startup until Elasticsearch is usable for every configured tenant, handling tenants one
 * after another. For each tenant it loads the cluster certificates and waits for a healthy
 * cluster, retrying without limit. It then creates or upgrades the index, checks template mappings
 * and, when permissions are required, checks the filter plugin. A plugin check failure ends the
 * process.
 */
package com.telsalix.search.service;

import com.telsalix.search.configuration.ElasticStatus;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.security.CertManager;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticService.class);
	
	public enum Status { READY, IN_PROGRESS, FAILED, UNKNOWN }
	/**
	 * Shared static state written through setStatus. Nothing in waitFor changes it.
	 */
	private static Status status = Status.UNKNOWN;
	
	public static Status getStatus() { return status; }

	public static void setStatus(Status status) { ElasticService.status = status; }
	
	public static void waitFor() {
		LOGGER.info("Waiting for service ElasticSearch...");
		SystemConfigurations.getTenantList().forEach(ElasticService::waitForIndexSetup);
		LOGGER.info("ElasticSearch: READY");
	}

	/**
	 * The certificates are read before the health check. A failed create is followed by an
	 * upgrade, so an index left from an earlier run is brought up to date instead of recreated.
	 */
	private static void waitForIndexSetup(Tenant tenant) {
		Service.retryForever(() -> verifyElasticCerts(tenant));
		Service.retryForever(() -> waitForElastic(tenant));
		boolean created = IndexHelper.create(tenant);
		if (!created) { IndexHelper.upgrade(tenant); }
		IndexHelper.verifyTemplateMappings(tenant);
		verifyPlugin(tenant);
	}
	
	/**
	 * Returns true only so the check fits retryForever's Callable. Any thrown exception causes a
	 * wait and another attempt.
	 */
	private static boolean verifyElasticCerts(Tenant tenant) throws IOException, GeneralSecurityException, HSException {
		CertManager certManager = CertManager.getInstance();
		URL elasticUrl = ElasticSearch.getElasticUrl();
		String elasticAuth = ElasticSearch.getElasticAuthorisation(tenant);
		certManager.readCerts(elasticUrl, elasticAuth);
		return true;
	}
	
	/**
	 * Throwing, rather than returning a status, is what makes retryForever wait and try again. It
	 * covers both a FAIL status and an unhealthy cluster.
	 */
	private static ElasticStatus waitForElastic(Tenant tenant) throws HSUnavailableException {
		ElasticStatus elasticStatus = new ElasticStatus(tenant);
		ServiceStatus.STATUS status = elasticStatus.getStatus();
		if (status.equals(ServiceStatus.STATUS.FAIL)) {
			throw new HSUnavailableException("ElasticSearch not ready: " + elasticStatus.getDescription());
		}
		
		if (!ElasticRestClient.isHealthy(tenant)) {
			throw new HSUnavailableException("Elastic Cluster not healthy.");
		}
		return elasticStatus;
	}
	
	/**
	 * Skipped entirely when permissions are not required. Otherwise a missing or mismatched
	 * plugin, or any error while checking, exits the JVM with status 1.
	 */
	private static void verifyPlugin(Tenant tenant) {
		if (!SystemConfigurations.service().getPermissionRequired()) { return; }
		
		try {
			if (!ElasticRestClient.getInstance(tenant).hasPlugin()) {
				LOGGER.error("Elasticsearch filter plugin doesn't match p4search version.");
				System.exit(1);
			}
		} catch (Exception e) {
			LOGGER.error("Unable to verify filter plugin: " + e.getLocalizedMessage(), e);
			System.exit(1);
		}
	}
}

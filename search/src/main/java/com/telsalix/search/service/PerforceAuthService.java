/*
 * Blocks until every tenant's Perforce server is reachable, both logins work and the tenant
 * configuration has been upgraded. Each step is retried without limit before the next begins, and
 * tenants are handled one after another.
 */
package com.telsalix.search.service;

import com.telsalix.search.configuration.PerforceAuthStatus;
import com.telsalix.search.configuration.PerforceIndexAuthStatus;
import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.configuration.TenantConfiguration;
import com.telsalix.search.exception.HSException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceAuthService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PerforceAuthService.class);
	
	public static void waitFor() throws HSException {
		SystemConfigurations.getTenantList().forEach(PerforceAuthService::waitFor);
	}

	/**
	 * retryForever only retries when the call throws, so each ok check moves on once it returns
	 * normally, whatever boolean it gives.
	 */
	private static void waitFor(Tenant tenant) {
		Service.retryForever(() -> PerforceStatus.ok(tenant));
		Service.retryForever(() -> PerforceAuthStatus.ok(tenant));
		Service.retryForever(() -> PerforceIndexAuthStatus.ok(tenant));
		Service.retryForever(() -> {
			try {
				TenantConfiguration tenantConfig = SystemConfigurations.tenant(tenant);
				tenantConfig.upgrade();
				return true;
			} catch (IOException | HSException e) {
				LOGGER.warn("Error loading configuration keys for tenant " +  tenant.getTenantID() + ", retrying...", e);
				throw e;
			}
		});
	}
}

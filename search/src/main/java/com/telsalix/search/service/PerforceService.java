/*
 * Gets each tenant's Perforce connection ready before indexing. It waits for the server and login,
 * logs the license state, then refreshes and saves the index filter and the file-type filter. For
 * licensed installs it also sets a server trait threshold. Filter and trait errors are logged and
 * startup goes on.
 */
package com.telsalix.search.service;

import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.PerforceAuthStatus;
import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.controller.IndexFilterController;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.FilterTypesModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PerforceService.class);
	
	public static void waitFor() throws HSException {
		SystemConfigurations.getTenantList().forEach(PerforceService::waitFor);
	}

	/**
	 * Only the two status checks block. The filter steps each catch every exception, so a failure
	 * there does not stop the remaining steps or the READY log.
	 */
	private static void waitFor(Tenant tenant) {
		LOGGER.info("Waiting for service: Perforce... {}", tenant.getTenantID());
		Service.retryForever(() -> PerforceStatus.ok(tenant));
		Service.retryForever(() -> PerforceAuthStatus.ok(tenant));

		LicenseStatus licenseStatus = new LicenseStatus(tenant);
		LOGGER.info("License: " + licenseStatus.getDescription());

		try {
			LOGGER.info("Checking for new depots and updating filters.");
			IndexFilterModel indexFilter = SystemConfigurations.tenant(tenant).getIndexFilter();
			// With no saved filter, the default filter is loaded, so depot exclusion always has a
			// filter to work on.
			if (indexFilter == null) { indexFilter = IndexFilterModel.loadDefault(); }

			indexFilter.excludeDepots(tenant);
			IndexFilterController.saveIndexFilter(tenant, indexFilter);
		} catch (Exception e) {
			LOGGER.error("Error setting index filter", e);
		}
		
		try {
			FilterTypesModel typesFilter = SystemConfigurations.tenant(tenant).getTypeFilter();
			// The tenant's saved type filter is merged through FilterTypesModel.merge, and the
			// result replaces the saved one.
			FilterTypesModel merged = FilterTypesModel.merge(typesFilter);
			IndexFilterController.saveTypeFilter(tenant, merged);
		} catch (Exception e) {
			LOGGER.error("Error setting type filter", e);
		}
		// 1024 * 10 gives 10240 bytes.
		setBigTraits(tenant, 1024 * 10); // 10k
		LOGGER.info("Perforce: READY");
	}

	/**
	 * Does nothing for unlicensed installs or when the trait setting is already present, so an
	 * existing server value is left alone. Errors are logged, never thrown.
	 */
	private static void setBigTraits(Tenant tenant, int threshold) {
		if (!LicenseStatus.getLicenseModel().isLicensed()) { return; }
		try {
			try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
				if (P4JavaHelper.isBigTraitsSet(p4)) {
					LOGGER.info("Big traits already configured in Perforce.");
					return;
				}
				LOGGER.info("Big traits not set, setting trait.storagedepot.min to: " + threshold + " bytes.");
				p4.setOrUnsetServerConfigurationValue("trait.storagedepot.min", String.valueOf(threshold));
			}
		} catch (Exception e) {
			LOGGER.error("Failed to set big traits in Perforce");
			LOGGER.error(e.getLocalizedMessage(), e);
		}
	}
}

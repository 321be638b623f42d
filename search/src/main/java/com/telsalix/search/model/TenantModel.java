/*
 * Base for models tied to one tenant, holding it for subclasses' configuration and index lookups.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.Tenant;

public class TenantModel {

	private final Tenant tenant;

	public TenantModel(Tenant tenant) {
		this.tenant = tenant;
	}

	public Tenant getTenant() { return tenant; }
}

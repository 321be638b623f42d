/*
 * Immutable render request whose public fields Jackson writes in toString: the tenant id, depot
 * path, revision and preview model.
 */
package com.telsalix.search.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.preview.PreviewModel;

/**
 * A render request; its JSON is the request body.
 */
public class RenderRequestModel {

	public final String tenant;
	public final String depotFile;
	public final int rev;
	public final PreviewModel model;

	public RenderRequestModel(Tenant tenant, String depotFile, int rev, PreviewModel model) {
		this.tenant = tenant.getTenantID();
		this.depotFile = depotFile;
		this.rev = rev;
		this.model = model;
	}

	@Override
	public String toString() {
		try {
			return new ObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// The failure is rethrown unchecked because toString cannot declare checked
			// exceptions.
			throw new IllegalStateException(e);
		}
	}
}

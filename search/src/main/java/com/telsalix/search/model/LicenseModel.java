/*
 * Immutable flag telling whether a Perforce licence was found.
 */
package com.telsalix.search.model;

public class LicenseModel {

	private final boolean licensed;

	public LicenseModel(boolean licensed) {
		this.licensed = licensed;
	}

	public boolean isLicensed() { return licensed; }
}

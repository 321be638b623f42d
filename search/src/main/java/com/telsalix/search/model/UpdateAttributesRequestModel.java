/*
 * Holds one checked attribute update for a single file revision: the text attributes to set and
 * the names to clear. ValidateParams builds it only after every name has passed its check.
 */
package com.telsalix.search.model;

import java.util.List;
import java.util.Map;

public class UpdateAttributesRequestModel {

	private final String depotFile;
	private final int rev;
	/**
	 * Maps attribute names to values; it may be empty when clearAttrs is not, because the
	 * validator requires at least one of the two.
	 */
	private final Map<String, String> attribute;
	private final List<String> clearAttrs;

	public UpdateAttributesRequestModel(String depotFile, int rev, Map<String, String> attribute, List<String> clearAttrs) {
		this.depotFile = depotFile;
		this.rev = rev;
		this.attribute = attribute;
		this.clearAttrs = clearAttrs;
	}

	public String getDepotFile() { return depotFile; }

	public int getRev() { return rev; }

	public Map<String, String> getAttribute() { return attribute; }

	public List<String> getClearAttrs() { return clearAttrs; }
}

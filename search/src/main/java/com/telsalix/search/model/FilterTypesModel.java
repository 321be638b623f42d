/*
 * Sorted map from content type name to whether that type is indexed.
 */
package com.telsalix.search.model;

import java.util.Map;
import java.util.TreeMap;

public class FilterTypesModel {

	private final Map<String, Boolean> types = new TreeMap<>();

	public Map<String, Boolean> getTypes() { return types; }

	/**
	 * Every content type, indexed by default, with the saved choices kept.
	 */
	public static FilterTypesModel merge(FilterTypesModel saved) {
		FilterTypesModel merged = new FilterTypesModel();
		for (ContentType type : ContentType.values()) {
			merged.types.put(type.name(), true);
		}
		// Saved entries overwrite the defaults, and saved names outside ContentType stay;
		// {FBX:false} gives FBX false and the other five types true.
		if (saved != null) { merged.types.putAll(saved.types); }
		return merged;
	}
}

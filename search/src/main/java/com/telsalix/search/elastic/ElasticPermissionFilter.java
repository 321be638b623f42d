package com.telsalix.search.elastic;

import com.telsalix.p4java.admin.IProtectionEntry;

import java.util.List;

/**
 * The caller's protections, for the protect plugin to filter searches by; null means none.
 */
public class ElasticPermissionFilter {

	public static final String P4FILTER_PLUGIN = "com.telsalix.elastic.P4FilterPlugin";

	private final List<IProtectionEntry> entries;

	public ElasticPermissionFilter(List<IProtectionEntry> entries) {
		this.entries = entries;
	}

	public List<IProtectionEntry> getEntries() { return entries; }
}

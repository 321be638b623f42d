/*
 * Include and exclude depot-path lists for indexing. The default includes every depot through
 * //.... excludeDepots reads Perforce's depot list over the index connection and excludes each
 * depot whose type is neither local nor stream.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexFilterModel {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexFilterModel.class);
	/**
	 * Depot types as reported in the type field of 'depots' records.
	 */
	private static final Set<String> INDEXED_DEPOT_TYPES = Set.of("local", "stream");

	private final List<String> includes = new ArrayList<>();
	private final List<String> excludes = new ArrayList<>();

	public List<String> getIncludes() { return includes; }

	public List<String> getExcludes() { return excludes; }

	public static IndexFilterModel loadDefault() {
		IndexFilterModel filter = new IndexFilterModel();
		filter.includes.add("//...");
		return filter;
	}

	/**
	 * Adds each depot of a type that is not indexed, such as a spec depot, to the excludes once.
	 */
	public void excludeDepots(Tenant tenant) throws P4JavaException, HSException {
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
			for (Map<String, Object> depot : p4.exec("depots")) {
				// A depot named assets gives //assets/....
				String path = "//" + depot.get("name") + "/...";
				// The contains check keeps repeated calls from adding a path twice. Includes are
				// left as they are, so an excluded path can sit inside //....
				if (!INDEXED_DEPOT_TYPES.contains(depot.get("type")) && !excludes.contains(path)) {
					excludes.add(path);
					LOGGER.info("Excluding depot: " + path);
				}
			}
		}
	}
}

/*
 * Builds the field map that ElasticSearch.updateAssetAttributes sends as a partial document. It
 * starts with depotFile and rev from the file spec, then adds standard attributes as top-level
 * text fields, others under custom, plus blur and detected tags. Only fields put here are
 * rewritten; the rest of the stored document stays.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields of a revision's document that a change of its attributes rewrites.
 */
public class PartialAssetModel extends TenantModel {

	/**
	 * Attributes copied as top-level fields, each decoded as UTF-8 text.
	 */
	private static final Set<String> STANDARD = Set.of("dam_scene_stats", "dam_scene_refs", "dam_ribbon_json", "blur", "dimension");
	/**
	 * Attributes never copied as text. addAttributes skips them too, because it takes only
	 * STANDARD names.
	 */
	private static final Set<String> BINARY = Set.of("thumb", "preview", "dam_ribbon", "model");

	/**
	 * Insertion order is kept, so depotFile and rev come first in the JSON.
	 */
	private final Map<String, Object> fields = new LinkedHashMap<>();
	private final Map<String, String> custom = new LinkedHashMap<>();

	public PartialAssetModel(Tenant tenant, IFileSpec spec) {
		super(tenant);
		fields.put("depotFile", spec.getDepotPathString());
		fields.put("rev", spec.getEndRevision());
	}

	public void addAttributes(Map<String, byte[]> attributes) {
		attributes.forEach((name, value) -> {
			if (STANDARD.contains(name)) { fields.put(name, new String(value, StandardCharsets.UTF_8)); }
		});
	}

	/**
	 * Attributes that are neither standard nor binary are kept under custom.
	 */
	public void addCustomAttributes(Map<String, byte[]> attributes) {
		attributes.forEach((name, value) -> {
			if (!STANDARD.contains(name) && !BINARY.contains(name)) { custom.put(name, new String(value, StandardCharsets.UTF_8)); }
		});
		// custom is sent only when non-empty, so a revision without custom attributes leaves the
		// stored custom field untouched.
		if (!custom.isEmpty()) { fields.put("custom", custom); }
	}

	public String getDimension() { return (String) fields.get("dimension"); }

	public void addBlur(ThumbModel thumb) { fields.put("blur", thumb.getBlur()); }

	public void setDetected(List<String> tags) { fields.put("detected", tags); }

	public void addDetectedToAttributes(List<String> tags) {
		if (tags.isEmpty()) { return; }
		// Tags are joined into one attribute; [car, red] gives "car,red", and an empty list
		// changes nothing.
		custom.put("detected", String.join(",", tags));
		// Put again because addCustomAttributes leaves custom out of fields when it found nothing.
		fields.put("custom", custom);
	}

	public Map<String, Object> getFields() { return fields; }
}

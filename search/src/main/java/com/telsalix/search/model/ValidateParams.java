/*
 * Turns the multipart form fields of the update routes into request models, throwing Javalin's
 * BadRequestResponse so that any bad field answers 400. Both builders first split depotFile into
 * path and revision. The attribute builder then decodes two optional JSON fields with one shared
 * ObjectMapper and checks each name against a fixed set, while the binary builder takes one named
 * upload. getTenant picks the tenant from the query string.
 */
package com.telsalix.search.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;

import io.javalin.http.BadRequestResponse;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and checks the multipart fields of the update requests; bad input is a 400.
 */
public class ValidateParams {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * These are the only attribute names accepted for setting or clearing; anything else, such as
	 * owner, is a 400.
	 */
	private static final Set<String> TEXT_ATTRIBUTES = Set.of("dam_scene_stats", "dam_scene_refs", "dam_ribbon_json", "blur");

	public static UpdateAttributesRequestModel getUpdateAttributesRequestModel(Context ctx) {
		String[] file = getDepotFile(ctx);
		Map<String, String> attribute = parse(ctx, "attribute", new TypeReference<Map<String, String>>() { }, Map.of());
		List<String> clearAttrs = parse(ctx, "clearAttrs", new TypeReference<List<String>>() { }, List.of());
		// Both fields may be absent or blank, which parse turns into empty collections, but a
		// request that would change nothing is refused.
		if (attribute.isEmpty() && clearAttrs.isEmpty()) { throw new BadRequestResponse("attribute or clearAttrs is required."); }
		for (String name : attribute.keySet()) { checkName(name); }
		clearAttrs.forEach(ValidateParams::checkName);
		// The regex in getDepotFile allows at most nine revision digits, so parseInt cannot
		// overflow here.
		return new UpdateAttributesRequestModel(file[0], Integer.parseInt(file[1]), attribute, clearAttrs);
	}

	public static UpdateBinaryRequestModel getUpdateBinaryRequestModel(Context ctx, String fieldName, String attrName) {
		String[] file = getDepotFile(ctx);
		UploadedFile upload = ctx.uploadedFile(fieldName);
		// fieldName and attrName only shape the error message.
		if (upload == null) { throw new BadRequestResponse("The " + fieldName + " upload for " + attrName + " is required."); }
		return new UpdateBinaryRequestModel(file[0], Integer.parseInt(file[1]), upload.content());
	}

	/**
	 * The tenant named by the tenant query parameter, or the first one.
	 */
	public static Tenant getTenant(Context ctx) {
		String id = ctx.queryParam("tenant");
		// With no tenant parameter the filter passes every tenant, so the first configured one
		// wins; an id that matches none is a 400.
		return SystemConfigurations.getTenantList().stream().filter(tenant -> id == null || tenant.getTenantID().equals(id))
				.findFirst().orElseThrow(() -> new BadRequestResponse("Unknown tenant: " + id));
	}

	private static String[] getDepotFile(Context ctx) {
		String depotFile = ctx.formParam("depotFile");
		if (depotFile == null || !depotFile.matches("//.+#[1-9][0-9]{0,8}")) { throw new BadRequestResponse("depotFile is required, as //path#rev."); }
		// lastIndexOf splits at the final #, so //depot/docs/readme.txt#2 gives
		// //depot/docs/readme.txt and 2, and a # earlier in the path stays in the path.
		int hash = depotFile.lastIndexOf('#');
		return new String[] { depotFile.substring(0, hash), depotFile.substring(hash + 1) };
	}

	private static <T> T parse(Context ctx, String field, TypeReference<T> type, T empty) {
		String json = ctx.formParam(field);
		// A missing or whitespace-only field counts as empty rather than as bad JSON.
		if (json == null || json.isBlank()) { return empty; }
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new BadRequestResponse("Invalid JSON in " + field + ": " + e.getOriginalMessage());
		}
	}

	private static void checkName(String name) {
		if (!TEXT_ATTRIBUTES.contains(name)) { throw new BadRequestResponse("Unsupported attribute: " + name); }
	}
}

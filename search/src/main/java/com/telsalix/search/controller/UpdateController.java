/*
 * Exposes four POST endpoints that write generated media and text metadata onto a submitted file
 * revision as Perforce attributes. Each handler first validates the request through
 * ValidateParams, then opens a connection from ConnectionSession inside try-with-resources. Before
 * any write, it calls serverTooOld, which answers 412 and ends the request on an older server.
 * Ribbon and model uploads are stored as binary attributes as they arrive. A preview upload goes
 * to regenerateThumbAndBlur instead, which saves the ThumbModel results as attributes and then
 * updates the Elasticsearch document. The attributes endpoint clears, then sets, text attributes
 * and echoes what it changed.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.model.UpdateAttributesRequestModel;
import com.telsalix.search.model.UpdateBinaryRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes preview / ribbon / 3D-model binaries and text attributes to Perforce as file attributes.
 *
 * <p>Requires Helix Core server 2024.1+ (server version &gt;= 2024.1, api_level &gt;= 96).
 * Older servers receive 412 Precondition Failed.
 * Admins, super users, and X-Auth tokens only.
 */
public class UpdateController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateController.class);

    @OpenApis(value = {
        @OpenApi(
            summary = "Update a preview image for a file revision",
            description = "Stores the generated preview image as a Perforce attribute on a submitted file revision. "
                + "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. "
                + "Admins, super users, and X-Auth tokens only.",
            path = "/update/preview",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = HttpMethod.POST,
            tags = "Update preview",
            requestBody = @OpenApiRequestBody(description = "multipart/form-data: depotFile (text, required) + preview (file, required)", content = @OpenApiContent(mimeType = "multipart/form-data")),
            responses = {
                @OpenApiResponse(status = "200", description = "Preview attribute written."),
                @OpenApiResponse(status = "400", description = "Bad request.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "500", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @OpenApi(
            summary = "Update a ribbon image for a file revision",
            description = "Stores the generated ribbon (keyframe strip) as a Perforce attribute on a submitted file revision. "
                + "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. "
                + "Admins, super users, and X-Auth tokens only.",
            path = "/update/ribbon",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = HttpMethod.POST,
            tags = "Update ribbon",
            requestBody = @OpenApiRequestBody(description = "multipart/form-data: depotFile (text, required) + ribbon (file, required)", content = @OpenApiContent(mimeType = "multipart/form-data")),
            responses = {
                @OpenApiResponse(status = "200", description = "Ribbon attribute written."),
                @OpenApiResponse(status = "400", description = "Bad request.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "500", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @OpenApi(
            summary = "Update a 3D model for a file revision",
            description = "Stores the generated decimated 3D model (GLB) as a Perforce attribute on a submitted file revision. "
                + "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. "
                + "Admins, super users, and X-Auth tokens only.",
            path = "/update/model",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = HttpMethod.POST,
            tags = "Update model",
            requestBody = @OpenApiRequestBody(description = "multipart/form-data: depotFile (text, required) + model (file, required)", content = @OpenApiContent(mimeType = "multipart/form-data")),
            responses = {
                @OpenApiResponse(status = "200", description = "Model attribute written."),
                @OpenApiResponse(status = "400", description = "Bad request.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "500", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @OpenApi(
            summary = "Set text attributes on a file revision",
            description = "Sets one or more text/JSON attributes (dam_scene_stats, dam_scene_refs, dam_ribbon_json, blur) "
                + "and/or clears attributes on a submitted file revision. Operations are applied in order: clear then set "
                + "\u2014 a failure stops further operations. "
                + "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. "
                + "Admins, super users, and X-Auth tokens only.",
            path = "/update/attributes",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = HttpMethod.POST,
            tags = "Update attributes",
            requestBody = @OpenApiRequestBody(description = "<br/><pre>multipart/form-data fields:<ul>"
                + "<li><b>depotFile</b> (text, required): depot path with revision, e.g. //depot/foo.fbx#3</li>"
                + "<li><b>attribute</b> (text/JSON, optional): { \"dam_scene_stats\": \"...\", \"dam_scene_refs\": \"...\", \"dam_ribbon_json\": \"...\", \"blur\": \"...\" }</li>"
                + "<li><b>clearAttrs</b> (text/JSON, optional): [\"blur\"]</li>"
                + "</ul>At least one of attribute / clearAttrs is required.</pre>", content = @OpenApiContent(mimeType = "multipart/form-data")),
            responses = {
                @OpenApiResponse(status = "200", description = "Attributes written/cleared. Body lists what was set/cleared."),
                @OpenApiResponse(status = "400", description = "Bad request (missing depotFile, unsupported attribute, invalid JSON).", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "500", content = @OpenApiContent(from = ReturnModel.class))
            }
        )
    })
    public static void routes()
    {
        LOGGER.info("Loading UpdateController.");

        // {ver} is a path parameter, so every version segment reaches the same four handlers; each
        // route is guarded by Role.ADMIN_PLUS().
        ApiBuilder.path("api/{ver}/update", () -> {
            ApiBuilder.post("preview",    UpdateController::updatePreview,    Role.ADMIN_PLUS());
            ApiBuilder.post("ribbon",     UpdateController::updateRibbon,     Role.ADMIN_PLUS());
            ApiBuilder.post("model",      UpdateController::updateModel,      Role.ADMIN_PLUS());
            ApiBuilder.post("attributes", UpdateController::updateAttributes, Role.ADMIN_PLUS());
        });
    }

    /**
     * Reads the multipart field "preview" and uses "preview" as the attribute name, which sends
     * the bytes down the regeneration path in updateBinary.
     */
    public static void updatePreview(Context ctx) throws P4JavaException, HSException, IOException
    {
        updateBinary(ctx, "preview", "preview");
    }

    /**
     * The multipart field is "ribbon" but the stored attribute name is "dam_ribbon", so the two
     * arguments differ here.
     */
    public static void updateRibbon(Context ctx) throws P4JavaException, HSException, IOException
    {
        updateBinary(ctx, "ribbon", "dam_ribbon");
    }

    /**
     * Field and attribute are both "model"; the bytes are stored unchanged as a binary attribute.
     */
    public static void updateModel(Context ctx) throws P4JavaException, HSException, IOException
    {
        updateBinary(ctx, "model", "model");
    }

    public static void updateAttributes(Context ctx) throws P4JavaException, HSException
    {
        // Validation happens before a connection is opened, so a malformed request fails without
        // touching the server.
        UpdateAttributesRequestModel req = ValidateParams.getUpdateAttributesRequestModel(ctx);
        LOGGER.info("updateAttributes: depotFile={} rev={}", req.getDepotFile(), req.getRev());
        // The revision spec is built by concatenation, for example "//depot/foo.fbx" and "3" give
        // "//depot/foo.fbx#3"; unlike updateBinary, no fstat is run first.
        IFileSpec spec = new FileSpec(req.getDepotFile() + "#" + req.getRev());

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx))
        {
            // On an old server the 412 body is already populated, so returning here sends it;
            // try-with-resources still closes the connection.
            if (serverTooOld(p4, ctx)) return;

            // LinkedHashMap keeps insertion order, so the JSON lists depotFile, then cleared, then
            // set, and omits whichever step had nothing to do.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("depotFile", req.getDepotFile());

            // Clearing runs before setting, so a name present in both lists is written after it is
            // cleared. If the unset call throws, the set step and the 200 response are both
            // skipped. The isEmpty calls rely on the validator returning non-null collections.
            if (!req.getClearAttrs().isEmpty())
            {
                P4JavaHelper.unsetAttributes(p4, spec, req.getClearAttrs());
                result.put("cleared", req.getClearAttrs());
            }

            if (!req.getAttribute().isEmpty())
            {
                P4JavaHelper.setTextAttributes(p4, spec, req.getAttribute());
                // The attribute names are copied into a list so the response carries a JSON array
                // of the keys that were sent.
                result.put("set", new ArrayList<>(req.getAttribute().keySet()));
            }

            ctx.status(HttpStatus.OK);
            ctx.json(result);
        }
    }

    /**
     * fieldName selects the multipart part to read and attrName the Perforce attribute to write;
     * they differ only for the ribbon route.
     */
    private static void updateBinary(Context ctx, String fieldName, String attrName)
        throws P4JavaException, HSException, IOException
    {
        UpdateBinaryRequestModel req = ValidateParams.getUpdateBinaryRequestModel(ctx, fieldName, attrName);
        LOGGER.info("updateBinary: attr={} depotFile={} rev={}", attrName, req.getDepotFile(), req.getRev());

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx))
        {
            if (serverTooOld(p4, ctx)) return;

            // The fstat lookup runs before the upload is read, so an unknown path or revision
            // fails before any bytes are consumed.
            IExtendedFileSpec spec = P4JavaHelper.getFstat(p4, req.getDepotFile(), req.getRev());
            // Read the upload bytes once; they are used either for regeneration or stored directly.
            byte[] binaryBytes = req.getStream().readAllBytes();

            // The preview branch does not call setBinaryAttribute; the preview bytes feed
            // ThumbModel, and only the attributes saved from ThumbModel reach Perforce.
            if ("preview".equals(attrName))
            {
                // A preview change regenerates thumb and blur and re-indexes the asset;
                // ribbon/model are stored directly as binary attributes.
                regenerateThumbAndBlur(ctx, p4, spec, binaryBytes);
            }
            else
            {
                // setBinaryAttribute takes a stream, so the buffered bytes are rewrapped; the try
                // block closes the wrapper once the write returns.
                try (InputStream binary = new ByteArrayInputStream(binaryBytes))
                {
                    P4JavaHelper.setBinaryAttribute(p4, spec, attrName, binary);
                }
            }

            ctx.status(HttpStatus.OK);
            // The response names attrName, for example "dam_ribbon" for the ribbon route rather
            // than the field name "ribbon".
            ctx.json(Map.of("depotFile", req.getDepotFile(), "set", List.of(attrName)));
        }
    }

    /**
     * Regenerates the thumb + blur using the supplied preview bytes, saves them as p4 attrs,
     * and re-indexes the asset.
     */
    private static void regenerateThumbAndBlur(Context ctx, CloseableConnection p4,
            IExtendedFileSpec spec, byte[] preview) throws HSException
    {
        try
        {
            // The tenant selects the index that ElasticSearch updates at the end of this method.
            Tenant tenant = ValidateParams.getTenant(ctx);
            // All existing attributes are fetched first so the rebuilt asset model keeps the
            // current values, including the dimension passed to ThumbModel.
            Map<String, byte[]> map = P4JavaHelper.fetchAllAttributes(p4, spec);

            PartialAssetModel assetModel = new PartialAssetModel(tenant, spec);
            assetModel.addAttributes(map);
            // The same attribute map feeds both the standard and the custom attributes of the
            // asset model.
            assetModel.addCustomAttributes(map);

            // ThumbModel is built from the uploaded preview bytes and the dimension read from the
            // existing attributes, and it supplies the blur and tags used below.
            ThumbModel thumbModel = new ThumbModel(tenant, preview, assetModel.getDimension(), spec);

            // Save the thumb attributes before updating the index.
            P4JavaHelper.saveAttributes(p4, spec, thumbModel);

            // The blur and detected tags are copied onto the asset model only after the Perforce
            // save succeeds, so a failed save leaves the index untouched.
            assetModel.addBlur(thumbModel);
            assetModel.setDetected(thumbModel.getTags());
            assetModel.addDetectedToAttributes(thumbModel.getTags());

            String depotFile = spec.getDepotPathString();
            // The end revision of the fstat spec becomes the revision key for the index update,
            // for example 3 becomes "3".
            String rev = String.valueOf(spec.getEndRevision());
            ElasticSearch search = new ElasticSearch(tenant);
            search.updateAssetAttributes(depotFile, rev, assetModel);
        }
        catch (Exception e)
        {
            // Every failure in this method, whether from Perforce, ThumbModel or Elasticsearch,
            // surfaces as an HSException that carries only the original message text, not the
            // cause.
            throw new HSException("regenerateThumbAndBlur failed for " + spec + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * @return true (and populates a 412 response) when the connected Perforce server version is
     *         older than 2024.1 (version number &lt; 20241) or the api_level is less than 96.
     *         Returns false when the server is new enough.
     */
    private static boolean serverTooOld(CloseableConnection p4, Context ctx)
    {
        // Both limits must hold. For example, version 20232 fails the first check, and version
        // 20241 with an api level of 95 fails the second; either way the caller gets a 412.
        if (p4.getServerVersionNumber() >= 20241 && p4.getClientApiLevel() >= 96)
        {
            return false;
        }
        // The message key is handed to ReturnModel, which writes the 412 response onto the
        // context; the caller only has to return.
        ReturnModel.preconditionFailed("hs.serverTooOld", ctx);
        return true;
    }
}

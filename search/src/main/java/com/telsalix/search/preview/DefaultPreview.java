/*
 * Defines the shared base for file previews, holding the tenant, the temp copy of the file, its
 * file spec and values taken from that spec when the object is built. Subclasses provide the
 * rendering. They can hand work to the render service through queue, which only proceeds when
 * isRenderCapable is overridden to return true.
 */
package com.telsalix.search.preview;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.RibbonModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.RenderFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Depot path, revision and extension are read from the file spec once, in the constructor, so
 * later changes to the spec are not seen through these getters.
 */
public abstract class DefaultPreview extends TenantModel implements Preview {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPreview.class);
	
	private final File tmp;
	private final IFileSpec fileSpec;
	
	private final String depotFile;
	private final int rev;
	private final String ext;
	private final ContentType contentType;
	
	/**
	 * Defaults to false, so queue refuses to send work unless a subclass overrides this.
	 */
	@Override
	public boolean isRenderCapable() { return false; }
	
	public DefaultPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) {
		super(tenant);
		this.tmp = tmp;
		this.fileSpec = fileSpec;
		this.depotFile = fileSpec.getDepotPathString();
		this.rev = fileSpec.getEndRevision();
		this.ext = FilenameUtils.getExtension(depotFile);
		this.contentType = contentType;
	}
	
	@Override
	public BufferedImage getRibbon() { return null; }
	
	@Override
	public RibbonModel getRibbonModel() { return null; }

	public File getTmp() { return tmp; }
	
	public IFileSpec getFile() { return fileSpec; }
	
	public String getDepotFile() { return depotFile; }
	
	public int getRev() { return rev; }
	
	public String getExt() { return ext; }
	
	public ContentType getContentType() { return contentType; }

	/**
	 * Returns true only when the render service accepted the request. An incapable preview, or any
	 * exception from building or sending the request, gives false, so callers fall back to local
	 * rendering.
	 */
	protected boolean queue(PreviewModel model) {
		if (!isRenderCapable()) {
			LOGGER.info("Render service not compatible.");
			return false;
		}
		try {
			RenderFactory renderFactory = new RenderFactory(getTenant());
			RenderRequestModel renderRequestModel = new RenderRequestModel(getTenant(), getDepotFile(), getRev(), model);
			LOGGER.info("RenderRequestModel: \n" + renderRequestModel);
			return renderFactory.render(renderRequestModel);
		} catch (Exception e) {
			LOGGER.warn("Render not queued: " + e.getLocalizedMessage(), e);
			return false;
		}
	}
	
	/**
	 * Takes the text after the last slash, e.g. "//depot/a/b.obj" gives "b.obj". A path with no
	 * slash gives lastIndexOf -1, so the whole path is returned.
	 */
	protected String getFileName(IFileSpec fileSpec) {
		String depotPath = fileSpec.getDepotPathString();
		return depotPath.substring(depotPath.lastIndexOf("/") + 1);
	}
}

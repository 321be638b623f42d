/*
 * Decodes preview image bytes and writes a thumb, scaled to fit 320 pixels on its longer side, in
 * the tenant's preview format. It also shrinks the image to a 4x4 grid whose 16 colours become a
 * 96-character hex blur string. Both are computed once in the constructor, and the getters just
 * return them.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.preview.PreviewTypes;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The thumb of a preview, in the tenant's preview format, and its blur: the colours of a 4x4
 * grid over the image as hex text, which stands in while the thumb loads.
 */
public class ThumbModel extends TenantModel {

	private static final int THUMB_SIZE = 320;
	private static final int BLUR_SIZE = 4;

	private final byte[] thumb;
	private final String blur;

	public ThumbModel(Tenant tenant, byte[] preview, String dimension, IFileSpec spec) throws IOException, HSException {
		super(tenant);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(preview));
		// ImageIO.read returns null when no installed reader understands the bytes, so that case
		// becomes an HSException naming the file.
		if (image == null) { throw new HSException("Preview is not a readable image: " + spec.getDepotPathString()); }
		PreviewTypes format = SystemConfigurations.tenant(tenant).getPreviewFormat();
		// Only shrinks: a 1280x640 image gives scale 0.25 and a 320x160 thumb, while a 200x100
		// image keeps scale 1.
		double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
		// Math.max keeps each side at least one pixel, so 2000x3 becomes 320x1 rather than 320x0.
		BufferedImage small = scale(image, (int) Math.max(1, image.getWidth() * scale), (int) Math.max(1, image.getHeight() * scale), format.isAlpha());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The format's lower-cased name is passed as the ImageIO format name; JPG becomes jpg.
		ImageIO.write(small, format.name().toLowerCase(), out);
		thumb = out.toByteArray();
		BufferedImage grid = scale(image, BLUR_SIZE, BLUR_SIZE, false);
		StringBuilder colours = new StringBuilder();
		for (int y = 0; y < BLUR_SIZE; y++) {
			for (int x = 0; x < BLUR_SIZE; x++) {
				// Masking with 0xffffff drops alpha, and %06x pads to six hex digits, so pure red
				// gives ff000000 masked to ff0000.
				colours.append(String.format("%06x", grid.getRGB(x, y) & 0xffffff));
			}
		}
		blur = colours.toString();
	}

	private static BufferedImage scale(BufferedImage image, int width, int height, boolean alpha) {
		// Alpha is kept only when the format supports it. The blur grid is always RGB because its
		// colours drop alpha anyway.
		BufferedImage scaled = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		// Area averaging blends every source pixel into the target, so each grid cell is roughly
		// the average colour of its block.
		g.drawImage(image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, null);
		g.dispose();
		return scaled;
	}

	public byte[] getThumb() { return thumb; }

	public String getBlur() { return blur; }

	/**
	 * No image-tagging service is part of this service, so no tags are detected.
	 */
	public List<String> getTags() { return List.of(); }
}

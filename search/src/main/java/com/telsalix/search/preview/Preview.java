package com.telsalix.search.preview;

import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.RibbonModel;

import java.awt.image.BufferedImage;

public interface Preview {

	boolean isRenderCapable();

	BufferedImage getRibbon();

	RibbonModel getRibbonModel();

	PixelModel getPixelData();

	/**
	 * @return the image, or null when the render was queued with the render service
	 */
	BufferedImage render() throws Exception;
}

/*
 * Lists the output image formats for previews; only PNG carries an alpha channel.
 */
package com.telsalix.search.preview;

public enum PreviewTypes {
	JPG, PNG;

	public boolean isAlpha() { return this == PNG; }
}

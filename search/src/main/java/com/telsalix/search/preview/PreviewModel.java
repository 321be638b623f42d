package com.telsalix.search.preview;

/**
 * What a render request tells the render service about the kind of file to render.
 */
public interface PreviewModel {
}

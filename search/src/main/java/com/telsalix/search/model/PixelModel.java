package com.telsalix.search.model;

/**
 * Pixel data of a preview; no preview here gives any.
 */
public class PixelModel {
}

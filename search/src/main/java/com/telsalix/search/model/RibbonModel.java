package com.telsalix.search.model;

/**
 * Keyframes of a ribbon; no preview here gives any.
 */
public class RibbonModel {
}

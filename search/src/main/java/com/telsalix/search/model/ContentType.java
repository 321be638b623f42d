/*
 * Model file formats; FilterTypesModel holds an indexing flag for each one.
 */
package com.telsalix.search.model;

public enum ContentType {
	OBJ, FBX, STL, PLY, GLTF, GLB
}

package com.telsalix.search.types;

import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.vector.VectorModel;

/**
 * The 3D content types; FBX needs the render service when one is set.
 */
public enum VectorTypes {
	OBJ(new VectorModel(false, "mtllib")),
	FBX(new VectorModel(true, null)),
	STL(new VectorModel(false, null)),
	PLY(new VectorModel(false, null)),
	GLTF(new VectorModel(false, null)),
	GLB(new VectorModel(false, null));

	private final VectorModel model;

	VectorTypes(VectorModel model) {
		this.model = model;
	}

	public static VectorTypes parse(ContentType contentType) {
		return valueOf(contentType.name());
	}

	public VectorModel getModel() { return model; }
}

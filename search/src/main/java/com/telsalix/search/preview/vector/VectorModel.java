package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.preview.PreviewModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A kind of 3D file: whether the render service renders it, and the keyword of the lines that
 * name the files it refers to, such as an OBJ's mtllib.
 */
public class VectorModel implements PreviewModel {

	private final boolean renderCapable;
	private final String reference;

	public VectorModel(boolean renderCapable, String reference) {
		this.renderCapable = renderCapable;
		this.reference = reference;
	}

	public boolean isRenderCapable() { return renderCapable; }

	public void init(CloseableConnection p4, IFileSpec spec, File tmpDir, File input) throws IOException, P4JavaException {
		if (reference == null) { return; }
		String path = spec.getDepotPathString();
		String folder = path.substring(0, path.lastIndexOf('/') + 1);
		for (String line : Files.readAllLines(input.toPath(), StandardCharsets.ISO_8859_1)) {
			String[] words = line.trim().split("\\s+");
			if (!words[0].equals(reference)) { continue; }
			for (int i = 1; i < words.length; i++) {
				String data = (String) p4.exec("print", "-q", folder + words[i]).get(0).get("data");
				FileUtils.writeStringToFile(new File(tmpDir, words[i]), data, StandardCharsets.UTF_8);
			}
		}
	}
}

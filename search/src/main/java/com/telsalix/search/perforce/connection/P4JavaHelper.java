/*
 * Runs Perforce commands against a single file revision through CloseableConnection.exec,
 * addressing each by the depot path and end revision of an IFileSpec. getFstat produces such a
 * spec, and the attribute methods read, write and clear attributes. Binary values are hex-encoded
 * on the way in and decoded on the way out. isBigTraitsSet checks one server configurable.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.model.ThumbModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Perforce commands on file revisions. Attributes go on submitted revisions, so each is forced
 * with -f; binary values travel hex-encoded (-e).
 */
public class P4JavaHelper {

	public static IExtendedFileSpec getFstat(CloseableConnection p4, String depotFile, int rev) throws P4JavaException {
		Map<String, Object> fstat = p4.exec("fstat", depotFile + "#" + rev).get(0);
		// The spec is built from the depotFile and headRev fields of the first fstat record, not
		// from the arguments.
		return new FileSpec(fstat.get("depotFile") + "#" + fstat.get("headRev"));
	}

	public static Map<String, byte[]> fetchAllAttributes(CloseableConnection p4, IFileSpec spec) throws P4JavaException {
		Map<String, byte[]> attributes = new HashMap<>();
		p4.exec("fstat", "-Oae", path(spec)).get(0).forEach((key, value) -> {
			// Each attr- key loses its five-character prefix and its hex value becomes bytes, so
			// attr-blur with 616263 maps blur to the bytes of abc.
			if (key.startsWith("attr-")) { attributes.put(key.substring(5), HexFormat.of().parseHex((String) value)); }
		});
		return attributes;
	}

	public static void setTextAttributes(CloseableConnection p4, IFileSpec spec, Map<String, String> attributes) throws P4JavaException {
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			// Each entry runs its own attribute command, so a failure partway through leaves the
			// earlier names already set.
			p4.exec("attribute", "-f", "-n", attribute.getKey(), "-v", attribute.getValue(), path(spec));
		}
	}

	public static void unsetAttributes(CloseableConnection p4, IFileSpec spec, List<String> names) throws P4JavaException {
		for (String name : names) {
			// Leaving out -v clears the named attribute.
			p4.exec("attribute", "-f", "-n", name, path(spec));
		}
	}

	public static void setBinaryAttribute(CloseableConnection p4, IFileSpec spec, String name, InputStream binary) throws P4JavaException, IOException {
		// The whole stream is read into memory before it is encoded.
		setBinaryAttribute(p4, spec, name, binary.readAllBytes());
	}

	public static void saveAttributes(CloseableConnection p4, IFileSpec spec, ThumbModel thumb) throws P4JavaException {
		setBinaryAttribute(p4, spec, "thumb", thumb.getThumb());
		setTextAttributes(p4, spec, Map.of("blur", thumb.getBlur()));
	}

	public static boolean isBigTraitsSet(CloseableConnection p4) throws P4JavaException {
		// configure show returns no records for an unset configurable, which reads as false.
		return !p4.exec("configure", "show", "trait.storagedepot.min").isEmpty();
	}

	private static String path(IFileSpec spec) {
		return spec.getDepotPathString() + "#" + spec.getEndRevision();
	}

	private static void setBinaryAttribute(CloseableConnection p4, IFileSpec spec, String name, byte[] value) throws P4JavaException {
		// formatHex writes two lowercase characters per byte, so a five-byte ribbon is sent as a
		// ten-character value.
		p4.exec("attribute", "-f", "-e", "-n", name, "-v", HexFormat.of().formatHex(value), path(spec));
	}
}

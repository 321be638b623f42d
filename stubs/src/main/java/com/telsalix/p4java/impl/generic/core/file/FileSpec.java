// Stand-in for the Perforce client library: a parsed //path#rev.
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.IExtendedFileSpec;

public class FileSpec implements IExtendedFileSpec {
	private final String path;
	private final int rev;

	/** Without {@code #} the revision is 0 (head). */
	public FileSpec(String spec) {
		int i = spec.lastIndexOf('#');
		path = i < 0 ? spec : spec.substring(0, i);
		rev = i < 0 ? 0 : Integer.parseInt(spec.substring(i + 1));
	}

	public String getDepotPathString() {
		return path;
	}

	public int getEndRevision() {
		return rev;
	}

	public String toString() {
		return rev == 0 ? path : path + "#" + rev;
	}
}

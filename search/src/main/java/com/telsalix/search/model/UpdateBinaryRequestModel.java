/*
 * Carries one binary upload for a file revision, with the depot path and revision already split
 * and checked by ValidateParams, and the uploaded content as an unread stream.
 */
package com.telsalix.search.model;

import java.io.InputStream;

public class UpdateBinaryRequestModel {

	private final String depotFile;
	private final int rev;
	/**
	 * P4JavaHelper.setBinaryAttribute reads this stream whole into memory.
	 */
	private final InputStream stream;

	public UpdateBinaryRequestModel(String depotFile, int rev, InputStream stream) {
		this.depotFile = depotFile;
		this.rev = rev;
		this.stream = stream;
	}

	public String getDepotFile() { return depotFile; }

	public int getRev() { return rev; }

	public InputStream getStream() { return stream; }
}

// Stand-in for the Perforce client library: a depot file revision.
package com.telsalix.p4java.core.file;

public interface IFileSpec {
	String getDepotPathString();
	/** The revision, 0 for head. */
	int getEndRevision();
}

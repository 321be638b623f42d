// Stand-in for the Perforce client library: one line of the protections table.
package com.telsalix.p4java.admin;

public interface IProtectionEntry {
	String getMode();
	String getUserName();
	String getHostName();
	String getPath();
	boolean isPathExcluded();
}

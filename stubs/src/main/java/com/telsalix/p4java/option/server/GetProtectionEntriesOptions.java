// Stand-in for the Perforce client library: options of the protects command.
package com.telsalix.p4java.option.server;

public class GetProtectionEntriesOptions {
	private String hostName;

	public GetProtectionEntriesOptions setHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	public String getHostName() {
		return hostName;
	}
}

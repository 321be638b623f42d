// Stand-in for the Perforce client library: a connection to a server.
package com.telsalix.p4java.server;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import java.util.*;

public interface IOptionsServer {
	void connect() throws P4JavaException;
	void disconnect();
	void setUserName(String user);
	/** A refusal throws {@link com.telsalix.p4java.exception.RequestException}. */
	List<Map<String, Object>> execMapCmd(String cmd, String[] args, Map<String, Object> inMap) throws P4JavaException;
	List<IProtectionEntry> getProtectionEntries(List<IFileSpec> files, GetProtectionEntriesOptions opts) throws P4JavaException;
}

/*
 * Wraps one P4Java server connection for use in try-with-resources. The constructor connects as
 * the given user and caches the first record of the info command, which the version getters later
 * parse without another round trip. ConnectionSession calls login straight after construction, and
 * a failed login closes the connection itself.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.p4java.server.IOptionsServer;
import com.telsalix.p4java.server.ServerFactory;
import com.telsalix.search.exception.HSException;

import java.util.List;
import java.util.Map;

/**
 * A Perforce connection that reads the server's info once on connecting.
 */
public class CloseableConnection implements AutoCloseable {

	private final IOptionsServer server;
	private final Map<String, Object> info;

	public CloseableConnection(String p4port, String user) throws P4JavaException, HSException {
		// This is checked before any P4Java call, so a tenant without a port fails with
		// HSException.
		if (p4port == null) { throw new HSException("No P4PORT set."); }
		server = ServerFactory.getOptionsServer(p4port);
		server.setUserName(user);
		server.connect();
		info = exec("info").get(0);
	}

	public void login(String password) throws P4JavaException {
		try {
			// String.valueOf turns a null password into text, because Map.of rejects null values.
			server.execMapCmd("login", new String[0], Map.of("password", String.valueOf(password)));
		} catch (P4JavaException e) {
			// Closing here means a caller whose login fails never holds an open connection.
			close();
			throw e;
		}
	}

	public List<Map<String, Object>> exec(String cmd, String... args) throws P4JavaException {
		return server.execMapCmd(cmd, args, null);
	}

	public List<IProtectionEntry> getProtectionEntries(List<IFileSpec> files, GetProtectionEntriesOptions opts) throws P4JavaException {
		return server.getProtectionEntries(files, opts);
	}

	/**
	 * The release in the server version as a number, such as 20241 for 2024.1.
	 */
	public int getServerVersionNumber() {
		// Takes the third slash-separated part of serverVersion and drops its dots: a value of the
		// form a/b/2024.1/c gives 20241.
		return Integer.parseInt(((String) info.get("serverVersion")).split("/")[2].replace(".", ""));
	}

	public int getClientApiLevel() {
		return Integer.parseInt((String) info.get("apiLevel"));
	}

	/**
	 * A null value unsets the configurable.
	 */
	public void setOrUnsetServerConfigurationValue(String name, String value) throws P4JavaException {
		if (value == null) {
			// configure unset takes the bare name, while set takes name=value as a single
			// argument.
			exec("configure", "unset", name);
		} else {
			exec("configure", "set", name + "=" + value);
		}
	}

	@Override
	public void close() {
		server.disconnect();
	}
}

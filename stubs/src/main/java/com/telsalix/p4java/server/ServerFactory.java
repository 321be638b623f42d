// Stand-in for the Perforce client library: connects to the stand-in server stubs.P4d.
package com.telsalix.p4java.server;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.*;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import java.io.*;
import java.net.Socket;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ServerFactory {
	/**
	 * Nothing is parsed or checked here, unlike the Perforce client library, whose factory rejects
	 * a malformed server URI. This stub takes the last two colon-separated parts as host and port,
	 * so a bad value fails only at connect.
	 */
	public static IOptionsServer getOptionsServer(String p4port) {
		return new Server(p4port.split(":"));
	}
}

/** Wire format: length-prefixed UTF-8 strings; one socket per session. */
final class Server implements IOptionsServer {
	private final String[] port;
	private String user = "";
	private DataInputStream in;
	private DataOutputStream out;

	Server(String[] port) {
		this.port = port;
	}

	public void connect() throws P4JavaException {
		try {
			Socket s = new Socket(port[port.length - 2], Integer.parseInt(port[port.length - 1]));
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		} catch (IOException | RuntimeException e) {
			throw new P4JavaException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		try {
			if (in != null) in.close(); // closes the socket
		} catch (IOException e) {
		}
		in = null;
	}

	public void setUserName(String user) {
		this.user = user == null ? "" : user;
	}

	public synchronized List<Map<String, Object>> execMapCmd(String cmd, String[] args, Map<String, Object> inMap) throws P4JavaException {
		try {
			write(user, cmd);
			out.writeInt(args.length);
			write(args);
			inMap = inMap == null ? Map.of() : inMap;
			out.writeInt(inMap.size());
			for (var e : inMap.entrySet()) write(e.getKey(), String.valueOf(e.getValue()));
			out.flush();
			if (!in.readBoolean()) throw new RequestException(read());
			List<Map<String, Object>> r = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--) {
				Map<String, Object> m = new LinkedHashMap<>();
				for (int k = in.readInt(); k > 0; k--) m.put(read(), read());
				r.add(m);
			}
			return r;
		} catch (IOException e) {
			disconnect();
			throw new P4JavaException(e.getMessage(), e);
		}
	}

	public List<IProtectionEntry> getProtectionEntries(List<IFileSpec> files, GetProtectionEntriesOptions opts) throws P4JavaException {
		List<String> a = new ArrayList<>();
		if (opts != null && opts.getHostName() != null) a.addAll(List.of("-h", opts.getHostName()));
		if (files != null) for (IFileSpec f : files) a.add(f.getDepotPathString());
		return execMapCmd("protects", a.toArray(new String[0]), null).stream().<IProtectionEntry>map(m -> new Entry((String) m.get("perm"),
				(String) m.get("user"), (String) m.get("host"), (String) m.get("depotFile"), m.containsKey("unmap"))).toList();
	}

	private void write(String... s) throws IOException {
		for (String x : s) {
			byte[] b = x.getBytes(UTF_8);
			out.writeInt(b.length);
			out.write(b);
		}
	}

	private String read() throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, UTF_8);
	}

	private record Entry(String getMode, String getUserName, String getHostName, String getPath, boolean isPathExcluded) implements IProtectionEntry {}
}

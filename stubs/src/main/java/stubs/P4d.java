// Stand-in for the Perforce server: a small file-backed server for the stand-in client library (sample root: stubs/p4d).
package stubs;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Usage: {@code java stubs.P4d <port> <root>}. All state lives in files under root, read on each command. */
public class P4d implements AutoCloseable {
	private static final List<String> MODES = List.of("none", "list", "read", "open", "write", "admin", "super");
	private ServerSocket server;
	private Path root;

	public static P4d start(int port, Path root) throws IOException {
		P4d d = new P4d();
		d.root = root;
		d.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		d.accept();
		return d;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("P4d listening on port " + start(Integer.parseInt(args[0]), Path.of(args[1])).getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void accept() {
		Thread t = new Thread(this::serve);
		t.setDaemon(true);
		t.start();
	}

	/** Request: user, command, args, input map. Answer: true and maps, or false and a message. */
	private void serve() {
		try (Socket s = server.accept(); var in = new DataInputStream(s.getInputStream());
				var out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
			accept();
			String ip = s.getInetAddress().getHostAddress(), login = null;
			while (true) {
				String user = read(in), cmd = read(in), log = user + "@" + ip + " " + cmd;
				String[] a = new String[in.readInt()];
				for (int i = 0; i < a.length; i++) log += " " + ((a[i] = read(in)).length() > 80 ? a[i].substring(0, 80) + "..." : a[i]);
				Map<String, String> m = new HashMap<>();
				for (int i = in.readInt(); i > 0; i--) m.put(read(in), read(in));
				if (server.isClosed()) return;
				System.out.println(log);
				try {
					List<Map<String, String>> r;
					if (!cmd.equals("login")) r = exec(user, ip, user.equals(login), cmd, a);
					else if (m.getOrDefault("password", "").equals(props("users.properties").getProperty(user))) r = List.of(map("User", login = user));
					else throw new Exception("Password invalid.");
					out.writeBoolean(true);
					out.writeInt(r.size());
					for (var e : r) {
						out.writeInt(e.size());
						for (var kv : e.entrySet()) write(out, kv.getKey(), kv.getValue());
					}
				} catch (Exception e) {
					out.writeBoolean(false);
					write(out, Objects.toString(e.getMessage(), e.toString()));
				}
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	private synchronized List<Map<String, String>> exec(String user, String ip, boolean auth, String cmd, String[] a) throws Exception {
		Properties p = props("server.properties");
		if (cmd.equals("info")) return List.of(map("serverVersion", "P4D/STUB/" + p.getProperty("version", "2024.1") + "/0", "apiLevel", p.getProperty("apiLevel", "96")));
		if (cmd.equals("license")) throw new Exception("Server is unlicensed.");
		if (!auth) throw new Exception("Perforce password (P4PASSWD) invalid or unset.");
		Map<String, String> o = new HashMap<>();
		int i = 0;
		for (; i < a.length && a[i].startsWith("-"); i++) o.put(a[i], a[i].matches(cmd.equals("keys") ? "-e" : "-[hnv]") ? a[++i] : "");
		String f = i < a.length ? a[i] : "", g = i + 1 < a.length ? a[i + 1] : null, h = o.getOrDefault("-h", ip);
		int need = cmd.equals("attribute") ? 5 : cmd.equals("configure") && !f.equals("show") ? 6 : 0; // admin, super
		if (need > 0 && perm(user, ip) < need) throw new Exception("You don't have permission for this operation.");
		return switch (cmd) {
		// The whole matching table is returned with no filtering by file argument, and -m takes
		// the maximum over all paths. The real protects command narrows both to the given files.
		case "protects" -> o.containsKey("-m") ? List.of(map("permMax", MODES.get(perm(user, h)))) : protects(user, h).stream()
				.map(t -> map("perm", t[0], "host", t[3], "user", t[2], "depotFile", t[4].replaceFirst("^-", ""), "unmap", t[4].startsWith("-") ? "" : null)).toList();
		case "fstat", "print" -> {
			Rev v = rev(f);
			boolean print = cmd.equals("print");
			var e = map("depotFile", v.path, print ? "rev" : "headRev", "" + v.rev, print ? "data" : "headType", print ? text(at("depots", v)) : "text");
			File[] x = at("attrs", v).toFile().listFiles();
			if (x != null && (o.containsKey("-Oa") || o.containsKey("-Oae"))) for (File n : x)
				e.put("attr-" + n.getName(), o.containsKey("-Oae") ? HexFormat.of().formatHex(Files.readAllBytes(n.toPath())) : text(n.toPath()));
			yield List.of(e);
		}
		case "attribute" -> {
			if (!o.containsKey("-f")) throw new Exception("Attributes of submitted revisions can only be set with -f.");
			Rev v = rev(f);
			String n = o.get("-n"), val = o.get("-v");
			Path d = at("attrs", v);
			if (val == null) Files.deleteIfExists(d.resolve(n));
			else Files.write(Files.createDirectories(d).resolve(n), o.containsKey("-e") ? HexFormat.of().parseHex(val) : val.getBytes(UTF_8));
			yield List.of();
		}
		case "depots" -> list("depots.properties", "*", "name", "type");
		case "keys" -> list("keys.properties", o.getOrDefault("-e", "*"), "key", "value");
		case "key" -> {
			if (g != null) store("keys.properties", f, g);
			yield List.of(map("key", f, "value", props("keys.properties").getProperty(f, "0")));
		}
		case "configure" -> {
			if (f.equals("show")) yield list("config.properties", g == null ? "*" : g, "Name", "Value");
			String[] kv = g.split("=", 2);
			store("config.properties", kv[0], kv.length > 1 ? kv[1] : null);
			yield List.of();
		}
		default -> throw new Exception("Unknown command.  Try 'p4 help' for info.");
		};
	}

	private List<String[]> protects(String user, String host) throws IOException {
		Path p = root.resolve("protect");
		// Only user lines whose user and host are * or an exact match count here. Perforce also
		// matches group lines, wildcards and IP ranges.
		return (Files.exists(p) ? Files.readAllLines(p) : List.<String>of()).stream().map(l -> l.trim().split("\\s+"))
				.filter(t -> t.length > 4 && t[1].equals("user") && List.of("*", user).contains(t[2]) && List.of("*", host).contains(t[3])).toList();
	}

	private int perm(String user, String host) throws IOException {
		// Exclusion lines are simply skipped here, whereas in Perforce a later exclusion removes
		// access granted by earlier lines.
		return protects(user, host).stream().filter(t -> !t[4].startsWith("-")).mapToInt(t -> MODES.indexOf(t[0])).reduce(0, Math::max);
	}

	private record Rev(String path, int rev) {}

	private Path at(String dir, Rev v) {
		return root.resolve(dir + "/" + v.path.substring(2) + "#" + v.rev);
	}

	/** Resolves {@code //path[#rev|#head]}; head is the highest revision. */
	private Rev rev(String spec) throws Exception {
		int i = spec.lastIndexOf('#');
		String p = i < 0 ? spec : spec.substring(0, i), n = p.substring(p.lastIndexOf('/') + 1) + "#";
		try {
			// Only a number or #head is understood. Other specifiers such as @change or #have end
			// in no such file(s), though Perforce accepts them.
			int r = i < 0 || spec.endsWith("#head") ? 0 : Integer.parseInt(spec.substring(i + 1));
			if (r == 0) for (String x : root.resolve("depots/" + p.substring(2)).getParent().toFile().list())
				if (x.matches("\\Q" + n + "\\E\\d+")) r = Math.max(r, Integer.parseInt(x.substring(n.length())));
			Rev v = new Rev(p, r);
			if (p.startsWith("//") && !p.contains("..") && Files.isRegularFile(at("depots", v))) return v;
		} catch (RuntimeException e) {
		}
		throw new Exception(spec + " - no such file(s).");
	}

	private static String text(Path p) throws IOException {
		return new String(Files.readAllBytes(p), UTF_8);
	}

	private Properties props(String name) throws IOException {
		Properties p = new Properties();
		Path f = root.resolve(name);
		if (Files.exists(f)) try (Reader r = Files.newBufferedReader(f)) {
			p.load(r);
		}
		return p;
	}

	private void store(String name, String key, String value) throws IOException {
		Properties p = props(name);
		if (value == null) p.remove(key);
		else p.setProperty(key, value);
		try (Writer w = Files.newBufferedWriter(root.resolve(name))) {
			p.store(w, null);
		}
	}

	private List<Map<String, String>> list(String name, String glob, String k, String v) throws IOException {
		Properties p = props(name);
		String re = "\\Q" + glob.replace("*", "\\E.*\\Q") + "\\E";
		return new TreeSet<>(p.stringPropertyNames()).stream().filter(x -> x.matches(re)).map(x -> map(k, x, v, p.getProperty(x))).toList();
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static String read(DataInputStream in) throws IOException {
		return new String(in.readNBytes(in.readInt()), UTF_8);
	}

	private static void write(DataOutputStream out, String... s) throws IOException {
		for (String x : s) {
			byte[] b = x.getBytes(UTF_8);
			out.writeInt(b.length);
			out.write(b);
		}
	}
}

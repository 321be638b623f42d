/*
 * Drives the update routes end to end over HTTP against the Main app. The P4d server keeps
 * attributes as files under the test directory, so results are read straight off disk. start
 * brings up Perforce and Elasticsearch, waits for both services, and adds a /permissions route
 * that exposes AbstractController.getPermissions. post builds multipart bodies by hand and chooses
 * Basic or X-Auth authentication from the credential's shape. All tests share one app, one P4d and
 * one Properties object, so a test that changes shared state puts it back.
 */
package com.telsalix.search.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.search.Main;
import com.telsalix.search.TestServers;
import com.telsalix.search.service.ElasticService;
import com.telsalix.search.service.PerforceAuthService;

import io.javalin.Javalin;

import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.*;
import java.util.*;

import javax.imageio.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import stubs.P4d;

class UpdateControllerTest {

	/**
	 * README names revision 2 and OLD revision 1 of the same file; CLEAR is the JSON list that
	 * clears only blur.
	 */
	static final String ADMIN = "admin:admin-pass", README = "//depot/docs/readme.txt#2", OLD = "//depot/docs/readme.txt#1", CLEAR = "[\"blur\"]";

	@TempDir
	static Path dir;
	static P4d p4d;
	static Javalin app;
	static Properties props;

	@BeforeAll
	static void start() throws Exception {
		p4d = TestServers.perforce(dir);
		props = TestServers.settings(p4d, TestServers.elastic());
		PerforceAuthService.waitFor();
		ElasticService.waitFor();
		// The app starts on port 0 only after both services are ready; the extra route prints the
		// protection entry paths, or null when getEntries returns null.
		app = Main.app().post("/permissions", ctx -> {
			List<IProtectionEntry> entries = AbstractController.getPermissions(ctx).getEntries();
			ctx.result(String.valueOf(entries == null ? null : entries.stream().map(IProtectionEntry::getPath).toList()));
		}).start(0);
	}

	@AfterAll
	static void stop() {
		app.stop();
		p4d.close();
	}

	@Test
	void attributesAreSetThenCleared() throws Exception {
		// Sets two attributes in one request, then clears one of them and checks the other is left
		// alone.
		assertEquals(200, post("attributes", ADMIN, "depotFile", README, "attribute", "{\"blur\":\"abc\",\"dam_scene_refs\":\"[]\"}").statusCode());
		assertEquals("abc", Files.readString(attribute(README, "blur")));
		assertEquals(200, post("attributes", ADMIN, "depotFile", README, "clearAttrs", CLEAR).statusCode());
		assertFalse(Files.exists(attribute(README, "blur")));
		assertTrue(Files.exists(attribute(README, "dam_scene_refs")));
	}

	@Test
	void ribbonIsStoredByteForByte() throws Exception {
		// Zero, 255 and a CR LF pair would all be altered by text handling, so equal bytes show
		// the hex round trip is exact.
		byte[] ribbon = { 0, 1, (byte) 255, 13, 10 };
		// This credential has no colon, so post sends it as an X-Auth-Token header, which the
		// loaded settings must accept.
		assertEquals(200, post("ribbon", "change-me-token", "depotFile", README, "ribbon", ribbon).statusCode());
		assertArrayEquals(ribbon, Files.readAllBytes(attribute(README, "dam_ribbon")));
	}

	@Test
	void previewSavesThumbAndBlurAndUpdatesTheDocument() throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		// Filling the left half, 320 of 640 columns, leaves the right half black, so the blur
		// should run from white to black.
		image.getGraphics().fillRect(0, 0, 320, 480);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String spec = "//depot/models/cube.obj#1";
		assertEquals(200, post("preview", ADMIN, "depotFile", spec, "preview", png.toByteArray()).statusCode());
		// The stored thumb is expected to be 320 pixels wide, half the uploaded width.
		assertEquals(320, ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(attribute(spec, "thumb")))).getWidth());
		String blur = Files.readString(attribute(spec, "blur"));
		assertTrue(blur.startsWith("ffffff") && blur.endsWith("000000"), blur);
		// The document id is the URL-encoded spec in the default tenant's index, and that document
		// must now hold the same blur string.
		assertTrue(TestServers.elastic("GET", "/p4search-default/_doc/%2F%2Fdepot%2Fmodels%2Fcube.obj%231").contains(blur));
	}

	@Test
	void accessVersionAndInputRules() throws Exception {
		Object[] clear = { "depotFile", README, "clearAttrs", CLEAR };
		assertEquals(401, post("attributes", null, clear).statusCode());
		assertEquals(401, post("attributes", "admin:wrong", clear).statusCode());
		// The writer user authenticates but lacks admin rights, so the body is the full 403 JSON.
		assertEquals("{\"status\":403,\"message\":\"Admins, super users and X-Auth tokens only.\"}", post("attributes", "writer:writer-pass", clear).body());
		assertEquals(200, post("attributes", "super:super-pass", clear).statusCode());
		Path server = dir.resolve("p4d/server.properties");
		// A server.properties file in the P4d directory changes what the server reports; version
		// 2023.2 is expected to fail the version check with 412.
		Files.writeString(server, "version=2023.2");
		assertEquals(412, post("ribbon", ADMIN, "depotFile", OLD, "ribbon", new byte[1]).statusCode());
		// Writing replaces the file, so this drops the version override and lowers only the API
		// level.
		Files.writeString(server, "apiLevel=95");
		assertEquals(412, post("attributes", ADMIN, clear).statusCode());
		// Deleting the file restores the default server for the asserts and tests that follow.
		Files.delete(server);
		// The refused ribbon upload must not have written anything.
		assertFalse(Files.exists(attribute(OLD, "dam_ribbon")));
		// The cases, in order: no depotFile, no revision, an unsupported name, malformed JSON, and
		// neither attribute nor clearAttrs.
		for (Object[] bad : new Object[][] { { "clearAttrs", CLEAR }, { "depotFile", "//depot/docs/readme.txt", "clearAttrs", CLEAR },
				{ "depotFile", README, "attribute", "{\"owner\":\"x\"}" }, { "depotFile", README, "attribute", "{blur" }, { "depotFile", README } }) {
			assertEquals(400, post("attributes", ADMIN, bad).statusCode());
		}
		// The model route without its upload field is a 400.
		assertEquals(400, post("model", ADMIN, "depotFile", README).statusCode());
	}

	@Test
	void permissionsAreTheCallersProtectionsForItsHostOrNoneWhenOff() throws Exception {
		// With permission.required unset, the entries are null and the route prints null.
		assertEquals("null", post("/permissions", null).body());
		props.setProperty("permission.required", "true");
		try {
			assertEquals("[//..., //depot/...]", post("/permissions", "writer:writer-pass").body());
		} finally {
			// Removed in finally so that later tests see permissions off again.
			props.remove("permission.required");
		}
	}

	static Path attribute(String spec, String name) {
		// Drops the leading //, so readme.txt#2 and blur map to
		// p4d/attrs/depot/docs/readme.txt#2/blur.
		return dir.resolve("p4d/attrs/" + spec.substring(2) + "/" + name);
	}

	/**
	 * Posts name, value pairs as multipart/form-data; a credential with a colon is Basic, another
	 * an X-Auth token.
	 */
	static HttpResponse<String> post(String route, String credential, Object... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come in name, value pairs: a byte[] value becomes a file part named f, and
		// anything else is sent as its toString text.
		for (int i = 0; i < fields.length; i += 2) {
			boolean file = fields[i + 1] instanceof byte[];
			body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + (file ? "\"; filename=\"f" : "") + "\"\r\n\r\n").getBytes());
			body.writeBytes(file ? (byte[]) fields[i + 1] : fields[i + 1].toString().getBytes());
			body.writeBytes("\r\n".getBytes());
		}
		// The closing delimiter is the boundary b followed by --.
		body.writeBytes("--b--\r\n".getBytes());
		// A route starting with / is used as given; any other route goes under /api/v1.4/update/.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + (route.startsWith("/") ? route : "/api/v1.4/update/" + route)))
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
		// A null credential sends no auth header at all, which the access test expects to be a
		// 401.
		if (credential != null && credential.contains(":")) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credential.getBytes()));
		} else if (credential != null) {
			request.header("X-Auth-Token", credential);
		}
		return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
	}
}

/*
 * Renders the cube.obj revision from the P4d depot through VectorPreview, once locally as OBJ and
 * once as FBX with a render service, and checks that the temporary folder is gone afterwards. Each
 * test starts its own P4d in a fresh temp directory and closes it when done.
 */
package com.telsalix.search.preview.vector;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.TestServers;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.service.PerforceAuthService;

import java.awt.*;
import java.awt.image.*;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import stubs.P4d;
import stubs.Renderer;

class VectorPreviewTest {

	@TempDir
	Path dir;

	@Test
	void anObjIsRenderedWithItsMaterialAndTheFolderRemoved() throws Exception {
		BufferedImage image = render(ContentType.OBJ, null);
		// Checks the pixel count of 1440 by 810 rather than each side separately.
		assertEquals(1440 * 810, image.getWidth() * image.getHeight());
		Color centre = new Color(image.getRGB(720, 405));
		// A centre red more than twice its green and blue is taken as a sign that the material
		// named by the OBJ's mtllib line was applied.
		assertTrue(centre.getRed() > 2 * centre.getGreen() && centre.getRed() > 2 * centre.getBlue(), centre.toString());
	}

	@Test
	void aTypeNeedingTheRenderServiceIsQueued() throws Exception {
		HttpServer renderer = Renderer.start(0);
		try {
			// With render.url set and FBX needing the service, render returns null once the
			// request is queued.
			assertNull(render(ContentType.FBX, "http://127.0.0.1:" + renderer.getAddress().getPort() + "/render"));
		} finally {
			renderer.stop(0);
		}
	}

	private BufferedImage render(ContentType type, String renderUrl) throws Exception {
		try (P4d p4d = TestServers.perforce(dir)) {
			// Port 1 is not expected to answer, so only the Perforce service is waited for.
			Properties props = TestServers.settings(p4d, "http://127.0.0.1:1");
			// This is set after settings has loaded the properties, and the FBX test relies on the
			// change being seen.
			if (renderUrl != null) { props.setProperty("render.url", renderUrl); }
			PerforceAuthService.waitFor();
			// Copies the stored revision to a separate file for VectorPreview to read.
			Path revision = Files.copy(dir.resolve("p4d/depots/depot/models/cube.obj#1"), dir.resolve("revision"));
			VectorPreview preview = new VectorPreview(SystemConfigurations.getTenantList().get(0), revision.toFile(), new FileSpec("//depot/models/cube.obj#1"), type);
			BufferedImage image = preview.render();
			assertFalse(preview.getTmpDir().exists());
			return image;
		}
	}
}

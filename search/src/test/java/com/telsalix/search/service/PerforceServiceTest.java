package com.telsalix.search.service;

import static org.junit.jupiter.api.Assertions.*;

import com.telsalix.search.TestServers;

import java.nio.file.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import stubs.P4d;

class PerforceServiceTest {

	@TempDir
	Path dir;
	P4d p4d;

	@BeforeEach
	void start() throws Exception {
		p4d = TestServers.perforce(dir);
		TestServers.settings(p4d, "http://127.0.0.1:1");
		PerforceAuthService.waitFor();
	}

	@AfterEach
	void stop() {
		p4d.close();
	}

	@Test
	void authStartupWritesTheDefaultKeys() throws Exception {
		String keys = Files.readString(dir.resolve("p4d/keys.properties"));
		assertTrue(keys.contains("search.previewFormat=\"JPG\""), keys);
		// Properties.store escapes each colon as a backslash and a colon, hence the doubled
		// backslashes before every colon.
		assertTrue(keys.contains("search.indexFilter={\"includes\"\\:[\"//...\"],\"excludes\"\\:[]}"), keys);
		assertTrue(keys.contains("\"OBJ\"\\:true"), keys);
	}

	@Test
	void startupExcludesTheSpecDepotOnceAndLeavesBigTraitsUnsetWhenUnlicensed() throws Exception {
		PerforceService.waitFor();
		// A second wait must not append //spec/... again; the exact excludes array asserted below
		// allows a single entry only.
		PerforceService.waitFor();
		String keys = Files.readString(dir.resolve("p4d/keys.properties"));
		assertTrue(keys.contains("\"excludes\"\\:[\"//spec/...\"]}"), keys);
		assertTrue(keys.contains("search.typeFilter={\"types\"\\:{\"FBX\"\\:true"), keys);
		assertFalse(Files.exists(dir.resolve("p4d/config.properties")));
	}
}

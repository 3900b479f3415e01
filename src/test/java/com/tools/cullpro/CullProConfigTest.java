/*
 * Runs the client entrypoint through the loader's initializeClient and checks cullpro.json after
 * each run. A missing file is written with maxPerType 200, and values out of range are clamped. A
 * missing key takes its default, an empty file leaves the last loaded settings, and a malformed
 * file resets everything to defaults. Each step relies on the settings the step before left
 * behind.
 */
package com.tools.cullpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.fabricmc.loader.impl.GameClassLoader;

import org.junit.jupiter.api.Test;

/** Job 1: the loader calls the client entrypoint, which loads the settings file. */
class CullProConfigTest {

	@Test
	void startWritesReadsAndFallsBack() throws Exception {
		Files.deleteIfExists(TestGame.CONFIG);
		GameClassLoader.initializeClient();
		assertEquals(200, JsonParser.parseString(Files.readString(TestGame.CONFIG)).getAsJsonObject().get("maxPerType").getAsInt());

		Files.writeString(TestGame.CONFIG, "{\"maxPerType\": 0, \"maxTotal\": 250000, \"debug\": true}");
		GameClassLoader.initializeClient();
		CullProConfig config = CullProConfig.get();
		// 0 comes back as 1 and 250,000 as 100,000, so bad values are clamped rather than
		// rejected.
		assertEquals(1, config.maxPerType);
		assertEquals(100_000, config.maxTotal);
		assertEquals(500, config.maxParticles);
		assertTrue(config.debug);

		// An empty file keeps the current settings; a malformed one gives the defaults.
		Files.writeString(TestGame.CONFIG, "");
		GameClassLoader.initializeClient();
		assertEquals(1, CullProConfig.get().maxPerType);
		Files.writeString(TestGame.CONFIG, "{\"maxPerType\": ");
		GameClassLoader.initializeClient();
		assertEquals(200, CullProConfig.get().maxPerType);
		assertEquals(false, CullProConfig.get().debug);
	}
}

/*
 * Loads the shared configuration once when the client starts and logs the resulting limits. Later
 * calls to CullProConfig.get() then see the file's values, or the defaults if loading failed.
 */
package com.tools.cullpro;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CullProClient implements ClientModInitializer {
	public static final String MOD_ID = "cullpro";
	public static final Logger LOGGER = LoggerFactory.getLogger("CullPro");

	@Override
	public void onInitializeClient() {
		// load() has to run before get(). Until then get() returns the built-in defaults, and the
		// log would show those instead of the file's values.
		CullProConfig.load();
		CullProConfig config = CullProConfig.get();
		LOGGER.info("[CullPro] loaded - enabled={}, maxPerType={}, maxTotal={}, maxItemCount={}, maxParticles={}, priorityFlyingArrows={}, splitFallingBlocks={}, adaptiveThrottling={}",
			config.enabled, config.maxPerType, config.maxTotal, config.maxItemCount, config.maxParticles,
			config.priorityFlyingArrows, config.splitFallingBlocks, config.adaptiveThrottling);
	}
}

/*
 * Keeps the mod's limits in one static instance. load() fills it from cullpro.json in the loader's
 * config directory, or writes the current defaults there when the file is missing. Callers should
 * run load() before relying on get(). Any read, parse or write failure replaces the instance with
 * fresh defaults.
 */
package com.tools.cullpro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class CullProConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static CullProConfig instance = new CullProConfig();

	public boolean enabled = true;
	public int maxPerType = 200;
	public int maxTotal = 500;
	public int maxItemCount = 400;
	public int maxParticles = 500;
	public boolean priorityFlyingArrows = true;
	public boolean splitFallingBlocks = true;
	public boolean adaptiveThrottling = true;
	public boolean debug = false;

	public static CullProConfig get() {
		return instance;
	}

	public static void load() {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("cullpro.json");
		try {
			if (Files.exists(file)) {
				CullProConfig loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), CullProConfig.class);
				// A null parse result keeps the previous instance and skips sanitizing.
				if (loaded != null) {
					instance = loaded.sanitize();
				}
			} else {
				Files.writeString(file, GSON.toJson(instance), StandardCharsets.UTF_8);
			}
		} catch (Exception exception) {
			CullProClient.LOGGER.warn("[CullPro] could not read/write {} - using defaults ({})", file, exception.toString());
			instance = new CullProConfig();
		}
	}

	private CullProConfig sanitize() {
		// Only the numeric limits are clamped, and booleans pass through unchanged. For example, a
		// maxPerType of 0 becomes 1, and 250000 becomes 100000.
		this.maxPerType = clamp(this.maxPerType, 1, 100_000);
		this.maxTotal = clamp(this.maxTotal, 1, 100_000);
		this.maxItemCount = clamp(this.maxItemCount, 1, 100_000_000);
		this.maxParticles = clamp(this.maxParticles, 1, 100_000);
		return this;
	}

	/**
	 * Assumes min <= max. A value below min returns min; otherwise the smaller of value and max is
	 * returned.
	 */
	private static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		return Math.min(value, max);
	}
}

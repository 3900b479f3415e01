package com.tools.cullpro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * The game's part in the tests: settings through the mod's file, a level around the camera at the
 * origin, and frames through {@link LevelExtractor}, whose mixins reach the mod.
 */
final class TestGame {
	static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("cullpro.json");

	final Minecraft minecraft = Minecraft.getInstance();
	final ClientLevel level = new ClientLevel();
	final LevelExtractor extractor = new LevelExtractor();
	private final LevelRenderState state = new LevelRenderState();

	/** Loads the given settings file and enters a new, empty level. */
	TestGame(String settings) throws IOException {
		Files.writeString(CONFIG, settings, StandardCharsets.UTF_8);
		CullProConfig.load();
		minecraft.level = level;
		minecraft.player = null;
		minecraft.cameraEntity = null;
		minecraft.fps = 120;
		extractor.setLevel(level);
	}

	<E extends Entity> E add(E entity) {
		level.addEntity(entity);
		return entity;
	}

	/** An entity of the given type at the given distance from the camera. */
	Entity add(EntityType type, double distance) {
		return add(new Entity(type, distance, 0, 0));
	}

	/** Renders one frame and gives the entities that reached the render state. */
	List<Entity> frame() {
		extractor.extractVisibleEntities(new Camera(new Vec3(0, 0, 0)), new Frustum(), new DeltaTracker(), state);
		return state.entities;
	}
}

// Stand-in for the game, which can't be had here: the example that the start command runs, after the
// stand-in loader has started the mods. It builds a client level around the player, renders a few
// frames and adds particles, through the classes that the mod's mixins hook.
package net.minecraft.client.main;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class Main {
	private static final Random RANDOM = new Random(42);

	/**
	 * Unlike the game's entry point, which reads launch options and opens a window, this ignores
	 * args and runs a fixed scene instead. It builds a seeded level of 671 entities around the
	 * player, then runs five frames that each add 200 particles before extracting entities and
	 * particles.
	 */
	public static void main(String[] args) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = new ClientLevel();
		Entity player = new Entity(EntityType.PLAYER, 0, 64, 0);
		level.addEntity(player);
		minecraft.player = player;
		minecraft.cameraEntity = player;
		Item cobblestone = BuiltInRegistries.ITEM.register(new Item());
		BlockState sand = new BlockState(BuiltInRegistries.BLOCK.register(new Block()));
		BlockState gravel = new BlockState(BuiltInRegistries.BLOCK.register(new Block()));
		for (int i = 0; i < 300; i++) {
			level.addEntity(new Entity(EntityType.ZOMBIE, around(48), 64, around(48)));
		}
		for (int i = 0; i < 150; i++) {
			level.addEntity(new Entity(EntityType.COW, around(48), 64, around(48)));
		}
		for (int i = 0; i < 40; i++) {
			level.addEntity(new ItemEntity(around(20), 64, around(20), new ItemStack(cobblestone, 64)));
		}
		for (int i = 0; i < 60; i++) {
			level.addEntity(new FallingBlockEntity(around(40), 70, around(40), sand));
			level.addEntity(new FallingBlockEntity(around(40), 70, around(40), gravel));
		}
		for (int i = 0; i < 30; i++) {
			level.addEntity(new AbstractArrow(around(40), 66, around(40), false));
			level.addEntity(new AbstractArrow(around(40), 64, around(40), true));
		}
		minecraft.level = level;

		LevelExtractor extractor = new LevelExtractor();
		ParticleEngine particles = new ParticleEngine();
		extractor.setLevel(level);
		particles.setLevel(level);
		Camera camera = new Camera(new Vec3(0, 65, 0));
		LevelRenderState levelState = new LevelRenderState();
		ParticlesRenderState particleState = new ParticlesRenderState();
		ParticleRenderType smoke = new ParticleRenderType("smoke");
		int entities = level.entitiesForRendering().size();
		for (int frame = 1; frame <= 5; frame++) {
			for (int i = 0; i < 200; i++) {
				particles.add(new Particle(smoke, null));
			}
			extractor.extractVisibleEntities(camera, new Frustum(), new DeltaTracker(), levelState);
			particles.extract(particleState, new Frustum(), camera, 0.0F);
			System.out.printf("frame %d: %d entities, %d rendered, %d hidden; %d particles live%n", frame, entities,
				levelState.entities.size(), entities - levelState.entities.size(), particleState.particles.size());
		}
	}

	/** A coordinate within the given distance of 0 on one axis, kept inside every render distance. */
	private static double around(double distance) {
		return (RANDOM.nextDouble() * 2 - 1) * distance / Math.sqrt(2);
	}
}

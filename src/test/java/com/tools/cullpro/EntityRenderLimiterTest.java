/*
 * Drives each rendering rule of the mod through TestGame, where a frame runs LevelExtractor with
 * the camera at the origin and returns the entities that reached the render state, in level order.
 * Each test writes its own settings, places entities at chosen distances and checks which ones
 * survive. The rules covered are the per-type, total and dropped-item caps, falling-block and
 * arrow grouping, frame-rate throttling, the off switch, world changes and debug logging.
 */
package com.tools.cullpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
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

import org.junit.jupiter.api.Test;

/** Jobs 2 to 9 and 13, each through LevelExtractor and the mod's mixins, then the selection's rules. */
class EntityRenderLimiterTest {

	/**
	 * The stack lies on the x axis, so its distance from the camera is exactly the given value.
	 */
	private static ItemEntity stack(TestGame game, Item item, int count, double distance) {
		return game.add(new ItemEntity(distance, 0, 0, new ItemStack(item, count)));
	}

	@Test
	void capPerTypeKeepsNearestAndNeverHidesPlayerOrCamera() throws Exception {
		TestGame game = new TestGame("{\"maxPerType\": 2}");
		Entity player = game.add(EntityType.PLAYER, 9);
		game.add(EntityType.ZOMBIE, 3);
		Entity first = game.add(EntityType.ZOMBIE, 1);
		Entity camera = game.add(EntityType.ZOMBIE, 4);
		Entity second = game.add(EntityType.ZOMBIE, 2);
		game.minecraft.player = player;
		game.minecraft.cameraEntity = camera;
		// The zombie at 4 is the camera and is kept on top of the two nearest zombies at 1 and 2,
		// so it takes no slot, and the zombie at 3 is hidden. The list follows level order, not
		// distance.
		assertEquals(List.of(player, first, camera, second), game.frame());
	}

	@Test
	void totalCapKeepsNearest() throws Exception {
		TestGame game = new TestGame("{\"maxTotal\": 3}");
		Entity zombie = game.add(EntityType.ZOMBIE, 1);
		game.add(EntityType.ZOMBIE, 4);
		Entity cow = game.add(EntityType.COW, 2);
		Entity cow2 = game.add(EntityType.COW, 3);
		// The total cap ranks across types: distances 1, 2 and 3 are kept and the zombie at 4 is
		// dropped.
		assertEquals(List.of(zombie, cow, cow2), game.frame());
	}

	@Test
	void droppedItemsAreCappedBySummedCountPerItem() throws Exception {
		TestGame game = new TestGame("{\"maxItemCount\": 100}");
		Item cobblestone = BuiltInRegistries.ITEM.register(new Item());
		Item dirt = BuiltInRegistries.ITEM.register(new Item());
		ItemEntity first = stack(game, cobblestone, 40, 1);
		ItemEntity second = stack(game, cobblestone, 40, 2);
		stack(game, cobblestone, 30, 3);
		stack(game, cobblestone, 10, 4);
		ItemEntity lone = stack(game, dirt, 500, 5);
		// The running cobblestone sums are 40 and 80; the 30-stack would make 110, past 100, so it
		// is hidden. The 10-stack is hidden too, although 80+10 would fit. Dirt's lone 500 stays,
		// because an item's nearest stack is kept even when it alone passes the cap.
		assertEquals(List.of(first, second, lone), game.frame());
	}

	@Test
	void fallingBlocksAreGroupedByBlockWhenSplit() throws Exception {
		BlockState sand = new BlockState(BuiltInRegistries.BLOCK.register(new Block()));
		BlockState gravel = new BlockState(BuiltInRegistries.BLOCK.register(new Block()));
		for (boolean split : new boolean[] {true, false}) {
			TestGame game = new TestGame("{\"maxPerType\": 1, \"splitFallingBlocks\": " + split + "}");
			FallingBlockEntity nearSand = game.add(new FallingBlockEntity(1, 0, 0, sand));
			game.add(new FallingBlockEntity(2, 0, 0, sand));
			FallingBlockEntity nearGravel = game.add(new FallingBlockEntity(3, 0, 0, gravel));
			game.add(new FallingBlockEntity(4, 0, 0, gravel));
			// When split, sand and gravel are separate groups of one slot each; when not, all
			// falling blocks share one slot, which the nearest sand takes.
			assertEquals(split ? List.of(nearSand, nearGravel) : List.of(nearSand), game.frame());
		}
	}

	@Test
	void flyingArrowsTakeTheirGroupsSlotsFirst() throws Exception {
		for (boolean priority : new boolean[] {true, false}) {
			TestGame game = new TestGame("{\"maxPerType\": 2, \"priorityFlyingArrows\": " + priority + "}");
			AbstractArrow groundNear = game.add(new AbstractArrow(1, 0, 0, true));
			AbstractArrow groundFar = game.add(new AbstractArrow(2, 0, 0, true));
			AbstractArrow flyingNear = game.add(new AbstractArrow(3, 0, 0, false));
			AbstractArrow flyingFar = game.add(new AbstractArrow(4, 0, 0, false));
			game.add(new AbstractArrow(5, 0, 0, false));
			// With priority, the two nearest flying arrows (3 and 4) fill the two slots ahead of
			// the nearer grounded ones (1 and 2); without it, distance alone decides.
			assertEquals(priority ? List.of(flyingNear, flyingFar) : List.of(groundNear, groundFar), game.frame());
		}
	}

	@Test
	void throttlingUpdatesEveryNthFrameByFrameRate() throws Exception {
		// {fps, adaptiveThrottling (1 = on), frames until a newcomer is first selected}
		int[][] cases = {{20, 1, 16}, {45, 1, 6}, {75, 1, 2}, {90, 1, 1}, {20, 0, 1}};
		for (int[] rate : cases) {
			TestGame game = new TestGame("{\"adaptiveThrottling\": " + (rate[1] == 1) + "}");
			game.minecraft.fps = rate[0];
			Entity old = game.add(EntityType.ZOMBIE, 1);
			// The first frame after setLevel is a full update, so old gets its verdict here and
			// the count below starts right after an update.
			game.frame();
			Entity newcomer = game.add(EntityType.ZOMBIE, 2);
			int frames = 1;
			for (List<Entity> rendered = game.frame(); !rendered.contains(newcomer); rendered = game.frame()) {
				assertEquals(List.of(old), rendered, "the last verdicts stand");
				frames++;
			}
			// frames ends at the update interval: at 20 fps the newcomer first shows 16 frames
			// after the full update, while at 90 fps, or with throttling off, it shows on the very
			// next frame.
			assertEquals(rate[2], frames, "fps " + rate[0]);
		}
	}

	@Test
	void offSwitchHidesNothing() throws Exception {
		TestGame game = new TestGame("{\"enabled\": false, \"maxPerType\": 1, \"maxTotal\": 1}");
		game.add(EntityType.ZOMBIE, 1);
		game.add(EntityType.ZOMBIE, 2);
		game.add(EntityType.COW, 3);
		// Caps that would otherwise hide two of the three entities have no effect while enabled is
		// false.
		assertEquals(3, game.frame().size());
	}

	@Test
	void worldChangeMakesTheNextFrameAFullUpdate() throws Exception {
		TestGame game = new TestGame("{}");
		game.minecraft.fps = 20;
		game.add(EntityType.ZOMBIE, 1);
		game.frame();
		Entity newcomer = game.add(EntityType.ZOMBIE, 2);
		assertFalse(game.frame().contains(newcomer));
		game.extractor.setLevel(game.level);
		// At 20 fps the next update is 16 frames away, yet setting the same level again makes the
		// very next frame a full update.
		assertTrue(game.frame().contains(newcomer));
	}

	@Test
	void debugStatisticsAreLoggedAtMostOnceASecond() throws Exception {
		TestGame game = new TestGame("{\"debug\": true, \"maxPerType\": 1, \"maxParticles\": 2}");
		ParticleEngine engine = new ParticleEngine();
		engine.setLevel(game.level);
		PrintStream standardError = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			game.frame();
			// Log lines go to System.err, which is captured here.
			assertEquals("", log.toString(), "no line for a frame with no entities");
			game.add(EntityType.ZOMBIE, 1);
			game.add(EntityType.ZOMBIE, 2);
			// The zombie at 100 is counted in entities but not in renderable, and the cap of 1
			// hides one of the two renderable zombies, so the line reads renderable=2 and
			// hidden=1.
			game.add(EntityType.ZOMBIE, 100);
			game.frame();
			game.frame();
			log.reset();
			// Whatever the frames above logged is cleared, and the sleep lets more than a second
			// pass, so the next frame may log again.
			Thread.sleep(1100);
			ParticleRenderType smoke = new ParticleRenderType("smoke");
			Particle dead = new Particle(smoke, null);
			engine.add(dead);
			dead.remove();
			for (int i = 0; i < 4; i++) {
				engine.add(new Particle(smoke, null));
			}
			game.frame();
			// The particle figures come from this engine but appear in the line logged by the
			// entity frame. The second frame falls within the same second and must not repeat the
			// line.
			game.frame();
		} finally {
			System.setErr(standardError);
		}
		// The dead particle is dropped without counting; two live ones are evicted.
		String line = "[CullPro] fps=120, update every 1 frame(s), entities=3, renderable=2, hidden=1; particles live=2, evicted=2";
		// Splitting with limit -1 keeps the trailing empty piece, so the number of pieces minus
		// one is the exact number of times the line occurs.
		assertEquals(1, log.toString().split(Pattern.quote(line), -1).length - 1, log.toString());
	}

	@Test
	void selectionOrderBreaksTiesByLevelOrder() throws Exception {
		TestGame game = new TestGame("{\"maxPerType\": 2}");
		// Squared distances within one part in 2048 count as equal: the earlier entity wins.
		Entity fartherFirst = game.add(new Entity(EntityType.ZOMBIE, 10.001, 0, 0));
		game.add(new Entity(EntityType.ZOMBIE, 0, 0, 10.5));
		Entity nearerSecond = game.add(new Entity(EntityType.ZOMBIE, 0, 10, 0));
		game.add(new Entity(EntityType.ZOMBIE, 0, 0, 10));
		// Squared distances are 100.02, 110.25, 100 and 100. The first, third and fourth tie,
		// since 0.02 is well under 100/2048, so the two earliest of the three are kept. The entity
		// at 10.5 is plainly farther.
		assertEquals(List.of(fartherFirst, nearerSecond), game.frame());
	}

	@Test
	void itemGroupOverBothLimitsAppliesTheCountToTheNearestPerType() throws Exception {
		TestGame game = new TestGame("{\"maxPerType\": 3, \"maxItemCount\": 100}");
		Item sand = BuiltInRegistries.ITEM.register(new Item());
		ItemEntity first = stack(game, sand, 50, 1);
		ItemEntity second = stack(game, sand, 40, 2);
		stack(game, sand, 30, 3);
		stack(game, sand, 1, 4);
		// The per-type cap first keeps the three nearest stacks (50, 40 and 30), and the count cap
		// then runs over only those: 50, then 90, then 120 past 100, so the 30-stack goes. The
		// 1-stack was already out, though 90+1 would fit.
		assertEquals(List.of(first, second), game.frame());
	}

	@Test
	void totalTrimRanksByDistanceAloneWithoutArrowPriority() throws Exception {
		TestGame game = new TestGame("{\"maxTotal\": 1}");
		AbstractArrow ground = game.add(new AbstractArrow(1, 0, 0, true));
		game.add(new AbstractArrow(2, 0, 0, false));
		// Whatever the arrow priority, the total cap keeps only the nearest arrow, the grounded
		// one at 1.
		assertEquals(List.of(ground), game.frame());
	}

	@Test
	void itemWithIdOutOfRangeIsGroupedByEntityType() throws Exception {
		TestGame game = new TestGame("{\"maxItemCount\": 10}");
		Item unregistered = new Item();
		stack(game, unregistered, 64, 1);
		stack(game, unregistered, 64, 2);
		// Counted per item, 64+64 would pass 10, yet both stacks show: the item-count rule does
		// not apply to this item, and the per-type cap lets both through.
		assertEquals(2, game.frame().size());
	}
}

/*
 * Checks the mod's particle cap through ParticleEngine. Adding past maxParticles removes the
 * oldest live tracked particles, and dead ones are purged first without being counted. extract
 * prunes dead particles from both the mod's tracking and the engine's groups, and clearing or a
 * level change resets the tracking. One engine serves each test, and start loads new settings and
 * sets a new level before any particles are added.
 */
package com.tools.cullpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tools.cullpro.mixin.ParticleGroupAccess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 10 to 12 through ParticleEngine and the mod's mixins, then the cap's dead purge. */
class ParticleLimiterTest {
	private static final ParticleRenderType SMOKE = new ParticleRenderType("smoke");

	private final ParticleEngine engine = new ParticleEngine();

	/** Loads the settings and starts the engine on a new level. */
	private void start(String settings) throws Exception {
		// Setting a level makes the mod forget what it tracked, so a second start in one test
		// begins from an empty count.
		engine.setLevel(new TestGame(settings).level);
	}

	private Particle add(ParticleLimit limit) {
		Particle particle = new Particle(SMOKE, limit);
		engine.add(particle);
		return particle;
	}

	private List<Particle> add(int count) {
		List<Particle> added = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			added.add(add((ParticleLimit) null));
		}
		return added;
	}

	private static List<Boolean> alive(List<Particle> particles) {
		return particles.stream().map(Particle::isAlive).toList();
	}

	@Test
	void capRemovesTheOldestLiveParticles() throws Exception {
		start("{\"maxParticles\": 3}");
		// With five added and a cap of 3, the first two are evicted, oldest first.
		assertEquals(List.of(false, false, true, true, true), alive(add(5)));

		// The engine does not add to a full limit group, and the mod does not track what it rejects.
		start("{\"maxParticles\": 2}");
		ParticleLimit spores = new ParticleLimit(1);
		Particle first = add(spores);
		add(spores);
		// Only first and this particle are tracked, two in all, so a cap of 2 evicts nothing.
		add(1);
		assertTrue(first.isAlive());

		start("{\"enabled\": false, \"maxParticles\": 1}");
		assertEquals(List.of(true, true, true), alive(add(3)));
	}

	@Test
	void extractPrunesDeadParticlesFromTrackingAndTheEngine() throws Exception {
		start("{\"maxParticles\": 2}");
		List<Particle> particles = add(3);
		particles.get(2).remove();
		ParticlesRenderState out = new ParticlesRenderState();
		engine.extract(out, new Frustum(), new Camera(new Vec3(0, 0, 0)), 0.0F);
		// Particle 0 was evicted when the third one arrived, and particle 2 was removed by hand,
		// so particle 1 is all that remains in the output, in the tracked count and, below, in the
		// engine's groups.
		assertEquals(List.of(particles.get(1)), out.particles);
		assertEquals(1, ParticleLimiter.liveCount());
		// The engine's private map of groups is read by reflection, and each group's queue is
		// reached through the mod's mixin accessor.
		Field groups = ParticleEngine.class.getDeclaredField("particles");
		groups.setAccessible(true);
		List<Particle> queued = new ArrayList<>();
		for (Object group : ((Map<?, ?>) groups.get(engine)).values()) {
			queued.addAll(((ParticleGroupAccess) group).cullpro$getParticles());
		}
		assertEquals(List.of(particles.get(1)), queued);
	}

	@Test
	void clearingAndWorldChangeForgetTrackedParticles() throws Exception {
		start("{\"maxParticles\": 2}");
		List<Particle> beforeClear = add(2);
		engine.clearParticles();
		List<Particle> beforeWorldChange = add(2);
		engine.setLevel(null);
		add(2);
		// Had the tracking survived the clear or the level change, six tracked particles under a
		// cap of 2 would have evicted these four.
		assertEquals(List.of(true, true), alive(beforeClear));
		assertEquals(List.of(true, true), alive(beforeWorldChange));
	}

	@Test
	void capPurgesDeadParticlesBeforeEvictingLiveOnes() throws Exception {
		start("{\"maxParticles\": 3}");
		List<Particle> particles = add(3);
		particles.get(1).remove();
		add(1);
		// Purging the dead middle particle leaves two live ones, and adding one more makes three,
		// which is within the cap, so no live particle is evicted.
		assertEquals(List.of(true, false, true), alive(particles));
	}
}

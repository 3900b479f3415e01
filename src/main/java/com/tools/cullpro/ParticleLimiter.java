package com.tools.cullpro;

import com.tools.cullpro.mixin.ParticleGroupAccess;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

/**
 * Keeps the number of tracked particles bounded, FIFO: once the limit is reached, the
 * oldest tracked particles are dropped (and removed if still alive) before the new one
 * is added, so new effects replace the oldest ones.
 */
public final class ParticleLimiter {
	/** Tracked particles, the oldest at the head. */
	private static final ArrayDeque<Particle> ORDER = new ArrayDeque<>();
	/**
	 * Counts only live particles removed by the cap; dead ones dropped from the queue are not
	 * counted.
	 */
	private static int evicted;

	private ParticleLimiter() {
	}

	/** Called from the mixin right before a particle is added to the engine. */
	public static void beforeAdd(Particle particle) {
		CullProConfig config = CullProConfig.get();
		if (!config.enabled) {
			return;
		}
		int max = config.maxParticles;
		// Guards the arithmetic below; sanitize already clamps loaded values to at least 1.
		if (max < 1) {
			return;
		}
		// The full dead purge runs only at the limit, so no per-add scan is made below it.
		if (ORDER.size() >= max && containsDead(ORDER)) {
			ORDER.removeIf(queued -> !queued.isAlive());
		}
		// Example: max 500 with 500 tracked gives excess 1, so the oldest entry leaves before the
		// new one is added.
		int excess = ORDER.size() + 1 - max;
		for (int i = 0; i < excess; i++) {
			Particle oldest = ORDER.pollFirst();
			if (oldest == null) {
				break;
			}
			// Dead entries are only dropped; live ones are also removed from the engine.
			if (oldest.isAlive()) {
				oldest.remove();
				evicted++;
			}
		}
		ORDER.addLast(particle);
	}

	/** Removes dead particles from the tracking queue and from the engine's group queues. */
	public static void pruneDead(Map<ParticleRenderType, ParticleGroup<?>> groups) {
		// The read-only scan comes first, so queues holding no dead particles are not rewritten.
		if (!ORDER.isEmpty() && containsDead(ORDER)) {
			ORDER.removeIf(particle -> !particle.isAlive());
		}
		if (groups.isEmpty()) {
			return;
		}
		for (ParticleGroup<?> group : groups.values()) {
			Queue<? extends Particle> particles = ((ParticleGroupAccess) group).cullpro$getParticles();
			// Reaches the engine's own per-type queue through the accessor.
			if (!particles.isEmpty() && containsDead(particles)) {
				particles.removeIf(particle -> !particle.isAlive());
			}
		}
	}

	/** Whether any of the given particles is dead. */
	private static boolean containsDead(Iterable<? extends Particle> particles) {
		for (Particle particle : particles) {
			if (!particle.isAlive()) {
				return true;
			}
		}
		return false;
	}

	public static void clear() {
		// Drops tracking only; particles already in the engine are not removed.
		ORDER.clear();
	}

	public static int liveCount() {
		return ORDER.size();
	}

	public static int evictedSinceLastReport() {
		int value = evicted;
		evicted = 0;
		return value;
	}
}

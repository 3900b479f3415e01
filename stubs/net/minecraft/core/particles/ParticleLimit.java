// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.core.particles;

/** A group of particles that share one limit; each instance is its own group. */
public final class ParticleLimit {
	private final int limit;

	public ParticleLimit(int limit) {
		this.limit = limit;
	}

	public int limit() {
		return limit;
	}
}

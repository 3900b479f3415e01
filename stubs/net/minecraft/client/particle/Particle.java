// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.particle;

import java.util.Optional;

import net.minecraft.core.particles.ParticleLimit;

public class Particle {
	private final ParticleRenderType renderType;
	private final ParticleLimit particleLimit;
	private boolean alive = true;

	/** particleLimit may be null: the particle belongs to no limit group. */
	public Particle(ParticleRenderType renderType, ParticleLimit particleLimit) {
		this.renderType = renderType;
		this.particleLimit = particleLimit;
	}

	public ParticleRenderType getRenderType() {
		return renderType;
	}

	public Optional<ParticleLimit> getParticleLimit() {
		return Optional.ofNullable(particleLimit);
	}

	public boolean isAlive() {
		return alive;
	}

	public void remove() {
		alive = false;
	}
}

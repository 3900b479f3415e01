// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;

public class ParticleEngine {
	private ClientLevel level;
	private Map<ParticleRenderType, ParticleGroup<?>> particles = new HashMap<>();

	public void setLevel(ClientLevel level) {
		this.level = level;
	}

	/** Puts the particle into its render type's group when its limit group has space. */
	public void add(Particle particle) {
		Optional<ParticleLimit> limit = particle.getParticleLimit();
		if (limit.isEmpty() || hasSpaceInParticleLimit(limit.get())) {
			particles.computeIfAbsent(particle.getRenderType(), type -> new ParticleGroup<>()).add(particle);
		}
	}

	/** Hands the live particles to the render state. */
	public void extract(ParticlesRenderState out, Frustum frustum, Camera camera, float partialTick) {
		out.particles.clear();
		for (ParticleGroup<?> group : particles.values()) {
			for (Particle particle : group.particles) {
				if (particle.isAlive()) {
					out.particles.add(particle);
				}
			}
		}
	}

	public void clearParticles() {
		particles.clear();
	}

	/** Whether fewer live particles than its limit belong to the limit group. */
	private boolean hasSpaceInParticleLimit(ParticleLimit particleLimit) {
		long live = particles.values().stream().flatMap(group -> group.particles.stream())
			.filter(particle -> particle.isAlive() && particle.getParticleLimit().orElse(null) == particleLimit)
			.count();
		return live < particleLimit.limit();
	}
}

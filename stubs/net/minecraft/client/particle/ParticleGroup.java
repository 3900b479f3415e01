// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Queue;

public class ParticleGroup<P extends Particle> {
	final Queue<P> particles = new ArrayDeque<>();

	@SuppressWarnings("unchecked")
	void add(Particle particle) {
		particles.add((P) particle);
	}
}

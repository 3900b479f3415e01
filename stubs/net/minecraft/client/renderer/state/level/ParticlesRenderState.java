// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;

public class ParticlesRenderState {
	/** The particles extracted for rendering this frame. */
	public final List<Particle> particles = new ArrayList<>();
}

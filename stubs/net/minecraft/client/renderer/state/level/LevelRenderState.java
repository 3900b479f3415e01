// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class LevelRenderState {
	/** The entities extracted for rendering this frame. */
	public final List<Entity> entities = new ArrayList<>();
}

// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelExtractor {
	private ClientLevel level;

	public void setLevel(ClientLevel level) {
		this.level = level;
	}

	/** Hands the level's entities that isEntityVisible lets through to the render state. */
	public void extractVisibleEntities(Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState levelRenderState) {
		levelRenderState.entities.clear();
		Vec3 position = camera.position();
		for (Entity entity : level.entitiesForRendering()) {
			if (isEntityVisible(entity, frustum, position.x, position.y, position.z, 0.0F, 0L)) {
				levelRenderState.entities.add(entity);
			}
		}
	}

	/** Keeps an entity that is within its render distance of the camera. */
	private boolean isEntityVisible(Entity entity, Frustum frustum, double x, double y, double z, float partialTick, long gameTime) {
		return entity.shouldRenderAtSqrDistance(entity.distanceToSqr(x, y, z));
	}
}

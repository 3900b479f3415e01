// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class ClientLevel {
	private final List<Entity> entities = new ArrayList<>();

	public void addEntity(Entity entity) {
		entities.add(entity);
	}

	public List<Entity> entitiesForRendering() {
		return entities;
	}
}

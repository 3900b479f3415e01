// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public class EntityType {
	public static final EntityType PLAYER = register(128);
	public static final EntityType ZOMBIE = register(64);
	public static final EntityType COW = register(64);
	public static final EntityType ITEM = register(32);
	public static final EntityType FALLING_BLOCK = register(64);
	public static final EntityType ARROW = register(64);

	/** In blocks from the camera. */
	final double renderDistance;

	public EntityType(double renderDistance) {
		this.renderDistance = renderDistance;
	}

	private static EntityType register(double renderDistance) {
		return BuiltInRegistries.ENTITY_TYPE.register(new EntityType(renderDistance));
	}
}

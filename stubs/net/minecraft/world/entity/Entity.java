// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.world.entity;

public class Entity {
	private final EntityType type;
	private final double x;
	private final double y;
	private final double z;

	public Entity(EntityType type, double x, double y, double z) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public EntityType getType() {
		return type;
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** Within its type's render distance. */
	public boolean shouldRenderAtSqrDistance(double distanceSq) {
		return distanceSq < type.renderDistance * type.renderDistance;
	}
}

// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class AbstractArrow extends Entity {
	private final boolean inGround;

	public AbstractArrow(double x, double y, double z, boolean inGround) {
		super(EntityType.ARROW, x, y, z);
		this.inGround = inGround;
	}

	protected boolean isInGround() {
		return inGround;
	}
}

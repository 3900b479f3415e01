// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
	private final BlockState blockState;

	public FallingBlockEntity(double x, double y, double z, BlockState blockState) {
		super(EntityType.FALLING_BLOCK, x, y, z);
		this.blockState = blockState;
	}

	public BlockState getBlockState() {
		return blockState;
	}
}

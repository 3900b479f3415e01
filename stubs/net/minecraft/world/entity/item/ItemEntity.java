// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
	private final ItemStack item;

	public ItemEntity(double x, double y, double z, ItemStack item) {
		super(EntityType.ITEM, x, y, z);
		this.item = item;
	}

	public ItemStack getItem() {
		return item;
	}
}

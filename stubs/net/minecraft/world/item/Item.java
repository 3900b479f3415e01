// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.world.item;

public class Item {
}

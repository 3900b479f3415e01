// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
	private final Vec3 position;

	public Camera(Vec3 position) {
		this.position = position;
	}

	public Vec3 position() {
		return position;
	}
}

// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public ClientLevel level;
	public Entity player;
	public Entity cameraEntity;
	public int fps = 120;

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public Entity getCameraEntity() {
		return cameraEntity;
	}

	public int getFps() {
		return fps;
	}
}

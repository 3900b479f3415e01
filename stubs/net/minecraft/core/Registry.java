// Stand-in for the game's class of this name, which can't be had here: only what the mod and the example use.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

/** Gives each registered value the next id, from 0. */
public class Registry<T> {
	private final Map<T, Integer> ids = new IdentityHashMap<>();

	public <V extends T> V register(V value) {
		ids.putIfAbsent(value, ids.size());
		return value;
	}

	/** The value's id, or -1 when it is not registered. */
	public int getId(T value) {
		return ids.getOrDefault(value, -1);
	}
}

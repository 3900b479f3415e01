// Stand-in for Fabric Loader's part in starting the game, which can't be had here; written from
// sponge-mixin's API. It is the JVM's system class loader (-Djava.system.class.loader=...): the game's
// and the mods' classes are loaded through it and pass through the mixin transformer; everything else
// comes from its parent. main() starts the mods, then the game.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class GameClassLoader extends ClassLoader {
	static GameClassLoader instance;
	private IMixinTransformer transformer;

	public GameClassLoader(ClassLoader parent) {
		super(parent);
		instance = this;
	}

	public static void main(String[] args) throws Throwable {
		initializeClient();
		Class.forName("net.minecraft.client.main.Main", true, instance)
			.getMethod("main", String[].class).invoke(null, (Object) args);
	}

	/** Calls each mod's {@code client} entrypoint, as the loader does when the game starts. */
	public static void initializeClient() throws ReflectiveOperationException {
		for (JsonObject mod : mods()) {
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			if (entrypoints != null && entrypoints.has("client")) {
				for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
					Class<?> type = Class.forName(entrypoint.getAsString(), true, instance);
					((ClientModInitializer) type.getConstructor().newInstance()).onInitializeClient();
				}
			}
		}
	}

	/** Every {@code fabric.mod.json} on the class path. */
	private static List<JsonObject> mods() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(instance.getResources("fabric.mod.json"))) {
				try (InputStream in = url.openStream()) {
					mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return mods;
	}

	/** Starts sponge-mixin with every mod's mixin configs, once, before the first game class loads. */
	private synchronized IMixinTransformer transformer() {
		if (transformer == null) {
			MixinBootstrap.init();
			for (JsonObject mod : mods()) {
				if (mod.has("mixins")) {
					mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
				}
			}
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			StandInMixinService service = (StandInMixinService) MixinService.getService();
			service.enterDefaultPhase();
			transformer = service.createTransformer();
		}
		return transformer;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith("net.minecraft.") && !name.startsWith("com.tools.cullpro.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				// A class with no class file still goes through the transformer, which may generate it.
				byte[] bytes = transformer().transformClassBytes(name, name, readClass(name));
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				loaded = defineClass(name, bytes, 0, bytes.length);
			}
			return loaded;
		}
	}

	/** The untransformed class file, or null when there is none. */
	byte[] readClass(String name) {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}

// Stand-in for Fabric Loader's API, which can't be had here: the client entrypoint of a mod.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}

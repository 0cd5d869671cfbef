// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (host type): only what OmniControl calls.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a level (isClientSide); the host keeps its blocks in step with the server's. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** The client's own clock: one game tick later (the server's time updates may also set it). */
    public void tick(BooleanSupplier hasTimeLeft) {
        setGameTime(getGameTime() + 1);
    }
}

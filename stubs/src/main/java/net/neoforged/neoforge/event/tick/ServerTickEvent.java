// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted before (Pre) and after (Post) each server tick. */
public abstract class ServerTickEvent extends Event {
    private final BooleanSupplier haveTime;
    private final MinecraftServer server;

    protected ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) {
        this.haveTime = haveTime;
        this.server = server;
    }

    public boolean hasTime() { return haveTime.getAsBoolean(); }

    public MinecraftServer getServer() { return server; }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
    }
}

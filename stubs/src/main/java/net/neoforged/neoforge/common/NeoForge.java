// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (host type): only what OmniControl calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game event bus (server start, ticks, block and player events). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}

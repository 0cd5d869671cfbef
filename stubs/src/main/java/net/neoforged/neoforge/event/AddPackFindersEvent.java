// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per pack type; built-in packs of that type added here are recorded for the host. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<BuiltInPack> packs = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) { this.packType = packType; }

    /** Adds a pack from the mod's resources at path (e.g. "resourcepacks/flat_machines") if packType is this event's. */
    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay, PackSource packSource,
            boolean alwaysActive, Pack.Position packPosition) {
        if (packType == this.packType) packs.add(new BuiltInPack(packLocation, packType, packNameDisplay, packSource, alwaysActive, packPosition));
    }

    public record BuiltInPack(ResourceLocation location, PackType type, Component name, PackSource source, boolean alwaysActive,
            Pack.Position position) {}
}

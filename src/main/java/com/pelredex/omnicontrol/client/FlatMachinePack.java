/*
 * Adds a built-in client resource pack, loaded from the mod's "resourcepacks/flat_machines"
 * folder, by handling NeoForge's pack-finder event; the false argument means it is not forced on,
 * so players can switch it.
 */
package com.pelredex.omnicontrol.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/** Built-in switchable texture package, placed at the top of the pack list. */
public final class FlatMachinePack {
    private FlatMachinePack() {}

    public static void register(AddPackFindersEvent event) {
        event.addPackFinders(ResourceLocation.fromNamespaceAndPath("omnicontrol",
                        "resourcepacks/flat_machines"), PackType.CLIENT_RESOURCES,
                Component.literal("Omni Machines — Flat"), PackSource.BUILT_IN, false,
                Pack.Position.TOP);
    }
}

/*
 * Registers the endpoint_identity attachment, a string on block entities that defaults to empty
 * and is saved with Codec.STRING. EndpointNetworks stores the same string to tell whether a block
 * entity is still the one it configured.
 */
package com.pelredex.omnicontrol.network;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class EndpointIdentity {
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "omnicontrol");
    public static final Supplier<AttachmentType<String>> TOKEN = TYPES.register("endpoint_identity", () -> AttachmentType.builder(() -> "").serialize(Codec.STRING).build());
    private EndpointIdentity() {}
    public static void register(IEventBus bus) { TYPES.register(bus); }
}

// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries (host type): only what OmniControl calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Holds only attachment types, whereas NeoForge's class also declares other registries, such as
 * fluid types.
 */
public final class NeoForgeRegistries {
    /** A MappedRegistry, so BuiltInRegistries.byKey(Keys.ATTACHMENT_TYPES) finds it. */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(Keys.ATTACHMENT_TYPES);

    private NeoForgeRegistries() {}

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));

        private Keys() {}
    }
}

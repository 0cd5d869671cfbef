// Stand-in for Minecraft's net.minecraft.core.HolderGetter (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

}

// Stand-in for NeoForge's net.neoforged.neoforge.client.ChunkRenderTypeSet (host type): only what OmniControl calls.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(new LinkedHashSet<>(List.of(types)));
    }

    @Override
    public Iterator<RenderType> iterator() {
        // Yields the types in the order given; NeoForge iterates in chunk layer order.
        return types.iterator();
    }
}

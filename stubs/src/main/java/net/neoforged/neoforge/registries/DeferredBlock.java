// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock (host type): only what OmniControl calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceLocation id) { super(id); }

    @Override public Item asItem() { return get().asItem(); }
}

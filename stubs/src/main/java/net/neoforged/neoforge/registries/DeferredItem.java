// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem (host type): only what OmniControl calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceLocation id) { super(id); }

    @Override public Item asItem() { return get(); }
}

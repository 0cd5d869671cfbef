// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

/**
 * Only the Item event exists here; NeoForge also posts Block and ColorResolvers events for block
 * tints.
 */
public abstract class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {
    }

    /** Mod bus: item tint handlers go into the client's ItemColors. */
    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;
        private final BlockColors blockColors;

        public Item(ItemColors itemColors, BlockColors blockColors) {
            this.itemColors = itemColors;
            this.blockColors = blockColors;
        }

        public ItemColors getItemColors() {
            return itemColors;
        }

        public BlockColors getBlockColors() {
            return blockColors;
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            itemColors.register(itemColor, items);
        }
    }
}

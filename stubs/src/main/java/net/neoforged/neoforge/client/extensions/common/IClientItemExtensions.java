// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions (host type): only what OmniControl calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The extensions an item hands over through Item.initializeClient, asked once per item. */
    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.getItem());
    }

    static IClientItemExtensions of(Item item) {
        return Holder.EXTENSIONS.computeIfAbsent(item, i -> {
            IClientItemExtensions[] found = {DEFAULT};
            i.initializeClient(extensions -> found[0] = extensions);
            return found[0];
        });
    }

    /** Null means the item has no custom renderer. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    final class Holder {
        private static final Map<Item, IClientItemExtensions> EXTENSIONS = new ConcurrentHashMap<>();

        private Holder() {
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab (host type): only what OmniControl calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private CreativeModeTab() {}

    /** NeoForge's builder (no row/column). */
    public static Builder builder() { return new Builder(); }

    public static class Builder {

        /**
         * The title, icon and display-items generator are ignored, so a built tab holds none of
         * them, unlike Minecraft, which keeps them for the creative screen.
         */
        public Builder title(Component title) { return this; }

        public Builder icon(Supplier<ItemStack> icon) { return this; }

        public Builder displayItems(DisplayItemsGenerator generator) { return this; }

        public CreativeModeTab build() { return new CreativeModeTab(); }
    }

    public record ItemDisplayParameters() {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.Item (host type): only what OmniControl calls.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    /** The item of each block, filled when a BlockItem is made. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Holder.Reference<Item> builtInRegistryHolder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);
    private final int maxStackSize;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
    }

    public Holder.Reference<Item> builtInRegistryHolder() { return builtInRegistryHolder; }

    @Override public Item asItem() { return this; }

    /** Host view of the components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> defaultComponentValues() { return components; }

    /** NeoForge's IItemExtension.getMaxStackSize(ItemStack). */
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** NeoForge's IItemExtension.onItemUseFirst: runs before the block is used. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}

    /** Whether this item harvests a block that requires the correct tool for its drops (only tools do). */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    /** NeoForge's IItemExtension.getCraftingRemainingItem: what stays in the grid or furnace after use (none here). */
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return ItemStack.EMPTY; }

    /** NeoForge's IItemExtension.getBurnTime: -1 leaves it to the fuel table. */
    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) { return -1; }

    /** NeoForge's IItemExtension.initializeClient: the client asks for render extensions once. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** The context a tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        private int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}

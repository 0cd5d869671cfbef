// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (host type): only what OmniControl calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.entity.player.Player;

/** A count of an item plus its data components (the item's defaults, then whatever was set or removed). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void unused) {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.defaultComponentValues());
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        applyComponents(patch);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(this); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets (or, with null, removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    /** The difference between this stack's components and its item's defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        Map<DataComponentType<?>, Object> defaults = item.defaultComponentValues();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet())
            if (!Objects.equals(defaults.get(e.getKey()), e.getValue())) builder.set((DataComponentType) e.getKey(), e.getValue());
        for (DataComponentType<?> type : defaults.keySet()) if (!components.containsKey(type)) builder.remove(type);
        return builder.build();
    }

    public void applyComponents(DataComponentPatch patch) {
        if (this == EMPTY) return;
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get());
            else components.remove(e.getKey());
        }
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- behaviour forwarded to the item ----

    public Component getHoverName() { return getItem().getName(this); }

    /** The name, the item's own lines, then what ItemTooltipEvent listeners add, as the game builds a tooltip. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>(List.of(getHoverName()));
        getItem().appendHoverText(this, context, lines, flag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) item.inventoryTick(this, level, entity, slot, selected);
    }

    /** NeoForge's IItemStackExtension.getCraftingRemainingItem. */
    public ItemStack getCraftingRemainingItem() { return isEmpty() ? EMPTY : item.getCraftingRemainingItem(this); }

    /** NeoForge's burn time: the item's own value, or its furnace fuel value (0 when it is no fuel). */
    public int getBurnTime(RecipeType<?> recipeType) {
        if (isEmpty()) return 0;
        int own = item.getBurnTime(this, recipeType);
        if (own >= 0) return own;
        return Items.fuelBurnTime(item);
    }

    // ---- saving ----

    /** Saves id, count and the components that differ from the item's defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        // The registries argument goes unused, and a component with no registered id or codec, or
        // whose encoding fails, is dropped without error, unlike the game, which encodes with
        // registry-aware ops and throws on failure.
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : getComponentsPatch().entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            Codec codec = e.getKey().codec();
            if (id == null || codec == null) continue;
            if (e.getValue().isEmpty()) saved.put("!" + id, new CompoundTag());
            else codec.encodeStart(NbtOps.INSTANCE, e.getValue().get()).result().ifPresent(value -> saved.put(id.toString(), (Tag) value));
        }
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public Tag save(HolderLookup.Provider registries, Tag into) {
        Tag saved = save(registries);
        if (into instanceof CompoundTag target && saved instanceof CompoundTag source) return target.merge(source);
        return saved;
    }

    /** An empty compound for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = compound.contains("count") ? compound.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        if (stack.isEmpty()) return Optional.empty();
        CompoundTag saved = compound.getCompound("components");
        for (String key : saved.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            // An unknown component type, a type without a codec or a value that fails to decode is
            // skipped and the rest of the stack still loads, unlike the game's codec, which fails
            // the whole parse.
            if (type == null) continue;
            if (removed) { stack.components.remove(type); continue; }
            Codec codec = type.codec();
            if (codec == null) continue;
            codec.parse(NbtOps.INSTANCE, saved.get(key)).result().ifPresent(value -> stack.components.put(type, value));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}

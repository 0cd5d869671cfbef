/*
 * Keeps one block entity's face covers as a map from Direction to the BlockState each plate
 * imitates, plus a revision counter. add, remove and load each bump the counter. add and remove
 * also call changed, which marks the owner dirty and sends a client update. save and load
 * round-trip the map through NBT, and bounds, shape and drops derive geometry and loot from the
 * current faces. Static members register the cover_material component and three crafting
 * serializers, and convert between block items, materials and cover stacks.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.material.OmniAlloyRecipe;
import com.pelredex.omnicontrol.material.OmniBarRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CableCovers {
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "omnicontrol");
    /**
     * Persisted with the block-state codec and synced over the network as a numeric id from the
     * global block-state registry.
     */
    public static final Supplier<DataComponentType<BlockState>> MATERIAL = COMPONENTS.register("cover_material",
            () -> DataComponentType.<BlockState>builder().persistent(BlockState.CODEC)
                    .networkSynchronized(ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY)).build());
    public static final DeferredRegister<RecipeSerializer<?>> RECIPES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "omnicontrol");
    public static final Supplier<RecipeSerializer<CableCoverRecipe>> RECIPE =
            RECIPES.register("cable_cover", () -> new SimpleCraftingRecipeSerializer<>(CableCoverRecipe::new));
    public static final Supplier<RecipeSerializer<OmniAlloyRecipe>> ALLOY_RECIPE =
            RECIPES.register("omni_alloy", () -> new SimpleCraftingRecipeSerializer<>(OmniAlloyRecipe::new));
    public static final Supplier<RecipeSerializer<OmniBarRecipe>> BAR_RECIPE =
            RECIPES.register("unfired_omni_bar", () -> new SimpleCraftingRecipeSerializer<>(OmniBarRecipe::new));

    /**
     * At most one material per face; a missing key means the face is bare. EnumMap iterates in
     * Direction order.
     */
    private final EnumMap<Direction, BlockState> faces = new EnumMap<>(Direction.class);
    private final BlockEntity owner;
    /**
     * Incremented on every add, remove and load; not written by save.
     */
    private long revision;

    public CableCovers(BlockEntity owner) { this.owner = owner; }

    public interface Owner { CableCovers covers(); }

    /**
     * Read-only view, so outside code cannot change faces without going through add or remove.
     */
    public Map<Direction, BlockState> faces() { return Collections.unmodifiableMap(faces); }
    public BlockState at(Direction face) { return faces.get(face); }
    public long revision() { return revision; }

    /**
     * Accepts only states drawn with a regular block model; air, invisible or entity-rendered
     * shapes, and liquid states are rejected.
     */
    public static boolean eligible(BlockState state) {
        return !state.isAir() && state.getRenderShape() == RenderShape.MODEL && !state.liquid();
    }

    /**
     * Stacks with block-entity data, container contents or an omniMachine custom-data key yield
     * null, so such items never match the cover recipe.
     */
    public static BlockState source(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem item)) return null;
        if (stack.has(DataComponents.BLOCK_ENTITY_DATA) || stack.has(DataComponents.CONTAINER)
                || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains("omniMachine"))
            return null;
        BlockState state = item.getBlock().defaultBlockState();
        BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
        // A BLOCK_STATE component refines the default state, e.g. a slab item carrying type=top
        // gives the top-slab state.
        if (properties != null) state = properties.apply(state);
        return eligible(state) ? state : null;
    }

    public static ItemStack item(BlockState material, int count) {
        ItemStack cover = new ItemStack(OmniControl.CABLE_COVER.get(), count);
        cover.set(MATERIAL.get(), material);
        return cover;
    }

    public boolean add(Direction face, BlockState material) {
        // Occupied face or ineligible material returns false without touching revision or the
        // owner.
        if (faces.containsKey(face) || !eligible(material)) return false;
        faces.put(face, material);
        changed();
        return true;
    }

    public ItemStack remove(Direction face) {
        // An uncovered face returns EMPTY; otherwise exactly one cover item of the removed
        // material.
        BlockState material = faces.remove(face);
        if (material == null) return ItemStack.EMPTY;
        changed();
        return item(material, 1);
    }

    /**
     * Marks the owner for saving and, when it sits in a level, requests a client refresh using the
     * same state as old and new.
     */
    private void changed() {
        revision++;
        owner.setChanged();
        if (owner.getLevel() != null)
            owner.getLevel().sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(), owner.getBlockState(), Block.UPDATE_CLIENTS);
    }

    public void save(CompoundTag tag) {
        CompoundTag covers = new CompoundTag();
        // Keys are lowercase direction names such as "north"; values are block-state NBT.
        faces.forEach((face, material) -> covers.put(face.getName(), NbtUtils.writeBlockState(material)));
        tag.put("covers", covers);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Cleared first so faces absent from the tag end up bare instead of keeping stale plates.
        faces.clear();
        CompoundTag covers = tag.getCompound("covers");
        for (Direction face : Direction.values()) {
            if (!covers.contains(face.getName())) continue;
            // A block id that no longer resolves reads back as air, fails eligible, and leaves
            // that face empty.
            BlockState material = NbtUtils.readBlockState(
                    registries.lookupOrThrow(Registries.BLOCK), covers.getCompound(face.getName()));
            if (eligible(material)) faces.put(face, material);
        }
        // Unlike add and remove, load neither marks the owner dirty nor sends an update.
        revision++;
    }

    // Side plates are trimmed where a floor/ceiling (and for X faces, a north/south) cover already sits.
    public AABB bounds(Direction face) {
        // Plate thickness is 2/32 = 0.0625. With DOWN and NORTH covered, EAST becomes x 0.9375..1,
        // y 0.0625..1, z 0.0625..1, clear of both other plates.
        double p = 2.0 / 32.0;
        double minX = 0, minY = 0, minZ = 0, maxX = 1, maxY = 1, maxZ = 1;
        if (face.getAxis() != Direction.Axis.Y) {
            if (faces.containsKey(Direction.DOWN)) minY = p;
            if (faces.containsKey(Direction.UP)) maxY = 1 - p;
        }
        if (face.getAxis() == Direction.Axis.X) {
            if (faces.containsKey(Direction.NORTH)) minZ = p;
            if (faces.containsKey(Direction.SOUTH)) maxZ = 1 - p;
        }
        // Floor and ceiling plates always span the full square; NORTH/SOUTH are trimmed only
        // vertically, WEST/EAST vertically and along Z.
        return switch (face) {
            case DOWN -> new AABB(0, 0, 0, 1, p, 1);
            case UP -> new AABB(0, 1 - p, 0, 1, 1, 1);
            case NORTH -> new AABB(minX, minY, 0, maxX, maxY, p);
            case SOUTH -> new AABB(minX, minY, 1 - p, maxX, maxY, 1);
            case WEST -> new AABB(0, minY, minZ, p, maxY, maxZ);
            case EAST -> new AABB(1 - p, minY, minZ, 1, maxY, maxZ);
        };
    }

    /**
     * Unions each covered face's box onto the given shape; with no covers the base comes back
     * unchanged.
     */
    public VoxelShape shape(VoxelShape base) {
        for (Direction face : faces.keySet()) base = Shapes.or(base, Shapes.create(bounds(face)));
        return base;
    }

    /**
     * Copies the original loot and, when the context's block entity is an Owner, appends one
     * single cover per covered face, e.g. three covered faces add three stacks.
     */
    public static List<ItemStack> drops(List<ItemStack> original, LootParams.Builder builder) {
        ArrayList<ItemStack> drops = new ArrayList<>(original);
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
                instanceof Owner covered)
            for (BlockState material : covered.covers().faces.values())
                drops.add(item(material, 1));
        return drops;
    }
}

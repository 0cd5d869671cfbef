// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils (host type): only what OmniControl and the stand-ins call.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + (tag instanceof IntArrayTag a ? a.size() : tag) + ".");
        int[] v = array.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** {Name: "ns:block", Properties: {name: value, ...}}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet())
                properties.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** Unknown blocks read as air; unknown properties or values are left at the block's default. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        // The game parses the name strictly and throws on an invalid id; this stub reads such a
        // name as air.
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            for (String name : properties.getAllKeys()) {
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property != null) state = setValue(state, property, properties.getString(name));
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        // The game logs a warning when the property cannot parse the value; this stub keeps the
        // state without a word.
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.NbtOps (host type): only what the stand-ins call.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Lets a Codec write to and read from NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * The game's NbtOps gives EndTag.INSTANCE as the empty value; this stub gives a new empty
     * CompoundTag.
     */
    @Override public Tag empty() { return new CompoundTag(); }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public Tag createNumeric(Number value) {
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Long l) return LongTag.valueOf(l);
        return IntTag.valueOf(value.intValue());
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }
}

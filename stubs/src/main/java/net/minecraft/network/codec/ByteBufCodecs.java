// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs (host type): only what OmniControl calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.IdMap;
import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    /** A value as its id in the map, written as a VarInt. */
    static <T> StreamCodec<ByteBuf, T> idMapper(IdMap<T> map) {
        return new StreamCodec<>() {
            @Override public T decode(ByteBuf buffer) {
                int id = VarInt.read(buffer);
                return map.byIdOrThrow(id);
            }
            @Override public void encode(ByteBuf buffer, T value) {
                int id = map.getId(value);
                if (id == -1) throw new IllegalArgumentException("Can't find id for '" + value + "' in map " + map);
                VarInt.write(buffer, id);
            }
        };
    }
}

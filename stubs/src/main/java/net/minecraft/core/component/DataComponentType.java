// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (host type): only what OmniControl calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data an item stack can carry; persistent ones have a codec for saving. */
public interface DataComponentType<T> {
    /** Null for a component that is not saved. */
    Codec<T> codec();

    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> c = codec;
            StreamCodec<? super RegistryFriendlyByteBuf, T> s = streamCodec;
            return new DataComponentType<>() {
                @Override public Codec<T> codec() { return c; }
                @Override public String toString() { return "DataComponentType[persistent=" + (c != null) + "]"; }
            };
        }
    }
}

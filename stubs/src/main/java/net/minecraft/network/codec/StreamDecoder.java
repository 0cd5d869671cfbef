// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder (host type): only what OmniControl calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}

// Stand-in for Minecraft's net.minecraft.network.VarInt (host type): only what the stand-ins call.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** 7 bits per byte, high bit set when more bytes follow. */
public final class VarInt {
    private VarInt() {}

    public static int read(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}

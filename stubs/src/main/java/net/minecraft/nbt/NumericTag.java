// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (host type): only what OmniControl and the stand-ins call.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();
    public abstract int getAsInt();
    public abstract byte getAsByte();
    public abstract Number getAsNumber();
}

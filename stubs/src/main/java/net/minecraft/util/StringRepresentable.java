// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (host type): only what OmniControl and the stand-ins call.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}

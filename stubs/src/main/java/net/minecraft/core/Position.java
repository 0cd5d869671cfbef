// Stand-in for Minecraft's net.minecraft.core.Position (host type): only what OmniControl calls.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}

// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack (host type): only what OmniControl calls.
package net.minecraft.server.packs.repository;

/** A resource or data pack known to the pack list. */
public class Pack {
    public enum Position {
        TOP
    }
}

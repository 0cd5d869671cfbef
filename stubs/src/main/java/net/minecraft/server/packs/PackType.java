// Stand-in for Minecraft's net.minecraft.server.packs.PackType (host type): only what OmniControl calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
